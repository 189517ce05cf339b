/*
 * Removes dialog 3 and shows the unable_to_get_track_info string resource as a long toast over the
 * activity.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119448$19 implements Runnable {
  final Audio119448 activity;

  Audio119448$19(Audio119448 activity) {
    this.activity = activity;
  }
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
