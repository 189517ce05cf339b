/*
 * Static helpers: scheme links pass through buildUri unchanged, phone numbers become tel: Uris,
 * and toExternalUri lower-cases only the scheme and leaves the rest of the link as it was.
 */
package com.ElraRia;

import android.net.Uri;

/**
 * The data Uris of the intents that the Html screens start for their links.
 */
public class IntentFactory {

    /**
     * The Uri a scheme link is sent out with. The number each screen passes with a scheme is
     * a key of the generated code, not decoded here; the link goes out as it is.
     */
    public static Uri buildUri(Uri uri, int key) {
        return uri;
    }

    /**
     * The tel: Uri that opens the dialer with a number (UriUtils.getPhoneNumber).
     */
    public static Uri buildUri(String number, int key) {
        // Uri.fromParts encodes the number as the scheme-specific part, so a character such as #
        // is escaped rather than read as a fragment.
        return Uri.fromParts("tel", number, null);
    }

    /**
     * A link the WebView does not load, in the form other apps match it: intent filters
     * compare schemes case-sensitively, so the scheme is made lower case.
     */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
