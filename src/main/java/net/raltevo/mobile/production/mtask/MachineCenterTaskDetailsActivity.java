package net.raltevo.mobile.production.mtask;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.ActivityUtils;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.FormatUtils;
import net.raltevo.mobile.data.ListUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.StringUtils;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.login.Employee;
import net.raltevo.mobile.production.MainActivity;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;
import net.raltevo.mobile.production.machinecenter.MachineCenter;
import net.raltevo.mobile.production.machinecenter.MachineCenterQuery;
import net.raltevo.mobile.ui.ViewUtils;

/**
 * One task's details. A scheduled or postponed task can be set up, and any task can be started in
 * a machine center chosen from those available for its execution; the task screen opens after the
 * start.
 */
public class MachineCenterTaskDetailsActivity extends AppCompatActivity {

    MachineCenterTask task;
    Boolean fromMCList;
    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationUtils.setKeepScreenOn(this, true);

        task = (MachineCenterTask) ActivityUtils.getExtra(this, "MachineCenterTask");
        fromMCList = ValidatorUtils.isTrue(ActivityUtils.getExtra(this, "fromMCList"));

        setContentView(R.layout.activity_machine_center_task_details);
        Utils.makeFullScreen(this);
        setTitle("[" + task.code + "] " + getString(R.string.machine_center_task));

        showTaskData();
        loadRemainingQuantities();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_home:
                ApplicationUtils.startClearedActivity(MainActivity.class);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    private void showTaskData() {
        ViewUtils.setText(this, R.id.tvTaskValue, task.code);
        ViewUtils.setText(this, R.id.tvStatusValue, task.status);
        ViewUtils.setText(this, R.id.tvStandardOperationValue, ValidatorUtils.isNotNull(task.standardOperation) ? task.standardOperation.getFullDescription() : "");
        ViewUtils.setText(this, R.id.tvTaskDescriptionValue, task.description);
        ViewUtils.setText(this, R.id.tvTaskNotesValue, task.notes);
        ViewUtils.setText(this, R.id.tvPlannedStartDateValue, task.plannedStartDate, "yyyy-MM-dd HH:mm");
        ViewUtils.setText(this, R.id.tvMachineCenterValue, ValidatorUtils.isNotNull(task.machineCenter) ? task.machineCenter.getCode() : "");
        ViewUtils.setText(this, R.id.tvEmployeesValue, task.employees);

        // Only a task waiting for its turn can be set up; a task in setup shows how long it lasts.
        boolean canSetup = task.status == MachineCenterTask.EnumMachineCenterTaskStatus.SCHEDULED
                || task.status == MachineCenterTask.EnumMachineCenterTaskStatus.POSTPONED;
        boolean inSetup = task.status == MachineCenterTask.EnumMachineCenterTaskStatus.SETUP;
        findViewById(R.id.setupButton).setVisibility(canSetup ? View.VISIBLE : View.GONE);
        findViewById(R.id.tvSetupDurationLabel).setVisibility(inSetup ? View.VISIBLE : View.GONE);
        findViewById(R.id.tvSetupDurationValue).setVisibility(inSetup ? View.VISIBLE : View.GONE);
        if (inSetup) {
            loadSetupDuration();
        }
    }

    private void loadSetupDuration() {
        loadingSpinner.add("setupDuration");
        MachineCenterTaskQuery.getSetupDuration(task.id, new RequestResponseListener() {
            @Override
            public void onResponse(String json) {
                loadingSpinner.remove("setupDuration");
                Number seconds = (Number) DataUtils.jsonToMap(json).get("result");
                ViewUtils.setText(MachineCenterTaskDetailsActivity.this, R.id.tvSetupDurationValue, StringUtils.secondsToTime(seconds.longValue()));
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("setupDuration");
                showError(error);
            }
        });
    }

    private void loadRemainingQuantities() {
        loadingSpinner.add("remainingQuantities");
        MachineCenterTaskQuery.getRemainingQuantities(task.id, new RequestResponseListener() {
            @Override
            public void onResponse(String json) {
                loadingSpinner.remove("remainingQuantities");
                List<Map> lots = (List<Map>) DataUtils.jsonToMap(json).get("result");
                // One line per lot: "L-1: 40".
                List<String> lines = ListUtils.toString(lots, lot -> lot.get("lotNo") + ": " + FormatUtils.toFineString(lot.get("remainingQuantity")));
                ViewUtils.setText(MachineCenterTaskDetailsActivity.this, R.id.tvRemainingQuantitiesValue, ListUtils.join(lines, "\n"));
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("remainingQuantities");
                showError(error);
            }
        });
    }

    public void onSetupClick(View view) {
        // A postponed task may be set up again only when the backend allows it.
        if (task.status == MachineCenterTask.EnumMachineCenterTaskStatus.POSTPONED) {
            loadingSpinner.add("setupPossible");
            MachineCenterTaskQuery.checkIfSetupPossible(task.id, new RequestResponseListener() {
                @Override
                public void onResponse(String json) {
                    loadingSpinner.remove("setupPossible");
                    if (ValidatorUtils.isTrue(DataUtils.jsonToMap(json).get("result"))) {
                        chooseMachineCenter(true);
                    } else {
                        MessageUtils.showMessageDialog(MachineCenterTaskDetailsActivity.this, getString(R.string.setup_is_not_possible));
                    }
                }

                @Override
                public void onResponseError(Exception error) {
                    loadingSpinner.remove("setupPossible");
                    showError(error);
                }
            });
        } else {
            chooseMachineCenter(true);
        }
    }

    public void onExecuteClick(View view) {
        chooseMachineCenter(false);
    }

    private void chooseMachineCenter(boolean setup) {
        loadingSpinner.add("machineCenters");
        MachineCenterQuery.getMachineCentersForExecution(task.id, new RequestResponseListener() {
            @Override
            public void onResponse(String json) {
                loadingSpinner.remove("machineCenters");
                List<MachineCenter> machineCenters = DataUtils.mapToObjects((List<Map>) DataUtils.jsonToMap(json).get("result"), MachineCenter.class);
                MessageUtils.showListDialog(MachineCenterTaskDetailsActivity.this, getString(R.string.select_machine_center),
                        ListUtils.toString(machineCenters, machineCenter -> machineCenter.getCode()),
                        (dialog, which) -> {
                            if (setup) {
                                setup(machineCenters.get(which));
                            } else {
                                execute(machineCenters.get(which));
                            }
                        });
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("machineCenters");
                showError(error);
            }
        });
    }

    /**
     * The logged-in employee works on the task.
     */
    private ArrayList<Employee> getEmployees() {
        ArrayList<Employee> employees = new ArrayList<>();
        employees.add(ApplicationUtils.getEmployee());
        return employees;
    }

    private void setup(MachineCenter machineCenter) {
        loadingSpinner.add("setup");
        MachineCenterTaskAction.setup(task.id, machineCenter.code, getEmployees(), new RequestResponseListener() {
            @Override
            public void onResponse(String json) {
                loadingSpinner.remove("setup");
                task.status = MachineCenterTask.EnumMachineCenterTaskStatus.SETUP;
                task.machineCenter = machineCenter;
                showTaskData();
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("setup");
                showError(error);
            }
        });
    }

    private void execute(MachineCenter machineCenter) {
        loadingSpinner.add("execute");
        MachineCenterTaskAction.executeInSelectedMachineCenter(task.id, machineCenter.code, getEmployees(), new RequestResponseListener() {
            @Override
            public void onResponse(String json) {
                loadingSpinner.remove("execute");
                // The response body is not read: the task is handed on as executing.
                task.status = MachineCenterTask.EnumMachineCenterTaskStatus.EXECUTING;
                task.machineCenter = machineCenter;
                redirectToTask(machineCenter.code);
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("execute");
                showError(error);
            }
        });
    }

    private void redirectToTask(String executingMachineCenterCode) {
        Intent intent = new Intent(this, MachineCenterTaskActivity.class);
        intent.putExtra("MachineCenterTask", task);
        intent.putExtra("MachineCenter", executingMachineCenterCode);
        intent.putExtra("fromMCList", fromMCList);
        startActivity(intent);
        finish();
    }

    public void showError(Exception error) {
        MessageUtils.showMessageDialog(this, error.getMessage());
    }
}
