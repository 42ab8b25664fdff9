/*
 * Describes one grid entry: the path constructor marks a photo, while the no-arg constructor
 * leaves isPhoto false and path null.
 */
package com.bratetix.onetwo.module.dynamic.publish;

import java.io.Serializable;

public class PhotoDataItem implements Serializable {
    public String path;
    public boolean isPhoto = false;

    public PhotoDataItem() {
    }

    public PhotoDataItem(String path) {
        this.isPhoto = true;
        this.path = path;
    }
}
