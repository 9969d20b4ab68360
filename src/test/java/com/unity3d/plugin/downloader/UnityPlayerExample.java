/*
 * Calls the plug-in's methods in the order a game script might, after Host.check has left the stub
 * service reporting an unlicensed download, and prints each result. It asserts nothing, so it
 * fails only on an exception.
 */
package com.unity3d.plugin.downloader;

import android.app.Activity;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the plug-in as a Unity game's scripts do, on Robolectric as the Android host, and prints
 * what each call returns beside the plug-in's log. Not part of the test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerExample {
    @Test
    public void run() {
        // Robolectric's log goes to standard output, so the plug-in's log lines appear interleaved
        // with the printed results.
        ShadowLog.stream = System.out;
        ShadowEnvironment.addExternalDir("sdcard");
        final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        final UnityDownloaderClient client = new UnityDownloaderClient();
        Host.check(client, game);

        System.out.println("getDownloadState: " + client.getDownloadState());
        final DownloadProgressInfo progress = client.GetProgressInfo();
        System.out.println("GetProgressInfo: " + progress.mOverallProgress + " of " + progress.mOverallTotal);
        System.out.println("getIsFinish: " + client.getIsFinish());
        client.pauseDownload();
        // Each control is followed by Host.idle because the service's state reply is posted to the
        // main looper and would otherwise not be printed.
        Host.idle();
        System.out.println("after pauseDownload: " + client.getDownloadState());
        client.resumeDownload(true);
        Host.idle();
        System.out.println("after resumeDownload(true): " + client.getDownloadState());
        client.abortDownload();
        Host.idle();
        System.out.println("after abortDownload: " + client.getDownloadState());
    }
}
