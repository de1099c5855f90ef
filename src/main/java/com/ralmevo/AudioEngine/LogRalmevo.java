/*
 * Sends info and error messages to Android's log under one fixed tag, which tests read back by
 * that tag.
 */
package com.ralmevo.AudioEngine;

import android.util.Log;

public class LogRalmevo
{
    private static final String TAG = "RalmevoAudio";

    public static void info(String message)
    {
        Log.i(TAG, message);
    }

    public static void error(String message)
    {
        Log.e(TAG, message);
    }
}
