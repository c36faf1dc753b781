/*
 * Robolectric tests of the job screens against the backend of BackendTestBase, each run after the
 * same login in @Before. The tests open the job list from the main menu and follow each intent a
 * screen starts into the next screen. They act on that screen's views and dialogs, then check both
 * what is shown and what the backend store holds. The private helpers open the list and wait for
 * its adapter, read a dialog's item labels in order, and compute local midnight so date values can
 * be compared on any day.
 */
package net.raltevo.mobile.production.job;

import static net.raltevo.mobile.production.JobsTestSupport.newDialog;
import static net.raltevo.mobile.production.JobsTestSupport.newMessage;
import static net.raltevo.mobile.production.JobsTestSupport.nextStarted;
import static net.raltevo.mobile.production.JobsTestSupport.openFromMain;
import static net.raltevo.mobile.production.JobsTestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.BackendTestBase;
import net.raltevo.mobile.production.R;
import net.raltevo.stub.backend.Backend;
import net.raltevo.stub.backend.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Issue 9, jobs 1-3: the job list, a new job, a job's status changes. */
@RunWith(RobolectricTestRunner.class)
public class JobJobsTest extends BackendTestBase {

    @Before
    public void loginAnna() {
        login("anna");
    }

    @Test
    public void jobListShowsTheOpenJobsAndARowOpensItsJob() {
        // openJobList returns only once the list has an adapter, so getAdapter is not null here.
        ListView jobs = openJobList().findViewById(R.id.lvJobs);
        // J-7004 is DONE, a closed status
        assertEquals(3, jobs.getAdapter().getCount());
        // getView with a null convertView builds a fresh row for position 1, and its fields fill
        // in later, so the test waits for the document number before it reads the other fields.
        View row = jobs.getAdapter().getView(1, null, jobs);
        idleUntil(() -> text(row, R.id.tvDocumentNoValue).equals("J-7002"));
        assertEquals("CLEAN", text(row, R.id.tvJobTypeValue));
        assertEquals("IN_PROGRESS", text(row, R.id.tvStatusValue));
        // today builds the expected text from today's local midnight plus 8 * 3,600,000 ms,
        // formatted as yyyy-MM-dd HH:mm:ss, so the planned start must be 08:00:00 on the day the
        // test runs.
        assertEquals(today("HH:mm:ss", 8) , text(row, R.id.tvPlannedStartValue));

        row.performClick();
        // The jobId extra is read as a long with 0 as its default, so 2L proves that the J-7002
        // row passed its own id.
        assertEquals(2L, nextStarted(this::idleUntil, JobActivity.class).getLongExtra("jobId", 0));
    }

    @Test
    public void newJobIsCreatedAndOpensWithTheStatusChoice() {
        openJobList().findViewById(R.id.newJobButton).performClick();
        JobCreateActivity create = startNext(this::idleUntil, JobCreateActivity.class);
        Spinner types = create.findViewById(R.id.jobTypeSpinner);
        // The selections below need the loaded job types, so the test waits for the spinner's
        // adapter first.
        idleUntil(() -> types.getAdapter() != null);
        assertEquals("REPAIR", types.getAdapter().getItem(0));
        assertEquals(2, types.getAdapter().getCount());
        // Position 1 of the type spinner ends up in the store as jobTypeId 2, and position 1 of
        // the project spinner as projectId 2, as the checks below confirm.
        types.setSelection(1);
        ((Spinner) create.findViewById(R.id.projectSpinner)).setSelection(1);
        ((EditText) create.findViewById(R.id.etDescriptionValue)).setText("Oil the press");
        ((EditText) create.findViewById(R.id.etHoursValue)).setText("2.5");
        create.findViewById(R.id.jobSaveButton).performClick();

        Intent open = nextStarted(this::idleUntil, JobActivity.class);
        // The new job's id is assigned by the backend, so the row is looked up by the description
        // typed above.
        Map<String, Object> job = backend.store.find("jobs", "description", "Oil the press");
        assertEquals(2L, (long) Store.toLong(job.get("jobTypeId")));
        assertEquals(2L, (long) Store.toLong(job.get("projectId")));
        assertEquals(2.5, Store.toDouble(job.get("plannedDurationHour")), 0);
        // employeeId and jobStatusId were never on the form, so these values are set without
        // input.
        assertEquals(1L, (long) Store.toLong(job.get("employeeId")));
        assertEquals(1L, (long) Store.toLong(job.get("jobStatusId")));
        // plannedStart equals today's local midnight in milliseconds, so the created job carries
        // the date with no time of day.
        assertEquals(midnight(), (long) Store.toLong(job.get("plannedStart")));
        // assertEquals compares objects here, so the extra must be a Long holding the same id; an
        // Integer extra would not be equal.
        assertEquals(Store.toLong(job.get("id")), open.getSerializableExtra("jobId"));
        assertTrue(open.getBooleanExtra("showDialog", false));
        assertTrue(create.isFinishing());

        // The intent the create screen started is replayed into a new JobActivity, and its
        // showDialog extra is expected to open the status choice right away.
        Robolectric.buildActivity(JobActivity.class, open).setup();
        AlertDialog choice = newDialog(this::idleUntil, null);
        // The four status codes must appear in exactly this order.
        assertEquals(List.of("IN_PROGRESS", "ON_HOLD", "DONE", "CANCELLED"), items(choice));
    }

    @Test
    public void statusChangeAsksTheSpentTimeAndAClosedStatusClosesTheJob() {
        ListView jobs = openJobList().findViewById(R.id.lvJobs);
        // Position 2 is the J-7003 row, as the document number assertion below shows.
        jobs.getAdapter().getView(2, null, jobs).performClick();
        JobActivity screen = startNext(this::idleUntil, JobActivity.class);
        // the button is enabled in the layout: wait for the job and its statuses to load (no spinner)
        idleUntil(() -> !screen.loadingSpinner.isLoading() && screen.findViewById(R.id.jobChangeStatusButton).isEnabled());
        assertEquals("J-7003", text(screen, R.id.tvDocumentNoValue));
        assertEquals("Postponed", text(screen, R.id.tvJobStatusValue));

        // ON_HOLD asks the spent time (30) when it is left
        screen.findViewById(R.id.jobChangeStatusButton).performClick();
        AlertDialog choice = newDialog(this::idleUntil, null);
        // clickOnItem takes a position, so the index is looked up by label instead of being
        // assumed from the list order.
        shadowOf(choice).clickOnItem(items(choice).indexOf("IN_PROGRESS"));
        AlertDialog spent = newDialog(this::idleUntil, choice);
        EditText hours = spent.findViewById(R.id.etDuration);
        // Only the hint's being a positive number is checked, not its exact value.
        assertTrue(Double.parseDouble(hours.getHint().toString()) > 0);
        // A lone dot cannot be parsed, so confirming it must bring up an error dialog while the
        // spent-time dialog stays open for the second try.
        hours.setText(".");
        spent.findViewById(R.id.confirmDurationButton).performClick();
        AlertDialog notANumber = newDialog(this::idleUntil, spent);
        assertEquals(screen.getString(R.string.error_duration_not_a_number, "."), shadowOf(notANumber).getMessage().toString());
        // After the error is dismissed, the same spent-time field and button are used again.
        notANumber.dismiss();
        hours.setText("1.5");
        spent.findViewById(R.id.confirmDurationButton).performClick();
        // The status label Executing stands for the IN_PROGRESS choice, and the store shows
        // jobStatusId 2 for it.
        idleUntil(() -> !screen.loadingSpinner.isLoading() && text(screen, R.id.tvJobStatusValue).equals("Executing"));
        Map<String, Object> job = backend.store.byId("jobs", 3);
        assertEquals(2L, (long) Store.toLong(job.get("jobStatusId")));
        List<Map<String, Object>> entries = backend.store.where("jobStatusEntries", "jobId", 3);
        // The newest status entry of job 3 must carry the 1.5 typed, not the hinted value.
        assertEquals(1.5, Store.toDouble(entries.get(entries.size() - 1).get("spentTimeInHours")), 0);

        // IN_PROGRESS makes its entry itself; DONE is closed
        screen.findViewById(R.id.jobChangeStatusButton).performClick();
        AlertDialog again = newDialog(this::idleUntil, spent);
        shadowOf(again).clickOnItem(items(again).indexOf("DONE"));
        // Choosing DONE closes the screen without asking for spent time, and the job's jobStatusId
        // becomes 4.
        idleUntil(screen::isFinishing);
        assertEquals(4L, (long) Store.toLong(job.get("jobStatusId")));
    }

    @Test
    public void refusedNewJobShowsTheReasonAndStays() {
        openJobList().findViewById(R.id.newJobButton).performClick();
        JobCreateActivity create = startNext(this::idleUntil, JobCreateActivity.class);
        idleUntil(() -> ((Spinner) create.findViewById(R.id.jobTypeSpinner)).getAdapter() != null);
        ((EditText) create.findViewById(R.id.etHoursValue)).setText(".");
        create.findViewById(R.id.jobSaveButton).performClick();
        AlertDialog notANumber = newDialog(this::idleUntil, null);
        assertEquals(create.getString(R.string.error_duration_not_a_number, "."), shadowOf(notANumber).getMessage().toString());
        ((EditText) create.findViewById(R.id.etHoursValue)).setText("0");
        create.findViewById(R.id.jobSaveButton).performClick();
        // Zero parses as a number but fails the positive-duration rule, so a second message with a
        // different text follows the first dialog.
        assertEquals("The planned duration must be greater than 0 hours", newMessage(this::idleUntil, notANumber));
        assertTrue(!create.isFinishing());
        // No job with id 6 exists after either refused save, so neither attempt created one.
        assertNull(backend.store.find("jobs", "id", 6));
    }

    @Test
    public void statusChangeGoesOnWithoutTheStatusListAndTheClockEndsWithTheScreen() {
        // Every call to the status-list endpoint is refused, yet the choice dialog still lists
        // IN_PROGRESS below, so the status change must work without that list.
        backend.on("/api/HrJob/getJobStatusListData", c -> {
            throw new Backend.Refusal("Statuses are unavailable");
        });
        // JobActivity is built directly with jobId 3 as a long extra, without going through the
        // list.
        ActivityController<JobActivity> controller = Robolectric.buildActivity(JobActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), JobActivity.class).putExtra("jobId", 3L)).setup();
        JobActivity screen = controller.get();
        // The refusal is the first dialog, shown before the change button is enabled.
        AlertDialog refusal = newDialog(this::idleUntil, null);
        idleUntil(() -> !screen.loadingSpinner.isLoading() && screen.findViewById(R.id.jobChangeStatusButton).isEnabled());
        screen.findViewById(R.id.jobChangeStatusButton).performClick();
        AlertDialog choice = newDialog(this::idleUntil, refusal);
        shadowOf(choice).clickOnItem(items(choice).indexOf("IN_PROGRESS"));
        idleUntil(() -> !screen.loadingSpinner.isLoading() && text(screen, R.id.tvJobStatusValue).equals("Executing"));
        assertEquals(2L, (long) Store.toLong(backend.store.byId("jobs", 3).get("jobStatusId")));
        controller.pause().stop().destroy();
        // After pause, stop and destroy the handler holds no message with what 0, so the clock's
        // repeated update is not left queued after the screen ends.
        assertFalse(screen.handler.hasMessages(0));
    }

    private JobListActivity openJobList() {
        JobListActivity list = openFromMain(this::idleUntil, R.id.jobs, JobListActivity.class);
        // Waiting for the adapter here means no caller reads an unloaded list.
        idleUntil(() -> ((ListView) list.findViewById(R.id.lvJobs)).getAdapter() != null);
        return list;
    }

    private static List<String> items(AlertDialog dialog) {
        // The label of each item is taken with String.valueOf in position order, so callers can
        // map a label to a position with indexOf.
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            out.add(String.valueOf(dialog.getListView().getAdapter().getItem(i)));
        }
        return out;
    }

    private static long midnight() {
        // Calendar.getInstance uses the default time zone, so this is local midnight, the same
        // zone SimpleDateFormat in today uses.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String today(String timePattern, int hour) {
        // For hour 8, the date prefix joined to the pattern HH:mm:ss gives today's date followed
        // by 08:00:00; the L suffix keeps the product in long arithmetic.
        return new SimpleDateFormat("yyyy-MM-dd " + timePattern).format(midnight() + hour * 3600_000L);
    }
}
