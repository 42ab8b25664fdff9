/*
 * Dialog placed with Gravity.BOTTOM that shows a five-row wheel of TagItem names and reports the
 * tag the user turns to. The caller has to pass the list through setTagItems before the dialog is
 * created, because onAfterCreate feeds it to the wheel and reads index 0, so a null or empty list
 * fails there. Every selection change and the final dismissal go to an optional
 * OnTagSelectedListener whose methods are no-ops by default.
 */
package com.bratetix.onetwo.module.dynamic.publish;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseDialog;
import com.bratetix.onetwo.pojo.common.TagItem;

import java.util.ArrayList;

import lib.wheelview.one.widget.WheelView;

public class TagPickerDialog extends BaseDialog {
    private WheelView wheelView;
    private ArrayList<TagItem> tagItems;
    private TagItem selectedItem;
    private OnTagSelectedListener listener;

    public TagPickerDialog(@NonNull Context context) {
        super(context);
    }

    public TagPickerDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected TagPickerDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_publish_tag);
    }

    /**
     * Relies on wheelView having been bound in bindViews. The first item is preselected both in
     * the field and in the wheel, so selectedItem holds a tag even if the user never scrolls.
     */
    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        wheelView.setWheelSize(5);
        wheelView.setWheelAdapter(new TagAdapter(getActivity()));
        wheelView.setWheelData(tagItems);
        selectedItem = tagItems.get(0);
        wheelView.setSelection(0);
        WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
        style.backgroundColor = getContext().getResources().getColor(R.color.transparent);
        style.selectedTextColor = getContext().getResources().getColor(R.color.tag_select_on);
        wheelView.setStyle(style);
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        wheelView = (WheelView) findViewById(R.id.wv_tag);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        applyLayout(1.0f, 0, Gravity.BOTTOM);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        // Each wheel change updates selectedItem and is forwarded to the listener immediately, so
        // the listener may see several tags before the dialog closes.
        wheelView.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener<TagItem>() {
            @Override
            public void onItemSelected(int position, TagItem o) {
                selectedItem = o;
                if (listener != null) {
                    listener.onTagSelected(selectedItem);
                }
            }
        });
        // Dismissal carries no item; the listener keeps the last tag it received from
        // onTagSelected.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismissed();
                }
            }
        });
    }

    /**
     * Keeps the caller's list reference rather than a copy, so it is shown as it stands when the
     * dialog is created.
     */
    public void setTagItems(ArrayList<TagItem> tagItems) {
        this.tagItems = tagItems;
    }

    public void setListener(OnTagSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Draws each wheel row as a WheelItem with the tag's name, reusing convertView when one is
     * passed in.
     */
    private class TagAdapter extends lib.wheelview.one.adapter.TextWheelAdapter<TagItem> {

        private Context context;

        public TagAdapter(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public View bindView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = new lib.wheelview.one.widget.WheelItem(context);
            }
            lib.wheelview.one.widget.WheelItem wheelView = (lib.wheelview.one.widget.WheelItem) view;
            wheelView.setText(((TagItem) getItem(position)).name);
            return view;
        }
    }

    /**
     * A class rather than an interface, so callers override only the callbacks they need and the
     * others do nothing.
     */
    public static class OnTagSelectedListener {
        public void onTagSelected(TagItem selectedItem) {
        }

        public void onDismissed() {
        }
    }
}
