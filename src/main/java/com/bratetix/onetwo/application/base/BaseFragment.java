package com.bratetix.onetwo.application.base;

import android.view.View;

import com.bratetix.onetwo.application.abs.AbsFragment;

/**
 * The fragment every page builds on: the hooks of AbsFragment and a click listener that
 * subclasses override.
 */
public abstract class BaseFragment extends AbsFragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {

    }

    /**
     * Fetches the signed-in user from the server, saves it and posts it on EventBus.
     */
    protected void getSelfUserInfo() {
        UserInfoSync.fetch();
    }
}
