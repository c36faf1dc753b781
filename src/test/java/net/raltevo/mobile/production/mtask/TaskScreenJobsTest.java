package net.raltevo.mobile.production.mtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.BackendTestBase;
import net.raltevo.mobile.production.MainActivity;
import net.raltevo.mobile.production.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Issue 6 jobs 5-12 and 15 on the task screen (MachineCenterTaskActivity), reached as the app reaches
 * it: main menu → task list → the executing task T-1001 of Anna on MC-01.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class TaskScreenJobsTest extends BackendTestBase {

    @Test
    public void job6_taskScreenShowsTheTaskItsRowsAndTicks() {
        MachineCenterTaskActivity screen = openTask("anna");
        assertEquals("[MC-01][T-1001]: [" + screen.task.standardOperation + "]", screen.getTitle().toString());
        assertEquals("Cut boards L-2001", text(screen, R.id.tvDescriptionValue));
        ListView rows = screen.findViewById(R.id.lvProductionTaskList);
        assertEquals(1, rows.getAdapter().getCount());
        idleUntil(() -> !text(screen, R.id.tvRemainingTimeValue).isEmpty());
        String before = text(screen, R.id.tvRemainingTimeValue);
        idleUntil(() -> !text(screen, R.id.tvRemainingTimeValue).equals(before));
        assertEquals("E001", screen.employees.get(0).code);
    }

    // ------------------------------------------------------------------------------ helpers

    /** Logs in, opens the task list from the main menu and the screen of the task it opens. */
    MachineCenterTaskActivity openTask(String user) {
        login(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> main.findViewById(R.id.productionTasks).isEnabled());
        main.findViewById(R.id.productionTasks).performClick();
        MachineCenterTaskListActivity list = Robolectric.buildActivity(MachineCenterTaskListActivity.class, nextStarted(main)).setup().get();
        Intent intent = nextStarted(list);
        assertEquals(MachineCenterTaskActivity.class.getName(), intent.getComponent().getClassName());
        MachineCenterTaskActivity screen = Robolectric.buildActivity(MachineCenterTaskActivity.class, intent).setup().get();
        idleUntil(() -> screen.taskData != null && screen.listView != null && screen.findViewById(R.id.taskFinishButton).isEnabled());
        return screen;
    }

    /** Picks the entry of the open list dialog; returns the entries. */
    List<String> choose(int index) {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) entries.add(dialog.getListView().getAdapter().getItem(i).toString());
        ShadowAlertDialog.reset();
        shadowOf(dialog).clickOnItem(index);
        return entries;
    }

    /** Runs the action and returns the message of the dialog it leads to (left open). */
    AlertDialog dialogAfter(Runnable action) {
        ShadowAlertDialog.reset();
        action.run();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    Intent nextStarted(Activity activity) {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    Map<String, Object> row(String table, Object id) {
        return backend.store.byId(table, id);
    }

    /** Changes a row of the stand-in as another device or the back office would. */
    void set(String table, Object id, String field, Object value) {
        synchronized (backend.store) {
            row(table, id).put(field, value);
        }
    }
}
