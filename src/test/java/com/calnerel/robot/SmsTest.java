/*
 * Two Robolectric tests of the SMS login calls in SMSUtils. The first starts a RobotServer on the
 * test port and captures standard output to read the six-digit code printed for the number. It
 * waits until a session id is stored, then expects a wrong code to be refused with a non-zero
 * result and the printed code to be accepted with zero. The second test serves two canned replies
 * from a MockWebServer, only the second with a Set-Cookie header. It checks that this bare cookie
 * becomes the stored session id and that no thread died with an uncaught exception.
 */
package com.calnerel.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.calnerel.robot.base.AppManager;
import com.calnerel.robot.ui.StartActivity;
import com.calnerel.robot.utils.SMSUtils;
import com.calnerel.robot.utils.SharedManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import standin.RobotServer;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    @Test
    public void thePrintedCodeLogsInAndAWrongOneDoesNot() throws Exception {
        RobotServer server = new RobotServer(TestSupport.serverPort(), new File("pom.xml"), 1, new File("target/feedback"));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush puts each printed line in the buffer at once; the finally block puts the old
        // stream back so later tests print normally.
        System.setOut(new PrintStream(printed, true));
        try {
            TestSupport.phone(true);
            Robolectric.buildActivity(StartActivity.class).setup();
            SMSUtils.getVerificationCode("13800000000");
            // The session id reads as "0" while unset, so the wait ends once any other value is
            // stored; waitFor runs the main looper while it polls.
            TestSupport.waitFor(() -> !"0".equals(SharedManager.getSharedPreferences(AppManager.getAppManager().currentActivity(), "sessionid", "0")));
            Matcher sms = Pattern.compile("SMS to 13800000000: (\\d{6})").matcher(printed.toString());
            // The result of find() is not checked: if no such line was printed, group(1) throws
            // IllegalStateException and the test fails there.
            sms.find();
            String code = sms.group(1);
            // The wrong code is 000000, or 111111 when the printed code happens to be 000000, so
            // it never equals the real one: printed 482913 gives 000000.
            assertNotEquals(0, SMSUtils.loginVerificationCode("13800000000", code.equals("000000") ? "111111" : "000000"));
            assertEquals(0, SMSUtils.loginVerificationCode("13800000000", code));
        } finally {
            System.setOut(out);
            server.stop();
        }
    }

    @Test
    public void aCookieWithoutAttributesIsKeptAndAReplyWithoutOneCrashesNothing() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        // The first reply carries no cookie; the second carries one with only a name and value,
        // without attributes such as Path or Expires.
        server.enqueue(new MockResponse().setBody("{\"code\":0}").addHeader("Set-Cookie", "SESSION=abc"));
        server.start(InetAddress.getLoopbackAddress(), TestSupport.serverPort());
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions that end any thread are collected here instead of being lost, and the old
        // handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            TestSupport.phone(true);
            Robolectric.buildActivity(StartActivity.class).setup();
            SMSUtils.getVerificationCode("13800000000");
            // This blocks until the first request reaches the server, so the cookieless reply is
            // used up before the second call is sent.
            server.takeRequest();
            SMSUtils.getVerificationCode("13800000000");
            TestSupport.waitFor(() -> "SESSION=abc".equals(SharedManager.getSharedPreferences(AppManager.getAppManager().currentActivity(), "sessionid", "0")));
            // An empty list prints as [], so a failure shows every collected crash in its message.
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
            server.shutdown();
        }
    }
}
