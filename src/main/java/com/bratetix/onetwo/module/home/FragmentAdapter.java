/*
 * BaseBannerFragmentAdapter typed to BaseFragment; the constructor passes the context, fragment
 * manager and fragment list to the superclass unchanged and adds no behaviour.
 */
package com.bratetix.onetwo.module.home;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.bratetix.onetwo.application.base.BaseBannerFragmentAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;

import java.util.ArrayList;

public class FragmentAdapter extends BaseBannerFragmentAdapter<BaseFragment> {
    public FragmentAdapter(Context context, FragmentManager fm, ArrayList<BaseFragment> mData) {
        super(context, fm, mData);
    }
}
