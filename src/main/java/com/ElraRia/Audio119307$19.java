/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the activity.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119307$19 implements Runnable {


	 Audio119307$19 (Audio119307 activity) {
      this.activity = activity;
   }


   @Override
   public final void run() {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }



   final Audio119307 activity;
}
