/*
 * Robolectric tests of output registration built on TaskScreenTestBase. Each test opens a task
 * screen for a user and taps a button that starts MachineCenterTaskLotOperationsActivity or a
 * screen reached from it. It then fills fields, answers dialogs and checks both the views and the
 * rows posted to the backend store. The helpers keep this flow in order: register hands over to
 * lotOperations, which waits for the adapter, a measured layout, the quantity field and an enabled
 * Continue button. continueMessage returns a refusal's text and waits for Continue to come back.
 * last reads a table's newest row under the store's lock. The tall h2000dp screen and the 1080 by
 * 6000 layout in laidOut keep every RecyclerView row attached, so rows can be found by child
 * index.
 */
package net.raltevo.mobile.production.mtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.production.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 7 jobs 1-5: output registration (MachineCenterTaskLotOperationsActivity) with its rejects,
 * SSCC, posted operations and byproducts, reached from the task screen as the app reaches them.
 * Anna runs T-1001 (L-2001, not final) on MC-01; Dora the packing task T-1010 (final route of
 * L-2002, SSCC per operation, byproducts) on MC-03.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", shadows = ToastViewShadow.class)
public class OutputJobsTest extends TaskScreenTestBase {

    @Test
    public void job1_registerOutputPostsTheQuantities() {
        // Before anything is typed, the remaining quantity shows 60.00.
        MachineCenterTaskLotOperationsActivity lops = register(openTask("anna"), R.id.registerOperationsButton);
        assertEquals("60.00", text(lops, R.id.tvRemainingQuantityValue));
        // A comma is typed as the decimal mark, and the store shows producedQty 40 + 4.5 = 44.5
        // and remainingQty 60 - 4.5 = 55.5, so 4,5 was read as 4.5.
        type(lops, R.id.etOperationQuantity, "4,5");
        lops.findViewById(R.id.continueButton).performClick();
        // The screen finishing is taken as the sign that the post went through.
        idleUntil(lops::isFinishing);
        assertEquals(44.5, row("productionTasks", 1).get("producedQty"));
        assertEquals(55.5, row("productionTasks", 1).get("remainingQty"));
    }

    @Test
    public void job2_ssccIsPickedNewLastOrScanned() {
        MachineCenterTaskLotOperationsActivity lops = register(openTask("dora"), R.id.registerOperationsButton);
        // Dora's task uses SSCC, so the select button is visible while the SSCC field starts
        // empty.
        assertEquals(View.VISIBLE, lops.findViewById(R.id.selectSSCCButton).getVisibility());
        assertEquals("", text(lops, R.id.etSSCCValue));
        lops.findViewById(R.id.selectSSCCButton).performClick();
        // choose(1) picks New SSCC and returns the offered labels, here in the order last SSCC,
        // New SSCC, Scan SSCC.
        assertEquals(List.of(lops.getString(R.string.last_sscc, "376012340000000048"), "New SSCC", "Scan SSCC"), choose(1));
        idleUntil(() -> text(lops, R.id.etSSCCValue).equals("376012340000000062"));
        // The backend counter afterwards holds the same value as the field, so the new SSCC is the
        // counter's next value.
        assertEquals("376012340000000062", backend.store.find("counters", "code", "SSCC").get("lastValue"));
        lops.findViewById(R.id.selectSSCCButton).performClick();
        // Choosing the last SSCC puts back the value named in the first label.
        choose(0);
        assertEquals("376012340000000048", text(lops, R.id.etSSCCValue));
        lops.findViewById(R.id.selectSSCCButton).performClick();
        choose(2);
        // A scan that is not a valid SSCC brings the bad_sscc_code message, and the field keeps
        // its previous value.
        assertEquals(lops.getString(R.string.bad_sscc_code), dialogMessage(() -> scan(lops, "00123")));
        assertEquals("376012340000000048", text(lops, R.id.etSSCCValue));
        lops.findViewById(R.id.selectSSCCButton).performClick();
        choose(2);
        // The accepted scan has two characters in front of the 18 digits the field keeps.
        scan(lops, "00376012340000000079");
        assertEquals("376012340000000079", text(lops, R.id.etSSCCValue));
        lops.findViewById(R.id.continueButton).performClick();
        idleUntil(lops::isFinishing);
        Map<String, Object> posted = last("productionTaskOperations");
        assertEquals("376012340000000079", posted.get("sscc"));
        // No quantity was typed, so the 4.0 posted is the row's prefilled quantity, and
        // producedQty becomes 12 + 4 = 16.
        assertEquals(4.0, posted.get("actualQuantity"));
        assertEquals(16.0, row("productionTasks", 7).get("producedQty"));
    }

    @Test
    public void job3_rejectsAreRegisteredAndEdited() {
        MachineCenterTaskLotOperationsActivity lops = register(openTask("anna"), R.id.registerOperationsButton);
        TableLayout registered = lops.findViewById(R.id.tlRejectTable);
        // One reject is already registered; it is the quantity-2 reject that is edited further
        // down.
        assertEquals(1, registered.getChildCount());
        lops.findViewById(R.id.registerRejectButton).performClick();
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((TableRow) ((TableLayout) cancelled.findViewById(R.id.tlRejectTable)).getChildAt(0)).getChildAt(1)).setText("5");
        // Cancelling after typing 5 must post nothing, so the next dialog starts fresh.
        cancelled.findViewById(R.id.cancelButton).performClick();
        lops.findViewById(R.id.registerRejectButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TableLayout reasons = dialog.findViewById(R.id.tlRejectTable);
        // The reason dialog has two rows, and typing 3 in the second one gives rejectReasonId 2 in
        // the posted reject.
        assertEquals(2, reasons.getChildCount());
        ((EditText) ((TableRow) reasons.getChildAt(1)).getChildAt(1)).setText("3");
        dialog.findViewById(R.id.btnRegisterReject).performClick();
        // The new reject adds a second row to the screen's table.
        idleUntil(() -> registered.getChildCount() == 2);
        Map<String, Object> reject = last("productionTaskOperations");
        assertEquals("REJECT", reject.get("operationProductType"));
        assertEquals(3.0, reject.get("rejectedQty"));
        assertEquals(2.0, reject.get("rejectReasonId"));

        ((TableRow) registered.getChildAt(0)).getChildAt(2).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // The edit dialog is prefilled with the reject's current quantity, 2.
        assertEquals("2", ((EditText) edit.findViewById(R.id.etOperationQuantity)).getText().toString());
        ((EditText) edit.findViewById(R.id.etOperationQuantity)).setText("1");
        edit.findViewById(R.id.confirmOperationButton).performClick();
        // Operation 3 is the reject that already existed, and its actualRejectedQuantity becomes
        // 1.0.
        idleUntil(() -> Double.valueOf(1.0).equals(row("productionTaskOperations", 3).get("actualRejectedQuantity")));
        // After the refresh the row showing 1 is at index 1, so the rows are reordered, and the
        // next edit targets index 1 to reach operation 3 again.
        idleUntil(() -> registered.getChildCount() == 2
                && "1".equals(((TextView) ((TableRow) registered.getChildAt(1)).getChildAt(1)).getText().toString()));
        ((TableRow) registered.getChildAt(1)).getChildAt(2).performClick();
        edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.etOperationQuantity)).setText(".");
        // Confirming a dot here does not bring up an error; it marks the operation canceled.
        edit.findViewById(R.id.confirmOperationButton).performClick();
        idleUntil(() -> Boolean.TRUE.equals(row("productionTaskOperations", 3).get("canceled")));
    }

    @Test
    public void job4_postedOperationsAreEditedCancelledPrintedAndFollowed() {
        MachineCenterTaskActivity screen = openTask("dora");
        screen.findViewById(R.id.taskOperationList).performClick();
        MachineCenterTaskPostedOperationListActivity posted = opens(screen, MachineCenterTaskPostedOperationListActivity.class);
        // The quantity is shown with its unit in parentheses, and 12.0 appears as 12.
        assertEquals("12 (BOX)", text(operation(posted, 0), R.id.tvQuantityValue));
        assertEquals("376012340000000048", text(operation(posted, 0), R.id.tvSSCCValue));

        edit(posted, 0, "8");
        // producedQty follows the edit of this posted operation, from 12 to 8.
        idleUntil(() -> Double.valueOf(8.0).equals(row("productionTasks", 7).get("producedQty")));
        idleUntil(() -> text(operation(posted, 0), R.id.tvQuantityValue).equals("8 (BOX)"));

        operation(posted, 0).findViewById(R.id.btnPrintLabels).performClick();
        // The print result appears in a toast, and operation 4 has labelsPrinted 1.0.
        idleUntil(() -> posted.getString(R.string.label_data_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1.0, row("productionTaskOperations", 4).get("labelsPrinted"));

        // A quantity of 0 cancels operation 5, and the lot's list drops to one row.
        edit(posted, 1, "0");
        idleUntil(() -> Boolean.TRUE.equals(row("productionTaskOperations", 5).get("canceled")));
        idleUntil(() -> lot(posted).getAdapter().getCount() == 1);

        // another device changes the output: the list follows the WebSocket update
        idleUntil(() -> backend.subscribed("updateMachineCenterPostedOperationList-10"));
        set("productionTaskOperations", 4, "actualQuantity", 10.0);
        // The store is changed first and the broadcast comes after, so the screen shows 10 only if
        // it reloads on the topic message; the topic ends in the task id 10.
        backend.broadcast("updateMachineCenterPostedOperationList-10", "/update {}");
        idleUntil(() -> text(operation(posted, 0), R.id.tvQuantityValue).equals("10 (BOX)"));
    }

    @Test
    public void job5_byproductsSurviveARotationAndArePosted() {
        MachineCenterTaskLotOperationsActivity lops = register(openTask("dora"), R.id.registerOperationsButton);
        lops.findViewById(R.id.registerByproductButton).performClick();
        // The byproduct screen is started for a result with request code 222, and Robolectric does
        // not start it, so the test builds it from that intent.
        ShadowActivity.IntentForResult request = shadowOf(lops).getNextStartedActivityForResult();
        assertEquals(222, request.requestCode);
        ActivityController<MachineCenterTaskByproductRegistrationActivity> controller =
                Robolectric.buildActivity(MachineCenterTaskByproductRegistrationActivity.class, request.intent).setup();
        MachineCenterTaskByproductRegistrationActivity byproducts = byproductRows(controller);
        View chips = byproductRow(byproducts, 0);
        assertEquals("Wood chips", text(chips, R.id.tvItemDescriptionValue));
        // The second byproduct row hides its batch field.
        assertEquals(View.GONE, byproductRow(byproducts, 1).findViewById(R.id.etBatchValue).getVisibility());
        ((EditText) chips.findViewById(R.id.etByproductQuantity)).setText("2");
        ((EditText) chips.findViewById(R.id.etBatchValue)).setText("CH-02");
        type(byproducts, R.id.etSSCCValue, "376012340000000086");

        // recreate runs the save and restore path, and the typed quantity 2 must survive it.
        controller.recreate();
        byproducts = byproductRows(controller);
        assertEquals("2", text(byproductRow(byproducts, 0), R.id.etByproductQuantity));
        byproducts.findViewById(R.id.continueButton).performClick();
        idleUntil(byproducts::isFinishing);
        Map<String, Object> op = last("productionTaskOperations");
        assertEquals("BYPRODUCT", op.get("operationProductType"));
        assertEquals(2.0, op.get("actualQuantity"));
        assertEquals("CH-02", op.get("batchNo"));
        assertEquals("376012340000000086", op.get("sscc"));

        // The result is RESULT_CANCELED with null data, so the 3.5 shown for the byproduct cannot
        // come from the result and has to be loaded again.
        shadowOf(lops).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idleUntil(() -> laidOut(lops) && "3.5".equals(byproductValue(lops)));
    }

    @Test
    public void byproductRowsKeepTheirOwnValuesWhenRestoredOrRebound() {
        MachineCenterTaskLotOperationsActivity lops = register(openTask("dora"), R.id.registerOperationsButton);
        lops.findViewById(R.id.registerByproductButton).performClick();
        ActivityController<MachineCenterTaskByproductRegistrationActivity> controller = Robolectric.buildActivity(
                MachineCenterTaskByproductRegistrationActivity.class, shadowOf(lops).getNextStartedActivityForResult().intent).setup();
        MachineCenterTaskByproductRegistrationActivity byproducts = byproductRows(controller);
        ((EditText) byproductRow(byproducts, 0).findViewById(R.id.etBatchValue)).setText("CH-02");
        ((EditText) byproductRow(byproducts, 1).findViewById(R.id.etByproductQuantity)).setText(".");
        ((EditText) byproductRow(byproducts, 1).findViewById(R.id.etByproductQuantity)).setText(".5");

        controller.recreate();
        byproducts = byproductRows(controller);
        // rows not bound yet still hold what was restored
        assertEquals(byproducts.byproductsData, new MachineCenterTaskByproductsAdapter(byproducts, byproducts.byproducts, byproducts.byproductsData).getByproductsData());
        MachineCenterTaskByproductsAdapter.ViewHolder second = (MachineCenterTaskByproductsAdapter.ViewHolder)
                ((RecyclerView) byproducts.findViewById(R.id.rvByproductList)).findViewHolderForAdapterPosition(1);
        // The second row's holder is rebound to position 0, so typing in it must change item 1's
        // entry and leave item 2's alone.
        byproducts.adapter.onBindViewHolder(second, 0);
        assertEquals(View.VISIBLE, second.itemView.findViewById(R.id.etBatchValue).getVisibility());
        ((EditText) second.itemView.findViewById(R.id.etByproductQuantity)).setText("1,5");
        // 1,5 is stored as BigDecimal 1.5, and BigDecimal.equals also compares scale, so 1.50
        // would fail.
        assertEquals(new BigDecimal("1.5"), byproducts.adapter.getByproductsData().get(1L).get("quantity"));
        // Rebinding keeps the batch typed for item 1 before the recreate.
        assertEquals("CH-02", byproducts.adapter.getByproductsData().get(1L).get("batchNo"));
        // Item 2 still holds the 0.5 restored from before the recreate.
        assertEquals(new BigDecimal("0.5"), byproducts.adapter.getByproductsData().get(2L).get("quantity"));
    }

    @Test
    public void aByproductWithOnlyABatchTypedIsLeftOutOfThePost() {
        MachineCenterTaskLotOperationsActivity lops = register(openTask("dora"), R.id.registerOperationsButton);
        lops.findViewById(R.id.registerByproductButton).performClick();
        MachineCenterTaskByproductRegistrationActivity byproducts = byproductRows(Robolectric.buildActivity(
                MachineCenterTaskByproductRegistrationActivity.class, shadowOf(lops).getNextStartedActivityForResult().intent).setup());
        ((EditText) byproductRow(byproducts, 0).findViewById(R.id.etBatchValue)).setText("CH-02");
        ((EditText) byproductRow(byproducts, 1).findViewById(R.id.etByproductQuantity)).setText("4");
        ((EditText) byproductRow(byproducts, 1).findViewById(R.id.etSerialValue)).setText("S-9");
        type(byproducts, R.id.etSSCCValue, "376012340000000086");
        byproducts.findViewById(R.id.continueButton).performClick();
        idleUntil(byproducts::isFinishing);
        assertEquals(4.0, last("productionTaskOperations").get("actualQuantity"));
        assertEquals("S-9", last("productionTaskOperations").get("serialNumber"));
        // Row 0 had only a batch, so no posted operation carries CH-02, while row 1's quantity and
        // serial were posted.
        assertTrue(backend.store.where("productionTaskOperations", "batchNo", "CH-02").isEmpty());
    }

    @Test
    public void reboundOutputRowsShowAndCollectTheirOwnRoute() {
        set("productionLotRoutes", 16, "machineCenterTaskId", 10.0);
        // Route 16 was linked to task 10 just before, so the output screen has a second row to
        // rebind.
        MachineCenterTaskLotOperationsActivity lops = register(openTask("dora"), R.id.registerOperationsButton);
        RecyclerView rows = lops.findViewById(R.id.rvTaskLotOperationList);
        MachineCenterTaskLotOperationsAdapter.ViewHolder first = (MachineCenterTaskLotOperationsAdapter.ViewHolder) rows.findViewHolderForAdapterPosition(0);
        MachineCenterTaskLotOperationsAdapter.ViewHolder second = (MachineCenterTaskLotOperationsAdapter.ViewHolder) rows.findViewHolderForAdapterPosition(1);
        // The holders are rebound crosswise, first to 0, then second to 0, then first to 1, and
        // each bind must show the bound route's own fields.
        lops.adapter.onBindViewHolder(first, 0);
        // The route at position 0 has two rows in its byproduct table.
        assertEquals(2, ((TableLayout) first.itemView.findViewById(R.id.tlByproductTable)).getChildCount());
        lops.adapter.onBindViewHolder(second, 0);
        assertEquals(View.VISIBLE, second.itemView.findViewById(R.id.registerByproductButton).getVisibility());
        lops.adapter.onBindViewHolder(first, 1);
        // The route at position 1 shows the weight field, so a holder first bound to position 0
        // must switch its views.
        assertEquals(View.VISIBLE, first.itemView.findViewById(R.id.etWeightValue).getVisibility());
        // operationsData is keyed by route id as a Double; typing 3 in the second holder, now
        // bound to position 0, must change route 7's entry only.
        BigDecimal other = lops.adapter.getOperationsData().get(16.0);
        ((EditText) second.itemView.findViewById(R.id.etOperationQuantity)).setText("3");
        assertEquals(new BigDecimal("3"), lops.adapter.getOperationsData().get(7.0));
        assertEquals(other, lops.adapter.getOperationsData().get(16.0));
    }

    // -------------------------------------------------------------- rules and error paths

    @Test
    public void continueNamesWhatIsMissingThenRefusesTheOverdraft() {
        set("items", 2, "itemTrackingGroupId", 2.0);
        set("itemTrackingGroups", 2, "trackSerialNo", true);
        set("productionLotRoutes", 7, "requireWeight", true);
        // The three set calls make the item track serial numbers and the route require a weight,
        // and Continue then refuses in this order: SSCC, weight, serial, batch, overdraft.
        MachineCenterTaskLotOperationsActivity lops = register(openTask("dora"), R.id.registerOperationsButton);
        assertEquals(lops.getString(R.string.error_sscc_not_set), continueMessage(lops));
        type(lops, R.id.etSSCCValue, "376012340000000086");
        assertEquals(lops.getString(R.string.error_weight_not_set, "L-2002"), continueMessage(lops));
        type(lops, R.id.etWeightValue, "30");
        assertEquals(lops.getString(R.string.error_serialNo_not_set, "L-2002"), continueMessage(lops));
        type(lops, R.id.etSerialValue, "SN-1");
        assertEquals(lops.getString(R.string.error_batchNo_not_set, "L-2002"), continueMessage(lops));
        type(lops, R.id.etBatchValue, "B-1");
        type(lops, R.id.etOperationQuantity, "40");
        // A quantity of 40 is more than is allowed, and the message adds the lot code in square
        // brackets.
        assertEquals(lops.getString(R.string.overdraft_not_allowed) + " [L-2002]", continueMessage(lops));
        type(lops, R.id.etOperationQuantity, "4");
        lops.findViewById(R.id.continueButton).performClick();
        idleUntil(lops::isFinishing);
        Map<String, Object> op = last("productionTaskOperations");
        assertEquals("B-1", op.get("batchNo"));
        assertEquals("SN-1", op.get("serialNumber"));
        // The weight typed as 30 is posted as 30.0, with the batch and serial typed.
        assertEquals(30.0, op.get("weight"));
    }

    @Test
    public void finishAsksForTheQuantityAndTheOverdraftThenFinishesTheTask() {
        // Overdraft is allowed by writing the setup row in the store under its lock before the
        // task screen opens.
        synchronized (backend.store) {
            backend.store.first("productionTaskSetups").put("allowProductionTaskOutputOverdraft", true);
        }
        MachineCenterTaskLotOperationsActivity lops = register(openTask("anna"), R.id.taskFinishButton);
        // Finish refuses an empty quantity, while the plain register in the first job posted a
        // quantity with none typed.
        assertEquals(lops.getString(R.string.error_quantity_not_set), continueMessage(lops));
        type(lops, R.id.etOperationQuantity, "70");
        AlertDialog question = dialogAfter(() -> lops.findViewById(R.id.continueButton).performClick());
        // With 60 remaining, 70 overdraws by 70 - 60 = 10 on L-2001, and the question names both
        // before it is confirmed.
        assertEquals(lops.getString(R.string.register) + "\n" + lops.getString(R.string.overdraft_info, "10", "L-2001"), message(question));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "FINISHED".equals(row("machineCenterTasks", 1).get("status")));
        // producedQty becomes 40 + 70 = 110.
        assertEquals(110.0, row("productionTasks", 1).get("producedQty"));
        opens(lops, MachineCenterTaskListActivity.class);
    }

    @Test
    public void singleRouteFinishPostsTheEnteredQuantityAndFinishesOnlyThatRoute() {
        set("productionTasks", 2, "machineCenterTaskId", 1.0);
        // Production task 2 was linked to machine center task 1, so task 1 has a second route.
        MachineCenterTaskActivity screen = openTask("anna");
        screen.listView.getAdapter().getView(0, null, screen.listView).findViewById(R.id.closeSingleRouteButton).performClick();
        MachineCenterTaskLotOperationsActivity lops = lotOperations(screen);
        type(lops, R.id.etOperationQuantity, "10");
        lops.findViewById(R.id.continueButton).performClick();
        idleUntil(lops::isFinishing);
        assertEquals("FINISHED", row("productionTasks", 1).get("status"));
        // producedQty becomes 40 + 10 = 50, and only that route becomes FINISHED while the machine
        // center task stays EXECUTING.
        assertEquals(50.0, row("productionTasks", 1).get("producedQty"));
        assertEquals("EXECUTING", row("machineCenterTasks", 1).get("status"));
    }

    @Test
    public void postponeThroughOutputRegistrationPostsThenPostponesTheTask() {
        MachineCenterTaskActivity screen = openTask("dora");
        // The field is set directly on the screen instead of through an extra.
        screen.fromMachineCenterList = true;
        screen.findViewById(R.id.taskPostponeButton).performClick();
        // choose(0) takes the first postpone option, the one that leads to output registration.
        choose(0);
        MachineCenterTaskLotOperationsActivity lops = lotOperations(screen);
        type(lops, R.id.etSSCCValue, "376012340000000086");
        lops.findViewById(R.id.continueButton).performClick();
        opens(lops, MachineCenterTaskListActivity.class);
        // the task screen may open the list first, on the postponed task's update
        idleUntil(lops::isFinishing);
        // producedQty becomes 12 + 4 = 16 from the prefilled quantity, and the task becomes
        // POSTPONED.
        assertEquals(16.0, row("productionTasks", 7).get("producedQty"));
        assertEquals("POSTPONED", row("machineCenterTasks", 10).get("status"));
    }

    @Test
    public void withoutLotRoutesTheSsccListOpensAndContinueOnlyReturnsToTheTask() {
        set("productionLotRoutes", 7, "machineCenterTaskId", null);
        // Route 7 has lost its task link, so the screen below is waited for without its quantity
        // field.
        MachineCenterTaskActivity screen = openTask("dora");
        screen.findViewById(R.id.registerOperationsButton).performClick();
        MachineCenterTaskLotOperationsActivity lops = opens(screen, MachineCenterTaskLotOperationsActivity.class);
        idleUntil(() -> lops.adapter != null && lops.findViewById(R.id.continueButton).isEnabled());
        lops.findViewById(R.id.selectSSCCButton).performClick();
        assertEquals(List.of(lops.getString(R.string.last_sscc, "376012340000000048"), "New SSCC", "Scan SSCC"), choose(0));
        lops.findViewById(R.id.continueButton).performClick();
        idleUntil(lops::isFinishing);
        // Continue only closes the screen; the task stays EXECUTING.
        assertEquals("EXECUTING", row("machineCenterTasks", 10).get("status"));
    }

    @Test
    public void postedOperationEditRefusesTheOverdraftAndShowsThePrintRefusal() {
        MachineCenterTaskActivity screen = openTask("dora");
        screen.findViewById(R.id.taskOperationList).performClick();
        MachineCenterTaskPostedOperationListActivity posted = opens(screen, MachineCenterTaskPostedOperationListActivity.class);
        operation(posted, 0);
        // 60 is refused as an overdraft, and operation 4 keeps 12.0.
        assertEquals(posted.getString(R.string.overdraft_not_allowed), message(dialogAfter(() -> edit(posted, 0, "60"))));
        assertEquals(12.0, row("productionTaskOperations", 4).get("actualQuantity"));
        set("machineCenters", 3, "defaultPrintingServiceURL", "");
        // An empty printing URL on MC-03 brings the no-printer message in a dialog instead of a
        // toast.
        assertEquals("No label printer set for machine center MC-03",
                message(dialogAfter(() -> operation(posted, 0).findViewById(R.id.btnPrintLabels).performClick())));
        // Confirming a dot cancels operation 4, as it did for the reject.
        edit(posted, 0, ".");
        idleUntil(() -> Boolean.TRUE.equals(row("productionTaskOperations", 4).get("canceled")));
    }

    // ------------------------------------------------------------------------------ helpers

    /** Taps a button of the task screen that opens output registration; waits for its rows. */
    MachineCenterTaskLotOperationsActivity register(MachineCenterTaskActivity screen, int button) {
        screen.findViewById(button).performClick();
        return lotOperations(screen);
    }

    /** The output registration screen the task screen opened, once its rows are shown. */
    MachineCenterTaskLotOperationsActivity lotOperations(MachineCenterTaskActivity screen) {
        MachineCenterTaskLotOperationsActivity lops = opens(screen, MachineCenterTaskLotOperationsActivity.class);
        // laidOut sits inside the condition so every check measures the screen again before rows
        // and fields are looked up.
        idleUntil(() -> lops.adapter != null && laidOut(lops) && lops.findViewById(R.id.etOperationQuantity) != null
                && lops.findViewById(R.id.continueButton).isEnabled());
        return lops;
    }

    /** Taps Continue and returns the message it leads to, once Continue can be tapped again. */
    String continueMessage(MachineCenterTaskLotOperationsActivity lops) {
        // dialogAfter runs the tap and returns the dialog it brings up.
        String message = message(dialogAfter(() -> lops.findViewById(R.id.continueButton).performClick()));
        // Waiting for Continue to be enabled again keeps the caller's next tap from landing on a
        // disabled button.
        idleUntil(() -> lops.findViewById(R.id.continueButton).isEnabled());
        return message;
    }

    /** The operation row of the first lot of the posted-operations list, once it is shown. */
    View operation(MachineCenterTaskPostedOperationListActivity posted, int index) {
        // The condition lays the screen out, so the RecyclerView has attached children before they
        // are counted.
        idleUntil(() -> laidOut(posted) && lot(posted) != null && lot(posted).getChildCount() > index);
        return lot(posted).getChildAt(index);
    }

    static ListView lot(MachineCenterTaskPostedOperationListActivity posted) {
        RecyclerView lots = posted.findViewById(R.id.rvRegisteredOperationList);
        // Returns null until the RecyclerView has a first child; only the first lot's ListView is
        // used.
        return lots.getChildCount() == 0 ? null : lots.getChildAt(0).findViewById(R.id.lvPostedOperations);
    }

    /** Opens the edit dialog of a posted operation and confirms a new quantity. */
    void edit(MachineCenterTaskPostedOperationListActivity posted, int index, String quantity) {
        operation(posted, index).findViewById(R.id.btnEditOperation).performClick();
        // The dialog is read right after the tap, so it must be shown without waiting.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etOperationQuantity)).setText(quantity);
        dialog.findViewById(R.id.confirmOperationButton).performClick();
    }

    MachineCenterTaskByproductRegistrationActivity byproductRows(ActivityController<MachineCenterTaskByproductRegistrationActivity> controller) {
        MachineCenterTaskByproductRegistrationActivity activity = controller.get();
        // Two attached rows are expected, one for each byproduct of Dora's task.
        idleUntil(() -> activity.adapter != null && laidOut(activity)
                && ((RecyclerView) activity.findViewById(R.id.rvByproductList)).getChildCount() == 2);
        return activity;
    }

    static View byproductRow(Activity activity, int index) {
        // getChildAt indexes attached child views, not adapter positions; the tall layout keeps
        // them the same here.
        return ((RecyclerView) activity.findViewById(R.id.rvByproductList)).getChildAt(index);
    }

    /** The quantity shown for the first byproduct in the output row's byproduct table. */
    static String byproductValue(MachineCenterTaskLotOperationsActivity lops) {
        TableLayout table = lops.findViewById(R.id.tlByproductTable);
        // Reads row 0, cell 1 of the byproduct table, or null when the table has no rows.
        return table.getChildCount() == 0 ? null : ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /** Lays the screen out (Robolectric draws no frames by itself). */
    static boolean laidOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // An exact 1080 by 6000 pixel measure is tall enough for every row to be laid out without
        // scrolling.
        root.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 6000);
        // Always true, so it can sit inside an idleUntil condition and lay the screen out on every
        // check.
        return true;
    }

    /**
     * setText runs the field's TextWatchers, as typing would.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    Map<String, Object> last(String table) {
        // A table with no rows makes get(-1) throw IndexOutOfBoundsException.
        synchronized (backend.store) {
            List<Map<String, Object>> rows = backend.store.table(table);
            return rows.get(rows.size() - 1);
        }
    }
}
