package com.ElraRia;

/**
 * Delete callback for a merged cache file. It keeps the service and the file path.
 */
final class MergeCleanupCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    MergeCleanupCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onResult(boolean result) {
        // The result of deleting the merged cache file is ignored.
    }
}
