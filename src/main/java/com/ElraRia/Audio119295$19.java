/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119295$19
    implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio119295 outer;

    Audio119295$19(Audio119295 audio119295)
    {
        outer = audio119295;
    }
}
