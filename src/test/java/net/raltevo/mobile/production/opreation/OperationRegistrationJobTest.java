/*
 * Opens operation registration from the main menu and checks what its buttons and scans write to
 * the stub backend's store. The open helper logs in and reaches the screen. For a user with no
 * open entry, it also takes away the lot scan the screen starts at once, so the tests can answer
 * that scan with scan(...). Each test then works through the screen's enabled buttons and reads
 * back task and entry rows.
 */
package net.raltevo.mobile.production.opreation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.Map;

import net.raltevo.mobile.CoreJobTestBase;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.net.gkt.scanner.HardwareScannerActivity;
import net.raltevo.mobile.production.MainActivity;
import net.raltevo.mobile.production.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Issue 7 job 6: operation registration from the main menu (OperationRegistrationActivity) on the
 * device's machine center MC-01 (MC-02 for Carl).
 */
@RunWith(RobolectricTestRunner.class)
public class OperationRegistrationJobTest extends CoreJobTestBase {

    /**
     * This user already has an open entry, so the screen fills in its task, lot, quantity and
     * remaining time without a scan, and begin is disabled. Closing returns to the main menu and
     * finishes the screen.
     */
    @Test
    public void job6_openEntryIsShownAndCloseRegistersOneUnit() {
        OperationRegistrationActivity screen = open("anna");
        idleUntil(() -> text(screen, R.id.tvMachineCenterTaskValue).equals("T-1001"));
        assertEquals("L-2001", text(screen, R.id.tvLotNoValue));
        assertEquals("1 (PCS)", text(screen, R.id.tvQuantityValue));
        assertFalse(text(screen, R.id.tvRemainingTimeValue).isEmpty());
        assertFalse(screen.findViewById(R.id.createEmployeeEntry).isEnabled());
        screen.findViewById(R.id.closeEmployeeEntry).performClick();
        opens(screen, MainActivity.class);
        assertTrue(screen.isFinishing());
        // Destroying the screen must leave no message 0 pending on its handler, so the timer stops
        // with the activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
        assertFalse(screen.handler.hasMessages(0));
        // The close is read back as a produced quantity of 41 on the lot's production task, with
        // the entry closed.
        assertEquals(41.0, row("productionTasks", 1).get("producedQty"));
        assertEquals(false, row("machineCenterTaskEmployees", 1).get("open"));
    }

    /**
     * The scanned lot has two tasks to pick from. After beginning on the first, postponing closes
     * every entry on task 1, and there are exactly two such entries.
     */
    @Test
    public void beginOpensAnEntryOnTheChosenTaskAndPostponeClosesAllEntries() {
        OperationRegistrationActivity screen = open("ben");
        scan(screen, "L-2001");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, select.getListView().getAdapter().getCount());
        shadowOf(select).clickOnItem(0);
        idleUntil(() -> text(screen, R.id.tvMachineCenterTaskValue).equals("T-1001"));
        assertTrue(screen.findViewById(R.id.createEmployeeEntry).isEnabled());
        screen.findViewById(R.id.createEmployeeEntry).performClick();
        idleUntil(() -> screen.findViewById(R.id.postponeEmployeeEntry).isEnabled());
        screen.findViewById(R.id.postponeEmployeeEntry).performClick();
        opens(screen, MainActivity.class);
        for (Map<String, Object> entry : backend.store.where("machineCenterTaskEmployees", "machineCenterTaskId", 1)) {
            assertEquals(false, entry.get("open"));
        }
        assertEquals(2, backend.store.where("machineCenterTaskEmployees", "machineCenterTaskId", 1).size());
    }

    @Test
    public void beginExecutesAScheduledTask() {
        // The device is switched to MC-02 before the login so the scan finds that machine center's
        // scheduled task T-1008.
        ApplicationUtils.getDefaultSharedPreferences().edit().putString("machine_center_preference", "MC-02").commit();
        OperationRegistrationActivity screen = open("carl");
        scan(screen, "L-2001");
        idleUntil(() -> text(screen, R.id.tvMachineCenterTaskValue).equals("T-1008"));
        screen.findViewById(R.id.createEmployeeEntry).performClick();
        idleUntil(() -> screen.findViewById(R.id.closeEmployeeEntry).isEnabled());
        // Beginning on a scheduled task puts it in EXECUTING, and closing only becomes enabled
        // once the entry is open.
        assertEquals("EXECUTING", row("machineCenterTasks", 8).get("status"));
    }

    @Test
    public void aWrongScanOrALotWithoutExecutableOperationShowsItsMessage() {
        OperationRegistrationActivity screen = open("ben");
        // A scan that is not a lot number gets its own message. After a fresh scan request, a real
        // lot with no executable operation gets a different message.
        assertEquals(screen.getString(R.string.wrong_lot_no), dialogMessage(() -> scan(screen, "91")));
        screen.findViewById(R.id.ivScanLot).performClick();
        assertEquals(screen.getString(R.string.error_production_lot_does_not_have_executable_operations),
                dialogMessage(() -> scan(screen, "L-2003")));
    }

    // ------------------------------------------------------------------------------ helpers

    /** Logs in and opens operation registration from the main menu. */
    OperationRegistrationActivity open(String user) {
        login(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.operationRegistration).performClick();
        OperationRegistrationActivity screen = opens(main, OperationRegistrationActivity.class);
        if (!user.equals("anna")) {
            // with no open entry the screen asks for a lot scan at once (answered by scan(...))
            // (the main menu's start of this screen is on the same list: wait for the scanner's)
            idleUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null && HardwareScannerActivity.class.getName()
                    .equals(shadowOf(screen).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
            shadowOf(screen).getNextStartedActivity();
        }
        return screen;
    }

    static String text(OperationRegistrationActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
