/*
 * Reads one layer's display values from a JSON object, each missing field falling back to a
 * neutral default.
 */
package lib.flashsupport.entity;

import org.json.JSONObject;

/**
 * 一帧中一层的显示数据: 纹理图片, 纹理中心的位置, 缩放, 倾斜角(度)和透明度(0到1)
 */
public class FrameInfo {
    public String texName;
    public float x;
    public float y;
    public float scaleX;
    public float scaleY;
    public float skewX;
    public float skewY;
    public float alpha;
    /**
     * 只有全透明的帧带这个标记
     */
    public String mark;

    /**
     * Missing scale and alpha default to 1, position and skew to 0; a missing texName becomes the
     * empty string and a missing mark stays null.
     */
    public FrameInfo(JSONObject frame) {
        texName = frame.optString("texName");
        x = (float) frame.optDouble("x", 0);
        y = (float) frame.optDouble("y", 0);
        scaleX = (float) frame.optDouble("scaleX", 1);
        scaleY = (float) frame.optDouble("scaleY", 1);
        skewX = (float) frame.optDouble("skewX", 0);
        skewY = (float) frame.optDouble("skewY", 0);
        alpha = (float) frame.optDouble("alpha", 1);
        mark = frame.optString("mark", null);
    }
}
