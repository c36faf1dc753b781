/*
 * Drives the production-cycle list under Robolectric as user anna and checks it against the
 * backend's store. Each test starts on the own-work-centers tab holding one row, WC-ASM. The tests
 * mark components delivered and see the row rebind, and push a progress change through the store
 * for the live update. They also favourite WC-PACK from the all-work-centers tab, rebind a holder
 * by hand and check a refusal. Rows fill in asynchronously, so texts are awaited with idleUntil,
 * and rows are looked up again after a rebind.
 */
package net.raltevo.mobile.production.productioncycle;

import static net.raltevo.mobile.production.JobsTestSupport.newMessage;
import static net.raltevo.mobile.production.JobsTestSupport.openFromMain;
import static net.raltevo.mobile.production.JobsTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import net.raltevo.mobile.BackendTestBase;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.workcenter.WorkCenterAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 9, job 5: the production-cycle list, components delivered, favourites, live rows. */
@RunWith(RobolectricTestRunner.class)
public class ProductionCyclesJobTest extends BackendTestBase {

    ProductionCyclesListActivity screen;
    RecyclerView list;

    /**
     * Logs in, opens the list from the main screen and waits for the adapter.
     */
    @Before
    public void open() {
        login("anna");
        screen = openFromMain(this::idleUntil, R.id.productionCyclesList, ProductionCyclesListActivity.class);
        list = screen.findViewById(R.id.rvProductionCyclesList);
        // Exactly one row is awaited so every test can take row 0 as WC-ASM's row.
        idleUntil(() -> list.getAdapter() != null && rows(list).size() == 1);
    }

    @Test
    public void componentsDeliveredFavouriteAndRefreshedRow() {
        View asm = rows(list).get(0);
        idleUntil(() -> text(asm, R.id.tvWorkCenterValue).equals("WC-ASM"));
        // The row shows cycle 41 with its progress and, as next status, the state of the following
        // cycle. The button acts on that next cycle, store row 3 (cycle 42 in the refusal test),
        // while progress comes from store row 2.
        assertEquals("41", text(asm, R.id.tvProductionCycleValue));
        assertEquals("60%", text(asm, R.id.tvProductionCycleProgressValue));
        assertEquals("Components requested", text(asm, R.id.tvNextProductionCycleStatusValue));
        asm.findViewById(R.id.componentsDeliveredButton).performClick();
        // the answer binds the row again, at the list's next layout
        idleUntil(() -> text(rows(list).get(0), R.id.tvNextProductionCycleStatusValue).equals("Components delivered"));
        assertEquals(View.GONE, rows(list).get(0).findViewById(R.id.componentsDeliveredButton).getVisibility());
        assertEquals("COMPONENTSDELIVERED", backend.store.byId("productionCycles", 3).get("status"));

        // another device reports progress: the row follows
        idleUntil(() -> backend.subscribed("updateProductionCycleList"));
        synchronized (backend.store) {
            backend.store.byId("productionCycles", 2).put("progress", 75.0);
        }
        // 75.0 in the store shows as 75%, just as 60% did before.
        idleUntil(() -> text(rows(list).get(0), R.id.tvProductionCycleProgressValue).equals("75%"));

        // all work centers: WC-PACK becomes a favourite and joins the own tab
        ((TabLayout) screen.findViewById(R.id.workCenterGroupTabLayout)).getTabAt(1).select();
        idleUntil(() -> rows(list).size() == 2);
        // Tab 1 lists all work centers: two rows, with one item decoration on the list.
        assertEquals(1, list.getItemDecorationCount());
        View pack = rows(list).get(1);
        idleUntil(() -> text(pack, R.id.tvWorkCenterValue).equals("WC-PACK"));
        pack.findViewById(R.id.imageEmployeeWC).performClick();
        // The star_yellow drawable id as the image's tag is the sign that the favourite answer
        // came back.
        idleUntil(() -> Integer.valueOf(R.drawable.star_yellow).equals(pack.findViewById(R.id.imageEmployeeWC).getTag()));
        ((TabLayout) screen.findViewById(R.id.workCenterGroupTabLayout)).getTabAt(0).select();
        // Back on tab 0, the own tab now holds two rows: WC-ASM and the new favourite.
        idleUntil(() -> rows(list).size() == 2);
    }

    @Test
    public void aDeliveredRowStaysDeliveredAndARecycledRowKeepsItsOwnButton() {
        set("productionCycles", 5, "status", "REQUESTCOMPONENTS");
        ((TabLayout) screen.findViewById(R.id.workCenterGroupTabLayout)).getTabAt(1).select();
        // Store row 5 was set to the requested state before the tab switch, and position 1
        // (WC-PACK) is later expected to show an enabled button.
        idleUntil(() -> rows(list).size() == 2 && text(rows(list).get(1), R.id.tvWorkCenterValue).equals("WC-PACK"));
        WorkCenterAdapter.ViewHolder holder = (WorkCenterAdapter.ViewHolder) list.getChildViewHolder(rows(list).get(0));
        WorkCenterAdapter adapter = (WorkCenterAdapter) holder.getBindingAdapter();
        View button = holder.itemView.findViewById(R.id.componentsDeliveredButton);
        // the request's spinner leaves the screen once its answer is handled
        ViewGroup main = screen.findViewById(R.id.mainLayout);
        int children = main.getChildCount();
        // The wait only proves the answer was handled if the spinner is already added when the
        // click returns, so the child count is taken before the click.
        button.performClick();
        idleUntil(() -> main.getChildCount() == children);
        assertEquals("COMPONENTSDELIVERED", row("productionCycles", 3).get("status"));
        // Binding position 0 again by hand shows the delivered state comes from the data, not from
        // what the click left on the views.
        adapter.onBindViewHolder(holder, 0);
        assertEquals("Components delivered", text(holder.itemView, R.id.tvNextProductionCycleStatusValue));
        assertEquals(View.GONE, button.getVisibility());
        // The same holder bound to position 1 must get its button back visible and enabled, so
        // nothing from row 0 lingers in a recycled view.
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.isEnabled());
    }

    @Test
    public void componentsDeliveredRefusedWhenNoLongerRequested() {
        View asm = rows(list).get(0);
        idleUntil(() -> asm.findViewById(R.id.componentsDeliveredButton).getVisibility() == View.VISIBLE);
        // The store is changed behind a screen that still shows the button, so the click reaches
        // the backend for a cycle no longer in the requested state.
        backend.store.byId("productionCycles", 3).put("status", "RELEASED");
        asm.findViewById(R.id.componentsDeliveredButton).performClick();
        assertEquals("Components were not requested for production cycle 42", newMessage(this::idleUntil, null));
        assertTrue(rows(list).get(0).findViewById(R.id.componentsDeliveredButton).isEnabled());
    }
}
