/*
 * Holds one device image for the picker: its file path, display name, time in milliseconds and a
 * mutable selection flag. Two images are equal when their paths match ignoring case, and hashCode
 * folds each character the same way so equal images hash alike in hash-based collections.
 */
package com.bratetix.onetwo.widget.activity.multipick;

import java.io.Serializable;

public class Image implements Serializable {

    public String path;
    public String name;
    public long time;
    public boolean selected;

    public Image(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
        selected = false;
    }

    public boolean equals(Object o) {
        try {
            Image other = (Image) o;
            if (other == null) {
                return false;
            }
            return this.path.equalsIgnoreCase(other.path);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        // Reached only when o is not an Image; equality then falls back to identity.
        return super.equals(o);
    }

    /**
     * Hash consistent with the case-insensitive path comparison in equals.
     */
    @Override
    public int hashCode() {
        if (path == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < path.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(path.charAt(i)));
        }
        return h;
    }
}
