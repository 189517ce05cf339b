package com.ElraRia;

    final class Audio119441$16 implements Downloader.DownloadListener {

        final Audio119441 activity;
        final AudioItem item;

        Audio119441$16(Audio119441 audio119441, AudioItem audioitem) {
            activity = audio119441;
            item = audioitem;
        }

        @Override
        public final void onResult(DownloadResult downloadresult) {
            activity.showTrackInfo(item, downloadresult);
        }

        @Override
        public final void onResponse(String s, int i) {
            // Only codes -3 and -1 keep the raw response text in lastBadUrl. Any other code
            // leaves the previous value.
            if (i == -3 || i == -1) {
                activity.lastBadUrl = s;
            }
        }
    }
