package com.bratetix.onetwo.application.base;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

/**
 * A screen shown over the previous one: its window has no background of its own. Declare its
 * subclasses with a translucent theme (windowIsTranslucent) so the screen below stays visible.
 */
public abstract class TransActivity extends BaseActivity {

    @Override
    protected void beforeSetContentView(Bundle savedInstanceState) {
        super.beforeSetContentView(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
