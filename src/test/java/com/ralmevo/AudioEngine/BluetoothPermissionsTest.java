/*
 * Tests BluetoothPermissions, a fragment that asks for two location and two Bluetooth permissions
 * when attached and reports the outcome through getResult. The result is -2 before attaching, -1
 * while the request is open, 1 when granted and 0 when refused or interrupted. A granted answer to
 * its own request code also removes the fragment from its activity.
 */
package com.ralmevo.AudioEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPermissionsTest
{
    @Test
    public void requestsTheFourPermissionsAndRemovesItselfAfterItsAnswer()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothPermissions fragment = new BluetoothPermissions();
        assertEquals(-2, fragment.getResult());

        // commitNow attaches the fragment at once, and attaching sends the request, which
        // Robolectric records as an activity started for result.
        activity.getFragmentManager().beginTransaction().add(fragment, "ble").commitNow();
        assertEquals(-1, fragment.getResult());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The names extra must list exactly these four permissions in this order.
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        assertArrayEquals(permissions, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

        // an answer to someone else's request changes nothing
        fragment.onRequestPermissionsResult(request.requestCode + 1, permissions, granted);
        assertEquals(-1, fragment.getResult());
        assertSame(fragment, activity.getFragmentManager().findFragmentByTag("ble"));

        // The fragment removes itself through a transaction that is only queued here, so
        // executePendingTransactions is needed before the tag lookup returns null.
        fragment.onRequestPermissionsResult(request.requestCode, permissions, granted);
        assertEquals(1, fragment.getResult());
        activity.getFragmentManager().executePendingTransactions();
        assertNull(activity.getFragmentManager().findFragmentByTag("ble"));
    }

    /**
     * Attaches a new untagged fragment to the same activity, answers its request with the given
     * grants and returns getResult. With no grants it answers with empty arrays, as the system
     * does for an interrupted request.
     */
    private static int answer(Activity activity, int... grants)
    {
        BluetoothPermissions fragment = new BluetoothPermissions();
        activity.getFragmentManager().beginTransaction().add(fragment, null).commitNow();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        fragment.onRequestPermissionsResult(request.requestCode, grants.length == 0 ? new String[0] : permissions, grants);
        return fragment.getResult();
    }

    @Test
    public void aRefusedOrInterruptedRequestIsDenied()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int granted = PackageManager.PERMISSION_GRANTED, refused = PackageManager.PERMISSION_DENIED;
        // One refusal among four denies the whole request, and an empty answer denies it too.
        assertEquals(0, answer(activity, granted, granted, granted, refused));
        assertEquals(0, answer(activity));
        // Android 11 has no Bluetooth permissions to grant and refuses them
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try
        {
            // Here the two location grants are enough, so two refused Bluetooth permissions still
            // give 1.
            assertEquals(1, answer(activity, granted, granted, refused, refused));
        }
        finally
        {
            // finally sets SDK_INT even when the assertion fails, because the static field would
            // otherwise stay at R for later tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }
}
