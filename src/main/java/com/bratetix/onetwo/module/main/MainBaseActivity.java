/*
 * Base for screens in the main area: closing fades the screen out, and the back key posts a
 * BackPressed event instead of finishing.
 */
package com.bratetix.onetwo.module.main;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;

public abstract class MainBaseActivity extends BaseActivity {

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_in_alpha, R.anim.activity_out_alpha);
    }


    @Override
    public void onBackPressed() {
        BackPressed.getInstance().post();
    }


}
