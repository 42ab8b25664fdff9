/*
 * Draws a flajson animation parsed by FlashAnimator using Canvas matrices. build loads every
 * texture and measures the box all frames cover, fitTo turns that box into a scale, start hands
 * the repeat settings to the animator, and advance and draw let the animator pick the frame and
 * then paint its layers, each mapped into animation coordinates, centred on the box and scaled
 * into the canvas.
 */
package lib.flashsupport.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import lib.flashsupport.animation.FlashAnimator;
import lib.flashsupport.entity.AnimInfo;
import lib.flashsupport.entity.FrameInfo;

/**
 * 播放FlashAnimator读入的flajson动画: 每层纹理按位置、缩放、倾斜和透明度绘制,
 * 整段动画的外框居中并按scale缩放
 */
public class FlaPlayer extends BasePlayer {
    private FlashAnimator animator;
    private float scale;
    /**
     * Keyed by texName; a failed decode is stored as null and not retried.
     */
    private HashMap<String, Bitmap> textures = new HashMap<>();
    /**
     * 所有帧的纹理在动画坐标中占的范围
     */
    private RectF bounds = new RectF();
    private Matrix matrix = new Matrix();
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private boolean finished;

    public FlaPlayer(FlashAnimator animator, float scale) {
        this.animator = animator;
        this.scale = scale;
    }

    @Override
    public void build() {
        AnimInfo info = currentAnim();
        if (info == null || info.frames == null) {
            return;
        }
        RectF rect = new RectF();
        for (ArrayList<FrameInfo> layers : info.frames.values()) {
            for (FrameInfo frame : layers) {
                Bitmap bitmap = texture(frame.texName);
                if (bitmap != null) {
                    frameMatrix(frame, bitmap, matrix);
                    rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    matrix.mapRect(rect);
                    // RectF.union takes the first non-empty rectangle as it is, so the box is not
                    // forced to include the origin.
                    bounds.union(rect);
                }
            }
        }
    }

    /**
     * 缩放到整段动画刚好放进width x height
     */
    public void fitTo(float width, float height) {
        if (bounds.width() > 0 && bounds.height() > 0) {
            // A 400 x 200 box fitted to 200 x 200 gives min(0.5, 1) = 0.5; an empty box keeps the
            // previous scale.
            scale = Math.min(width / bounds.width(), height / bounds.height());
        }
    }

    @Override
    public void start() {
        animator.loop = loop;
        animator.repeatCount = repeatCount;
        animator.setListener(this);
        // A file that failed to load has no frames: it ends at once.
        finished = animator.frameCount <= 0;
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
    public void draw(Canvas canvas, int width, int height) {
        AnimInfo info = currentAnim();
        if (info == null || info.frames == null) {
            return;
        }
        // currentFrame counts from 1, the frame keys from 0.
        ArrayList<FrameInfo> layers = info.frames.get(String.valueOf(animator.currentFrame - 1));
        if (layers == null) {
            return;
        }
        // As in Flash, the first layer is the top one, so it is drawn last.
        for (int i = layers.size() - 1; i >= 0; i--) {
            FrameInfo frame = layers.get(i);
            Bitmap bitmap = textures.get(frame.texName);
            if (bitmap == null || frame.mark != null) {
                continue;
            }
            frameMatrix(frame, bitmap, matrix);
            // Moves the box centre to the origin, scales, then puts it at the canvas centre, so
            // the animation stays centred at any scale.
            matrix.postTranslate(-bounds.centerX(), -bounds.centerY());
            matrix.postScale(scale, scale);
            matrix.postTranslate(width / 2f, height / 2f);
            // Alpha is clamped to 0..1 before scaling, so 0.5 gives 127 and 1.2 gives 255.
            paint.setAlpha((int) (255 * Math.max(0f, Math.min(1f, frame.alpha))));
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }

    private AnimInfo currentAnim() {
        return animator.animMap == null || animator.animName == null ? null : animator.animMap.get(animator.animName);
    }

    /**
     * 纹理中心放在(x, y), 按Flash的方式缩放和倾斜
     */
    private static void frameMatrix(FrameInfo frame, Bitmap bitmap, Matrix matrix) {
        double skewX = Math.toRadians(frame.skewX);
        double skewY = Math.toRadians(frame.skewY);
        Matrix transform = new Matrix();
        // The first two columns are Flash's a, b, c, d with the position as translation; zero
        // skews leave a plain scale, and scale 1 with both skews 90 gives a quarter turn clockwise
        // on screen, whose y axis points down.
        transform.setValues(new float[]{
                (float) (frame.scaleX * Math.cos(skewY)), (float) (-frame.scaleY * Math.sin(skewX)), frame.x,
                (float) (frame.scaleX * Math.sin(skewY)), (float) (frame.scaleY * Math.cos(skewX)), frame.y,
                0, 0, 1});
        matrix.reset();
        // The texture centre goes to the origin first so the frame's x and y place its centre, not
        // its corner.
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postConcat(transform);
    }

    /**
     * texName为纹理文件的路径, 可省略".png"
     */
    private Bitmap texture(String texName) {
        if (!textures.containsKey(texName)) {
            File file = new File(texName);
            // When texName is not a file, texName + ".png" is tried, so "a/b" loads "a/b.png".
            if (!file.isFile()) {
                file = new File(texName + ".png");
            }
            textures.put(texName, BitmapFactory.decodeFile(file.getAbsolutePath()));
        }
        return textures.get(texName);
    }
}
