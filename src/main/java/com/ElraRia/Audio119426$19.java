/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119426$19
  implements Runnable
{

  Audio119426$19(Audio119426 audio119426)
  {
    activity = audio119426;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio119426 activity;
}
