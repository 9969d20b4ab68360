/*
 * Drives Check as a device would. The service is set up first so that its binder can be registered
 * for binding. After Check, the start command and the main looper are run by hand, which leaves
 * the client connected and holding the service's reply.
 */
package com.unity3d.plugin.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The Android host's part that Robolectric leaves out when the game calls Check and a download is
 * needed: the service that Check starts and binds, its start command, and the main looper's run.
 */
final class Host {
    static UnityDownloaderService check(UnityDownloaderClient client, Activity game) {
        final Application app = RuntimeEnvironment.getApplication();
        final UnityDownloaderService service = Robolectric.setupService(UnityDownloaderService.class);
        // Robolectric hands a connection the binder registered when bindService is called.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UnityDownloaderService.class), service.onBind(null));
        client.Check(game);
        // Robolectric only records startService, so the recorded intent is delivered here; peek
        // leaves it queued for tests that read it later.
        service.onStartCommand(shadowOf(app).peekNextStartedService(), 0, 1);
        idle();
        return service;
    }

    /** Runs what is posted to the main looper: connections and the Messenger round trips. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
