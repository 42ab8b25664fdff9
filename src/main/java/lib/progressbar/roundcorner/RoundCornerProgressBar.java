/*
 * Draws a light grey pill over the whole view and an orange pill from the left edge whose width is
 * ratio times the view width. Both use a corner radius of half the height.
 */
package lib.progressbar.roundcorner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆角进度条: 圆角底色上画出同样圆角的进度
 */
public class RoundCornerProgressBar extends View {
    private float max = 100;
    private float progress;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();

    public RoundCornerProgressBar(Context context) {
        super(context);
    }

    public RoundCornerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(float max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        // rect is reused: the background is drawn at full size before right is narrowed for the
        // bar.
        rect.set(0, 0, getWidth(), getHeight());
        paint.setColor(0xFFE5E5E5);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // Clamped to 0..1, and 0 when max is 0 or less; at 0 no orange is drawn.
        float ratio = max > 0 ? Math.min(1f, Math.max(0f, progress / max)) : 0f;
        // For example, width 200, height 20 and progress 5 of 100 give 200 × 0.05 = 10, which is
        // raised to 20.
        if (ratio > 0) {
            // The bar is never narrower than its height, so its round ends stay whole.
            rect.right = Math.max(getHeight(), getWidth() * ratio);
            paint.setColor(0xFFFF9800);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }
}
