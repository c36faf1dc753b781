/*
 * Covers a production task's components screen and the route components screen, both opened from
 * the task screen that openTask provides. For task components it checks the consumption and
 * packages shown, and an edit of the consumption and its effect on the store. It also checks the
 * choice of a replenishment SSCC, refusals of foreign or malformed scans, and read-only mode. For
 * route components it checks that a typed quantity creates a replacement, that zero or a refusal
 * keeps the screen open, and that append does nothing before the list loads. Values arrive
 * asynchronously, so componentRow rebuilds the first row until its packages are bound.
 */
package net.raltevo.mobile.production.component;

import static net.raltevo.mobile.production.JobsTestSupport.build;
import static net.raltevo.mobile.production.JobsTestSupport.newDialog;
import static net.raltevo.mobile.production.JobsTestSupport.newMessage;
import static net.raltevo.mobile.production.JobsTestSupport.rows;
import static net.raltevo.mobile.production.JobsTestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.Map;

import net.raltevo.mobile.production.JobsTestSupport;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.mtask.TaskScreenTestBase;
import net.raltevo.mobile.production.mtask.ToastViewShadow;
import net.raltevo.stub.backend.Backend;
import net.raltevo.stub.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Issue 6, jobs 13-14: a task's components (consumption, replenishment) and a route's component replacements. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", shadows = ToastViewShadow.class)
public class ComponentJobsTest extends TaskScreenTestBase {

    @Test
    public void taskComponentsShowPackagesEditAConsumptionAndReplenishFromAnSSCC() {
        MachineCenterTaskComponentListActivity screen = openTaskComponents();
        View row = componentRow(screen);
        assertTrue(text(row, R.id.tvComponentValue).contains("Oak board"));
        // Consumption is shown as consumed / planned in the consumption unit, CM.
        assertEquals("8000 / 20000 (CM)", text(row, R.id.tvConsumptionValue));
        assertEquals("376012340000000017  B-0101  12000", text(row, R.id.tvPackagesValue));

        // 150 m instead of 80 m, typed in cm: 70 m more come out of the package (120 m)
        row.findViewById(R.id.btEditConsumption).performClick();
        Intent edit = JobsTestSupport.nextStarted(this::idleUntil, MachineCenterTaskEditRegisteredComponentActivity.class);
        // compareTo is used because BigDecimal equals also compares scale. The coefficient 100
        // turns stored metres into displayed CM, so 80 m shows as 8000 and the package's 120 m as
        // 12000.
        assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) edit.getSerializableExtra("conversionCoefficient")));
        assertEquals("CM", edit.getStringExtra("consumptionUOMCode"));
        MachineCenterTaskEditRegisteredComponentActivity editor = build(MachineCenterTaskEditRegisteredComponentActivity.class, edit);
        ListView packages = editor.findViewById(R.id.lvPackageList);
        idleUntil(() -> packages.getAdapter() != null);
        View pack = packages.getAdapter().getView(0, null, packages);
        // Running the looper after getView lets values posted while the row was bound appear
        // before its texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("8000", text(pack, R.id.tvConsumedValue));
        // Remaining is planned minus consumed: 20000 - 8000 = 12000 CM.
        assertEquals("12000 (CM)", text(editor, R.id.tvRemainingConsumtionQuantityValue));
        ((EditText) pack.findViewById(R.id.etConsumptionValue)).setText("15000");
        // Idling lets the screen react to the new text before the state of the confirm button is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.findViewById(R.id.confirmConsumption).isEnabled());
        editor.findViewById(R.id.confirmConsumption).performClick();
        idleUntil(editor::isFinishing);
        assertEquals(150.0, Store.toDouble(backend.store.byId("productionConsumptions", 1).get("consumedQuantity")), 1e-9);
        // 15000 CM / 100 = 150 m consumed, and the package loses the extra 70 m, going from 120 to
        // 50.
        assertEquals(50.0, Store.toDouble(backend.store.byId("packages", 1).get("quantity")), 1e-9);

        // replenishment: the SSCCs holding the item outside the pick, and the packages of the chosen one
        row.findViewById(R.id.btSelectSSCC).performClick();
        // No dialog comes before this one, so null is passed as the previous dialog.
        AlertDialog ssccs = newDialog(this::idleUntil, null);
        assertEquals("376012340000000024", ssccs.getListView().getAdapter().getItem(0));
        // Two entries are offered; choosing the first SSCC must then show its batch and quantity
        // in the row.
        assertEquals(2, ssccs.getListView().getAdapter().getCount());
        shadowOf(ssccs).clickOnItem(0);
        // componentRow is called inside the wait, so the row is rebuilt on each pass until the new
        // package is bound.
        idleUntil(() -> text(componentRow(screen), R.id.tvPackagesValue).equals("376012340000000024  B-0102  10000"));
    }

    @Test
    public void aClearedOrUnreadableConsumptionCountsWithItsSavedAmount() {
        // The insert holds the store's monitor, so it cannot interleave with other code that
        // synchronizes on the store.
        synchronized (backend.store) {
            // A second consumption of 50 on package 2 gives the editor a second package row.
            backend.store.insert("productionConsumptions", Store.map("machineCenterTaskId", 1.0, "machineCenterTaskComponentId", 1.0,
                    "uomId", 6.0, "batchNo", "B-0101", "packageId", 2.0, "consumedQuantity", 50.0));
        }
        componentRow(openTaskComponents()).findViewById(R.id.btEditConsumption).performClick();
        MachineCenterTaskEditRegisteredComponentActivity editor = startNext(this::idleUntil, MachineCenterTaskEditRegisteredComponentActivity.class);
        ListView packages = editor.findViewById(R.id.lvPackageList);
        idleUntil(() -> packages.getAdapter() != null);
        EditText first = packages.getAdapter().getView(0, null, packages).findViewById(R.id.etConsumptionValue);
        EditText second = packages.getAdapter().getView(1, null, packages).findViewById(R.id.etConsumptionValue);
        // 8000 saved on the first package and 15000 on the second exceed the planned 20000
        first.setText("");
        second.setText("15000");
        assertEquals(Color.RED, second.getCurrentTextColor());
        // With 1..5 unreadable, the first field again counts with its saved 8000, so the total
        // stays over 20000 and the second field stays red.
        first.setText("1..5");
        second.setText("15000,5");
        assertEquals(Color.RED, second.getCurrentTextColor());
    }

    @Test
    public void replenishmentRefusesAForeignOrBadScanAndTheScheduleListIsReadOnly() {
        MachineCenterTaskComponentListActivity screen = openTaskComponents();
        View row = componentRow(screen);

        AlertDialog ssccs = selectSSCC(row, null);
        shadowOf(ssccs).clickOnItem(1);
        // The scan follows the choice of the second entry; (00) is the GS1 application identifier
        // for an SSCC, placed ahead of its 18 digits.
        scan(screen, "(00)376012340000000048");
        // newDialog waits for a dialog other than the list, so the still-latest list dialog is not
        // mistaken for the refusal.
        AlertDialog refusal = newDialog(this::idleUntil, ssccs);
        assertEquals("SSCC 376012340000000048 is not in the replenishment location", shadowOf(refusal).getMessage().toString());

        AlertDialog again = selectSSCC(row, refusal);
        shadowOf(again).clickOnItem(1);
        // 12345 is too short to be an SSCC, so the expected message is the app's bad_sscc_code
        // text.
        scan(screen, "12345");
        assertEquals(screen.getString(R.string.bad_sscc_code), newMessage(this::idleUntil, again));

        // from the schedule: the same task with readOnly
        Intent readOnly = new Intent(screen.getIntent()).putExtra("readOnly", true);
        // A copy of the screen's own intent keeps the same task with only readOnly added, and both
        // row buttons must then be GONE.
        MachineCenterTaskComponentListActivity schedule = build(MachineCenterTaskComponentListActivity.class, readOnly);
        View scheduleRow = componentRow(schedule);
        assertEquals(View.GONE, scheduleRow.findViewById(R.id.btEditConsumption).getVisibility());
        assertEquals(View.GONE, scheduleRow.findViewById(R.id.btSelectSSCC).getVisibility());
    }

    @Test
    public void routeComponentReplacementIsCreated() {
        ComponentListActivity screen = openRouteComponents();
        assertEquals("Components: PO-3001 - Cut boards", text(screen, R.id.tvTaskDescription));
        // rows lays the list out tall enough to bind its first row, which is then waited for until
        // the component name is filled in.
        View row = rows(screen.findViewById(R.id.rvComponentList)).get(0);
        idleUntil(() -> text(row, R.id.tvComponentValue).contains("Oak board"));
        ((EditText) row.findViewById(R.id.etComponentQuantity)).setText("12,5");
        screen.findViewById(R.id.btAppendComponent).performClick();
        idleUntil(screen::isFinishing);
        Map<String, Object> replacement = backend.store.first("componentReplacements");
        // The typed 12,5 is stored as 12.5, so the comma is read as the decimal separator.
        assertEquals(12.5, Store.toDouble(replacement.get("quantity")), 0);
        assertEquals(1L, (long) Store.toLong(replacement.get("productionLotComponentId")));
        assertEquals(screen.getString(R.string.component_replacement_created), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zeroDropsATypedReplacementAndARefusalKeepsTheScreen() {
        ComponentListActivity screen = openRouteComponents();
        EditText quantity = rows(screen.findViewById(R.id.rvComponentList)).get(0).findViewById(R.id.etComponentQuantity);
        quantity.setText("5");
        quantity.setText("1..5");
        // The last value wins: zero means no replacement, so append saves nothing and the screen
        // stays open.
        quantity.setText("0");
        screen.findViewById(R.id.btAppendComponent).performClick();
        // Idling the main looper lets any work posted by the click run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertTrue(backend.store.table("componentReplacements").isEmpty());

        // meanwhile the task was postponed on another device
        backend.store.byId("machineCenterTasks", 1).put("status", "POSTPONED");
        quantity.setText("3");
        screen.findViewById(R.id.btAppendComponent).performClick();
        // With a new quantity, append reaches the backend, which refuses because the task is no
        // longer executing.
        assertEquals("Task T-1001 is not executing", newMessage(this::idleUntil, null));
        assertFalse(screen.isFinishing());
        // After the refusal the screen stays open and its append button is enabled again.
        assertTrue(screen.findViewById(R.id.btAppendComponent).isEnabled());
    }

    @Test
    public void appendBeforeTheComponentsLoadedDoesNothing() {
        // The route components call is refused from the start, so the list never loads.
        backend.on("/api/ProductionLotRoute/getBaseComponents", c -> {
            throw new Backend.Refusal("Components are unavailable");
        });
        ListView productionTasks = openTask("anna").findViewById(R.id.lvProductionTaskList);
        productionTasks.getAdapter().getView(0, null, productionTasks).findViewById(R.id.componentsButton).performClick();
        ComponentListActivity screen = startNext(this::idleUntil, ComponentListActivity.class);
        assertEquals("Components are unavailable", newMessage(this::idleUntil, null));
        screen.findViewById(R.id.btAppendComponent).performClick();
        // With no components loaded, the tap must not finish the screen.
        assertFalse(screen.isFinishing());
    }

    private MachineCenterTaskComponentListActivity openTaskComponents() {
        openTask("anna").findViewById(R.id.taskComponentsButton).performClick();
        return startNext(this::idleUntil, MachineCenterTaskComponentListActivity.class);
    }

    private ComponentListActivity openRouteComponents() {
        ListView productionTasks = openTask("anna").findViewById(R.id.lvProductionTaskList);
        productionTasks.getAdapter().getView(0, null, productionTasks).findViewById(R.id.componentsButton).performClick();
        Intent intent = JobsTestSupport.nextStarted(this::idleUntil, ComponentListActivity.class);
        // The intent carries the task id as the Long 1.
        assertEquals(1L, intent.getSerializableExtra("machineCenterTaskId"));
        ComponentListActivity screen = build(ComponentListActivity.class, intent);
        // The screen is returned only once its RecyclerView has an adapter.
        idleUntil(() -> ((RecyclerView) screen.findViewById(R.id.rvComponentList)).getAdapter() != null);
        return screen;
    }

    /** The first component row, rebuilt and bound, once its packages have arrived. */
    private View componentRow(MachineCenterTaskComponentListActivity screen) {
        ListView list = screen.findViewById(R.id.lvComponentList);
        View[] row = new View[1];
        idleUntil(() -> {
            // Returning false keeps the looper idling until the list has an adapter.
            if (list.getAdapter() == null) return false;
            // A fresh view is bound on each pass with a null convertView, so packages that arrived
            // later appear in it.
            row[0] = list.getAdapter().getView(0, null, list);
            shadowOf(Looper.getMainLooper()).idle();
            // An empty packages text means that the row was bound before its packages arrived.
            return !text(row[0], R.id.tvPackagesValue).isEmpty();
        });
        return row[0];
    }

    private AlertDialog selectSSCC(View row, AlertDialog previous) {
        row.findViewById(R.id.btSelectSSCC).performClick();
        return newDialog(this::idleUntil, previous);
    }
}
