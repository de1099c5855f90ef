package com.ralmevo.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class Sharing
{
    private static final String TAG = "RalmevoUtils";

    public void ShareUrl(final String url)
    {
        Share(url, null, "text/plain");
    }

    /**
     * Passes no MIME type, so Share derives one from the file extension.
     */
    public void ShareFile(final String filePath)
    {
        Share(null, filePath, null);
    }

    private void Share(final String url, final String filePath, final String mimeType)
    {

        // Get current activity from Unity
        final Activity currentActivity = UnityPlayer.currentActivity;

        // Posted to the main looper so the chooser starts on the UI thread whatever thread the
        // caller is on.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {

                try
                {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);

                    // When filePath is set, it takes precedence over url.
                    if (filePath != null)
                    {
                        File fileWithinMyDir = new File(filePath);

                        // Must match a provider declared in the manifest, or getUriForFile throws
                        // IllegalArgumentException, which the catch below logs.
                        String authority = currentActivity.getPackageName() + ".provider";

                        Uri fileUri = FileProvider.getUriForFile(
                                currentActivity,
                                authority,
                                fileWithinMyDir
                        );

                        final String actualMimeType = mimeType != null ? mimeType : getMimeType(filePath);
                        shareIntent.setType(actualMimeType);

                        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

                        // Lets the receiving app read the content URI without holding storage
                        // permission.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    else
                    {
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                    }

                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");

                    // The chooser is always shown, even when only one app can receive the intent.
                    currentActivity.startActivity(Intent.createChooser(shareIntent, "Share via..."));
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Error sharing: " + e.getMessage());
                }
            }

        });
    }

    private String getMimeType(final String filePath)
    {
        // lastDotIndex > 0 treats both a missing dot (-1) and a leading dot (0) as no extension;
        // e.g. "/a/clip.MP4" yields "mp4".
        int lastDotIndex = filePath.lastIndexOf('.');
        String extension = null;
        if (lastDotIndex > 0)
        {
            extension = filePath.substring(lastDotIndex + 1).toLowerCase();
        }

        String mimeType = null;
        if (extension != null)
        {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // Returns null for extensions the platform table does not know.
            mimeType = mime.getMimeTypeFromExtension(extension);
        }

        // Fills in four common types when the platform lookup returned nothing.
        if (mimeType == null && extension != null)
        {
            if (extension.equals("mp4"))
            {
                mimeType = "video/mp4";
            }
            else if (extension.equals("zip"))
            {
                mimeType = "application/zip";
            }
            else if (extension.equals("m4a"))
            {
                mimeType = "audio/mp4";
            }
            else if (extension.equals("pdf"))
            {
                mimeType = "application/pdf";
            }
        }

        return (mimeType != null) ? mimeType : "*/*";
    }
}
