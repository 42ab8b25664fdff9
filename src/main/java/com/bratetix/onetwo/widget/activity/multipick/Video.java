/*
 * Holds one video as a Serializable record: file path, display name, time in milliseconds, and a
 * selection flag that starts false. Two Videos are equal when their paths match ignoring case, and
 * hashCode agrees with that.
 */
package com.bratetix.onetwo.widget.activity.multipick;

import java.io.Serializable;

public class Video implements Serializable {
    public String path;
    public String name;
    public long time;
    public boolean selected;

    public Video(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
        this.selected = false;
    }

    @Override
    public boolean equals(Object o) {
        try {
            Video other = (Video) o;
            if (other == null) {
                return false;
            }
            return this.path.equalsIgnoreCase(other.path);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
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
            // Upper- then lower-casing each char matches how equalsIgnoreCase compares chars, so
            // paths that differ only in case hash alike: "Ab" and "aB" both give 31*97+98 = 3105.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(path.charAt(i)));
        }
        return h;
    }
}
