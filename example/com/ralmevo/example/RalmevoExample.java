/*
 * Drives every plug-in entry point once, using a Robolectric Activity as Unity's current activity,
 * and prints one numbered line per job from what the shadows recorded. Jobs that post work to the
 * main looper are followed by idleMainLooper, so their intents, print jobs or log lines exist
 * before they are read. The steps also share state and must keep their order. The recording
 * written for sharing is the file uploaded later, and the Bluetooth device queued for the scan is
 * the one the bridge then connects to.
 */
package com.ralmevo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ralmevo.AudioEngine.BluetoothDeviceBridge;
import com.ralmevo.AudioEngine.BluetoothDeviceBridgeTest;
import com.ralmevo.AudioEngine.BluetoothPermissions;
import com.ralmevo.AudioEngine.ScanBLEDevicesFragment;
import com.ralmevo.AudioEngine.ScanBLEDevicesFragmentTest;
import com.ralmevo.androidaws.AndroidAWSUploader;
import com.ralmevo.androidaws.AndroidAWSUploaderCallback;
import com.ralmevo.audiosetuplib.AudioSetup;
import com.ralmevo.inappreviewlib.InAppReview;
import com.ralmevo.printlibrary.Printer;
import com.ralmevo.stubs.AwsStandin;
import com.ralmevo.stubs.NativeAudioEngine;
import com.ralmevo.stubs.PageRenderer;
import com.ralmevo.stubs.PrintService;
import com.ralmevo.utils.Sharing;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Plays the Unity host and the native audio engine: creates Unity's Activity, then runs every job
 * of the plug-ins once and prints a line a job with what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class RalmevoExample
{
    /**
     * Turns a started intent into one line. For a chooser, the intent wrapped under EXTRA_INTENT
     * supplies the type and extras, so a shared URL prints as the chooser action "of" the send
     * action, with type text/plain and its text extra. The data string still comes from the outer
     * intent.
     */
    private static String describe(Intent intent)
    {
        // A null intent means the job started no activity, as OpenManageSubscriptions does when no
        // app handles its view intent.
        if (intent == null) return "nothing started";
        Intent sent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Bundle extras = (sent == null ? intent : sent).getExtras();
        StringBuilder line = new StringBuilder(intent.getAction() + (sent == null ? "" : " of " + sent.getAction())
                + " type=" + (sent == null ? intent : sent).getType() + " data=" + intent.getDataString());
        // An intent without extras gives a null bundle, so an empty list is iterated instead.
        for (String key : extras == null ? List.<String>of() : extras.keySet()) line.append(" ").append(key).append("=").append(extras.get(key));
        return line.toString();
    }

    @Test
    public void runEveryJob() throws Exception
    {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sharing takes no activity argument and reads UnityPlayer.currentActivity, so this must
        // be set before the first share.
        UnityPlayer.currentActivity = unity;

        new Sharing().ShareUrl("https://ralmevo.example/songs/42");
        // The share is posted to the main looper; without idling, getNextStartedActivity would
        // still return null.
        ShadowLooper.idleMainLooper();
        System.out.println("1 share URL: " + describe(shadowOf(unity).getNextStartedActivity()));

        // The file lives under getFilesDir so the FileProvider roots cover it, since a path
        // outside them starts nothing; the same file is uploaded in job 7.
        File recording = new File(unity.getFilesDir(), "recording.m4a");
        Files.write(recording.toPath(), new byte[6 * 1024 * 1024]);
        new Sharing().ShareFile(recording.getPath());
        ShadowLooper.idleMainLooper();
        System.out.println("2 share file: " + describe(shadowOf(unity).getNextStartedActivity()));

        // The base ends in a slash because the page is loaded from the base joined with the file
        // name, here filesDir followed by invoice.html.
        new Printer().TomPrint(unity, "file://" + unity.getFilesDir() + "/", "invoice.html", "Invoice 42", "<p>Invoice 42</p>");
        ShadowLooper.idleMainLooper();
        // PrintService.jobs is static; index 0 is this job only because nothing printed earlier in
        // the run.
        PrintService.Job job = PrintService.jobs.get(0);
        System.out.println("3 print: job \"" + job.name + "\" of " + shadowOf(((PageRenderer.PageAdapter) job.adapter).webView).getLastLoadedUrl());

        // No idling is needed because the intent is started at once; no app here handles the view
        // intent, so this line reads nothing started.
        new Printer().OpenManageSubscriptions(unity);
        System.out.println("4 manage subscriptions: " + describe(shadowOf(unity).getNextStartedActivity()));

        AudioSetup audio = new AudioSetup();
        System.out.println("5 audio setup: sample rate " + audio.GetSampleRate(unity) + ", buffer " + audio.GetBufferSize(unity)
                + " frames, AAudio " + audio.CheckAaudioSupport(unity));

        new InAppReview().RequestReview(unity);
        ShadowLooper.idleMainLooper();
        List<ShadowLog.LogItem> review = ShadowLog.getLogsForTag("RalmevoInAppReview");
        // The last message under the tag is the final step the flow reached, which after idling is
        // the completion message.
        System.out.println("6 in-app review: " + review.get(review.size() - 1).msg);

        AwsStandin aws = new AwsStandin();
        AndroidAWSUploader uploader = new AndroidAWSUploader();
        // The callback runs before UploadSharedRecording returns, which is why onSuccess can read
        // the stored object and aws.stop() can follow directly.
        uploader.InitializeClient(unity, new AndroidAWSUploaderCallback()
        {
            @Override
            public void onError(String output)
            {
                System.out.println("7 upload: callback onError " + output);
            }

            @Override
            public void onSuccess(String output)
            {
                // The key given to the upload is stored under its bucket prefix, so it is read
                // back with that prefix in front.
                byte[] stored = aws.object("ralmevo-s3/shared/recording.m4a");
                System.out.println("7 upload: ralmevo-s3/shared/recording.m4a, " + stored.length + " bytes, ETag "
                        + aws.etag("ralmevo-s3/shared/recording.m4a") + ", callback onSuccess \"" + output + "\"");
            }
        });
        uploader.UploadSharedRecording(recording.getPath(), "shared/recording.m4a");
        aws.stop();

        BluetoothPermissions permissions = new BluetoothPermissions();
        unity.getFragmentManager().beginTransaction().add(permissions, "permissions").commitNow();
        // Read right after commitNow: -1 means the request is still open and unanswered.
        int asking = permissions.getResult();
        Intent request = shadowOf(unity).getNextStartedActivityForResult().intent;
        // Robolectric records the permission request as an activity started for result. Answering
        // with the request's own names and four grants routes to the fragment's
        // onRequestPermissionsResult, which sets the result to 1.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(unity).receiveResult(request, Activity.RESULT_OK, answer);
        System.out.println("8 BLE permissions: " + asking + " while asking, " + permissions.getResult() + " after the answer");

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String address = "00:11:22:33:44:55";
        // The result is queued before the fragment starts scanning so the shadow scanner reports
        // it; it advertises the MIDI service UUID the filter asks for.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                ScanBLEDevicesFragmentTest.advertising(adapter, address, BluetoothDeviceBridge.BLE_MIDI_SERVICE_UUID));
        // Handle 1001 is passed to the native engine with each match; the 5000 ms timeout is never
        // reached because the looper is not idled afterwards.
        unity.getFragmentManager().beginTransaction().add(new ScanBLEDevicesFragment(adapter, 1001L,
                new String[] {BluetoothDeviceBridge.BLE_MIDI_SERVICE_UUID}, 5000), "scan").commitNow();
        System.out.println("9 BLE scan: native engine received " + NativeAudioEngine.calls);

        NativeAudioEngine.calls.clear();
        shadowOf(adapter.getRemoteDevice(address)).setName("Ralmevo Keys");
        BluetoothDeviceBridge bridge = new BluetoothDeviceBridge(unity, adapter, address, 2002L);
        boolean connecting = bridge.connect();
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic io = BluetoothDeviceBridgeTest.midiIo();
        // The service is added after connect but before notifyConnection, because discovery runs
        // when the connection is reported and must find it then.
        shadowOf(gatt).addDiscoverableService(BluetoothDeviceBridgeTest.service(BluetoothDeviceBridge.BLE_MIDI_SERVICE_UUID, io));
        shadowOf(gatt).notifyConnection(address);
        byte[] noteOn = {(byte) 0x80, (byte) 0x80, (byte) 0x90, 60, 100};
        io.setValue(noteOn);
        // Delivered through the GATT callback as a notification; the bridge forwards the bytes to
        // the native engine with handle 2002.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, io, noteOn);
        System.out.println("10 BLE-MIDI bridge: " + bridge.getName() + ", connect " + connecting + ", native engine received " + NativeAudioEngine.calls);
    }
}
