package net.raltevo.mobile.production.mtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;

import java.util.Map;

import net.raltevo.mobile.CoreJobTestBase;
import net.raltevo.mobile.production.MainActivity;
import net.raltevo.mobile.production.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Issue 7 jobs 1-5: output registration (MachineCenterTaskLotOperationsActivity) and its rejects,
 * SSCC, posted operations and byproducts, reached from the task screen as the app reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OutputJobsTest extends CoreJobTestBase {

    @Test
    public void job1_registerOutputPostsTheQuantities() {
        MachineCenterTaskLotOperationsActivity lops = register(openTask("anna"), R.id.registerOperationsButton);
        type(lops, R.id.etOperationQuantity, "5");
        lops.findViewById(R.id.continueButton).performClick();
        idleUntil(lops::isFinishing);
        assertEquals(45.0, row("productionTasks", 1).get("producedQty"));
        assertEquals(55.0, row("productionTasks", 1).get("remainingQty"));
    }

    // ------------------------------------------------------------------------------ helpers

    /** Logs in, opens the task list from the main menu and the screen of the task it opens. */
    MachineCenterTaskActivity openTask(String user) {
        login(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> main.findViewById(R.id.productionTasks).isEnabled());
        main.findViewById(R.id.productionTasks).performClick();
        MachineCenterTaskListActivity list = opens(main, MachineCenterTaskListActivity.class);
        MachineCenterTaskActivity screen = opens(list, MachineCenterTaskActivity.class);
        idleUntil(() -> screen.taskData != null && screen.listView != null && screen.findViewById(R.id.taskFinishButton).isEnabled());
        return screen;
    }

    /** Taps a button of the task screen that opens output registration; waits for its rows. */
    MachineCenterTaskLotOperationsActivity register(MachineCenterTaskActivity screen, int button) {
        screen.findViewById(button).performClick();
        MachineCenterTaskLotOperationsActivity lops = opens(screen, MachineCenterTaskLotOperationsActivity.class);
        idleUntil(() -> lops.adapter != null && laidOut(lops) && lops.findViewById(R.id.etOperationQuantity) != null);
        return lops;
    }

    /** Lays the screen out (Robolectric draws no frames by itself). */
    static boolean laidOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 6000);
        return true;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    Map<String, Object> row(String table, Object id) {
        synchronized (backend.store) {
            return backend.store.byId(table, id);
        }
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }
}
