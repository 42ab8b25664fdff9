/*
 * Lets the user frame part of a picture: the bitmap is drawn through matrix, which maps bitmap
 * pixels to view pixels, under a mask with a hole at cropRect. Loading and saving run on new
 * threads and report through handler on the main thread, where bitmap and matrix are changed.
 * resetMatrix sets a cover-the-frame fit whenever the image, view size or crop size changes, and
 * every drag or pinch goes through fitCropRect so no part of the frame is left uncovered. Saving
 * redraws the picture through the same matrix into a bitmap the size of the frame.
 */
package lib.glide.costumcrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 裁剪图片: 居中的裁剪框外覆盖半透明遮罩, 图片可拖动、双指缩放, 始终盖满裁剪框;
 * saveCroppedImage把框内的部分按框的大小存成JPEG
 */
public class CropImageView extends View {
    /**
     * 矩形裁剪框
     */
    public static final int MODE_RECT = 0;
    /**
     * 圆形裁剪框(保存的仍是外接正方形)
     */
    public static final int MODE_CIRCLE = 1;

    /**
     * 读取和保存的结果, 在主线程回调
     */
    public interface OnCropListener {
        void onLoadComplete();

        /**
         * Receives whatever decode throws, such as the IOException for a file that cannot be
         * decoded.
         */
        void onLoadError(Exception e);

        /**
         * path is the string passed to saveCroppedImage.
         */
        void onSaved(String path);

        /**
         * Receives IllegalStateException when no image is loaded, or any exception thrown while
         * drawing or writing the file.
         */
        void onSaveError(Exception e);
    }

    /**
     * 读入图片的最长边上限, 过大的图先按2的幂缩小
     */
    private static final int MAX_SIDE = 2048;

    private Bitmap bitmap;
    /**
     * Drags and pinches post-multiply onto this bitmap-to-view mapping.
     */
    private Matrix matrix = new Matrix();
    private RectF cropRect = new RectF();
    /**
     * 0 or less on either side means the default square from layoutCropRect.
     */
    private int cropWidth;
    private int cropHeight;
    private int cropMode = MODE_RECT;
    private OnCropListener listener;
    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path maskPath = new Path();
    /**
     * Carries results from the loader and saver threads to the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ScaleGestureDetector scaleDetector;
    /**
     * Last position of the followed pointer, so each move translates by the step since the
     * previous event.
     */
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        super(context);
        init(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        // One density unit, a 1 dp outline.
        framePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        // 0x99 alpha is 153 of 255, a 60% black mask.
        maskPaint.setColor(0x99000000);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scaling about the focus keeps the point between the fingers fixed; fitCropRect
                // then undoes any zoom-out that would uncover the frame.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                fitCropRect();
                invalidate();
                return true;
            }
        });
    }

    public void setListener(OnCropListener listener) {
        this.listener = listener;
    }

    public void setCropSize(int width, int height) {
        this.cropWidth = width;
        this.cropHeight = height;
        // Frame layout comes first, since resetMatrix fits the picture to the new cropRect.
        layoutCropRect();
        resetMatrix();
        invalidate();
    }

    public void setCropMode(int mode) {
        this.cropMode = mode;
        invalidate();
    }

    /**
     * 在后台线程读入图片(按EXIF方向转正)
     */
    public void loadImage(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Decoding runs off the main thread; when several loads overlap, the last one
                    // to finish is the one shown.
                    final Bitmap loaded = decode(path);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // bitmap and matrix are only assigned here on the main thread, where
                            // onDraw and the touch handlers read them.
                            bitmap = loaded;
                            resetMatrix();
                            invalidate();
                            if (listener != null) {
                                listener.onLoadComplete();
                            }
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLoadError(e);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 在后台线程把裁剪框内的图像存为JPEG
     *
     * @param quality 0到1的压缩质量
     * @param path    保存路径
     */
    public void saveCroppedImage(final float quality, final String path) {
        if (bitmap == null) {
            if (listener != null) {
                listener.onSaveError(new IllegalStateException("no image loaded"));
            }
            return;
        }
        final Bitmap source = bitmap;
        // Copies taken now, since the user may keep moving the picture while the thread runs.
        final Matrix cropMatrix = new Matrix(matrix);
        // Shifts so the frame's top-left is the origin: with the frame at (180, 600), a picture
        // point at view (200, 650) lands at (20, 50).
        cropMatrix.postTranslate(-cropRect.left, -cropRect.top);
        // The output is the frame in view pixels, not bitmap pixels: a 720 x 720 frame saves a 720
        // x 720 JPEG however far the picture is zoomed.
        final int width = Math.round(cropRect.width());
        final int height = Math.round(cropRect.height());
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream out = null;
                try {
                    Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(cropped);
                    // JPEG has no alpha, so white fills anything transparent in the picture.
                    canvas.drawColor(Color.WHITE);
                    canvas.drawBitmap(source, cropMatrix, bitmapPaint);
                    File file = new File(path);
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    out = new FileOutputStream(file);
                    // quality 0.8 gives 80.
                    cropped.compress(Bitmap.CompressFormat.JPEG, (int) (quality * 100), out);
                    out.flush();
                    cropped.recycle();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onSaved(path);
                            }
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onSaveError(e);
                            }
                        }
                    });
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }).start();
    }

    private static Bitmap decode(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The bounds-only pass decodes no pixels; a non-positive size means the file is not a
        // readable image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("cannot decode " + path);
        }
        int sample = 1;
        // Doubles the sample until the longest side fits: 5000 px tries 5000, 2500, then 1250 at
        // sample 4.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            throw new IOException("cannot decode " + path);
        }
        int degrees;
        switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                // Other EXIF orientations, the mirrored ones included, come back unturned.
                return decoded;
        }
        Matrix rotate = new Matrix();
        rotate.postRotate(degrees);
        // The filter flag smooths the rotated pixels.
        return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), rotate, true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutCropRect();
        // A new size starts over from the initial fit, dropping any pan or zoom.
        resetMatrix();
    }

    /**
     * 裁剪框居中; 没有设置大小时取控件短边的2/3
     */
    private void layoutCropRect() {
        int width = cropWidth;
        int height = cropHeight;
        if (width <= 0 || height <= 0) {
            // A 1080 x 1920 view gives a 720 x 720 frame at (180, 600).
            width = height = Math.min(getWidth(), getHeight()) * 2 / 3;
        }
        float left = (getWidth() - width) / 2f;
        float top = (getHeight() - height) / 2f;
        cropRect.set(left, top, left + width, top + height);
    }

    /**
     * 图片居中并缩放到刚好盖满裁剪框
     */
    private void resetMatrix() {
        if (bitmap == null || cropRect.isEmpty()) {
            return;
        }
        // The larger ratio covers both sides: a 2000 x 1000 picture in a 720 frame gives max(0.36,
        // 0.72) = 0.72, so 1440 x 720, placed at (-180, 600) in a 1080 x 1920 view.
        float scale = Math.max(cropRect.width() / bitmap.getWidth(), cropRect.height() / bitmap.getHeight());
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(cropRect.centerX() - bitmap.getWidth() * scale / 2, cropRect.centerY() - bitmap.getHeight() * scale / 2);
    }

    /**
     * 缩放或移动后让图片仍盖满裁剪框
     */
    private void fitCropRect() {
        if (bitmap == null) {
            return;
        }
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(bounds);
        float minScale = Math.max(cropRect.width() / bounds.width(), cropRect.height() / bounds.height());
        // Above 1 only when the picture is narrower or shorter than the frame; scaling about the
        // frame centre brings it back to cover.
        if (minScale > 1) {
            matrix.postScale(minScale, minScale, cropRect.centerX(), cropRect.centerY());
            bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(bounds);
        }
        float dx = 0;
        float dy = 0;
        // After that the picture is at least as large as the frame on each axis, so at most one
        // edge per axis can sit inside it and one correction is enough.
        if (bounds.left > cropRect.left) {
            dx = cropRect.left - bounds.left;
        } else if (bounds.right < cropRect.right) {
            dx = cropRect.right - bounds.right;
        }
        if (bounds.top > cropRect.top) {
            dy = cropRect.top - bounds.top;
        } else if (bounds.bottom < cropRect.bottom) {
            dy = cropRect.bottom - bounds.bottom;
        }
        matrix.postTranslate(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, including those the switch ignores, so it can track both
        // fingers.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A pinch does not also pan, but lastX and lastY still follow the pointer so the
                // drag does not jump when the pinch ends.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    fitCropRect();
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on screen becomes the one to follow.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
        }
        // Returning true for ACTION_DOWN is what makes the rest of the gesture come to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        }
        maskPath.reset();
        // Even-odd fill makes the frame shape a hole in the full-view rectangle, so only the
        // outside is darkened.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (cropMode == MODE_CIRCLE) {
            maskPath.addOval(cropRect, Path.Direction.CW);
        } else {
            maskPath.addRect(cropRect, Path.Direction.CW);
        }
        canvas.drawPath(maskPath, maskPaint);
        if (cropMode == MODE_CIRCLE) {
            canvas.drawOval(cropRect, framePaint);
        } else {
            canvas.drawRect(cropRect, framePaint);
        }
    }
}
