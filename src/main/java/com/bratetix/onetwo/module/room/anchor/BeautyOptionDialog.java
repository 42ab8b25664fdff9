/*
 * Bottom sheet with three 0–100 seek bars (grind, white, red) from the dialog_beautyoption layout,
 * reporting each progress change to BeautyOptionListener as a float. setValues can run before or
 * after the views exist: values are stored and applied in onAfterCreate, or pushed straight to
 * bound bars. Change listeners are attached only in afterShow, so the initial setProgress calls
 * report nothing. fromUser is not checked, so setValues after showing also reports those values.
 */
package com.bratetix.onetwo.module.room.anchor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.widget.SeekBar;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseDialog;

public class BeautyOptionDialog extends BaseDialog implements SeekBar.OnSeekBarChangeListener {
    private SeekBar grindSeekBar;
    private SeekBar whiteSeekBar;
    private SeekBar redSeekBar;

    /**
     * Stored on the seek bars' 0–100 scale; applied with a cast that drops fractions.
     */
    private float grindValue;
    private float whiteValue;
    private float redValue;
    private BeautyOptionListener listener;

    public BeautyOptionDialog(@NonNull Context context) {
        super(context);
    }

    public BeautyOptionDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected BeautyOptionDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_beautyoption);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        // setProgress clamps to the current max, 100 by default, and the int cast truncates. For
        // example, 37.9 becomes 37, 140 becomes 100 and −5 becomes 0.
        grindSeekBar.setProgress((int) grindValue);
        grindSeekBar.setMax(100);

        whiteSeekBar.setProgress((int) whiteValue);
        whiteSeekBar.setMax(100);

        redSeekBar.setProgress((int) redValue);
        redSeekBar.setMax(100);
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        grindSeekBar = findViewById(R.id.sb_grind);
        whiteSeekBar = findViewById(R.id.sb_white);
        redSeekBar = findViewById(R.id.sb_red);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        applyLayout(1.0F, 0.0F, Gravity.BOTTOM);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        grindSeekBar.setOnSeekBarChangeListener(this);
        whiteSeekBar.setOnSeekBarChangeListener(this);
        redSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Only grindSeekBar is checked, since bindViews assigns all three bars together.
     */
    public void setValues(float grind, float white, float red) {
        this.grindValue = grind;
        this.whiteValue = white;
        this.redValue = red;
        if (grindSeekBar != null) {
            grindSeekBar.setProgress((int) grind);
            grindSeekBar.setMax(100);

            whiteSeekBar.setProgress((int) white);
            whiteSeekBar.setMax(100);

            redSeekBar.setProgress((int) red);
            redSeekBar.setMax(100);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.sb_grind:
                if (listener != null) {
                    listener.onGrindChanged(progress);
                }
                break;
            case R.id.sb_white:
                if (listener != null) {
                    listener.onWhiteChanged(progress);
                }
                break;
            case R.id.sb_red:
                if (listener != null) {
                    listener.onRedChanged(progress);
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void setListener(BeautyOptionListener listener) {
        this.listener = listener;
    }

    /**
     * Each callback receives a whole value in 0–100, though the parameter type is float.
     */
    public interface BeautyOptionListener {
        void onGrindChanged(float v);

        void onWhiteChanged(float v);

        void onRedChanged(float v);
    }
}
