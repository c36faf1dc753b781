/*
 * Checks the rules and failure paths under the quality jobs, against the backend's store and the
 * dialog each refused step shows. It covers range checks on line values and the production-order
 * quantity checks. It also covers rebinding a line row's holder, an empty or refused backend
 * answer, and backend refusals on create and submit. The last cases are a cancelled or unknown
 * scan and the return to a machine-center task after approval. dialogMessage runs an action and
 * yields the text of the dialog it brings up. Several tests build a screen straight from an
 * intent, with a list item as extra, to supply extras directly.
 */
package net.raltevo.mobile.production.quality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.lot.ProductionLotRoute;
import net.raltevo.mobile.production.mtask.MachineCenterTask;
import net.raltevo.mobile.production.mtask.MachineCenterTaskActivity;
import net.raltevo.mobile.production.order.CreateProductionOrderByNonconformanceActivity;
import net.raltevo.stub.backend.Backend;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rules, branches and error paths the quality jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class QualityRulesTest extends QualityTestBase {

    @Test
    public void rangeValueOutsideTheTargetIsRefusedUnlessTheLineHasANonconformance() {
        login("anna");
        QualityReportSummaryActivity summary = openSummary(openList(), "QR-5001");
        // Row 1 of QR-5001 has range [895;905]. 950 is refused on ✓, the field is emptied and
        // submit stays off.
        EditText width = (EditText) editor(row(summary, 1), 0);
        width.setText("950");
        assertEquals("The value is not in range: [895;905]", dialogMessage(() -> editor(row(summary, 1), 1).performClick()));
        assertEquals("", width.getText().toString());
        assertTrue(!summary.findViewById(R.id.submitButton).isEnabled());
        // "-" also gets the range message. It is checked when focus moves from the field to row
        // 4's editor, so the field is focused first.
        width.setText("-");
        width.requestFocus();
        assertEquals("The value is not in range: [895;905]", dialogMessage(() -> editor(row(summary, 4), 0).requestFocus()));

        row(summary, 1).performClick();
        QualityReportLineActivity line = opens(summary, QualityReportLineActivity.class);
        ((EditText) ((ViewGroup) line.findViewById(R.id.container)).getChildAt(0)).setText(".");
        assertEquals("The value is not in range: [895;905]", dialogMessage(() -> line.findViewById(R.id.continueButton).performClick()));
        ((EditText) ((ViewGroup) line.findViewById(R.id.container)).getChildAt(0)).setText("950");
        assertEquals("The value is not in range: [895;905]", dialogMessage(() -> line.findViewById(R.id.continueButton).performClick()));
        assertNull(shadowOf(line).peekNextStartedActivity());
        assertNull(row("qualityCheckReportLines", 2).get("value"));

        // Once a nonconformance is added and the row's icon carries a tag, the same 950 outside
        // the range is accepted and saved.
        row(summary, 1).findViewById(R.id.addNonConformance).performClick();
        confirm();
        idleUntil(() -> row(summary, 1).findViewById(R.id.addNonConformance).getTag() != null);
        width.setText("950");
        editor(row(summary, 1), 1).performClick();
        idleUntil(() -> "950".equals(row("qualityCheckReportLines", 2).get("value")));
    }

    @Test
    public void productionOrderQuantityMustBeSetAndNotOverTheLotSize() {
        login("anna");
        // List item 3 is QR-5004 (store id 4), for lot L-2001 with a size of 100; the order form
        // is opened from it directly.
        ListView rows = openList().findViewById(R.id.lvQualityReportList);
        Intent intent = new Intent(rows.getContext(), CreateProductionOrderByNonconformanceActivity.class)
                .putExtra("QualityCheckReport", (QualityCheckReport) rows.getAdapter().getItem(3));
        Activity order = Robolectric.buildActivity(CreateProductionOrderByNonconformanceActivity.class, intent).setup().get();
        TableLayout routes = order.findViewById(R.id.tlProductionLotRoutes);
        idleUntil(() -> routes.getChildCount() == 4);
        assertEquals("Packaging L-2001", text(order, R.id.tvDescription));
        assertEquals(View.VISIBLE, order.findViewById(R.id.tvReportValue).getVisibility());
        ((CheckBox) ((TableRow) routes.getChildAt(0)).getChildAt(1)).performClick();

        // With a route ticked but no quantity, confirm says the quantity is not set, and "."
        // counts as not set too.
        assertEquals("Quantity is not set", dialogMessage(() -> order.findViewById(R.id.confirmButton).performClick()));
        ((EditText) order.findViewById(R.id.etQuantityValue)).setText(".");
        assertEquals("Quantity is not set", dialogMessage(() -> order.findViewById(R.id.confirmButton).performClick()));
        ((EditText) order.findViewById(R.id.etQuantityValue)).setText("101");
        // 101 is one over the lot size of 100 and is refused with that size in the message.
        assertEquals("The quantity is greater than the lot size (100)",
                dialogMessage(() -> order.findViewById(R.id.confirmButton).performClick()));
        // After each refusal the button stays enabled, no order joins the three in the store, and
        // the report stays NEW.
        assertTrue(order.findViewById(R.id.confirmButton).isEnabled());
        assertEquals(3, backend.store.table("productionOrders").size());
        assertEquals("NEW", row("qualityCheckReports", 4).get("status"));
    }

    @Test
    public void aRowBoundToAnotherLineShowsOnlyThatLinesEditorAndIcon() {
        row("qualityCheckReportLines", 1).put("nonconformance", true);
        login("anna");
        RecyclerView lines = openSummary(openList(), "QR-5001").findViewById(R.id.rvQualityReportLineList);
        QualityCheckReportLineAdapter.ViewHolder holder = (QualityCheckReportLineAdapter.ViewHolder) lines.findViewHolderForAdapterPosition(0);
        ((QualityCheckReportLineAdapter) lines.getAdapter()).onBindViewHolder(holder, 1);
        assertEquals(2, ((ViewGroup) holder.itemView.findViewById(R.id.container)).getChildCount());
        holder.itemView.findViewById(R.id.addNonConformance).performClick();
        confirm();
        idleUntil(() -> Boolean.TRUE.equals(row("qualityCheckReportLines", 2).get("nonconformance")));
    }

    @Test
    public void anEmptyNonconformanceAnswerIsShownAndLeavesSubmitOff() {
        // The nonconformance-lines request answers with an empty JSON object. The summary shows
        // the generic error during setup and keeps submit off.
        backend.on("/api/QualityCheckReport/getNonconformanceLines", c -> new MockResponse().setBody("{}"));
        login("anna");
        ListView rows = openList().findViewById(R.id.lvQualityReportList);
        Intent intent = new Intent(rows.getContext(), QualityReportSummaryActivity.class)
                .putExtra("checkReport", (QualityCheckReport) rows.getAdapter().getItem(3));
        ActivityController<QualityReportSummaryActivity> summary = Robolectric.buildActivity(QualityReportSummaryActivity.class, intent);
        assertEquals("An unexpected error occurred", dialogMessage(summary::setup));
        assertTrue(!summary.get().findViewById(R.id.submitButton).isEnabled());
    }

    @Test
    public void addPictureDoesNothingWhileThePictureListIsUnknown() {
        // The picture-list request is refused. The picture screen and the one-line screen both
        // show the refusal on opening. Their add-picture button then starts nothing, even with a
        // camera app installed.
        backend.on("/api/QualityCheckReport/getPicturesListForLine", c -> { throw new Backend.Refusal("No pictures"); });
        login("anna");
        installCamera();
        QualityReportSummaryActivity summary = openSummary(openList(), "QR-5002");
        row(summary, 0).findViewById(R.id.addImage).performClick();
        // A one-element array lets the lambdas hand back the screen they open.
        Activity[] screen = new Activity[1];
        assertEquals("No pictures", dialogMessage(() -> screen[0] = opens(summary, QualityCheckReportLinePictureActivity.class)));
        screen[0].findViewById(R.id.addImage).performClick();
        assertNull(shadowOf(screen[0]).peekNextStartedActivity());
        row(summary, 0).performClick();
        assertEquals("No pictures", dialogMessage(() -> screen[0] = opens(summary, QualityReportLineActivity.class)));
        screen[0].findViewById(R.id.addImage).performClick();
        assertNull(shadowOf(screen[0]).peekNextStartedActivity());
    }

    @Test
    public void backendRefusalsAreShownAndTheScreenStays() {
        // The backend refuses QR-5001 as a duplicate, and a submit of QR-5002, which is already
        // CHECKED. Each time the message is shown, no screen starts and the status is unchanged.
        login("anna");
        QualityReportsActivity list = openList();
        list.findViewById(R.id.newQualityCheckReportButton).performClick();
        NewQualityCheckReportActivity create = opens(list, NewQualityCheckReportActivity.class);
        idleUntil(() -> create.findViewById(R.id.createButton).isEnabled());
        ((EditText) create.findViewById(R.id.tvDocumentNoValue)).setText("QR-5001");
        assertEquals("Quality check report QR-5001 already exists",
                dialogMessage(() -> create.findViewById(R.id.createButton).performClick()));
        assertNull(shadowOf(create).peekNextStartedActivity());

        // The summary is opened from the same list left behind the create screen.
        QualityReportSummaryActivity checked = openSummary(list, "QR-5002");
        idleUntil(() -> checked.findViewById(R.id.submitButton).isEnabled());
        assertEquals("Quality check report QR-5002 is already CHECKED",
                dialogMessage(() -> checked.findViewById(R.id.submitButton).performClick()));
        assertNull(shadowOf(checked).peekNextStartedActivity());
        assertEquals("CHECKED", row("qualityCheckReports", 2).get("status"));
    }

    @Test
    public void cancelledScanKeepsTheListAndAnUnknownLotEmptiesIt() {
        login("anna");
        QualityReportsActivity list = openList();
        ListView rows = list.findViewById(R.id.lvQualityReportList);
        list.findViewById(R.id.ivScanSSCC).performClick();
        // A scan returning RESULT_CANCELED with no data leaves all four reports; an unknown lot
        // L-9999 leaves none.
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(4, rows.getAdapter().getCount());

        list.findViewById(R.id.ivScanSSCC).performClick();
        scan(list, "L-9999");
        idleUntil(() -> rows.getAdapter().getCount() == 0);
    }

    @Test
    public void approvalOfAReportOpenedFromATaskReturnsToTheTask() {
        // QR-5004 is opened as if from a machine-center task, with the return target and its
        // parameters as extras. After approval that activity must start again with the task
        // carried back.
        login("anna");
        MachineCenterTask task = new MachineCenterTask();
        task.id = 1L;
        task.code = "T-1001";
        ProductionLotRoute route = new ProductionLotRoute();
        route.id = 4L;
        // A HashMap, which is Serializable, so it can go into the intent as an extra.
        HashMap<String, Object> returnParams = new HashMap<>();
        returnParams.put("MachineCenterTask", task);
        ListView rows = openList().findViewById(R.id.lvQualityReportList);
        Intent intent = new Intent(rows.getContext(), QualityReportSummaryActivity.class)
                .putExtra("checkReport", (QualityCheckReport) rows.getAdapter().getItem(3))
                .putExtra("returnIntent", MachineCenterTaskActivity.class)
                .putExtra("returnParams", returnParams)
                .putExtra("machineCenterTask", task)
                .putExtra("productionLotRoute", route);
        QualityReportSummaryActivity summary = Robolectric.buildActivity(QualityReportSummaryActivity.class, intent).setup().get();
        // QR-5004 has one line, and its row is awaited before its checkbox is ticked.
        idleUntil(() -> ((ViewGroup) summary.findViewById(R.id.rvQualityReportLineList)).getChildCount() == 1);
        editor(row(summary, 0), 0).performClick();
        idleUntil(() -> summary.findViewById(R.id.submitButton).isEnabled());
        summary.findViewById(R.id.submitButton).performClick();

        // The started activity is the task screen, given task T-1001 back from returnParams, and
        // report 4 is APPROVED.
        Intent back = startedFromApp();
        assertEquals(MachineCenterTaskActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("T-1001", ((MachineCenterTask) back.getSerializableExtra("MachineCenterTask")).code);
        assertEquals("APPROVED", row("qualityCheckReports", 4).get("status"));
    }
}
