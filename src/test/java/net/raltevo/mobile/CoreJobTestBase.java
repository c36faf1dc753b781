package net.raltevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import net.raltevo.mobile.net.gkt.scanner.HardwareScannerActivity;
import net.raltevo.mobile.production.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Screen steps shared by the tests of the start jobs (issue 5). */
public abstract class CoreJobTestBase extends BackendTestBase {

    /** Waits for the screen that the activity starts, checks its class and brings it up with the intent. */
    protected <T extends Activity> T opens(Activity from, Class<T> screen) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next activity started from the application context (cleared starts, the installer). */
    protected Intent startedFromApp() {
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Answers the scan the activity just asked for, typed into the hardware scanner screen. */
    protected void scan(Activity activity, String text) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(HardwareScannerActivity.class.getName(), request.intent.getComponent().getClassName());
        HardwareScannerActivity scanner = Robolectric.buildActivity(HardwareScannerActivity.class, request.intent).setup().get();
        ((EditText) scanner.findViewById(R.id.hardware_scanner_input)).setText(text);
        scanner.findViewById(R.id.hardware_scanner_ok).performClick();
        shadowOf(activity).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** The message of the next dialog shown (one not shown before this call). */
    protected String dialogMessage(Runnable action) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before);
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
