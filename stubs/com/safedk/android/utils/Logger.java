// Stand-in for SafeDK's logger (an app-monitoring SDK that no registry serves): writes the line
// to Android's log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
