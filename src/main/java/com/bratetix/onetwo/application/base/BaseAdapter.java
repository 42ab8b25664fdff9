package com.bratetix.onetwo.application.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

import lib.recyclerview.AbsBaseDataAdapter;

/**
 * The list adapter every list builds on: items of type T shown in holders of type VH.
 */
public abstract class BaseAdapter<T, VH extends RecyclerView.ViewHolder> extends AbsBaseDataAdapter<VH, T> {

    public BaseAdapter(Context context, ArrayList<T> datas) {
        super(context, datas);
    }
}
