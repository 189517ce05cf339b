/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119320$19
  implements Runnable
{
  final Audio119320 outer;

  Audio119320$19(Audio119320 activity)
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
