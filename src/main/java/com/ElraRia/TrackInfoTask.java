package com.ElraRia;

import android.os.AsyncTask;

/**
 * A background look-up of what the track info dialog shows: the tags of an asset or remote file
 * (AssetInfoTask, RemoteInfoTask) or the status of a live stream's server (Downloader). The
 * screens hold the running one under this type to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
