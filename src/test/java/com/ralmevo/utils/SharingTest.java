/*
 * Tests Sharing, which takes its activity from UnityPlayer.currentActivity and starts a chooser
 * wrapping a send intent. A URL is sent as plain text; a file is sent as a FileProvider content
 * URI with its MIME type and a read grant. sharedIntent idles the looper, checks the chooser and
 * returns the wrapped intent, or null when nothing started.
 */
package com.ralmevo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SharingTest
{
    private Activity activity;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sharing has no activity parameter, so the test activity must be set here for every test.
        UnityPlayer.currentActivity = activity;
    }

    private Intent sharedIntent()
    {
        // Sharing posts its work to the main looper, so the chooser exists only after idling.
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        if (chooser == null) return null;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareUrlSendsTheUrlAsPlainText()
    {
        new Sharing().ShareUrl("https://example.com/song");

        Intent send = sharedIntent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://example.com/song", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareFileSendsAContentUriWithItsTypeOrAnyTypeAndAReadGrant() throws IOException
    {
        File file = new File(activity.getFilesDir(), "take.mp4");
        file.createNewFile();

        new Sharing().ShareFile(file.getPath());

        Intent send = sharedIntent();
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The authority is the package name followed by .provider.
        assertEquals(activity.getPackageName() + ".provider", uri.getAuthority());
        assertEquals("video/mp4", send.getType());
        // Masked so that any other flags on the intent do not affect the check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // FileProvider keeps its roots for the whole run, so this case shares the folder above
        file = new File(activity.getCacheDir(), "take.ralmevo");
        file.createNewFile();
        new Sharing().ShareFile(file.getPath());

        assertEquals("*/*", sharedIntent().getType());
    }

    @Test
    public void shareFileOutsideTheProviderRootsStartsNothing()
    {
        // /proc/version lies outside every FileProvider root, so no content URI can be made and no
        // chooser starts.
        new Sharing().ShareFile("/proc/version");

        assertNull(sharedIntent());
    }
}
