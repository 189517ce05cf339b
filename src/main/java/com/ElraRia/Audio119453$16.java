/*
 * A download listener bound to one window and item: a successful result goes to
 * Audio119453.handleDownloadResult, and an error with status code -3 or -1 stores its error string
 * as lastBadUrl.
 */
package com.ElraRia;

    final class Audio119453$16 implements Downloader.DownloadListener {
		final AudioItem item;
		final Audio119453 audio;
		
		Audio119453$16(
			Audio119453 _window, AudioItem _item) {
			this.audio = _window;
			this.item = _item;
		}
		
		@Override
		public void onDownloaded(DownloadResult result) {
			Audio119453.handleDownloadResult(
				this.audio,
				this.item, result);
		}

		@Override
		public void onError(String error, int statusCode) {
			if (statusCode == -3 ||
				statusCode == -1)
				this.audio.lastBadUrl = error;
		}
	};
