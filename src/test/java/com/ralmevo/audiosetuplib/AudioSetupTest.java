/*
 * Tests two things in AudioSetup. The sample rate and buffer size are read from AudioManager's
 * output properties, with fallbacks. The AAudio check depends on the API level. DeviceAudio
 * replaces AudioManager.getProperty with a lookup in a static map, so each test sets exactly the
 * properties the device reports.
 */
package com.ralmevo.audiosetuplib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioSetupTest.DeviceAudio.class)
public class AudioSetupTest
{
    /** The device's audio properties. */
    @Implements(AudioManager.class)
    public static class DeviceAudio extends ShadowAudioManager
    {
        static final Map<String, String> properties = new HashMap<>();

        @Implementation
        protected String getProperty(String key)
        {
            // A missing key gives null, as getProperty does for an undefined property, which
            // drives AudioSetup to its defaults.
            return properties.get(key);
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @Test
    public void reportsTheDeviceOutputOrDefaults()
    {
        DeviceAudio.properties.put(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE, "44100");
        DeviceAudio.properties.put(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER, "256");
        assertEquals(44100, new AudioSetup().GetSampleRate(activity));
        assertEquals(256, new AudioSetup().GetBufferSize(activity));

        DeviceAudio.properties.clear();
        // With no properties set, the defaults are 48000 Hz and 480 frames.
        assertEquals(48000, new AudioSetup().GetSampleRate(activity));
        assertEquals(480, new AudioSetup().GetBufferSize(activity));
    }

    @Test
    public void aaudioIsSupportedFromApi31()
    {
        assertEquals(1, new AudioSetup().CheckAaudioSupport(activity));
        // At R, API 30, support is reported as 0, while the test's default level above gives 1.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try
        {
            assertEquals(0, new AudioSetup().CheckAaudioSupport(activity));
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }
}
