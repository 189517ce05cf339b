/*
 * Small checks on android.net.Uri values: scheme tests used to route a link, taking the number out
 * of a tel: link, and turning a failed link into short, readable text.
 */
package com.ElraRia;

import android.net.Uri;

/**
 * What the Html screens ask of a link before they decide where it goes, and how they name a
 * link that could not be opened.
 */
public class UriUtils {

    /**
     * Longest text a failed web link is shown with; a longer one is cut and ends in "...".
     */
    private static final int MAX_DISPLAY_LENGTH = 60;

    /**
     * An andromo: link names a section of this app (see IntentUtils.openUri).
     */
    public static boolean isAppUri(Uri uri) {
        // Scheme matching is exact, so an upper-case scheme, or a link with no scheme, does not
        // match.
        return "andromo".equals(uri.getScheme());
    }

    /**
     * http and https pages are the ones the WebView loads itself.
     */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /**
     * The number of a tel: link, without its query part.
     */
    public static String getPhoneNumber(Uri uri) {
        // The scheme-specific part comes back decoded, and for an opaque tel: link it still holds
        // the query: tel:123?x=1 gives 123.
        String number = uri.getSchemeSpecificPart();
        int query = number.indexOf('?');
        return query < 0 ? number : number.substring(0, query);
    }

    /**
     * A link as the failed_to_open_url message names it: readable, not percent-encoded.
     */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * Shortens the name of a failed web link to fit in a toast.
     */
    public static String formatForDisplay(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        // A 61-character text keeps its first 57 characters plus three dots, 60 in all.
        return text.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
    }
}
