/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.ElraRia;

import android.widget.Toast;

    final class Audio119453$19 implements Runnable {
		
		final Audio119453 audio;
		
		Audio119453$19(Audio119453 _window) { 
			this.audio = _window;
		}
		
		@Override
		public void run () {
			this.audio.removeDialog(3);
			
			Toast.makeText(this.audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
		}
	}
