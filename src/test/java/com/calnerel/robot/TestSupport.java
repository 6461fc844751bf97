package com.calnerel.robot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.ListView;

import com.calnerel.robot.ui.MainActivity;
import com.calnerel.robot.ui.ScanDeviceActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests share: a phone with permissions and Bluetooth, and one server port for Constant. */
class TestSupport {

    static void phone(boolean bluetoothOn) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the scan screen and taps its first row, as a user would. */
    static ScanDeviceActivity connect() {
        ScanDeviceActivity scan = Robolectric.buildActivity(ScanDeviceActivity.class).setup().get();
        idle();
        shadowOf((ListView) scan.findViewById(R.id.mListView)).performItemClick(0);
        idle();
        return scan;
    }

    /** Connects through the scan screen and opens the MainActivity that it starts. */
    static MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(connect()).getNextStartedActivity()).setup().get();
        idle();
        return main;
    }

    /** The port of robot.base_url, which the build points at a free port on this machine. */
    static int serverPort() {
        String url = System.getProperty("robot.base_url");
        return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
    }

    /** Runs the main looper, its clock moving on, until the condition holds or 10 s pass. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
