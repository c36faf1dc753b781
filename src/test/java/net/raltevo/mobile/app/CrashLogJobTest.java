/*
 * Checks the crash handler that LoginActivity installs. A recording handler is set as the default
 * first, so the custom handler can take it over and pass each exception on to it. The test then
 * calls the handler directly. It waits for the asynchronous post, then checks that the same
 * exception was passed on and that the backend got a systemLogs row.
 */
package net.raltevo.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import net.raltevo.mobile.CoreJobTestBase;
import net.raltevo.mobile.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Crash log: the handler the login screen installs posts an uncaught exception to the system log. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogJobTest extends CoreJobTestBase {

    @Test
    public void anUncaughtExceptionIsPostedToTheSystemLog() {
        Throwable[] passedOn = new Throwable[1];
        // This must be set before the activity is built, because the handler LoginActivity
        // installs is expected to forward to whatever default it finds.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        Robolectric.buildActivity(LoginActivity.class).setup();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CustomExceptionHandler);

        IllegalStateException crash = new IllegalStateException("boom on the login screen");
        // Calling the handler directly, instead of throwing, reports the crash without ending the
        // test thread.
        handler.uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, passedOn[0]);
        idleUntil(() -> !backend.store.table("systemLogs").isEmpty());
        Map<String, Object> log = backend.store.first("systemLogs");
        assertEquals("ERROR", log.get("logType"));
        assertEquals("Android Crash Error", log.get("key"));
        assertEquals("boom on the login screen", log.get("message"));
        // The exception is created in this test, so its stack trace names this class.
        assertTrue(((String) log.get("stackTrace")).contains("CrashLogJobTest"));
        assertEquals("2.7.38", ((Map<?, ?>) log.get("data")).get("APP_VERSION"));
    }
}
