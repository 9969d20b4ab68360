/*
 * Checks whether expansion files must be downloaded and, if so, starts the downloader service and
 * binds a client stub to it on the UI thread. The service reports back through onServiceConnected,
 * onDownloadStateChanged and onDownloadProgress, which store the remote proxy, state and progress
 * in fields that the Unity side polls through the getters. Check must run first, since the stub
 * and the activity it creates only exist after that call. The first COMPLETED state disconnects
 * the stub and opens UnityDownloaderActivity once. The static helpers at the end wrap Intent and
 * Activity calls with logging and a null check.
 */
package com.unity3d.plugin.downloader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

/**
 * Connects the calling Unity activity to UnityDownloaderService and keeps the latest state and
 * progress for the caller to poll. Control methods do nothing until a download has been found
 * necessary; pause, resume and abort also wait for the service to connect.
 */
public class UnityDownloaderClient implements IDownloaderClient {
    private static final String TAG = "UnityDownloaderClient";
    private IDownloaderService mRemoteService;
    private IStub mDownloaderClientStub;
    /**
     * Holds the latest value passed to onDownloadStateChanged and stays idle if the stub is never
     * created.
     */
    private int mDownloadState = IDownloaderClient.STATE_IDLE;
    public static boolean isComplete = false;
    private DownloadProgressInfo progressInfo;
    /**
     * Set on the first COMPLETED state so that a repeated COMPLETED report does not launch the
     * activity again.
     */
    private boolean m_IsLoadedActivity = false;
    private Activity m_PlayerActivity;

    public void Check(final Activity activity)
    {
        Log.e(TAG, "Check");
        // Stored so that the lifecycle methods, the stub and LaunchActivity can all use the same
        // activity later.
        m_PlayerActivity = activity;
        try {
            // The pending intent reopens this same activity class as a launcher entry, so the
            // service has something to open when a download is under way.
            final Intent notifierIntent = new Intent(m_PlayerActivity, m_PlayerActivity.getClass());
            safedk_Intent_setFlags(notifierIntent, Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            safedk_Intent_setAction(notifierIntent, Intent.ACTION_MAIN);
            safedk_Intent_addCategory(notifierIntent, Intent.CATEGORY_LAUNCHER);
            // FLAG_UPDATE_CURRENT reuses any existing pending intent with request code zero and
            // replaces its extras, rather than creating a second one.
            final PendingIntent pendingIntent = PendingIntent.getActivity(m_PlayerActivity,
                    0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            final int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(m_PlayerActivity,
                    pendingIntent, UnityDownloaderService.class);
            Log.e(TAG, "startResult:" + startResult + "  " + DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED);
            // When no download is needed, the stub is never created, so every control method below
            // and both lifecycle hooks do nothing.
            if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
            } else {
                // The stub builds a Messenger backed by a Handler, and a Handler needs a Looper
                // thread, so it is created on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initializeDownloadUI();
                    }
                });
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    public void onResume() {

        // This is null until initializeDownloadUI has run, so calling it earlier is a no-op.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(m_PlayerActivity);
        }
        Log.e(TAG, "onResume");
    }

    public void onStop() {

        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(m_PlayerActivity);
        }
        Log.e(TAG, "onStop");
    }

    public void resumeDownload(boolean resume) {

        if (null != mDownloaderClientStub && null != mRemoteService) {
            // The cellular flag is set before the continue request so that the resumed download
            // may use mobile data.
            if(resume)
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
            mRemoteService.requestContinueDownload();
        }
        Log.e(TAG, "resumeDownload");
    }

    public void pauseDownload() {

        if (null != mDownloaderClientStub && null != mRemoteService) {
            mRemoteService.requestPauseDownload();
        }

        Log.e(TAG, "pauseDownload");
    }

    public void abortDownload() {

        if (null != mDownloaderClientStub && null != mRemoteService) {
            mRemoteService.requestAbortDownload();
        }
        Log.e(TAG, "abortDownload");
    }

    public int getDownloadState() {
        Log.e(TAG, "getDownloadState:"+mDownloadState);
        return mDownloadState;
    }

    public boolean getIsFinish() {
        Log.e(TAG, "getIsFinish");
        return isComplete;
    }

    /**
     * Returns a placeholder with a total of one and no progress before the first report, so a
     * caller that divides progress by total gets zero instead of dividing by zero.
     */
    public DownloadProgressInfo GetProgressInfo() {
        if(progressInfo == null) {
            progressInfo = new DownloadProgressInfo(1, 0, 0, 0f);
        }
        Log.e(TAG, "DownloadProgressInfo");
        return progressInfo;
    }

    public void initializeDownloadUI() {

        // The stub routes service messages to this object's IDownloaderClient callbacks.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
                UnityDownloaderService.class);

        mDownloaderClientStub.connect(m_PlayerActivity);
        Log.e(TAG, "initializeDownloadUI");
    }

    @Override
    public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Passes the client's messenger to the service, which is how the service learns where to
        // send state and progress callbacks; mDownloaderClientStub is already set because it
        // created this connection.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
        Log.e(TAG, "onServiceConnected");
    }

    @Override
    public void onDownloadStateChanged(int newState) {

        mDownloadState = newState;
        Log.e(TAG, ">>> onDownloadStateChanged:"+newState);
        if(newState == IDownloaderClient.STATE_COMPLETED)
        {
            if(!m_IsLoadedActivity) {
                m_IsLoadedActivity = true;
                // The stub is disconnected before the next activity starts, so no further
                // callbacks reach this client.
                mDownloaderClientStub.disconnect(m_PlayerActivity);
                LaunchActivity();
            }
        }
    }

    private void LaunchActivity()
    {
        Log.e(TAG, "LaunchActivity");
        final Intent launchIntent = new Intent(m_PlayerActivity, UnityDownloaderActivity.class);
        safedk_Intent_addFlags(launchIntent, Intent.FLAG_ACTIVITY_NO_ANIMATION);
        safedk_Activity_startActivity(m_PlayerActivity, launchIntent);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        progressInfo = progress;
        Log.e(TAG, "onDownloadProgress:"+(int)(progress.mOverallProgress >> 8));
        // Integer percentage: for example, 50 of 200 bytes gives 50 * 100 / 200 = 25.
        Log.e(TAG, "onDownloadProgress:"+Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal)+"%");
    }

    // SafeDK call wrappers: log the call and skip it when the intent is null
    public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        // Returns without doing anything when the intent is null; otherwise it starts the
        // activity.
        activity.startActivity(intent);
    }

    public static Intent safedk_Intent_addCategory(Intent intent, String category) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->addCategory(Ljava/lang/String;)Landroid/content/Intent;");
        if (intent == null) {
            // If the intent is null, an empty object is returned in place of the intent, and the
            // call is never made.
            return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");
        }
        return intent.addCategory(category);
    }

    public static Intent safedk_Intent_addFlags(Intent intent, int flags) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->addFlags(I)Landroid/content/Intent;");
        if (intent == null) {
            return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");
        }
        // Returns the intent as addFlags gives it back, so chained calls keep working; Check and
        // LaunchActivity ignore this value because the intent is changed in place.
        return intent.addFlags(flags);
    }

    public static Intent safedk_Intent_setAction(Intent intent, String action) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->setAction(Ljava/lang/String;)Landroid/content/Intent;");
        if (intent == null) {
            return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");
        }
        return intent.setAction(action);
    }

    public static Intent safedk_Intent_setFlags(Intent intent, int flags) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->setFlags(I)Landroid/content/Intent;");
        if (intent == null) {
            return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");
        }
        // setFlags replaces all existing flags, whereas addFlags combines the new ones with them.
        return intent.setFlags(flags);
    }
}
