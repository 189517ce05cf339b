package com.ElraRia;

import android.widget.Toast;

final class Audio119423$19
  implements Runnable
{
  final Audio119423 this$0;

  Audio119423$19(Audio119423 paramAudio)
  {
    this.this$0 = paramAudio;
  }
  
  @Override
  public final void run()
  {
    // The Toast needs a thread with a Looper, normally the UI thread, so this runnable must be
    // posted there.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
