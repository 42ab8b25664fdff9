/*
 * Outlined text view: onDraw runs the TextView drawing twice, first as a stroke in strokeColor and
 * strokeWidth, then normally in the original colours on top.
 */
package lib.shapeview.magictextview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 描边文字: 先画一圈描边, 再在上面画原来的文字
 */
public class MagicTextView extends TextView {
    private float strokeWidth;
    private int strokeColor = 0xB3000000;
    private boolean drawingStroke;

    public MagicTextView(Context context) {
        super(context);
        init();
    }

    public MagicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Two density-independent pixels, e.g. 6 px at density 3.
        strokeWidth = 2 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokeWidth > 0) {
            // The original colours are kept so the fill pass can restore them.
            ColorStateList textColor = getTextColors();
            Paint paint = getPaint();
            drawingStroke = true;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(strokeWidth);
            // setTextColor would request a redraw; drawingStroke makes invalidate and
            // requestLayout ignore that while the colours are swapped, so the swap inside onDraw
            // schedules no further draw.
            setTextColor(strokeColor);
            super.onDraw(canvas);
            // Back to fill for the normal pass and for later draws.
            paint.setStyle(Paint.Style.FILL);
            setTextColor(textColor);
            drawingStroke = false;
        }
        super.onDraw(canvas);
    }

    /**
     * 描边时临时改动文字颜色, 不重新布局和重绘
     */
    @Override
    public void requestLayout() {
        if (!drawingStroke) {
            super.requestLayout();
        }
    }

    @Override
    public void invalidate() {
        if (!drawingStroke) {
            super.invalidate();
        }
    }
}
