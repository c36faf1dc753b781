/*
 * Shows a quality check report's lines before submission and sends the result to the server. On
 * creation it reads the report and optional context from intent extras: lines, return target,
 * machine center task, lot route and lot. It then fetches the report's nonconformance lines,
 * fetches the report lines only if none were passed, and builds the list. The nonconformance ids
 * decide which lines count as filled and whether the submit button gets a tag. On submit, that tag
 * plus the action configured in GlobalData.qualitySetup leads to rejection with a new task, to
 * production-order creation, or else to approval.
 */
package net.raltevo.mobile.production.quality;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.ActivityUtils;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.FileUtils;
import net.raltevo.mobile.data.ListUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.GlobalData;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.lot.ProductionLot;
import net.raltevo.mobile.production.lot.ProductionLotRoute;
import net.raltevo.mobile.production.mtask.MachineCenterTask;
import net.raltevo.mobile.production.mtask.MachineCenterTaskSelectLotsActivity;
import net.raltevo.mobile.production.order.CreateProductionOrderByNonconformanceActivity;
import net.raltevo.mobile.ui.ViewUtils;

public class QualityReportSummaryActivity extends AppCompatActivity {

    /**
     * The report on screen is a required extra, because onCreate reads its description, document
     * number and id at once.
     */
    QualityCheckReport checkReport;
    ArrayList<QualityCheckReportLine> checkReportLines;
    /**
     * Activity class to return to after a successful submit; close falls back to the reports list
     * when it is not usable.
     */
    Class returnIntent;
    HashMap<String, Object> returnParams;
    MachineCenterTask machineCenterTask;
    ProductionLotRoute productionLotRoute;
    ProductionLot productionLot;
    /**
     * Lines the server reports as nonconformances; only their ids are kept in nonconformanceIds
     * afterwards.
     */
    ArrayList<QualityCheckReportLine> nonconformanceCheckReportLines;
    /**
     * Starts empty, so a report with no nonconformances leaves no tag on the submit button and
     * treats every line with a null value as unfilled.
     */
    List<Long> nonconformanceIds = new ArrayList<>();

    /**
     * Each request adds a named key and removes the same key in both callbacks, so the spinner
     * stays up while any key is still held.
     */
    LoadingBar loadingSpinner = new LoadingBar(this, (R.id.mainLayout));


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quality_report_summary);

        ApplicationUtils.setKeepScreenOn(this, true);

        // Must be read before the description and title below, which dereference it.
        this.checkReport = (QualityCheckReport) ActivityUtils.getExtra(this, "checkReport");

        ViewUtils.setText(this, R.id.tvDescription, checkReport.description);

        checkReportLines = (ArrayList<QualityCheckReportLine>) ActivityUtils.getExtra(this, "checkReportLines");
        // The extras below are optional; productionLotRoute in particular may be null, which
        // rejectReportAndCreateNew handles.
        returnIntent = (Class) ActivityUtils.getExtra(this, "returnIntent");
        returnParams = (HashMap<String, Object>) ActivityUtils.getExtra(this, "returnParams");
        machineCenterTask = (MachineCenterTask) ActivityUtils.getExtra(this, "machineCenterTask");
        productionLotRoute = (ProductionLotRoute) ActivityUtils.getExtra(this, "productionLotRoute");
        productionLot = (ProductionLot) ActivityUtils.getExtra(this, "productionLot");


        setTitle(checkReport.documentNo);

        this.init();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before super so that resources load in the app's chosen
        // language.
        newBase = ApplicationUtils.setLanguage(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    public void onBackPressed() {
        // The system back action is disabled; onBackButton leaves the screen.
    }

    /**
     * Nonconformances are fetched first because loadList needs their ids both to judge unfilled
     * lines and to tag the submit button.
     */
    private void init() {
        loadingSpinner.add("getNonconformances");
        QualityCheckReportLineQuery.getNonconformances(checkReport.id, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                if (ValidatorUtils.isJsonValid(response)) {
                    Map<String, Object> result = DataUtils.jsonToMap(response);
                    nonconformanceCheckReportLines = (ArrayList<QualityCheckReportLine>) DataUtils.mapToObjects((List) result.get("result"), QualityCheckReportLine.class);

                    // Collects each nonconformance line's id; for example, lines with ids 7 and 9
                    // give [7, 9].
                    for (int i = 0; i < nonconformanceCheckReportLines.size(); i++) {
                        nonconformanceIds.add(nonconformanceCheckReportLines.get(i).id);
                    }
                } else {
                    // Without the nonconformances the report could be approved instead of taking
                    // the follow-up action, so the list is not loaded and submit stays off.
                    onResponseError(new Exception(getString(R.string.unexpected_error_occurred)));
                    return;
                }

                // Lines passed in by the caller are reused; otherwise they are fetched before the
                // list is built.
                if (ValidatorUtils.isFalse(checkReportLines)) {
                    loadLines();
                } else {
                    loadList();
                }

                // This key is dropped while loadLines may still be running, but that call holds
                // its own "getReportLines" key.
                loadingSpinner.remove("getNonconformances");
            }

            @Override
            public void onResponseError(Exception exception) {
                MessageUtils.showMessageDialog(QualityReportSummaryActivity.this, exception.getMessage());
                loadingSpinner.remove("getNonconformances");
            }
        });
    }

    private void loadLines() {
        loadingSpinner.add("getReportLines");
        QualityCheckReportLineQuery.getReportLines(checkReport.id, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                // On invalid JSON the lines stay unset and the list is not built.
                if (ValidatorUtils.isJsonValid(response)) {
                    Map<String, Object> result = DataUtils.jsonToMap(response);
                    checkReportLines = (ArrayList<QualityCheckReportLine>) DataUtils.mapToObjects((List) result.get("result"), QualityCheckReportLine.class);

                    loadList();
                }
                loadingSpinner.remove("getReportLines");
            }

            @Override
            public void onResponseError(Exception exception) {
                MessageUtils.showMessageDialog(QualityReportSummaryActivity.this, exception.getMessage());
                loadingSpinner.remove("getReportLines");
            }
        });
    }

    /**
     * A line counts as unfilled when its value is null and it is not a nonconformance. For
     * example, a line with id 6 and a null value disables submit, unless 6 is in
     * nonconformanceIds.
     */
    private void loadList() {
        Boolean hasUnfilledLine = ListUtils.exists(checkReportLines,
                o -> ((o.value == null) && (!nonconformanceIds.contains(o.id))));

        final Button submitButton = (Button) findViewById(R.id.submitButton);
        // A tag on the submit button marks a report with nonconformances
        if (nonconformanceIds.size() > 0) {
            // Only a non-null tag matters; onSubmitButton reads it to choose the nonconformance
            // path.
            submitButton.setTag(R.drawable.error);
        }
        submitButton.setEnabled(!hasUnfilledLine);

        QualityCheckReportLineAdapter lineAdapter = new QualityCheckReportLineAdapter(this, checkReportLines, submitButton, checkReport, nonconformanceIds);

        RecyclerView list = (RecyclerView) findViewById(R.id.rvQualityReportLineList);
        list.setAdapter(lineAdapter);

        // Caching as many views as there are lines keeps every row's view in the cache, so rows
        // scrolled off screen are not rebound.
        list.setItemViewCacheSize(checkReportLines.size());

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(ApplicationUtils.getAppContext());
        list.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(ApplicationUtils.getAppContext(), DividerItemDecoration.VERTICAL);
        list.addItemDecoration(dividerItemDecoration);
    }


    /**
     * Calls the superclass back handling directly, since the overridden onBackPressed does
     * nothing.
     */
    public void onBackButton(View view) {
        super.onBackPressed();
    }

    /**
     * A tagged button with a configured action follows the nonconformance path, and any other case
     * approves. For example, tag set with CREATE_TASK rejects and opens task creation; tag set
     * with a null action approves. An action value not listed in the switch does nothing.
     */
    public void onSubmitButton(View view) {
        Button button = findViewById(R.id.submitButton);
        EnumActionAfterNonConformance action = GlobalData.qualitySetup.actionAfterNonConformance;

        if (ValidatorUtils.isNotNull(button.getTag()) && ValidatorUtils.isNotNull(action)) {
            switch (action) {
                case CREATE_TASK:
                    rejectReportAndCreateNew();
                    break;
                case CREATE_PRODUCTION_ORDER:
                    redirectToCreateProductionOrder();
                    break;
            }
        } else {
            approveReport();
        }
    }

    /**
     * Passes the report and the return target with its parameters on, so the next screen can send
     * the user to the same place.
     */
    public void redirectToCreateProductionOrder() {
        Intent intent = new Intent(QualityReportSummaryActivity.this, CreateProductionOrderByNonconformanceActivity.class);
        intent.putExtra("QualityCheckReport", checkReport);
        intent.putExtra("returnIntent", returnIntent);
        intent.putExtra("returnParams", returnParams);

        startActivity(intent);
    }

    /**
     * Hands the current task over as "taskToPostpone", together with the machine center code from
     * GlobalData and the lot, route and return target from this screen's extras.
     */
    public void redirectToCreateTask() {
        Intent intent = new Intent(QualityReportSummaryActivity.this, MachineCenterTaskSelectLotsActivity.class);
        intent.putExtra("taskToPostpone", machineCenterTask);
        intent.putExtra("machineCenter", GlobalData.currentMachineCenterCode);
        intent.putExtra("productionLot", productionLot);
        intent.putExtra("productionLotRoute", productionLotRoute);
        intent.putExtra("returnIntent", returnIntent);
        intent.putExtra("returnParams", returnParams);
        startActivity(intent);
    }

    /**
     * With a return target, that activity is started cleared with returnParams; otherwise the user
     * goes back to the reports list.
     */
    private void close() {
        if (ValidatorUtils.isTrue(returnIntent)) {
            ApplicationUtils.startClearedActivity(this, returnIntent, returnParams);
        } else {
            backToList();
        }
    }

    private void backToList() {
        ApplicationUtils.startClearedActivity(QualityReportsActivity.class);
        // A left slide is used, so the list appears to come back from behind this screen.
        overridePendingTransition(R.anim.slide_in_left_short, R.anim.slide_out_right_short);
    }

    /**
     * On success, local images for the report are deleted before the screen closes; on error a
     * dialog is shown and the user stays on the screen.
     */
    public void approveReport() {
        loadingSpinner.add("approve");

        QualityCheckReportAction.setReportApproved(checkReport.id, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                removeLocalImages(checkReport);

                loadingSpinner.remove("approve");
                close();

                loadingSpinner.remove("approve");
            }

            @Override
            public void onResponseError(Exception exception) {
                MessageUtils.showMessageDialog(QualityReportSummaryActivity.this, exception.getMessage());
                loadingSpinner.remove("approve");
            }
        });
    }

    /**
     * The route id is sent only when a route was passed in, otherwise null. On success the screen
     * closes and the task selection screen is then started on top.
     */
    public void rejectReportAndCreateNew() {
        loadingSpinner.add("reject");

        QualityCheckReportAction.setReportRejectedAndCreateNew(
                ValidatorUtils.isNotNull(productionLotRoute) ? productionLotRoute.id : null,
                checkReport.id,
                new RequestResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        removeLocalImages(checkReport);

                        loadingSpinner.remove("reject");
                        close();
                        redirectToCreateTask();
                    }

                    @Override
                    public void onResponseError(Exception exception) {
                        MessageUtils.showMessageDialog(QualityReportSummaryActivity.this, exception.getMessage());
                        loadingSpinner.remove("reject");
                    }
                });
    }

    /**
     * Deletes files in the storage directory whose names start with "QRL-image-", the report's
     * string form and "-", with spaces replaced by underscores. For example, a report whose string
     * form is "QR 01" matches "QRL-image-QR_01-".
     */
    private void removeLocalImages(QualityCheckReport checkReport) {
        File storageDir = FileUtils.makeDirectory(FileUtils.getStorageDir());

        String checkReportKey = ("QRL-image-" + checkReport + "-").replace(" ", "_");

        for (File file : storageDir.listFiles()) {
            if (file.getName().startsWith(checkReportKey)) {
                file.delete();
            }
        }
    }
}
