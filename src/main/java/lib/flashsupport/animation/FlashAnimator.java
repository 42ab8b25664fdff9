/*
 * Loads a JSON animation file into per-frame layer lists and plays it by turning elapsed
 * milliseconds into a frame number. The constructor runs loadFile, which reads the frame rate and
 * each animation's layers. parseFrame spreads every layer's keyframes over all frame indexes,
 * holding or interpolating between them, and addFrame appends one FrameInfo per layer to the
 * animation's frames map. The first animation read becomes animName and sets frameCount. At run
 * time advance moves currentFrame forward by at most one frame per call, and checkEnd applies the
 * repeat, loop or stop rules before calling the listener.
 */
package lib.flashsupport.animation;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lib.flashsupport.callback.FrameListener;
import lib.flashsupport.entity.AnimInfo;
import lib.flashsupport.entity.FrameInfo;

/**
 * 模拟flash中的mc(影片剪辑)，从flajson文件读取帧数据
 */
public class FlashAnimator {
    /**
     * 未赋值状态（重置状态）
     */
    private final static int UNSET = -1;
    /**
     * 帧动画文件名（不含路径和扩展名）
     */
    public String fileName;
    
    /**
     * 动画名称
     */
    public String animName;
    
    /**
     * 帧图片所在目录，用来拼接各帧的texName
     */
    public String basePath;
    
    /**
     * 帧动画播否循环
     */
    public boolean loop = false;
    
    /**
     * 当前的帧
     */
    public int currentFrame = 1;
    
    /**
     * 帧动画播多少遍
     * <p>
     * 设置动画播放n遍结束
     * <p>
     * 该参数的优先级高于{@link FlashAnimator#loop}
     * 
     * @warning 播完后动画并不会销毁，如果要销毁，请自行设置为null
     */
    public int repeatCount = UNSET;
    
    /**
     * 帧动画播放次数
     * <p>
     * 在往前走的过程中，currentFrame会一帧帧往上加，当加到总的帧数时被认为这是后一次播放，播放次数+1
     */
    private int playedCount = 0;
    
    /**
     * 帧动画暂停/继续
     */
    protected boolean paused = false;
    
    /**
     * 帧动画总帧数
     */
    public int frameCount;
    
    /**
     * 保存上一帧的帧数
     */
    private int lastFrame = 1;

    /**
     * 最近解析的动画区间的最大帧数
     */
    public int frameMaxNum = 0;

    /**
     * 记录上一个有帧数据的位置
     */
    public int lastKeyFrame = -1;

    /**
     * 动画区间之间是否有补间
     */
    public boolean lastTween = false;

    /**
     * json中读到的上一帧动画
     */
    public JSONObject prevKeyFrame = null;

    /**
     * 动画集合
     */
    public HashMap<String, AnimInfo> animMap = null;

    /**
     * 帧率
     */
    public int frameRate = UNSET;

    /**
     * 帧率倍数
     */
    public double frameRatio = -1;
    
    /**
     * 读取帧动画文件
     * 
     * @param fileName 动画对应的json文件的路径
     */
    public FlashAnimator(String fileName) {
        // All parsing happens here, so the fields are filled once construction returns; if the
        // path is not a file, nothing is loaded and frameCount stays 0.
        loadFile(fileName);
    }
    
    /**
     * 帧动画暂停/继续
     * 
     * @return true 暂停了，false继续了
     */
    public boolean getPaused() {
        return paused;
    }
    
    public void setPaused(boolean pause) {
        this.paused = pause;
    }
 
    /**
     * 结束时的回调器
     */
    private FrameListener listener;
    
    public void setListener(FrameListener listener) {
        this.listener = listener;
    }
    
    /**
     * 使用的开始时间
     * <p>
     * 主要用来检测帧动画使用了多久
     */
    private long elapsedTime;

    /**
     * 不足1毫秒的剩余时长，留到下一次累加
     */
    private double elapsedFraction;
    
    /**
     * 帧动画调用这个方法来演示
     * 
     * @param dt deltaTime,上一次到这一次运行的时长
     */
    public void advance(double dt) {
        // Whole milliseconds go to elapsedTime; the fractional rest of dt is carried in
        // elapsedFraction to the next call, so no time is lost.
        elapsedFraction += dt;
        elapsedTime += (long) elapsedFraction;
        elapsedFraction -= (long) elapsedFraction;
        
        // elapsedTime keeps growing while paused; on resume the clamp below stops the frame from
        // jumping ahead by more than one.
        if (paused == false
            && currentFrame <= (frameCount + 2) /** 多留一点静帧位置，计算时会大一帧 **/
        ) {
            
            // dt is taken as milliseconds, and one frame lasts 1000 / frameRate ms. With frameRate
            // 20 and frameCount 10, elapsedTime 260 gives 5.2, so frame 6; 560 gives 11.2 % 10 =
            // 1.2, so frame 2.
            currentFrame = (int) ((elapsedTime / (1000F / frameRate)) % frameCount) + 1;

            // The next allowed frame, wrapping from the last back to 1: lastFrame 3 gives 4, and
            // lastFrame 10 with frameCount 10 gives 1. A computed frame larger than this is pulled
            // back to it.
            final int maxFrame = lastFrame % frameCount + 1;

            if( currentFrame > maxFrame )
            {
            	currentFrame = maxFrame;
            	// Rewinds elapsedTime so the time matches the clamped frame. Frame 5 at 50 ms per
            	// frame stores 200.
            	elapsedTime = (long) Math.ceil((currentFrame - 1) * (1000F / frameRate));
            }

            lastFrame = currentFrame;
            
            checkEnd();
        }
    }
    
    /**
     * Acts only when the last frame is reached. With repeatCount above 0 it counts plays and
     * notifies on the repeatCount-th pass. Otherwise it restarts when looping or pauses on the
     * last frame, and it notifies in both cases, so a looping animation notifies on every pass.
     */
    protected void checkEnd() {
        if (currentFrame == frameCount) {
            /** 最后一帧 **/
            if (repeatCount > 0) {
                playedCount += 1;
                
                // Equality holds only once; on later passes playedCount is larger, so those passes
                // only reset.
                if (repeatCount == playedCount) {
                    /** 播放多次，到最后了 **/
                    notifyFinished();
                } else {
                    /** 不是最后一次，继续 **/
                    reset();
                }
            } else {
                if (loop) {
                    /** 循环播放，继续播放 **/
                    reset();
                } else {
                    /** 不循环，停在最后一帧 **/
                    currentFrame = frameCount;
                    paused = true;
                }
				notifyFinished();
            }
        }
    }
    
    /**
     * Only the frame counters return to 1 and elapsedTime is kept, so the next advance still
     * computes from the total time and the clamp then allows at most frame 2.
     */
    private void reset() {
        currentFrame = 1;
        lastFrame = 1;
    }
    
    /**
     * The listener is dropped after it fires unless the animation loops with repeatCount at 0 or
     * below, so only such a looping listener hears every pass.
     */
    private void notifyFinished() {
        if (listener != null) {
            listener.onFinished();
            
            if (loop == false || repeatCount > 0) {
                listener = null;
            }
        }
    }

    private void loadFile(String fileName)
    {
        animMap = new HashMap<String, AnimInfo>();
        
        // The name is the last path segment up to its first dot, so a/b/run.flajson gives run.
        // basePath keeps the directory plus that name, a/b/run, and later prefixes every texName.
        String[] names = fileName.split("/");
        this.fileName = names[names.length-1].split("\\.")[0];
        basePath = fileName.replace(".flajson", "");
        
        File file = new File(fileName);
        // A missing file or a directory leaves the animator empty.
        if(file.isFile() )
        {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                String data = readStream(in);
                JSONObject obj;
                try {
                    obj = new JSONObject(data);

                    /** 解析帧率 **/
                    frameRate = obj.getInt("frameRate");
                    /** 解析动画 **/
                    JSONArray anims = obj.getJSONArray("anims");
                    for(int i = 0; i < anims.length(); i++) {

                        AnimInfo animInfo = new AnimInfo();

                        JSONObject anim = anims.getJSONObject(i);
                        String animName = anim.getString("animName");

                        // animName is filled only when not already set, so the first animation in
                        // the file is the one played.
                        if(TextUtils.isEmpty(this.animName)) {
                            this.animName = animName;
                        }

                        /** 动画区间的最大帧数 **/
                        frameMaxNum = anim.getInt("frameMaxNum");
                        // frameMaxNum ends up holding the last animation's value, while each
                        // AnimInfo keeps its own.
                        animInfo.frameMaxNum = frameMaxNum;

                        /** 解析各个层 **/
                        JSONArray layers = anim.getJSONArray("layers");
                        for(int j = 0; j < layers.length(); j++) {
                            JSONArray frames = layers.getJSONObject(j).getJSONArray("frames");

                            /** 记录上一个有帧数据的位置，此处初始化为-1 **/
                            lastKeyFrame = -1;
                            // Parse state starts over for each layer, so one layer's keyframes
                            // never hold or tween into another layer.
                            lastTween = false;
                            prevKeyFrame = null;

                            /** 逐帧添加 **/
                            for(int k = 0; k < frames.length(); k++) {
                                JSONObject frame = frames.getJSONObject(k);
                                String texName = frame.optString("texName");
                                // texName is rewritten in place to basePath/texName before
                                // parsing; a frame without texName gets basePath/ with an empty
                                // name.
                                frame.put("texName", this.basePath + "/" + texName);
                                // The flag marks the layer's final record so that its trailing
                                // duration gets filled.
                                parseFrame(frame, animInfo, frames.length() - 1 == k);
                            }
                        }

                        animMap.put(animName, animInfo);

                    }

                    // frameCount comes from the first animation's frameMaxNum, not from the number
                    // of frames parsed.
                    this.frameCount = animMap.get(this.animName).frameMaxNum;

                } catch (JSONException e) {
                    // A JSON error stops the whole parse; animations already put in animMap
                    // remain, and frameCount keeps its earlier value.
                    Log.e("", e.toString());
                }

                
            } catch (IOException e) {
                Log.e("", e.toString());
            } finally{
                if(in != null)
                    try {
                        in.close();
                    } catch (IOException e) {}
            }
        }
    }
    
    /**
     * Turns one keyframe record into entries for every index from just after the previous keyframe
     * up to this one. An empty record only moves the markers, which leaves a gap. For a non-empty
     * record, the span before it holds the previous keyframe, stays blank if that keyframe was
     * empty, or is interpolated when the previous keyframe asked for a tween. A JSONException from
     * a missing key silently abandons the rest of the record.
     */
    private void parseFrame(JSONObject frame, AnimInfo animInfo, boolean lastFrame) {
        try {
            int frameIndex = frame.getInt("frameIndex");
            boolean isEmpty = frame.getBoolean("isEmpty");
            /** 记录最后一次出现的帧是否还有帧数据 **/
            if(isEmpty) {
                /** 有空帧，重置幕布 **/
                lastKeyFrame = frameIndex;
                lastTween = false;
                prevKeyFrame = frame;
            }
            else {
                /** 有帧数据 **/
                boolean isPrevEmpty = true;
                /** 判断关键帧之间是否有空帧 **/
                if(prevKeyFrame != null) {
                    isPrevEmpty = prevKeyFrame.getBoolean("isEmpty");
                } 
                
                int duration = frame.getInt("duration");
                boolean isTween = frame.getBoolean("isTween");

                /** 当前帧数据起始位置 **/
                int animStart = lastKeyFrame + 1;
                /** 结束减开始再加1就是当前的帧数据 **/
                int duringRate = frameIndex - animStart + 1;

                /** 算出渐变过渡帧 **/
                for(int i = animStart; i <= frameIndex; i++) {
                    /** 使用最近的那个关键帧动画 **/
                    if(!lastTween) {
                        /** 无补间 **/
                        if(i == frameIndex) {
                            /** 关键帧 **/
                            addFrame(frame, i, animInfo);
                        }
                        else {
                            // With no tween, the frames before this keyframe repeat the previous
                            // one unless it was empty. A layer's first keyframe starts at index 0
                            // and has no previous keyframe, so it fills nothing before itself.
                            if(!isPrevEmpty) {
                                /** 上一个不是空帧 **/
                                addFrame(prevKeyFrame, i, animInfo);
                            }
                        }
                    }
                    else {
                        /** 有补间 **/

                        /** 动画周期百分比 **/
                        float rate = (i - animStart + 1) / (float)duringRate;
                        /** 百分比渐变算出当前帧的数据 **/
                        JSONObject myframe = new JSONObject();

                        /** 关键帧的color对象 **/
                        JSONObject prevColor = prevKeyFrame.getJSONObject("color");
                        // Tweening is reached only after a non-empty keyframe set lastTween, so
                        // prevKeyFrame is set here. rate runs from 1/duringRate to 1: with
                        // lastKeyFrame 4 and frameIndex 8, frames 5 to 8 get 0.25, 0.5, 0.75 and
                        // 1, so frame 8 equals this keyframe.
                        JSONObject curColor = frame.getJSONObject("color");

                        /** 了解当前帧是不是最后的透明帧 **/
                        String mark = null;
                        // mark is copied only onto the keyframe's own index, never onto the frames
                        // between keyframes.
                        if(i == frameIndex) {
                            if(frame.has("mark")) {
                                /** 只有标记为全透明才会有这个字段 **/
                                mark = frame.getString("mark");
                            }
                        }

                        /** 纹理名称 **/
                        myframe.put("texName", frame.getString("texName"));
                        /** 坐标 **/
                        myframe.put("x", interpolate(prevKeyFrame, frame, "x", rate));
                        myframe.put("y", interpolate(prevKeyFrame, frame, "y", rate));
                        /** 缩放 **/
                        myframe.put("scaleX", interpolate(prevKeyFrame, frame, "scaleX", rate));
                        myframe.put("scaleY", interpolate(prevKeyFrame, frame, "scaleY", rate));
                        /** 倾斜 **/
                        myframe.put("skewX", interpolate(prevKeyFrame, frame, "skewX", rate));
                        myframe.put("skewY", interpolate(prevKeyFrame, frame, "skewY", rate));
                        /** 总透明度 **/
                        myframe.put("alpha", interpolate(prevKeyFrame, frame, "alpha", rate));
                        /** 色值 **/
                        JSONObject colorFrame = new JSONObject();
                        // Every tweened frame takes the later keyframe's texName, while the color
                        // channels blend between the two keyframes' color objects.
                        colorFrame.put("r", interpolate(prevColor, curColor, "r", rate));
                        colorFrame.put("g", interpolate(prevColor, curColor, "g", rate));
                        colorFrame.put("b", interpolate(prevColor, curColor, "b", rate));
                        colorFrame.put("a", interpolate(prevColor, curColor, "a", rate));
                        myframe.put("color", colorFrame);
                        if(mark != null)
                            myframe.put("mark", mark);

                        addFrame(myframe, i, animInfo);
                    }
                }

                /** 防止这个关键帧还有末尾帧 **/
                if(lastFrame) {
                    // Holds the layer's final keyframe for its duration, starting after
                    // frameIndex.
                    for(int i = frameIndex + 1; i < frameIndex + duration; i++)
                        addFrame(frame, i, animInfo);
                }

                /** 重置标记 **/
                lastKeyFrame = frameIndex;
                // The markers move to this keyframe so the layer's next record starts right after
                // it. For the layer's last record, the trailing loop above fills frameIndex + 1 to
                // frameIndex + duration - 1: frameIndex 10 with duration 3 adds 11 and 12.
                lastTween = isTween;
                prevKeyFrame = frame;
            }
        } catch (JSONException e) {}
    }
    
    /**
     * 对帧动画中的各参数进行插值渐变
     * 
     * @param anim0 渐变开始的数据
     * @param anim1 渐变结束的数据
     * @param key 关键字
     * @param rate 百分比
     * @return 插值结果，读取失败时为0
     */
    private float interpolate(JSONObject anim0, JSONObject anim1, String key, float rate) {
        // Skew angles more than 180 apart turn the short way across ±180 instead of linearly. With
        // val0 170 and val1 -170, secondDel is 20 and middleRate is 0.5; rate 0.25 gives 175, and
        // rate 0.75 gives -180 + 5 = -175.
        float del = 0;
        try {
            float val0 = (float) anim0.getDouble(key);
            float val1 = (float) anim1.getDouble(key);
            
            /** 前后差距值 **/
            float fDel = Math.abs(val1 - val0);
            
            /** 如果角度超过180度，而且是旋转角度，那么就应该寻找其次的旋转角度 **/
            if(fDel > 180 && (key.equals("skewX") || key.equals("skewY"))) {
                float secondDel = 360 - fDel;
                float sign = val0 < 0 ? -1.0F : 1.0F;
                float middle = sign * 180;
                float middleRate = (middle - val0) / secondDel;
                if(rate < middleRate)
                    del = val0 + sign * secondDel * rate;
                else
                    del = -middle + sign * secondDel * (rate - middleRate);
            }
            else {
                del = val0 + (val1 - val0) * rate;
            }
            

            return del;
            
        } catch (JSONException e) {}
        return del;
    }

    /**
     * Returns the list kept in the animation's map under the frame index written as a decimal
     * string. It creates the map and the list on first use, so callers append straight into the
     * stored list.
     */
    private ArrayList<FrameInfo> getFrameList(int frameIndex, AnimInfo animInfo) {

        /** 帧存储key **/
        String key = "" + frameIndex;

        if(animInfo.frames == null) {
            animInfo.frames = new HashMap<String, ArrayList<FrameInfo>>();
        }

        /**
         * 取出该帧已有的各层数据，没有则新建
         */
        ArrayList<FrameInfo> frames;
        if (!animInfo.frames.containsKey(key)) {
            frames = new ArrayList<FrameInfo>();
            animInfo.frames.put(key, frames);
        } else {
            frames = animInfo.frames.get(key);
        }
        return frames;
    }

    /**
     * 添加某一帧的图和信息
     * <p>
     * 效果：将这一层(layer)的帧数据追加到该帧的记录中
     * 
     * @param frame 帧数据，为null时只创建该帧的记录
     * @param currentFrame 帧序号
     * @param animInfo 所属动画
     */
    private void addFrame(JSONObject frame, int currentFrame, AnimInfo animInfo) {
        ArrayList<FrameInfo> frames = getFrameList(currentFrame, animInfo);
        if(null == frame) {
            return;
        }
        /** 添加该层记录 **/
        FrameInfo finfo = new FrameInfo(frame);
        
        frames.add(finfo);
    }
    
    /**
     * Reads to the end into memory and returns the text, or null when a read throws.
     */
    private String readStream(InputStream in) {
        StringBuilder out = null;
        try {
            byte[] buffer = new byte[8096];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out = new StringBuilder();
            int len;
            // Stops at end of stream, or at a read that returns 0 bytes. All bytes are decoded
            // together with the default charset at the end.
            while ((len = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, len);
            }
            out.append(bytes.toString());
        } catch (IOException e) {
            out = null;
        }
        return out != null ? out.toString() : null;
    }
}
