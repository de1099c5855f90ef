/*
 * Tests ScanBLEDevicesFragment, which on construction starts a low-latency BLE scan filtered by
 * service UUIDs. It passes each matching device to the native engine with its handle and stops the
 * scan after the timeout. advertising builds the scan results the shadow scanner delivers. The
 * second test saves and restores the host to check that a recreated fragment is flagged stale and
 * not retained.
 */
package com.ralmevo.AudioEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Bundle;

import com.ralmevo.stubs.NativeAudioEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScanBLEDevicesFragmentTest
{
    /**
     * The second entry is not a UUID, so the test can check that it is logged and skipped while
     * the valid one still becomes a filter.
     */
    private static final String[] FILTERS = {BluetoothDeviceBridge.BLE_MIDI_SERVICE_UUID, "not-a-uuid"};

    /** A device that advertises one 128-bit service UUID. */
    public static ScanResult advertising(BluetoothAdapter adapter, String address, String serviceUuid)
    {
        UUID uuid = UUID.fromString(serviceUuid);
        // 18 bytes: a length byte of 17 covering the type byte and 16 UUID bytes, then type 0x07
        // for a complete list of 128-bit service UUIDs. The least significant half is written
        // first, in little-endian order, which stores the UUID's 16 bytes reversed as BLE
        // advertising data expects.
        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 17).put((byte) 0x07).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        // The last two arguments are the signal strength and the timestamp.
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record.array()), -50, 0);
    }

    @Test
    public void scanPassesMatchingDevicesToTheNativeHandleUntilTheTimeout()
    {
        NativeAudioEngine.calls.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        ShadowBluetoothLeScanner radio = shadowOf(scanner);
        radio.addScanResult(advertising(adapter, "00:11:22:33:44:55", BluetoothDeviceBridge.BLE_MIDI_SERVICE_UUID));
        // A second device advertising a random service must not reach the native engine, so
        // exactly one call is expected.
        radio.addScanResult(advertising(adapter, "00:11:22:33:44:66", UUID.randomUUID().toString()));

        ScanBLEDevicesFragment fragment = new ScanBLEDevicesFragment(adapter, 7L, FILTERS, 1000);
        Robolectric.buildActivity(Activity.class).setup().get()
                .getFragmentManager().beginTransaction().add(fragment, "scan").commitNow();

        // Retained so the scan and its handle survive the host activity being recreated.
        assertTrue(fragment.getRetainInstance());
        assertEquals(1, NativeAudioEngine.calls.size());
        assertEquals(7L, NativeAudioEngine.calls.get(0).handle);
        assertEquals("00:11:22:33:44:55", NativeAudioEngine.calls.get(0).address);
        ShadowBluetoothLeScanner.ScanParams scan = radio.getActiveScans().get(0);
        assertEquals(1, scan.scanFilters().size());
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());
        // Only the part before the first comma is compared, so the rest of the logged message can
        // change without breaking this.
        assertEquals("Invalid UUID: not-a-uuid", ShadowLog.getLogsForTag("RalmevoAudio").get(0).msg.split(",")[0]);

        // Advancing the clock by the 1000 ms timeout runs the posted stop, leaving no active scan.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(radio.getActiveScans().isEmpty());

        // A timeout of 0 schedules no stop: the scan this constructor starts, with no host at all,
        // is still active an hour later.
        new ScanBLEDevicesFragment(adapter, 8L, FILTERS, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        assertEquals(1, radio.getActiveScans().size());
    }

    @Test
    public void fragmentRecreatedFromSavedStateIsStaleAndNotRetained()
    {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        host.get().getFragmentManager().beginTransaction()
                .add(new ScanBLEDevicesFragment(BluetoothAdapter.getDefaultAdapter(), 7L, FILTERS, 0), "scan").commitNow();
        Bundle saved = new Bundle();
        host.saveInstanceState(saved);

        // Restoring recreates the fragment through the no-arg constructor, so it has no handle;
        // NativeBridgeFragment flags it stale and clears the retain flag the saved state brought
        // back.
        Activity restored = Robolectric.buildActivity(Activity.class).setup(saved).get();
        ScanBLEDevicesFragment fragment = (ScanBLEDevicesFragment) restored.getFragmentManager().findFragmentByTag("scan");
        assertTrue(fragment.isStaleRestore());
        assertFalse(fragment.getRetainInstance());
    }
}
