/*
 * Drives the login screen under Robolectric against the backend that the base class provides. Each
 * test opens the launcher and waits until its login button is enabled. It then taps the button and
 * feeds a scanned username, and checks which screen the app starts next, which dialog it shows, or
 * which user it stores. The expected outcomes follow from the backend's data: ben has no started
 * work day, anna has one, and nobody is unknown. openLogin must come before scanUsername, because
 * the button can only be tapped once the update check has answered.
 */
package net.raltevo.mobile.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import net.raltevo.mobile.CoreJobTestBase;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.production.MainActivity;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.employee.StartWorkDayActivity;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The login job: the launcher screen, a scanned username, the stand-in's answer. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest extends CoreJobTestBase {

    @Test
    public void userWhoseWorkDayIsNotStartedReachesStartWorkDay() {
        LoginActivity login = openLogin();
        scanUsername(login, "ben");
        // The login answer decides the next screen: a user without a started work day is sent to
        // StartWorkDayActivity, and the logged-in user's full name is then readable through
        // ApplicationUtils.
        assertEquals(StartWorkDayActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("Ben Novak", ApplicationUtils.getSecUser().fullName);
    }

    @Test
    public void userWhoseWorkDayIsStartedReachesMain() {
        LoginActivity login = openLogin();
        scanUsername(login, "anna");
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void unknownUserSeesTheRefusalAndCanTryAgain() {
        LoginActivity login = openLogin();
        scanUsername(login, "nobody");
        // The refusal arrives asynchronously, so the looper is run until a dialog exists before
        // its message is read.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("User \"nobody\" not found", shadowOf(dialog).getMessage().toString());
        // After a refusal the button must be usable again and no screen may have been started, so
        // the user can scan once more.
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void anUnreadableLoginAnswerLetsTheUserTryAgain() {
        LoginActivity login = openLogin();
        // A plain-text body is not JSON, so the login answer for this route cannot be read.
        backend.on("/api/mfg/mfg-android/login", c -> new MockResponse().setBody("Service unavailable"));
        scanUsername(login, "anna");
        // the version check's answer enables the button too, so the spinner is waited for
        idleUntil(() -> !login.loadingSpinner.isLoading());
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());

        // a 500 status in the body without a title is shown as a wrong answer
        backend.on("/api/mfg/mfg-android/login", c -> new MockResponse().setBody("{\"HTTP_RESPONSE_STATUS\":500}"));
        // The scan is passed to dialogMessage, and the dialog's text must be the app's
        // wrong_response_type string rather than anything taken from the body.
        assertEquals(login.getString(R.string.wrong_response_type), dialogMessage(() -> scanUsername(login, "anna")));
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
        // A second failed answer must also leave the spinner stopped, so both the button and the
        // spinner are ready for another attempt.
        assertFalse(login.loadingSpinner.isLoading());
    }

    @Test
    public void aCallWithAnExpiredSessionLeadsBackToLoginWithItsMessage() {
        login("anna");
        // Closing anna's session on the backend by her stored token makes the next call that
        // MainActivity makes count as expired.
        backend.closeSession(ApplicationUtils.getDefaultSharedPreferences().getString("sessionToken", null));
        Robolectric.buildActivity(MainActivity.class).setup();
        // The refused call makes the app start LoginActivity, and that intent is taken from the
        // activities the app started.
        Intent intent = startedFromApp();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // LoginActivity is built from that very intent, and building it brings up the
        // session_expired message in a dialog.
        String message = dialogMessage(() -> Robolectric.buildActivity(LoginActivity.class, intent).setup());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.session_expired), message);
    }

    /** The launcher, once its update check has answered (the login button is enabled again). */
    private LoginActivity openLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Setup alone is not enough: the button stays disabled until the update check answers, so
        // the looper is idled until the button is enabled.
        idleUntil(() -> login.findViewById(R.id.loginButton).isEnabled());
        return login;
    }

    /** Taps login, types the username into the scanner screen and hands its result back. */
    private void scanUsername(LoginActivity login, String username) {
        login.findViewById(R.id.loginButton).performClick();
        scan(login, username);
    }
}
