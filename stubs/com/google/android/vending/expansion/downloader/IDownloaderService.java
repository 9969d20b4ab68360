// Stand-in for Google's Downloader Library (APK expansion files), which no registry serves:
// the requests that a client sends to the downloader service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Lacks the library's requestDownloadStatus.
 */
public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestAbortDownload();

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    void onClientUpdated(Messenger clientMessenger);
}
