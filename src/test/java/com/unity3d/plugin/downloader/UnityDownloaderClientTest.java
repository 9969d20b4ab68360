/*
 * Exercises UnityDownloaderClient on Robolectric against the stub downloader library, whose
 * service always refuses the licence. The tests cover starting and binding the service, controls
 * sent to it as messages, unbinding and rebinding, progress before any update, completion through
 * UnityDownloaderActivity, and the safedk_ wrappers on null. Messenger traffic is posted to the
 * main looper, so state is read only after Host.idle or Host.check.
 */
package com.unity3d.plugin.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityDownloaderClientTest {
    private Application app;
    private Activity game;
    private UnityDownloaderClient client;

    @Before
    public void setUp() {
        // isComplete is static and outlives a test; without this reset, a completed download would
        // make getIsFinish true in later tests.
        UnityDownloaderClient.isComplete = false;
        app = RuntimeEnvironment.getApplication();
        // The device's shared storage, which holds the OBB folder.
        ShadowEnvironment.addExternalDir("sdcard");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        client = new UnityDownloaderClient();
    }

    @Test
    public void checkWithoutObbStartsServiceThatReportsUnlicensed() {
        Host.check(client, game);

        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UnityDownloaderService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // The service refused the licence in onStartCommand before any client had registered, so
        // the client learns the state only from the reply to its update request, which
        // Host.check's idle delivers.
        assertEquals(IDownloaderClient.STATE_FAILED_UNLICENSED, client.getDownloadState());
        // The tap intent is the PendingIntent passed in the start intent's EPI extra; it must
        // reopen the game's activity with ACTION_MAIN.
        final PendingIntent tap = shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).contentIntent;
        final Intent back = shadowOf(tap).getSavedIntent();
        assertEquals(Activity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, back.getAction());
    }

    @Test
    public void checkWithObbPresentStartsNothing() throws Exception {
        // The name must match what the stub builds, main.<versionCode>.<packageName>.obb in
        // getObbDir, so this test depends on the values Robolectric reports.
        final File obb = new File(app.getObbDir(), "main.1.com.privotec.gameleveldata.obb");
        assertTrue(obb.createNewFile());
        try {
            // Called directly rather than through Host.check, which would set up a service and
            // deliver a start command this case never needs.
            client.Check(game);
            Host.idle();
        } finally {
            // The host's storage outlives the test.
            obb.delete();
        }

        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // With no download needed the client never binds, so its state stays at the initial
        // STATE_IDLE.
        assertEquals(IDownloaderClient.STATE_IDLE, client.getDownloadState());
    }

    @Test
    public void controlsBeforeTheServiceConnectsAreIgnored() {
        // Before Check the client has no service; each control, onStop and onResume are expected
        // to do nothing, neither throwing nor binding.
        client.pauseDownload();
        client.resumeDownload(true);
        client.abortDownload();
        client.onStop();
        client.onResume();

        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(IDownloaderClient.STATE_IDLE, client.getDownloadState());

        // A download was found necessary, but the connection has not arrived yet.
        client.Check(game);
        client.pauseDownload();
        client.resumeDownload(true);
        client.abortDownload();
        assertEquals(IDownloaderClient.STATE_IDLE, client.getDownloadState());
    }

    @Test
    public void pauseResumeAndAbortReachTheService() {
        final UnityDownloaderService service = Host.check(client, game);

        // Pause reaches the service as one message; its state reply arrives only when Host.idle
        // drains the main looper.
        client.pauseDownload();
        Host.idle();
        assertEquals(IDownloaderClient.STATE_PAUSED_BY_REQUEST, client.getDownloadState());

        // Cleared so the check below sees only what resumeDownload(false) caused: no
        // setDownloadFlags message, though continuing still reruns the refused licence check.
        ShadowLog.clear();
        client.resumeDownload(false);
        Host.idle();
        assertEquals(IDownloaderClient.STATE_FAILED_UNLICENSED, client.getDownloadState());
        assertTrue(ShadowLog.getLogsForTag("DownloaderService").isEmpty());
        client.resumeDownload(true);
        Host.idle();
        // resumeDownload(true) is expected to send FLAGS_DOWNLOAD_OVER_CELLULAR, whose value 1 the
        // stub service logs.
        assertEquals("setDownloadFlags:1", ShadowLog.getLogsForTag("DownloaderService").get(0).msg);

        // Abort is the only request that makes the stub cancel its notification and stop itself,
        // so both are checked beside the state.
        client.abortDownload();
        Host.idle();
        assertEquals(IDownloaderClient.STATE_FAILED_CANCELED, client.getDownloadState());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void stopUnbindsAndResumeBindsAgain() {
        Host.check(client, game);

        client.onStop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        client.onResume();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void progressIsPlaceholderUntilFirstUpdate() {
        // Before any onDownloadProgress call the client reports 0 of 1, so progress divided by
        // total gives 0 rather than a division by zero.
        final DownloadProgressInfo placeholder = client.GetProgressInfo();
        assertEquals(1, placeholder.mOverallTotal);
        assertEquals(0, placeholder.mOverallProgress);

        final DownloadProgressInfo progress = new DownloadProgressInfo(200, 50, 0, 0f);
        client.onDownloadProgress(progress);
        // DownloadProgressInfo does not override equals, so this asserts that the very object
        // passed in comes back, not a copy.
        assertEquals(progress, client.GetProgressInfo());
    }

    @Test
    public void firstCompletionLaunchesActivityThatMarksFinished() {
        Host.check(client, game);

        // Completion is expected to unbind and to start UnityDownloaderActivity from the game, yet
        // getIsFinish stays false until that activity's onCreate runs.
        client.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertFalse(client.getIsFinish());
        final Intent launched = shadowOf(game).getNextStartedActivity();
        assertEquals(UnityDownloaderActivity.class.getName(), launched.getComponent().getClassName());
        // Building the activity runs onCreate, which sets isComplete; only then does getIsFinish
        // return true.
        Robolectric.buildActivity(UnityDownloaderActivity.class, launched).setup();
        assertTrue(client.getIsFinish());

        client.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(IDownloaderClient.STATE_COMPLETED, client.getDownloadState());
    }

    @Test
    public void safedkWrappersSkipNullReceivers() {
        // With a null receiver, the wrappers are expected to return a new empty Intent instead of
        // calling the method, so the action stays unset.
        final Intent empty = UnityDownloaderClient.safedk_Intent_setAction(null, Intent.ACTION_MAIN);
        assertNotNull(empty);
        assertNull(empty.getAction());
        assertNotNull(UnityDownloaderClient.safedk_Intent_addFlags(null, 1));

        final Intent intent = new Intent();
        UnityDownloaderClient.safedk_Intent_setFlags(intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        UnityDownloaderClient.safedk_Intent_addFlags(intent, Intent.FLAG_ACTIVITY_NO_ANIMATION);
        UnityDownloaderClient.safedk_Intent_setAction(intent, Intent.ACTION_MAIN);
        UnityDownloaderClient.safedk_Intent_addCategory(intent, Intent.CATEGORY_LAUNCHER);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION, intent.getFlags());
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));

        UnityDownloaderClient.safedk_Activity_startActivity(game, null);
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
