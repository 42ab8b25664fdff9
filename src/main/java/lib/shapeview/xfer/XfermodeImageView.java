/*
 * ImageView whose content is masked by its background. The background is drawn once into a cached
 * bitmap of the view's size, and each draw combines the image with that bitmap so only pixels
 * under opaque background remain.
 */
package lib.shapeview.xfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 按背景的形状裁剪图片的ImageView: 图片只画在背景不透明的部分,
 * 例如背景为圆形shape时显示为圆形头像
 */
public class XfermodeImageView extends ImageView {
    private Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mask;

    public XfermodeImageView(Context context) {
        super(context);
        init();
    }

    public XfermodeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable background = getBackground();
        int width = getWidth();
        int height = getHeight();
        // Without a background, or before the view has a size, the image is drawn unmasked.
        if (background == null || width == 0 || height == 0) {
            super.onDraw(canvas);
            return;
        }
        // The mask is rebuilt only when it is missing or when the view size has changed.
        if (mask == null || mask.getWidth() != width || mask.getHeight() != height) {
            mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            background.setBounds(0, 0, width, height);
            background.draw(new Canvas(mask));
        }
        // An offscreen layer makes DST_IN act on the image alone, not on what is already on the
        // canvas.
        int layer = canvas.saveLayer(0, 0, width, height, null);
        super.onDraw(canvas);
        canvas.drawBitmap(mask, 0, 0, maskPaint);
        canvas.restoreToCount(layer);
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
        // A new background needs a new mask.
        mask = null;
    }
}
