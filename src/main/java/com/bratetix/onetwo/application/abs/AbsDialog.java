/*
 * Base dialog that requires an Activity as its context, keeps that activity for subclasses, and
 * splits onCreate into a fixed run of hooks. Subclasses must supply initContent, bindViews and
 * onAfterCreate. Its layout helpers size the window as fractions of the screen through the
 * window's LayoutParams, and set gravity, background, outside-touch cancelling and window
 * animations. When no theme is given it uses R.style.CommonDialog.
 */
package com.bratetix.onetwo.application.abs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bratetix.onetwo.R;

import java.lang.reflect.Field;

import lib.util.DisplayUtils;

public abstract class AbsDialog extends Dialog {
    private Activity activity;

    public AbsDialog(@NonNull Context context) {
        super(context, R.style.CommonDialog);
        // The cast throws ClassCastException for any context that is not an Activity, so these
        // dialogs must be built with an activity, not an application context.
        activity = (Activity) context;
    }

    public AbsDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        activity = (Activity) context;
    }

    protected AbsDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        activity = (Activity) context;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Shortcut that keeps touchOut true, so a tap outside the dialog cancels it.
     */
    public void applyLayout(float widthPercent, float heightPercent, int gravity) {
        this.applyLayout(widthPercent, heightPercent, gravity, true);
    }

    /**
     * Shortcut with Gravity.CENTER and outside-tap cancelling on.
     */
    public void applyLayout(float widthPercent, float heightPercent) {
        this.applyLayout(widthPercent, heightPercent, Gravity.CENTER, true);
    }

    /**
     * Percents are fractions of the screen: 0.8 on a 1080 px wide screen gives 864 px, rounded
     * down by the cast. A value of 0 or less keeps the current window size. NO_GRAVITY falls back
     * to center.
     */
    public void applyLayout(float widthPercent, float heightPercent, int gravity, boolean touchOut) {
        Window window = getWindow();
        // The attributes are edited in place and written back with setAttributes at the end, which
        // is what makes the new width and height take effect.
        WindowManager.LayoutParams lp = window.getAttributes();

        //设置居中位置
        if (gravity == Gravity.NO_GRAVITY) {
            window.setGravity(Gravity.CENTER);
        } else {
            window.setGravity(gravity);
        }

        window.setBackgroundDrawableResource(R.drawable.shape_transparent);

        //点击对话框外部，是否消失对话框
        setCanceledOnTouchOutside(touchOut);

        //设置宽、高
        //屏幕宽度
        if(widthPercent>0) {
            lp.width = (int) (DisplayUtils.getDisplayMetrics(getContext())
                    .widthPixels * widthPercent);
        }
        //屏幕高度
        if(heightPercent>0) {
            lp.height = (int) (DisplayUtils.getDisplayMetrics(getContext())
                    .heightPixels * heightPercent);
        }
        window.setAttributes(lp);
    }

    /**
     * Same NO_GRAVITY-to-center rule as applyLayout, without touching size or background.
     */
    public void setGravity(int gravity) {
        //设置居中位置
        Window window = getWindow();
        if (gravity == Gravity.NO_GRAVITY) {
            window.setGravity(Gravity.CENTER);
        } else {
            window.setGravity(gravity);
        }
    }

    /**
     * Takes a style resource of window animations, which the window uses when it shows and hides.
     */
    public void setAnimations(@StyleRes int animations) {
        Window window = getWindow();
        window.setWindowAnimations(animations);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initContent runs right after beforeInit, so every later hook, including the abstract
        // bindViews, can find views in the content it sets. beforeShow and afterShow both run here
        // in onCreate, one right after the other.
        super.onCreate(savedInstanceState);
        beforeInit(savedInstanceState);
        initContent(savedInstanceState);

        initData(savedInstanceState);
        initViews(savedInstanceState);
        bindViews(savedInstanceState);
        initListeners(savedInstanceState);
        afterInit(savedInstanceState);

        afterViews(savedInstanceState);
        afterListeners(savedInstanceState);

        beforeShow(savedInstanceState);
        afterShow(savedInstanceState);

        onDismissSetup(savedInstanceState);

        // onAfterCreate is the last hook. Dialog runs onCreate once per instance, on the first
        // show or create call, so the whole sequence does not repeat on later shows.
        onAfterCreate(savedInstanceState);
    }

    /**
     * before init
     *
     * @param savedInstanceState
     */
    protected void beforeInit(Bundle savedInstanceState) {

    }

    protected void initData(Bundle savedInstanceState) {

    }

    protected void initViews(Bundle savedInstanceState) {

    }

    protected abstract void bindViews(Bundle savedInstanceState);

    protected void initListeners(Bundle savedInstanceState) {

    }

    protected void afterInit(Bundle savedInstanceState) {

    }

    protected void afterViews(Bundle savedInstanceState) {

    }

    protected void afterListeners(Bundle savedInstanceState) {

    }

    protected void beforeShow(Bundle savedInstanceState) {

    }

    protected void afterShow(Bundle savedInstanceState) {

    }

    protected void onDismissSetup(Bundle savedInstanceState) {

    }

    protected abstract void initContent(Bundle savedInstanceState);

    /**
     * initiate finish
     *
     * @param savedInstanceState
     */
    protected abstract void onAfterCreate(Bundle savedInstanceState);

    public void clearFields() {
        Field[] fields = this.getClass().getDeclaredFields();//获得当前子类中所有的变量
        if (fields != null && fields.length > 0) {
            for (Field f : fields) {
                try {
                    f.setAccessible(true);
                    Object obj = f.get(this);
                    if (obj != null) {
                        if (obj instanceof View) {
                            // View 字段目前不做处理
                        }
                    }
                } catch (NullPointerException e) {
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (Exception e) {
                }
            }
        }
    }
}
