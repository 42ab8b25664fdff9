/*
 * Floats hearts up the layout. Each addHeart call adds an image at the bottom-right corner, fades
 * and grows it in, then moves it along a random cubic Bezier curve to a random point on the top
 * edge while fading it out, and removes it at the end. The measured size is cached in onMeasure
 * and bounds every random point, so hearts spawn only after the first measure. One of nine cached
 * bitmaps and one of four interpolators are picked at random for each heart.
 */
package com.bratetix.onetwo.widget.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.net.BitmapCache;

import java.util.Random;

public class PeriscopeLayout extends RelativeLayout {

    private Interpolator[] interpolators;

    private Interpolator linearInterpolator = new LinearInterpolator();
    private Interpolator accelerateInterpolator = new AccelerateInterpolator();
    private Interpolator decelerateInterpolator = new DecelerateInterpolator();
    private Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

    /**
     * Nine heart bitmaps from the shared cache. init sizes every heart by the first one, so all
     * are treated as having its dimensions.
     */
    private Bitmap[] hearts;
    private int bitmapWidth;
    private int bitmapHeight;

    private int measuredWidth;
    private int measuredHeight;

    /**
     * One params instance shared by every heart view. It pins each heart to the bottom-right
     * corner before its animation moves it with setX and setY.
     */
    private RelativeLayout.LayoutParams heartParams;

    private Random random = new Random();

    public PeriscopeLayout(Context context) {
        super(context);
        init();
    }

    public PeriscopeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PeriscopeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(21)
    public PeriscopeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        this.hearts = new Bitmap[9];
        Bitmap b1 = BitmapCache.get(R.drawable.heart0);
        Bitmap b2 = BitmapCache.get(R.drawable.heart1);
        Bitmap b3 = BitmapCache.get(R.drawable.heart2);
        Bitmap b4 = BitmapCache.get(R.drawable.heart3);
        Bitmap b5 = BitmapCache.get(R.drawable.heart4);
        Bitmap b6 = BitmapCache.get(R.drawable.heart5);
        Bitmap b7 = BitmapCache.get(R.drawable.heart6);
        Bitmap b8 = BitmapCache.get(R.drawable.heart7);
        Bitmap b9 = BitmapCache.get(R.drawable.heart8);
        this.hearts[0] = b1;
        this.hearts[1] = b2;
        this.hearts[2] = b3;
        this.hearts[3] = b4;
        this.hearts[4] = b5;
        this.hearts[5] = b6;
        this.hearts[6] = b7;
        this.hearts[7] = b8;
        this.hearts[8] = b9;


        bitmapHeight = b1.getHeight();
        bitmapWidth = b1.getWidth();
        heartParams = new RelativeLayout.LayoutParams(
                bitmapWidth, bitmapHeight);
        heartParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
        heartParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
        this.interpolators = new Interpolator[4];
        interpolators[0] = linearInterpolator;
        interpolators[1] = accelerateInterpolator;
        interpolators[2] = decelerateInterpolator;
        interpolators[3] = accelerateDecelerateInterpolator;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        // Cached for addHeart and randomPoint; both stay 0 until the first measure pass.
        measuredHeight = getMeasuredHeight();
    }

    public void addHeart() {

        // Before the first measure, random.nextInt would get a zero bound and throw, so no heart
        // is spawned.
        if (measuredWidth <= 0 || measuredHeight <= 0) {
            return;
        }
        ImageView iv = new ImageView(getContext());
        iv.setImageBitmap(hearts[random.nextInt(9)]);
        iv.setLayoutParams(heartParams);
        addView(iv);
        Animator dropAnimator = createAnimator(iv);
        // The view is removed once the whole set ends, so finished hearts do not pile up as
        // children.
        dropAnimator.addListener(new RemoveViewListener(iv));
        dropAnimator.start();

    }

    private Animator createAnimator(View target) {
        AnimatorSet animatorSet = createAlphaScaleAnimator(target);
        ValueAnimator bezierAnimator = createPathAnimator(target);

        AnimatorSet finalSet = new AnimatorSet();
        finalSet.playSequentially(animatorSet);
        // The 500 ms fade-and-grow plays first, then the 3000 ms path, so each heart lives about
        // 3.5 s. One of the four interpolators is chosen at random for the combined set.
        finalSet.playSequentially(animatorSet, bezierAnimator);
        finalSet.setInterpolator(interpolators[random.nextInt(4)]);
        finalSet.setTarget(target);
        return finalSet;
    }

    private AnimatorSet createAlphaScaleAnimator(View target) {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(target, View.ALPHA,
                0.2f, 1f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(target, View.SCALE_X,
                0.2f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(target, View.SCALE_Y,
                0.2f, 1f);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(500);
        set.setInterpolator(new LinearInterpolator());
        set.playTogether(alpha, scaleX, scaleY);
        set.setTarget(target);
        return set;
    }

    private ValueAnimator createPathAnimator(View target) {

        // The curve starts where a bottom-right heart sits and ends at a random x on the top edge.
        // For a 400 by 800 layout and 40 by 40 hearts, the start is (360, 760). The first control
        // point lies in the upper half of the layout and the second anywhere in it.
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new BezierEvaluator(randomPoint(2), randomPoint(1))
                , new PointF(measuredWidth - bitmapWidth, measuredHeight - bitmapHeight)
                , new PointF(random.nextInt(getWidth()), 0));
        valueAnimator.addUpdateListener(new PointUpdateListener(target));
        valueAnimator.setTarget(target);
        valueAnimator.setDuration(3000);
        return valueAnimator;
    }

    private PointF randomPoint(int div) {
        PointF pointF = new PointF();
        pointF.x = random.nextInt(measuredWidth);
        // Dividing by div narrows y: for a height of 800, div 2 gives 0 to 399 and div 1 gives 0
        // to 799.
        pointF.y = random.nextInt(measuredHeight) / div;
        return pointF;
    }


    private class RemoveViewListener extends AnimatorListenerAdapter {
        public RemoveViewListener(View view) {
            this.view = view;
        }

        private View view;

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            removeView(view);
        }
    }

    private class PointUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        private View view;

        public PointUpdateListener(View target) {
            this.view = target;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            PointF pointF = (PointF) animation.getAnimatedValue();
            view.setX(pointF.x);
            view.setY(pointF.y);
            // Alpha falls from 1 at the start of the path to 0 at its end, after the fade-in phase
            // has brought it up to 1.
            view.setAlpha(1 - animation.getAnimatedFraction());
        }
    }

    // Cubic bezier curve between the start and end points with two random control points
    private class BezierEvaluator implements TypeEvaluator {
        private PointF pointF1;
        private PointF pointF2;

        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return bezier(fraction, (PointF) startValue, (PointF) endValue);
        }

        public BezierEvaluator(PointF pointF1, PointF pointF2) {
            this.pointF1 = pointF1;
            this.pointF2 = pointF2;
        }

        /**
         * Weights the four points by the cubic Bernstein terms. At time 0.5 the weights are 0.125,
         * 0.375, 0.375 and 0.125, so x values 360, 100, 200 and 50 give 45 + 37.5 + 75 + 6.25 =
         * 163.75.
         */
        public PointF bezier(float time, PointF point0, PointF point3) {
            float omt = 1.0f - time;
            float omt2 = omt * omt;
            float omt3 = omt2 * omt;
            float t2 = time * time;
            float t3 = t2 * time;
            PointF point = new PointF();
            point.x = omt3 * point0.x + 3 * omt2 * time * pointF1.x
                    + 3 * omt * t2 * pointF2.x + t3 * point3.x;

            point.y = omt3 * point0.y + 3 * omt2 * time * pointF1.y
                    + 3 * omt * t2 * pointF2.y + t3 * point3.y;

            return point;
        }

    }
}
