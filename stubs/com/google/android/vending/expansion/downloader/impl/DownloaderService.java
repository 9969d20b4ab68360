// Stand-in for the service base of Google's Downloader Library (APK expansion files), which no
// registry serves. The real service downloads the files that Google Play's licensing server
// names; that server is not here, so as its stand-in the licence query always refuses and no
// download starts: the state becomes STATE_FAILED_UNLICENSED. No HTTP, no download code, no key.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Declares none of the library's abstract methods, such as getPublicKey and getSALT, so an empty
 * subclass compiles against this stub but not against the library.
 */
public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";
    private static final String CHANNEL_ID = "downloader";
    private static final int NOTIFICATION_ID = 1;

    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClient;
    private PendingIntent mPendingIntent;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Only the state is sent back; the library's service also sends the last progress
                // to a newly registered client.
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    mClient = msg.replyTo;
                    sendState();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    checkLicence();
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    // Only a download, which never starts here, would use the flags.
                    Log.i(TAG, "setDownloadFlags:" + msg.arg1);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_ABORT_DOWNLOAD:
                    mState = IDownloaderClient.STATE_FAILED_CANCELED;
                    sendState();
                    getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
                    stopSelf();
                    break;
            }
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            mPendingIntent = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
        }
        checkLicence();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /** Google Play's licensing server is not here: the query is refused every time. */
    private void checkLicence() {
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    private void setState(int state) {
        mState = state;
        sendState();
        // The text is fixed here; the library's notification takes a string resource per state and
        // shows progress.
        final Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getPackageManager().getApplicationLabel(getApplicationInfo()))
                .setContentText(state == IDownloaderClient.STATE_PAUSED_BY_REQUEST
                        ? "Download paused" : "Download failed: not licensed")
                .setContentIntent(mPendingIntent)
                .build();
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
    }

    private void sendState() {
        if (mClient == null) {
            return;
        }
        try {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
