/*
 * Runs the whole app under Robolectric from StartActivity onward and records each screen as
 * printed text and as a PNG under target. It writes a random 100-byte ROM, starts a RobotServer on
 * it with version 124, and passes the server's address through a system property. It then prepares
 * the phone and an advertising robot, follows each started activity with next and records it with
 * show. The optional tap connects to a listed robot, waits for the upgrade notice and reports
 * whether the robot received exactly the server's ROM.
 */
package com.calnerel.robot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import standin.Robot;
import standin.RobotServer;

/**
 * The start (README): runs the app on Robolectric as a phone would, Bluetooth on and permissions
 * granted, with the robot and the server stand-ins, and shows the screen that follows StartActivity.
 * With -Drobot.tap=N it taps row N there and shows MainActivity after the robot's firmware upgrade.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        File rom = new File("target/robot-rom.bin");
        byte[] bytes = new byte[100];
        // Random content means a match with robot.rom() can only come from the bytes served here.
        new Random().nextBytes(bytes);
        Files.write(rom.toPath(), bytes);
        RobotServer server = new RobotServer(0, rom, 124, new File("target/feedback"));
        System.setProperty("robot.base_url", server.url());
        TestSupport.phone(true);
        Robot robot = new Robot("Robot", "AA:BB:CC:DD:EE:10").advertise(-45);
        // Records the start screen first, then the screen it opens.
        Activity screen = Robolectric.buildActivity(com.calnerel.robot.ui.StartActivity.class).setup().get();
        show(screen);
        screen = next(screen);
        show(screen);
        if (System.getProperty("robot.tap") != null) {
            // The robot.tap property gives the index of the list row to tap.
            shadowOf((ListView) screen.findViewById(R.id.mListView)).performItemClick(Integer.parseInt(System.getProperty("robot.tap")));
            screen = next(screen);
            robot.sendVersion(1, 2, 3);
            TextView status = (TextView) screen.findViewById(R.id.showOperationText);
            // Waits until the status text shows the upgrade-completed string.
            TestSupport.waitFor(() -> status.getText().toString().equals(status.getContext().getString(R.string.firmware_upgrade_completed)));
            System.out.println("The robot holds the server's ROM: " + java.util.Arrays.equals(bytes, robot.rom()));
            show(screen);
        }
        server.stop();
    }

    /** Opens the activity that this one started, as the system would. */
    private static Activity next(Activity activity) throws Exception {
        // Idling one second of main-looper time lets the activity's delayed start run before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The next activity is built from the same intent, so any extras reach it as they would on
        // a phone.
        Activity next = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return next;
    }

    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        StringBuilder text = new StringBuilder();
        texts(activity.getWindow().getDecorView(), text);
        System.out.println("Screen: " + name + "\n" + text);
        View decor = activity.getWindow().getDecorView();
        // Draws the decor view at its laid-out size. The file is named after the activity class,
        // so a rerun overwrites it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/" + name + ".png");
    }

    private static void texts(View view, StringBuilder text) {
        // Walks depth-first through every child view and lists only visible TextViews that hold
        // text.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
