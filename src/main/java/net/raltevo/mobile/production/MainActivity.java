/*
 * Main menu screen. On resume it loads the production-task setup once and stores it both in the
 * setup field and in GlobalData. Button handlers either open another screen or run a backend
 * request first. Each request adds a named key to loadingSpinner and removes it in both its
 * callbacks. Ending the work day first asks for executing tasks and refuses while any remain.
 * Logout restores the stored language before returning to the login screen.
 */
package net.raltevo.mobile.production;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.LogUtils;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.GlobalData;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.login.LoginAction;
import net.raltevo.mobile.login.LoginActivity;
import net.raltevo.mobile.production.employee.EmployeeListActivity;
import net.raltevo.mobile.production.employee.EmployeeWorkDayStatusAction;
import net.raltevo.mobile.production.employee.StartWorkDayActivity;
import net.raltevo.mobile.production.job.JobListActivity;
import net.raltevo.mobile.production.lot.ProductionLotInformationActivity;
import net.raltevo.mobile.production.machinecenter.MachineCenterListActivity;
import net.raltevo.mobile.production.mtask.MachineCenterTask;
import net.raltevo.mobile.production.mtask.MachineCenterTaskListActivity;
import net.raltevo.mobile.production.mtask.MachineCenterTaskQuery;
import net.raltevo.mobile.production.opreation.OperationRegistrationActivity;
import net.raltevo.mobile.production.productioncycle.ProductionCyclesListActivity;
import net.raltevo.mobile.production.quality.QualityReportsActivity;
import net.raltevo.mobile.production.task.ProductionTaskQuery;
import net.raltevo.mobile.production.task.ProductionTaskSetup;
import net.raltevo.mobile.settings.SettingsValidator;

/**
 * Main menu. Buttons are disabled while a request or navigation is under way. They are re-enabled
 * on an error or when this screen resumes; production tasks only once the setup has loaded.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Null until getSetup receives valid JSON. onResume keeps refetching while it is null, and
     * machineCenterTasksButtonClick reads it without a check.
     */
    ProductionTaskSetup setup;
    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Utils.makeFullScreen(this);
        setupMainMenuButtons();
        ApplicationUtils.setKeepScreenOn(this, true);
        ApplicationUtils.updateMachineCenterGlobalData((String) ApplicationUtils.getSharedPreferences().get("machineCenter"));
        LogUtils.deleteOldLogFiles();
    }

    @Override
    protected void onResume() {
        // Buttons are re-enabled before the setup check. If setup is still null, getSetup disables
        // them again until its reply arrives.
        enableButtons();
        ((ApplicationUtils)getApplication()).removeSavedMachineCenterTaskListFilter();
        if (!ValidatorUtils.isNotNull(setup)){
            getSetup();
        }
        super.onResume();
    }

    /**
     * The empty body means the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        //disable back button
    }

    public void machineCenterTasksButtonClick(View view) {
        // Every branch that does not navigate away calls enableButtons again. The branches that
        // navigate rely on onResume to re-enable the buttons when the user returns.
        disableButtons();
        if (setup.isMachineCenterRequired()){
            if (((String) ApplicationUtils.getSharedPreferences().get("machineCenter")).isEmpty()){
                MessageUtils.showMessageDialog(
                        this,
                        getString(R.string.machine_center_not_set)
                );
                enableButtons();
            } else {
                loadingSpinner.add("loadData");
                // Only when a machine center is required and set are the work and machine centers
                // checked against the backend. If that check fails, the task list is not opened.
                SettingsValidator.validateWorkAndMachineCenters(new RequestResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        loadingSpinner.remove("loadData");
                        redirectToMachineCenterTaskList();
                    }

                    @Override
                    public void onResponseError(Exception error) {
                        loadingSpinner.remove("loadData");
                        MessageUtils.showMessageDialog(MainActivity.this, error.getMessage());
                        enableButtons();
                    }
                });
            }
        } else {
            redirectToMachineCenterTaskList();
        }
    }

    public void setupMainMenuButtons(){
        // With no saved "main_menu_items" set, every button stays visible. Otherwise each value in
        // main_menu_item_values that is missing from the set hides the view whose id has that same
        // name. For example, a saved set {"jobs"} hides every other listed item.
        Set<String> menuItemIdSet = PreferenceManager.getDefaultSharedPreferences(ApplicationUtils.getAppContext()).
                getStringSet("main_menu_items", null);
        if (ValidatorUtils.isNotNull(menuItemIdSet)){
            for (String menuItemName : getResources().getStringArray(R.array.main_menu_item_values)) {
                if (!menuItemIdSet.contains(menuItemName)){
                    int resId = getResources().getIdentifier(menuItemName, "id", getPackageName());
                    findViewById(resId).setVisibility(View.GONE);
                }
            }
        }
    }

    public void machineCenterListButtonClick(View view) {
        disableButtons();
        redirectToActivity(MachineCenterListActivity.class, false);
    }

    public void productionCyclesListButtonClick(View view) {
        disableButtons();
        redirectToActivity(ProductionCyclesListActivity.class, false);
    }

    public void jobsButtonClick(View view) {
        // These handlers skip disableButtons because redirectToActivity disables the buttons
        // itself.
        redirectToActivity(JobListActivity.class, false);
    }

    public void statisticButtonClick(View view) {
        redirectToActivity(StatisticsActivity.class, false);
    }

    public void qualityReportsButtonClick(View view) {
        redirectToActivity(QualityReportsActivity.class, false);
    }

    public void employeesButtonClick(View view) {
        redirectToActivity(EmployeeListActivity.class, false);
    }

    public void operationRegistrationButtonClick(View view) {
        redirectToActivity(OperationRegistrationActivity.class, false);
    }

    public void productionLotInformationButtonClick(View view) {
        redirectToActivity(ProductionLotInformationActivity.class, false);
    }

    public void endWorkButtonClick(View view) {
        disableButtons();
        loadingSpinner.add("endWorkDay");
        // The work day may end only when the backend reports no executing tasks. Otherwise the
        // user stays on the menu with a list of the blocking tasks.
        MachineCenterTaskQuery.getExecutingTasksList(new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                loadingSpinner.remove("endWorkDay");
                Map responseMap = DataUtils.jsonToMap(response);
                List<MachineCenterTask> tasks = DataUtils.mapToObjects(
                        (List) responseMap.get("result"),
                        MachineCenterTask.class
                );
                if (tasks.isEmpty()){
                    endWorkDay();
                } else {
                    List<String> executingTasksData = new ArrayList<>();
                    for (MachineCenterTask task : tasks){
                        String standardOperationCode;
                        // The translated operation code is preferred, with the plain code as
                        // fallback. Each entry reads "operation - machine center - task", and
                        // entries are joined by a comma and newline, e.g. "CUT - M1 - T7,\nWELD -
                        // M2 - T9".
                        if (ValidatorUtils.isNotNull(task.standardOperation.codeTranslation)){
                            standardOperationCode = task.standardOperation.codeTranslation;
                        } else {
                            standardOperationCode = task.standardOperation.code;
                        }
                        executingTasksData.add(standardOperationCode
                                + " - "
                                + task.machineCenter.code
                                + " - "
                                + task.code);
                    }
                    MessageUtils.showMessageDialog(
                            MainActivity.this,
                            getString(
                                    R.string.error_cannot_end_work,
                                    String.join(",\n", executingTasksData)));
                    enableButtons();
                }
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("endWorkDay");
                MessageUtils.showMessageDialog(MainActivity.this, error.getMessage());
                enableButtons();
            }
        });
    }

    private void endWorkDay() {
        loadingSpinner.add("endWorkDay");
        EmployeeWorkDayStatusAction.endWorkDay(new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                loadingSpinner.remove("endWorkDay");
                // clearTop is true here, so the start-work-day screen opens through
                // ApplicationUtils.startClearedActivity rather than a plain startActivity.
                redirectToActivity(StartWorkDayActivity.class, true);
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("endWorkDay");
                MessageUtils.showMessageDialog(MainActivity.this, error.getMessage());
                enableButtons();
            }
        });
    }

    private void disableButtons(){
        setEnabledToButtons(false);
    }

    private void enableButtons(){
        setEnabledToButtons(true);
    }

    public void getSetup(){
        loadingSpinner.add("getSetup");
        disableButtons();
        // Setting productionTasks to false again has no further effect, since disableButtons has
        // already turned it off.
        findViewById(R.id.productionTasks).setEnabled(false);

        ProductionTaskQuery.getSetup(new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                // An invalid reply leaves setup null and the buttons disabled, and only the
                // spinner key is removed. The next onResume asks again.
                if (ValidatorUtils.isJsonValid(response)){
                    Map responseMap = DataUtils.jsonToMap(response);
                    setup = DataUtils.mapToObject((Map) responseMap.get("result"), ProductionTaskSetup.class);
                    // The same object is also published in GlobalData.productionTaskSetup.
                    GlobalData.productionTaskSetup = setup;
                    enableButtons();
                }
                loadingSpinner.remove("getSetup");
            }

            @Override
            public void onResponseError(Exception error) {
                // productionTasks stays disabled after an error, because setEnabledToButtons also
                // requires setup to be non-null.
                enableButtons();
                MessageUtils.showMessageDialog(MainActivity.this, error.getMessage());
                loadingSpinner.remove("getSetup");
            }
        });
    }

    /**
     * Every menu button that should follow the disabled state during requests must be listed here.
     * Production tasks reads the setup, so it is enabled only once the setup has loaded.
     */
    private void setEnabledToButtons(Boolean enabled){
        findViewById(R.id.productionTasks).setEnabled(enabled && ValidatorUtils.isNotNull(setup));
        findViewById(R.id.machineCenterList).setEnabled(enabled);
        findViewById(R.id.productionCyclesList).setEnabled(enabled);
        findViewById(R.id.jobs).setEnabled(enabled);
        findViewById(R.id.statistics).setEnabled(enabled);
        findViewById(R.id.endWork).setEnabled(enabled);
        findViewById(R.id.operationRegistration).setEnabled(enabled);
        findViewById(R.id.qualityReports).setEnabled(enabled);
        findViewById(R.id.employees).setEnabled(enabled);
        findViewById(R.id.productionLotInformation).setEnabled(enabled);
    }

    private void redirectToMachineCenterTaskList(){
        Intent intent = new Intent(MainActivity.this, MachineCenterTaskListActivity.class);
        // The task list is opened with the extra "redirectToExecuting" set to true.
        intent.putExtra("redirectToExecuting", true);
        startActivity(intent);
    }

    /**
     * With clearTop false, the new screen is stacked over this menu, and this menu's onResume
     * re-enables the buttons when the user comes back.
     */
    private void redirectToActivity(Class activity, Boolean clearTop){
        disableButtons();
        if (clearTop) {
            ApplicationUtils.startClearedActivity(activity);
        } else {
            startActivity(new Intent(this, activity));
        }
    }

    public void logoutButtonClick(View view){
        logout();
    }

    /**
     * Buttons are not disabled before this request. On success, GlobalData.userLanguageCode is
     * reset from the stored "language" preference and applied before the login screen opens.
     */
    private void logout(){
        loadingSpinner.add("logout");
        LoginAction.logout(
                new RequestResponseListener() {

                    @Override
                    public void onResponse(String response) {
                        GlobalData.userLanguageCode = (String) ApplicationUtils.getSharedPreferences().get("language");
                        ApplicationUtils.updateLanguage();
                        loadingSpinner.remove("logout");
                        redirectToLogin();
                    }

                    @Override
                    public void onResponseError(Exception error) {
                        loadingSpinner.remove("logout");
                        MessageUtils.showMessageDialog(MainActivity.this, error.getMessage());
                        enableButtons();
                    }
                });
    }

    private void redirectToLogin(){
        disableButtons();
        ApplicationUtils.startClearedActivity(LoginActivity.class);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is the one returned by ApplicationUtils.setLanguage, so every resource
        // lookup in this screen goes through it.
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }
}
