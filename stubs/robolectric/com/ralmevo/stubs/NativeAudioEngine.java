// Stand-in for the native audio engine, the JNI library that the host loads: it receives the
// native calls of ScanBLEDevicesFragment and BluetoothDeviceBridge and keeps each one, in order.
package com.ralmevo.stubs;

import com.ralmevo.AudioEngine.BluetoothDeviceBridge;
import com.ralmevo.AudioEngine.ScanBLEDevicesFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeAudioEngine
{
    public static final class Call
    {
        public final long handle;
        public final String address;
        public final String uuid;
        public final byte[] data;

        Call(long handle, String address, String uuid, byte[] data)
        {
            this.handle = handle;
            this.address = address;
            this.uuid = uuid;
            this.data = data;
        }

        @Override
        public String toString()
        {
            return "handle=" + handle + " address=" + address
                    + (uuid == null ? "" : " uuid=" + uuid + " data=" + Arrays.toString(data));
        }
    }

    public static final List<Call> calls = new ArrayList<>();

    @Implements(ScanBLEDevicesFragment.class)
    public static class Scan
    {
        @Implementation
        protected void onPeripheralDiscoveredNative(long handle, String deviceId)
        {
            calls.add(new Call(handle, deviceId, null, null));
        }
    }

    @Implements(BluetoothDeviceBridge.class)
    public static class Bridge
    {
        @Implementation
        protected void onCharacteristicReadNative(long handle, String deviceAddr, String uuid, byte[] data)
        {
            calls.add(new Call(handle, deviceAddr, uuid, data));
        }
    }
}
