/*
 * Drives the task screen along the app's own route and checks each job against the stub backend's
 * store. openTask leads there, then the test acts through buttons, menu items, dialogs and scans
 * and reads store rows back to see what the screen sent. Replies arrive asynchronously, so every
 * check on the screen's state waits with idleUntil. WebSocket behaviour is tested by broadcasting
 * to a topic only once a ping counts the expected number of listeners. The later tests cover the
 * rules behind the jobs: stop confirmation, the output dialog setting, finishing on several
 * machine centers, a refused finish and a second screen following the same task.
 */
package net.raltevo.mobile.production.mtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.xw.repo.BubbleSeekBar;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.capacity.PostponeReason;
import net.raltevo.mobile.production.component.MachineCenterTaskComponentListActivity;
import net.raltevo.mobile.production.drawing.DrawingActivity;
import net.raltevo.mobile.production.schema.SchemaActivity;
import net.raltevo.mobile.production.task.ProductionTask;
import net.raltevo.stub.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 6 jobs 5-12 and 15 on the task screen (MachineCenterTaskActivity), reached as the app reaches
 * it: main menu → task list → the executing task T-1001 of Anna on MC-01; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", shadows = ToastViewShadow.class)
public class TaskScreenJobsTest extends TaskScreenTestBase {

    /**
     * Both planned dates of the second task are cleared so that the recycled-row check further
     * down can prove that binding a dateless task empties both date fields.
     */
    @Test
    public void job5_scheduleListsTheTasksWithComponentsAndDrawingsPerRow() {
        set("machineCenterTasks", 2, "plannedStartDate", null);
        set("machineCenterTasks", 2, "plannedFinishDate", null);
        MachineCenterTaskActivity screen = openTask("anna");
        screen.findViewById(R.id.taskListButton).performClick();
        // The schedule is built from this very intent, so the machine center code in its extra is
        // all the schedule learns from the task screen.
        Intent intent = nextStarted(screen);
        assertEquals("MC-01", intent.getStringExtra("MachineCenter"));
        MachineCenterTaskScheduleActivity schedule = Robolectric.buildActivity(MachineCenterTaskScheduleActivity.class, intent).setup().get();
        RecyclerView rows = schedule.findViewById(R.id.rvMachineCenterTasks);
        // The adapter is attached asynchronously, so the wait covers both the adapter and the four
        // rows expected for MC-01.
        idleUntil(() -> rows.getAdapter() != null && rows.getChildCount() == 4);
        assertEquals("Cut boards L-2001", text(rows.getChildAt(0), R.id.tvDescriptionValue));
        // a row of T-1001 reused for T-1002, which has no planned dates
        MachineCenterTaskScheduleActivity.MachineCenterScheduleTasksAdapter adapter = (MachineCenterTaskScheduleActivity.MachineCenterScheduleTasksAdapter) rows.getAdapter();
        // Binding position 0 and then position 1 into one holder imitates RecyclerView reuse. The
        // second bind must overwrite every field of the first, and an empty concatenation of the
        // two date texts shows that both were cleared, not left as T-1001's.
        MachineCenterTaskScheduleActivity.MachineCenterScheduleTasksAdapter.ViewHolder holder = adapter.createViewHolder(rows, 0);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        assertEquals("Assemble frames L-2001", text(holder.itemView, R.id.tvDescriptionValue));
        assertEquals("", text(holder.itemView, R.id.tvPlannedStartValue) + text(holder.itemView, R.id.tvPlannedFinishValue));

        // Components opened from a schedule row must come up read-only, unlike those opened from
        // the task screen.
        rows.getChildAt(0).findViewById(R.id.taskComponentsButton).performClick();
        Intent components = nextStarted(schedule);
        assertEquals(MachineCenterTaskComponentListActivity.class.getName(), components.getComponent().getClassName());
        assertTrue(components.getBooleanExtra("readOnly", false));
        rows.getChildAt(0).findViewById(R.id.showDrawingsButton).performClick();
        assertEquals("T-1001", ((MachineCenterTask) nextStarted(schedule).getSerializableExtra("MachineCenterTask")).code);

        // another device finishes T-1002 once the task list and the schedule both listen: it leaves the schedule
        idleUntil(() -> backend.broadcast("updateMachineCenterTaskList", "/ping 0") == 2);
        backend.broadcast("updateMachineCenterTaskList", "/ping");
        set("machineCenterTasks", 2, "status", "FINISHED");
        // The row count falls from four to three with no action on the schedule, so the schedule
        // has reloaded on its own.
        idleUntil(() -> rows.getChildCount() == 3);
    }

    /**
     * The title joins the machine center, task and item codes in brackets, and the lot list holds
     * the task's one production task.
     */
    @Test
    public void job6_taskScreenShowsTheTaskItsRowsAndTicks() {
        MachineCenterTaskActivity screen = openTask("anna");
        assertEquals("[MC-01][T-1001]: [ASM-10]", screen.getTitle().toString());
        assertEquals("Cut boards L-2001", text(screen, R.id.tvDescriptionValue));
        ListView rows = screen.findViewById(R.id.lvProductionTaskList);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("L-2001", text(row, R.id.tvLotValue));
        assertTrue(row.findViewById(R.id.qualityReportButton).isEnabled());
        // The first second of idling lets the timer start. The text after a further second must
        // differ, which shows the remaining time is refreshed while the screen runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String before = text(screen, R.id.tvRemainingTimeValue);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(before, text(screen, R.id.tvRemainingTimeValue));
        // A progress above zero shows that elapsed time is already applied to the seek bar.
        assertTrue(((BubbleSeekBar) screen.findViewById(R.id.bubbleSeekBar)).getProgress() > 0);
        assertEquals("E001", screen.employees.get(0).code);
    }

    /**
     * Stopping records a stop whose reason is confirmed by a responsible employee. The machine
     * center reads STOPPED while the sign shows the chosen group, and RUNNING again once the sign
     * closes.
     */
    @Test
    public void job7_stopShowsTheSignAndAConfirmedReasonRunsAgain() {
        MachineCenterTaskActivity screen = openTask("anna");
        screen.findViewById(R.id.taskStopButton).performClick();
        assertEquals("Mechanical", choose(0).get(0));
        idleUntil(() -> screen.stopSignDialog != null && screen.stopSignDialog.isShowing());
        assertEquals("STOPPED", row("machineCenters", 1).get("currentMode"));
        assertEquals("Mechanical", ((TextView) screen.stopSignDialog.findViewById(R.id.tvStopGroupDescription)).getText().toString());

        // Closing the sign does not end the stop at once: it first asks for a responsible
        // employee's scan.
        AlertDialog confirm = dialogAfter(() -> screen.stopSignDialog.findViewById(R.id.closeStopButton).performClick());
        assertEquals(screen.getString(R.string.responsible_employee_confirmation_is_required), message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        scan(screen, "E005");
        assertEquals("Breakdown", choose(0).get(0));
        idleUntil(() -> screen.stopSignDialog == null);
        Map<String, Object> stop = row("machineCenterStops", 1);
        // The store holds numbers as doubles, so reason id 1 and approver id 5 compare as 1.0 and
        // 5.0.
        assertEquals(1.0, stop.get("stopReasonId"));
        assertEquals(5.0, stop.get("approvedByEmployeeId"));
        assertEquals("RUNNING", row("machineCenters", 1).get("currentMode"));
    }

    /**
     * Postponing with the first reason returns to the task list and closes this employee's entry
     * on the task, and the task records the reason.
     */
    @Test
    public void job8_postponeWithAReasonReturnsToTheList() {
        MachineCenterTaskActivity screen = openTask("anna");
        screen.findViewById(R.id.taskPostponeButton).performClick();
        assertEquals("Missing material", choose(0).get(0));
        assertEquals(MachineCenterTaskListActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertEquals("POSTPONED", row("machineCenterTasks", 1).get("status"));
        assertEquals(1.0, row("machineCenterTasks", 1).get("postponeReasonId"));
        assertEquals(false, row("machineCenterTaskEmployees", 1).get("open"));
    }

    /**
     * Choosing the second andon group opens a call, and while it is open, postponing is refused
     * with an error dialog.
     */
    @Test
    public void job9_anOpenAndonBlocksPostponeUntilItIsClosed() {
        MachineCenterTaskActivity screen = openTask("anna");
        screen.findViewById(R.id.taskAndonButton).performClick();
        assertEquals("Quality", choose(1).get(1));
        idleUntil(() -> screen.isOpenAndon);
        assertEquals(2.0, row("andonCalls", 2).get("andonGroupId"));

        AlertDialog blocked = dialogAfter(() -> screen.findViewById(R.id.taskPostponeButton).performClick());
        assertEquals(screen.getString(R.string.open_addon_error), message(blocked));
        blocked.dismiss();
        // Pressing the andon button while a call is open closes that call rather than opening
        // another.
        screen.findViewById(R.id.taskAndonButton).performClick();
        idleUntil(() -> !screen.isOpenAndon);
        assertEquals(false, row("andonCalls", 2).get("open"));
    }

    /**
     * DETAILED finishing shows the task's components for confirmation first. HIDE keeps the output
     * dialog away, so confirming finishes the task directly instead of opening the lot operations
     * screen.
     */
    @Test
    public void job10_detailedFinishShowsTheComponentsThenFinishesTheTask() {
        set("workCenters", 1, "machineCenterTaskFinishingConfirmation", "DETAILED");
        set("workCenters", 1, "outputDialogDisplay", "HIDE");
        MachineCenterTaskActivity screen = openTask("anna");
        AlertDialog components = dialogAfter(() -> screen.findViewById(R.id.taskFinishButton).performClick());
        assertEquals(1, ((ListView) components.findViewById(R.id.lvComponentList)).getAdapter().getCount());
        components.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MachineCenterTaskListActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertEquals("FINISHED", row("machineCenterTasks", 1).get("status"));
        // Finishing the machine center task also finishes its production task.
        assertEquals("FINISHED", row("productionTasks", 1).get("status"));
    }

    /**
     * A second employee's entry is inserted; it is read back as row 6. Disconnecting that employee
     * leaves the screen open with one employee. Disconnecting the last one, oneself, returns to
     * the task list.
     */
    @Test
    public void job11_disconnectingAnotherEmployeeStaysAndOneselfLeaves() {
        backend.store.insert("machineCenterTaskEmployees", Store.map("machineCenterTaskId", 1.0, "employeeId", 2.0, "open", true));
        MachineCenterTaskActivity screen = openTask("anna");
        shadowOf(screen).clickMenuItem(R.id.action_disconnect);
        assertEquals(Arrays.asList("E001", "E002"), choose(1));
        idleUntil(() -> screen.employees.size() == 1);
        assertEquals(false, row("machineCenterTaskEmployees", 6).get("open"));

        shadowOf(screen).clickMenuItem(R.id.action_disconnect);
        assertEquals(Arrays.asList("E001"), choose(0));
        assertEquals(MachineCenterTaskListActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertEquals(false, row("machineCenterTaskEmployees", 1).get("open"));
    }

    /**
     * A second production task is attached to the same task so the screen lists two lot routes.
     * Closing the first route finishes only that row.
     */
    @Test
    public void job12_finishingOneLotRouteFinishesThatRowOnly() {
        set("workCenters", 1, "outputDialogDisplay", "HIDE");
        set("productionTasks", 2, "machineCenterTaskId", 1.0);
        MachineCenterTaskActivity screen = openTask("anna");
        assertEquals(2, screen.listView.getAdapter().getCount());
        View first = screen.listView.getAdapter().getView(0, null, screen.listView);
        first.findViewById(R.id.closeSingleRouteButton).performClick();
        idleUntil(() -> screen.tasks.get(0).status == ProductionTask.EnumStatus.FINISHED);
        // The closed route is recorded with a produced quantity of 100, while the other route
        // stays NEW and the machine center task keeps EXECUTING.
        assertEquals(100.0, row("productionTasks", 1).get("producedQty"));
        assertEquals("NEW", row("productionTasks", 2).get("status"));
        assertEquals("EXECUTING", row("machineCenterTasks", 1).get("status"));
    }

    /**
     * A device id and a print service address on the machine center make printing possible. Both
     * the task's drawings and a lot route's schema must show a PDF, and printing the schema must
     * add a print job for that route.
     */
    @Test
    public void job15_drawingsOfTheTaskAndOfALotRouteAreShownAndPrinted() throws Exception {
        set("machineCenters", 1, "deviceId", "PRN-01");
        set("machineCenters", 1, "defaultPrintingServiceURL", "ipp://label-printer-01/print");
        MachineCenterTaskActivity screen = openTask("anna");
        screen.findViewById(R.id.showDrawingsButton).performClick();
        DrawingActivity drawings = Robolectric.buildActivity(DrawingActivity.class, nextStarted(screen)).setup().get();
        assertShowsPdf(drawings);

        screen.listView.getAdapter().getView(0, null, screen.listView).findViewById(R.id.schemaButton).performClick();
        SchemaActivity schema = Robolectric.buildActivity(SchemaActivity.class, nextStarted(screen)).setup().get();
        assertShowsPdf(schema);
        shadowOf(schema).clickMenuItem(R.id.action_print);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(schema.getString(R.string.label_data_sent), ShadowToast.getTextOfLatestToast());
        // The print job is tied to the lot route, not to the task.
        assertEquals(1.0, row("printJobs", 1).get("productionLotRouteId"));
    }

    @Test
    public void withoutATaskExtraTheExecutingTaskIsFetchedAndFollowed() throws Exception {
        login("anna");
        // With no task extra, the screen has to ask the backend for the executing task itself. The
        // lifecycle is stepped by hand and the activity is made visible only after the wait.
        ActivityController<MachineCenterTaskActivity> controller = Robolectric.buildActivity(MachineCenterTaskActivity.class).create().start().postCreate(null).resume();
        // the socket opens while the executing task's answer waits for the main looper
        Thread.sleep(1000);
        MachineCenterTaskActivity screen = controller.visible().get();
        idleUntil(() -> screen.taskData != null);
        // The screen must also subscribe to the topic of the task it fetched, which ends in the
        // task id 1.
        idleUntil(() -> backend.subscribed("updateMachineCenterTask-1"));
    }

    /**
     * The task screen and the component list both follow the task's topic, so the ping waits for
     * two listeners. A "/postpone" with no payload then sends each of them to the task list, which
     * gives two starts.
     */
    @Test
    public void aCommandWithoutPayloadIsFollowedByTheTaskScreenAndItsComponents() {
        MachineCenterTaskActivity screen = openTask("anna");
        screen.findViewById(R.id.taskComponentsButton).performClick();
        opens(screen, MachineCenterTaskComponentListActivity.class);
        idleUntil(() -> backend.broadcast("updateMachineCenterTask-1", "/ping 0") == 2);
        backend.broadcast("updateMachineCenterTask-1", "/postpone");
        assertEquals(MachineCenterTaskListActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertEquals(MachineCenterTaskListActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    /** The screen's WebView loads the pdf.js viewer of the apk's assets on the PDF the backend sent. */
    private void assertShowsPdf(Activity activity) throws Exception {
        for (String asset : new String[]{"pdfjs/web/viewer.html", "pdfjs/build/pdf.min.js", "pdfjs/build/pdf.worker.min.js"}) {
            activity.getAssets().open(asset).close();
        }
        WebView webView = activity.findViewById(R.id.webView);
        idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        String url = shadowOf(webView).getLastLoadedUrl();
        String prefix = "file:///android_asset/pdfjs/web/viewer.html?file=";
        assertTrue(url, url.startsWith(prefix));
        byte[] pdf = Files.readAllBytes(Paths.get(url.substring(prefix.length())));
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    public void stopConfirmationRefusesAWrongScanIgnoresACancelledOneAndIsSkippedWhenNotRequired() {
        // A cancelled scan leaves the sign open, so the next close asks for confirmation again. A
        // scan of an employee who may not confirm is refused and also leaves the sign open. Once
        // the group no longer requires confirmation, the close goes straight to the reasons and no
        // approver is stored.
        MachineCenterTaskActivity screen = openTask("anna");
        screen.findViewById(R.id.taskStopButton).performClick();
        choose(0);
        idleUntil(() -> screen.stopSignDialog != null && screen.stopSignDialog.isShowing());
        dialogAfter(() -> screen.stopSignDialog.findViewById(R.id.closeStopButton).performClick()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The cancelled result is for the scanner the confirmation started, and it must change
        // nothing.
        shadowOf(screen).receiveResult(nextStarted(screen), Activity.RESULT_CANCELED, null);
        dialogAfter(() -> screen.stopSignDialog.findViewById(R.id.closeStopButton).performClick()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog refusal = dialogAfter(() -> scan(screen, "E001"));
        assertEquals("Employee \"E001\" cannot confirm this stop", message(refusal));
        refusal.dismiss();
        assertTrue(screen.stopSignDialog.isShowing());

        set("stopReasonGroups", 1, "requireStopReasonConfirmation", false);
        // Flipping the flag in the store is enough for the very next close to skip the scan, and
        // the reason list now offers this group's two reasons.
        screen.stopSignDialog.findViewById(R.id.closeStopButton).performClick();
        assertEquals(Arrays.asList("Breakdown", "Tool change"), choose(1));
        idleUntil(() -> screen.stopSignDialog == null);
        assertNull(row("machineCenterStops", 1).get("approvedByEmployeeId"));
    }

    @Test
    public void outputDialogAlwaysSendsFinishAndPostponeThroughOutputRegistration() {
        set("workCenters", 1, "outputDialogDisplay", "ALWAYS");
        // The controller is kept so the screen can be paused and resumed between the finish and
        // the postpone.
        ActivityController<MachineCenterTaskActivity> controller = openTaskController("anna");
        MachineCenterTaskActivity screen = controller.get();
        screen.findViewById(R.id.taskFinishButton).performClick();
        Intent finish = nextStarted(screen);
        assertEquals(MachineCenterTaskLotOperationsActivity.class.getName(), finish.getComponent().getClassName());
        // A finish sent through output registration carries no postpone reason. That absence is
        // what separates it from a postpone.
        assertNull(finish.getSerializableExtra("PostponeReason"));

        // The pause and resume stand for coming back from the lot operations screen before the
        // second button is used.
        controller.pause().resume();
        screen.findViewById(R.id.taskPostponeButton).performClick();
        choose(1);
        Intent postpone = nextStarted(screen);
        assertEquals(MachineCenterTaskLotOperationsActivity.class.getName(), postpone.getComponent().getClassName());
        assertEquals("P-02", ((PostponeReason) postpone.getSerializableExtra("PostponeReason")).code);
        // The task stays EXECUTING because these buttons only open output registration and do not
        // change the task themselves.
        assertEquals("EXECUTING", row("machineCenterTasks", 1).get("status"));
    }

    /**
     * On a task shared by two machine centers, the finish button reads "close" and the stop button
     * is hidden. Finishing disconnects every open employee, rows 1 and 6, and leaves the task
     * EXECUTING.
     */
    @Test
    public void onSeveralMachineCentersFinishClosesByDisconnectingEveryone() {
        set("workCenters", 1, "outputDialogDisplay", "HIDE");
        set("machineCenterTasks", 1, "machineCenterIds", Arrays.asList(1.0, 2.0));
        backend.store.insert("machineCenterTaskEmployees", Store.map("machineCenterTaskId", 1.0, "employeeId", 2.0, "open", true));
        MachineCenterTaskActivity screen = openTask("anna");
        assertEquals(screen.getString(R.string.close), text(screen, R.id.taskFinishButton));
        assertEquals(View.GONE, screen.findViewById(R.id.taskStopButton).getVisibility());
        screen.findViewById(R.id.taskFinishButton).performClick();
        assertEquals(MachineCenterTaskListActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        idleUntil(() -> Boolean.FALSE.equals(row("machineCenterTaskEmployees", 6).get("open")) && Boolean.FALSE.equals(row("machineCenterTaskEmployees", 1).get("open")));
        assertEquals("EXECUTING", row("machineCenterTasks", 1).get("status"));
    }

    /**
     * The task is postponed in the store after the screen has loaded, so the screen still offers
     * finish. The backend refuses it, the refusal text is shown, and no activity starts.
     */
    @Test
    public void aFinishTheBackendRefusesIsShownAndTheScreenStays() {
        set("workCenters", 1, "outputDialogDisplay", "HIDE");
        MachineCenterTaskActivity screen = openTask("anna");
        set("machineCenterTasks", 1, "status", "POSTPONED");
        AlertDialog question = dialogAfter(() -> screen.findViewById(R.id.taskFinishButton).performClick());
        assertEquals(screen.getString(R.string.you_sure_you_want_to_finish), message(question));
        AlertDialog refusal = dialogAfter(() -> question.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals("Task T-1001 is not executing", message(refusal));
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    /**
     * A second screen built from the same intent acts on the task while the first only listens.
     * The first shows the stop sign, drops it when the stop closes, and goes to the task list on
     * postpone, all by the WebSocket.
     */
    @Test
    public void anotherScreenOfTheTaskFollowsItsStopAndPostponeOverTheWebSocket() {
        MachineCenterTaskActivity screen = openTask("anna");
        idleUntil(() -> backend.subscribed("updateMachineCenterTask-1"));
        MachineCenterTaskActivity other = Robolectric.buildActivity(MachineCenterTaskActivity.class, screen.getIntent()).setup().get();
        idleUntil(() -> other.taskData != null);
        other.findViewById(R.id.taskStopButton).performClick();
        assertEquals("Organisational", choose(1).get(1));
        idleUntil(() -> screen.stopSignDialog != null && screen.stopSignDialog.isShowing());

        // Waiting for the other screen's own sign before clicking it, since the click needs that
        // dialog.
        idleUntil(() -> other.stopSignDialog != null);
        other.stopSignDialog.findViewById(R.id.closeStopButton).performClick();
        // No confirmation dialog is expected here; the close goes straight to the reason list.
        choose(0);
        idleUntil(() -> screen.stopSignDialog == null);
        other.findViewById(R.id.taskPostponeButton).performClick();
        choose(0);
        idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(MachineCenterTaskListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
