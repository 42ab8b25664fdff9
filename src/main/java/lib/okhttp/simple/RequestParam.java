package lib.okhttp.simple;

import java.io.File;
import java.util.ArrayList;

/**
 * Ordered request parameters: text fields and files. HttpClient appends the text fields to the
 * url of a GET and sends all of them as a multipart form in a POST.
 */
public class RequestParam {

    private final ArrayList<ParamKV> params = new ArrayList<>();

    /**
     * Adds a text field; HttpClient url-encodes the value in a GET query, toQueryString leaves it
     * as given.
     */
    public void put(String key, String value) {
        params.add(new ParamKV(key, value, null, ParamKV.TAG_TEXT));
    }

    /**
     * Adds a file part, sent under key with the file's own name.
     */
    public void put(String key, File file) {
        params.add(new ParamKV(key, null, file, ParamKV.TAG_FILE));
    }

    /**
     * The parameters in the order they were put.
     */
    public ArrayList<ParamKV> getParams() {
        return params;
    }

    /**
     * The text fields joined as "k1=v1&k2=v2", for appending to a url; files are left out.
     */
    public String toQueryString() {
        StringBuilder sb = new StringBuilder();
        for (ParamKV kv : params) {
            if (kv.getTag() != ParamKV.TAG_TEXT) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(kv.getKey()).append('=').append(kv.getValue());
        }
        return sb.toString();
    }

    /**
     * One parameter: a text value (tag 1) or a file (tag 0).
     */
    public static class ParamKV {

        public static final int TAG_FILE = 0;
        public static final int TAG_TEXT = 1;

        private final String key;
        private final String value;
        private final File file;
        private final int tag;

        public ParamKV(String key, String value, File file, int tag) {
            this.key = key;
            this.value = value;
            this.file = file;
            this.tag = tag;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public File getFile() {
            return file;
        }

        public int getTag() {
            return tag;
        }
    }
}
