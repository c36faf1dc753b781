package net.raltevo.mobile.production.mtask;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import net.raltevo.mobile.CoreJobTestBase;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.production.MainActivity;
import net.raltevo.mobile.production.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Steps of the tests that work on the task screen (MachineCenterTaskActivity), reached as the app reaches it. */
public abstract class TaskScreenTestBase extends CoreJobTestBase {

    /** Logs in on the user's machine center, opens the task list from the main menu and the task it opens. */
    protected MachineCenterTaskActivity openTask(String user) {
        return openTaskController(user).get();
    }

    protected ActivityController<MachineCenterTaskActivity> openTaskController(String user) {
        if (user.equals("dora")) {
            ApplicationUtils.getDefaultSharedPreferences().edit()
                    .putString("work_center_preference", "WC-PACK").putString("machine_center_preference", "MC-03").commit();
        }
        login(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> main.findViewById(R.id.productionTasks).isEnabled());
        main.findViewById(R.id.productionTasks).performClick();
        MachineCenterTaskListActivity list = opens(main, MachineCenterTaskListActivity.class);
        Intent intent = nextStarted(list);
        assertEquals(MachineCenterTaskActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MachineCenterTaskActivity> controller = Robolectric.buildActivity(MachineCenterTaskActivity.class, intent).setup();
        MachineCenterTaskActivity screen = controller.get();
        idleUntil(() -> screen.taskData != null && screen.listView != null && screen.findViewById(R.id.taskFinishButton).isEnabled());
        return controller;
    }
}
