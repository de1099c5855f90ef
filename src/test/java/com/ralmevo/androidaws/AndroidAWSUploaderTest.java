/*
 * Tests AndroidAWSUploader against AwsStandin, which keeps uploaded objects by bucket-prefixed
 * key, exposes their ETags and counts open multipart uploads. Every outcome the callback reports
 * is added to one list, errors with an "error " prefix. Each test checks the stored data and that
 * exactly one outcome arrived, which the upload reports before it returns.
 */
package com.ralmevo.androidaws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralmevo.stubs.AwsStandin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AndroidAWSUploaderTest
{
    private final List<String> outcomes = new ArrayList<>();
    private final AndroidAWSUploaderCallback callback = new AndroidAWSUploaderCallback()
    {
        @Override
        public void onError(String output)
        {
            outcomes.add("error " + output);
        }

        @Override
        public void onSuccess(String output)
        {
            outcomes.add(output);
        }
    };
    private AwsStandin aws;
    private AndroidAWSUploader uploader;

    @Before
    public void setUp() throws Exception
    {
        // A new AwsStandin per test, so objects and open uploads from one test never show in
        // another; tearDown stops it.
        aws = new AwsStandin();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        uploader = new AndroidAWSUploader();
        uploader.InitializeClient(activity, callback);
    }

    @After
    public void tearDown()
    {
        aws.stop();
    }

    @Test
    public void uploadsTheRecordingInTwoPartsUnderItsKey() throws Exception
    {
        // 1000 bytes over 5 MiB, filled from a fixed seed so the data repeats between runs. The -2
        // ETag suffix checked below shows it went up as two parts, the usual form of a multipart
        // ETag.
        byte[] recording = new byte[5 * 1024 * 1024 + 1000];
        new Random(1).nextBytes(recording);
        File file = File.createTempFile("take", ".m4a");
        Files.write(file.toPath(), recording);

        uploader.UploadSharedRecording(file.getPath(), "recordings/take.m4a");

        assertArrayEquals(recording, aws.object("ralmevo-s3/recordings/take.m4a"));
        assertTrue(aws.etag("ralmevo-s3/recordings/take.m4a").endsWith("-2\""));
        assertEquals(List.of("Hello Success"), outcomes);
    }

    @Test
    public void missingFileStoresNothingAbortsTheUploadAndTellsTheError()
    {
        uploader.UploadSharedRecording("/no/such/take.m4a", "recordings/none.m4a");

        assertNull(aws.object("ralmevo-s3/recordings/none.m4a"));
        // Zero open uploads shows the started multipart upload was aborted after the failure
        // rather than left open.
        assertEquals(0, aws.openUploads());
        assertEquals(1, outcomes.size());
        // The message is passed as the assertion text, so a failure shows the error that was
        // actually reported.
        assertTrue(outcomes.get(0), outcomes.get(0).startsWith("error ") && outcomes.get(0).contains("MalformedXML"));
    }
}
