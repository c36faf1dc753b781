/*
 * Shows a machine center task's components with the packages available to each, and lets the user
 * edit consumption or replenish from an SSCC. Every resume connects the task web socket when the
 * list is editable, then reloads components and conversion data in parallel. When either load
 * finishes, initList builds the adapter and starts one package load per component. Each request
 * registers an id in the shared loadingSpinner and removes it on response or error. Package
 * results go into componentPackages, keyed by component id, and the adapter reads that map and
 * conversionData on every redraw.
 */
package net.raltevo.mobile.production.component;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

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
import net.raltevo.mobile.data.FormatUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.LoadingQueue;
import net.raltevo.mobile.data.StringUtils;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.net.gkt.BarcodeReader;
import net.raltevo.mobile.net.gkt.scanner.QRCodeScannerIntegrator;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;
import net.raltevo.mobile.production.mtask.MachineCenterTask;
import net.raltevo.mobile.production.mtask.MachineCenterTaskComponent;
import net.raltevo.mobile.production.mtask.MachineCenterTaskComponentQuery;
import net.raltevo.mobile.production.mtask.TaskWebSocketHelper;
import net.raltevo.mobile.ui.ViewUtils;
import net.raltevo.mobile.wms.lu.LogisticUnitQuery;
import net.raltevo.mobile.wms.pack.Package;
import net.raltevo.mobile.wms.pack.PackageQuery;

/**
 * Lists the components of a machine center task with their packages. Unless opened read-only, a
 * component's registered consumption can be edited and the component replenished from an SSCC.
 */
public class MachineCenterTaskComponentListActivity extends AppCompatActivity {

    MachineCenterTask task;
    /**
     * Set once in onCreate from an optional extra; a missing extra counts as false.
     */
    Boolean readOnly;
    List<MachineCenterTaskComponent> components;
    /**
     * Keyed by component id (as text): conversionCoefficient and consumptionUOMCode. A component
     * without an entry is consumed in its own unit of measure.
     */
    Map conversionData;
    /**
     * Filled asynchronously per component and read by getView; each load replaces a component's
     * list rather than merging into it.
     */
    Map<Long, List<Package>> componentPackages = new HashMap<>();
    /**
     * Holds the component between starting the scanner and getting its result in onActivityResult,
     * which has no other link to it.
     */
    MachineCenterTaskComponent replenishedComponent;
    ComponentListAdapter listAdapter;
    /**
     * Created again on each editable resume and disconnected on pause; stays null for read-only
     * lists.
     */
    TaskWebSocketHelper taskWebSocketHelper;
    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_center_task_component_list);

        ApplicationUtils.setKeepScreenOn(this, true);
        Utils.setupActionBar(this);
        setTitle(getString(R.string.components));

        // The task extra has to be present, because its code, id and work center are used right
        // away and in every request.
        task = (MachineCenterTask) ActivityUtils.getExtra(this, "MachineCenterTask");
        readOnly = Boolean.TRUE.equals(ActivityUtils.getExtra(this, "readOnly"));

        ViewUtils.setText(this, R.id.tvTaskDescription, task.code + " - " + FormatUtils.toFineString(task.description));

        // The list is drawn when both the components and their conversions have arrived.
        loadingSpinner.setLoadingListener(new LoadingQueue.LoadingListener() {
            @Override
            public void onLoadingStarted(String starterId, Object starterValue) { }

            @Override
            public void onLoadingQueueAdded(String starterId, Object starterValue) { }

            @Override
            public void onLoadingQueueRemoved(String removerId, Object removerValue) { }

            @Override
            public void onLoadingFinished(String finisherId, Object finisherValue) {
                // Only these two ids rebuild the list. initList itself starts the "packages"
                // loads, so reacting to their ids would start those loads again.
                if (finisherId.equals("components") || finisherId.equals("conversions")) {
                    initList();
                }
            }
        });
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
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    /**
     * Reloads on every resume, so consumptions edited on the next screen are shown on return.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Read-only lists come from the schedule, where the task is not executing.
        if (!readOnly) {
            taskWebSocketHelper = new TaskWebSocketHelper(this, task.id);
            taskWebSocketHelper.connect();
        }

        // Runs on every resume, the first one included, so onCreate loads nothing itself.
        loadData();
    }

    @Override
    protected void onPause() {
        // Covers the read-only case, where no helper was created; otherwise the helper from the
        // latest resume is the one disconnected.
        if (ValidatorUtils.isNotNull(taskWebSocketHelper)) {
            taskWebSocketHelper.disconnect();
        }
        super.onPause();
    }

    private void loadData() {
        // The two requests run concurrently. Each removes its own id on success and on error, so a
        // failed load never leaves the spinner waiting.
        loadingSpinner.add("components");
        MachineCenterTaskComponentQuery.getComponents(task.id, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                Map data = DataUtils.jsonToMap(response);
                components = DataUtils.mapToObjects((List<Map>) data.get("result"), MachineCenterTaskComponent.class);
                loadingSpinner.remove("components");
            }

            @Override
            public void onResponseError(Exception error) {
                // On error, components keeps its earlier value, which is null on the first load,
                // and initList then draws nothing.
                showError(error);
                loadingSpinner.remove("components");
            }
        });

        loadingSpinner.add("conversions");
        MachineCenterTaskComponentQuery.getComponentsConversionData(task.id, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                // A missing result leaves conversionData null, and every row then falls back to
                // coefficient one and the component's own unit.
                conversionData = (Map) DataUtils.jsonToMap(response).get("result");
                loadingSpinner.remove("conversions");
            }

            @Override
            public void onResponseError(Exception error) {
                showError(error);
                loadingSpinner.remove("conversions");
            }
        });
    }

    private void initList() {
        // Skipped when components never loaded. A new adapter replaces any from an earlier resume,
        // and componentPackages is not cleared, so rows show the packages already loaded until
        // fresh ones arrive.
        if (ValidatorUtils.isNotNull(components)) {
            listAdapter = new ComponentListAdapter(this, components);
            ListView listView = findViewById(R.id.lvComponentList);
            listView.setAdapter(listAdapter);

            for (MachineCenterTaskComponent component : components) {
                loadPackages(component);
            }
        }
    }

    /**
     * The packages of the work center's fixed replenishment logistic unit for the component, or,
     * when there is none, the packages picked for it.
     */
    private void loadPackages(MachineCenterTaskComponent component) {
        // The id stays registered across both requests: the package listener built below removes
        // it, or the error branch here does.
        loadingSpinner.add("packages" + component.id);
        LogisticUnitQuery.getFixedForComponentReplenishment(task.workCenter, component, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                Map logisticUnit = (Map) DataUtils.jsonToMap(response).get("result");
                RequestResponseListener packagesListener = packagesListener(component, "packages" + component.id);

                if (ValidatorUtils.isNotNull(logisticUnit)) {
                    // The unit's id comes out of the parsed JSON map as a Double and is narrowed
                    // to long for the package query.
                    PackageQuery.getAllForMachineCenterTaskComponent(component.id, ((Double) logisticUnit.get("id")).longValue(), packagesListener);
                } else {
                    PackageQuery.getAllFromPickForMachineCenterTaskComponent(component.id, packagesListener);
                }
            }

            @Override
            public void onResponseError(Exception error) {
                showError(error);
                loadingSpinner.remove("packages" + component.id);
            }
        });
    }

    /**
     * Shared by the first package load and by replenish. The result replaces the component's whole
     * package list and redraws the rows.
     */
    private RequestResponseListener packagesListener(MachineCenterTaskComponent component, String loadingId) {
        return new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                List<Package> packages = DataUtils.mapToObjects((List<Map>) DataUtils.jsonToMap(response).get("result"), Package.class);
                componentPackages.put(component.id, packages);
                // listAdapter is set by this point, because both callers start only after
                // initList: loadPackages from initList, and replenish from a row button.
                listAdapter.notifyDataSetChanged();
                loadingSpinner.remove(loadingId);
            }

            @Override
            public void onResponseError(Exception error) {
                showError(error);
                loadingSpinner.remove(loadingId);
            }
        };
    }

    public void onEditConsumption(MachineCenterTaskComponent component) {
        Intent intent = new Intent(this, MachineCenterTaskEditRegisteredComponentActivity.class);
        intent.putExtra("MachineCenterTask", task);
        intent.putExtra("MachineCenterTaskComponent", component);
        // Both values are computed from conversionData as it stands now, so the next screen gets
        // coefficient one and the component's unit when the conversions failed to load.
        intent.putExtra("conversionCoefficient", getConversionCoefficient(conversionData, component));
        intent.putExtra("consumptionUOMCode", getConsumptionUOMCode(conversionData, component));
        startActivity(intent);
    }

    /**
     * Offers the SSCCs to replenish the component from, and scanning one as the last entry.
     */
    public void onSelectSSCC(MachineCenterTaskComponent component) {
        loadingSpinner.add("selectSSCC");
        LogisticUnitQuery.getSSCCListForReplenishment(component.id, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                // Removed before the dialog opens, so the spinner does not cover the choice.
                loadingSpinner.remove("selectSSCC");
                // Copied into a new list so the scan entry can be appended after the SSCCs. With
                // two SSCCs the list has three entries, and index 2 starts the scanner.
                List<String> ssccList = new ArrayList<>((List<String>) DataUtils.jsonToMap(response).get("result"));
                ssccList.add(getString(R.string.scan_sscc));

                MessageUtils.showListDialog(MachineCenterTaskComponentListActivity.this, getString(R.string.select_sscc), ssccList, (dialog, which) -> {
                    if (which == ssccList.size() - 1) {
                        replenishedComponent = component;
                        new QRCodeScannerIntegrator(MachineCenterTaskComponentListActivity.this).initiateScan();
                    } else {
                        replenish(component, ssccList.get(which));
                    }
                });
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("selectSSCC");
                showError(error);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult gives null for results that do not come from the scanner, and those
        // go to the superclass. Null contents means the scan was cancelled, and nothing happens.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() != null) {
                replenish(replenishedComponent, BarcodeReader.readSSCC(result.getContents()));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * The SSCC must lie in the component's replenishment location; its packages of the component
     * are then shown in the component's row.
     */
    private void replenish(MachineCenterTaskComponent component, String ssccText) {
        Long sscc = StringUtils.ssccStringToLong(ssccText);
        // A zero from the conversion is treated as an unreadable code; it is reported and no
        // request is made.
        if (sscc == 0) {
            MessageUtils.showMessageDialog(this, getString(R.string.bad_sscc_code));
            return;
        }

        loadingSpinner.add("replenish");
        // On success, the "replenish" id is removed by packagesListener once the packages arrive,
        // not here. The validated unit's packages then replace whatever the row showed before.
        LogisticUnitQuery.validateSSCCInReplenishmentLocation(sscc, task.workCenter.id, component.id, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                Map logisticUnit = (Map) DataUtils.jsonToMap(response).get("result");
                PackageQuery.getAllForMachineCenterTaskComponent(component.id, ((Double) logisticUnit.get("id")).longValue(), packagesListener(component, "replenish"));
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("replenish");
                showError(error);
            }
        });
    }

    public void showError(Exception error) {
        MessageUtils.showMessageDialog(this, error.getMessage());
    }

    /**
     * Looks up the component's entry under its id as text, e.g. id 42 under "42". No
     * conversionData or no entry gives coefficient one, so quantities are shown unchanged.
     */
    static BigDecimal getConversionCoefficient(Map conversionData, MachineCenterTaskComponent component) {
        Map conversion = ValidatorUtils.isNotNull(conversionData) ? (Map) conversionData.get(String.valueOf(component.id)) : null;
        return ValidatorUtils.isNotNull(conversion) ? BigDecimal.valueOf((Double) conversion.get("conversionCoefficient")) : BigDecimal.ONE;
    }

    /**
     * Falls back to the component's own unit code under exactly the conditions where the
     * coefficient falls back to one, so the shown value and unit belong together.
     */
    static String getConsumptionUOMCode(Map conversionData, MachineCenterTaskComponent component) {
        Map conversion = ValidatorUtils.isNotNull(conversionData) ? (Map) conversionData.get(String.valueOf(component.id)) : null;
        return ValidatorUtils.isNotNull(conversion) ? (String) conversion.get("consumptionUOMCode") : component.uom.code;
    }

    /**
     * Fills a component row: the item, and actual and planned consumption in the consumption unit.
     */
    static void bindComponent(View view, MachineCenterTaskComponent component, Map conversionData) {
        // Quantities are kept in the component's unit and scaled only for display. Actual 3 and
        // planned 8 with coefficient 0.5 give 1.5 and 4 before formatting, and a missing actual
        // consumption shows as zero.
        BigDecimal coefficient = getConversionCoefficient(conversionData, component);
        ViewUtils.setText(view, R.id.tvComponentValue, component.uom.item.getDetailedString());
        ViewUtils.setText(view, R.id.tvConsumptionValue,
                FormatUtils.toFineString(ValidatorUtils.isNotNull(component.actualConsumption) ? component.actualConsumption.multiply(coefficient) : BigDecimal.ZERO)
                        + " / " + FormatUtils.toFineString(component.plannedConsumption.multiply(coefficient))
                        + " (" + getConsumptionUOMCode(conversionData, component) + ")");
    }

    /**
     * Rows combine bindComponent with the packages from componentPackages. In read-only mode the
     * two action buttons are hidden; otherwise they act on the row's own component.
     */
    class ComponentListAdapter extends ArrayAdapter<MachineCenterTaskComponent> {

        List<MachineCenterTaskComponent> data;

        public ComponentListAdapter(Context context, List<MachineCenterTaskComponent> data) {
            super(context, R.layout.lv_machine_center_task_component_entry, data);
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row, so hidden buttons and click listeners set below never
            // carry over from one component to another.
            View view = getLayoutInflater().inflate(R.layout.lv_machine_center_task_component_entry, null);
            MachineCenterTaskComponent component = data.get(position);

            bindComponent(view, component, conversionData);

            // One line per package: SSCC, batch and quantity in the consumption unit.
            StringBuilder packagesText = new StringBuilder();
            List<Package> packages = componentPackages.get(component.id);
            if (ValidatorUtils.isNotNull(packages)) {
                // Uses the same coefficient as the consumption line, so package quantities read in
                // the consumption unit.
                BigDecimal coefficient = getConversionCoefficient(conversionData, component);
                for (Package aPackage : packages) {
                    if (packagesText.length() > 0) packagesText.append("\n");
                    packagesText.append(aPackage.logisticUnit.sscc)
                            .append(ValidatorUtils.isNotNull(aPackage.batchNo) ? "  " + aPackage.batchNo : "")
                            .append("  ").append(FormatUtils.toFineString(aPackage.quantity.multiply(coefficient)));
                }
            }
            ViewUtils.setText(view, R.id.tvPackagesValue, packagesText.toString());

            if (readOnly) {
                view.findViewById(R.id.btEditConsumption).setVisibility(View.GONE);
                view.findViewById(R.id.btSelectSSCC).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.btEditConsumption).setOnClickListener(v -> onEditConsumption(component));
                view.findViewById(R.id.btSelectSSCC).setOnClickListener(v -> onSelectSSCC(component));
            }

            return view;
        }
    }
}
