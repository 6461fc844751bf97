/*
 * Covers StartActivity's launch paths. With Bluetooth on, it shows the version and moves to the
 * scan screen; with Bluetooth off, it asks for Bluetooth and checks again when the request
 * returns. A refused permission shows a toast and keeps the screen open. Each test idles the main
 * looper for one second so delayed work runs before starts and toasts are checked.
 */
package com.calnerel.robot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.calnerel.robot.ui.ScanDeviceActivity;
import com.calnerel.robot.ui.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void withBluetoothOnItShowsTheVersionAndGoesOnToTheScanScreen() {
        TestSupport.phone(true);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The version name must appear as v1.0.
        assertEquals("v1.0", ((TextView) activity.findViewById(R.id.versionName)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanDeviceActivity.class.getName(), next.getComponent().getClassName());
        // The start screen closes itself once it hands over.
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void withBluetoothOffItAsksToTurnItOnAndChecksAgainOnReturn() {
        TestSupport.phone(false);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Bluetooth is turned on before the result is delivered, so the check that follows finds
        // it enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ScanDeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedPermissionToastsPermissionFailure() {
        // Only Bluetooth is enabled here, without TestSupport.phone, and the first request for a
        // result is then read as the permission request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The answer denies the first requested permission and grants the second, in the order the
        // request named them.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.permission_failure), ShadowToast.getTextOfLatestToast());
        // After a refusal the activity stays open.
        assertEquals(false, activity.isFinishing());
    }
}
