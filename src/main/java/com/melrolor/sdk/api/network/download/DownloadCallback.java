package com.melrolor.sdk.api.network.download;

import java.io.File;

/**
 * Reports of a FileDownloader run.
 */
public interface DownloadCallback {
    /**
     * total may be 0 or less; DownloadService then reports 0%.
     */
    void onProgress(long downloaded, long total);

    void onComplete(File file);

    void onError(String msg);
}
