package com.bratetix.onetwo.application.base;

import android.view.View;

import com.bratetix.onetwo.application.abs.AbsActivity;
import com.bratetix.onetwo.pojo.login.User;

/**
 * The activity every screen builds on: the hooks of AbsActivity, a click listener that
 * subclasses override, and the signed-in user's refresh.
 */
public abstract class BaseActivity extends AbsActivity implements View.OnClickListener {

    @Override
    public void onClick(View v) {

    }

    /**
     * Fetches the signed-in user from the server, saves it and posts it on EventBus.
     */
    protected void getSelfUserInfo() {
        UserInfoSync.fetch();
    }

    /**
     * Copies the user from the server into the saved UserInfo.
     */
    protected boolean saveUserInfo(User user) {
        return UserInfoSync.save(user);
    }
}
