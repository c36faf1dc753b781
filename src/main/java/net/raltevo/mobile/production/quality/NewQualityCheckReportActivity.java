/*
 * Lets the user create a quality check report by choosing an employee and a quality tree and
 * entering a document number. init starts two fetches, active employees and quality trees, each
 * filling its list and spinner; the LoadingBar listener disables the create button whenever
 * loading starts and enables it only when ValidatorUtils.isTrue accepts both lists. onCreateAction
 * maps the spinner positions back into those lists, posts through QualityCheckReportAction.create
 * and opens the summary with the returned report, or the report list when the answer is not valid
 * JSON.
 */
package net.raltevo.mobile.production.quality;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.EntryClosure;
import net.raltevo.mobile.data.ListUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.LoadingQueue;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.login.Employee;
import net.raltevo.mobile.login.EmployeeQuery;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;

public class NewQualityCheckReportActivity extends AppCompatActivity {

    /**
     * Set only from a valid fetch answer; item order matches the spinner rows, which
     * onCreateAction relies on to map a position back to a tree.
     */
    List<QualityTree> qualityTrees;

    /**
     * Filled the same way as qualityTrees and indexed the same way by the employee spinner.
     */
    List<Employee> employees;

    Spinner employeeSpinner;

    Spinner qualityTreeSpinner;

    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_quality_check_report);
        Utils.setupActionBar(this);

        ApplicationUtils.setKeepScreenOn(this, true);

        setTitle(getString(R.string.new_quality_check_report));

        init();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void init() {
        loadingSpinner.setLoadingListener(new LoadingQueue.LoadingListener() {
            @Override
            public void onLoadingStarted(String starterId, Object starterValue) {
                // Any new load, creating included, disables the button until the queue finishes.
                findViewById(R.id.createButton).setEnabled(false);
            }

            @Override
            public void onLoadingQueueAdded(String addedId, Object addedValue) {

            }

            @Override
            public void onLoadingQueueRemoved(String removedId, Object removedValue) {

            }

            @Override
            public void onLoadingFinished(String finishingId, Object finishingValue) {
                // Rechecked after every finish, so a failed or invalid fetch leaves its list unset
                // and the button off, while after a failed create both lists are still loaded and
                // the button comes back on.
                Boolean isValid = ValidatorUtils.isTrue(employees) && ValidatorUtils.isTrue(qualityTrees);

                findViewById(R.id.createButton).setEnabled(isValid);
            }
        });

        // The "loading" entry is added before and removed after both requests start, so the queue
        // holds an entry throughout their registration.
        loadingSpinner.add("loading");

        loadEmployees();
        loadQualityTrees();

        loadingSpinner.remove("loading");
    }

    private void loadEmployees() {
        loadingSpinner.add("loadEmployees");

        EmployeeQuery.getAllActive(new RequestResponseListener() {
            @Override
            public void onResponse(String json) {
                // An answer that is not valid JSON skips the list and spinner but still removes
                // the id, so this load always ends.
                if (ValidatorUtils.isJsonValid(json)) {
                    Map result = DataUtils.jsonToMap(json);
                    employees = DataUtils.mapToObjects((List) result.get("result"), Employee.class);

                    setupEmployeeSpinner();
                }

                loadingSpinner.remove("loadEmployees");
            }

            @Override
            public void onResponseError(Exception error) {
                MessageUtils.showMessageDialog(NewQualityCheckReportActivity.this, error.getMessage());

                loadingSpinner.remove("loadEmployees");
            }
        });
    }

    private void setupEmployeeSpinner() {

        List<String> strings = ListUtils.toString(employees);

        Employee currentEmployee = ApplicationUtils.getEmployee();

        // Index of the employee whose code equals the logged-in employee's code; Objects.equals
        // counts two null codes as equal.
        Integer currentEmployeeIndex = ListUtils.findIndex(employees, new EntryClosure<Employee, Boolean>() {
            @Override
            public Boolean onEntry(Employee o) {
                return Objects.equals(o.code, currentEmployee.code);
            }
        });

        employeeSpinner = findViewById(R.id.employeeSpinner);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, strings);

        employeeSpinner.setAdapter(arrayAdapter);

        // The spinner keeps its first row unless ValidatorUtils.isTrue accepts the found index.
        if (ValidatorUtils.isTrue(currentEmployeeIndex)) {
            employeeSpinner.setSelection(currentEmployeeIndex);
        }
    }

    private void loadQualityTrees() {
        loadingSpinner.add("loadQualityTrees");

        QualityCheckReportQuery.getQualityTrees(new RequestResponseListener() {
            @Override
            public void onResponse(String json) {
                if (ValidatorUtils.isJsonValid(json)) {
                    Map result = DataUtils.jsonToMap(json);
                    qualityTrees = DataUtils.mapToObjects((List) result.get("result"), QualityTree.class);

                    setupQualityTreeSpinner();
                }

                loadingSpinner.remove("loadQualityTrees");
            }

            @Override
            public void onResponseError(Exception error) {
                MessageUtils.showMessageDialog(NewQualityCheckReportActivity.this, error.getMessage());

                loadingSpinner.remove("loadQualityTrees");
            }
        });
    }

    /**
     * No preselection here; the first tree is shown until the user picks another.
     */
    private void setupQualityTreeSpinner() {

        List<String> strings = ListUtils.toString(qualityTrees);

        qualityTreeSpinner = findViewById(R.id.qualityTreeSpinner);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, strings);

        qualityTreeSpinner.setAdapter(arrayAdapter);
    }

    /**
     * Reachable once the button is enabled, that is after both lists are loaded; the document
     * number is sent exactly as typed.
     */
    public void onCreateAction(View view) {
        loadingSpinner.add("createNew");

        Employee selectedEmployee = employees.get(employeeSpinner.getSelectedItemPosition());
        QualityTree selectedQualityTree = qualityTrees.get(qualityTreeSpinner.getSelectedItemPosition());

        EditText tvDocumentNo = findViewById(R.id.tvDocumentNoValue);

        QualityCheckReportAction.create(tvDocumentNo.getText().toString(), selectedEmployee.id, selectedQualityTree.id, new RequestResponseListener() {
            @Override
            public void onResponse(String json) {
                // A valid answer is parsed as the created report and opens its summary; otherwise
                // the report list opens instead.
                if (ValidatorUtils.isJsonValid(json)) {
                    Map result = DataUtils.jsonToMap(json);
                    QualityCheckReport checkReport = (QualityCheckReport) DataUtils.mapToObject((Map) result.get("result"), QualityCheckReport.class);

                    goToSummary(checkReport);
                } else {
                    goToList();
                }

                loadingSpinner.remove("createNew");
            }

            @Override
            public void onResponseError(Exception error) {
                MessageUtils.showMessageDialog(NewQualityCheckReportActivity.this, error.getMessage());

                loadingSpinner.remove("createNew");
            }
        });
    }

    private void goToSummary(QualityCheckReport checkReport) {
        Intent intent = new Intent(this, QualityReportSummaryActivity.class);
        // The report travels to the summary as the "checkReport" extra.
        intent.putExtra("checkReport", checkReport);

        ApplicationUtils.startClearedActivity(this, intent);
    }

    private void goToList() {
        ApplicationUtils.startClearedActivity(this, QualityReportsActivity.class);
    }
}
