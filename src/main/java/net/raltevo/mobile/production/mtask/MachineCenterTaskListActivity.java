/*
 * Shows the machine center's tasks in a RecyclerView and narrows them to one production lot,
 * quality report or task number read from a scanned code. onResume first opens a WebSocket, then
 * either restores a saved filter or loads the full list; when redirectToExecuting is set, a task
 * already in setup or executing on this machine center opens straight away instead. Each backend
 * query adds an id to loadingSpinner and removes it in its callback, and the loading listener then
 * redraws the list through initData. If a post-scan search leaves exactly one task that is past
 * NEW, the listener opens that task's details. Server pushes on the socket replace or drop rows of
 * visibleTasks while the screen is shown.
 */
package net.raltevo.mobile.production.mtask;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.raltevo.mobile.data.ActivityUtils;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.Gs1Utils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.LoadingQueue;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.GlobalData;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;
import net.raltevo.mobile.net.gkt.BarcodeReader;
import net.raltevo.mobile.net.gkt.scanner.QRCodeScannerIntegrator;
import net.raltevo.mobile.production.MainActivity;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;
import net.raltevo.mobile.production.lot.ProductionLotValidator;
import net.raltevo.mobile.ui.ViewUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class MachineCenterTaskListActivity extends AppCompatActivity {
    /**
     * Set only after the lot passes validateLotStatusExecutable; onResume and
     * showAllTasksButtonClick clear it.
     */
    volatile String productionLot;

    /**
     * The rows the adapter shows. updateValues and removeTask never edit it in place: they build a
     * new list and assign it, then call initData.
     */
    volatile List<Map> visibleTasks = new ArrayList<Map>();
    /**
     * The last unfiltered result from the machine center or employee query; visibleTasks starts
     * out as this same list.
     */
    volatile List<Map> allTasks = new ArrayList<Map>();
    String machineCenterCode;
    Map preferences;
    Boolean fromMCList;
    Boolean redirectToExecuting;
    /**
     * True once the current layout's RecyclerView has its divider; each setContentView resets it
     * so that only one divider is added per layout.
     */
    Boolean addedDecoration = false;
    /**
     * Allows the loading listener to jump to the details screen when one task is left; only
     * filtered searches set it, and onResume and showAllTasksButtonClick clear it.
     */
    Boolean canRedirectToDetails;
    Boolean showFilteredList;
    /**
     * True between a scan result and the next load that finishes, so that onResume skips reloading
     * and the listener may open the single matching task.
     */
    Boolean resumedAfterLotScan;
    /**
     * Created with the activity, so the ping Runnables posted from the socket thread run on the
     * main looper; every removeCallbacksAndMessages(null) call stops the ping loop.
     */
    Handler handler = new Handler();
    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);
    /**
     * Load ids whose completion redraws the list; the "executing" check is left out because it
     * redirects or starts one of these loads itself.
     */
    List<String> validFinishingIds = Arrays.asList("visibleTasks", "visibleLotTasks", "employeeTasks", "visibleTasksByCode");
    WebSocket ws;

    /**
     * No layout is set here; loadView or loadFilteredView sets it later from onResume, so onCreate
     * only reads extras and wires the loading listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationUtils.setKeepScreenOn(this, true);

        // An empty code here makes loadTasks fetch the employee's tasks instead of a machine
        // center's.
        this.machineCenterCode = getMachineCenterCode();
        this.canRedirectToDetails = this.resumedAfterLotScan = false;
        // A missing fromMCList extra means false, and a missing redirectToExecuting extra means
        // true, so by default an executing or setup task opens before the list does.
        this.fromMCList = ValidatorUtils.isNotNull(ActivityUtils.getExtra(this, "fromMCList")) ? (Boolean) ActivityUtils.getExtra(this, "fromMCList") : false;
        this.redirectToExecuting = ValidatorUtils.isNotNull(ActivityUtils.getExtra(this, "redirectToExecuting")) ? (Boolean) ActivityUtils.getExtra(this, "redirectToExecuting") : true;

        setTitle(getString(R.string.machine_center_task_list) + " [" +  machineCenterCode + "]");

        loadingSpinner.setLoadingListener(new LoadingQueue.LoadingListener() {

            @Override
            public void onLoadingStarted(String starterId, Object starterValue) {
                //Not used
            }

            @Override
            public void onLoadingQueueAdded(String addedId, Object addedValue) {
                //Not used
            }

            @Override
            public void onLoadingQueueRemoved(String removedId, Object removedValue) {
                //Not used
            }

            // Every finished load draws the list; the one exception is a post-scan search that
            // leaves one task that is not NEW, which opens MachineCenterTaskDetailsActivity
            // instead.
            @Override
            public void onLoadingFinished(String finishingId, Object finishingValue) {
                if (validFinishingIds.contains(finishingId)) {
                    // Example: a scanned lot that matches one SCHEDULED task opens its details. If
                    // that task is NEW, or the filter was restored in onResume rather than
                    // scanned, the single row is just shown.
                    if (visibleTasks.size() == 1 && canRedirectToDetails) {
                        MachineCenterTask taskToRedirect = (MachineCenterTask) DataUtils.mapToObject((Map) visibleTasks.get(0).get("task"), MachineCenterTask.class);
                        if (resumedAfterLotScan && taskToRedirect.status != MachineCenterTask.EnumMachineCenterTaskStatus.NEW) {
                            redirectToMachineCenterTaskDetails(taskToRedirect);
                        } else {
                            initData();
                            // Already set by initData once it added this layout's divider.
                            addedDecoration = true;
                        }
                    } else {
                        initData();
                        addedDecoration = true;
                    }
                    // Cleared after any of these loads, so that a later onResume reloads normally.
                    resumedAfterLotScan = false;
                }
            }
        });

    }

    /**
     * A new client and socket are made on every onResume, and onPause closes the socket with code
     * 4000, so updates arrive only while the screen is in front.
     */
    private void setWebSocket() {
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = new Request.Builder().url(UrlUtils.makeBackendWsURL("/websocket/connect")).build();
        EchoWebSocketListener listener = new EchoWebSocketListener();
        this.ws = client.newWebSocket(request, listener);

        client.dispatcher().executorService().shutdown();
    }


    @Override
    protected void onDestroy() {
        // Pending pings are dropped before the socket closes, so no Runnable sends on a closed
        // socket after the activity ends.
        handler.removeCallbacksAndMessages(null);
        ws.close(4000, null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.home_menu, menu);
        return true;
    }

    /**
     * After a scan, onActivityResult runs before this method and sets resumedAfterLotScan, so the
     * search it started is not overwritten by a full reload; only the socket is reopened.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setWebSocket();
        if(!resumedAfterLotScan) {
            this.preferences = ApplicationUtils.getSharedPreferences();
            // A saved filter is restored only when the back_to_filtered_task_list preference is on
            // and a filter type was saved.
            this.showFilteredList = (Boolean) preferences.get("back_to_filtered_task_list") && isSavedFilter();
            // Clears any lot from an earlier search, because the filter is either rerun from the
            // saved value or dropped.
            this.productionLot = null;
            this.canRedirectToDetails = false;

            if (showFilteredList) {
                showFilteredTaskList();
            } else {
                loadView();
            }
        }
    }

    /**
     * Puts up the filtered layout with the saved type and value, then reruns the search; that
     * search's response calls loadFilteredView again with its own key, which sets the label.
     */
    private void showFilteredTaskList() {
        String filterBy = ((ApplicationUtils) getApplication()).getMachineCenterTaskListFilterType();
        String filterValue = ((ApplicationUtils) getApplication()).getMachineCenterTaskListFilterValue();
        loadFilteredView(filterBy, filterValue);
        proceedWithScanResult(filterBy, filterValue);
    }

    private boolean isSavedFilter() {
        return ValidatorUtils.isNotNull(((ApplicationUtils) getApplication()).getMachineCenterTaskListFilterType());
    }

    private void removeSavedFilter() {
        ((ApplicationUtils) getApplication()).removeSavedMachineCenterTaskListFilter();
        this.showFilteredList = false;
    }

    private void saveFilter(String filteredBy, String filterValue) {
        ((ApplicationUtils) getApplication()).saveMachineCenterTaskListFilter(filteredBy, filterValue);
    }

    /**
     * Home starts MainActivity on a cleared stack.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_home:
                ApplicationUtils.startClearedActivity(MainActivity.class);
                return true;
        }

        // Every other item returns from a filtered list to the full list instead of running the
        // default handling.
        if (this.showFilteredList) {
            showAllTasksButtonClick(findViewById(R.id.showAllTasksButton));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    @Override
    public void onBackPressed() {
        // The saved filter is removed before leaving, so the next visit to this screen starts
        // unfiltered.
        removeSavedFilter();
        super.onBackPressed();
        handler.removeCallbacksAndMessages(null);
        ws.close(4000, null);
    }

    @Override
    public void onPause(){
        handler.removeCallbacksAndMessages(null);
        super.onPause();
        ws.close(4000, null);
        // A scan whose number was unreadable or whose lot was refused loads no list, so the flag
        // is cleared here too, and the next onResume reloads.
        resumedAfterLotScan = false;
    }

    /**
     * Applies a pushed task change. A task now executing on this activity's machine center
     * triggers the redirect check; for any other change, the matching row by code is replaced or
     * dropped, and the list is redrawn only if a row matched.
     */
    private void updateValues(Map data){
        Map taskToUpdateData = (Map) data.get("task");
        MachineCenterTask taskToUpdate = (MachineCenterTask) DataUtils.mapToObject(taskToUpdateData, MachineCenterTask.class);

        // Compared with this.machineCenterCode, while the SETUP/EXECUTING branch below compares
        // with GlobalData.currentMachineCenterCode through taskBelongToThisMachineCenter.
        if(taskToUpdate.status == MachineCenterTask.EnumMachineCenterTaskStatus.EXECUTING &&
                Objects.equals(taskToUpdate.machineCenter.code, this.machineCenterCode)){
            checkForExecuting();
        } else{

            String updatedTaskCode = taskToUpdate.code;
            List<Map> taskList = new ArrayList<Map>();
            boolean refreshList = false;

            // Keeps the order of the list: non-matching rows are copied as they are, and the
            // matching row is swapped for the pushed data at the same position.
            for (Map taskData : visibleTasks) {
                MachineCenterTask taskFromList = (MachineCenterTask) DataUtils.mapToObject((Map) taskData.get("task"), MachineCenterTask.class);
                String taskCode = taskFromList.code;
                if (taskCode.equals(updatedTaskCode)) {
                    // tasks in any other status are dropped from the list
                    refreshList = true;
                    switch (taskToUpdate.status) {
                        case SCHEDULED:
                        case POSTPONED:
                            taskList.add(data);
                            break;
                        case SETUP:
                        case EXECUTING:
                            // Still adds the row after starting the check, so the list stays
                            // current if the check finds nothing to open.
                            if(taskBelongToThisMachineCenter(taskToUpdate)){
                                checkForExecuting();
                            }
                            taskList.add(data);
                            break;
                        default:
                            break;
                    }
                } else {
                    taskList.add(taskData);
                }
            }

            if (refreshList) {
                visibleTasks = taskList;
                initData();
            }
        }

    }

    /**
     * Drops the row whose task id matches, and redraws only when such a row was found; an unknown
     * id leaves the list and the view as they are.
     */
    private void removeTask(Long taskToRemoveId){
        List<Map> taskList = new ArrayList<Map>();

        boolean existsInList = false;

        for (Map machineCenterData : visibleTasks) {
            MachineCenterTask taskFromList = (MachineCenterTask) DataUtils.mapToObject((Map) machineCenterData.get("task"), MachineCenterTask.class);
            Long taskId = taskFromList.id;
            if(taskId.equals(taskToRemoveId)) {
                existsInList = true;
            } else {
                taskList.add(machineCenterData);
            }
        }
         if (existsInList) {
                visibleTasks = taskList;
                initData();
            }

    }

    /**
     * A task with no machine center counts as "", so it matches only when the global code is also
     * "".
     */
    private boolean taskBelongToThisMachineCenter(MachineCenterTask task) {
        String machineCenterCode = ValidatorUtils.isNotNull(task.machineCenter) ? task.machineCenter.code : "";
        return machineCenterCode.equals(GlobalData.currentMachineCenterCode);
    }

    /**
     * Puts up the unfiltered layout and resets the divider flag, then either looks for an
     * executing or setup task or shows the list.
     */
    private void loadView() {
        setContentView(R.layout.activity_machine_center_task_list);
        // The new layout's list has no divider yet.
        addedDecoration = false;
        Utils.makeFullScreen(this);

        if (this.redirectToExecuting) {
            checkForExecuting();
        } else {
            showTaskList();
        }
    }

    /**
     * An extra MachineCenter both wins and updates the global machine center data; without it the
     * global code is used.
     */
    private String getMachineCenterCode() {
        String machineCenter;
        if (ValidatorUtils.isNotNull(ActivityUtils.getExtra(this, "MachineCenter"))) {
            machineCenter = (String) ActivityUtils.getExtra(this, "MachineCenter");
            ApplicationUtils.updateMachineCenterGlobalData(machineCenter);
        } else {
            machineCenter = GlobalData.currentMachineCenterCode;
        }
        return machineCenter;
    }

    /**
     * Asks the backend for this machine center's task in setup or executing. A parsable answer
     * opens that task; any other answer falls back to the list.
     */
    private void checkForExecuting() {
        loadingSpinner.add("executing");
        MachineCenterTaskQuery.getExecutingOrSetup(this.machineCenterCode, new RequestResponseListener() {
            @Override
            public void onResponse(String json) {

                // Any response that is not valid JSON is read as "no running task", so
                // showTaskList loads the list.
                if (ValidatorUtils.isJsonValid(json)) {
                    Map result = DataUtils.jsonToMap(json);
                    MachineCenterTask task = (MachineCenterTask) DataUtils.mapToObject((Map) result.get("result"), MachineCenterTask.class);
                    redirectToTask(task);
                } else {
                    showTaskList();
                }

                loadingSpinner.remove("executing");
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("executing");
                showError(error);
            }
        });
    }

    /**
     * A saved filter has priority over the full list here too, so an empty "executing" check also
     * restores it.
     */
    private void showTaskList() {
        if (this.showFilteredList) {
            showFilteredTaskList();
        } else {
            loadTasks();
        }
    }

    /**
     * Used when no machine center code is set; it fills both lists from the employee query.
     */
    private void loadEmployeeTasks() {
        loadingSpinner.add("employeeTasks");
        MachineCenterTaskQuery.getListForEmployee(new RequestResponseListener() {
            @Override
            public void onResponse(String json) {
                Map result = DataUtils.jsonToMap(json);

                allTasks = (List<Map>) result.get("result");
                visibleTasks = allTasks;

                initData();
                loadingSpinner.remove("employeeTasks");
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("employeeTasks");
                showError(error);
            }
        });
    }

    /**
     * Loads every task of this machine center and shows them all; a saved filter is not applied to
     * this result.
     */
    private void loadMachineCenterTasks() {
        loadingSpinner.add("visibleTasks");
        MachineCenterTaskQuery.getList(machineCenterCode, new RequestResponseListener() {
            @Override
            public void onResponse(String json) {
                Map result = DataUtils.jsonToMap(json);

                allTasks = (List<Map>) result.get("result");
                visibleTasks = allTasks;

                initData();
                loadingSpinner.remove("visibleTasks");
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("visibleTasks");
                showError(error);
            }
        });
    }

    /**
     * An empty machine center code selects the employee query. A null code would throw here,
     * because equals is called on it.
     */
    private void loadTasks() {
        if (machineCenterCode.equals("")) {
            loadEmployeeTasks();
        } else {
            loadMachineCenterTasks();
        }
    }

    /**
     * On a restored filter the error drops the filter and reloads the plain list without a dialog;
     * on a fresh search the list is emptied and the error message is shown.
     */
    private void onGetError(String errorCode) {
        if (this.showFilteredList) {
            removeSavedFilter();
            loadView();
        } else {
            visibleTasks = new ArrayList<Map>();
            MessageUtils.showMessageDialog(this, getErrorMessageByCode(errorCode));
        }
    }

    /**
     * The backend reports a search error as an "error" key on the first result map, so only
     * element 0 is checked.
     */
    private boolean noErrorsInResults(List<Map> results) {
        Map firstMap = results.get(0);

        if (ValidatorUtils.isNotNull(firstMap.get("error"))) {
            onGetError((String) firstMap.get("error"));
            return false;
        }

        return true;
    }

    /**
     * Loads the tasks for the validated productionLot. The filtered layout set here starts with an
     * empty list, which initData fills when the listener sees "visibleLotTasks" finish.
     */
    private void loadMachineCenterTasksByLot() {
        loadingSpinner.add("visibleLotTasks");
        MachineCenterTaskQuery.getListForLot(productionLot, machineCenterCode, new RequestResponseListener() {
            @Override
            public void onResponse(String json) {
                Map result = DataUtils.jsonToMap(json);

                List<Map> results = (List<Map>) result.get("result");

                // On an error, visibleTasks is either emptied or the full view reloaded by
                // onGetError, and the id below is still removed so the loading listener runs.
                if (noErrorsInResults(results)) {
                    visibleTasks = (List<Map>) result.get("result");
                    loadFilteredView("productionLot", productionLot);
                }


                loadingSpinner.remove("visibleLotTasks");
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("visibleLotTasks");
                showError(error);
            }
        });
    }

    /**
     * Same flow as the lot search, keyed by a task number, with the label "machineCenterTask".
     */
    private void loadMachineCenterTasksByTaskNo(String taskNo) {
        loadingSpinner.add("visibleTasksByCode");
        MachineCenterTaskQuery.getListForTaskNo(taskNo, machineCenterCode, new RequestResponseListener() {
            @Override
            public void onResponse(String json) {
                Map result = DataUtils.jsonToMap(json);

                List<Map> results = (List<Map>) result.get("result");

                if (noErrorsInResults(results)) {
                    visibleTasks = results;
                    loadFilteredView("machineCenterTask", taskNo);
                }

                loadingSpinner.remove("visibleTasksByCode");
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("visibleTasksByCode");
                showError(error);
            }
        });
    }

    /**
     * Reuses the "visibleLotTasks" load id, so the loading listener handles this result the same
     * way it handles a lot search.
     */
    private void loadMachineCenterTasksByQualityReportNo(String qualityReportNo) {
        loadingSpinner.add("visibleLotTasks");
        MachineCenterTaskQuery.getListByQualityReport(qualityReportNo, machineCenterCode, new RequestResponseListener() {
            @Override
            public void onResponse(String json) {
                Map result = DataUtils.jsonToMap(json);

                List<Map> results = (List<Map>) result.get("result");
                if (noErrorsInResults(results)) {
                    visibleTasks = results;
                    loadFilteredView("qualityReport", qualityReportNo);
                }

                loadingSpinner.remove("visibleLotTasks");
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("visibleLotTasks");
                showError(error);
            }
        });
    }

    /**
     * Maps the backend error codes to strings; an unknown code gives an empty message.
     */
    private String getErrorMessageByCode(String errorCode) {
        String message = "";

        switch (errorCode) {
            case "NO_OPERATIONS":
                message = getString(R.string.no_operations_in_this_MC);
                break;
            case "NO_TASKS":
                message = getString(R.string.error_no_executable_operations_by_quality_report);
                break;
            case "TASK_FINISHED":
                message = getString(R.string.task_is_finished);
                break;
            case "NO_PLANNED_TASKS":
                message = getString(R.string.task_is_not_scheduled);
                break;
            case "TASK_CANCELLED":
                message = getString(R.string.task_is_canceled);
                break;
        }

        return message;
    }

    /**
     * Passes the task together with the machine center code and fromMCList, so the details screen
     * keeps the same context.
     */
    private void redirectToMachineCenterTaskDetails(MachineCenterTask task) {
        Intent intent = new Intent(this, MachineCenterTaskDetailsActivity.class);
        intent.putExtra("MachineCenterTask", task);
        intent.putExtra("fromMCList", fromMCList);
        intent.putExtra("MachineCenter", machineCenterCode);
        startActivity(intent);
    }

    /**
     * Switches to the filtered layout and shows what the list is filtered by. canRedirectToDetails
     * is set first, so a single result can open its details once loading finishes.
     */
    private void loadFilteredView(String filteredBy, String filterValue) {
        this.canRedirectToDetails = true;
        setContentView(R.layout.activity_machine_center_task_list_filtered);
        addedDecoration = false;
        Utils.makeFullScreen(this);

        try {
            switch (filteredBy) {
                case "productionLot":
                    ViewUtils.setText(this, R.id.tvFilteredByLabel, getString(R.string.production_lot_no));
                    break;
                case "qualityReport":
                    ViewUtils.setText(this, R.id.tvFilteredByLabel, getString(R.string.quality_report));
                    break;
                case "machineCenterTask":
                    ViewUtils.setText(this, R.id.tvFilteredByLabel, getString(R.string.machine_center_task));
                    break;
            }
            ViewUtils.setText(this, R.id.tvFilteredByValue, filterValue);
            // showFilteredList is set only when the labels were written; if setting a label
            // throws, a toast appears and the flag keeps its old value.
            this.showFilteredList = true;
        } catch (Exception e) {
            MessageUtils.showToastMessage(this, getString(R.string.unexpected_error_occurred), MessageUtils.MessageType.ERROR);
        }

    }

    /**
     * Drops the lot, the redirect permission and the saved filter, then rebuilds the unfiltered
     * view, including the executing check when redirectToExecuting is set.
     */
    public void showAllTasksButtonClick(View view) {
        this.productionLot = null;
        this.canRedirectToDetails = false;
        removeSavedFilter();
        loadView();
    }

    /**
     * The result comes back through onActivityResult.
     */
    public void ivScanLotClick(View view) {
        QRCodeScannerIntegrator integrator = new QRCodeScannerIntegrator(this);
        integrator.initiateScan();
    }

    public void ivCreateTaskClick(View view) {
        Intent intent = new Intent(this, MachineCenterTaskSelectLotsActivity.class);
        intent.putExtra("fromMCList", fromMCList);
        startActivity(intent);
    }

    /**
     * A scanner result with content saves the filter before the search runs, so onResume can
     * repeat it later. Results that do not come from the scanner go to the default handler.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {
                Log.d("MainActivity", "Cancelled scan");
            } else {
                // Set before the search starts, so onResume skips its reload and the loading
                // listener may open the single task found.
                this.resumedAfterLotScan = true;
                String scannedString = result.getContents();
                // The chosen search type comes from the preference mcTaskSearchType and is saved
                // as the filter type.
                String searchType = (String) ApplicationUtils.getSharedPreferences().get("mcTaskSearchType");
                saveFilter(searchType, scannedString);
                proceedWithScanResult(searchType, scannedString);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * In universal mode the first two characters choose the search. Every other mode prepends its
     * own prefix to the raw scan, so BarcodeReader always parses a prefixed string.
     */
    private void proceedWithScanResult(String searchType, String scannedString) {
        if (searchType.equals(getString(R.string.mc_task_search_type_universal))) {
            // Math.min keeps a one-character scan from throwing; it then matches no prefix and is
            // treated as a lot number.
            String prefix = scannedString.substring(0, Math.min(2, scannedString.length()));
            switch (prefix) {
                case Gs1Utils.GS1_AI_INTERNAL_ID_PRODUCTION_LOT:
                    proceedWithLotNo(scannedString);
                    break;
                case Gs1Utils.GS1_AI_INTERNAL_ID_QUALITY_REPORT_NO:
                    proceedWithQualityReportNo(scannedString);
                    break;
                case Gs1Utils.GS1_AI_INTERNAL_ID_MACHINE_CENTER_TASK_NO:
                    proceedWithMachineCenterTaskNo(scannedString);
                    break;
                // Any unknown prefix is read as a lot number, so BarcodeReader.readProductionLot
                // decides whether the scan is usable.
                default:
                    proceedWithLotNo(scannedString);
            }
        } else if (searchType.equals(getString(R.string.mc_task_search_type_quality_report))) {
            proceedWithQualityReportNo(Gs1Utils.GS1_AI_INTERNAL_ID_QUALITY_REPORT_NO + scannedString);
        } else if (searchType.equals(getString(R.string.mc_task_search_type_mc_task))) {
            proceedWithMachineCenterTaskNo(Gs1Utils.GS1_AI_INTERNAL_ID_MACHINE_CENTER_TASK_NO + scannedString);
        } else if (searchType.equals(getString(R.string.mc_task_search_type_production_lot))) {
            proceedWithLotNo(Gs1Utils.GS1_AI_INTERNAL_ID_PRODUCTION_LOT + scannedString);
        }
    }

    /**
     * A lot must pass validateLotStatusExecutable before its tasks load; if it is refused, only
     * the error dialog appears and the list stays as it was.
     */
    private void proceedWithLotNo(final String scanResultContent) {
        final String lotNoValue = BarcodeReader.readProductionLot(scanResultContent);
        if (ValidatorUtils.isNotNull(lotNoValue) && !lotNoValue.equals("")) {
            ProductionLotValidator.validateLotStatusExecutable(lotNoValue, new RequestResponseListener() {
                @Override
                public void onResponse(String json) {
                    // productionLot is set only after validation succeeds, because
                    // loadMachineCenterTasksByLot reads this field rather than a parameter.
                    productionLot = lotNoValue;
                    canRedirectToDetails = true;
                    loadMachineCenterTasksByLot();
                }

                @Override
                public void onResponseError(Exception error) {
                    showError(error);
                }
            });
        } else {
            MessageUtils.showMessageDialog(this, getString(R.string.wrong_lot_no));
        }
    }

    /**
     * A null or empty number from BarcodeReader shows a dialog and starts no query.
     */
    private void proceedWithMachineCenterTaskNo(String scanResultContent) {
        final String machineCenterTaskNoValue = BarcodeReader.readMachineCenterTaskNo(scanResultContent);
        if (ValidatorUtils.isNotNull(machineCenterTaskNoValue) && !machineCenterTaskNoValue.equals("")) {
            canRedirectToDetails = true;
            loadMachineCenterTasksByTaskNo(machineCenterTaskNoValue);
        } else {
            MessageUtils.showMessageDialog(this, getString(R.string.wrong_machine_center_task_no));
        }
    }

    /**
     * A null or empty report number shows a dialog and starts no query.
     */
    private void proceedWithQualityReportNo(String scanResultContent) {
        final String qualityReportNo = BarcodeReader.readQualityReportNo(scanResultContent);
        if (ValidatorUtils.isNotNull(qualityReportNo) && !qualityReportNo.equals("")) {
            canRedirectToDetails = true;
            loadMachineCenterTasksByQualityReportNo(qualityReportNo);
        } else {
            MessageUtils.showMessageDialog(this, getString(R.string.wrong_quality_report_no));
        }
    }

    /**
     * Rebuilds the adapter from the current visibleTasks on every call; the RecyclerView comes
     * from whichever layout setContentView last put up.
     */
    private void initData() {
        RecyclerView rvMachineCenterTasksList = findViewById(R.id.rvMachineCenterTasks);
        MachineCenterTasksAdapter adapter = new MachineCenterTasksAdapter(this, visibleTasks, machineCenterCode, fromMCList);
        rvMachineCenterTasksList.setAdapter(adapter);
        rvMachineCenterTasksList.setLayoutManager(new LinearLayoutManager(ApplicationUtils.getAppContext()));
        // The adapter is rebuilt on every call, but the divider is added only while
        // addedDecoration is false, once for each layout that setContentView puts up.
        if (!addedDecoration) {
            RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(ApplicationUtils.getAppContext(), DividerItemDecoration.VERTICAL);
            rvMachineCenterTasksList.addItemDecoration(itemDecoration);
            addedDecoration = true;
        }
    }

    /**
     * A task in SETUP opens the details screen, and any other status opens
     * MachineCenterTaskActivity; both receive the same extras.
     */
    private void redirectToTask(MachineCenterTask task) {
        Intent intent;
        if (task.status == MachineCenterTask.EnumMachineCenterTaskStatus.SETUP) {
            intent = new Intent(this, MachineCenterTaskDetailsActivity.class);
        } else {
            intent = new Intent(this, MachineCenterTaskActivity.class);
        }
        intent.putExtra("MachineCenterTask", task);
        intent.putExtra("MachineCenter", machineCenterCode);
        intent.putExtra("fromMCList", fromMCList);
        startActivity(intent);
    }

    public void showError(Exception e) {
        MessageUtils.showMessageDialog(this, e.getMessage());
    }

    /**
     * Receives the backend's push messages for the task list, on OkHttp's own thread.
     */
    public class EchoWebSocketListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // Subscribes this socket to task-list updates as soon as it opens.
            ws.send("/addParam context updateMachineCenterTaskList");

            // The first ping goes out 50 seconds after opening and then every 60 seconds, each
            // carrying the current time in milliseconds; the handler's callback removals in
            // onPause, onBackPressed and onDestroy end the loop.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ws.send("/ping " + new Date().getTime());
                    handler.postDelayed(this, 60000);
                }
            }, 50000);
        }

        @Override
        public void onMessage(WebSocket webSocket, String message) {
            // Handed to the main thread, because updateValues and removeTask replace visibleTasks
            // and redraw the RecyclerView.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String command;
                    Integer spaceAt = message.indexOf(' ');

                    // Messages look like "/update {json}" or "/remove 42": the first character is
                    // skipped, the command runs up to the first space (or the end, without a
                    // payload) and the payload follows it. So "/remove 42" gives command "remove"
                    // and task id 42.
                    command = spaceAt < 0 ? message.substring(1) : message.substring(1, spaceAt);

                    switch (command) {
                        case "update":
                            try {
                                // A payload that fails to parse, or that updateValues cannot
                                // handle, is ignored and the list stays as it was.
                                String json = message.substring(spaceAt + 1);
                                Map data = (Map) DataUtils.jsonToObject(json, Map.class);
                                updateValues(data);
                            } catch (Exception e) { }
                            break;
                        case "remove":
                            // The payload after the space must be a plain task id; it is matched
                            // against each row's task id, not its code.
                            Long taskId = Long.valueOf(message.substring(spaceAt + 1));
                            removeTask(taskId);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }
}
