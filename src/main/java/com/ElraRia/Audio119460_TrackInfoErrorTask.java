/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119460_TrackInfoErrorTask
  implements Runnable
{
  final Audio119460 audio;

  Audio119460_TrackInfoErrorTask(Audio119460 audio)
  {
    this.audio = audio;
  }

  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
