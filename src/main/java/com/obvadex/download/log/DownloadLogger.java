/*
 * Sends download-module messages to Logcat under the tag DownloadTask: debug lines only when show
 * is true, errors always.
 */
package com.obvadex.download.log;

import android.util.Log;

/**
 * 下载模块的日志, 写入android.util.Log
 */
public class DownloadLogger {

    public static final String TAG = "DownloadTask";

    public static void log(boolean show, String msg) {
        if (show) {
            Log.d(TAG, msg);
        }
    }

    public static void log(String msg) {
        log(true, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
