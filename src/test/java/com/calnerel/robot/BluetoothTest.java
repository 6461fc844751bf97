/*
 * Checks the Bluetooth path from scanning to driving. It covers one row per robot in the scan
 * list, a tap that connects and opens MainActivity, the exact frame each drive button writes, a
 * rescan after the scan timeout, and the toast for writing with no connection. setUp prepares the
 * phone with Bluetooth on and a Robot that advertises twice, and the tests compare the frames the
 * Robot records as hex strings.
 */
package com.calnerel.robot;

import static com.calnerel.robot.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.calnerel.robot.ui.MainActivity;
import com.calnerel.robot.ui.ScanDeviceActivity;
import com.calnerel.robot.utils.BluetoothUtils;
import com.calnerel.robot.utils.MAVLinkCRC;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Robot;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    private Robot robot;

    @Before
    public void setUp() {
        TestSupport.phone(true);
        // Two advertisements come from one MAC, and the scan test expects them to fold into a
        // single row.
        robot = new Robot("Robot", "AA:BB:CC:DD:EE:01").advertise(-50).advertise(-60);
    }

    private String lastFrame() {
        // Hex of the newest frame the robot received, such as "3C 02 01 00 3F".
        return MAVLinkCRC.bytesToHexString(robot.frames.get(robot.frames.size() - 1));
    }

    @Test
    public void aScanListsTheRobotOnceAndATapConnectsSavesItAndOpensMain() {
        ScanDeviceActivity scan = TestSupport.connect();
        ListView list = (ListView) scan.findViewById(R.id.mListView);
        // One row despite two advertisements.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(BluetoothUtils.isConnected(scan));
        assertEquals(robot.mac, BluetoothUtils.getConnectedDevice(scan).getMac());
        assertEquals(MainActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDriveButtonWritesItsFrame() {
        MainActivity main = TestSupport.openMain();
        main.findViewById(R.id.up).performClick();
        idle();
        assertEquals("3C 02 01 00 3F", lastFrame());
    }

    @Test
    public void leftAndRightSendOnReleaseOnly() {
        MainActivity main = TestSupport.openMain();
        int before = robot.frames.size();
        View left = main.findViewById(R.id.left);
        touch(left, MotionEvent.ACTION_DOWN);
        // Pressing left writes nothing; the frame comes only on release.
        assertEquals(before, robot.frames.size());
        touch(left, MotionEvent.ACTION_UP);
        assertEquals("3C 04 01 00 41", lastFrame());
        touch(main.findViewById(R.id.right), MotionEvent.ACTION_UP);
        assertEquals("3C 05 01 00 42", lastFrame());
    }

    static void touch(View view, int action) {
        // Builds a touch at (1, 1) with the current time, then idles so posted work runs before
        // frames are checked.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
        idle();
    }

    @Test
    public void aScanAfterTheTimeoutStartsAgain() {
        ScanDeviceActivity scan = Robolectric.buildActivity(ScanDeviceActivity.class).setup().get();
        // Idling 31 seconds passes the scan timeout before the scan image is tapped again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        scan.findViewById(R.id.scan_image).performClick();
        idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.start_scan_device), ShadowToast.getTextOfLatestToast());
        // The new scan finds the same robot again.
        assertEquals(1, ((ListView) scan.findViewById(R.id.mListView)).getAdapter().getCount());
    }

    @Test
    public void aWriteWithNoConnectedDeviceToastsSendDataFailed() {
        // There is no TestSupport.connect here, so no device is connected when OK is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ok).performClick();
        idle();
        assertEquals(main.getString(R.string.send_data_failed), ShadowToast.getTextOfLatestToast());
    }
}
