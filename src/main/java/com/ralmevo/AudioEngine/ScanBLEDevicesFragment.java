/*
 * Runs a low-latency Bluetooth LE scan, optionally limited to given service UUIDs, and passes each
 * discovered device's address to native code along with the handle supplied at construction. The
 * argument constructor starts the scan at once. When a positive timeout is given, a delayed task
 * on m_timeout_handler stops the scan. m_scanning makes a second start return early. The
 * no-argument constructor starts nothing and leaves the scanner null and the handle zero. onCreate
 * retains the instance only when the inherited isStaleRestore check returns false.
 */
package com.ralmevo.AudioEngine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// ScanBLEDevicesFragment is responsible for scanning BLE
// devices constrained by a service UUID filter.

public class ScanBLEDevicesFragment extends NativeBridgeFragment
{
    /**
     * Set true when a scan starts and cleared only by the timeout task, so with no timeout it
     * stays true.
     */
    private boolean m_scanning;
    private static final String TAG = "RalmevoAudio";
    private final BluetoothLeScanner m_bluetoothLeScanner;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment, so the stop task
     * runs on that thread.
     */
    private Handler m_timeout_handler = new Handler();
    /**
     * Opaque value handed back unchanged on every discovery so the native side can route the
     * result.
     */
    private final long m_nativeHandler;


    /**
     * The Android framework needs a public no-argument constructor to re-create fragments; this
     * one starts no scan.
     */
    public ScanBLEDevicesFragment()
    {
        m_bluetoothLeScanner = null;
        m_nativeHandler = 0;
    }

    /**
     * Field initializers, including leScanCallback, run before this body, so scan() can already
     * use the callback.
     */
    public ScanBLEDevicesFragment(BluetoothAdapter adapter, long nativeHandler, String[] uuidsToFilterBy, long timeoutMs)
    {
        m_bluetoothLeScanner = adapter.getBluetoothLeScanner();
        m_nativeHandler = nativeHandler;
        scan(uuidsToFilterBy, timeoutMs);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(isStaleRestore()) return;
        // Keeps this instance, with its running scan and callback, across configuration changes
        // instead of re-creating it.
        setRetainInstance(true);
    }

    private void scan(String[] uuidsToFilterBy, long timeoutMs)
    {
        if (m_scanning) // Do nothing if a scan is already running
            return;

        final List<ScanFilter> filters = new ArrayList<>();

        // A null array throws NullPointerException here.
        for (String uuidString : uuidsToFilterBy)
        {
            try
            {
                // UUID.fromString throws IllegalArgumentException on a malformed string; that
                // entry is logged and skipped, and the rest still apply.
                UUID uuid = UUID.fromString(uuidString); // Convert string form to UUID
                final ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build();
                filters.add(filter);
            }
            catch (IllegalArgumentException e)
            {
                LogRalmevo.error("Invalid UUID: " + uuidString + ", e=" + e.getMessage());
            }

        }

        final ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // Zero or negative means no stop is scheduled.
        if (timeoutMs>0)
        {
            // For example, timeoutMs = 10000 stops the scan 10 seconds after it is started below.
            m_timeout_handler.postDelayed(new Runnable(){
                @Override
                public void run(){
                    LogRalmevo.info("Stopping scan");
                    m_scanning = false;
                    // stopScan must get the same callback instance that startScan got, which
                    // identifies the scan to stop.
                    m_bluetoothLeScanner.stopScan(leScanCallback);
                }
            }, timeoutMs);
        }

        m_scanning = true;
        LogRalmevo.info("Starting scan");
        // An empty list becomes null, which means no filtering: if every UUID was invalid, e.g.
        // {"bad"}, all nearby devices are reported.
        m_bluetoothLeScanner.startScan(filters.isEmpty() ? null : filters, settings, leScanCallback);
    }

    private ScanCallback leScanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            try
            {
                // There is no deduplication, so the same address can reach native code many times.
                onPeripheralDiscoveredNative(m_nativeHandler, device.getAddress());
            }
            catch (UnsatisfiedLinkError e)
            {
                Log.e(TAG,"ScanBLEDevicesFragment | Tried to call onPeripheralDiscoveredNative but RalmevoAudio was not linked");
            }
        }
    };

    private native void onPeripheralDiscoveredNative(long nativeHandle, String deviceId);
}
