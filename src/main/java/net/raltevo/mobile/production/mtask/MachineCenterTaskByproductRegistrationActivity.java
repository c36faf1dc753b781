/*
 * Screen where an operator enters byproduct quantities, batch and serial numbers and an SSCC for a
 * machine center task, then posts them. onCreate reads the task settings from the "extraData"
 * extra. Unless the output type is NONE, it prefills the SSCC field and calls getData, which loads
 * the byproducts of the production lot route; initDataList then shows them through
 * MachineCenterTaskByproductsAdapter. The adapter's text watchers fill a map keyed by byproduct
 * id, which is saved and restored with the instance state and given to the next adapter as
 * prefill. Continue checks the SSCC, checkIfAllFieldsOk turns each entry into a post row, and
 * postByproducts sends the rows and closes the screen on success. A TaskWebSocketHelper for the
 * task is connected in onResume and disconnected on pause, back and destroy.
 */
package net.raltevo.mobile.production.mtask;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.ActivityUtils;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.ListUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.net.gkt.BarcodeReader;
import net.raltevo.mobile.net.gkt.scanner.QRCodeScannerIntegrator;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;
import net.raltevo.mobile.production.capacity.PostponeReason;
import net.raltevo.mobile.production.item.Item;
import net.raltevo.mobile.production.item.ItemUnitOfMeasure;
import net.raltevo.mobile.production.lot.ProductionLotRouteQuery;
import net.raltevo.mobile.production.output.OutputConfig;
import net.raltevo.mobile.production.workcenter.WorkCenter;

public class MachineCenterTaskByproductRegistrationActivity extends AppCompatActivity {


    /**
     * Read from its own extra rather than from extraData. It selects which byproducts getData
     * loads and is copied into every post row.
     */
    Long productionLotRouteId;
    Long machineCenterTaskId;
    Boolean doNotEndTask;
    MachineCenterTaskByproductsAdapter adapter;
    TaskWebSocketHelper taskWebSocketHelper;
    /**
     * Maps a byproduct id to the values entered for it (quantity, trackBatchNo, batchNo,
     * serialNo). Once the adapter exists it owns the live map, and this field is refreshed from it
     * before saving and before posting.
     */
    HashMap<Long, Map> byproductsData = new HashMap<>();
    String machineCenterCode;
    PostponeReason postponeReason;
    Boolean backToMachineCenterTaskAfterPost;
    WorkCenter workCenter;

    /**
     * Initial text of the SSCC field.
     */
    String suggestedSSCC;

    /**
     * NONE blocks the screen: Continue is disabled, an error is shown and no data is loaded.
     */
    OutputConfig.EnumOutputSSCCType outputType;

    /**
     * Tracks pending requests by key. Each add is paired with a remove in both the success
     * callback and the error callback.
     */
    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);
    /**
     * Null until getData's response arrives. checkIfAllFieldsOk looks up every entered id in it.
     */
    List<MachineCenterTaskByproduct> byproducts;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_center_task_byproduct_registration);

        Utils.setupActionBar(this);
        ApplicationUtils.setKeepScreenOn(MachineCenterTaskByproductRegistrationActivity.this, true);

        setTitle(getString(R.string.byproduct_registration));

        productionLotRouteId = (Long) ActivityUtils.getExtra(this, "productionLotRouteId");
        HashMap<String, Object> extraData = (HashMap<String, Object>) ActivityUtils.getExtra(this, "extraData");

        // extraData must be present, and each key is cast to the type the screen expects.
        machineCenterTaskId = (Long) extraData.get("machineCenterTaskId");
        doNotEndTask = (Boolean) extraData.get("doNotEndTask");
        machineCenterCode = (String) extraData.get("MachineCenter");
        suggestedSSCC = (String) extraData.get("suggestedSSCC");
        postponeReason = (PostponeReason) extraData.get("PostponeReason");
        workCenter = (WorkCenter) extraData.get("WorkCenter");
        outputType = (OutputConfig.EnumOutputSSCCType) extraData.get("outputType");
        backToMachineCenterTaskAfterPost = (Boolean) extraData.get("backToTask");
        // Unboxed to a primitive boolean, so a missing canEditSscc key throws a
        // NullPointerException here.
        boolean canEditSscc = (Boolean) extraData.get("canEditSscc");

        EditText ssccValue = findViewById(R.id.etSSCCValue);
        if (outputType == OutputConfig.EnumOutputSSCCType.NONE) {
            findViewById(R.id.continueButton).setEnabled(false);
            MessageUtils.showMessageDialog(this, getString(R.string.error_wrong_output_type));
        }
        else {
            ssccValue.setVisibility(outputType == OutputConfig.EnumOutputSSCCType.NONE ? View.GONE : View.VISIBLE);
            ssccValue.setText(suggestedSSCC);
            // When SSCC editing is off, the suggested value is used as is and the scan icon below
            // is hidden too.
            ssccValue.setEnabled(canEditSscc);

            ImageView ivScanSSCC = findViewById(R.id.ivScanSSCC);
            ivScanSSCC.setVisibility(canEditSscc ? View.VISIBLE : View.GONE);

            // Loaded only for a usable output type. With NONE the list is never built and
            // byproducts stays null.
            getData();

        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new helper is created on every resume and disconnected on every pause, so each visible
        // period has its own connection for this task.
        taskWebSocketHelper = new TaskWebSocketHelper(this, machineCenterTaskId);
        taskWebSocketHelper.connect();
    }

    @Override
    protected void onDestroy()
    {
        taskWebSocketHelper.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        taskWebSocketHelper.disconnect();
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        taskWebSocketHelper.disconnect();
    }

    private void getData() {
        // The key names this request for the spinner. Both callbacks remove it before doing
        // anything else.
        loadingSpinner.add("getByproducts");
        ProductionLotRouteQuery.getByproducts(productionLotRouteId, new RequestResponseListener() {
            @Override
            public void onResponse(String json) {
                loadingSpinner.remove("getByproducts");

                // An invalid body is ignored without a message, so no list is built.
                if (ValidatorUtils.isJsonValid(json)) {
                    Map jsonMap = DataUtils.jsonToMap(json);
                    // The "result" array is mapped into MachineCenterTaskByproduct objects, which
                    // the adapter and the validation both read.
                    byproducts = DataUtils.mapToObjects((List) jsonMap.get("result"), MachineCenterTaskByproduct.class);

                    initDataList();
                }

            }

            @Override
            public void onResponseError(Exception errorResponse) {
                loadingSpinner.remove("getByproducts");
                showError(errorResponse);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Before the adapter exists, the field still holds whatever was restored, and that is
        // saved again unchanged.
        if (ValidatorUtils.isNotNull(adapter)) {
            byproductsData = adapter.getByproductsData();
        }

        // The inner maps hold BigDecimal, Boolean and String values, all of them Serializable, so
        // the whole map can go into the bundle.
        savedInstanceState.putSerializable("byproductsData", byproductsData);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The restored map becomes the prefill that initDataList passes to the next adapter it
        // creates.
        byproductsData = (HashMap<Long, Map>) savedInstanceState.getSerializable("byproductsData");
    }

    public void ivScanSSCCClick(View view) {
        // The scan result comes back through onActivityResult.
        QRCodeScannerIntegrator integrator = new QRCodeScannerIntegrator(this);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not from this scanner, and those
        // go to the default handling.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            // A cancelled scan gives null contents and changes nothing.
            if (result.getContents() != null) {
                String resultData = BarcodeReader.readSSCC(result.getContents());
                // Only an 18-character value from BarcodeReader.readSSCC is accepted. Anything
                // else, including an empty result, shows the bad-SSCC message and leaves the field
                // as it was.
                if (!resultData.equals("") && resultData.length() == 18) {
                    EditText ssccValue = findViewById(R.id.etSSCCValue);
                    ssccValue.setText(resultData);
                } else {
                    MessageUtils.showMessageDialog(MachineCenterTaskByproductRegistrationActivity.this, getString(R.string.bad_sscc_code));
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public void onContinueButtonClick(View view) {
        EditText etSsccValue = findViewById(R.id.etSSCCValue);
        // Only emptiness is checked here; the text is parsed as a Long later, in
        // checkIfAllFieldsOk.
        if (etSsccValue.getText().toString().equals("")) {
            MessageUtils.showMessageDialog(this, getString(R.string.error_sscc_not_set));
        }
        else {
            // Disabled to prevent a second post. It is enabled again after a validation error or a
            // failed post.
            findViewById(R.id.continueButton).setEnabled(false);
            checkIfAllFieldsOk();
        }
    }

    /**
     * Builds one post row per entry in byproductsData. Rows whose quantity field was cleared have
     * no entry, and rows with only a batch or serial number typed have no quantity, so neither is
     * posted.
     */
    private void checkIfAllFieldsOk() {
        String errors = "";

        if (ValidatorUtils.isNotNull(adapter)) {
            // Takes the adapter's live map, so edits made since the last save are included.
            byproductsData = adapter.getByproductsData();
        }

        EditText etSsccValue = findViewById(R.id.etSSCCValue);
        Long ssccValue;

        String ssccTextValue = etSsccValue.getText().toString();
        if (ssccTextValue.length() > 0) {
            // An 18-digit SSCC is below Long.MAX_VALUE, so it parses. Text that is not all digits
            // makes Long.parseLong throw NumberFormatException.
            ssccValue = Long.parseLong(ssccTextValue);
        }
        else {
            ssccValue = null;
        }

        int byproductsListSize = byproductsData.size();
        List<Map> byproductsDataToPost = new ArrayList<>();
        // The ids are copied into a list so the loop can index them. HashMap order, not screen
        // order, decides which row's error is found first.
        List<Long> byproductIds = new ArrayList<>(byproductsData.keySet());

        // The loop stops at the first error, so only one message is shown.
        for (int i = 0; i < byproductsListSize && errors.equals(""); i++) {
            Long byproductId = byproductIds.get(i);
            Map byproductData = byproductsData.get(byproductId);
            // Every key must match a loaded byproduct, because the byproduct, its item and its uom
            // are used without null checks.
            final MachineCenterTaskByproduct byproduct = ListUtils.find(byproducts, c -> c.id.equals(byproductId));
            Item item = byproduct.item;
            ItemUnitOfMeasure uom = byproduct.uom;
            BigDecimal quantity = (BigDecimal)byproductData.get("quantity");
            // Entries that hold only batch or serial text have no quantity and are skipped.
            if (!ValidatorUtils.isNotNull(quantity)) continue;
            String batchNo = null;
            String serialNo = null;

            // Batch and serial numbers are required, and sent, only for a positive quantity. A
            // quantity of 0 is still posted, with null batchNo and serialNo.
            if (quantity.compareTo(BigDecimal.ZERO) > 0) {
                Boolean trackBatchNo = (Boolean) byproductData.get("trackBatchNo");
                // The quantity watcher stores trackBatchNo with every quantity, so it is present
                // whenever quantity is.
                if (trackBatchNo) {
                    batchNo = (String) byproductData.get("batchNo");

                    // A failing row is still added below, but the whole list is discarded because
                    // errors is no longer empty.
                    if (!ValidatorUtils.isNotNull(batchNo) || batchNo.equals("")) {
                        errors = getString(R.string.error_batchNo_not_set, item.getDetailedString());
                    }
                }

                if (errors.equals("")) {

                    // Mirrors the adapter, which shows the serial field only for MANUAL
                    // generation.
                    if ("MANUAL".equals(byproduct.serialNumberGenerationType)) {
                        serialNo = (String) byproductData.get("serialNo");
                        if (!ValidatorUtils.isNotNull(serialNo) || serialNo.equals("")) {
                            errors = getString(R.string.error_serialNo_not_set, item.getDetailedString());
                        }
                    }
                }
            }

            // For example, quantity 5, batch "A1" and SSCC text "123456789012345678" give
            // {productionLotRouteId, sscc 123456789012345678, variantId = uom.id, quantity 5,
            // batchNo "A1", serialNo null}.
            Map byproductDataToPost = new HashMap<String, Object>();
            byproductDataToPost.put("productionLotRouteId", this.productionLotRouteId);
            byproductDataToPost.put("sscc", ssccValue);
            // The id of the byproduct's unit of measure is sent as variantId.
            byproductDataToPost.put("variantId", uom.id);
            byproductDataToPost.put("quantity", quantity);
            byproductDataToPost.put("batchNo", batchNo);
            byproductDataToPost.put("serialNo", serialNo);
            byproductsDataToPost.add(byproductDataToPost);
        }

        if (errors.equals("")) {
            // An empty list is also posted when nothing was entered.
            postByproducts(byproductsDataToPost);
        }
        else {
            findViewById(R.id.continueButton).setEnabled(true);
            MessageUtils.showMessageDialog(this, errors);
        }
    }

    void postByproducts(List<Map> dataToPost) {
        loadingSpinner.add("postByproducts");
        MachineCenterTaskByproductAction.postByproducts(machineCenterTaskId, dataToPost, new RequestResponseListener() {

            @Override
            public void onResponse(String json) {
                loadingSpinner.remove("postByproducts");
                // Success closes the screen; the response body is not read.
                finish();
            }


            @Override
            public void onResponseError(Exception errorResponse) {
                loadingSpinner.remove("postByproducts");
                showError(errorResponse);
                // Enabled again so the operator can retry with the same entries.
                findViewById(R.id.continueButton).setEnabled(true);
            }

        });
    }

    public void showError(Exception errorObject) {
        // Only the exception's message is shown to the operator.
        MessageUtils.showMessageDialog(this, errorObject.getMessage());
    }

    private void initDataList() {
        // Continue becomes usable only once the list is built.
        findViewById(R.id.continueButton).setEnabled(true);

        RecyclerView rvByproductList = findViewById(R.id.rvByproductList);
        // The adapter copies byproductsData as its prefill, so this field is stale until it is
        // refreshed from getByproductsData.
        rvByproductList.setAdapter(adapter = new MachineCenterTaskByproductsAdapter(this, byproducts, byproductsData));
        // The cache size equals the row count, so RecyclerView keeps every row's views off screen
        // instead of rebinding them when the operator scrolls back.
        rvByproductList.setItemViewCacheSize(byproducts.size());

        rvByproductList.setLayoutManager(new LinearLayoutManager(ApplicationUtils.getAppContext()));

        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(ApplicationUtils.getAppContext(), DividerItemDecoration.VERTICAL);
        rvByproductList.addItemDecoration(itemDecoration);
    }
}
