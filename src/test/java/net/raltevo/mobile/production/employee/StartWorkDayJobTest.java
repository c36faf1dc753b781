/*
 * Tests the start-work-day screen after a login. One test waits for the time field to fill, checks
 * the greeting, today's date and the time to work, then taps start and expects the main screen and
 * a workDayStarted flag in the backend store. The other test taps logout and expects the login
 * screen to start with FLAG_ACTIVITY_CLEAR_TOP set.
 */
package net.raltevo.mobile.production.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.util.Date;

import net.raltevo.mobile.CoreJobTestBase;
import net.raltevo.mobile.data.DateUtils;
import net.raltevo.mobile.login.LoginActivity;
import net.raltevo.mobile.production.MainActivity;
import net.raltevo.mobile.production.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start work day (where login sends an employee whose day has not started). */
@RunWith(RobolectricTestRunner.class)
public class StartWorkDayJobTest extends CoreJobTestBase {

    @Test
    public void greetsAndStartsTheWorkDay() {
        login("ben");
        StartWorkDayActivity screen = Robolectric.buildActivity(StartWorkDayActivity.class).setup().get();
        TextView time = screen.findViewById(R.id.tvTimeToWorkValue);
        // The test waits for the time field to be non-empty before it reads any text, so the
        // assertions below never see a field that is still blank.
        idleUntil(() -> time.getText().length() > 0);
        assertEquals("Hello, Ben Novak", text(screen, R.id.tvMainText));
        assertEquals("Today is " + DateUtils.format(new Date(), "yyyy-MM-dd"), text(screen, R.id.tvTodaysDate));
        assertEquals("Time to work: 08:00", time.getText().toString());

        screen.findViewById(R.id.startWorkButton).performClick();
        opens(screen, MainActivity.class);
        // The flag is read from the employees row with id 2 in the backend store, so the tap must
        // have reached the backend, not just changed the screen.
        assertEquals(true, backend.store.byId("employees", 2).get("workDayStarted"));
    }

    @Test
    public void logoutGoesBackToTheLoginScreen() {
        login("ben");
        StartWorkDayActivity screen = Robolectric.buildActivity(StartWorkDayActivity.class).setup().get();
        screen.findViewById(R.id.logout).performClick();
        Intent intent = startedFromApp();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The bitwise and tests only the CLEAR_TOP bit, so other flags on the intent do not affect
        // the result.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(StartWorkDayActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
