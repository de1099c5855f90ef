/*
 * Checks that BluetoothDeviceBridge connects over GATT and picks the BLE-MIDI service out of
 * several. It must also turn on notifications for that service's I/O characteristic and pass each
 * notification to the native engine with its handle. Radio extends Robolectric's GATT shadow to
 * record which characteristics were subscribed. The static service and midiIo helpers build the
 * GATT tree the shadow offers for discovery, and the example program reuses them.
 */
package com.ralmevo.AudioEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.ralmevo.stubs.NativeAudioEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothDeviceBridgeTest.Radio.class)
public class BluetoothDeviceBridgeTest
{
    /** Robolectric's GATT, also keeping the characteristics whose notifications were turned on. */
    @Implements(BluetoothGatt.class)
    public static class Radio extends ShadowBluetoothGatt
    {
        /**
         * Static, so it lives across the tests in a run; only the connecting test subscribes, and
         * it expects exactly its own io here.
         */
        static final List<BluetoothGattCharacteristic> notifying = new ArrayList<>();

        @Implementation
        @Override
        protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable)
        {
            if (enable) notifying.add(characteristic);
            return true;
        }
    }

    /**
     * Builds a primary service holding one characteristic, so discovery through the shadow returns
     * it under the given UUID.
     */
    public static BluetoothGattService service(String serviceUuid, BluetoothGattCharacteristic characteristic)
    {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        return service;
    }

    /**
     * A notify-only characteristic under the BLE-MIDI I/O UUID, carrying the client characteristic
     * configuration descriptor the bridge writes to turn notifications on.
     */
    public static BluetoothGattCharacteristic midiIo()
    {
        BluetoothGattCharacteristic io = new BluetoothGattCharacteristic(UUID.fromString(BluetoothDeviceBridge.BLE_MIDI_IO_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        io.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BluetoothDeviceBridge.CLIENT_CHARACTERISTIC_CONFIGURATION_UUID),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        return io;
    }

    @Test
    public void midiNotificationsReachTheNativeHandle()
    {
        NativeAudioEngine.calls.clear();
        String address = "00:11:22:33:44:55";
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("Keys");
        BluetoothDeviceBridge bridge = new BluetoothDeviceBridge(RuntimeEnvironment.getApplication(), adapter, address, 42L);
        assertEquals("Keys", bridge.getName());

        assertTrue(bridge.connect());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic io = midiIo();
        // A decoy service with a random UUID and its own midiIo is added first, so the assertion
        // below proves the bridge chooses the characteristic by service UUID rather than taking
        // the first one found.
        shadowOf(gatt).addDiscoverableService(service(UUID.randomUUID().toString(), midiIo()));
        shadowOf(gatt).addDiscoverableService(service(BluetoothDeviceBridge.BLE_MIDI_SERVICE_UUID, io));
        // Reporting the connection starts discovery and subscription. Afterwards only io is
        // subscribed, and the last bytes written are the enable-notification value for its
        // descriptor.
        shadowOf(gatt).notifyConnection(address);
        assertEquals(List.of(io), Radio.notifying);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        // as the system delivers a notification
        byte[] noteOn = {(byte) 0x80, (byte) 0x80, (byte) 0x90, 60, 100};
        io.setValue(noteOn);
        // setValue keeps the characteristic's own value equal to the bytes passed to the
        // three-argument callback.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, io, noteOn);
        NativeAudioEngine.Call call = NativeAudioEngine.calls.get(0);
        assertEquals(42L, call.handle);
        assertEquals(address, call.address);
        // The UUID may come back in a different case from the constant, so it is compared ignoring
        // case.
        assertTrue(BluetoothDeviceBridge.BLE_MIDI_IO_CHARACTERISTIC_UUID.equalsIgnoreCase(call.uuid));
        assertArrayEquals(noteOn, call.data);

        shadowOf(gatt).notifyDisconnection(address);
        // A reported disconnection closes the GATT.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void invalidAddressGivesNoNameAndNoConnection()
    {
        // A string that is not a valid Bluetooth address gives an empty name rather than null, and
        // connect returns false instead of throwing.
        BluetoothDeviceBridge bridge = new BluetoothDeviceBridge(RuntimeEnvironment.getApplication(),
                BluetoothAdapter.getDefaultAdapter(), "not-an-address", 42L);
        assertEquals("", bridge.getName());
        assertFalse(bridge.connect());
    }
}
