/*
 * Sets UnityDownloaderClient's static isComplete flag in onCreate and finishes at once, never
 * setting a content view.
 */
package com.unity3d.plugin.downloader;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launched by UnityDownloaderClient when the download completes: marks it finished for
 * getIsFinish() and closes, so the game's activity comes back.
 */
public class UnityDownloaderActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityDownloaderClient.isComplete = true;
        finish();
    }
}
