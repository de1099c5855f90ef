/*
 * Reads the device's native output sample rate and frames per buffer from AudioManager, falling
 * back to 48000 and 480 when either value is unavailable. It also reports AAudio support as 1 on
 * Android 12 (API 31) or newer and 0 otherwise. The three methods are independent, and each needs
 * the Activity only to reach system services or nothing at all.
 */
package com.ralmevo.audiosetuplib;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

public class AudioSetup
{
    //==============================================================================
    public int GetSampleRate(Activity activity)
    {
        Log.i("Ralmevo AudioSetup", "Getting sample rate...");
        String sampleRate = null;
        AudioManager audioManager = (AudioManager) (activity.getSystemService(Context.AUDIO_SERVICE));
        if (audioManager != null)
            sampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        if (sampleRate == null)
            sampleRate = "48000"; // Choose a sensible default

        // Integer.parseInt throws NumberFormatException if the property is not a plain integer
        // string.
        return Integer.parseInt(sampleRate);
    }

    //==============================================================================
    public int GetBufferSize(Activity activity)
    {
        Log.i("Ralmevo AudioSetup", "Getting buffer size...");
        String framesPerBuffer = null;
        AudioManager audioManager = (AudioManager) (activity.getSystemService(Context.AUDIO_SERVICE));
        if (audioManager != null)
            framesPerBuffer = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        if (framesPerBuffer == null)
            framesPerBuffer = "480"; // Choose a sensible default

        return Integer.parseInt(framesPerBuffer);
    }

    //==============================================================================
    public int CheckAaudioSupport(Activity activity)
    {
        Log.i("Ralmevo AudioSetup", "Chewcking Aaudio support...");
        // Returns an int rather than a boolean, 1 for true and 0 for false.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            return 1;
        }
        return 0;
    }
}
