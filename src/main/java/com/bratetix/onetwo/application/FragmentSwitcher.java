/*
 * Shows one fragment at a time inside a single container view. Each fragment is added on first use
 * and then toggled with hide and show, so fragments shown earlier stay added and keep their state
 * instead of being replaced. The switcher remembers the fragment it last showed: show,
 * showWithAnimation and showInChild hide that one and show the new one in one transaction, while
 * hide and remove clear it when they act on it. The Context constructor serves the activity-level
 * methods, which get their manager by casting it to FragmentActivity. The Fragment constructor
 * serves showInChild and hideInChild, which use that fragment's child manager.
 */
package com.bratetix.onetwo.application;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * 在容器中切换显示fragment
 */

public class FragmentSwitcher {
    private Context context;
    private int containerId;
    /**
     * Last fragment shown through this switcher, compared by identity. It is null before the first
     * show and after the shown fragment is hidden or removed here. The activity and child methods
     * share this one field.
     */
    private Fragment currentFragment=null;
    private Fragment parentFragment;

    public FragmentSwitcher(Context context, int containerId) {
        this.context = context;
        this.containerId = containerId;
    }

    public FragmentSwitcher(Fragment parentFragment, int containerId) {
        this.parentFragment = parentFragment;
        this.containerId = containerId;
    }

    /**
     * Example: show(A) adds and shows A; show(B) adds B, hides A and shows B; show(A) again only
     * hides B and shows A, since A is already added. Calling with the fragment that is already
     * current does nothing.
     */
    public void show(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        if (currentFragment == fragment){
            return;
        }
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (!fragment.isAdded()) {//表示还没有add进入 containerId
            transaction.add(containerId, fragment);
        }
        if (currentFragment!=null){
            transaction.hide(currentFragment);
        }
        transaction.show(fragment);
        // commitAllowingStateLoss lets the switch go through even after the activity saved its
        // state, but the change may then be dropped when that state is restored. The commit runs
        // later, yet currentFragment is updated at once.
        transaction.commitAllowingStateLoss();
        currentFragment=fragment;
    }

    public void showWithAnimation(Fragment fragment, int enterAnim, int exitAnim) {
        if (fragment == null) {
            return;
        }
        if (currentFragment == fragment){
            return;
        }
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Custom animations apply only to operations queued after this call, so it must stay
        // before add, hide and show.
        transaction.setCustomAnimations(enterAnim,exitAnim);
        if (!fragment.isAdded()) {//表示还没有add进入 containerId
            transaction.add(containerId, fragment);
        }
        if (currentFragment!=null){
            transaction.hide(currentFragment);
        }
        transaction.show(fragment);
        transaction.commitAllowingStateLoss();
        currentFragment=fragment;
    }

    /**
     * 在子fragment中使用这个
     * @param fragment
     */
    public void showInChild(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        if (currentFragment == fragment){
            return;
        }
        FragmentManager fragmentManager = parentFragment.getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (!fragment.isAdded()) {//表示还没有add进入 containerId
            transaction.add(containerId, fragment);
        }
        if (currentFragment!=null){
            transaction.hide(currentFragment);
        }
        transaction.show(fragment);
        transaction.commitAllowingStateLoss();
        currentFragment=fragment;
    }

    public void hide(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Hiding keeps the fragment added, so a later show just makes it visible again without
        // adding it a second time.
        if (fragment.isAdded()){//如果没有添加过，就没有操作必要了
            transaction.hide(fragment);
            transaction.commitAllowingStateLoss();
            if (currentFragment==fragment){
                currentFragment=null;
            }
        }
    }

    public void hideInChild(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentManager fragmentManager = parentFragment.getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragment.isAdded()){//如果没有添加过，就没有操作必要了
            transaction.hide(fragment);
            transaction.commitAllowingStateLoss();
            if (currentFragment==fragment){
                currentFragment=null;
            }
        }
    }

    public void remove(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Once the removal is done, isAdded turns false, so a later show adds the fragment into
        // containerId again.
        if (fragment.isAdded()) {
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
            if (currentFragment==fragment){
                currentFragment=null;
            }
        }
    }
}
