/*
 * Download callback bound to one audio item; a successful result goes to the outer object's track
 * info display.
 */
package com.ElraRia;

final class Audio119439$16 implements Downloader.DownloadListener {
	
    final AudioItem val$item;
    
    Audio119439$16(Audio119439 audio119439, final AudioItem item)
    {
        outer = audio119439;
        val$item = item;
    }
    
@Override
public final void onDownloadResult(DownloadResult result)
{
    outer.showTrackInfo(val$item, result);
}

@Override
public final void onDownloadError(String error, int errorType)
{
    // Only error types -3 and -1 keep the error text as lastBadUrl; any other error type is
    // ignored.
    if(errorType == -3 || errorType == -1)
        outer.lastBadUrl = error;
}

final Audio119439 outer;
    
}
