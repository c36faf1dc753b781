/*
 * Robolectric tests drive the machine center task screens end to end against the test backend's
 * store. Each test edits store rows first, logs in, and opens the task list through MainActivity.
 * It then follows each started Intent by building the next activity from it. Most tests set T-1001
 * to POSTPONED before opening the list, and the QR regex must be stored before login because login
 * reads it. Every list controller is recorded in lists so that closeLists can pause it and wait
 * for its socket subscription to end.
 */
package net.raltevo.mobile.production.mtask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.CoreJobTestBase;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.production.MainActivity;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.lot.ProductionLotRoute;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Issue 6 jobs 1-4: the machine center's task list, search by scan, task details with setup and
 * start, a new task from lot routes; then the rules they rest on. Anna (MC-01) runs T-1001 in the
 * seed, so the list tests first set that task aside (POSTPONED) for the list to show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class TaskListJobsTest extends CoreJobTestBase {

    /**
     * Subscription context that the list's socket joins; backend.subscribed and backend.broadcast
     * are keyed by it, and closeLists waits on it.
     */
    private static final String CONTEXT = "updateMachineCenterTaskList";

    /**
     * Controllers opened by openListFromMain, kept so that closeLists can pause each one; a test
     * that pauses a list itself removes it first.
     */
    private final List<ActivityController<MachineCenterTaskListActivity>> lists = new ArrayList<>();

    @Test
    public void job1_listShowsTheMachineCenterTasksAndFollowsATaskStartedElsewhere() {
        // The seeded employee runs on MC-01 and has T-1001 executing, so T-1001 is set aside
        // before the list opens.
        login("anna");
        setTask("T-1001", "status", "POSTPONED");
        setTask("T-1003", "description", null);
        MachineCenterTaskListActivity list = openListFromMain().get();
        assertEquals(Arrays.asList("T-1001", "T-1002", "T-1003", "T-1005"), rowCodes(list));
        // a row of T-1003 (no description, not executable) reused for T-1002
        RecyclerView rv = list.findViewById(R.id.rvMachineCenterTasks);
        // Row binding is driven by hand through the adapter, so one holder can be reused across
        // positions without scrolling.
        MachineCenterTasksAdapter adapter = (MachineCenterTasksAdapter) rv.getAdapter();
        MachineCenterTasksAdapter.ViewHolder holder = adapter.createViewHolder(rv, 0);
        adapter.bindViewHolder(holder, 2);
        // Position 2 is T-1003, which has no description and is not executable, so the row is
        // dimmed to 0.65.
        assertEquals(0.65f, holder.itemView.getAlpha(), 0.001f);
        // Rebinding the same holder to T-1002 must restore the description view and full alpha, or
        // recycled rows would keep the dimmed state.
        adapter.bindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.tvTaskDescriptionValue).getVisibility());
        assertEquals("Assemble frames L-2001", text(holder.itemView, R.id.tvTaskDescriptionValue));
        assertEquals(1f, holder.itemView.getAlpha(), 0.001f);

        // The store change must come after the list has subscribed, or there is no socket for the
        // list to learn of it through.
        idleUntil(() -> backend.subscribed(CONTEXT));
        backend.broadcast(CONTEXT, "/ping");
        setTask("T-1002", "status", "EXECUTING");
        // The list reacts to T-1002 turning EXECUTING by opening the running task screen for
        // MC-01.
        Intent next = nextStarted(list);
        assertEquals(MachineCenterTaskActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("T-1002", task(next).code);
        assertEquals("MC-01", next.getStringExtra("MachineCenter"));
    }

    @Test
    public void job2_scanFiltersTheListAndASingleHitOpensItsDetails() {
        // The optional LBL: group lets the capture keep the rest; for example, LBL:91L-2001 yields
        // 91L-2001, and its 91 prefix marks lot L-2001.
        setMachineCenterRegex("^(?:LBL:)?(.+)$");
        login("anna");
        setTask("T-1001", "status", "POSTPONED");
        // With this preference on, the list comes back filtered to the task that was opened.
        ApplicationUtils.getDefaultSharedPreferences().edit().putBoolean("back_to_filtered_task_list", true).commit();
        ActivityController<MachineCenterTaskListActivity> controller = openListFromMain();
        MachineCenterTaskListActivity list = controller.get();

        scanLot(list, "LBL:91L-2001");
        // Only T-1001 and T-1002 belong to lot L-2001 on this machine center.
        idleUntil(() -> rowCodes(list).equals(Arrays.asList("T-1001", "T-1002")));
        assertEquals("Production lot no.", text(list, R.id.tvFilteredByLabel));
        assertEquals("L-2001", text(list, R.id.tvFilteredByValue));

        // A 93 prefix searches by task; a single hit opens the details screen directly instead of
        // filtering.
        scanLot(list, "93T-1002");
        Intent details = nextStarted(list);
        assertEquals(MachineCenterTaskDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("T-1002", task(details).code);

        // On resume the preference set above narrows the list to T-1002, labelled as a task
        // filter.
        controller.pause().resume();
        idleUntil(() -> rowCodes(list).equals(Arrays.asList("T-1002")));
        assertEquals("Machine center task", text(list, R.id.tvFilteredByLabel));
        list.findViewById(R.id.showAllTasksButton).performClick();
        // Show all clears the filter, bringing back the four tasks from job 1.
        idleUntil(() -> rowCodes(list).size() == 4);
    }

    @Test
    public void job3_detailsSetUpTheTaskThenStartIt() {
        login("anna");
        setTask("T-1001", "status", "POSTPONED");
        ActivityController<MachineCenterTaskListActivity> controller = openListFromMain();
        MachineCenterTaskListActivity list = controller.get();
        row(list, "T-1002").performClick();
        Intent open = nextStarted(list);
        // the details screen covers the list, which pauses and closes its socket, as on a device
        // (else the list's own redirect to the task set up opens a second details screen)
        lists.remove(controller);
        controller.pause();
        MachineCenterTaskDetailsActivity details = Robolectric.buildActivity(MachineCenterTaskDetailsActivity.class, open).setup().get();
        // The remaining quantity text appears only after the task's lots have loaded; 100 units
        // remain on L-2001.
        idleUntil(() -> text(details, R.id.tvRemainingQuantitiesValue).equals("L-2001: 100"));

        details.findViewById(R.id.setupButton).performClick();
        // choose(0) reports the machine center options offered for setup and picks the first,
        // MC-01.
        assertEquals(Arrays.asList("[MC-01] Assembly line 1", "[MC-02] Assembly line 2", "[MC-04] Assembly line 3"), choose(0));
        idleUntil(() -> text(details, R.id.tvStatusValue).equals("SETUP"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.tvSetupDurationValue).getVisibility());
        // The status is checked in the store as well as on screen, so the setup really reached the
        // backend.
        assertEquals("SETUP", taskRow("T-1002").get("status"));

        details.findViewById(R.id.executeButton).performClick();
        // The same choice is offered again before execution; MC-01 is picked again.
        choose(0);
        Intent next = nextStarted(details);
        assertEquals(MachineCenterTaskActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MachineCenterTask.EnumMachineCenterTaskStatus.EXECUTING, task(next).status);
        assertEquals("MC-01", next.getStringExtra("MachineCenter"));
        assertEquals("EXECUTING", taskRow("T-1002").get("status"));
        // Numbers in the store compare as Double, so the employee id is expected as 1.0.
        assertEquals(1.0, taskRow("T-1002").get("employeeId"));
    }

    @Test
    public void job4_newTaskFromALotRouteIsCreatedAndExecutes() {
        login("anna");
        setTask("T-1001", "status", "POSTPONED");
        MachineCenterTaskListActivity list = openListFromMain().get();
        list.findViewById(R.id.ivCreateTask).performClick();
        MachineCenterTaskSelectLotsActivity select = Robolectric.buildActivity(MachineCenterTaskSelectLotsActivity.class, nextStarted(list)).setup().get();

        // Lot L-2004 has a single route operation, ASM-10, listed with its lot and item.
        scanLot(select, "91L-2004");
        RecyclerView operations = select.findViewById(R.id.rvOperationList);
        idleUntil(() -> operations.getChildCount() == 1);
        assertEquals("ASM-10", text(operations.getChildAt(0), R.id.createTaskButton));
        assertEquals("L-2004 - FG-100 TBL-OAK Oak table", text(operations.getChildAt(0), R.id.tvLotList));

        operations.getChildAt(0).findViewById(R.id.createTaskButton).performClick();
        Intent createIntent = nextStarted(select);
        // The create screen receives the chosen routes as a serialized list; the route picked has
        // id 10.
        assertEquals(10L, (long) ((List<ProductionLotRoute>) createIntent.getSerializableExtra("lotRouteList")).get(0).id);
        MachineCenterTaskCreateActivity create = Robolectric.buildActivity(MachineCenterTaskCreateActivity.class, createIntent).setup().get();
        // The screen proposes the next code, T-1011, and a description built from the operation
        // and lot.
        idleUntil(() -> text(create, R.id.tvMachineCenterTaskValue).equals("T-1011"));
        assertEquals("Cut boards L-2004", text(create, R.id.tvMachineCenterTaskDescriptionValue));

        create.findViewById(R.id.createNewTaskAndExecuteButton).performClick();
        Intent next = nextStarted(create);
        assertEquals(MachineCenterTaskActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("T-1011", task(next).code);
        assertEquals("EXECUTING", taskRow("T-1011").get("status"));
        // Creating the task links route 10 to the new task's id, 11.
        assertEquals(11.0, backend.store.byId("productionLotRoutes", 10).get("machineCenterTaskId"));
    }

    @Test
    public void universalScanPrefixesAndTheListErrors() {
        login("anna");
        setTask("T-1001", "status", "POSTPONED");
        MachineCenterTaskListActivity list = openListFromMain().get();
        // Scans through the universal search pick their target by prefix: 93 for a task, 91 for a
        // lot, 92 for a quality report. Each refusal here has its own message.
        assertEquals("The task is not scheduled", message(dialogAfter(() -> scanLot(list, "93T-1003"))));
        assertEquals("The task is canceled", message(dialogAfter(() -> scanLot(list, "93T-1007"))));
        assertEquals("The task is finished", message(dialogAfter(() -> scanLot(list, "93T-1006"))));
        assertEquals("There are no operations in this machine center", message(dialogAfter(() -> scanLot(list, "91L-2002"))));
        assertEquals("The quality report has no executable operations", message(dialogAfter(() -> scanLot(list, "92QR-5002"))));
        // no prefix: a lot number, checked before its tasks are loaded
        assertEquals("Production lot L-2003 is not executable (status NEW)", message(dialogAfter(() -> scanLot(list, "L-2003"))));
        // An unknown lot without a prefix is refused with its number echoed back.
        assertEquals("Production lot X not found", message(dialogAfter(() -> scanLot(list, "X"))));

        scanLot(list, "92QR-5001");
        // Quality report QR-5001 leads to the same two tasks as lot L-2001.
        idleUntil(() -> rowCodes(list).equals(Arrays.asList("T-1001", "T-1002")));
        assertEquals("Quality report", text(list, R.id.tvFilteredByLabel));
    }

    @Test
    public void aScanThatFindsNoLotLetsTheListReloadOnItsNextResume() {
        login("anna");
        setTask("T-1001", "status", "POSTPONED");
        ActivityController<MachineCenterTaskListActivity> controller = openListFromMain();
        MachineCenterTaskListActivity list = controller.get();
        // The failed lookup leaves the list in a state where the next resume reloads it from the
        // backend.
        assertEquals("Production lot X not found", message(dialogAfter(() -> scanLot(list, "X"))));
        // the back office moves T-1001 last (a field the socket does not send)
        setTask("T-1001", "rowOrderNo", 9.0);
        controller.pause().resume();
        // Row order comes from rowOrderNo, so 9.0 moves T-1001 after the other three tasks.
        idleUntil(() -> rowCodes(list).equals(Arrays.asList("T-1002", "T-1003", "T-1005", "T-1001")));
    }

    @Test
    public void aScanTheRegexRejectsShowsTheWrongNumberOfItsSearchType() {
        // This regex needs an LBL: prefix, so every scan below fails to match.
        setMachineCenterRegex("^LBL:(.+)$");
        login("anna");
        setTask("T-1001", "status", "POSTPONED");
        MachineCenterTaskListActivity list = openListFromMain().get();
        // Each case holds the search type preference, the scanned text, and the expected message.
        String[][] cases = {
                {"universal", "91L-2001", "Wrong lot number"},
                {"production_lot", "L-2001", "Wrong lot number"},
                {"quality_report", "QR-5001", "Wrong quality report number"},
                {"mc_task", "T-1002", "Wrong machine center task number"}};
        for (String[] c : cases) {
            // The message follows the search type; in universal mode the 91 prefix still makes it
            // a lot error.
            ApplicationUtils.getDefaultSharedPreferences().edit().putString("mc_task_search_type_preference", c[0]).commit();
            // c[0] labels the failing case in the assertion message.
            assertEquals(c[0], c[2], message(dialogAfter(() -> scanLot(list, c[1]))));
        }
    }

    @Test
    public void aNewTaskStaysClosedAndATaskSetUpOnThisMachineCenterOpensItsDetails() {
        login("anna");
        setTask("T-1001", "status", "POSTPONED");
        MachineCenterTaskListActivity list = openListFromMain().get();
        // Tapping a NEW task shows a dialog instead of opening it.
        assertEquals("Task T-1003 is new and cannot be opened yet", message(dialogAfter(() -> row(list, "T-1003").performClick())));

        idleUntil(() -> backend.subscribed(CONTEXT));
        // A task set up on this machine center, reported through the socket, opens its details
        // screen.
        setTask("T-1002", "status", "SETUP");
        Intent next = nextStarted(list);
        assertEquals(MachineCenterTaskDetailsActivity.class.getName(), next.getComponent().getClassName());
        MachineCenterTaskDetailsActivity details = Robolectric.buildActivity(MachineCenterTaskDetailsActivity.class, next).setup().get();
        // Setup time counts from zero, and the setup button is hidden because setup is already
        // done.
        idleUntil(() -> text(details, R.id.tvSetupDurationValue).equals("00:00:00"));
        assertEquals(View.GONE, details.findViewById(R.id.setupButton).getVisibility());
    }

    @Test
    public void withoutAMachineCenterTheEmployeesTasksAreListed() {
        // Locking the store keeps this edit from interleaving with backend code that locks the
        // same object.
        synchronized (backend.store) {
            backend.store.first("productionTaskSetups").put("showProductionTasksBy", "EMPLOYEE_OPERATIONS");
        }
        // An empty machine center preference makes the list fall back to the employee's own tasks;
        // T-1001 is not postponed here.
        ApplicationUtils.getDefaultSharedPreferences().edit().putString("machine_center_preference", "").commit();
        login("anna");
        MachineCenterTaskListActivity list = openListFromMain().get();
        assertEquals(Arrays.asList("T-1001", "T-1005"), rowCodes(list));

        row(list, "T-1001").performClick();
        // T-1001 is executing, so its row opens the running task screen directly.
        assertEquals(MachineCenterTaskActivity.class.getName(), nextStarted(list).getComponent().getClassName());
        row(list, "T-1005").performClick();
        MachineCenterTaskDetailsActivity details = Robolectric.buildActivity(MachineCenterTaskDetailsActivity.class, nextStarted(list)).setup().get();
        // T-1001 runs on T-1005's machine center
        assertEquals("The task cannot be set up now", message(dialogAfter(() -> details.findViewById(R.id.setupButton).performClick())));
    }

    @Test
    public void taskCreationShowsWhatTheBackendRefuses() {
        login("anna");
        setTask("T-1001", "status", "POSTPONED");
        MachineCenterTaskListActivity list = openListFromMain().get();
        list.findViewById(R.id.ivCreateTask).performClick();
        MachineCenterTaskSelectLotsActivity select = Robolectric.buildActivity(MachineCenterTaskSelectLotsActivity.class, nextStarted(list)).setup().get();
        // In lot selection, refusals come from the backend: a lot without executable operations,
        // or a report without a lot.
        assertEquals("The production lot has no executable operations", message(dialogAfter(() -> scanLot(select, "91L-2002"))));
        assertEquals("Quality report QR-5003 has no production lot", message(dialogAfter(() -> scanLot(select, "92QR-5003"))));

        scanLot(select, "92QR-5001");
        RecyclerView operations = select.findViewById(R.id.rvOperationList);
        idleUntil(() -> operations.getChildCount() == 1);
        operations.getChildAt(0).findViewById(R.id.createTaskButton).performClick();
        MachineCenterTaskCreateActivity create = Robolectric.buildActivity(MachineCenterTaskCreateActivity.class, nextStarted(select)).setup().get();
        // Creation waits until the proposed code is filled in before the button is tapped.
        idleUntil(() -> !text(create, R.id.tvMachineCenterTaskValue).isEmpty());
        // L-2001 already belongs to T-1001, so the backend refuses the new task and the dialog
        // shows why.
        assertEquals("Lot L-2001 is already in task T-1001", message(dialogAfter(() -> create.findViewById(R.id.createNewTaskButton).performClick())));
    }

    /** The lists close their sockets (onPause) before the stand-in stops. */
    @After
    public void closeLists() {
        // Pausing closes each list's socket; the wait makes sure every subscription has ended
        // before the next test.
        for (ActivityController<MachineCenterTaskListActivity> controller : lists) controller.pause();
        idleUntil(() -> !backend.subscribed(CONTEXT));
    }

    // ------------------------------------------------------------------------------- helpers

    /** MainActivity's production tasks button, then the task list it starts, with its extras. */
    private ActivityController<MachineCenterTaskListActivity> openListFromMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The production tasks button is disabled until MainActivity finishes loading, so the
        // click waits for it.
        idleUntil(() -> main.findViewById(R.id.productionTasks).isEnabled());
        main.findViewById(R.id.productionTasks).performClick();
        Intent intent = nextStarted(main);
        assertEquals(MachineCenterTaskListActivity.class.getName(), intent.getComponent().getClassName());
        // The list is built from the exact Intent MainActivity started, so its extras match a real
        // launch.
        ActivityController<MachineCenterTaskListActivity> controller = Robolectric.buildActivity(MachineCenterTaskListActivity.class, intent).setup();
        lists.add(controller);
        // Callers read rows right away, so this waits until the RecyclerView exists and has its
        // adapter.
        idleUntil(() -> controller.get().findViewById(R.id.rvMachineCenterTasks) != null
                && ((RecyclerView) controller.get().findViewById(R.id.rvMachineCenterTasks)).getAdapter() != null);
        return controller;
    }

    /** Taps the scan button and answers the scanner screen with the text. */
    private void scanLot(Activity activity, String text) {
        // The scan button starts the scanner, and scan answers it with the given text.
        activity.findViewById(R.id.ivScanLot).performClick();
        scan(activity, text);
    }

    /**
     * Reads only the rows the RecyclerView has laid out; the 2000dp-tall config leaves room for
     * every seeded row.
     */
    private List<String> rowCodes(MachineCenterTaskListActivity list) {
        // Runs pending main-thread work first, so rows posted by a load are counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView rv = list.findViewById(R.id.rvMachineCenterTasks);
        List<String> codes = new ArrayList<>();
        // A missing RecyclerView gives an empty list, so an idleUntil condition can keep waiting
        // instead of failing.
        for (int i = 0; rv != null && i < rv.getChildCount(); i++) codes.add(text(rv.getChildAt(i), R.id.tvTaskValue));
        return codes;
    }

    private View row(MachineCenterTaskListActivity list, String code) {
        RecyclerView rv = list.findViewById(R.id.rvMachineCenterTasks);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (code.equals(text(rv.getChildAt(i), R.id.tvTaskValue))) return rv.getChildAt(i);
        }
        // The failure lists the codes currently shown, to tell a wrong filter from a missing row.
        throw new AssertionError("no row " + code + " in " + rowCodes(list));
    }

    private static MachineCenterTask task(Intent intent) {
        // The opened task travels as a serialized extra under this key.
        return (MachineCenterTask) intent.getSerializableExtra("MachineCenterTask");
    }

    private Map<String, Object> taskRow(String code) {
        return backend.store.find("machineCenterTasks", "code", code);
    }

    /** Changes a task row as another device would. */
    private void setTask(String code, String field, Object value) {
        synchronized (backend.store) {
            // The lock is taken on the store, as in the other direct edits.
            taskRow(code).put(field, value);
        }
    }

    /** Sets MC-01's QR regex (read at login). */
    private void setMachineCenterRegex(String regex) {
        synchronized (backend.store) {
            // The regex is read at login, so a test must call this before login.
            backend.store.find("machineCenters", "code", "MC-01").put("qrCodeRegex", regex);
        }
    }
}
