/*
 * Drives a shop-floor screen that registers one operation of a production lot at the machine
 * center saved in shared preferences. On start it either looks for an entry already open on that
 * machine center or, when a lot number was passed in, loads that lot's tasks; scanning a lot or
 * SSCC code reloads the tasks the same way. Every load ends in displayTaskData, which fills the
 * shared fields (machineCenterTask, the ids, actualTime, entryOpen) that the button handlers and
 * the runtime clock read afterwards. Starting work reloads the screen through checkForOpenEntry,
 * while postponing or closing the entry sends the user back to MainActivity. Intent extras
 * ("scan", "productionLotNo", "sscc") carry state across the scanner round trip.
 */
package net.raltevo.mobile.production.opreation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.ActivityUtils;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.DateUtils;
import net.raltevo.mobile.data.ListUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.StringUtils;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.login.Employee;
import net.raltevo.mobile.net.gkt.BarcodeReader;
import net.raltevo.mobile.net.gkt.scanner.QRCodeScannerIntegrator;
import net.raltevo.mobile.production.MainActivity;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;
import net.raltevo.mobile.production.item.Item;
import net.raltevo.mobile.production.mtask.MachineCenterTask;
import net.raltevo.mobile.production.mtask.MachineCenterTaskAction;
import net.raltevo.mobile.production.mtask.MachineCenterTaskQuery;
import net.raltevo.mobile.production.output.OutputConfig;
import net.raltevo.mobile.production.task.StandardOperation;
import net.raltevo.mobile.ui.ViewUtils;

public class OperationRegistrationActivity extends AppCompatActivity {

    public static final int REQUEST_CODE = 222;
    /**
     * Each request adds a named key before it starts and removes the same key in both its success
     * and error callbacks, so the bar stays up while any request is pending.
     */
    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);
    /**
     * Posts the runtime clock ticks; onDestroy clears everything queued on it.
     */
    Handler handler;

    /**
     * Set once initUpdateCycle has started the clock, so a later displayTaskData call does not
     * start a second chain of ticks.
     */
    Boolean timerSet;
    /**
     * True when the shown task data carries an employee entry id; it blocks the back button, shows
     * the batch and SSCC inputs and swaps which buttons are enabled.
     */
    Boolean entryOpen;
    /**
     * Used for the remaining time once it drops below zero.
     */
    int colorRed = Color.rgb(217, 83, 79);

    /**
     * The lot, route, task, variant and order values are copied out of the task data by
     * displayTaskData and sent back by onCloseButtonClick.
     */
    String productionLotNo;
    String sscc;
    Long productionOrderId;
    Long productionLotRouteId;
    Long productionTaskId;
    Long variantId;
    /**
     * Seconds already spent on the task; seeded from executionDuration and raised by one on each
     * clock tick.
     */
    Long actualTime;

    /**
     * Set only by displayTaskData; the button handlers and updateRemainingTime dereference it, so
     * they rely on task data having been shown first.
     */
    MachineCenterTask machineCenterTask;
    /**
     * Read from preferences in onCreate and compared with the task's own machine center code to
     * decide whether this device may run the clock and end the entry.
     */
    String machineCenterCode;

    /**
     * Replaced by every task query response; the selection dialog's item index points straight
     * into this list.
     */
    List<Map> machineCenterTaskDataList = new ArrayList<>();

    public OperationRegistrationActivity() {
        // Both flags start false, so the back button works and the clock is not running until task
        // data says otherwise.
        entryOpen = timerSet = false;
        // The no-argument Handler binds to the looper of the thread creating the activity, so
        // clock ticks run on that thread and may touch views.
        handler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationUtils.setKeepScreenOn(this, true);
        setContentView(R.layout.activity_operation_registration);
        Utils.makeFullScreen(this);
        setTitle(getString(R.string.menu_operation_registration));

        // The description row stays hidden until a task is displayed.
        findViewById(R.id.tvTaskDescription).setVisibility(View.GONE);
        // May be null when the screen is opened without a lot; that choice picks the start path
        // below.
        productionLotNo = (String) ActivityUtils.getExtra(this, "productionLotNo");

        // Inputs hidden and all three buttons disabled until displayTaskData runs, so no handler
        // can reach a null machineCenterTask.
        setInputVisibility(View.GONE);
        enableTaskButtons(false, false);

        Map<String, Object> preferences = ApplicationUtils.getSharedPreferences();
        machineCenterCode = (String) preferences.get("machineCenter");

        // With no machine center configured only a message is shown and no request is made,
        // leaving the screen inert.
        if (((String) preferences.get("machineCenter")).isEmpty()) {
            MessageUtils.showMessageDialog(this, getString(R.string.machine_center_not_set));
        } else {
            // No lot passed in: look for an entry already open here; with a lot: load that lot's
            // tasks directly.
            if (!ValidatorUtils.isNotNull(productionLotNo)) {
                checkForOpenEntry();
            } else {
                getTasksData();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the application's language setting before any resources are
        // read.
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drops focus from the batch field and SSCC icon each time the screen returns, for example
        // after the scanner closes.
        clearFocus();
    }

    @Override
    protected void onDestroy() {
        // Ends the runtime clock, which would otherwise repost itself for good.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While an entry is open the back key does nothing, so the user has to postpone or close
        // the entry to leave.
        if (!entryOpen) {
            super.onBackPressed();
        }
    }

    //******************** TASK DATA **********************/

    private void checkForOpenEntry() {
        // Queries the entries open on this machine center: several open ones lead to a choice
        // dialog, one is shown directly, and none starts a lot scan.
        loadingSpinner.add("taskList");
        MachineCenterTaskQuery.getListForOpenEntry(machineCenterCode, new RequestResponseListener() {
            @Override
            public void onResponse(String message) {
                loadingSpinner.remove("taskList");
                Map result = DataUtils.jsonToMap(message);

                // The "result" array is turned into a list of maps, one per task record.
                machineCenterTaskDataList = DataUtils.mapToObjects((List) result.get("result"), Map.class);
                int listSize = machineCenterTaskDataList.size();

                if (listSize > 1) {
                    showSelectOperationDialog();
                } else if (listSize == 1) {
                    displayTaskData(machineCenterTaskDataList.get(0));
                } else {
                    // Nothing is open, so the lot scanner starts at once; the passed view is not
                    // used by ivScanLotClick.
                    ivScanLotClick(findViewById(R.id.ivCreateTask));

                }
            }

            @Override
            public void onResponseError(Exception ex) {
                loadingSpinner.remove("taskList");
                showError(ex.getMessage());
            }
        });
    }

    /**
     * Stores a "scan" marker on the activity's intent so onActivityResult knows which field the
     * scanned code belongs to, then opens the scanner.
     */
    public void ivScanLotClick(View view) {
        getIntent().putExtra("scan", "lotNo");
        QRCodeScannerIntegrator integrator = new QRCodeScannerIntegrator(this);
        integrator.initiateScan();
    }

    /**
     * Same as the lot scan but marks the result for the SSCC field.
     */
    public void ivScanSSCCClick(View view) {
        getIntent().putExtra("scan", "sscc");
        QRCodeScannerIntegrator integrator = new QRCodeScannerIntegrator(this);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns null for results that did not come from the scanner; those are passed on to the
        // superclass.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanningResult != null) {

            // Null contents means the user cancelled, so nothing changes.
            if (scanningResult.getContents() == null) {
                Log.d("MainActivity", "Cancelled scan");
            } else {
                String scanFor = (String) ActivityUtils.getExtra(this, "scan");
                // Routes the scanned text by the marker stored before the scanner was opened.
                switch (scanFor) {
                    case "lotNo":
                        setProductionLot(scanningResult.getContents());
                        break;
                    case "sscc":
                        setSscc(scanningResult.getContents());
                        break;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Extracts a lot number from the scanned text; a non-empty result replaces the current lot and
     * reloads its tasks, otherwise inputs are hidden and an error shown.
     */
    private void setProductionLot(String readResult) {
        String lotNo = BarcodeReader.readProductionLot(readResult);
        if (ValidatorUtils.isNotNull(lotNo) && !lotNo.equals("")) {
            productionLotNo = lotNo;
            Intent in = getIntent();
            in.putExtra("productionLotNo", productionLotNo);
            // Drops any SSCC scanned earlier, because displayTaskData prefers the "sscc" extra and
            // would otherwise prefill it for the new lot.
            in.removeExtra("sscc");
            getTasksData();
        } else {
            setInputVisibility(View.GONE);
            MessageUtils.showMessageDialog(this, getString(R.string.wrong_lot_no));
        }
    }

    /**
     * Extracts an SSCC, keeps it in the "sscc" extra and reloads the current lot's tasks so
     * displayTaskData puts the scanned value in the field instead of the suggested one.
     */
    private void setSscc(String readResult) {
        String ssccNo = BarcodeReader.readSSCC(readResult);
        if (ValidatorUtils.isNotNull(ssccNo) && !ssccNo.equals("")) {
            sscc = ssccNo;
            Intent in = getIntent();
            in.putExtra("sscc", sscc);
            getTasksData();
        } else {
            MessageUtils.showMessageDialog(this, getString(R.string.wrong_lot_no));
        }
    }

    /**
     * Loads the tasks of productionLotNo on this machine center; several lead to the choice
     * dialog, one is shown, none gives an error.
     */
    public void getTasksData() {
        loadingSpinner.add("taskList");
        MachineCenterTaskQuery.getTasksByLotNo(productionLotNo, machineCenterCode, new RequestResponseListener() {
            @Override
            public void onResponse(String message) {
                loadingSpinner.remove("taskList");
                Map result = DataUtils.jsonToMap(message);
                machineCenterTaskDataList = DataUtils.mapToObjects((List) result.get("result"), Map.class);
                int listSize = machineCenterTaskDataList.size();
                if (listSize > 1) {
                    showSelectOperationDialog();
                } else if (listSize == 1) {
                    displayTaskData(machineCenterTaskDataList.get(0));
                } else {
                    showError(getString(R.string.error_production_lot_does_not_have_executable_operations));
                }
            }

            @Override
            public void onResponseError(Exception ex) {
                loadingSpinner.remove("taskList");
                showError(ex.getMessage());
            }
        });
    }

    //******************** BUTTON LISTENERS **********************/

    public void onCreateButtonClick(View view) {
        // Scheduled or postponed tasks are started first; tasks already executing or in setup only
        // get an employee entry opened. Other statuses do nothing.
        switch (machineCenterTask.status) {
            case SCHEDULED:
            case POSTPONED:
                executeTask();
                break;
            case EXECUTING:
            case SETUP:
                openEmployeeEntry();
                break;
        }
    }

    /**
     * Closes the employee entry without posting output, which postpones the work.
     */
    public void onPostponeButtonClick(View view) {

        loadingSpinner.add("closeEntry");
        // Both buttons stay off while the request runs, which prevents a second request.
        enableTaskButtons(false, false);

        MachineCenterTaskAction.closeEmployeeEntry(
                machineCenterCode,
                machineCenterTask.id,
                new RequestResponseListener() {
                    @Override
                    public void onResponse(String message) {
                        loadingSpinner.remove("closeEntry");
                        redirectToMain();
                    }

                    @Override
                    public void onResponseError(Exception ex) {
                        loadingSpinner.remove("closeEntry");
                        showError(ex.getMessage());
                        // On failure only the postpone and close buttons come back, since the
                        // entry is still open.
                        enableTaskButtons(false, true);
                    }
                }
        );
    }

    /**
     * Posts one finished unit of output for the shown task and closes the employee entry in the
     * same request.
     */
    public void onCloseButtonClick(View view) {
        loadingSpinner.add("postOperations");
        enableTaskButtons(false, false);
        EditText etBatchValue = findViewById(R.id.etBatchValue);
        EditText etSsccValue = findViewById(R.id.etSSCCValue);

        String batchNo = etBatchValue.getText().toString();
        String ssccNo = etSsccValue.getText().toString();

        // A blank SSCC field is sent as 0; any other text has to parse as a long.
        Long sscc = ValidatorUtils.isNotNull(ssccNo) && !ssccNo.equals("") ? Long.valueOf(ssccNo) : 0;

        // The quantity is fixed at one unit, matching the "1 (uom)" text that displayTaskData
        // shows.
        BigDecimal quantity = new BigDecimal(1);
        Map<String, Object> oneOperationData = new HashMap<>();
        oneOperationData.put("productionTaskId", productionTaskId);
        oneOperationData.put("productionLotRouteId", productionLotRouteId);
        oneOperationData.put("variantId", variantId);
        oneOperationData.put("quantity", quantity);
        oneOperationData.put("batchNo", batchNo);
        oneOperationData.put("weight", null);
        oneOperationData.put("sscc", sscc);
        oneOperationData.put("operationProductType", "PRODUCT");
        oneOperationData.put("productionOrderId", productionOrderId);
        oneOperationData.put("quantityPerOperation", quantity);
        oneOperationData.put("employeeId", ApplicationUtils.getEmployee().id);
        oneOperationData.put("comment", null);
        oneOperationData.put("serialNo", null);

        // On success the screen is left through redirectToMain; on failure the end buttons come
        // back so the user can try again.
        MachineCenterTaskAction.postOperationAndCloseEntry(
                machineCenterTask.id,
                oneOperationData,
                new RequestResponseListener() {
                    @Override
                    public void onResponse(String message) {
                        loadingSpinner.remove("postOperations");
                        redirectToMain();
                    }

                    @Override
                    public void onResponseError(Exception e) {
                        loadingSpinner.remove("postOperations");
                        enableTaskButtons(false, true);
                        showError(e.getMessage());
                    }
                }
        );
    }

    //******************** TASK ACTIONS **********************/

    private void executeTask() {
        // Starts the task with the signed-in employee as its only worker, then reloads through
        // checkForOpenEntry so the new entry shows.
        loadingSpinner.add("executeTask");
        enableTaskButtons(false, false);
        String machineCenterCode;

        Map<String, Object> preferences = ApplicationUtils.getSharedPreferences();
        // The task's own machine center wins over the saved one; this local value hides the field
        // of the same name.
        if (ValidatorUtils.isNotNull(machineCenterTask.machineCenter)) {
            machineCenterCode = machineCenterTask.machineCenter.code;
        } else {
            machineCenterCode = (String) preferences.get("machineCenter");
        }
        ArrayList<Employee> employees = new ArrayList<>();
        employees.add(ApplicationUtils.getEmployee());
        MachineCenterTaskAction.executeInSelectedMachineCenter(
                machineCenterTask.id,
                machineCenterCode,
                employees,
                new RequestResponseListener() {
                    @Override
                    public void onResponse(String message) {
                        loadingSpinner.remove("executeTask");
                        checkForOpenEntry();
                    }

                    @Override
                    public void onResponseError(Exception e) {
                        loadingSpinner.remove("executeTask");
                        showError(e.getMessage());
                        // On failure only the begin button is enabled again.
                        enableTaskButtons(true, false);
                    }
                }
        );
    }

    private void openEmployeeEntry() {
        // Opens an entry for this employee on a task that is already running, then reloads through
        // checkForOpenEntry. The buttons are not disabled while it runs.
        loadingSpinner.add("openEntry");
        MachineCenterTaskAction.openEmployeeEntry(
                machineCenterCode,
                machineCenterTask.id,
                new RequestResponseListener() {
                    @Override
                    public void onResponse(String message) {
                        loadingSpinner.remove("openEntry");
                        checkForOpenEntry();
                    }

                    @Override
                    public void onResponseError(Exception e) {
                        loadingSpinner.remove("openEntry");
                        showError(e.getMessage());
                    }
                }
        );
    }

    //******************** UPDATE BASED ON TASK DATA **********************/

    private void showSelectOperationDialog() {
        // Builds one label per task in list order, so the index the dialog returns matches
        // machineCenterTaskDataList.
        List<String> operationsWithDescriptions = new ArrayList<>();
        int listSize = machineCenterTaskDataList.size();
        for (int i = 0; i < listSize; i++) {
            // Each record nests the task under "machineCenterTask"; a label reads "[code]
            // description".
            MachineCenterTask task = (MachineCenterTask) DataUtils.mapToObject((Map) ((Map) DataUtils.mapToObject(machineCenterTaskDataList.get(i), Map.class)).get("machineCenterTask"), MachineCenterTask.class);
            StandardOperation operation = task.standardOperation;
            operationsWithDescriptions.add("[" + operation.code + "] " + operation.description);
        }
        MessageUtils.showListDialog(
                this,
                getResources().getString(R.string.select_operation),
                ListUtils.toString(operationsWithDescriptions),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        displayTaskData(machineCenterTaskDataList.get(i));
                        dialogInterface.dismiss();
                    }
                }
        );
    }

    /**
     * Copies one task record into the shared fields, fills every view, and works out the input,
     * button and clock state from the entry and output settings.
     */
    public void displayTaskData(Map data) {

        machineCenterTask = (MachineCenterTask) DataUtils.mapToObject((Map) data.get("machineCenterTask"), MachineCenterTask.class);
        productionLotNo = (String) data.get("productionLotNo");
        // The maps hold numbers as Double, so each id is cast and narrowed; 1234.0 becomes 1234.
        // Each of these keys has to be present.
        productionLotRouteId = ((Double) data.get("productionLotRouteId")).longValue();
        productionTaskId = ((Double) data.get("productionTaskId")).longValue();
        variantId = ((Double) data.get("variantId")).longValue();
        productionOrderId = ((Double) data.get("productionOrderId")).longValue();
        String taskMachineCenterCode = (String) data.get("machineCenterCode");

        // The due date is parsed as yyyy-MM-dd and stays null when absent.
        Date dueDate = ValidatorUtils.isNotNull(data.get("dueDate")) ?
                DateUtils.parse((String) data.get("dueDate"), "yyyy-MM-dd") : null;

        // The task and lot are also kept on the intent next to the scan extras.
        Intent in = getIntent();
        in.putExtra("machineCenterTask", machineCenterTask);
        in.putExtra("productionLotNo", productionLotNo);

        Item item = (Item) DataUtils.mapToObject((Map) data.get("item"), Item.class);

        String runTimeValue;
        // Planned run time per unit is formatted from seconds; with none set the field shows "-".
        if (ValidatorUtils.isNotNull(machineCenterTask.unitRunTimeInSecs)) {
            Long runtimeSeconds = machineCenterTask.unitRunTimeInSecs.longValue();
            runTimeValue = StringUtils.secondsToTime(runtimeSeconds);
        } else {
            runTimeValue = "-";
        }

        // SSCC priority: a scanned value first, then the server's suggestedSscc, otherwise an
        // empty string.
        String ssccNo = (String) ActivityUtils.getExtra(this, "sscc");
        if (!ValidatorUtils.isNotNull(ssccNo)) {
            ssccNo = ValidatorUtils.isNotNull(data.get("suggestedSscc")) ? data.get("suggestedSscc").toString() : "";
        }

        // Elapsed seconds so far; when ValidatorUtils.isTrue accepts the value its whole seconds
        // seed the clock (125.7 gives 125), otherwise the clock starts at 0.
        Double actualTimeDouble = Double.valueOf(DataUtils.get(data, "executionDuration").toString());
        actualTime = ValidatorUtils.isTrue(actualTimeDouble) ? actualTimeDouble.longValue() : 0;

        // The label always shows one unit, for example uomCode "kg" gives "1 (kg)".
        String quantity = "1 (" + data.get("uomCode") + ")";
        boolean trackBatchNo = ValidatorUtils.isTrue(data.get("trackBatchNo"));
        TextView taskNoValue = findViewById(R.id.tvMachineCenterTaskValue);
        TextView taskDescriptionValue = findViewById(R.id.tvTaskDescription);
        TextView lotNoTextview = findViewById(R.id.tvLotNoValue);
        TextView quantityValue = findViewById(R.id.tvQuantityValue);
        TextView productionOrderValue = findViewById(R.id.tvProductionOrderValue);
        TextView dueDateValue = findViewById(R.id.tvDueDateValue);
        TextView standardOperationValue = findViewById(R.id.tvStandardOperationValue);
        TextView itemValue = findViewById(R.id.tvItemValue);
        TextView notesValue = findViewById(R.id.tvNotesValue);
        TextView notesLabel = findViewById(R.id.tvNotesLabel);
        TextView operationRuntimeTextView = findViewById(R.id.tvOperationRuntimeValue);
        TextView batchNoLabel = findViewById(R.id.tvBatchLabel);
        EditText etBatchValue = findViewById(R.id.etBatchValue);
        TextView ssccLabel = findViewById(R.id.tvSSCCLabel);
        EditText etSsccValue = findViewById(R.id.etSSCCValue);
        ImageView ivSSCCScan = findViewById(R.id.ivScanSSCC);

        taskDescriptionValue.setVisibility(View.VISIBLE);
        taskDescriptionValue.setText(machineCenterTask.description);

        taskNoValue.setText(machineCenterTask.code);
        ViewUtils.setText(dueDateValue, dueDate, "yyy-MM-dd");
        lotNoTextview.setText(productionLotNo);
        quantityValue.setText(String.valueOf(data.get("quantity")));
        quantityValue.setText(quantity);
        productionOrderValue.setText(String.valueOf(data.get("productionOrderNo")));
        standardOperationValue.setText(machineCenterTask.standardOperation.getFullDescription());
        itemValue.setText(item.getDetailedString());

        // Notes and their label are shown only for non-empty text; the key has to hold a string.
        String notes = (String) data.get("notes");
        if (!notes.equals("")) {
            notesValue.setText(notes);
            notesValue.setVisibility(View.VISIBLE);
            notesLabel.setVisibility(View.VISIBLE);
        } else {
            notesValue.setVisibility(View.GONE);
            notesLabel.setVisibility(View.GONE);
        }
        operationRuntimeTextView.setText(runTimeValue);

        Double entryId = (Double) data.get("machineCenterTaskEmployeeEntryId");
        // An entry id in the record means this task has an open employee entry.
        entryOpen = ValidatorUtils.isNotNull(entryId);

        // Inputs appear only with an open entry; below, a final task narrows them, while any other
        // task hides them all again.
        setInputVisibility(entryOpen ? View.VISIBLE : View.GONE);
        if (ValidatorUtils.isNotNull(machineCenterTask.finalTask) && machineCenterTask.finalTask) {
            String batchNoGenerationType = (String) data.get("batchNoGenerationType");
            // Tracked batches get the suggested number, which is locked when the generation type
            // starts with AUTOMATIC; untracked ones hide the batch row.
            if (trackBatchNo) {
                etBatchValue.setText((String) data.get("suggestedBatchNo"));
                if (batchNoGenerationType.startsWith("AUTOMATIC")) {
                    etBatchValue.setEnabled(false);
                }
            } else {
                batchNoLabel.setVisibility(View.GONE);
                etBatchValue.setVisibility(View.GONE);
            }
            // The output SSCC type decides the SSCC row: NONE hides it, fixed, picked or generated
            // types lock the field, and LU_SSCC_ENTERED leaves it editable.
            OutputConfig outputConfig = (OutputConfig) DataUtils.mapToObject((Map) data.get("outputConfig"), OutputConfig.class);
            OutputConfig.EnumOutputSSCCType outputType = outputConfig.outputSSCCType;
            if (ValidatorUtils.isNotNull(outputType)) {
                // The scan icon is hidden first and brought back only for entered SSCCs while an
                // entry is open.
                ivSSCCScan.setVisibility(View.GONE);
                switch (outputType) {
                    case NONE:
                        ssccLabel.setVisibility(View.GONE);
                        etSsccValue.setVisibility(View.GONE);
                        break;
                    case PICK_SSCC:
                        etSsccValue.setEnabled(false);
                        break;
                    case LU_FIXED:
                        etSsccValue.setEnabled(false);
                        break;
                    case LU_SSCC_GENERATED_FOR_OPERATION:
                        etSsccValue.setEnabled(false);
                        break;
                    case LU_SSCC_GENERATED_FOR_PALLET:
                        etSsccValue.setEnabled(false);
                        break;
                    case LU_SSCC_ENTERED:
                        ivSSCCScan.setVisibility(entryOpen ? View.VISIBLE : View.GONE);
                        break;
                }
            } else {
                // With no SSCC type configured the whole SSCC row is hidden.
                etSsccValue.setVisibility(View.GONE);
                ssccLabel.setVisibility(View.GONE);
                ivSSCCScan.setVisibility(View.GONE);
            }
            if (ValidatorUtils.isNotNull(ssccNo)) {
                etSsccValue.setText(ssccNo);
            }
        } else {
            setInputVisibility(View.GONE);
        }

        // Only on this device's own machine center can the clock run and the entry be ended.
        boolean taskOnThisMachineCenter = machineCenterCode.equals(taskMachineCenterCode);
        // The clock starts once, only for an open entry on this machine center; otherwise one
        // update shows a fixed remaining time.
        if (entryOpen && !timerSet && taskOnThisMachineCenter) {
            initUpdateCycle();
        } else {
            updateRemainingTime();
        }

        ImageView ivScanLot = findViewById(R.id.ivScanLot);
        // Lot scanning is hidden and disabled while an entry is open, so the lot cannot be
        // switched mid-entry.
        ivScanLot.setVisibility(entryOpen ? View.GONE : View.VISIBLE);
        findViewById(R.id.ivScanLot).setEnabled(!entryOpen);

        // Here, begin is offered without an entry and postpone/close with one; a task on another
        // machine center only offers begin.
        if (taskOnThisMachineCenter) {
            enableTaskButtons(!entryOpen, entryOpen);
        } else {
            enableTaskButtons(true, false);
        }
        clearFocus();

    }

    /**
     * Shows or hides the batch and SSCC labels, fields and scan icon together.
     */
    private void setInputVisibility(int visibility) {
        findViewById(R.id.tvBatchLabel).setVisibility(visibility);
        findViewById(R.id.etBatchValue).setVisibility(visibility);
        findViewById(R.id.tvSSCCLabel).setVisibility(visibility);
        findViewById(R.id.etSSCCValue).setVisibility(visibility);
        findViewById(R.id.ivScanSSCC).setVisibility(visibility);
    }

    /**
     * Begin maps to the create button; postpone and close share one flag because both end the open
     * entry.
     */
    private void enableTaskButtons(boolean enableBegin, boolean enableEnd) {
        findViewById(R.id.createEmployeeEntry).setEnabled(enableBegin);
        findViewById(R.id.postponeEmployeeEntry).setEnabled(enableEnd);
        findViewById(R.id.closeEmployeeEntry).setEnabled(enableEnd);
    }

    //******************** UTILS **********************/

    private void redirectToMain() {
        // Opens the main screen after an entry is closed or postponed.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // The entry is closed, so this screen is done; its destroy ends the clock.
        finish();
    }

    /**
     * Every request failure comes here with the exception message shown in a dialog.
     */
    public void showError(String text) {
        MessageUtils.showMessageDialog(this, text);
    }

    /**
     * Clears focus from the batch field and the SSCC scan icon.
     */
    public void clearFocus() {
        findViewById(R.id.etBatchValue).clearFocus();
        findViewById(R.id.ivScanSSCC).clearFocus();
    }

    //******************** RUNTIME CLOCK **********************/

    private void initUpdateCycle() {
        // Ticks once a second to refresh the remaining time.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateRemainingTime();
                // Runs once right away (delay 0) and then reposts itself every 1000 ms until the
                // screen is destroyed. The timerSet flag stops displayTaskData from starting a
                // second chain when it runs again.
                handler.postDelayed(this, 1000);
            }
        }, 0);
        // Set right after posting; the first tick only runs once this method returns, because even
        // a zero delay is queued.
        timerSet = true;
    }

    private void updateRemainingTime() {
        // Needs both the planned run time and the elapsed seconds.
        if (ValidatorUtils.isNotNull(machineCenterTask.unitRunTimeInSecs) && ValidatorUtils.isNotNull(actualTime)) {
            if (ValidatorUtils.isTrue(machineCenterTask)) {
                // Remaining time is planned minus elapsed, for example 300 - 120 = 180 seconds; at
                // 310 elapsed it is -10 and the text turns red.
                Long timeLeft = machineCenterTask.unitRunTimeInSecs.longValue() - actualTime;
                ViewUtils.setText(this, R.id.tvRemainingTimeValue, StringUtils.secondsToTime(timeLeft));
                ((TextView) findViewById(R.id.tvRemainingTimeValue)).setTextColor(timeLeft < 0 ? colorRed : Color.BLACK);
                // Each call counts one more second, so with the 1000 ms repost the display counts
                // down in real time.
                actualTime++;
            }
        }
    }


}
