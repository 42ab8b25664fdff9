/*
 * Draws an inline image as a square whose side equals the current font's top-to-bottom height.
 * getSize measures that side and keeps it in spanSize, and draw reads it back to size the drawable
 * and centre it between the line's top and bottom. Because draw uses the side from the last
 * getSize call that received non-null metrics, text layout has to measure the span before it is
 * drawn; until then the side is 30.
 */
package com.bratetix.onetwo.widget.view.roommsg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.style.ImageSpan;

public class FixedSizeImageSpan extends ImageSpan {

    /**
     * Side of the drawn square. getSize overwrites it whenever it gets metrics, and draw reads it,
     * so 30 only applies before the first such measurement.
     */
    private int spanSize = 30;

    public FixedSizeImageSpan(Bitmap b) {
        super(b);
    }

    public FixedSizeImageSpan(Bitmap b, int verticalAlignment) {
        super(b, verticalAlignment);
    }

    public FixedSizeImageSpan(Context context, Bitmap bitmap) {
        super(context, bitmap);
    }

    public FixedSizeImageSpan(Context context, Bitmap bitmap, int verticalAlignment) {
        super(context, bitmap, verticalAlignment);
    }

    public FixedSizeImageSpan(Drawable drawable) {
        super(drawable);
    }

    public FixedSizeImageSpan(Drawable drawable, int verticalAlignment) {
        super(drawable, verticalAlignment);
    }

    public FixedSizeImageSpan(Drawable b, String source) {
        super(b, source);
    }

    public FixedSizeImageSpan(Drawable b, String source, int verticalAlignment) {
        super(b, source, verticalAlignment);
    }

    public FixedSizeImageSpan(Context context, Uri uri) {
        super(context, uri);
    }

    public FixedSizeImageSpan(Context context, Uri uri, int verticalAlignment) {
        super(context, uri, verticalAlignment);
    }

    public FixedSizeImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    public FixedSizeImageSpan(Context context, int resourceId, int verticalAlignment) {
        super(context, resourceId, verticalAlignment);
    }

    /**
     * 此处为Override方法，设置span的宽高
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // fm is only read, never written, so the span leaves the line's ascent and descent alone
        // and only reports its width. With null metrics the width comes from ImageSpan and
        // spanSize keeps its previous value.
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            // 获取文字的高度
            int fontHeight = fmPaint.bottom - fmPaint.top;

            // span大小取文字高度
            spanSize = fontHeight;
        } else {
            return super.getSize(paint, text, start, end, fm);
        }
        return spanSize;
    }

    /**
     * 此处为Override方法，需要根据图片大小进行画图的偏移计算
     */
    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {

        Drawable b = getDrawable();

        // 下面为图片绘制偏移处理
        // 保持图片和文字大小比例一致
        b.setBounds(0, 0, spanSize, spanSize);
        // The translate below must be undone by restore, or every later glyph on this canvas would
        // be shifted.
        canvas.save();

        // Centres the square vertically within the line box. For example, top 0, bottom 60 and
        // side 40 give (60 - 40) / 2 + 0 = 10.
        int transY = ((bottom - top) - b.getBounds().bottom) / 2 + top;
        // Under baseline alignment the square is raised by the font descent, so its lower edge
        // sits nearer the baseline than the line bottom.
        if (this.mVerticalAlignment == ALIGN_BASELINE) {
            transY -= paint.getFontMetricsInt().descent;
        }
        // 绘制图片并偏移
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }
}
