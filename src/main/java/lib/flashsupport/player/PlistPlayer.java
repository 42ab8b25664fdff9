/*
 * Plays an atlas frame sequence through PlistAnimator. build makes the animator from the frames
 * and decodes each distinct atlas file once, start copies the repeat settings, and draw cuts the
 * animator's current frame out of its atlas and places it by its offsets, scaled so the original
 * picture spans the view width, centred and resting on the bottom edge.
 */
package lib.flashsupport.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;

import lib.flashsupport.animation.PlistAnimator;
import lib.flashsupport.entity.PlistFrameInfo;

/**
 * 播放plist图集中的逐帧动画: 原图width x height按宽度铺满画布、底边对齐;
 * 内容高度maxOffset放不下时改按高度缩放
 */
public class PlistPlayer extends BasePlayer {
    /**
     * 铺满宽度、底边对齐(目前唯一的方式)
     */
    public static final int DEFAULT_MODE = 0;

    private float maxOffset;
    private float width;
    private float height;
    private ArrayList<PlistFrameInfo> frames;
    private PlistAnimator animator;
    /**
     * Keyed by png path; a file that fails to decode maps to null, and draw then shows nothing for
     * its frames.
     */
    private HashMap<String, Bitmap> atlases = new HashMap<>();
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private Rect src = new Rect();
    private RectF dst = new RectF();
    private boolean finished;

    /**
     * @param maxOffset 各帧顶边到原图底边的最大距离
     * @param width     原图宽
     * @param height    原图高
     * @param mode      DEFAULT_MODE
     * @param frames    按播放顺序排好的各帧
     */
    public PlistPlayer(float maxOffset, float width, float height, int mode, ArrayList<PlistFrameInfo> frames) {
        this.maxOffset = maxOffset;
        this.width = width;
        this.height = height;
        this.frames = frames;
    }

    @Override
    public void build() {
        animator = new PlistAnimator(0, 0, frames);
        for (PlistFrameInfo frame : frames) {
            if (!atlases.containsKey(frame.png)) {
                atlases.put(frame.png, BitmapFactory.decodeFile(frame.png));
            }
        }
    }

    @Override
    public void start() {
        animator.loop = loop;
        animator.repeatCount = repeatCount;
        animator.setListener(this);
        // A sheet with no frames ends at once.
        finished = frames.isEmpty();
        if (finished) {
            onFinished();
        }
    }

    @Override
    public void advance(double dt) {
        if (!finished) {
            animator.advance(dt);
        }
    }

    @Override
    public void draw(Canvas canvas, int viewWidth, int viewHeight) {
        Bitmap atlas = animator.pngName == null ? null : atlases.get(animator.pngName);
        if (atlas == null) {
            return;
        }
        // A 750-wide picture in a 1080 x 1920 view gives s 1.44; with maxOffset 1500 that needs
        // 2160 of height, so s becomes 1920 / 1500 = 1.28.
        float s = viewWidth / width;
        if (maxOffset * s > viewHeight) {
            s = viewHeight / maxOffset;
        }
        // The animator gives the frame's size as stored in the atlas, turned when rotated.
        src.set((int) animator.x, (int) animator.y, (int) (animator.x + animator.width), (int) (animator.y + animator.height));
        float frameWidth = (animator.rotated ? animator.height : animator.width) * s * animator.scale;
        float frameHeight = (animator.rotated ? animator.width : animator.height) * s * animator.scale;
        // Centres the scaled picture: at s 1.28 it is 960 wide, leaving 60 on each side of 1080,
        // then the frame's offset is added.
        float left = (viewWidth - width * s) / 2 + (animator.offsetX + animator.transX) * s;
        // Offsets count up from the picture's bottom, so they are subtracted from the view height.
        float bottom = viewHeight - (animator.offsetY + animator.transY) * s;
        if (animator.rotated) {
            // Stored turned a quarter clockwise: drawn turned back around the frame's centre.
            canvas.save();
            canvas.translate(left + frameWidth / 2, bottom - frameHeight / 2);
            canvas.rotate(-90);
            // After the -90 turn, dst's width and height stand for the on-screen height and width,
            // so it is built with them swapped around the centre.
            dst.set(-frameHeight / 2, -frameWidth / 2, frameHeight / 2, frameWidth / 2);
            canvas.drawBitmap(atlas, src, dst, paint);
            canvas.restore();
        } else {
            dst.set(left, bottom - frameHeight, left + frameWidth, bottom);
            canvas.drawBitmap(atlas, src, dst, paint);
        }
    }
}
