package lib.util;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

public class IntentUtil {

    /**
     * A VIEW intent for url, which the browser (or an app claiming the link) opens.
     */
    public static Intent getBrowserIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Parses an "intent:" URL into its intent; any other URL (e.g. "weixin://...") gives a VIEW
     * intent for it.
     */
    public static Intent parseIntent(String url) throws URISyntaxException {
        return Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
    }
}
