/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.ElraRia;

import android.widget.Toast;

    final class Audio119441$19 implements Runnable {

        final Audio119441 activity;

        Audio119441$19(Audio119441 audio119441) {
            activity = audio119441;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            // A duration of 1 is Toast.LENGTH_LONG.
            Toast.makeText(activity, com.ElraRia.R.string.unable_to_get_track_info, 1).show();
        }
    }
