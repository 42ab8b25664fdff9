/*
 * Holds one video folder: path, display name, cover Video, selection flag and count. equals
 * compares paths ignoring case, which is how MultiVideoPickActivity finds an existing folder with
 * contains and indexOf.
 */
package com.bratetix.onetwo.widget.activity.multipick;

import java.io.Serializable;

public class VFolder implements Serializable {
    public String path;
    public String name;
    public Video cover;
    public boolean isselected;
    public int count;

    @Override
    public boolean equals(Object o) {
        try {
            VFolder other = (VFolder) o;
            return this.path.equalsIgnoreCase(other.path);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }
}
