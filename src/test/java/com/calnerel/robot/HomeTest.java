/*
 * Exercises the three tabs of HomeActivity: drive frames and upgrade notices on the control tab,
 * the help text, and the feedback form with its date picker, photo grid and submission. Each test
 * gets a fresh MockWebServer, a phone with Bluetooth on and a new HomeActivity. The tab helper
 * switches tabs and returns the fragment's view, pick drives the add cell and the gallery result,
 * and photo makes small PNG files to pick.
 */
package com.calnerel.robot;

import static com.calnerel.robot.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calnerel.robot.ui.HomeActivity;
import com.calnerel.robot.utils.MAVLinkCRC;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import standin.Robot;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final MockWebServer server = new MockWebServer();
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // Listens only on the loopback address, at the port TestSupport supplies.
        server.start(InetAddress.getLoopbackAddress(), TestSupport.serverPort());
        TestSupport.phone(true);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private View tab(int index) {
        ((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        idle();
        // The tags must match those given to the tabs in HomeActivity: index 0 is control, 1 is
        // help and 2 is feedback.
        return home.getSupportFragmentManager().findFragmentByTag(new String[]{"control", "help", "feedback"}[index]).getView();
    }

    @Test
    public void eachTabOpensItsScreenAndHelpShowsItsText() {
        assertNotNull(tab(0).findViewById(R.id.up));
        String help = ((TextView) tab(1).findViewById(R.id.question_text)).getText().toString();
        // Checks that the help markup is rendered, so the literal <b> tag must not appear.
        assertTrue(help.startsWith("Connecting"));
        assertFalse(help.contains("<b>"));
        assertNotNull(tab(2).findViewById(R.id.submit_button));
    }

    private String pickDate(View feedback) {
        TextView button = (TextView) feedback.findViewById(R.id.datePickerBtn);
        // Opens the date dialog, then accepts it without changing the date, so the button shows
        // the preset date.
        button.performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return button.getText().toString();
    }

    @Test
    public void aPickedDateShowsAsYearMonthDay() {
        // The accepted date shows as year-month-day, here 2019-01-01.
        assertEquals("2019-01-01", pickDate(tab(2)));
    }

    /** Taps the add cell, then album, and answers the gallery with these files. */
    private RecyclerView pick(View feedback, Uri... uris) {
        RecyclerView grid = (RecyclerView) feedback.findViewById(R.id.recycler);
        // The add cell is the last child of the grid.
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        idle();
        // The add cell opens a popup, and its album entry starts the gallery request.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_album).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // ClipData starts with the first Uri and the rest are added after it, so uris must hold at
        // least one.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        // Delivers the gallery answer as if the picker had returned these files.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, data);
        idle();
        return grid;
    }

    private Uri photo(String name) throws Exception {
        File file = new File(home.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4 by 4 PNG is enough for the grid to decode.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void aGalleryResultFillsTheGridAndTheAddCellGoesAtFivePicks() throws Exception {
        View feedback = tab(2);
        Uri photo = photo("a.png");
        // One photo gives two cells: the photo and the add cell.
        assertEquals(2, pick(feedback, photo).getAdapter().getItemCount());
        // Five more picks reach the limit, leaving five cells and no add cell.
        assertEquals(5, pick(feedback, photo, photo, photo, photo, photo).getAdapter().getItemCount());
    }

    @Test
    public void submitSendsTheDateAndFilesOnReleaseAndToastsTheAnswer() throws Exception {
        // Answers are served in order: the first submit gets code 0 and the second gets code -1.
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        server.enqueue(new MockResponse().setBody("{\"code\":-1}"));
        View feedback = tab(2);
        pickDate(feedback);
        Uri photo = photo("photo.png");
        pick(feedback, photo);
        View submit = feedback.findViewById(R.id.submit_button);
        // A press alone sends nothing; the request goes out on release.
        BluetoothTest.touch(submit, MotionEvent.ACTION_DOWN);
        BluetoothTest.touch(submit, MotionEvent.ACTION_UP);
        TestSupport.waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        RecordedRequest request = server.takeRequest();
        assertEquals("/submit/feedback", request.getPath());
        // ISO-8859-1 maps each byte to one char, so the raw PNG bytes can be searched for in the
        // multipart body.
        String body = request.getBody().readString(StandardCharsets.ISO_8859_1);
        String png = new String(Files.readAllBytes(new File(photo.getPath()).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(body.contains("2019-01-01") && body.contains("filename=\"photo.png\"") && body.contains(png));
        // Exactly one request so far shows that the press did not submit.
        assertEquals(1, server.getRequestCount());

        // A second release gets code -1 and must show the send-failed toast.
        BluetoothTest.touch(submit, MotionEvent.ACTION_UP);
        TestSupport.waitFor(() -> home.getString(R.string.send_data_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void releaseAfterPressOnLeftSendsTheStopFrame() {
        // The robot is created before connect so that the scan can find it.
        Robot robot = new Robot("Robot", "AA:BB:CC:DD:EE:03").advertise(-50);
        TestSupport.connect();
        // HomeActivity is rebuilt after connect; the one from setUp was created before any
        // connection.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View left = tab(0).findViewById(R.id.left);
        BluetoothTest.touch(left, MotionEvent.ACTION_DOWN);
        // Unlike MainActivity, the control tab writes the left frame on press, and release then
        // writes a different frame.
        assertEquals("3C 04 01 00 41", MAVLinkCRC.bytesToHexString(robot.frames.get(robot.frames.size() - 1)));
        BluetoothTest.touch(left, MotionEvent.ACTION_UP);
        assertEquals("3C 0A 01 00 47", MAVLinkCRC.bytesToHexString(robot.frames.get(robot.frames.size() - 1)));
    }

    @Test
    public void theControlTabShowsTheRobotsUpgradeNotices() {
        Robot robot = new Robot("Robot", "AA:BB:CC:DD:EE:04").advertise(-50);
        TestSupport.connect();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView status = (TextView) tab(0).findViewById(R.id.showOperationText);
        // A single byte from the robot should put the upgrade-completed text in the status line.
        robot.send((byte) 0xCC);
        idle();
        assertEquals(home.getString(R.string.firmware_upgrade_completed), status.getText().toString());
    }
}
