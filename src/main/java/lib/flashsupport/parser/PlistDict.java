/*
 * Parsed plist dict keeping keys in document order; put is package-private, and the typed getters
 * cast, so getString or getArray on a value of another type throws ClassCastException and on a
 * missing key returns null.
 */
package lib.flashsupport.parser;

import java.util.LinkedHashMap;

/**
 * plist中的dict: 键到值(PlistDict, PlistArray, String, Long, Double, Boolean)
 */
public class PlistDict {
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    void put(String key, Object value) {
        // A repeated key keeps its first position in the order but takes the last value.
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        return (String) values.get(key);
    }

    public PlistArray getArray(String key) {
        return (PlistArray) values.get(key);
    }

    /**
     * 没有这个键时为false
     */
    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }
}
