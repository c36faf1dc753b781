/*
 * Checks the main menu that a logged-in employee reaches. It covers which screen each button
 * starts, how the main_menu_items preference hides buttons, and the end-work and logout flows. It
 * also covers the work and machine center checks made before production tasks, and the menu's
 * state when its production task setup fails. openMain clears GlobalData.productionTaskSetup and
 * waits until it is set again, so each test works on a menu whose setup has loaded. The expected
 * outcomes follow from the backend data, for instance anna's executing task and carl's end of work
 * going through.
 */
package net.raltevo.mobile.production;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.Arrays;
import java.util.HashSet;

import net.raltevo.mobile.CoreJobTestBase;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.request.GlobalData;
import net.raltevo.mobile.login.LoginActivity;
import net.raltevo.mobile.production.employee.EmployeeListActivity;
import net.raltevo.mobile.production.employee.StartWorkDayActivity;
import net.raltevo.mobile.production.job.JobListActivity;
import net.raltevo.mobile.production.lot.ProductionLotInformationActivity;
import net.raltevo.mobile.production.machinecenter.MachineCenterListActivity;
import net.raltevo.mobile.production.mtask.MachineCenterTaskListActivity;
import net.raltevo.mobile.production.opreation.OperationRegistrationActivity;
import net.raltevo.mobile.production.productioncycle.ProductionCyclesListActivity;
import net.raltevo.mobile.production.quality.QualityReportsActivity;
import net.raltevo.stub.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main menu (where login sends an employee whose work day has started). */
@RunWith(RobolectricTestRunner.class)
public class MainMenuJobTest extends CoreJobTestBase {

    @Test
    public void eachButtonOpensItsScreen() {
        login("anna");
        ActivityController<MainActivity> controller = openMain();
        // Each pair is a button id and the activity it must start; production tasks is left out
        // because it first waits for an asynchronous center check.
        Object[][] buttons = {
                {R.id.machineCenterList, MachineCenterListActivity.class},
                {R.id.productionCyclesList, ProductionCyclesListActivity.class},
                {R.id.jobs, JobListActivity.class},
                {R.id.statistics, StatisticsActivity.class},
                {R.id.qualityReports, QualityReportsActivity.class},
                {R.id.employees, EmployeeListActivity.class},
                {R.id.operationRegistration, OperationRegistrationActivity.class},
                {R.id.productionLotInformation, ProductionLotInformationActivity.class}};
        for (Object[] button : buttons) {
            controller.get().findViewById((Integer) button[0]).performClick();
            Intent intent = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), intent.getComponent().getClassName());
            // Pausing and resuming the menu between clicks puts it back in the foreground, so each
            // button is tapped on a resumed screen.
            controller.pause().resume();
        }
        // production tasks: the work and machine centers are validated first
        controller.get().findViewById(R.id.productionTasks).performClick();
        // Unlike the buttons above, this start happens only after the center check answers, so the
        // looper is idled until an activity is queued.
        idleUntil(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent tasks = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MachineCenterTaskListActivity.class.getName(), tasks.getComponent().getClassName());
        assertTrue(tasks.getBooleanExtra("redirectToExecuting", false));
    }

    @Test
    public void itemsMissingFromTheMenuSettingAreHidden() {
        // Only statistics and endWork are listed, so the other items must be GONE; the set is
        // committed synchronously before the menu is built.
        ApplicationUtils.getDefaultSharedPreferences().edit()
                .putStringSet("main_menu_items", new HashSet<>(Arrays.asList("statistics", "endWork"))).commit();
        login("anna");
        MainActivity main = openMain().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.statistics).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.endWork).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.productionTasks).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.employees).getVisibility());
    }

    @Test
    public void endWorkIsRefusedWhileATaskIsExecuting() {
        login("anna");
        MainActivity main = openMain().get();
        // The refusal names the executing task, while the work day stays started in the backend
        // and the button is usable again.
        assertEquals("You cannot end work while tasks are executing:\nASM-10 - MC-01 - T-1001",
                dialogMessage(() -> main.findViewById(R.id.endWork).performClick()));
        assertEquals(true, backend.store.byId("employees", 1).get("workDayStarted"));
        assertTrue(main.findViewById(R.id.endWork).isEnabled());
    }

    @Test
    public void endWorkEndsTheDayAndLogoutLeaves() {
        // carl can end the day: the app goes to StartWorkDayActivity and the work day flag of
        // employee 3 in the backend turns false.
        login("carl");
        MainActivity main = openMain().get();
        main.findViewById(R.id.endWork).performClick();
        assertEquals(StartWorkDayActivity.class.getName(), startedFromApp().getComponent().getClassName());
        assertEquals(false, backend.store.byId("employees", 3).get("workDayStarted"));

        // Logging out from a newly opened menu must start LoginActivity and empty the stored
        // session token.
        MainActivity again = openMain().get();
        again.findViewById(R.id.logoutButton).performClick();
        assertEquals(LoginActivity.class.getName(), startedFromApp().getComponent().getClassName());
        assertEquals("", ApplicationUtils.getSessionToken());
    }

    @Test
    public void productionTasksNeedValidCenters() {
        login("anna");
        // MC-03 does not belong to WC-ASM, so the production tasks button must refuse with a
        // message that names both centers.
        ApplicationUtils.getDefaultSharedPreferences().edit().putString("machine_center_preference", "MC-03").commit();
        MainActivity main = openMain().get();
        assertEquals("Machine center \"MC-03\" does not belong to work center \"WC-ASM\"",
                dialogMessage(() -> main.findViewById(R.id.productionTasks).performClick()));

        // An empty machine center is reported as not set instead of being checked against the work
        // center.
        ApplicationUtils.getDefaultSharedPreferences().edit().putString("machine_center_preference", "").commit();
        assertEquals("Machine center is not set",
                dialogMessage(() -> main.findViewById(R.id.productionTasks).performClick()));
        // Neither refusal may start the task list.
        assertFalse(shadowOf(main).peekNextStartedActivity() != null);
    }

    @Test
    public void aFailedSetupLeavesProductionTasksOff() {
        login("anna");
        // Throwing a Refusal from the route handler makes the backend refuse the setup call, and
        // its text is the message the menu shows.
        backend.on("/api/ProductionTaskOperation/getProductionTaskSetup", c -> {
            throw new Backend.Refusal("Setup unavailable");
        });
        // The one-element array lets the lambda given to dialogMessage hand the built activity
        // back out.
        MainActivity[] main = new MainActivity[1];
        assertEquals("Setup unavailable", dialogMessage(() -> main[0] = Robolectric.buildActivity(MainActivity.class).setup().get()));
        // Without the setup the other buttons are enabled, while production tasks stays disabled.
        assertTrue(main[0].findViewById(R.id.jobs).isEnabled());
        assertFalse(main[0].findViewById(R.id.productionTasks).isEnabled());
        // a refused end of work enables the menu again, still without production tasks
        dialogMessage(() -> main[0].findViewById(R.id.endWork).performClick());
        assertTrue(main[0].findViewById(R.id.endWork).isEnabled());
        assertFalse(main[0].findViewById(R.id.productionTasks).isEnabled());
    }

    /** The menu, once its production task setup has arrived. */
    private ActivityController<MainActivity> openMain() {
        // The setup is held in a static field that outlives any single activity, so it is cleared
        // first; otherwise a value left from an earlier menu would end the wait at once.
        GlobalData.productionTaskSetup = null;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> GlobalData.productionTaskSetup != null);
        return controller;
    }
}
