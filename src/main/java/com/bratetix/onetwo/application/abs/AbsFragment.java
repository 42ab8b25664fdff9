/*
 * Base fragment that reads its arguments in onCreate and builds its view from a layout id or a
 * ready-made view chosen in onSetContentView. Inside onViewCreated it then runs the same
 * find-view, init-view and listener hooks as the activity base. It tracks whether view setup has
 * finished and whether the fragment has been shown to the user yet, so
 * afterOnCreateAndFirstVisible fires once both have happened, whichever comes first. Toast and
 * progress helpers forward to the hosting AbsActivity and share its progress counter; they log
 * instead of throwing when there is no such activity.
 */
package com.bratetix.onetwo.application.abs;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratetix.onetwo.widget.pay.AnimateProgressDialog;

import java.lang.reflect.Field;

public abstract class AbsFragment extends Fragment {
    protected static final String TAG="AbsFragment";
    /**
     * -1 means no layout id was set; onCreateView then returns whatever view setContentView(View)
     * stored, or null.
     */
    private int mLayoutId = -1;
    private View mLayoutView;
    private boolean isAfterOnCreate = false;
    /**
     * Stays true until the first setUserVisibleHint(true) and is never set back to true.
     */
    private boolean isFirstVisible = true;


    public AbsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Arguments are handed over only when present, so onGetBundle never sees null; it runs
            // before any view exists.
            onGetBundle(getArguments());
        }
    }

    protected void onGetBundle(Bundle arguments) {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        beforeSetContentView(savedInstanceState);
        onSetContentView(savedInstanceState);
        if (mLayoutId != -1) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself. When a layout id is set, the inflated view replaces any view
            // passed to setContentView(View).
            mLayoutView = inflater.inflate(mLayoutId, container, false);
        }
        afterSetContentView(savedInstanceState);
        // A null return means the fragment has no view, and then onViewCreated and all the hooks
        // it drives are not called.
        return mLayoutView;
    }

    protected void beforeSetContentView(Bundle savedInstanceState) {

    }

    protected void afterSetContentView(Bundle savedInstanceState) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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
        // Example: if setUserVisibleHint(true) came before the view, isFirstVisible is already
        // false and the combined callback fires here; if the view comes first, it fires from
        // setUserVisibleHint instead. Neither flag is reset, so each later onViewCreated, such as
        // after the view is rebuilt, fires it again.
        isAfterOnCreate = true;
        if (isAfterOnCreate && !isFirstVisible) {
            afterOnCreateAndFirstVisible();
        }
    }

    protected abstract void onSetContentView(Bundle savedInstanceState);//设置布局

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

    public void onFirstVisible() {
    }


    public void onVisible() {

    }

    public void onInVisible() {

    }

    /**
     * onAfterCreate 和 onFirstVisible 之后调用
     */
    public void afterOnCreateAndFirstVisible() {

    }

    @Override
    public void onDestroy() {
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


    protected void setContentView(int mLayoutId) {
        this.mLayoutId = mLayoutId;
    }

    protected void setContentView(View mLayoutView) {
        this.mLayoutView = mLayoutView;
    }

    /**
     * Searches only mLayoutView, so it works from onFindView onward; before a view is set it
     * throws NullPointerException.
     */
    protected final <T extends View> T findViewById(@IdRes int id) {
        return mLayoutView.findViewById(id);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // These visibility callbacks run only when something calls setUserVisibleHint, such as a
        // ViewPager adapter; hide and show transactions do not call it. On the first true,
        // onVisible follows onFirstVisible, and it runs again on every later true.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (isFirstVisible) {
                isFirstVisible = false;
                onFirstVisible();
                // isFirstVisible was just cleared, so this only checks whether view setup has
                // already finished.
                if (isAfterOnCreate && !isFirstVisible) {
                    afterOnCreateAndFirstVisible();
                }
            }
            onVisible();
        } else {
            onInVisible();
        }
    }

    /**
     * getActivity() is null when the fragment is detached, and the cast fails for hosts that are
     * not AbsActivity. Both exceptions are caught and logged, so the toast is simply skipped.
     */
    public void showToastShort(final String msg){
        try {
            ((AbsActivity)getActivity()).showToastShort(msg);

        }catch (Exception e){
            Log.e(TAG, "showToastShort: ",e );
        }

    }
    public void showToastLong(final String msg){
        try {
            ((AbsActivity)getActivity()).showToastLong(msg);

        }catch (Exception e){
            Log.e(TAG, "showToastLong: ",e );
        }

    }

    public void showProgress(){
        try {
            ((AbsActivity)getActivity()).showProgress();

        }catch (Exception e){
            Log.e(TAG, "showProgress: ",e );
        }

    }

    /**
     * Returns null when there is no AbsActivity host; otherwise it returns the activity's single
     * shared dialog.
     */
    public AnimateProgressDialog getProgressDialog(String msg){
        AnimateProgressDialog progressDialog=null;
        try {
           progressDialog= ((AbsActivity)getActivity()).getProgressDialog(msg);

        }catch (Exception e){
            Log.e(TAG, "getProgressDialog: ",e );
        }
        return progressDialog;
    }

    /**
     * Goes through the activity's counter, so each call must be matched by a dismissProgress, here
     * or on the activity.
     */
    public void showProgress(final String msg){
        try {

            ((AbsActivity)getActivity()).showProgress(msg);

        }catch (Exception e){
            Log.e(TAG, "showProgress: ",e );
        }

    }

    public void dismissProgress(){
        try {
            ((AbsActivity)getActivity()).dismissProgress();

        }catch (Exception e){
            Log.e(TAG, "dismissProgress: ",e );
        }

    }

}
