/*
 * Base activity that splits onCreate into a fixed sequence of hooks, registers itself with App on
 * creation and unregisters on destroy. It also owns one progress dialog shared by nested show and
 * dismiss calls. Subclasses must supply the layout, view lookup and final-setup hooks; the
 * before/after hooks and onGetIntent default to doing nothing. Toast and progress methods can be
 * called from any thread: they post the UI work with runOnUiThread and log failures instead of
 * rethrowing them. onPause hides the soft keyboard for the focused view, and onDestroy tears down
 * the layout and the dialog before the framework's own teardown.
 */
package com.bratetix.onetwo.application.abs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.widget.pay.AnimateProgressDialog;

import java.lang.reflect.Field;

import lib.util.KeyboardUtils;

public abstract class AbsActivity extends AppCompatActivity {
    protected static final String TAG="AbsActivity";
    private AnimateProgressDialog mProgressDialog;
    /**
     * Number of showProgress calls not yet matched by dismissProgress; the dialog is dismissed
     * only when this falls to zero or below. It is read and written only inside synchronized
     * methods.
     */
    private long progressCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent is read before any layout or view hook runs, so fields filled in onGetIntent
        // are ready for all of them.
        onGetIntent(getIntent());
        App.getApp().addActivity(this);
        // The order is fixed: content view, then view lookup, then view setup, then listeners,
        // then afterOnCreate, each wrapped by its before/after hooks. onFindView can therefore
        // rely on the layout set in onSetContentView.
        beforeSetContentView(savedInstanceState);
        onSetContentView(savedInstanceState);
        afterSetContentView(savedInstanceState);
        beforeFindView(savedInstanceState);
        onFindView(savedInstanceState);
        afterFindView(savedInstanceState);
        beforeInitViews(savedInstanceState);
        onInitViews(savedInstanceState);
        afterInitViews(savedInstanceState);
        beforeSetListener(savedInstanceState);
        onSetListener(savedInstanceState);
        afterSetListener(savedInstanceState);
        afterOnCreate(savedInstanceState);
    }

    protected void onGetIntent(Intent intent) {

    }

    protected abstract void onSetContentView(Bundle savedInstanceState);//设置布局

    protected void beforeSetContentView(Bundle savedInstanceState) {

    }

    protected void afterSetContentView(Bundle savedInstanceState) {

    }

    protected abstract void onFindView(Bundle savedInstanceState);//findview

    protected void beforeFindView(Bundle savedInstanceState) {

    }

    protected void afterFindView(Bundle savedInstanceState) {

    }

    protected void beforeInitViews(Bundle savedInstanceState) {

    }

    protected void onInitViews(Bundle savedInstanceState) {

    }

    protected void afterInitViews(Bundle savedInstanceState) {

    }

    protected void beforeSetListener(Bundle savedInstanceState) {

    }

    protected void onSetListener(Bundle savedInstanceState) {

    }

    protected void afterSetListener(Bundle savedInstanceState) {

    }

    protected abstract void afterOnCreate(Bundle savedInstanceState);//初始化完成

    @Override
    protected void onPause() {
        // With no focused view there is nothing holding the soft keyboard, so the hide is skipped.
        View focusView = getCurrentFocus();
        if (focusView != null) {
            hideSoftInput(focusView);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        App.getApp().removeActivity(this);
        setContentView(R.layout.layout_view_null);//先清理掉当前界面元素
        // The dialog is dismissed here, before super.onDestroy, so its window does not outlive
        // this activity.
        if (mProgressDialog != null){
            mProgressDialog.dismiss();
            mProgressDialog.clearFields();
        }
        clearAllField();
        super.onDestroy();
    }

    private void clearAllField() {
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

    public void showToastShort(final String msg){
        // runOnUiThread runs the action at once when already on the UI thread and posts it
        // otherwise, so callers on worker threads get the same result.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    App.getApp().showToastShort(msg);
                }catch (Exception e){
                    Log.e(TAG, "showToastShort: ",e );
                }
            }
        });

    }

    public void showToastLong(final String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    App.getApp().showToastLong(msg);
                }catch (Exception e){
                    Log.e(TAG, "showToastLong: ",e );
                }
            }
        });
    }

    public void showProgress(){
        showProgress(getResources().getString(R.string.Progress_Wait));
    }
    /**
     * Creates the dialog on first use and reuses that one instance afterwards, updating its tip
     * text on every call. It touches the dialog, so call it on the UI thread.
     */
    public AnimateProgressDialog getProgressDialog(String msg){
        if (mProgressDialog==null){
            mProgressDialog = new AnimateProgressDialog(this);
        }
        mProgressDialog.setTip(msg);
        return mProgressDialog;
    }

    /**
     * Example: two overlapping requests raise the count to 2. The first dismissProgress leaves 1
     * and keeps the dialog up; the second reaches 0 and dismisses it. The counter changes at once
     * while the show itself runs later on the UI thread, so the dialog ends up with the tip of the
     * last posted call.
     */
    public synchronized void showProgress(final String msg){
        // A surplus dismissProgress can leave the count negative; resetting it to 0 keeps the next
        // show from being cancelled out by those extra dismisses.
        if (progressCount < 0) {
            progressCount = 0;
        }
        progressCount++;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    getProgressDialog(msg).show();
                }catch (Exception e){
                    Log.e(TAG, "showProgress: ",e );
                }
            }
        });
    }

    public synchronized void dismissProgress(){
        progressCount--;
        // At zero or below the dialog is closed if it is showing; a count still above zero leaves
        // it up for the remaining callers.
        if (progressCount <= 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    }catch (Exception e){
                        Log.e(TAG, "dismissProgress: ",e );
                    }
                }
            });
        }
    }

    public synchronized void dismissProgressAll(){
        // Drops all outstanding requests at once, so later dismissProgress calls push the count
        // negative until the next showProgress resets it.
        progressCount = 0;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }catch (Exception e){
                    Log.e(TAG, "dismissProgressAll: ",e );
                }
            }
        });

    }

    /**
     * Protected so subclasses can change how the keyboard is hidden; onPause calls it with the
     * focused view.
     */
    protected void hideSoftInput(View focusView) {
        KeyboardUtils.hideSoftInput(focusView);
    }
}
