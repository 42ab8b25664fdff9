/*
 * Draws one chosen rectangle of a bitmap, stretched to fill the whole view. setPatchBitmap stores
 * the bitmap, creates the source and destination rectangles on first use, sets the source bounds
 * and asks for a redraw. onDraw then scales that region to the canvas size.
 */
package com.bratetix.onetwo.widget.view.roomflymsg;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class NinePathCanvasView extends View {
    private Bitmap bitmap;
    private Rect srcRect;
    private RectF dstRect;

    public NinePathCanvasView(Context context) {
        super(context);
    }

    public NinePathCanvasView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NinePathCanvasView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public NinePathCanvasView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // bitmap is only assigned in setPatchBitmap after both rectangles exist, so this check
        // covers them too. Passing null there stops drawing.
        if (bitmap != null) {
            dstRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);
        }
    }

    /**
     * left, top, right and bottom are pixel bounds within the bitmap, and the same Rect objects
     * are reused across calls.
     */
    public void setPatchBitmap(Bitmap bitmap, int left, int top, int right, int bottom) {
        this.bitmap = bitmap;
        if (srcRect == null) {
            srcRect = new Rect();
        }
        if (dstRect == null) {
            dstRect = new RectF();
        }
        srcRect.set(left, top, right, bottom);
        invalidate();
    }
}
