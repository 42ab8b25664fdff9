/*
 * Holds one atlas frame's placement data for PlistPlayer; compareTo orders frames by name with
 * String.compareTo, character by character.
 */
package lib.flashsupport.entity;

/**
 * plist图集中的一帧: png为图集文件, x/y为帧在图集中的位置, width/height为帧未旋转时的大小,
 * rotated表示在图集中旋转了90度存放; offx为帧左边到原图左边的距离, offy为帧底边到原图底边的距离.
 * 按name排序即播放顺序
 */
public class PlistFrameInfo implements Comparable<PlistFrameInfo> {
    public String png;
    public String name;
    public float x;
    public float y;
    public float scale = 1;
    public boolean rotated;
    public float width;
    public float height;
    public float offx;
    public float offy;
    public float transx;
    public float transy;

    @Override
    public int compareTo(PlistFrameInfo another) {
        return name.compareTo(another.name);
    }
}
