package com.ralmevo.AudioEngine;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class BluetoothPermissions extends Fragment
{
    private static final int BLUETOOTH_PERMISSIONS_REQUEST_CODE = 48333100;
    private Result result = Result.Init;

    public enum Result {Init, Requesting, Allowed, Denied}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Adding this fragment is what starts the request: the prompt is shown as soon as the
        // fragment is created.
        String[] bluetoothPermissions = new String[4];
        bluetoothPermissions[0] = Manifest.permission.ACCESS_COARSE_LOCATION;
        bluetoothPermissions[1] = Manifest.permission.ACCESS_FINE_LOCATION;
        bluetoothPermissions[2] = Manifest.permission.BLUETOOTH_CONNECT;
        bluetoothPermissions[3] = Manifest.permission.BLUETOOTH_SCAN;

        requestPermissions(bluetoothPermissions, BLUETOOTH_PERMISSIONS_REQUEST_CODE);
        result = Result.Requesting;

        Log.i("EMG", "BluetoothPermissions.onCreate | Requested permissions");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Results for other request codes belong to someone else and are ignored.
        if (requestCode != BLUETOOTH_PERMISSIONS_REQUEST_CODE) return;

        // Bounded by both arrays, since either one may be empty if the request was interrupted; an
        // interrupted request counts as denied.
        result = grantResults.length > 0 ? Result.Allowed : Result.Denied;
        for (int i = 0; i < permissions.length && i < grantResults.length; ++i)
        {
            Log.i("EMG", "BluetoothPermissions.onRequestPermissionsResult | [" + i + "] " + permissions[i] + ": " + grantResults[i]);
            // Before Android 12 the system has no BLUETOOTH_CONNECT or BLUETOOTH_SCAN and always
            // answers them with a denial, so only the location answers count there.
            boolean known = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    || !(Manifest.permission.BLUETOOTH_CONNECT.equals(permissions[i]) || Manifest.permission.BLUETOOTH_SCAN.equals(permissions[i]));
            if (known && grantResults[i] != PackageManager.PERMISSION_GRANTED) result = Result.Denied;
        }

        // The fragment removes itself once it has a result, so it is used for one request only.
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    // -1 requesting, 1 allowed, 0 denied, -2 not yet requested
    public int getResult()
    {
        switch (result)
        {
            case Requesting:
                return -1;
            case Allowed:
                return 1;
            case Denied:
                return 0;
            // Init and any unknown value both map to -2.
            case Init:
            default:
        }
        return -2;
    }
}
