/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119449$19
  implements Runnable
{
  final Audio119449 outer;

  Audio119449$19(Audio119449 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
