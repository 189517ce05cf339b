/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119423$19
  implements Runnable
{
  final Audio119423 activity;

  Audio119423$19(Audio119423 paramAudio)
  {
    this.activity = paramAudio;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
