/*
 * A dialog anchored to the bottom of the screen that shows video, game, music and animation rows
 * to a viewer and passes each tap to an optional listener. bindViews looks up the rows and icons,
 * then repaints the three on/off icons from the stored flags, so a setter called before the views
 * exist still takes effect. Click handling is attached in afterShow. Taps on the video or game
 * row, or on the outer layout, close the dialog. Taps on the music or animation row leave it open,
 * so the caller can flip that icon with a setter.
 */
package com.bratetix.onetwo.module.room.viewer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseDialog;

//看播的功能选项
public class ViewFunctionDialog extends BaseDialog {

    private LinearLayout parentLayout;

    private LinearLayout videoLayout;
    private LinearLayout gameLayout;
    private LinearLayout musicLayout;
    private LinearLayout animateLayout;

    private ImageView gameIcon;
    private ImageView videoIcon;
    private ImageView musicIcon;
    private ImageView animateIcon;

    /**
     * All three flags start true. They hold the state requested through the setters until
     * bindViews can apply it to the icons.
     */
    private boolean musicOn = true;
    private boolean animateOn = true;
    private boolean videoOn = true;

    public ViewFunctionDialog(@NonNull Context context) {
        super(context);
    }

    public ViewFunctionDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected ViewFunctionDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_viewfunction);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        parentLayout = (LinearLayout) findViewById(R.id.parentLL);
        videoLayout = (LinearLayout) findViewById(R.id.videoLL);
        gameLayout = (LinearLayout) findViewById(R.id.gameLL);
        musicLayout = (LinearLayout) findViewById(R.id.giftmusicLL);
        animateLayout = (LinearLayout) findViewById(R.id.animateLL);

        gameIcon = (ImageView) findViewById(R.id.iv_game);
        videoIcon = (ImageView) findViewById(R.id.iv_video);
        musicIcon = (ImageView) findViewById(R.id.iv_giftmusic);
        animateIcon = (ImageView) findViewById(R.id.iv_animate);

        // Replays the stored flags onto the icons that were just found, covering setter calls made
        // before the views were bound.
        setVideoOn(videoOn);
        setMusicOn(musicOn);
        setAnimateOn(animateOn);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        // Gravity.BOTTOM pins the dialog to the bottom edge of the window. BaseDialog interprets
        // the other two arguments.
        applyLayout(1f, 0, Gravity.BOTTOM);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        // The dialog itself is the click listener for all five views, so every tap is routed
        // through onClick below.
        parentLayout.setOnClickListener(this);
        videoLayout.setOnClickListener(this);
        musicLayout.setOnClickListener(this);
        animateLayout.setOnClickListener(this);
        gameLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The outer layout gets only the taps that no row consumes, so tapping the empty area
            // around the rows closes the dialog.
            case R.id.parentLL:
                dismiss();
                break;
            case R.id.videoLL:
                if (listener != null) {
                    listener.onVideoClick();
                }
                dismiss();
                break;
            // The dialog is not dismissed here or for the music row. The listener is expected to
            // toggle the state, and the change shows at once through the setters.
            case R.id.animateLL:
                if (listener != null) {
                    listener.onAnimateClick();
                }

                break;
            case R.id.giftmusicLL:
                if (listener != null) {
                    listener.onMusicClick();
                }

                break;
            case R.id.gameLL:
                if (listener != null) {
                    listener.onGameClick();
                }
                dismiss();
                break;
        }
    }

    /**
     * Each setter records the flag and redraws its icon only when the view is already bound.
     * Before bindViews runs, the flag alone is kept and applied later.
     */
    public void setVideoOn(boolean videoOnOff) {
        this.videoOn = videoOnOff;
        if (videoIcon != null) {
            videoIcon.setImageResource(videoOn ? R.drawable.function_video_on : R.drawable.function_video_off);
        }
    }

    public void setMusicOn(boolean musicOnOff) {
        this.musicOn = musicOnOff;
        if (musicIcon != null) {
            musicIcon.setImageResource(musicOn ? R.drawable.function_music_on : R.drawable.function_music_off);
        }
    }

    public void setAnimateOn(boolean animateOnOff) {
        this.animateOn = animateOnOff;
        if (animateIcon != null) {
            // The off state of the animation icon uses the function_animate_no drawable.
            animateIcon.setImageResource(animateOn ? R.drawable.function_animate_on : R.drawable.function_animate_no);
        }
    }

    /**
     * Callback for the four rows. Because onClick checks for null, a dialog with no listener only
     * dismisses on the video and game rows.
     */
    public interface ViewFunctionListener {
        void onVideoClick();

        void onMusicClick();

        void onAnimateClick();

        void onGameClick();
    }

    /**
     * Stays null until setViewFunctionListener is called. Every dispatch in onClick checks it
     * first.
     */
    private ViewFunctionListener listener;

    public void setViewFunctionListener(ViewFunctionListener listener) {
        this.listener = listener;
    }
}
