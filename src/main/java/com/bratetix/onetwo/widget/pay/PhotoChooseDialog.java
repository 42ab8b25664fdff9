/*
 * Bottom sheet letting the user pick the camera or the album as the photo source. Each row
 * forwards to one listener method, and any click routed here then cancels the dialog, which also
 * dismisses it and so triggers any cancel listener.
 */
package com.bratetix.onetwo.widget.pay;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseDialog;

public class PhotoChooseDialog extends BaseDialog {

    private TextView cameraView;
    private TextView albumView;

    /**
     * Optional; with a null listener, a tap only closes the sheet.
     */
    private PhotoChooseListener listener;

    public PhotoChooseDialog(@NonNull Context context) {
        super(context);
    }

    public PhotoChooseDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected PhotoChooseDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_photochoose);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        cameraView = findViewById(R.id.tv_camera);
        // The album row uses the tv_dcim id, which onClick checks for the album case.
        albumView = findViewById(R.id.tv_dcim);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        applyLayout(1, 0, Gravity.BOTTOM);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        // Handlers are attached in afterShow and route both rows to onClick.
        cameraView.setOnClickListener(this);
        albumView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_camera:
                if (listener != null) {
                    listener.onCamera();
                }
                break;
            case R.id.tv_dcim:
                if (listener != null) {
                    listener.onAlbum();
                }
                break;
        }
        // Uses cancel rather than dismiss, so an OnCancelListener fires after either choice.
        cancel();
    }

    public void setListener(PhotoChooseListener listener) {
        this.listener = listener;
    }

    /**
     * Exactly one method runs per tap, chosen by which row was clicked.
     */
    public interface PhotoChooseListener {
        void onCamera();

        void onAlbum();
    }


}
