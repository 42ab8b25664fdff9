/*
 * Custom view for a head-to-head score display: two names and scores, two bars whose widths split
 * the space in proportion to the scores, a countdown label and a result badge. Callers pass values
 * in initiator, receiver order; colorMode puts the initiator on the left when it is 1 and on the
 * right otherwise, and setNames, setScores and setStatus all swap by it, so setColorMode has to
 * come first. setNames loads the three badge bitmaps and shows the view, and reset recycles them
 * and hides it, so setNames must run before setStatus. clear stops the countdown and then resets.
 */
package com.bratetix.onetwo.module.room.extra;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;

import org.greenrobot.eventbus.EventBus;

import lib.util.BitmapUtil;
import lib.util.CountDown;

public class PKValueView extends LinearLayout {

    private TextView timeText;
    private View leftBar;
    private View rightBar;
    private View middleBar;
    private TextView initiatorName;
    private TextView initiatorValue;
    private TextView receiverName;
    private TextView receiverValue;

    private LinearLayout timeLayout;
    private View baseBar;

    /**
     * Decoded in showPk and recycled in reset; null before the first setNames and after reset.
     */
    private Bitmap vectorBitmap;
    private Bitmap defeatBitmap;
    private Bitmap noWinBitmap;

    private ImageView statusImage;
    private ObjectAnimator scaleXAnimator;
    private ObjectAnimator scaleYAnimator;
    private AnimatorSet animatorSet;

    /**
     * Set at the end of init, so it is true once any constructor returns.
     */
    public boolean initialized = false;
    /**
     * At most one countdown runs; startCountDown, setStatus and clear each cancel the current one.
     */
    private TimeCountDown countDownTimer;

    /**
     * Any value other than 1 takes the swapped branch everywhere it is tested.
     */
    private int colorMode = 1;//1 左侧蓝色，右侧红色  2就反过来,默认1

    public PKValueView(Context context) {
        super(context);
        init();
    }

    public PKValueView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PKValueView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PKValueView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Inflated without attaching and then added, so the layout root becomes the single child
        // of this view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_pk_value, this, false);
        addView(view);
        timeLayout = (LinearLayout) view.findViewById(R.id.timeLL);
        timeText = (TextView) view.findViewById(R.id.tv_time);
        initiatorName = (TextView) view.findViewById(R.id.tv_fqr);
        initiatorValue = (TextView) view.findViewById(R.id.tv_fqrv);
        receiverName = (TextView) view.findViewById(R.id.tv_jsr);
        receiverValue = (TextView) view.findViewById(R.id.tv_jsrv);
        leftBar = view.findViewById(R.id.pr_left);
        rightBar = view.findViewById(R.id.pr_right);
        middleBar = view.findViewById(R.id.mid);
        baseBar = view.findViewById(R.id.base);
        statusImage = (ImageView) view.findViewById(R.id.iv_status);
        // The badge stays hidden until setStatus shows it.
        statusImage.setVisibility(View.INVISIBLE);
        initialized = true;
    }

    public void setNames(String fqr, String jsr) {
        if (colorMode == 1) {
            showPk(fqr, jsr);
        } else {
            showPk(jsr, fqr);
        }
    }


    private void showPk(String left, String right) {
        initiatorName.setText(left);
        receiverName.setText(right);
        // Starting both scores at "0" takes the equal-split branch of updateScoreBars.
        setScores("0", "0");
        vectorBitmap = BitmapUtil.decodeResource(getResources(), R.drawable.vector);
        defeatBitmap = BitmapUtil.decodeResource(getResources(), R.drawable.defeat);
        noWinBitmap = BitmapUtil.decodeResource(getResources(), R.drawable.nowin);
        statusImage.setVisibility(View.INVISIBLE);
        setVisibility(View.VISIBLE);
    }

    public void setScores(String fqr, String jsr) {
        if (colorMode == 1) {
            updateScoreBars(fqr, jsr);
        } else {
            updateScoreBars(jsr, fqr);
        }
    }

    private void updateScoreBars(String initiatorScore, String receiverScore) {
        initiatorValue.setText(initiatorScore);
        receiverValue.setText(receiverScore);
        // Scores must be numeric strings; Float.valueOf throws otherwise, after the labels have
        // already been set.
        float intScore = Float.valueOf(initiatorScore);
        float recScore = Float.valueOf(receiverScore);
        // Example: a 1000 px view with a 100 px middle gives 900, less 300 is 600; scores 30 and
        // 10 give 30/40 of 600, so 450 and 150, and adding 150 to each makes the bars 600 and 300
        // px.
        int barSpace = getWidth() - middleBar.getWidth();
        // The 300 px held back is given out as 150 px to each bar, so even a zero score leaves a
        // visible bar.
        barSpace -= 300;
        int fqrwidth;
        // Two zero scores would divide by zero, so the space is split in half.
        if (intScore + recScore == 0) {
            fqrwidth = barSpace / 2;
        } else {
            fqrwidth = (int) (intScore / (intScore + recScore) * barSpace);
        }
        int jsrwidth = barSpace - fqrwidth;
        fqrwidth = fqrwidth + 150;
        jsrwidth = jsrwidth + 150;
        leftBar.getLayoutParams().width = fqrwidth;
        rightBar.getLayoutParams().width = jsrwidth;
    }

    public void setTime(long time) {
        timeText.setText(formatTime(time));
    }

    /**
     * Sizes the base bar and shifts the view so that its top sits the time row's height above y.
     */
    public void setLayoutOffset(float y, int height) {
        baseBar.getLayoutParams().height = height;
        setTranslationY(y - timeLayout.getHeight());
    }

    /**
     * Only recolors the bars; names and scores already shown are not swapped.
     */
    public void setColorMode(int colorMode) {
        this.colorMode = colorMode;
        if (colorMode == 1) {
            leftBar.setBackgroundResource(R.drawable.pk_blue);
            rightBar.setBackgroundResource(R.drawable.pk_red);
            middleBar.setBackgroundResource(R.drawable.pk_mid1);
        } else {
            leftBar.setBackgroundResource(R.drawable.pk_red2);
            rightBar.setBackgroundResource(R.drawable.pk_blue2);
            middleBar.setBackgroundResource(R.drawable.pk_mid2);
        }
    }

    /**
     * Shows the full duration at once, then replaces any running countdown with one that ticks
     * every 1000 ms.
     */
    public void startCountDown(long duration) {
        timeText.setText(formatTime(duration));
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new TimeCountDown(duration, 1000);
        countDownTimer.start();
    }

    /**
     * Both results pass through the same side swap as the names. Also stops the countdown.
     */
    public void setStatus(boolean initiatorWon, boolean receiverWon) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (colorMode == 1) {
            updateStatusImage(initiatorWon, receiverWon);
        } else {
            updateStatusImage(receiverWon, initiatorWon);
        }
    }


    private void updateStatusImage(boolean fqrWin, boolean jsrWin) {
        // Stops any pulse left from an earlier win and restores the scale, so a later defeat or
        // no-win badge does not keep pulsing.
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        if (scaleXAnimator != null) {
            scaleXAnimator.cancel();
        }
        if (scaleYAnimator != null) {
            scaleYAnimator.cancel();
        }
        statusImage.setScaleX(1f);
        statusImage.setScaleY(1f);
        // A win for the left side takes precedence: if both flags are true the win image is shown;
        // only the right side winning gives the defeat image, and neither gives the no-win image.
        if (fqrWin) {
            statusImage.setImageBitmap(vectorBitmap);

            animatorSet = new AnimatorSet();

            // Scales 0.7 to 1.2 and back over 950 ms, repeating until cancelled here or in reset.
            scaleXAnimator = ObjectAnimator.ofFloat(statusImage, "scaleX", 0.7f, 1.2f, 0.7f).setDuration(950);
            scaleXAnimator.setRepeatMode(ValueAnimator.RESTART);
            scaleXAnimator.setRepeatCount(ValueAnimator.INFINITE);

            scaleYAnimator = ObjectAnimator.ofFloat(statusImage, "scaleY", 0.7f, 1.2f, 0.7f).setDuration(950);
            scaleYAnimator.setRepeatMode(ValueAnimator.RESTART);
            scaleYAnimator.setRepeatCount(ValueAnimator.INFINITE);

            animatorSet.playTogether(scaleXAnimator, scaleYAnimator);

            animatorSet.start();
        } else if (jsrWin) {
            statusImage.setImageBitmap(defeatBitmap);
        } else {
            statusImage.setImageBitmap(noWinBitmap);
        }
        statusImage.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels the animations and frees the bitmaps but leaves the countdown running; clear does
     * both.
     */
    public void reset() {
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        if (scaleXAnimator != null) {
            scaleXAnimator.cancel();
        }
        if (scaleYAnimator != null) {
            scaleYAnimator.cancel();
        }
        // The image is detached before the bitmaps are recycled, so the ImageView never draws a
        // recycled bitmap.
        statusImage.setImageBitmap(null);
        if (vectorBitmap != null) {
            vectorBitmap.recycle();
            vectorBitmap = null;
        }
        if (defeatBitmap != null) {
            defeatBitmap.recycle();
            defeatBitmap = null;
        }
        if (noWinBitmap != null) {
            noWinBitmap.recycle();
            noWinBitmap = null;
        }
        setVisibility(View.INVISIBLE);
    }

    public void clear() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        reset();
    }

    /**
     * Rounds to whole seconds first: 3,725,400 ms becomes 3,725,000, giving "01:02:05"; under an
     * hour the hour part is left out, so 65,000 ms gives "01:05", and zero or negative times give
     * "00:00".
     */
    private String formatTime(long time) {
        time = Math.round(time / 1000.0) * 1000;
        long hour = time / (1000 * 60 * 60);
        long minute = (time % (1000 * 60 * 60)) / (1000 * 60);
        int second = (int) Math.round(((double) ((time % (1000 * 60 * 60)) % (1000 * 60))) / 1000);
        String result = "";
        if (hour <= 0) {
            result += "" + "";
        } else if (hour > 0 && hour < 10) {
            result += "0" + hour + ":";
        } else {
            result += hour + ":";
        }
        if (minute <= 0) {
            result += "00:";
        } else if (minute > 0 && minute < 10) {
            result += "0" + minute + ":";
        } else {
            result += minute + ":";
        }
        if (second <= 0) {
            result += "00";
        } else if (second > 0 && second < 10) {
            result += "0" + second;
        } else {
            result += second;
        }
        return result;
    }

    private class TimeCountDown extends CountDown {

        public TimeCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick is rounded to whole seconds, so 4,600 ms left shows as "00:05".
            timeText.setText(formatTime(millisUntilFinished));
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onFinish() {

        }
    }

    /**
     * Calls must be paired with unregister, since the default EventBus keeps a reference to this
     * view while it is registered.
     */
    public void register() {
        EventBus.getDefault().register(this);
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }
}
