/*
 * Tests the machine-center list screen that @Before opens from the main menu after a login. Its
 * RecyclerView follows the selected tab: tab 0 holds two rows at start and tab 1 holds four. The
 * tests tap a row's star and read the drawable id in its tag. They insert a task into the backend
 * store to see a subscribed row refresh, and click rows to check which screen each one starts and
 * with which extras. One test delays one endpoint to see that a late answer does not replace the
 * tab on screen.
 */
package net.raltevo.mobile.production.machinecenter;

import static net.raltevo.mobile.production.JobsTestSupport.nextStarted;
import static net.raltevo.mobile.production.JobsTestSupport.openFromMain;
import static net.raltevo.mobile.production.JobsTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.raltevo.mobile.BackendTestBase;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.mtask.MachineCenterTask;
import net.raltevo.mobile.production.mtask.MachineCenterTaskDetailsActivity;
import net.raltevo.mobile.production.mtask.MachineCenterTaskListActivity;
import net.raltevo.stub.backend.Store;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 9, job 4: the machine-center list with its two tabs, favourites, live rows and row targets. */
@RunWith(RobolectricTestRunner.class)
public class MachineCenterListJobTest extends BackendTestBase {

    /**
     * Set by open before each test and shared by the test method and select.
     */
    MachineCenterListActivity screen;
    RecyclerView list;

    @Before
    public void open() {
        login("anna");
        screen = openFromMain(this::idleUntil, R.id.machineCenterList, MachineCenterListActivity.class);
        list = screen.findViewById(R.id.rvMachineCenterList);
        // Setup is done only once the adapter exists and tab 0 shows its two rows.
        idleUntil(() -> list.getAdapter() != null && rows(list).size() == 2);
    }

    @Test
    public void favouriteStarAddsToOwnTabRowsFollowRefreshAndARunningRowOpensItsTask() {
        View mc01 = rows(list).get(0);
        idleUntil(() -> text(mc01, R.id.tvMachineCenterValue).equals("MC-01 - Assembly line 1"));
        assertEquals("T-1001", text(mc01, R.id.tvDocumentNoValue));
        // The star icon is hidden on tab 0's rows, while tab 1 shows it, as the last test checks.
        assertEquals(View.GONE, mc01.findViewById(R.id.imageEmployeeMC).getVisibility());

        // all machine centers: MC-03 becomes a favourite
        select(1);
        idleUntil(() -> rows(list).size() == 4);
        // Tab 1's list carries exactly one item decoration.
        assertEquals(1, list.getItemDecorationCount());
        View mc03 = rows(list).get(2);
        idleUntil(() -> text(mc03, R.id.tvMachineCenterValue).startsWith("MC-03"));
        mc03.findViewById(R.id.imageEmployeeMC).performClick();
        // The icon's tag holds the drawable resource id, so the star state is read from the tag,
        // not from the image.
        idleUntil(() -> Integer.valueOf(R.drawable.star_yellow).equals(mc03.findViewById(R.id.imageEmployeeMC).getTag()));
        select(0);
        // With MC-03 added as a favourite, tab 0 grows from two rows to three.
        idleUntil(() -> rows(list).size() == 3);

        // another device adds a task on MC-02: its row is refreshed
        idleUntil(() -> backend.subscribed("updateMachineCenterList"));
        View mc02 = rows(list).get(1);
        idleUntil(() -> text(mc02, R.id.tvOpenProductionTaskQttValue).equals("(2)"));
        // machineCenterId 2.0 puts the new task on MC-02, so that row's open count should go from
        // (2) to (3) with no action on the device.
        synchronized (backend.store) {
            backend.store.insert("machineCenterTasks", Store.map("code", "T-1099", "status", "SCHEDULED", "machineCenterId", 2.0, "workCenterId", 1.0));
        }
        // rows(list) is read again inside the wait, since the refreshed row may be a different
        // view than mc02.
        idleUntil(() -> text(rows(list).get(1), R.id.tvOpenProductionTaskQttValue).equals("(3)"));

        rows(list).get(0).performClick();
        Intent details = nextStarted(this::idleUntil, MachineCenterTaskDetailsActivity.class);
        // A row with a running task starts the task details with the machine center code,
        // fromMCList true and the task itself as a serializable extra.
        assertEquals("MC-01", details.getStringExtra("MachineCenter"));
        assertTrue(details.getBooleanExtra("fromMCList", false));
        assertEquals("T-1001", ((MachineCenterTask) details.getSerializableExtra("MachineCenterTask")).code);
    }

    @Test
    public void removedFavouriteLeavesOwnTabAndARowWithoutTaskOpensTheTaskList() {
        select(1);
        idleUntil(() -> rows(list).size() == 4);
        View mc01 = rows(list).get(0);
        // On tab 1, MC-01 starts as a favourite, so tapping its star removes it.
        idleUntil(() -> Integer.valueOf(R.drawable.star_yellow).equals(mc01.findViewById(R.id.imageEmployeeMC).getTag()));
        mc01.findViewById(R.id.imageEmployeeMC).performClick();
        idleUntil(() -> Integer.valueOf(R.drawable.star_gray).equals(mc01.findViewById(R.id.imageEmployeeMC).getTag()));

        // MC-04's row, with no task, bound again to MC-01 with its task
        MachineCenterAdapter.ViewHolder holder = (MachineCenterAdapter.ViewHolder) list.getChildViewHolder(rows(list).get(3));
        ((MachineCenterAdapter) list.getAdapter()).onBindViewHolder(holder, 0);
        // Binding position 0 into MC-04's holder must show the task fields again, so a recycled
        // row keeps none of the hidden state of a row without a task.
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.tvDocumentNoValue).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.tvOperationLabel).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.tvPlannedFinishValue).getVisibility());
        ((MachineCenterAdapter) list.getAdapter()).onBindViewHolder(holder, 3);

        // MC-04 is stopped with no task
        rows(list).get(3).performClick();
        // The holder was bound back to position 3 before the tap, so the tap acts on MC-04, which
        // has no task and starts the task list instead of the details.
        Intent tasks = nextStarted(this::idleUntil, MachineCenterTaskListActivity.class);
        assertEquals("MC-04", tasks.getStringExtra("MachineCenter"));

        select(0);
        // With MC-01 removed, tab 0 shows only MC-02.
        idleUntil(() -> rows(list).size() == 1);
        List<View> own = rows(list);
        idleUntil(() -> text(own.get(0), R.id.tvMachineCenterValue).startsWith("MC-02"));
    }

    @Test
    public void aLateAnswerForTheOwnTabLeavesTheOtherTabShown() throws Exception {
        // the own tab's answer comes 2 s late; the stand-in handles requests one at a time, so the
        // delay is the server's, after the handler, and the other tab's answers go first
        backend.on("/api/MachineCenter/getEmployeeMachineCenterListData", c -> new MockResponse()
                .setBody("{\"status\":\"success\",\"result\":[]}").setHeadersDelay(2, TimeUnit.SECONDS));
        // The three switches send requests for both tabs; the delayed own-tab answer comes last
        // and must not replace tab 1's four rows.
        select(1);
        select(0);
        select(1);
        idleUntil(() -> rows(list).size() == 4);
        // The row count is checked again after loading ends, so a late own-tab answer would show
        // up here as a change.
        idleUntil(() -> !screen.loadingSpinner.isLoading());
        assertEquals(4, rows(list).size());
        // A visible star shows that tab 1's rows are on screen, since tab 0 hides it.
        assertEquals(View.VISIBLE, rows(list).get(0).findViewById(R.id.imageEmployeeMC).getVisibility());
    }

    /**
     * TabLayout.Tab.select notifies the tab-selected listeners, as a user's tap would.
     */
    private void select(int tab) {
        ((TabLayout) screen.findViewById(R.id.workCenterGroupTabLayout)).getTabAt(tab).select();
    }
}
