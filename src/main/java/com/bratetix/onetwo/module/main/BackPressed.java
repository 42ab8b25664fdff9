/*
 * Lazily creates one shared instance; post always publishes that static instance on the default
 * EventBus, not the object it is called on.
 */
package com.bratetix.onetwo.module.main;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;

public class BackPressed implements Serializable {

    private static BackPressed backPressed;

    public static BackPressed getInstance() {
        if (backPressed == null) {
            backPressed = new BackPressed();
        }
        return backPressed;
    }

    public void post() {
        EventBus.getDefault().post(backPressed);
    }
}
