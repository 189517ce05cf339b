package com.ElraRia;

import android.widget.Toast;

final class Audio119307$19 implements Runnable {


	 Audio119307$19 (Audio119307 this$0) {
      this.this$0 = this$0;
   }


   @Override
   public final void run() {
      this$0.removeDialog(3);
      // The long toast replaces dialog 3 when no track info can be shown.
      Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }



   final Audio119307 this$0;
}
