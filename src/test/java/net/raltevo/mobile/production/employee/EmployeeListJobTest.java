package net.raltevo.mobile.production.employee;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import net.raltevo.mobile.CoreJobTestBase;
import net.raltevo.mobile.production.MainActivity;
import net.raltevo.mobile.production.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Employees, from the main menu: the active employees of the user's machine center. */
@RunWith(RobolectricTestRunner.class)
public class EmployeeListJobTest extends CoreJobTestBase {

    @Test
    public void listsTheEmployeesOfTheMachineCenter() {
        login("carl");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.employees).performClick();
        EmployeeListActivity employees = opens(main, EmployeeListActivity.class);
        ListView list = employees.findViewById(R.id.lvEmployees);
        idleUntil(() -> list.getAdapter() != null);
        // MC-01 (the device's machine center): Anna and Ben; Carl's own MC-02 people are not listed
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("E001 - Anna Berg", list.getAdapter().getItem(0));
        assertEquals("E002 - Ben Novak", list.getAdapter().getItem(1));
    }
}
