/*
 * Turns links from the Html screens into started activities. openUri maps a link's host to a
 * screen class of this package and passes the link's path along as the page to show. createIntent
 * picks the send or view action for a text-message link but starts nothing itself. openUrl is the
 * catch-all that hands any other URL to the system.
 */
package com.ElraRia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the apps and sections that the Html screens hand their links to.
 */
public class IntentUtils {

    /**
     * Opens the section of this app that an andromo: link names: andromo://Html40476 starts
     * the screen com.ElraRia.Html40476 with its own page, andromo://Html40476/about.html starts
     * it on the page about.html of its asset folder (file:///android_asset/Html40476/about.html).
     * Returns false when no such screen exists.
     */
    public static boolean openUri(Context context, Uri uri) {
        // The host is the section's simple class name; a link without a host part has nothing to
        // open, so false comes back before any intent is built.
        String section = uri.getHost();
        if (section == null) {
            return false;
        }
        // The package prefix is added to the host, so only classes of this package can be reached,
        // and setClassName with the context targets this app's own package.
        Intent intent = new Intent().setClassName(context, "com.ElraRia." + section);
        // The path keeps its leading slash (for example "/about.html"), and it is null when the
        // link has none; the started screen receives either as given.
        intent.putExtra("com.ElraRia.NAVIGATION_PAGE", uri.getPath());
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The intent of an sms: or smsto: link: an sms: link is viewed in the messaging app, an
     * smsto: link starts a message to its number.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        // Only the exact scheme "smsto" gets ACTION_SENDTO; "sms" and any other scheme fall
        // through to ACTION_VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * The fallback opener: hands a URL to whichever app views it, a browser for a web page.
     * Throws ActivityNotFoundException when no app does.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK, so the flag lets any context call this.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
