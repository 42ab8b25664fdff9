/*
 * Plays a supplied list of frame records, copying the current record's texture name, position,
 * scale, size, offsets and translation into public fields that a caller reads after each advance.
 * Timing works as in FlashAnimator: elapsed milliseconds become a frame at a fixed 15 frames per
 * second, moving forward at most one frame per call. checkEnd restarts, pauses or notifies the
 * listener at the last frame, and reset reloads the first record's values at once.
 */
package lib.flashsupport.animation;

import java.util.ArrayList;

import lib.flashsupport.callback.FrameListener;
import lib.flashsupport.entity.PlistFrameInfo;

/**
 * 模拟flash中的mc(影片剪辑)，使用plist存储图片
 */
public class PlistAnimator {
    /**
     * 未赋值状态（重置状态）
     */
    private final static int UNSET = -1;
    
    /**
     * 帧动画播否循环
     */
    public boolean loop = false; 
    /**
     * 帧动画x坐标
     */
    public float x = 0.0f;
    
    /**
     * 帧动画y坐标
     */
    public float y = 0.0f;
    
    /** 缩放 */
    public float scale = 1.5f;
    /**
     * 当前的帧
     */
    public int currentFrame = 1;
    
    /**
     * 帧动画播多少遍
     * <p>
     * 设置动画播放n遍结束
     * <p>
     * 该参数的优先级高于{@link PlistAnimator#loop}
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
    
    /** 动画宽度 */
    public float width;
    
    /** 动画高度 */
    public float height;
    
    /** 动画偏移量x(不管是否有rotated) */
    public float offsetX;
    
    /** 动画偏移量y(不管是否有rotated) */
    public float offsetY;
    
    /** 纹理名称*/
    public String pngName;
    
    /** 是否有rotated值 */
    public boolean rotated;
    
    /** 帧率*/
    private int frameRate = 15;
    
    public float baseX;
    
    public float baseY;
    
    /** 累计播放时长 */
    private long elapsedTime;
    
    /** 累计播放时长的小数部分 */
    private double timeFraction;
    
    /**
     * transX and transY follow the current record's transx and transy.
     */
    public float transX;
    
    public float transY;
    
    private ArrayList<PlistFrameInfo> frames = new ArrayList<PlistFrameInfo>();
 
    /**
     * 使用plist帧数据创建帧动画
     * 
     * @param posx 基点x
     * @param posy 基点y
     * @param frames 各帧数据
     */
    public PlistAnimator(float posx,float posy ,ArrayList<PlistFrameInfo> frames) {
        // Keeps the given list itself, and its size at this point becomes frameCount. advance and
        // reset read records by index, so the list needs at least one entry; the display fields
        // stay at their defaults until the first advance.
        this.baseX = posx;
        this.baseY = posy;
       
        this.frameCount = frames.size();
        this.frames = frames;
        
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
     * 帧动画调用这个方法来演示
     * 
     * @param dt deltaTime,上一次到这一次运行的时长
     */
    public void advance(double dt) {
    	// Whole milliseconds go to elapsedTime and the remainder to timeFraction, so
    	// sub-millisecond steps add up over calls; time keeps counting while paused.
    	double total = elapsedTime + timeFraction + dt;
    	elapsedTime = (long) total;
    	timeFraction = total - elapsedTime;
        if (paused == false
            && currentFrame <= (frameCount + 2) /** 多留一点静帧位置，计算时会大一帧 **/
        ) {
        	
        	// One frame lasts 1000 / 15 ms, about 66.7: with frameCount 10, elapsedTime 250 gives
        	// 3.75, so frame 4.
        	currentFrame = (int) ((elapsedTime / (1000F / frameRate)) % frameCount) + 1;

            // The next allowed frame, wrapping from frameCount back to 1; a computed frame beyond
            // it is pulled back.
            final int maxFrame = lastFrame % frameCount + 1;
            
            if(currentFrame > maxFrame) {
                currentFrame =  maxFrame;
                // Rewinds the time to the start of the clamped frame: frame 4 stores 200.
                elapsedTime = (long) Math.ceil((currentFrame - 1) * (1000F / frameRate));
            }

            lastFrame = currentFrame;
            
          //帧切换
			if (currentFrame <= frameCount) {
				// currentFrame is 1-based, so record currentFrame - 1 is the one shown.
				pngName = frames.get(currentFrame - 1).png;
				x = frames.get(currentFrame - 1).x;
				y = frames.get(currentFrame - 1).y;
				scale = frames.get(currentFrame - 1).scale;
				rotated = frames.get(currentFrame - 1).rotated;
				// For a rotated record, the stored height becomes width and the stored width
				// becomes height.
				if (rotated) {
					width = frames.get(currentFrame - 1).height;
					height = frames.get(currentFrame - 1).width;
				} else {
					width = frames.get(currentFrame - 1).width;
					height = frames.get(currentFrame - 1).height;
				}

				offsetX = frames.get(currentFrame - 1).offx;
				offsetY = frames.get(currentFrame - 1).offy;
				transX = frames.get(currentFrame - 1).transx;
				transY = frames.get(currentFrame - 1).transy;
			}
            
            checkEnd();
        }
    }
    
    /**
     * Uses the same end rules as FlashAnimator: counted repeats notify on the repeatCount-th pass,
     * looping restarts and notifies on every pass, and otherwise it pauses on the last frame and
     * notifies.
     */
    protected void checkEnd() {
        if (currentFrame == frameCount) {
            /** 最后一帧 **/
            if (repeatCount > 0) {
                playedCount += 1;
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
     * Besides resetting the counters, copies record 0 into the display fields right away;
     * elapsedTime is kept, so the next advance can move to frame 2 at most.
     */
    private void reset() {
        currentFrame = 1;
        lastFrame = 1;
        pngName = frames.get(currentFrame - 1).png;
        x = frames.get(currentFrame - 1).x;
        y = frames.get(currentFrame - 1).y;
        scale = frames.get(currentFrame - 1).scale;
        rotated = frames.get(currentFrame -1).rotated;
        if(rotated) {
            width = frames.get(currentFrame - 1).height;
            height = frames.get(currentFrame - 1).width;
        }else {
            width = frames.get(currentFrame - 1).width;
            height = frames.get(currentFrame - 1).height;
        }
       
        offsetX = frames.get(currentFrame - 1).offx;
        offsetY = frames.get(currentFrame - 1).offy;
    	transX = frames.get(currentFrame - 1).transx;
    	transY = frames.get(currentFrame - 1).transy;
	}
    
    /**
     * Drops the listener after it fires unless the animation loops with repeatCount at 0 or below.
     */
    private void notifyFinished() {
        if (listener != null) {
            listener.onFinished();
            
            if (loop == false || repeatCount > 0) {
                listener = null;
            }
        }
    }
  
}
