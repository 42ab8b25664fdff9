/*
 * Custom View that draws a translucent white full ring and, over it, a white arc clockwise from 12
 * o'clock in proportion to progress/max, with the percentage in the centre. max defaults to 100.
 */
package lib.progressbar.circleprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条: 灰色底环上从顶部顺时针画出进度, 中间显示百分比
 */
public class CircleProgressBar extends View {
    private int max = 100;
    private int progress;
    private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();

    public CircleProgressBar(Context context) {
        super(context);
        init();
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Stroke 3 dp and text 11 dp, converted to pixels with the screen density.
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * density);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by half the stroke so the outer edge of the ring stays inside the view instead of
        // being clipped.
        float inset = ringPaint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        ringPaint.setColor(0x66FFFFFF);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        // Clamped to 0..1, and 0 when max is 0 or less, which avoids dividing by zero; progress
        // 150 of 100 draws a full ring.
        float ratio = max > 0 ? Math.min(1f, Math.max(0f, progress / (float) max)) : 0f;
        ringPaint.setColor(Color.WHITE);
        canvas.drawArc(oval, -90, 360 * ratio, false, ringPaint);
        // Shifting by half of ascent plus descent centres the text vertically. The int cast
        // truncates, so a ratio of 0.999 shows 99%.
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText((int) (ratio * 100) + "%", getWidth() / 2f, baseline, textPaint);
    }
}
