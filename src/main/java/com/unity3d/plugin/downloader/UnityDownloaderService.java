package com.unity3d.plugin.downloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The app's downloader service, which UnityDownloaderClient starts and binds; the library's
 * DownloaderService does the work.
 */
public class UnityDownloaderService extends DownloaderService {
}
