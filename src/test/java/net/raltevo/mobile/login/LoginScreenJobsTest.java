/*
 * Exercises the login screen's own jobs before anyone logs in, against the backend from
 * CoreJobTestBase. A left swipe on the logo opens a scan whose text sets the backend URL, work
 * center and machine center. A menu item shows the device id, a newer version on the backend leads
 * to a download and an install intent, and the exit button logs out and finishes the screen. The
 * asynchronous update check is tracked by counting RESPONSE lines for check-for-update in today's
 * log file. updateChecks is therefore read before an action that triggers a check and compared
 * with a later reading.
 */
package net.raltevo.mobile.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import net.raltevo.mobile.CoreJobTestBase;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DateUtils;
import net.raltevo.mobile.data.LogUtils;
import net.raltevo.mobile.production.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the login screen before anyone logs in: configure by scan, device id, update, exit. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenJobsTest extends CoreJobTestBase {

    @Test
    public void swipeOnTheLogoScansTheSettings() {
        LoginActivity login = openLogin();
        // Taking the count before the scan lets the test see later that saving new settings led to
        // a further update check.
        int checks = updateChecks();
        swipeLeft(login.findViewById(R.id.gkt_logo));
        // The scanned text is three fields joined by semicolons: backend URL, work center and
        // machine center. The URL is the test backend's own, so the check that follows still
        // reaches it.
        scan(login, backend.url() + ";WC-PACK;MC-03");

        SharedPreferences prefs = ApplicationUtils.getDefaultSharedPreferences();
        assertEquals(backend.url(), prefs.getString("backend_url_preference", null));
        assertEquals("WC-PACK", prefs.getString("work_center_preference", null));
        assertEquals("MC-03", prefs.getString("machine_center_preference", null));
        assertEquals("Settings updated", ShadowToast.getTextOfLatestToast());
        // A count above the earlier one proves that a new check was answered after the settings
        // changed.
        idleUntil(() -> updateChecks() > checks);
    }

    @Test
    public void aScanOfAnythingElseIsABadQrCode() {
        LoginActivity login = openLogin();
        // Each string breaks the three-field form: the first has two fields, the second four, and
        // the third an empty machine center after its trailing semicolon.
        for (String wrong : new String[]{"http://x;WC-ASM", "http://x;WC-ASM;MC-01;extra", "http://x;WC-ASM;"}) {
            swipeLeft(login.findViewById(R.id.gkt_logo));
            scan(login, wrong);
            assertEquals("Bad QR code", ShadowToast.getTextOfLatestToast());
        }
        // After the three refusals the stored machine center is expected to be MC-01.
        assertEquals("MC-01", ApplicationUtils.getDefaultSharedPreferences().getString("machine_center_preference", null));
    }

    @Test
    public void menuShowsTheDeviceId() {
        // The id is written to the secure settings before the screen is built, so the text of the
        // menu dialog is known in advance.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        LoginActivity login = openLogin();
        assertEquals("Your device id is a1b2c3d4",
                dialogMessage(() -> shadowOf(login).clickMenuItem(R.id.action_view_deviceId)));
    }

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // The first appUpdates record is edited in place before the activity is built, so the
        // startup update check sees version 2.7.39 and offers it.
        Map<String, Object> update = backend.store.first("appUpdates");
        update.put("version", "2.7.39");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("A new version is available. Install it now.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Tapping the positive button accepts the update; startedFromApp then returns the intent
        // that the app started after that.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent install = startedFromApp();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(ApplicationUtils.FILE_PROVIDER_AUTHORITY, install.getData().getAuthority());
        // The installer opens the file through the FileProvider URI, so read permission has to be
        // granted on the intent.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(login.getCacheDir(), "update.apk");
        // The cached update.apk must match, byte for byte, the Base64 content stored in the
        // backend record.
        assertArrayEquals(Base64.getDecoder().decode((String) update.get("apkBase64")), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void exitLogsOutAndCloses() {
        login("ben");
        String token = ApplicationUtils.getSessionToken();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        // As in openLogin, the exit button is pressed only after the startup update check has
        // answered.
        idleUntil(() -> updateChecks() > 0);
        login.findViewById(R.id.exitButton).performClick();

        assertTrue(login.isFinishing());
        // The stored token is already empty here, while the backend side of the logout is waited
        // for below.
        assertEquals("", ApplicationUtils.getSessionToken());
        // the stand-in closes the session: the old token is refused
        idleUntil(() -> statusWithToken(token) == 401);
        // the same version as the app's: no update prompt
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private LoginActivity openLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Readiness here is judged by an answered update check in the log rather than by the state
        // of the login button.
        idleUntil(() -> updateChecks() > 0);
        return login;
    }

    /** How many update checks the app got an answer to (each answer is a RESPONSE line of today's log). */
    private static int updateChecks() {
        String log = LogUtils.getLogFileContent(DateUtils.format(new Date(), "yyyy-MM-dd"));
        // The limit -1 keeps trailing empty pieces, so the number of pieces is always matches + 1.
        // For example, a log whose only matching line is its last splits into 2 pieces and gives
        // 1, and a log with no match gives 0.
        return log.split("\\[RESPONSE\\] [^\\n]*check-for-update", -1).length - 1;
    }

    private int statusWithToken(String token) {
        try {
            // A raw HTTP POST made outside the app sends the old token to the backend; the
            // response code is 401 once that session is closed.
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(backend.url() + "/api/mfg/mfg-android/is-working").openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("sessionToken", token);
            c.setDoOutput(true);
            c.getOutputStream().write("{}".getBytes());
            return c.getResponseCode();
        } catch (Exception e) {
            // Any I/O failure fails the test instead of being returned as a status.
            throw new AssertionError(e);
        }
    }

    /** A fling from right to left over the view, as a finger does it. */
    private static void swipeLeft(View view) {
        // All four events share the down time t and are 20 ms apart. Along a fixed y of 100, x
        // falls from 400 to 20, a leftward move of 380 pixels in 60 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 150, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 20, 100, 0));
    }
}
