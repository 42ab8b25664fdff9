/*
 * Holds one image folder as a Serializable record: path, display name, cover Image, selection flag
 * and count. Two PFolders are equal when their paths match ignoring case.
 */
package com.bratetix.onetwo.widget.activity.multipick;

import java.io.Serializable;

public class PFolder implements Serializable {
    public String path;
    public String name;
    public Image cover;
    public boolean isselected;
    public int count;

    @Override
    public boolean equals(Object o) {
        try {
            PFolder other = (PFolder) o;
            return this.path.equalsIgnoreCase(other.path);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }
}
