/*
 * Connects to one Bluetooth LE MIDI device chosen by its address and passes the MIDI data it sends
 * to native code. The constructor resolves the device, and connect() opens a GATT client whose
 * callback object drives the rest. A successful connection starts service discovery, discovery
 * turns on notifications for the MIDI I/O characteristic, and each notification's bytes go to
 * onCharacteristicReadNative. The callbacks share m_bluetoothGatt with connect() and close(), so
 * connect() must run before any callback can fire.
 */
package com.ralmevo.AudioEngine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public class BluetoothDeviceBridge {
    /**
     * UUID.toString() yields lowercase hex, so these uppercase strings are always compared with
     * equalsIgnoreCase rather than equals.
     */
    public final static String BLE_MIDI_SERVICE_UUID = "03B80E5A-EDE8-4B33-A751-6CE34EC4C700";
    public final static String BLE_MIDI_IO_CHARACTERISTIC_UUID = "7772E5DB-3868-4112-A1A9-F2669D106BF3";
    /**
     * The standard Client Characteristic Configuration descriptor; it is parsed with
     * UUID.fromString when notifications are switched on.
     */
    public final static String CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = "00002902-0000-1000-8000-00805F9B34FB";
    private final Context m_context;
    private final BluetoothAdapter m_bluetoothAdapter;
    private final BluetoothDevice m_device;
    /**
     * An opaque value that the Java side never reads; it is handed back unchanged on every
     * onCharacteristicReadNative call.
     */
    private final long m_nativeHandler;
    /**
     * Null until connect() succeeds, and set back to null by close() when the link drops.
     */
    private BluetoothGatt m_bluetoothGatt;
    private State m_state = State.Init;

    /**
     * Resolves the device once. If the adapter is null or getRemoteDevice rejects the address,
     * m_device stays null and connect() later returns false.
     */
    public BluetoothDeviceBridge(Context context,
                                 BluetoothAdapter bluetoothAdapter,
                                 String deviceAddr,
                                 long nativeHandler) {
        m_context = context;
        m_bluetoothAdapter = bluetoothAdapter;
        if (m_bluetoothAdapter != null) {
            BluetoothDevice device = null;
            try {
                device = m_bluetoothAdapter.getRemoteDevice(deviceAddr);
            } catch (IllegalArgumentException exception) {
                Log.w("EMG", "BluetoothDeviceBridge | Device not found with provided address: " + deviceAddr);
            }
            // Assigned after the try block so the final field gets exactly one value whether the
            // lookup threw or not.
            m_device = device;
        } else {
            m_device = null;
        }
        m_nativeHandler = nativeHandler;
    }

    public String getName() {
        // With no resolved device this gives an empty name, which keeps the log lines in the
        // callbacks free of null checks.
        if (m_device == null) return "";
        return m_device.getName();
    }

    /**
     * True means only that the GATT connection was requested; the outcome arrives later in
     * onConnectionStateChange.
     */
    public boolean connect() {
        if (m_context == null || m_bluetoothAdapter == null || m_device == null) {
            Log.w("EMG", "BluetoothDeviceBridge.connect not initialized or device not found.");
            return false;
        }

        // autoConnect is false, so this makes a direct connection attempt instead of waiting in
        // the background for the device.
        m_bluetoothGatt = m_device.connectGatt(m_context, false, m_bluetoothGattCallback);
        return true;
    }

    /**
     * A second call finds m_bluetoothGatt null and does nothing.
     */
    private void close() {
        if (m_bluetoothGatt == null) return;
        m_bluetoothGatt.close();
        m_bluetoothGatt = null;
    }

    private final BluetoothGattCallback m_bluetoothGattCallback =
            new BluetoothGattCallback()
            {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
                {
                    if (newState == BluetoothProfile.STATE_CONNECTED)
                    {
                        Log.i("EMG", "BluetoothDeviceBridge.onConectionStateChange | STATE_CONNECTED, name=" + getName());
                        m_state = State.Connected;
                        // Discovery is requested only after the link is up; its result comes back
                        // through onServicesDiscovered.
                        m_bluetoothGatt.discoverServices();
                    }
                    else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                    {
                        Log.i("EMG", "BluetoothDeviceBridge.onConectionStateChange | STATE_DISCONNECTED, name=" + getName());
                        m_state = State.Disconnected;
                        // Frees the client slot; connect() opens a new client.
                        close();
                    }
                    else
                    {
                        Log.i("EMG", "BluetoothDeviceBridge.onConectionStateChange | Unhandled state=" + newState + ", name=" + getName());
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status)
                {
                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        Log.i("EMG", "BluetoothDeviceBridge.onServicesDiscovered | GATT_SUCCESS, name=" + getName());

                        List<BluetoothGattService> services = gatt.getServices();
                        for (BluetoothGattService service : services)
                        {
                            String uuid = service.getUuid().toString();
                            // Other services are skipped, so only characteristics inside the MIDI
                            // service are examined.
                            if (!BLE_MIDI_SERVICE_UUID.equalsIgnoreCase(uuid)) continue;

                            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
                            {
                                uuid = characteristic.getUuid().toString();
                                if (BLE_MIDI_IO_CHARACTERISTIC_UUID.equalsIgnoreCase(uuid))
                                {
                                    Log.i("EMG", "BluetoothDeviceBridge.onServicesDiscovered | Found BLE-MIDI I/O characteristic, name=" + getName());
                                    // This only lets the local stack deliver notifications for
                                    // this characteristic.
                                    gatt.setCharacteristicNotification(characteristic, true);
                                    // The device itself only notifies once its client configuration
                                    // descriptor says so.
                                    BluetoothGattDescriptor configuration = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID));
                                    // If the characteristic has no such descriptor, no descriptor
                                    // write is issued and only the local registration happens.
                                    if (configuration != null)
                                    {
                                        configuration.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        gatt.writeDescriptor(configuration);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        Log.i("EMG", "BluetoothDeviceBridge.onServicesDiscovered | Unhandled status=" + status + ", name=" + getName());
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
                {
                    String uuid = characteristic.getUuid().toString();
                    // Notifications from any other characteristic are ignored.
                    if (BLE_MIDI_IO_CHARACTERISTIC_UUID.equalsIgnoreCase(uuid))
                    {
                        Log.i("EMG", "BluetoothDeviceBridge.onCharacteristicChanged | MIDI I/O characteristic changed");
                        // The raw value bytes are passed unparsed, together with the device
                        // address and characteristic UUID, so the native side can tell sources
                        // apart.
                        onCharacteristicReadNative(m_nativeHandler,
                                gatt.getDevice().getAddress(),
                                characteristic.getUuid().toString(),
                                characteristic.getValue());
                    }
                }
            };

    // Forwards the received MIDI data to the native handler.
    private native void onCharacteristicReadNative(long nativeHandle,
                                                   String deviceAddr,
                                                   String uuid,
                                                   byte[] data);

    /**
     * Only onConnectionStateChange sets this, to Connected or Disconnected; Init holds until the
     * first state change arrives.
     */
    enum State {
        Init,
        Connected,
        Disconnected
    }
}
