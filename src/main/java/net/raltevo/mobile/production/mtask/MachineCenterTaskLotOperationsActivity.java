/*
 * Registers output quantities for each production lot route of a machine center task, then posts
 * them and finishes, postpones or hands back the task. onCreate reads the intent extras, shows or
 * locks the SSCC controls for the output type and starts loadData; when the "loadData" entry
 * leaves loadingSpinner, the listener rebuilds the list through initDataList. The continue button
 * validates the adapter's entered values in checkIfAllFieldsOk, builds operationsDataToPost in
 * postOperations, and then takes one of several paths: finish a production task, post the list, or
 * check components and finish or postpone. While the screen is in the foreground, a web socket
 * reloads the data on every "/update " message. During a submission the buttons and back
 * navigation are blocked, and each error path turns them back on.
 */
package net.raltevo.mobile.production.mtask;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.ActivityUtils;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.LoadingQueue;
import net.raltevo.mobile.data.NumberUtils;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.GlobalData;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;
import net.raltevo.mobile.net.gkt.BarcodeReader;
import net.raltevo.mobile.net.gkt.scanner.QRCodeScannerIntegrator;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;
import net.raltevo.mobile.production.capacity.PostponeReason;
import net.raltevo.mobile.production.component.MachineCenterTaskComponentListDialog;
import net.raltevo.mobile.production.employee.EmployeeAction;
import net.raltevo.mobile.production.lot.ProductionLotRoute;
import net.raltevo.mobile.production.output.OutputConfig;
import net.raltevo.mobile.production.task.OperationReject;
import net.raltevo.mobile.production.task.ProductionTask;
import net.raltevo.mobile.production.task.ProductionTaskAction;
import net.raltevo.mobile.production.task.ProductionTaskOperation;
import net.raltevo.mobile.production.task.ProductionTaskOperationQuery;
import net.raltevo.mobile.production.task.ProductionTaskSetup;
import net.raltevo.mobile.production.workcenter.WorkCenter;
import net.raltevo.mobile.wms.lu.LogisticUnitQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Uses productionTask, postponeReason, doNotEndTask and backToMachineCenterTaskAfterPost together
 * to choose what follows a post. onContinueButtonClick and postOperations check them in the same
 * order.
 */
public class MachineCenterTaskLotOperationsActivity extends AppCompatActivity {

    /**
     * Passed back to the task list only when fromMachineCenterList is true, so that list reopens
     * for the same machine center.
     */
    String machineCenterCode;
    /**
     * When this is non-null the screen works in postpone mode, and finishOrPostpone sends this
     * reason in place of finishing.
     */
    PostponeReason postponeReason;
    /**
     * Built anew by initDataList after each load. checkIfAllFieldsOk reads every entered quantity,
     * batch, serial, weight and package value from it, keyed by productionLotRouteId.
     */
    MachineCenterTaskLotOperationsAdapter adapter;
    /**
     * One map per lot route from the server. The code reads the keys productionLotRouteId, taskId,
     * productionOrderId, variantId, remainingQty, finalTask, lotNo, outputType and suggestedSSCC.
     */
    List<Map> lotRoutesData = new ArrayList<>();

    EditText ssccEditText;
    // Stays empty when the data load returns no lot routes.
    String suggestedSSCC = "";

    /**
     * Set to false while a submission is in flight so onBackPressed does nothing. showError and
     * the validation error path set it back to true.
     */
    Boolean allowBack = true;

    MachineCenterTask task;
    ProductionTask productionTask;
    Boolean doNotEndTask = false;
    /**
     * True exactly when a PostponeReason extra was supplied, as worked out in onCreate.
     */
    Boolean postpone;
    Boolean fromMachineCenterList = false;
    WorkCenter workCenter;
    /**
     * Comes from the "backToTask" extra. When no production task is given, it makes the screen
     * post the operations and then just close, and it lets an unset quantity of -1 through
     * validation.
     */
    Boolean backToMachineCenterTaskAfterPost = false;
    OutputConfig.EnumOutputSSCCType outputType;
    /**
     * Set to false for NONE, PICK_SSCC and LU_FIXED output types and handed to the adapter in
     * extraData.
     */
    Boolean canEditSscc = true;

    List<OperationReject> rejectReasonList = new ArrayList<>();

    /**
     * Read for allowProductionTaskOutputOverdraft, both in validation and when the adapter is
     * built.
     */
    volatile ProductionTaskSetup setup = GlobalData.productionTaskSetup;
    /**
     * Only DETAILED makes checkComponentDialog fetch components. Every other value goes straight
     * to finishOrPostpone.
     */
    EnumMachineCenterTaskFinishingConfirmation confirmationType;
    /**
     * Set from conversionData on each load and passed to the component dialog.
     */
    Map conversions;
    OutputConfig outputConfig;

    /**
     * postOperations assigns a new list on each call, so the adapter keeps whatever list instance
     * existed when initDataList last ran. The finish requests send the current one.
     */
    List<Map> operationsDataToPost = new ArrayList<>();
    List<ProductionTaskOperation> rejectOperations = new ArrayList<>();
    List<Map> byproductData = new ArrayList<>();

    TaskWebSocketHelper taskWebSocketHelper;

    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);
    /**
     * Only a finishing loading entry with one of these ids rebuilds the list. Other ids, such as
     * "postOperations", only turn the continue button back on.
     */
    List<String> validFinishingIds = Arrays.asList(
            "loadData",
            "setup"
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_center_task_lot_operations);
        Utils.setupActionBar(this);

        ApplicationUtils.setKeepScreenOn(this, true);

        // Buttons stay off until loading finishes. At that point the listener turns continue back
        // on and initDataList turns select back on.
        enableButtons(false);

        task = (MachineCenterTask) ActivityUtils.getExtra(this, "MachineCenterTask");
        productionTask = (ProductionTask) ActivityUtils.getExtra(this, "ProductionTask");
        doNotEndTask = (Boolean) ActivityUtils.getExtra(this, "doNotEndTask");
        machineCenterCode = (String) ActivityUtils.getExtra(this, "MachineCenter");
        postponeReason = (PostponeReason) ActivityUtils.getExtra(this, "PostponeReason");
        workCenter = (WorkCenter) ActivityUtils.getExtra(this, "WorkCenter");
        // The OutputConfig extra must be present, because the next line and
        // setupButtonsAndLoadData dereference it.
        outputConfig = (OutputConfig) ActivityUtils.getExtra(this, "OutputConfig");
        outputType = outputConfig.outputSSCCType;
        confirmationType = (EnumMachineCenterTaskFinishingConfirmation) ActivityUtils.getExtra(this, "confirmationType");
        backToMachineCenterTaskAfterPost = (Boolean) ActivityUtils.getExtra(this, "backToTask");

        postpone = ValidatorUtils.isNotNull(postponeReason);

        // The extra is optional. Without it the screen acts as if it was not opened from the
        // machine center list and redirects with a cleared stack.
        if (ValidatorUtils.isNotNull(ActivityUtils.getExtra(this, "fromMCList"))) {
            fromMachineCenterList = (Boolean) ActivityUtils.getExtra(this, "fromMCList");
        }

        setTitle("[" + task.code + "] " + getString(R.string.operation_registration));

        ssccEditText = findViewById(R.id.etSSCCValue);

        setupButtonsAndLoadData();

        RecyclerView rvLotList = findViewById(R.id.rvTaskLotOperationList);
        // Any touch on the list hides the soft keyboard. Returning false lets the list still
        // handle the same touch for scrolling and taps.
        rvLotList.setOnTouchListener((v, event) -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return false;
        });

        loadingSpinner.setLoadingListener(new LoadingQueue.LoadingListener() {
            @Override
            public void onLoadingStarted(String starterId, Object starterValue) {
                findViewById(R.id.continueButton).setEnabled(false);
            }

            @Override
            public void onLoadingQueueAdded(String addedId, Object addedValue) { }

            @Override
            public void onLoadingQueueRemoved(String removedId, Object removedValue) { }

            // This fires for every loading id. For "loadData" it rebuilds the list with whatever
            // the response just stored in the fields.
            @Override
            public void onLoadingFinished(String finishingId, Object finishingValue) {
                findViewById(R.id.continueButton).setEnabled(true);
                if (validFinishingIds.contains(finishingId)) {
                    initDataList();
                }
            }
        });
    }

    // region WebSocket
    WebSocket ws;

    /**
     * Subscribes to updates for this task's posted operations. After 50 s it sends a ping, and the
     * ping then repeats every 60 s.
     */
    public class EchoWebSocketListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            ws.send("/addParam context updateMachineCenterPostedOperationList-" + task.id);

            // The runnable reposts itself through the field handler, so the ping loop runs until
            // handler.removeCallbacksAndMessages clears it in onPause, onDestroy or onBackPressed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ws.send("/ping " + new Date().getTime());
                    handler.postDelayed(this, 60000);
                }
            }, 50000);

        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // OkHttp delivers messages off the main thread, so the reload and its view changes are
            // moved onto the UI thread. Any other message is ignored.
            runOnUiThread(() -> {
                if (text.startsWith("/update ")) {
                    loadData();
                }

            });

        }

    }

    // Handler
    Handler handler = new Handler();

    // WebSocket setup
    private void setWebSocket() {
        // A new client is built for each connection and used for this single socket only.
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = new Request.Builder().url(UrlUtils.makeBackendWsURL("/websocket/connect")).build();
        EchoWebSocketListener listener = new EchoWebSocketListener();
        ws = client.newWebSocket(request, listener);
        client.dispatcher().executorService().shutdown();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume opens a fresh socket and helper, and each onPause closes both, so one pair
        // exists per foreground period.
        setWebSocket();

        taskWebSocketHelper = new TaskWebSocketHelper(this,task.id);
        taskWebSocketHelper.connect();
    }
    // endregion

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        ws.close(4000, null);

        taskWebSocketHelper.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        handler.removeCallbacksAndMessages(null);
        ws.close(4000, null);

        taskWebSocketHelper.disconnect();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while a submission runs. Otherwise the activity finishes and the
        // timers and sockets are torn down as in onPause.
        if (!allowBack) {
            return;
        }

        super.onBackPressed();
        handler.removeCallbacksAndMessages(null);
        ws.close(4000, null);

        taskWebSocketHelper.disconnect();
    }

    private void setupButtonsAndLoadData() {
        Button newSsccButton = findViewById(R.id.newSsccButton);
        TextView ssccLabel = findViewById(R.id.tvSSCCLabel);
        ImageView ssccQR = findViewById(R.id.ivScanSSCC);
        ImageButton selectSSCCButton = findViewById(R.id.selectSSCCButton);

        // Initially those components will be hidden
        selectSSCCButton.setVisibility(View.GONE);
        ssccQR.setVisibility(View.GONE);
        newSsccButton.setVisibility(View.GONE);

        // Holds the same value as the field outputType, which onCreate already took from
        // outputConfig.
        OutputConfig.EnumOutputSSCCType outputType = outputConfig.outputSSCCType;
        if (ValidatorUtils.isNotNull(outputType)) {
            switch (outputType) {
                // No SSCC output, so the label and field disappear and the adapter is told the
                // SSCC cannot be edited.
                case NONE:
                    ssccLabel.setVisibility(View.GONE);
                    ssccEditText.setVisibility(View.GONE);
                    canEditSscc = false;
                    break;
                // The SSCC is shown but read-only and marked as not editable for the adapter.
                case PICK_SSCC:
                case LU_FIXED:
                    canEditSscc = false;
                    ssccEditText.setEnabled(false);
                    break;
                // The field is read-only, but the select button offers the suggested, last, new or
                // scanned SSCC. canEditSscc stays true.
                case LU_SSCC_GENERATED_FOR_OPERATION:
                case LU_SSCC_GENERATED_FOR_PALLET:
                    selectSSCCButton.setVisibility(View.VISIBLE);
                    ssccEditText.setEnabled(false);
                    break;
                // The SSCC is typed by hand or filled from the scan icon through onActivityResult.
                case LU_SSCC_ENTERED:
                    ssccQR.setVisibility(View.VISIBLE);
                    break;
                default:
            }
        } else {
            ssccLabel.setVisibility(View.GONE);
            ssccEditText.setVisibility(View.GONE);
        }

        loadData();
    }

    private void loadData() {
        // Removing this id later makes the loading listener call initDataList. That removal is why
        // the list is rebuilt after every reload, including reloads started by the web socket.
        loadingSpinner.add("loadData");

        // The lot route narrows the query only when this screen was opened for a production task.
        ProductionLotRoute productionLotRoute = ValidatorUtils.isNotNull(productionTask) ? productionTask.productionLotRoute : null;
        ProductionTaskOperationQuery.getData(task, productionLotRoute, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {

                // A response that is not valid JSON leaves every field as it was. The spinner
                // entry is still removed, so the list is rebuilt from the previous data.
                if (ValidatorUtils.isJsonValid(response)) {
                    Map data = (Map) DataUtils.jsonToMap(response).get("result");

                    conversions = (Map) data.get("conversionData");
                    rejectReasonList = DataUtils.mapToObjects((List<Map>) data.get("rejectReasonList"), OperationReject.class);
                    rejectOperations = DataUtils.mapToObjects((List<Map>) data.get("rejectOperations"), ProductionTaskOperation.class);
                    byproductData = (List) data.get("byproductsData");
                    lotRoutesData = (List) data.get("lotRoutesData");

                    // With no lot routes there is nothing to enter. The SSCC field is hidden and
                    // continue is enabled so onContinueButtonClick can go straight to its
                    // follow-up step.
                    if (lotRoutesData.size() == 0) {
                        findViewById(R.id.continueButton).setEnabled(true);
                        findViewById(R.id.tvSSCCLabel).setVisibility(View.GONE);
                        findViewById(R.id.etSSCCValue).setVisibility(View.GONE);
                    } else {
                        // Only the first route's suggestedSSCC is kept. It feeds the select dialog
                        // and the adapter.
                        Map taskInfo = lotRoutesData.get(0);
                        suggestedSSCC = (String) taskInfo.get("suggestedSSCC");

                        checkForFinalTask();
                    }
                }

                // Removed only after all fields are assigned, so the initDataList call that
                // follows sees the new data.
                loadingSpinner.remove("loadData");
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("loadData");
                showError(error);
                findViewById(R.id.continueButton).setEnabled(false);
            }
        });
    }

    void postAndFinishProductionTask() {
        loadingSpinner.add("finishProductionTask");
        // Sends every built operation for the production task in one request. On success the
        // screen closes, and on error showError turns navigation back on.
        MachineCenterTaskAction.postAndFinishProductionTask(productionTask.id, operationsDataToPost, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                loadingSpinner.remove("finishProductionTask");
                finish();
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("finishProductionTask");
                showError(error);
            }
        });
    }

    public void onNewSSCCButtonClick(View view) {
        loadingSpinner.add("newSSCC");

        LogisticUnitQuery.getNewSSCCNo(new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                loadingSpinner.remove("newSSCC");
                if (ValidatorUtils.isJsonValid(response)) {
                    String newSsccNo = (String) DataUtils.jsonToMap(response).get("result");
                    ssccEditText.setText(newSsccNo);
                    // Stored on the intent so the next initDataList passes it to the adapter as
                    // newSsccNo.
                    getIntent().putExtra("NewSsccNo", newSsccNo);
                }
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("newSSCC");
                MessageUtils.showMessageDialog(MachineCenterTaskLotOperationsActivity.this, error.getMessage());
            }
        });

    }

    public void onSelectSSCCClick(View view) {

        loadingSpinner.add("selectSSCC");

        LogisticUnitQuery.getLastSSCCByTask(task.id, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                loadingSpinner.remove("selectSSCC");
                if (ValidatorUtils.isJsonValid(response)) {
                    String lastUsedSSCCString = (String) DataUtils.jsonToMap(response).get("result");

                    List<String> ssccList = new ArrayList<>();
                    List<String> ssccListForDialog = new ArrayList<>();

                    // suggestedSSCC stays "" when no load has returned lot routes, and the dialog
                    // then leaves that entry out.
                    if (!suggestedSSCC.equals("")) {
                        ssccList.add(suggestedSSCC);
                        ssccListForDialog.add(getString(R.string.current_sscc, suggestedSSCC));
                    }

                    // A result of "0" is left out of the choices.
                    if (!lastUsedSSCCString.equals("0")) {
                        ssccList.add(lastUsedSSCCString);
                        ssccListForDialog.add(getString(R.string.last_sscc, lastUsedSSCCString));
                    }

                    // ssccList holds the values and ssccListForDialog the labels at the same
                    // indexes, so the clicked index i addresses both. For example, with a
                    // suggested and a last SSCC the size is 4: i 0 or 1 sets that SSCC, 2 asks for
                    // a new one and 3 scans. With neither present, 0 is new and 1 is scan.
                    ssccList.add(getString(R.string.new_sscc));
                    ssccListForDialog.add(getString(R.string.new_sscc));

                    ssccList.add(getString(R.string.scan_sscc));
                    ssccListForDialog.add(getString(R.string.scan_sscc));

                    MessageUtils.showListDialog(MachineCenterTaskLotOperationsActivity.this, getString(R.string.select_sscc), ssccListForDialog, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            if (i == ssccList.size() - 2) { // new one is before scan item
                                onNewSSCCButtonClick(view);
                            } else if (i == ssccList.size() - 1) { // last one is scan button
                                ivScanSSCCClick(view);
                            } else {
                                ssccEditText.setText(ssccList.get(i));
                            }

                        }
                    });
                }
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("selectSSCC");
                MessageUtils.showMessageDialog(MachineCenterTaskLotOperationsActivity.this, error.getMessage());
            }
        });

    }

    public void ivScanSSCCClick(View v) {
        QRCodeScannerIntegrator integrator = new QRCodeScannerIntegrator(this);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result is parsed before the request code is checked. Request code 222 only re-runs
        // the SSCC setup and the data load.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (requestCode == 222) {
            setupButtonsAndLoadData();
        } else if (scanResult != null) {
            // A cancelled scan gives null contents and changes nothing.
            if (scanResult.getContents() != null) {
                String resultData = BarcodeReader.readSSCC(scanResult.getContents());
                // The decoded value is accepted only when it has exactly 18 characters. Anything
                // else shows the bad SSCC message and leaves the field untouched.
                if (!resultData.equals("") && resultData.length() == 18) {
                    ssccEditText.setText(resultData);
                } else {
                    MessageUtils.showMessageDialog(this, getString(R.string.bad_sscc_code));
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void checkForFinalTask() {
        int listSize = lotRoutesData.size();
        boolean isFinal = false;
        // isFinal becomes true if any route has finalTask set. Once it is true, the || skips
        // reading the remaining routes.
        for (int i = 0; i < listSize; i++) {
            isFinal = isFinal || (Boolean) lotRoutesData.get(i).get("finalTask");
        }
        // SSCC entry only matters for final-task routes, because postOperations attaches the SSCC
        // only to those routes. Without one, all SSCC controls are hidden.
        if (!isFinal) {
            findViewById(R.id.tvSSCCLabel).setVisibility(View.GONE);
            ssccEditText.setVisibility(View.GONE);
            findViewById(R.id.selectSSCCButton).setVisibility(View.GONE);
            findViewById(R.id.ivScanSSCC).setVisibility(View.GONE);
        }
    }

    private void checkIfAllFieldsOk() {
        String errors = "";
        String overdrafts = "";
        Boolean automaticallyPostRemainingQuantity = workCenter.automaticallyPostRemainingQuantity;

        Map<Double, BigDecimal> operationsData = adapter.getOperationsData();
        Map<Double, String> batchData = adapter.getBatchData();
        Map serialData = adapter.getSerialData();
        Map<Double, String> weightData = adapter.getWeightData();
        HashMap<Double, Map> singlePackageData = adapter.getPackagesData();

        String ssccTextValue = ssccEditText.getText().toString();
        // An empty field gives a null SSCC, which the final-task check below reports as unset
        // unless the route's outputType is "NONE".
        Long ssccValue = ssccTextValue.length() > 0 ? Long.parseLong(ssccTextValue) : null;

        int taskListSize = lotRoutesData.size();

        // The loop stops after the first route that produces an error. Within that route a later
        // check overwrites an earlier message, so its last failing check is the one shown.
        for (int i = 0; i < taskListSize && errors.equals(""); i++) {
            Map taskInfo = lotRoutesData.get(i);
            Double id = (Double) taskInfo.get("productionLotRouteId");

            // Routes with no entered quantity are neither validated nor posted.
            if (!ValidatorUtils.isNotNull(operationsData.get(id))) {
                continue;
            }

            // new BigDecimal(double) keeps the full binary expansion, so the value is rounded to 5
            // decimals before comparing. For example, 0.1 becomes 0.10000.
            BigDecimal remainingQty = new BigDecimal((Double) taskInfo.get("remainingQty")).setScale(5, RoundingMode.HALF_UP);
            BigDecimal quantity = operationsData.get(id);

            // Batch, serial and weight are required only on final-task routes with a quantity
            // above zero. The SSCC is required on final-task routes whose outputType is not
            // "NONE", whatever the quantity.
            if ((Boolean) taskInfo.get("finalTask")) {
                if (ValidatorUtils.isTrue(taskInfo.get("trackBatchNo")) && !ValidatorUtils.isNotNull(batchData.get(id)) && quantity.compareTo(BigDecimal.ZERO) > 0) {
                    errors = getString(R.string.error_batchNo_not_set, taskInfo.get("lotNo"));
                }
                if (ValidatorUtils.isTrue(taskInfo.get("manualSerialNoTracking")) && !ValidatorUtils.isNotNull(serialData.get(id)) && quantity.compareTo(BigDecimal.ZERO) > 0) {
                    errors = getString(R.string.error_serialNo_not_set, taskInfo.get("lotNo"));
                }
                if ((Boolean) taskInfo.get("requireWeight") && !ValidatorUtils.isNotNull(weightData.get(id)) && quantity.compareTo(BigDecimal.ZERO) > 0) {
                    errors = getString(R.string.error_weight_not_set, taskInfo.get("lotNo"));
                }

                if (!taskInfo.get("outputType").equals("NONE") && !ValidatorUtils.isNotNull(ssccValue)) {
                    errors = getString(R.string.error_sscc_not_set);
                }
            }


            // compareTo ignores scale, so 12 against 10.00000 counts as an overdraft. The
            // overdraft is 2 and is formatted with "%.0f" as "2" in the confirmation text.
            boolean isOverdraft = quantity.compareTo(remainingQty) > 0;
            if (isOverdraft) {
                if (setup.allowProductionTaskOutputOverdraft) {
                    BigDecimal overdraft = quantity.subtract(remainingQty);
                    overdrafts += "\n" + getString(R.string.overdraft_info, String.format("%.0f", overdraft), taskInfo.get("lotNo"));
                } else {
                    errors = getString(R.string.overdraft_not_allowed) + " [" + taskInfo.get("lotNo") + "]";
                }
            }

            // -1 marks an unset quantity. equals also compares scale, so only an unscaled -1
            // matches. It passes when the work center posts remaining quantities automatically,
            // when postponing, or when returning to the task.
            if (quantity.equals(new BigDecimal(-1)) && !automaticallyPostRemainingQuantity && !postpone && !backToMachineCenterTaskAfterPost) {
                errors = getString(R.string.error_quantity_not_set);
            }

        }

        // post data if no errors:
        if (errors.equals("")) {
            // Overdrafts that are allowed are not errors, but every line collected for them must
            // be confirmed in a question dialog before anything is posted.
            if (overdrafts.equals("")) {
                postOperations(operationsData, batchData, serialData, weightData, singlePackageData, ssccValue);
            } else {

                MessageUtils.showQuestionDialog(this, getString(R.string.register) + overdrafts, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface questionDialog, int which) {
                        postOperations(operationsData, batchData, serialData, weightData, singlePackageData, ssccValue);
                    }
                });
                // The question dialog does not block, so the buttons come back on at once. Posting
                // happens only if the user confirms.
                enableButtons(true);
            }
        } else {
            // On an error nothing is posted. Back navigation and continue are restored so the user
            // can correct the entries.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            allowBack = true;
            MessageUtils.showMessageDialog(this, errors);
            findViewById(R.id.continueButton).setEnabled(true);
        }
    }

    private void postOperations(Map<Double, BigDecimal> operationsData, Map<Double, String> batchData, Map<Double, String> serialData, Map<Double, String> weightData, Map<Double, Map> packagesData, Long ssccValue) {

        int taskListSize = lotRoutesData.size();
        // A new list on each call keeps a repeated attempt from adding duplicate operations.
        operationsDataToPost = new ArrayList<>();
        boolean tooManyOperations = false;

        for (int i = 0; i < taskListSize; i++) {
            Map taskInfo = lotRoutesData.get(i);

            Double taskId = (Double) taskInfo.get("taskId");
            Double productionLotRouteId = (Double) taskInfo.get("productionLotRouteId");
            Double productionOrderId = (Double) taskInfo.get("productionOrderId");

            if (!ValidatorUtils.isNotNull(operationsData.get(productionLotRouteId))) {
                continue;
            }
            // Each route that has a quantity needs an entry in the package map. singlePackage
            // posts the whole quantity as one operation, and otherwise itemsPerPack is the size of
            // each operation.
            Map packageData = packagesData.get(productionLotRouteId);
            Boolean singlePackage = (Boolean) packageData.get("singlePackage");
            BigDecimal quantity = operationsData.get(productionLotRouteId);
            BigDecimal quantityPerOperation = singlePackage ? quantity : NumberUtils.toBigDecimal(packageData.get("itemsPerPack"));

            // A package size of zero is treated as 1, which keeps the division below from dividing
            // by zero.
            if (quantityPerOperation.compareTo(BigDecimal.ZERO) == 0) {
                quantityPerOperation = BigDecimal.ONE;
            }

            // The result keeps the quantity's scale and is rounded up. For example, 25 with 10 per
            // pack gives 3 operations, and 250 with 2 per pack gives 125, which is over the limit
            // of 100. A zero quantity counts as one operation.
            BigDecimal projectedOperationQtt = quantity.equals(BigDecimal.ZERO) ? BigDecimal.ONE : quantity.divide(quantityPerOperation, RoundingMode.UP);
            if (projectedOperationQtt.compareTo(new BigDecimal(100)) > 0) {
                tooManyOperations = true;
                // The route is skipped, but the loop continues. Any single route over the limit
                // then stops the whole post in the branch below.
                continue;
            }

            BigDecimal weight = null;
            if (ValidatorUtils.isNotNull(weightData.get(productionLotRouteId))) {
                // A lone "." gives no weight.
                weight = NumberUtils.toBigDecimal(weightData.get(productionLotRouteId), null);
            }

            // && binds tighter than ||. An unset -1 is sent as 0 either when returning to the task
            // without a production task or when a postpone reason exists. In other cases, such as
            // automatic posting of the remaining quantity, -1 is sent as it is.
            if (quantity.equals(BigDecimal.valueOf(-1)) && (backToMachineCenterTaskAfterPost && !ValidatorUtils.isNotNull(productionTask) || ValidatorUtils.isNotNull(postponeReason))) {
                quantity = BigDecimal.ZERO;
            }

            Map<String, Object> oneOperationData = new HashMap<>();
            // IDs from the response come back as Double and are sent as long values.
            oneOperationData.put("productionTaskId", taskId.longValue());
            oneOperationData.put("productionOrderId", productionOrderId.longValue());
            oneOperationData.put("productionLotRouteId", productionLotRouteId.longValue());
            oneOperationData.put("variantId", ((Double) taskInfo.get("variantId")).longValue());
            oneOperationData.put("quantityPerOperation", quantityPerOperation);
            oneOperationData.put("quantity", quantity);
            oneOperationData.put("batchNo", ValidatorUtils.isNotNull(batchData.get(productionLotRouteId)) ? batchData.get(productionLotRouteId) : null);
            oneOperationData.put("serialNo", ValidatorUtils.isNotNull(serialData.get(productionLotRouteId)) ? serialData.get(productionLotRouteId) : null);
            oneOperationData.put("weight", weight);
            // Only final-task routes carry the SSCC. Every other route sends null.
            oneOperationData.put("sscc", (Boolean) taskInfo.get("finalTask") ? ssccValue : null);

            operationsDataToPost.add(oneOperationData);
        }

        // When too many operations were found, nothing is sent, and the screen returns to an
        // editable state.
        if (tooManyOperations) {

            MessageUtils.showMessageDialog(this, getString(R.string.too_many_operations));
            findViewById(R.id.continueButton).setEnabled(true);
            findViewById(R.id.selectSSCCButton).setEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            allowBack = true;
        } else if (ValidatorUtils.isNotNull(productionTask)) {
            postAndFinishProductionTask();
        } else if (backToMachineCenterTaskAfterPost || postpone || doNotEndTask) {
            loadingSpinner.add("postOperations");
            ProductionTaskAction.postOperationsList(task.id, operationsDataToPost, new RequestResponseListener() {
                @Override
                public void onResponse(String response) {
                    loadingSpinner.remove("postOperations");
                    if (postpone) {
                        finishOrPostpone();
                    } else if (doNotEndTask) {
                        closeEmployeeEntryAndRedirectToTaskList();
                    } else {
                        finish();
                    }
                }

                @Override
                public void onResponseError(Exception error) {
                    loadingSpinner.remove("postOperations");
                    showError(error);
                }
            });
        } else {
            // Here the operations are not posted separately. They are sent with the finish request
            // in finishOrPostpone, after any component check.
            checkComponentDialog();
        }
    }

    void closeEmployeeEntryAndRedirectToTaskList() {
        loadingSpinner.add("disconnectEmployee");

        // Removes the current employee from this task before the task list is shown. On failure
        // the screen stays open with navigation restored.
        EmployeeAction.disconnectEmployeeFromTask(task.id, ApplicationUtils.getEmployee().id, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                loadingSpinner.remove("disconnectEmployee");
                redirectToTaskList();
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("disconnectEmployee");
                showError(error);
            }
        });
    }

    void checkComponentDialog() {
        boolean showDialog = confirmationType == EnumMachineCenterTaskFinishingConfirmation.DETAILED;

        if (showDialog) {
            loadingSpinner.add("checkComponents");
            MachineCenterTaskComponentQuery.getComponents(task.id, new RequestResponseListener() {
                @Override
                public void onResponse(String response) {
                    loadingSpinner.remove("checkComponents");
                    if (ValidatorUtils.isJsonValid(response)) {
                        List result = (List) DataUtils.jsonToMap(response).get("result");
                        List<MachineCenterTaskComponent> components = DataUtils.mapToObjects(result, MachineCenterTaskComponent.class);
                        // A non-empty component list needs confirmation. Confirming continues to
                        // finishOrPostpone, and cancelling closes the screen without sending the
                        // finish request.
                        if (components.size() > 0) {
                            MachineCenterTaskComponentListDialog dialog = new MachineCenterTaskComponentListDialog(MachineCenterTaskLotOperationsActivity.this, task, components, conversions);
                            dialog.onConfirm = o -> {
                                finishOrPostpone();
                                return true;
                            };
                            dialog.onCancel = o -> {
                                finish();
                                return true;
                            };
                            dialog.open();

                        } else {
                            finishOrPostpone();
                        }
                    } else {
                        // A response that is not valid JSON is treated like having no components,
                        // and the flow moves on to finish or postpone.
                        finishOrPostpone();

                    }

                }

                @Override
                public void onResponseError(Exception error) {
                    loadingSpinner.remove("checkComponents");
                    showError(error);
                }
            });
        } else {
            finishOrPostpone();
        }
    }

    private void finishOrPostpone() {
        loadingSpinner.add("closePostpone");
        enableButtons(false);
        // Postponing sends only the reason. Finishing sends operationsDataToPost. Either success
        // leads to the task list.
        if (postpone) {
            MachineCenterTaskAction.postpone(task.id, postponeReason, new RequestResponseListener() {
                @Override
                public void onResponse(String response) {
                    loadingSpinner.remove("closePostpone");
                    redirectToTaskList();
                }

                @Override
                public void onResponseError(Exception error) {
                    loadingSpinner.remove("closePostpone");
                    enableButtons(true);
                    showError(error);
                }
            });
        } else {
            MachineCenterTaskAction.finish(task.id, operationsDataToPost, new RequestResponseListener() {
                @Override
                public void onResponse(String response) {
                    loadingSpinner.remove("closePostpone");
                    redirectToTaskList();
                }

                @Override
                public void onResponseError(Exception error) {
                    loadingSpinner.remove("closePostpone");
                    showError(error);
                }
            });
        }
    }

    public void redirectToTaskList() {
        // Coming from the machine center list reopens it for the same machine center and closes
        // this screen. Otherwise the task list starts on a cleared stack.
        if (fromMachineCenterList) {
            Intent intent = new Intent(this, MachineCenterTaskListActivity.class);
            intent.putExtra("MachineCenter", machineCenterCode);
            intent.putExtra("fromMCList", fromMachineCenterList);
            startActivity(intent);
            finish();
        } else {
            ApplicationUtils.startClearedActivity(this, MachineCenterTaskListActivity.class);
        }
    }

    /**
     * Home-as-up is switched on whatever enable is, so onContinueButtonClick has to switch it off
     * after calling this.
     */
    private void enableButtons(Boolean enable) {
        findViewById(R.id.continueButton).setEnabled(enable);
        findViewById(R.id.newSsccButton).setEnabled(enable);
        findViewById(R.id.selectSSCCButton).setEnabled(enable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void onContinueButtonClick(View view) {
        // These three steps block every way off the screen before any validation or request
        // starts.
        enableButtons(false);
        allowBack = false;
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Without lot routes, validation and posting are skipped, and what follows a post in
        // postOperations follows at once.
        if (lotRoutesData.size() > 0) {
            checkIfAllFieldsOk();
        } else if (ValidatorUtils.isNotNull(productionTask)) {
            postAndFinishProductionTask();
        } else if (postpone) {
            finishOrPostpone();
        } else if (doNotEndTask) {
            closeEmployeeEntryAndRedirectToTaskList();
        } else if (backToMachineCenterTaskAfterPost) {
            finish();
        } else {
            checkComponentDialog();
        }
    }

    private void initDataList() {

        // Runs after each load. Continue and select come back on here even if an earlier
        // submission had disabled them.
        findViewById(R.id.continueButton).setEnabled(true);
        findViewById(R.id.selectSSCCButton).setEnabled(true);

        RecyclerView rvMachineCenterTaskLotOperationsAdapterList = findViewById(R.id.rvTaskLotOperationList);
        // Holds the last SSCC fetched with the new SSCC button, or null when none was fetched.
        String newSsccNo = (String) ActivityUtils.getExtra(this, "NewSsccNo");
        Boolean allowOverdraft = setup.allowProductionTaskOutputOverdraft;
        // The adapter receives the screen's mode flags and SSCC settings through this map.
        HashMap<String, Object> extraData = new HashMap<>();
        extraData.put("machineCenterTaskId", task.id);
        extraData.put("doNotEndTask", doNotEndTask);
        extraData.put("MachineCenter", machineCenterCode);
        extraData.put("PostponeReason", postponeReason);
        extraData.put("WorkCenter", workCenter);
        extraData.put("backToTask", backToMachineCenterTaskAfterPost);
        extraData.put("suggestedSSCC", suggestedSSCC);
        extraData.put("canEditSscc", canEditSscc);
        extraData.put("operationsDataToPost", operationsDataToPost);
        extraData.put("outputType", outputType);
        // An empty code is passed when the work center has no reject group.
        extraData.put("workCenterOperationRejectGroupCode", ValidatorUtils.isNotNull(workCenter.operationRejectGroup) ? workCenter.operationRejectGroup.code : "");
        rvMachineCenterTaskLotOperationsAdapterList.setAdapter(adapter = new MachineCenterTaskLotOperationsAdapter(this, lotRoutesData, byproductData, rejectOperations, rejectReasonList, allowOverdraft, ssccEditText, newSsccNo, extraData));
        // The cache is as large as the number of routes, so rows scrolled out of view can keep
        // their views instead of being rebound.
        rvMachineCenterTaskLotOperationsAdapterList.setItemViewCacheSize(lotRoutesData.size());
        rvMachineCenterTaskLotOperationsAdapterList.setLayoutManager(new LinearLayoutManager(ApplicationUtils.getAppContext()));
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(ApplicationUtils.getAppContext(), DividerItemDecoration.VERTICAL);
        // Each reload comes back here; the list keeps the divider of the first one.
        if (rvMachineCenterTaskLotOperationsAdapterList.getItemDecorationCount() == 0) {
            rvMachineCenterTaskLotOperationsAdapterList.addItemDecoration(itemDecoration);
        }
    }

    /**
     * Every request failure shows its message and restores continue, select and back navigation.
     * newSscc is not among them.
     */
    public void showError(Exception error) {
        MessageUtils.showMessageDialog(this, error.getMessage());
        findViewById(R.id.continueButton).setEnabled(true);
        findViewById(R.id.selectSSCCButton).setEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        allowBack = true;
    }


}
