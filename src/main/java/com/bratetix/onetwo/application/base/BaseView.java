package com.bratetix.onetwo.application.base;

import android.content.Context;
import android.view.View;

import com.bratetix.onetwo.application.abs.AbsPopup;

/**
 * The popup every popup builds on: the hooks of AbsPopup and a click listener that subclasses
 * override.
 */
public abstract class BaseView extends AbsPopup implements View.OnClickListener {

    public BaseView(Context context) {
        super(context);
    }

    @Override
    public void onClick(View v) {

    }
}
