/*
 * Ordered list of parsed plist values; add is package-private, so outside this package an array is
 * read-only, and getDict casts, so an element of another type throws ClassCastException.
 */
package lib.flashsupport.parser;

import java.util.ArrayList;

/**
 * plist中的array
 */
public class PlistArray {
    private final ArrayList<Object> values = new ArrayList<>();

    void add(Object value) {
        values.add(value);
    }

    public int size() {
        return values.size();
    }

    public Object get(int index) {
        return values.get(index);
    }

    public PlistDict getDict(int index) {
        return (PlistDict) values.get(index);
    }
}
