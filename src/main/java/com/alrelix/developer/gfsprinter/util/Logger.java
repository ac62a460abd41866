/*
 * Writes messages to the Android log under one fixed tag, at error, debug or info level. The
 * two-argument forms join a task name and the message with an arrow, and the one-argument error
 * form logs the message alone.
 */
package com.alrelix.developer.gfsprinter.util;

import android.util.Log;

public class Logger {

    public static void logError(String message) {
        Log.e("GFSPrinter", message);
    }

    public static void logError(String taskName, String message) {
        Log.e("GFSPrinter", taskName + " --> " + message);
    }

    public static void logDebug(String taskName, String message) {
        Log.d("GFSPrinter", taskName + " --> " + message);
    }

    public static void logInfo(String taskName, String message) {
        Log.i("GFSPrinter", taskName + " --> " + message);
    }
}
