/*
 * Robolectric tests of the firmware upgrade path, run against a MockWebServer on the test port and
 * a standin Robot that advertises over Bluetooth. newest(v) queues the server's version reply. The
 * app is then connected through TestSupport.openMain, and the robot reports its version. If the
 * server's version is higher, the ROM must be downloaded and handed to the robot in chunks until
 * the status text reads completed. An equal version must lead to one request, no new frames and no
 * download folder. The last test checks the byte layout of a frame built by
 * BluetoothUtils.getBluData.
 */
package com.calnerel.robot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.calnerel.robot.ui.MainActivity;
import com.calnerel.robot.utils.BluetoothUtils;
import com.calnerel.robot.utils.Constant;
import com.calnerel.robot.utils.MAVLinkCRC;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import standin.Robot;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private final MockWebServer server = new MockWebServer();
    private Robot robot;

    @Before
    public void setUp() throws Exception {
        // Bound to the port of robot.base_url, so the app's requests reach this server.
        server.start(InetAddress.getLoopbackAddress(), TestSupport.serverPort());
        TestSupport.phone(true);
        // The robot advertises before openMain runs, so the scan screen has a row to tap.
        robot = new Robot("Robot", "AA:BB:CC:DD:EE:02").advertise(-50);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void newest(int version) {
        // The url points back at this server, so the download is served by the next queued reply.
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{\"version\":" + version
                + ",\"url\":\"" + server.url("/rom/robot.bin") + "\"}}"));
    }

    @Test
    public void aNewerRomIsDownloadedAndSentInChunksUntilCompleted() throws Exception {
        byte[] rom = new byte[70];
        // The fixed seed gives the same 70 ROM bytes on every run.
        new Random(7).nextBytes(rom);
        newest(124);
        server.enqueue(new MockResponse().setBody(new Buffer().write(rom)));
        MainActivity main = TestSupport.openMain();
        // As the equal-version test shows, sendVersion(1, 2, 3) matches version 123 here, so 124
        // counts as newer.
        robot.sendVersion(1, 2, 3);
        final TextView status = (TextView) main.findViewById(R.id.showOperationText);
        TestSupport.waitFor(() -> status.getText().toString().equals(main.getString(R.string.firmware_upgrade_completed)));
        assertEquals("[0, 1, 2]", robot.romChunks.keySet().toString());
        // 70 bytes in chunks 0 to 2 with 6 bytes in the last one fits two full chunks of 32 bytes:
        // 32 + 32 + 6 = 70.
        assertEquals(6, robot.romChunks.get(2).length);
        assertArrayEquals(rom, robot.rom());
        robot.send((byte) 0x05);
        // Moving the main clock on one second lets any delayed or repeated frame go out before the
        // count, so exactly one frame with second byte 0xC9 must have been sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, robot.frames.stream().filter(frame -> frame[1] == (byte) 0xC9).count());
        // The first recorded request is the version query; it is dropped so that the next one can
        // be checked as the ROM download.
        server.takeRequest();
        assertEquals("/rom/robot.bin", server.takeRequest().getPath());
    }

    @Test
    public void anEqualVersionDownloadsNothing() throws Exception {
        newest(123);
        MainActivity main = TestSupport.openMain();
        int frames = robot.frames.size();
        robot.sendVersion(1, 2, 3);
        // After the version query arrives, the sleep and the idle give any follow-up request or
        // frame time to appear before the counts are compared.
        TestSupport.waitFor(() -> server.getRequestCount() == 1);
        Thread.sleep(300);
        TestSupport.idle();
        assertEquals(1, server.getRequestCount());
        assertEquals(frames, robot.frames.size());
        assertFalse(new File(Environment.getExternalStorageDirectory(), Constant.APP_PATH).exists());
    }

    @Test
    public void aBodyFrameCarriesItsBodyAfterTheHeaderChecksum() {
        // The body 01 02 03 comes last, right after the byte the test name calls the header
        // checksum (10 here); before it stand 3C, the 0xCD command, 04 and 03, which equals the
        // body length.
        assertEquals("3C CD 04 03 10 01 02 03", MAVLinkCRC.bytesToHexString(BluetoothUtils.getBluData((byte) 0xCD, new byte[]{1, 2, 3})));
    }
}
