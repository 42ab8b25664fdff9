/*
 * Callback through which TagListDialog reports a chosen tag's name and then its id.
 */
package com.bratetix.onetwo.module.room.extra;

public interface TagSelectListener {
    public void onTagSelected(String tagName, String tagID);
}
