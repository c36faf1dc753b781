/*
 * Runs the screen for one machine center task in execution: it loads the task, its execution data
 * and its production tasks from the backend, then counts time down or up locally once a second and
 * takes pushed updates over a WebSocket. On each resume the socket is reopened and checkForTask
 * starts the loading chain: the executing task if none was passed in, then loadData, then
 * updateTaskData, which fetches production tasks and refreshes the visible values. Most requests
 * add a key to loadingSpinner and remove it on reply. When the spinner reports that loading has
 * finished, initData redraws the title, progress and list, and the buttons are enabled again. The
 * fields task, taskData, tasks, the timers and stopSignDialog are shared by handler runnables,
 * request callbacks and socket messages. The stop, postpone, andon and finish actions call the
 * backend and then either refresh or move to the task list or the operation registration screen.
 */
package net.raltevo.mobile.production.mtask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.xw.repo.BubbleSeekBar;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.raltevo.mobile.data.ActivityUtils;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.Closure;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.EntryClosure;
import net.raltevo.mobile.data.ListUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.LoadingQueue;
import net.raltevo.mobile.data.LogUtils;
import net.raltevo.mobile.data.StringUtils;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.GlobalData;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;
import net.raltevo.mobile.login.Employee;
import net.raltevo.mobile.login.EmployeeQuery;
import net.raltevo.mobile.login.LoginAction;
import net.raltevo.mobile.login.LoginActivity;
import net.raltevo.mobile.net.gkt.scanner.QRCodeScannerIntegrator;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.StatisticsActivity;
import net.raltevo.mobile.production.Utils;
import net.raltevo.mobile.production.andon.AndonAction;
import net.raltevo.mobile.production.andon.AndonGroup;
import net.raltevo.mobile.production.capacity.PostponeReason;
import net.raltevo.mobile.production.capacity.StopReason;
import net.raltevo.mobile.production.capacity.StopReasonGroup;
import net.raltevo.mobile.production.capacity.StopReasonQuery;
import net.raltevo.mobile.production.component.ComponentListActivity;
import net.raltevo.mobile.production.component.MachineCenterTaskComponentListActivity;
import net.raltevo.mobile.production.component.MachineCenterTaskComponentListDialog;
import net.raltevo.mobile.production.drawing.DrawingActivity;
import net.raltevo.mobile.production.employee.EmployeeAction;
import net.raltevo.mobile.production.machinecenter.MachineCenter;
import net.raltevo.mobile.production.machinecenter.MachineCenterListActivity;
import net.raltevo.mobile.production.output.OutputConfig;
import net.raltevo.mobile.production.quality.QualityCheckReport;
import net.raltevo.mobile.production.quality.QualityReportSummaryActivity;
import net.raltevo.mobile.production.schema.SchemaActivity;
import net.raltevo.mobile.production.task.ProductionTask;
import net.raltevo.mobile.production.task.ProductionTaskQuery;
import net.raltevo.mobile.production.task.ProductionTaskSetup;
import net.raltevo.mobile.production.workcenter.WorkCenter;
import net.raltevo.mobile.ui.ViewUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Every timer of this screen lives on the one handler. The socket and all timers are torn down in
 * onPause and rebuilt in onResume, so locally advanced counters are resynchronised from the server
 * after each return to the screen.
 */
public class MachineCenterTaskActivity extends AppCompatActivity {

    /**
     * Raw shared-preference map, read for "show_progress_bubble", "machineCenter" and "language".
     * It is reloaded in onResume so that changes made on other screens are seen.
     */
    Map preferences;
    private Menu optionsMenu;
    /**
     * Taken from the "MachineCenter" intent extra, or from the "machineCenter" preference when the
     * extra is absent. It is sent with almost every query and action of this screen.
     */
    volatile String machineCenterCode;
    /**
     * Taken from GlobalData when the activity is created. The postpone dialog builds its labels
     * from this list, and the clicked index is used to pick the reason back out of it.
     */
    volatile List<PostponeReason> postponeReasons = GlobalData.postponeReasonList;

    volatile MachineCenter machineCenter;

    /**
     * Either passed in as the "MachineCenterTask" extra or fetched by checkForTask. Most request
     * methods dereference task.id, so they are reached only after a task has been set.
     */
    volatile MachineCenterTask task;
    ListView listView;

    /**
     * Copied from GlobalData in loadData. The list adapter reads allowSingleRouteFinish from it
     * when it is constructed.
     */
    volatile ProductionTaskSetup setup;

    /**
     * Production tasks of this machine center task. The list is replaced as a whole, either by
     * updateProductionTaskData or by an "update" socket message, and totalQuantity is recomputed
     * each time.
     */
    volatile ArrayList<ProductionTask> tasks;

    /**
     * Sum of the whole-number quantities of tasks. It serves as the denominator of the bubble
     * text.
     */
    Long totalQuantity;

    /**
     * Opened in setWebSocket on each resume and closed on pause, on destroy and on back. The ping
     * runnable and checkForTask send through whichever socket this field holds at that moment.
     */
    WebSocket ws;

    Boolean fromMachineCenterList = false;
    /**
     * Copied from workCenter in loadData. Along with showOperationDialogOnFinish and
     * showOperationDialogOnPostpone, it decides whether finish and postpone pass through the
     * operation registration screen.
     */
    volatile WorkCenter.EnumOutputDialogDisplay outputDialogDisplay;
    WorkCenter workCenter = GlobalData.currentWorkCenter;
    /**
     * Set by setProgressDisplay from the work center's display type. When false, the bubble bar is
     * hidden.
     */
    Boolean showProgressBar = false;
    /**
     * True in PLANNED execution-time mode, where the remaining planned time is shown and the bar
     * fills and changes colour. False in ACTUAL mode, where elapsed time is shown and the progress
     * stays at zero.
     */
    Boolean changeProgressBarColor;
    /**
     * Active stop reasons of one stop reason group, loaded by getStopReasons. selectStopReason
     * filters this list again by the currently selected group before offering it.
     */
    volatile List<StopReason> stopReasons;
    /**
     * Employees connected to the task. The disconnect dialog lists them, and a multiple-center
     * finish disconnects each of them.
     */
    ArrayList<Employee> employees = new ArrayList<>();

    /**
     * Progress on a scale of 0 to 1000: remaining planned time divided by planned time, times
     * 1000. Negative values are clamped to 0 before being set on the bar.
     */
    Integer progressValue = 0;
    BubbleSeekBar bubbleProgressBar;
    /**
     * Frame counter of the andon blink cycle, advanced by setAndonIconColor on every blink tick.
     */
    Integer andonBlinkingStep = 0;


    /**
     * Planned execution duration in the unit StringUtils.secondsToTime takes. It is refreshed from
     * taskData by updateVisibleData.
     */
    Long plannedTime;

    /**
     * Elapsed execution duration. updateProgressBar adds one to it on each one-second tick between
     * server refreshes.
     */
    Long actualTime;

    /**
     * Taken from "secondsBeforeStop" in loadData and lowered by one on each tick. The automatic
     * postpone warning appears once it drops below 30.
     */
    Double timeBeforeBreak;

    /**
     * True when the task runs on several machine centers. Stop and postpone are then hidden, the
     * finish button becomes Close, and a finish only detaches employees or registers operations.
     */
    Boolean multipleMachineCenters = false;

    volatile Map<String, Object> operationDialogData = new HashMap<>();


    /**
     * Latest execution data from getTaskExecutionData or from a socket message. The stop timers
     * also write an increasing "stopDuration" into it every second.
     */
    volatile Map<String, Object> taskData;

    /**
     * Stop reason group of the current stop, read from taskData. It chooses the group shown on the
     * stop sign and filters the stop reasons offered.
     */
    volatile Long selectedStopReasonGroupId;

    /**
     * When true, the automatic postpone warning is not shown. loadData sets it to true when the
     * break does not change the task automatically.
     */
    Boolean warningToastShown = false;
    OutputConfig outputConfig;

    /**
     * Read once in onCreate. When true, the bubble popup is shown above the progress bar.
     */
    Boolean showProgressBubble = false;
    /**
     * Set by the "finishTask" extra. initData then runs actionFinish once after the first load,
     * and both initData and finishTask clear the flag.
     */
    Boolean finishTaskOnActivityStart = false;
    /**
     * Starts equal to finishTaskOnActivityStart so that the automatic finish skips the
     * confirmation question. finishTask clears it after the first use.
     */
    Boolean skipConfirmDialog = false;
    volatile List<StopReasonGroup> stopReasonGroups;
    volatile List<AndonGroup> andonGroups;

    /**
     * Set from the server in loadData and toggled by the andon actions. While it is true, postpone
     * and finish are refused and the andon button blinks.
     */
    Boolean isOpenAndon = false;
    /**
     * Colours of the progress bubble: green while time remains and red once it is overrun, with
     * the paler shade used for the track.
     */
    int colorBlue = Color.rgb(2, 90, 165);
    int colorPaleBlue = Color.rgb(50, 80, 120);
    int colorRed = Color.rgb(217, 83, 79);
    int colorPaleRed = Color.rgb(160, 80, 80);
    int colorGreen = Color.rgb(92, 184, 92);
    int colorPaleGreen = Color.rgb(80, 140, 80);

    /**
     * Visible only when the activity was opened to finish the task right away.
     */
    TextView textViewWorking;

    /**
     * Sent along with every finish request made from this screen.
     */
    volatile List<Map> lotRoutesPostedOperationDataList = new ArrayList<>();
    /**
     * Keyed loading queue attached to the main layout. Each request adds its own key and removes
     * it on both reply paths, so the listener set in onCreate sees loading start and finish.
     */
    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);

    /**
     * Comes from loadData. DETAILED means the component dialog is checked before finishing, and
     * both DETAILED and SIMPLE ask a question before finishing.
     */
    EnumMachineCenterTaskFinishingConfirmation confirmationType;

    /**
     * Passed unchanged to the component list dialog shown before a detailed finish.
     */
    Map conversionData;


    /**
     * The content view must be set before any findViewById. The task extra may be missing;
     * checkForTask in onResume then fetches the executing task of the machine center. Preferences
     * are loaded before getMachineCenterCode because that method falls back to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupContentView(getResources().getConfiguration());
        setTitle(getString(R.string.machine_center_task));
        Utils.makeFullScreen(this);
        preferences = ApplicationUtils.getSharedPreferences();
        machineCenterCode = getMachineCenterCode();
        ApplicationUtils.setKeepScreenOn(this, true);

        task = MachineCenterTask.class.cast(ActivityUtils.getExtra(this, "MachineCenterTask"));
        fromMachineCenterList = ValidatorUtils.isTrue(ActivityUtils.getExtra(this, "fromMCList"));
        finishTaskOnActivityStart = ValidatorUtils.isTrue(ActivityUtils.getExtra(this, "finishTask"));

        // The automatic finish requested through the extra does not ask the user for confirmation.
        skipConfirmDialog = finishTaskOnActivityStart;
        textViewWorking = (TextView) findViewById(R.id.textViewWorking);
        bubbleProgressBar = (BubbleSeekBar) findViewById(R.id.bubbleSeekBar);


        // When the extra is present its Boolean value is used; otherwise the flag is false.
        if (ValidatorUtils.isNotNull(ActivityUtils.getExtra(this, "fromMCList"))) {
            fromMachineCenterList = (Boolean) ActivityUtils.getExtra(this, "fromMCList");
        } else {
            fromMachineCenterList = false;
        }
        // Read only here. onResume reloads preferences but does not read this flag again.
        showProgressBubble = (Boolean) preferences.get("show_progress_bubble");
        // Every time the spinner queue finishes, initData redraws the title, notes, progress and
        // task list, and the buttons become usable again. While loading, they stay disabled.
        loadingSpinner.setLoadingListener(new LoadingQueue.LoadingListener() {
            @Override
            public void onLoadingQueueAdded(String id, Object value) {
            }

            @Override
            public void onLoadingQueueRemoved(String id, Object value) {

            }

            @Override
            public void onLoadingStarted(String id, Object value) {
                disableButtons();
            }

            @Override
            public void onLoadingFinished(String id, Object value) {
                initData();
                enableButtons();
            }
        });
    }

    /**
     * Each call builds a new client and socket for the backend's "/websocket/connect" endpoint.
     * Shutting down the dispatcher's executor only refuses new calls; the handshake already queued
     * by newWebSocket still runs.
     */
    private void setWebSocket() {

        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = new Request.Builder().url(UrlUtils.makeBackendWsURL("/websocket/connect")).build();
        EchoWebSocketListener listener = new EchoWebSocketListener();

        ws = client.newWebSocket(request, listener);

        client.dispatcher().executorService().shutdown();
    }

    /**
     * Socket callbacks arrive off the UI thread. onOpen posts to the handler, which is bound to
     * the main thread, and onMessage switches to the UI thread before it touches any state.
     */
    public class EchoWebSocketListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // Registers this connection for updates of this task id, before any ping is sent.
            // Without a task yet, checkForTask registers it once the executing task arrives.
            if (ValidatorUtils.isNotNull(task)) {
                ws.send("/addParam context updateMachineCenterTask-" + task.id);
            }
            // The first ping is sent 50 seconds after opening, then one every 60 seconds. The
            // runnable re-posts itself until onPause removes all handler callbacks.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ws.send("/ping " + new Date().getTime());
                    handler.postDelayed(this, 60 * 1000);
                }
            }, 50 * 1000);
        }

        @Override
        public void onMessage(WebSocket webSocket, final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Messages have the form "/<command> <json>", or "/<command>" without a
                    // payload. For "/update {...}" the command is "update" (the leading character is
                    // dropped) and the JSON is everything after the first space. Commands other
                    // than ping, update and postpone are ignored.
                    int spaceAt = message.indexOf(' ');
                    // For "/ping 1700", spaceAt is 5 and the command is "ping". For "/postpone"
                    // there is no space, so the command is everything after the slash. The
                    // postpone branch then computes json from index 0 but never reads it.
                    String command = spaceAt < 0 ? message.substring(1) : message.substring(1, spaceAt);
                    switch (command) {
                        case "ping":
                            break;
                        case "update":
                        case "postpone":
                            String json = message.substring(spaceAt + 1);
                            switch (command) {
                                case "update":
                                    // A message that does not parse, or that fails while being
                                    // applied, is dropped, and the screen keeps its previous
                                    // values.
                                    try {
                                        Map taskDataMap = DataUtils.jsonToObject(json, Map.class);
                                        updateValuesFromWebSocketMessage(taskDataMap);
                                    } catch (Exception ignored) {
                                    }
                                    break;
                                case "postpone":
                                    redirectToTaskList();
                                    break;
                            }
                            break;
                    }
                }
            });
        }
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returns true at once, but items appear only after the employee list arrives. Without a
        // task yet, setDisconnectUserMenu fills the menu once the task data is loaded.
        optionsMenu = menu;
        if (ValidatorUtils.isFalse(task)) {
            return true;
        }
        // The menu is filled only in the response callback, so a failed employee request leaves
        // the menu empty and shows the error.
        loadingSpinner.add("getEmployees");
        EmployeeQuery.getEmployeesForTask(task.id, machineCenterCode, new RequestResponseListener() {
            @Override
            public void onResponse(String result) {
                Map data = DataUtils.jsonToMap(result);
                employees = (ArrayList<Employee>) DataUtils.mapToObjects((List<Map>) data.get("result"), Employee.class);
                inflateMenu(menu);
                loadingSpinner.remove("getEmployees");
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("getEmployees");
                showError(error);
            }
        });
        return true;
    }

    /**
     * The menu is cleared before inflating so that repeated calls after each employee refresh do
     * not duplicate items. A null menu, before onCreateOptionsMenu has run, is skipped.
     */
    private void inflateMenu(Menu menu) {
        if (ValidatorUtils.isNotNull(menu)) {
            MenuInflater inflater = getMenuInflater();
            menu.clear();
            inflater.inflate(R.menu.remove_user_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_list:
                ApplicationUtils.startClearedActivity(MachineCenterListActivity.class);
                return true;
            case R.id.action_logout:
                redirectToLogin();
                return true;
            case R.id.action_disconnect:
                showDisconnectEmployeeDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Created during field initialisation on the main thread, so every posted runnable (tick,
     * ping, blink, stop timer) runs on the UI thread. A single removeCallbacksAndMessages(null)
     * stops them all.
     */
    Handler handler = new Handler();

    /**
     * Stops every timer and the socket. The same teardown also runs in onPause and onBackPressed.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        ws.close(4000, null);
        super.onDestroy();
    }

    /**
     * While the screen is hidden, the local counters stop advancing. The reload triggered by
     * onResume brings them back in line with the server.
     */
    @Override
    protected void onPause() {
        handler.removeCallbacksAndMessages(null);
        ws.close(4000, null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        preferences = ApplicationUtils.getSharedPreferences();
        // onPause removed all callbacks and closed the socket, so the socket, the one-second
        // cycle and the stop timer of a showing stop sign are started again here.
        setWebSocket();
        enableButtons();
        checkForTask();
        initUpdateCycle();
        restartStopDurationTimer();

        // The "working" label is shown only while this screen was opened to finish the task
        // automatically.
        if (finishTaskOnActivityStart) {
            textViewWorking.setVisibility(View.VISIBLE);
        } else {
            textViewWorking.setVisibility(View.GONE);
        }

        super.onResume();
    }

    /**
     * The timers and the socket are stopped after the default back handling has started to close
     * the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        handler.removeCallbacksAndMessages(null);
        ws.close(4000, null);
    }

    /**
     * The clicked position is used as an index into employees, so the labels must be produced in
     * list order.
     */
    public void showDisconnectEmployeeDialog() {
        MessageUtils.showListDialog(this, getResources().getString(R.string.select_employee), ListUtils.toString(employees), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Employee employee = employees.get(i);
                disconnectEmployee(employee);
                dialogInterface.dismiss();
            }
        });
    }

    /**
     * The spinner key is removed on both reply paths. On success the screen is left, or the menu
     * is rebuilt without the removed employee.
     */
    private void disconnectEmployee(final Employee employee) {
        loadingSpinner.add("disconnectEmployee");
        EmployeeAction.disconnectEmployeeFromTask(task.id, employee.id, new RequestResponseListener() {
            @Override
            public void onResponse(String result) {
                // Disconnecting the logged-in employee leaves the task screen
                if (employee.id.equals(ApplicationUtils.getEmployee().id)) {
                    redirectToTaskList();
                } else {
                    employees.remove(employee);
                    inflateMenu(optionsMenu);
                }
                loadingSpinner.remove("disconnectEmployee");
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("disconnectEmployee");
                showError(error);
            }
        });
    }

    /**
     * Without a task, the executing task of this machine center is fetched first. A response that
     * is not valid JSON loads nothing, but its spinner key is still removed. With a task already
     * present, loading goes straight to loadData.
     */
    private void checkForTask() {
        if (ValidatorUtils.isFalse(task)) {
            loadingSpinner.add("machineCenterTask");
            MachineCenterTaskQuery.getMachineCenterExecutingTask(machineCenterCode, new RequestResponseListener() {
                @Override
                public void onResponse(String response) {
                    if (ValidatorUtils.isJsonValid(response)) {
                        Map data = DataUtils.jsonToMap(response);
                        task = (MachineCenterTask) DataUtils.mapToObject((Map) data.get("result"), MachineCenterTask.class);
                        // The socket may have opened before the task was known.
                        ws.send("/addParam context updateMachineCenterTask-" + task.id);
                        loadData();
                    }
                    loadingSpinner.remove("machineCenterTask");
                }

                @Override
                public void onResponseError(Exception error) {
                    loadingSpinner.remove("machineCenterTask");
                    MessageUtils.showMessageDialog(MachineCenterTaskActivity.this, error.getMessage());
                }
            });
        } else {
            loadData();
        }
    }

    /**
     * Loads the per-task configuration in a fixed order: andon state, break timer, conversion
     * data, work center, output config, finishing confirmation, and the progress display. It then
     * refreshes the work-center global data and finally calls updateTaskData, because that method
     * needs the work center and flags set here.
     */
    private void loadData() {
        loadingSpinner.add("loadData");
        MachineCenterTaskQuery.getTaskDataMapForExecutingTask(task.id, machineCenterCode, new RequestResponseListener() {
            @Override
            public void onResponse(String result) {
                Map data = (Map) DataUtils.jsonToMap(result).get("result");
                setup = GlobalData.productionTaskSetup;

                isOpenAndon = (Boolean) data.get("isOpenAndon");
                if (isOpenAndon) {
                    onAndonOpen();
                }
                Map timeBeforeBreakData = (Map) data.get("timeBeforeBreak");

                // The cast requires the JSON parser to deliver this number as a Double.
                timeBeforeBreak = (Double) timeBeforeBreakData.get("secondsBeforeStop");
                // A break that does not change the task automatically counts as already warned.
                // For example, changeAutomatically false gives warningToastShown true, and no
                // warning ever appears.
                warningToastShown = !(Boolean) timeBeforeBreakData.get("changeAutomatically");
                conversionData = (Map) data.get("conversionData");
                workCenter = (WorkCenter) DataUtils.mapToObject((Map) data.get("workCenter"), WorkCenter.class);

                outputConfig = (OutputConfig) DataUtils.mapToObject((Map) data.get("outputConfig"), OutputConfig.class);
                // Enum.valueOf throws IllegalArgumentException for a name the enum does not have,
                // and NullPointerException when the key is missing.
                confirmationType = EnumMachineCenterTaskFinishingConfirmation.valueOf((String) data.get("machineCenterTaskFinishingConfirmation"));
                setProgressDisplay(workCenter);
                // A non-empty string is an error message from the refresh. The stop reason and
                // andon groups are read after the refresh so that they belong to this work center.
                String errorMessage = ApplicationUtils.updateWorkCenterGlobalData(workCenter.code);
                stopReasonGroups = GlobalData.stopReasonGroupList;
                andonGroups = GlobalData.andonGroupList;
                if (!errorMessage.equals("")) {
                    MessageUtils.showMessageDialog(MachineCenterTaskActivity.this, errorMessage);
                }

                outputDialogDisplay = workCenter.outputDialogDisplay;
                loadingSpinner.remove("loadData");
                updateTaskData();
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("loadData");
                MessageUtils.showMessageDialog(MachineCenterTaskActivity.this, error.getMessage());
            }
        });
    }

    Boolean showTime;

    /**
     * Maps the display type to flags. PROGRESS_BAR shows only the bar, TIME shows only the time
     * row and its divider, and TIME_AND_PROGRESS_BAR shows both. PLANNED keeps the countdown
     * colours; ACTUAL relabels the time as execution time and turns colouring off.
     */
    private void setProgressDisplay(WorkCenter workCenter) {
        showProgressBar = workCenter.taskProgressDisplayType == WorkCenter.EnumTaskProgressDisplayType.PROGRESS_BAR ||
                workCenter.taskProgressDisplayType == WorkCenter.EnumTaskProgressDisplayType.TIME_AND_PROGRESS_BAR;
        showTime = workCenter.taskProgressDisplayType == WorkCenter.EnumTaskProgressDisplayType.TIME ||
                workCenter.taskProgressDisplayType == WorkCenter.EnumTaskProgressDisplayType.TIME_AND_PROGRESS_BAR;

        TextView tvRemainingTimeLabel = (TextView) findViewById(R.id.tvRemainingTimeLabel);
        TextView tvRemainingTimeValue = (TextView) findViewById(R.id.tvRemainingTimeValue);

        switch (workCenter.executionTimeDisplayType) {
            case PLANNED:
                changeProgressBarColor = true;
                break;
            case ACTUAL:
                changeProgressBarColor = false;
                tvRemainingTimeLabel.setText(R.string.execution_time);
                break;
        }

        View hLine6 = findViewById(R.id.hLine6);


        if (showTime) {
            tvRemainingTimeLabel.setVisibility(View.VISIBLE);
            tvRemainingTimeValue.setVisibility(View.VISIBLE);
            hLine6.setVisibility(View.VISIBLE);
        } else {
            tvRemainingTimeLabel.setVisibility(View.GONE);
            tvRemainingTimeValue.setVisibility(View.GONE);
            hLine6.setVisibility(View.GONE);
        }

        // Looked up again because setupContentView may have replaced the layout since onCreate.
        bubbleProgressBar = (BubbleSeekBar) findViewById(R.id.bubbleSeekBar);
        bubbleProgressBar.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);


        updateBubbleProgressBar();

    }

    /**
     * Replaces stopReasons with the active reasons of the given group. It is called when the stop
     * sign appears and after a stop is started, so the list is ready before the reason dialog.
     */
    private void getStopReasons(final Long stopReasonGroupId) {
        loadingSpinner.add("stopReasons");
        StopReasonQuery.getActiveStopReasonsByGroup(stopReasonGroupId, new RequestResponseListener() {
            @Override
            public void onResponse(String result) {
                loadingSpinner.remove("stopReasons");
                Map data = DataUtils.jsonToMap(result);
                stopReasons = DataUtils.mapToObjects((List<Map>) data.get("result"), StopReason.class);
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("stopReasons");
                MessageUtils.showMessageDialog(MachineCenterTaskActivity.this, error.getMessage());
            }
        });
    }

    /**
     * On valid JSON, it replaces tasks, recomputes the total and rebinds the list. Invalid JSON
     * keeps the old list.
     */
    private void updateProductionTaskData() {
        loadingSpinner.add("productionTasks");
        ProductionTaskQuery.getTasks(task.id, new RequestResponseListener() {

            @Override
            public void onResponse(String result) {
                if (ValidatorUtils.isJsonValid(result)) {
                    List<Map> data = (List<Map>) DataUtils.jsonToMap(result).get("result");
                    tasks = (ArrayList<ProductionTask>) DataUtils.mapToObjects(data, ProductionTask.class);

                    totalQuantity = calculateTotalQuantity();
                    initTaskList();
                }
                loadingSpinner.remove("productionTasks");
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("productionTasks");
                MessageUtils.showMessageDialog(MachineCenterTaskActivity.this, error.getMessage());
            }
        });
    }

    /**
     * Runs after each drained loading queue and after a configuration change. The task-dependent
     * text is skipped while no task is loaded, and the progress bar and list check their own
     * inputs.
     */
    private void initData() {
        if (ValidatorUtils.isNotNull(task)) {
            setTitle("[" + machineCenterCode + "][" + task + "]: [" + task.standardOperation + "]");
            ViewUtils.setText(this, R.id.tvDescriptionValue, task.description);

            // Notes that are null or empty hide the notes view instead of showing a blank value.
            if (ValidatorUtils.isNotNull(task.notes) && !task.notes.equals("")) {
                ViewUtils.setText(this, R.id.tvNotesValue, task.notes);
            } else {
                findViewById(R.id.tvNotesValue).setVisibility(View.GONE);
            }
        }
        ViewUtils.enableScrolling(this, R.id.tvDescriptionValue);
        updateProgressBar();
        initTaskList();

        // The automatic finish fires only on the first load. Clearing the flag keeps later queue
        // drains from finishing again.
        if (finishTaskOnActivityStart) {
            actionFinish(findViewById(R.id.taskFinishButton));
            finishTaskOnActivityStart = false;
        }

    }

    /**
     * The list is bound only when the work center is known, its "do not show" flag passes
     * ValidatorUtils.isFalse, and tasks has been loaded. A new adapter is created on every call,
     * so every row is rebuilt.
     */
    private void initTaskList() {
        Boolean showTaskList = false;
        if (ValidatorUtils.isNotNull(workCenter)){
            showTaskList = ValidatorUtils.isFalse(workCenter.doNotShowMachineCenterTaskTasksList);
        }
        if (showTaskList && ValidatorUtils.isNotNull(tasks)) {

            ProductionTaskListAdapter itemsAdapter = new ProductionTaskListAdapter(getApplicationContext(), tasks);
            listView = (ListView) findViewById(R.id.lvProductionTaskList);
            listView.setAdapter(itemsAdapter);
            itemsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Quantities are truncated to whole numbers before summing, and null quantities are skipped.
     * For example, tasks with 2.7, 3 and null give 2 + 3 = 5. A null list gives 0.
     */
    private Long calculateTotalQuantity() {
        long result = 0L;
        if (ValidatorUtils.isNotNull(tasks)) {
            for (ProductionTask task : tasks) {
                BigDecimal quantity = task.getQuantity();
                if (ValidatorUtils.isNotNull(quantity)) {
                    result += task.getQuantity().longValue();
                }
            }
        }
        return result;
    }

    /**
     * The bubble popup needs a valid window. A BadTokenException while showing it is logged
     * instead of crashing the screen. The refresh is delayed by 500 ms so that it runs after
     * layout.
     */
    private void updateBubbleProgressBar() {
        try {
            if (ValidatorUtils.isTrue(bubbleProgressBar) && showProgressBar) {
                if (showProgressBubble && !this.isFinishing()) {
                    bubbleProgressBar.showBubble();
                }
                handler.postDelayed(() -> bubbleProgressBar.refreshBubble(), 500);
            }
        } catch (WindowManager.BadTokenException e) {
            LogUtils.saveToLog("BUBBLE", e.getMessage());
        }
    }

    //--------------------------UPDATE----------------------------------------------------------------------------------

    private void updateVisibleData() {
        // Numbers are read through toString and Double.valueOf, so both "3600" and "3600.0" become
        // 3600.0 and then 3600L. When entry for employees has been closed, nothing else is applied
        // and the screen goes back to the task list.
        if (ValidatorUtils.isTrue(taskData)) {

            Double plannedTimeDouble = Double.valueOf((DataUtils.get(taskData, "plannedExecutionDuration")).toString());
            Boolean employeeEntryClosed = (Boolean) taskData.get("employeeEntryClosed");
            if (employeeEntryClosed) {
                redirectToTaskList();
            } else {
                plannedTime = ValidatorUtils.isTrue(plannedTimeDouble) ? plannedTimeDouble.longValue() : 0;
                multipleMachineCenters = (Boolean) taskData.get("multipleMachineCenters");
                // When the task is shared between machine centers, stop and postpone are hidden
                // and finish becomes Close.
                setStopAndPostponeButtonsVisible(!multipleMachineCenters);

                Double actualTimeDouble = Double.valueOf((DataUtils.get(taskData, "executionDuration")).toString());
                actualTime = ValidatorUtils.isTrue(actualTimeDouble) ? actualTimeDouble.longValue() : 0;

                // The employee menu is reloaded on each refresh, including refreshes from socket
                // messages.
                setDisconnectUserMenu();


                Boolean showSign = (Boolean) DataUtils.get(taskData, "showSign");

                // The group id may arrive as a Double; for example, 7.0 becomes 7L. A missing id
                // leaves the selected group null.
                Double srgId = null;
                if (ValidatorUtils.isNotNull(DataUtils.get(taskData, "stopReasonGroupId"))) {
                    srgId = Double.valueOf((DataUtils.get(taskData, "stopReasonGroupId")).toString());
                }
                selectedStopReasonGroupId = ValidatorUtils.isNotNull(srgId) ? srgId.longValue() : null;

                if (ValidatorUtils.isNotNull(taskData.get("machineCenter"))) {
                    task.machineCenter = (MachineCenter) DataUtils.mapToObject(((Map) taskData.get("machineCenter")), MachineCenter.class);
                }

                // The sign opens once, while no dialog exists. When the server clears showSign,
                // the dialog is dismissed and the field is nulled, so the next stop can open a new
                // one.
                if (showSign && !ValidatorUtils.isTrue(stopSignDialog)) {
                    showStopDialog();
                } else if (!showSign && ValidatorUtils.isTrue(stopSignDialog)) {
                    stopSignDialog.dismiss();
                    stopSignDialog = null;
                }
            }
        }


    }

    /**
     * The group is looked up by the selected id in stopReasonGroups, so that list must already
     * contain it. The sign image is sized to half the shorter screen side minus 100 px; a
     * 1080×1920 screen gives 1080 / 2 − 100 = 440 px.
     */
    private void showStopDialog() {
        StopReasonGroup stopReasonGroup = ListUtils.find(stopReasonGroups, o -> o.id.equals(selectedStopReasonGroupId));
        String description = stopReasonGroup.descriptionTranslation;
        Double stopDuration = (Double) taskData.get("stopDuration");




        final View view = ApplicationUtils.inflateView(R.layout.stop_sign_dialog);
        ViewUtils.setText(view, R.id.tvStopGroupDescription, description);

        ImageView imageView = (ImageView) view.findViewById(R.id.stopSign);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int deviceHeight = metrics.heightPixels;
        int deviceWidth = metrics.widthPixels;
        imageView.getLayoutParams().height = (Math.min(deviceWidth, deviceHeight)) / 2 - 100;


        updateStopDuration(view, stopDuration.longValue());

        // Any earlier stop timer is removed first so that only one runnable adds to "stopDuration"
        // each second. The runnable stops itself once stopSignDialog has been nulled.
        if (ValidatorUtils.isNotNull(stopDurationRunnable)) {
            handler.removeCallbacks(stopDurationRunnable);
        }
        stopDurationRunnable = new Runnable() {
            @Override
            public void run() {
                if (ValidatorUtils.isTrue(stopSignDialog)) {
                    Double stopDuration = (Double) taskData.get("stopDuration");
                    stopDuration += 1;
                    taskData.put("stopDuration", stopDuration);
                    updateStopDuration(view, stopDuration.longValue());
                    handler.postDelayed(this, 1000);

                }
            }
        };
        handler.postDelayed(stopDurationRunnable, 1000);

        // The dialog cannot be cancelled by back or by an outside tap. It closes only through a
        // resume request or when the server clears showSign.
        stopSignDialog = MessageUtils.createCustomDialog(this, null, view);
        stopSignDialog.setCancelable(false);
        stopSignDialog.setCanceledOnTouchOutside(false);

        Button closeStopButton = (Button) view.findViewById(R.id.closeStopButton);

        Button machineCenterListButton = (Button) view.findViewById(R.id.machineCenterListButton);
        // The listener is attached only when the layout has the button. The button itself is shown
        // only when this screen was opened from the machine center list.
        if (ValidatorUtils.isTrue(machineCenterListButton)) {
            machineCenterListButton.setOnClickListener(view1 -> startActivity(new Intent(getBaseContext(), MachineCenterListActivity.class)));
        }
        if (fromMachineCenterList) {
            machineCenterListButton.setVisibility(View.VISIBLE);
        } else {
            machineCenterListButton.setVisibility(View.GONE);
        }


        if (ValidatorUtils.isTrue(closeStopButton)) {
            closeStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The server decides whether closing the stop needs a responsible employee. If
                    // it does, a QR scan is started and its result arrives in onActivityResult;
                    // otherwise reasons are offered with no approver.
                    MachineCenterTaskAction.checkConfirmationRequirement(task.id, new RequestResponseListener() {
                        @Override
                        public void onResponse(String result) {
                            Boolean requireStopReasonConfirmation = (Boolean) ((Map) ((Map) DataUtils.jsonToObject(result, Map.class)).get("result")).get("requireStopReasonConfirmation");
                            if (requireStopReasonConfirmation) {
                                MessageUtils.showContinueDialog(MachineCenterTaskActivity.this, getString(R.string.responsible_employee_confirmation_is_required), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        QRCodeScannerIntegrator scanIntegrator = new QRCodeScannerIntegrator(MachineCenterTaskActivity.this);
                                        scanIntegrator.initiateScan();
                                        dialog.dismiss();
                                    }
                                });
                            } else {
                                selectStopReason(null);
                            }
                        }

                        @Override
                        public void onResponseError(Exception error) {
                            showError(error);
                        }
                    });

                }
            });
        }
        stopSignDialog.show();
        // The window exists only after show, so the transparent background is set afterwards.
        stopSignDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getStopReasons(selectedStopReasonGroupId);
    }

    /**
     * parseActivityResult returns null for request codes other than the scanner's, and those are
     * passed to super. The scanner screen paused this activity, and onPause removed the stop
     * timer, so the timer is restarted here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        restartStopDurationTimer();
        if (scanningResult != null) {
            if (scanningResult.getContents() == null) {
                Log.d("MainActivity", "Cancelled scan");
            } else {
                String scannedString = scanningResult.getContents();
                MachineCenterTaskAction.validateStopReasonConfigResponsibleEmployee(scannedString, task.id, new RequestResponseListener() {
                    @Override
                    public void onResponse(String result) {
                        // Number.longValue accepts the id whether it was parsed as an integer or
                        // as a double.
                        Long approvedByEmployeeId = ((Number) ((Map) ((Map) DataUtils.jsonToObject(result, Map.class)).get("result")).get("approvedByEmployeeId")).longValue();
                        selectStopReason(approvedByEmployeeId);
                    }

                    @Override
                    public void onResponseError(Exception error) {
                        showError(error);
                    }
                });
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Rebuilds the one-second stop timer, but only while the stop sign is actually showing. The
     * dialog's root view is found through its duration text so that the new runnable updates that
     * same view.
     */
    private void restartStopDurationTimer() {
        if (ValidatorUtils.isNotNull(stopDurationRunnable)) {
            handler.removeCallbacks(stopDurationRunnable);
        }
        if (ValidatorUtils.isTrue(stopSignDialog) && stopSignDialog.isShowing()) {
            final View view = stopSignDialog.findViewById(R.id.tvStopDuration).getRootView();
            stopDurationRunnable = new Runnable() {
                @Override
                public void run() {
                    if (ValidatorUtils.isTrue(stopSignDialog) && stopSignDialog.isShowing()) {
                        Double stopDuration = (Double) taskData.get("stopDuration");
                        stopDuration += 1;
                        taskData.put("stopDuration", stopDuration);
                        updateStopDuration(view, stopDuration.longValue());
                        handler.postDelayed(this, 1000);
                    }
                }
            };
            handler.postDelayed(stopDurationRunnable, 1000);
        }

    }

    private void updateStopDuration(View view, Long stopDuration) {
        ViewUtils.setText(view, R.id.tvStopDuration, StringUtils.secondsToTime(stopDuration));
    }

    /**
     * Only reasons of the currently selected group are offered, and the clicked index refers to
     * this filtered list. A successful resume closes both the reason list and the stop sign, and
     * nulls the field so that a later stop can show a new sign.
     */
    private void selectStopReason(final Long approvedByEmployeeId) {
        final List<StopReason> stopReasons = ListUtils.findAll(this.stopReasons, new EntryClosure<StopReason, Boolean>() {

            @Override
            public Boolean onEntry(final StopReason o) {
                return Objects.equals(o.stopReasonGroup.id, selectedStopReasonGroupId);
            }
        });

        List<String> stopReasonDescriptions = ListUtils.toString(stopReasons, new EntryClosure<StopReason, String>() {
            @Override
            public String onEntry(final StopReason item) {
                return item.getDescriptionTranslation();
            }
        });

        MessageUtils.showListDialog(MachineCenterTaskActivity.this, getString(R.string.select_stop_reason), stopReasonDescriptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {
                MachineCenterTaskAction.resume(machineCenterCode, task.id, stopReasons.get(i).id, approvedByEmployeeId, new RequestResponseListener() {
                    @Override
                    public void onResponse(String result) {
                        if (ValidatorUtils.isNotNull(dialogInterface)) {
                            dialogInterface.dismiss();
                        }
                        if (ValidatorUtils.isNotNull(stopSignDialog)) {
                            stopSignDialog.dismiss();
                        }
                        stopSignDialog = null;

                    }

                    @Override
                    public void onResponseError(Exception error) {
                        MessageUtils.showMessageDialog(MachineCenterTaskActivity.this, error.getMessage());
                    }
                });
            }
        });
    }

    /**
     * One-second tick for the progress display. Because onPause removes every callback, each
     * resume starts a single cycle.
     */
    private void initUpdateCycle() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateProgressBar();
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Worked example in planned mode with plannedTime 600 and actualTime 450: the display is 150,
     * progress is 150 / 600 × 1000 = 250, and the colour is green. With actualTime 700, the
     * display is −100, progress −166 is clamped to 0, and the colours turn red. In actual mode,
     * the display is the elapsed time and progress stays 0.
     */
    private void updateProgressBar() {
        if (ValidatorUtils.isNotNull(plannedTime) &&
                ValidatorUtils.isNotNull(actualTime) &&
                ValidatorUtils.isTrue(bubbleProgressBar) &&
                ValidatorUtils.isTrue(task)) {
            long timeToDisplay;
            if (changeProgressBarColor) {
                timeToDisplay = plannedTime - actualTime;
            } else {
                timeToDisplay = actualTime;
            }

            progressValue = changeProgressBarColor ? (int) (((double) timeToDisplay / plannedTime) * 1000D) : 0;
            boolean negativeTimeRemaining = false;
            if (timeToDisplay < 0) {
                negativeTimeRemaining = true;
            }


            if (negativeTimeRemaining) {
                bubbleProgressBar.setSecondTrackColor(colorRed);
                bubbleProgressBar.setBubbleColor(colorRed);
                bubbleProgressBar.setThumbColor(colorRed);
                bubbleProgressBar.setTrackColor(colorPaleRed);
            } else {
                bubbleProgressBar.setSecondTrackColor(colorGreen);
                bubbleProgressBar.setBubbleColor(colorGreen);
                bubbleProgressBar.setThumbColor(colorGreen);
                bubbleProgressBar.setTrackColor(colorPaleGreen);
            }

            String bubbleText = getQuantityTextForBubble();
            bubbleProgressBar.setBubbleText(bubbleText);
            bubbleProgressBar.refreshBubble();
            bubbleProgressBar.setProgress(progressValue > 0 ? progressValue : 0);


            // The warning appears once, when fewer than 30 units remain before the break. The flag
            // keeps later ticks from repeating it.
            if (timeBeforeBreak < 30 && !warningToastShown) {
                showAutomaticPostponeWarningDialog();
                warningToastShown = true;
            }
            ViewUtils.setText(activity, R.id.tvRemainingTimeValue, StringUtils.secondsToTime(timeToDisplay));
            ((TextView) findViewById(R.id.tvRemainingTimeValue)).setTextColor(negativeTimeRemaining ? colorRed : Color.BLACK);

            // Both counters advance locally between server refreshes; the next taskData overwrites
            // them.
            timeBeforeBreak--;
            actualTime++;
        }
    }

    /**
     * Splits the total quantity in proportion to elapsed planned time. plannedTime 600, actualTime
     * 150 and a total of 40 give 0.25 × 40 = 10, so the text is "10/40". Once actualTime reaches
     * plannedTime, the text is "40/40". The same branch covers plannedTime 0, so there is no
     * division by zero.
     */
    private String getQuantityTextForBubble() {
        totalQuantity = ValidatorUtils.isNotNull(totalQuantity) ? totalQuantity : calculateTotalQuantity();
        String result;

        if (plannedTime > actualTime) {
            float quantityByTime = ((float) actualTime / plannedTime) * totalQuantity;
            result = (int) quantityByTime + "/" + totalQuantity;
        } else {
            result = totalQuantity + "/" + totalQuantity;
        }

        return result;
    }

    /**
     * When visible, finish reads Finish with a success tint. Otherwise it reads Close with a
     * warning tint, and stop and postpone are removed. setupContentView calls this as well,
     * because a new layout starts with its default state.
     */
    private void setStopAndPostponeButtonsVisible(Boolean visible) {
        Button finishButton = (Button) findViewById(R.id.taskFinishButton);

        int status;
        if (visible) {
            status = View.VISIBLE;

            ViewUtils.setText(activity, R.id.taskFinishButton, getString(R.string.finish));
            ViewCompat.setBackgroundTintList(finishButton, ColorStateList.valueOf(getResources().getColor(R.color.colorSuccess)));
        } else {
            status = View.GONE;
            ViewUtils.setText(activity, R.id.taskFinishButton, getString(R.string.close));
            ViewCompat.setBackgroundTintList(finishButton, ColorStateList.valueOf(getResources().getColor(R.color.colorWarningTint)));

        }

        findViewById(R.id.taskStopButton).setVisibility(status);
        findViewById(R.id.taskPostponeButton).setVisibility(status);
    }

    /**
     * taskData is replaced before the production tasks and visible values are refreshed from it.
     * Several actions call this without waiting for its reply.
     */
    public void updateTaskData() {
        loadingSpinner.add("updateTaskData");
        MachineCenterTaskQuery.getTaskExecutionData(machineCenterCode, task.id, new RequestResponseListener() {

            @Override
            public void onResponse(String result) {
                taskData = (Map<String, Object>) DataUtils.jsonToMap(result).get("result");
                updateProductionTaskData();
                updateVisibleData();
                isTaskUpdating = false;
                loadingSpinner.remove("updateTaskData");
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("updateTaskData");
                MessageUtils.showMessageDialog(MachineCenterTaskActivity.this, error.getMessage());
            }
        });
    }

    /**
     * When the pushed status is EXECUTING, the production task data is converted to JSON and back
     * to get ProductionTask objects. Any other status shows a pushed execution error, refreshing
     * the visible values once it is dismissed. With no error and no execution, the screen goes
     * back to the task list; with an execution and no error, nothing changes.
     */
    public void updateValuesFromWebSocketMessage(Map data) {
        taskData = (Map) data.get("taskExecutionData");

        if (((String) taskData.get("status")).equals("EXECUTING")) {
            String taskJson = DataUtils.objectToJson(data.get("productionTaskData"));
            tasks = (ArrayList<ProductionTask>) DataUtils.jsonToObjects(taskJson, ProductionTask.class);
            totalQuantity = calculateTotalQuantity();
            initTaskList();
            updateVisibleData();
        } else {
            boolean hasExecution = false;
            if (data.containsKey("hasExecution")) {
                hasExecution = (boolean) data.get("hasExecution");
            }
            String executionError = null;
            if (data.containsKey("executionError")) {
                executionError = (String) data.get("executionError");
            }

            if (executionError != null) {
                MessageUtils.showMessageDialog(MachineCenterTaskActivity.this, executionError, (dialogInterface, i) -> updateVisibleData());
            } else if (!hasExecution) {
                redirectToTaskList();
            }

        }
    }

    /**
     * Kept so that the stop timer can be removed before a new one is posted.
     */
    Runnable stopDurationRunnable = null;

    //--------------------------REDIRECTION-----------------------------------------------------------------------------

    public void redirectToTaskComponents(View view) {
        // Buttons are disabled so that a second tap cannot start the screen twice. onResume
        // enables them again on return.
        disableButtons();
        Intent intent = new Intent(this, MachineCenterTaskComponentListActivity.class);
        intent.putExtra("MachineCenterTask", task);
        intent.putExtra("MachineCenter", machineCenter);
        startActivity(intent);
    }

    /**
     * Opens the task schedule for this machine center code.
     */
    public void onTaskListClick(View view) {
        disableButtons();
        Intent intent = new Intent(this, MachineCenterTaskScheduleActivity.class);
        intent.putExtra("MachineCenter", machineCenterCode);
        startActivity(intent);
    }

    /**
     * Opens the task list and asks it not to jump straight back to the executing task.
     */
    public void onMainTaskListClick(View view) {
        disableButtons();
        Intent intent = new Intent(this, MachineCenterTaskListActivity.class);
        intent.putExtra("redirectToExecuting", false);
        startActivity(intent);
    }

    /**
     * Coming from the machine center list, the task list opens for this machine center and keeps
     * the origin flag. Otherwise the task list starts cleared.
     */
    public void redirectToTaskList() {
        disableButtons();
        if (fromMachineCenterList) {
            Intent i = new Intent(this, MachineCenterTaskListActivity.class);
            i.putExtra("MachineCenter", machineCenterCode);
            i.putExtra("fromMCList", fromMachineCenterList);
            startActivity(i);
        } else {
            ApplicationUtils.startClearedActivity(this, MachineCenterTaskListActivity.class);
        }
    }

    public void onStatisticButtonClick(View view) {
        disableButtons();
        Intent intent = new Intent(this, StatisticsActivity.class);
        startActivity(intent);
    }

    /**
     * After logout, the language preference is applied again before the login screen starts
     * cleared. On failure, the error is shown and the buttons are enabled again.
     */
    public void redirectToLogin() {
        disableButtons();
        LoginAction.logout(new RequestResponseListener() {
            @Override
            public void onResponse(String result) {
                GlobalData.userLanguageCode = (String) ApplicationUtils.getSharedPreferences().get("language");
                ApplicationUtils.updateLanguage();
                ApplicationUtils.startClearedActivity(LoginActivity.class);
            }

            @Override
            public void onResponseError(Exception error) {
                showError(error);
                enableButtons();
            }
        });
    }

    /**
     * Passes the task so that the drawing screen knows which drawings to show.
     */
    public void redirectToDrawing(View view) {
        disableButtons();
        Intent intent = new Intent(this, DrawingActivity.class);
        intent.putExtra("MachineCenterTask", task);
        startActivity(intent);
    }


    //--------------------------ACTIONS---------------------------------------------------------------------------------

    public void actionStop(View view) {
        // Group labels and the clicked index both come from stopReasonGroups. On success, task
        // data is refreshed (which brings the stop sign), the group's reasons are loaded and the
        // list closes. On error, the list stays open.
        List<String> stopReasonGroupDescriptions = ListUtils.toString(stopReasonGroups, new EntryClosure<StopReasonGroup, String>() {
            @Override
            public String onEntry(final StopReasonGroup item) {
                return item.getDescriptionTranslation();
            }
        });

        MessageUtils.showListDialog(MachineCenterTaskActivity.this, getString(R.string.select_stop_group), stopReasonGroupDescriptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {
                StopReasonGroup stopReasonGroup = stopReasonGroups.get(i);
                MachineCenterTaskAction.stop(machineCenterCode, task.id, stopReasonGroup.id, new RequestResponseListener() {
                    @Override
                    public void onResponse(String result) {
                        updateTaskData();
                        getStopReasons(stopReasonGroup.id);
                        dialogInterface.dismiss();
                    }

                    @Override
                    public void onResponseError(Exception error) {
                        MessageUtils.showMessageDialog(MachineCenterTaskActivity.this, error.getMessage());
                    }
                });
            }
        });
    }

    public void actionPostpone(View view) {

        // Postponing is refused while an andon is open. Otherwise task data is refreshed in the
        // background while the reason list is shown.
        if (isOpenAndon) {
            showOpenAddonError();
        } else {
            updateTaskData();
            List<String> postponeReasonDescriptions = ListUtils.toString(postponeReasons, o -> o.getDescriptionTranslation());
            MessageUtils.showListDialog(MachineCenterTaskActivity.this, getString(R.string.select_postpone_reason), postponeReasonDescriptions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface postponeDialog, int reasonIndex) {
                    MachineCenterTaskActivity.this.postponeTask(postponeDialog, reasonIndex);
                }
            });
        }
    }

    /**
     * The button toggles the andon. With no groups, the andon opens with a null group; with one
     * group, that group is used without asking; with more, the user picks one.
     */
    public void actionAndon(View view) {

        if (isOpenAndon) {
            closeAndon();
        } else {
            if (andonGroups.size() == 0) {
                openAndon(null);
            } else if (andonGroups.size() == 1) {
                openAndon(andonGroups.get(0).id);
            } else {
                openAndonWithGroupSelection();
            }
        }
    }

    /**
     * Uses task.machineCenter, which updateVisibleData fills from taskData, so it needs at least
     * one refresh first.
     */
    private void closeAndon() {
        loadingSpinner.add("andon");
        AndonAction.closeAndon(task.machineCenter.id, task.id, new RequestResponseListener() {
            @Override
            public void onResponse(String result) {
                loadingSpinner.remove("andon");
                onAndonClose();
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("andon");
                showError(error);
            }
        });
    }

    /**
     * On success only the button state changes; andonGroupId may be null when the work center has
     * no andon groups.
     */
    private void openAndon(final Long andonGroupId) {
        loadingSpinner.add("andon");
        AndonAction.openAndon(task.machineCenter.id, task.id, andonGroupId, new RequestResponseListener() {
            @Override
            public void onResponse(String result) {
                loadingSpinner.remove("andon");
                onAndonOpen();
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("andon");
                showError(error);
            }
        });
    }


    /**
     * The clicked index refers to andonGroups, the same list the labels were built from.
     */
    private void openAndonWithGroupSelection() {
        List<String> stopReasonGroupDescriptions = ListUtils.toString(andonGroups, group -> group.description);
        MessageUtils.showListDialog(this, getString(R.string.select_andon_group), stopReasonGroupDescriptions, (dialogInterface, i) -> {
            AndonGroup andonGroup = andonGroups.get(i);
            openAndon(andonGroup.id);
        });
    }

    /**
     * The blink runnable is posted rather than run directly, so by its first run isOpenAndon is
     * already true and it keeps re-posting itself.
     */
    private void onAndonOpen() {
        ImageButton andonButton = (ImageButton) findViewById(R.id.taskAndonButton);
        andonButton.setImageResource(R.drawable.icon_alert_circle);
        blinkAndonButton(andonButton);
        isOpenAndon = true;
    }

    /**
     * The running blink runnable sees the cleared flag on its next run. It resets the step to 0,
     * paints step 0, which is rgb(255, 255, 255), and does not post again.
     */
    private void onAndonClose() {
        ImageButton andonButton = (ImageButton) findViewById(R.id.taskAndonButton);
        andonButton.setImageResource(R.drawable.icon_alert_circle);
        isOpenAndon = false;
    }

    /**
     * Thirty-two frame cycle. Steps below 16 fade from white; for example, step 8 gives 255 − 19 =
     * 236, 255 − 86 = 169 and 255 − 88 = 167. Steps 16 to 31 are solid rgb(217, 83, 79). These
     * local colours hide the fields of the same names. At 32 the step returns to 1, so step 0
     * occurs only after a close.
     */
    private void setAndonIconColor(ImageButton andonButton) {
        if (andonBlinkingStep == 32) {
            andonBlinkingStep = 1;
        }
        if (andonBlinkingStep < 16) {
            int colorRed = 255 - new BigDecimal(andonBlinkingStep * 2.375).setScale(2, RoundingMode.HALF_EVEN).intValue();
            int colorGreen = 255 - new BigDecimal(andonBlinkingStep * 10.75).setScale(2, RoundingMode.HALF_EVEN).intValue();
            int colorBlue = 255 - new BigDecimal(andonBlinkingStep * 11).setScale(2, RoundingMode.HALF_EVEN).intValue();
            ActivityUtils.setImageButtonColor(andonButton, Color.rgb(colorRed, colorGreen, colorBlue));
        } else {
            ActivityUtils.setImageButtonColor(andonButton, Color.rgb(217, 83, 79));
        }
        andonBlinkingStep++;
    }

    private void blinkAndonButton(ImageButton andonButton) {
        // Any older blink runnable (of a replaced layout or an earlier open) is removed first, so
        // that two runnables never advance andonBlinkingStep at once.
        if (ValidatorUtils.isNotNull(andonBlinkRunnable)) {
            handler.removeCallbacks(andonBlinkRunnable);
        }
        andonBlinkRunnable = new Runnable() {
            @Override
            public void run() {
                if (isOpenAndon) {
                    // At 45 ms per frame, one cycle of steps 1 to 31 lasts 31 × 45 = 1395 ms.
                    handler.postDelayed(this, 45);
                } else {
                    andonBlinkingStep = 0;
                }
                setAndonIconColor(andonButton);
            }
        };
        handler.postDelayed(andonBlinkRunnable, 0);
    }

    Runnable andonBlinkRunnable = null;

    Boolean isTaskUpdating = false;
    /**
     * Non-null from creation in showStopDialog until it is dismissed. updateVisibleData uses this
     * to decide between opening and closing the sign.
     */
    AlertDialog stopSignDialog = null;
    /**
     * Used as the context for ViewUtils.setText calls.
     */
    AppCompatActivity activity = this;

    public void actionFinish(View view) {
        // Refused while an andon is open. updateTaskData is only started here; the decisions below
        // use the values already held. In the multiple-center case without registration, each
        // employee is disconnected and the screen moves to the list without waiting for those
        // replies.
        if (isOpenAndon) {
            showOpenAddonError();
        } else {
            updateTaskData();
            if (multipleMachineCenters) {
                if (showOperationDialogOnFinish()) {
                    redirectToOperationRegistrationList(null, false);
                } else {

                    for (Employee employee : employees) {
                        disconnectEmployee(employee);
                    }
                    redirectToTaskList();
                }
            } else {
                if (showOperationDialogOnFinish()) {
                    redirectToOperationRegistrationList(null, false);
                } else {
                    checkComponentDialog();
                }
            }
        }
    }

    void checkComponentDialog() {
        // Only DETAILED confirmation checks components. A non-empty list opens the component
        // dialog, whose confirm finishes without a further question. An empty list or invalid JSON
        // falls through to the normal finish.
        boolean showComponentDialog = confirmationType == EnumMachineCenterTaskFinishingConfirmation.DETAILED;

        if (showComponentDialog) {
            loadingSpinner.add("checkComponents");

            MachineCenterTaskComponentQuery.getComponents(task.id, new RequestResponseListener() {
                @Override
                public void onResponse(String result) {
                    loadingSpinner.remove("checkComponents");
                    List<MachineCenterTaskComponent> components;
                    if (ValidatorUtils.isJsonValid(result)) {
                        Map data = DataUtils.jsonToMap(result);
                        components = DataUtils.mapToObjects((List<Map>) data.get("result"), MachineCenterTaskComponent.class);

                        if (components.size() > 0) {
                            MachineCenterTaskComponentListDialog returnOperationDialog = new MachineCenterTaskComponentListDialog(
                                    MachineCenterTaskActivity.this,
                                    task,
                                    components,
                                    conversionData);
                            returnOperationDialog.onConfirm = (param) -> {
                                finishTask(false);
                                return true;
                            };
                            returnOperationDialog.open();
                        } else {
                            finishTask();
                        }
                    } else {
                        finishTask();
                    }

                }

                @Override
                public void onResponseError(Exception error) {
                    loadingSpinner.remove("checkComponents");
                    MessageUtils.showMessageDialog(MachineCenterTaskActivity.this, error.getMessage());
                }
            });


        } else {
            finishTask();
        }
    }


    /**
     * Chooses whether to ask: DETAILED and SIMPLE ask, and any other type finishes at once.
     */
    void finishTask() {
        finishTask(confirmationType == EnumMachineCenterTaskFinishingConfirmation.DETAILED
                || confirmationType == EnumMachineCenterTaskFinishingConfirmation.SIMPLE);
    }

    /**
     * The question is skipped when confirm is false, when the activity is finishing, or for the
     * automatic finish on start. On success the screen moves to the task list. On error the data
     * is reloaded after the message is dismissed.
     */
    void finishTask(boolean confirm) {
        RequestResponseListener afterFinish = new RequestResponseListener() {
            @Override
            public void onResponse(String result) {
                redirectToTaskList();
                loadingSpinner.remove("finish");
            }

            @Override
            public void onResponseError(Exception error) {
                enableButtons();
                loadingSpinner.remove("finish");
                MessageUtils.showMessageDialog(MachineCenterTaskActivity.this, error.getMessage(), (dialogInterface, i) -> loadData());
            }
        };


        if (!confirm || isFinishing() || skipConfirmDialog) {
            disableButtons();
            loadingSpinner.add("finish");
            MachineCenterTaskAction.finish(task.id, lotRoutesPostedOperationDataList, afterFinish);
        } else {
            MessageUtils.showQuestionDialog(
                    this,
                    getString(R.string.you_sure_you_want_to_finish),
                    (dialog, which) -> {
                        disableButtons();
                        loadingSpinner.add("finish");
                        MachineCenterTaskAction.finish(task.id, lotRoutesPostedOperationDataList, afterFinish);
                    }
            );
        }
        finishTaskOnActivityStart = false;
        // Only the finish requested on start skips the question; a later finish asks again.
        skipConfirmDialog = false;
    }

    /**
     * Opens the registration screen with no postpone reason and asks it to come back to this task.
     */
    public void registerOperationsButtonClick(View view) {

        redirectToOperationRegistrationList(null, true);
    }

    public void postedOperationsListButtonClick(View view) {
        disableButtons();
        Intent intent = new Intent(this, MachineCenterTaskPostedOperationListActivity.class);
        intent.putExtra("MachineCenterTask", task);
        startActivity(intent);
    }

    /**
     * postponeReason is null for a finish. "doNotEndTask" follows multipleMachineCenters, so the
     * registration screen does not end a task shared between centers.
     */
    public void redirectToOperationRegistrationList(PostponeReason postponeReason, Boolean backToTask) {
        disableButtons();
        Intent intent = new Intent(this, MachineCenterTaskLotOperationsActivity.class);
        intent.putExtra("MachineCenterTask", task);
        intent.putExtra("MachineCenter", machineCenterCode);
        intent.putExtra("fromMCList", fromMachineCenterList);
        intent.putExtra("doNotEndTask", multipleMachineCenters);
        intent.putExtra("backToTask", backToTask);
        intent.putExtra("OutputConfig", outputConfig);
        intent.putExtra("PostponeReason", postponeReason);
        intent.putExtra("confirmationType", confirmationType);
        intent.putExtra("WorkCenter", workCenter);
        startActivity(intent);
    }

    //--------------------------OTHER-----------------------------------------------------------------------------------

    private void postponeTask(final DialogInterface dialogInterface, final int reasonIndex) {
        // The andon is checked again because it may have opened while the reason list was shown.
        // With registration required, the chosen reason is passed on; otherwise the task is
        // postponed directly and the screen goes back to the list.
        if (isOpenAndon) {
            showOpenAddonError();
        } else {
            if (showOperationDialogOnPostpone()) {
                dialogInterface.dismiss();
                redirectToOperationRegistrationList(postponeReasons.get(reasonIndex), false);
            } else {

                loadingSpinner.add("postponeTask");
                MachineCenterTaskAction.postpone(task.id, postponeReasons.get(reasonIndex), new RequestResponseListener() {
                    @Override
                    public void onResponse(String result) {
                        loadingSpinner.remove("postponeTask");
                        dialogInterface.dismiss();
                        redirectToTaskList();
                    }

                    @Override
                    public void onResponseError(Exception error) {
                        loadingSpinner.remove("postponeTask");
                        MessageUtils.showMessageDialog(MachineCenterTaskActivity.this, error.getMessage());
                    }
                });
            }
        }
    }


    /**
     * ALWAYS and FINISH both require registration before finishing. A null display value is in
     * neither list, so it gives false.
     */
    private Boolean showOperationDialogOnFinish() {
        return Arrays.asList(
                WorkCenter.EnumOutputDialogDisplay.ALWAYS,
                WorkCenter.EnumOutputDialogDisplay.FINISH)
                .contains(outputDialogDisplay);
    }

    /**
     * ALWAYS and POSTPONE both require registration before postponing.
     */
    private Boolean showOperationDialogOnPostpone() {
        return Arrays.asList(
                WorkCenter.EnumOutputDialogDisplay.ALWAYS,
                WorkCenter.EnumOutputDialogDisplay.POSTPONE)
                .contains(outputDialogDisplay);
    }

    private void disableButtons() {
        setEnabledToButtons(false);
    }

    private void enableButtons() {
        setEnabledToButtons(true);
    }

    /**
     * Row buttons are switched only for row views that currently exist. Rows created later by
     * getView start with their own enabled state.
     */
    private void setEnabledToButtons(Boolean enabled) {
        findViewById(R.id.mainTaskListButton).setEnabled(enabled);
        findViewById(R.id.taskComponentsButton).setEnabled(enabled);
        findViewById(R.id.taskListButton).setEnabled(enabled);
        findViewById(R.id.taskStopButton).setEnabled(enabled);
        findViewById(R.id.taskPostponeButton).setEnabled(enabled);
        findViewById(R.id.registerOperationsButton).setEnabled(enabled);
        findViewById(R.id.showDrawingsButton).setEnabled(enabled);
        findViewById(R.id.taskFinishButton).setEnabled(enabled);
        findViewById(R.id.taskOperationList).setEnabled(enabled);
        findViewById(R.id.ibStatistic).setEnabled(enabled);
        findViewById(R.id.lvProductionTaskList).setClickable(enabled);
        if (ValidatorUtils.isNotNull(listView)) {
            listView.setEnabled(enabled);
            for (int i = 0; i < listView.getChildCount(); i++) {
                View lvView = listView.getChildAt(i);
                lvView.findViewById(R.id.qualityReportButton).setEnabled(enabled);
                lvView.findViewById(R.id.componentsButton).setEnabled(enabled);
                lvView.findViewById(R.id.schemaButton).setEnabled(enabled);
                lvView.findViewById(R.id.closeSingleRouteButton).setEnabled(enabled);

            }
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
    }

    /**
     * Wraps the base context with the selected language before any resources are read.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    public void showError(Exception error) {
        MessageUtils.showMessageDialog(this, error.getMessage());
    }

    public void showOpenAddonError() {
        MessageUtils.showMessageDialog(MachineCenterTaskActivity.this, getString(R.string.open_addon_error));
    }

    public void showAutomaticPostponeWarningDialog() {
        MessageUtils.showMessageDialog(this, getString(R.string.automatic_postpone_will_be_soon));
    }

    /**
     * Same request as in onCreateOptionsMenu, but it fills the stored options menu. inflateMenu
     * skips it while the menu does not exist yet.
     */
    private void setDisconnectUserMenu() {
        loadingSpinner.add("getEmployees");
        EmployeeQuery.getEmployeesForTask(task.id, machineCenterCode, new RequestResponseListener() {
            @Override
            public void onResponse(String result) {
                Map data = DataUtils.jsonToMap(result);
                employees = (ArrayList<Employee>) DataUtils.mapToObjects((List<Map>) data.get("result"), Employee.class);
                inflateMenu(optionsMenu);
                loadingSpinner.remove("getEmployees");
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("getEmployees");
                showError(error);
            }
        });
    }

    /**
     * The new layout has fresh views, so the content view is set up again and initData rebinds the
     * title, notes, progress and list.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupContentView(newConfig);
        initData();
    }

    /**
     * Relies on preferences being loaded when no extra was passed.
     */
    private String getMachineCenterCode() {
        String machineCenterCode;
        if (ValidatorUtils.isNotNull(ActivityUtils.getExtra(this, "MachineCenter"))) {
            machineCenterCode = (String) ActivityUtils.getExtra(this, "MachineCenter");
        } else {
            machineCenterCode = (String) preferences.get("machineCenter");
        }
        return machineCenterCode;
    }

    /**
     * A new layout drops all view state, so the andon blink and the stop and postpone visibility
     * are applied again.
     */
    private void setupContentView(Configuration config) {
        // Landscape and undefined orientations both use the landscape layout.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_machine_center_task);
        } else {
            setContentView(R.layout.activity_machine_center_task_land);
        }

        if (isOpenAndon) {
            onAndonOpen();
        }

        setStopAndPostponeButtonsVisible(!multipleMachineCenters);

        Utils.makeFullScreen(this);
    }

    class ProductionTaskListAdapter extends ArrayAdapter<ProductionTask> {
        Context context;
        List<ProductionTask> data;
        Boolean allowSingleRouteFinish;

        /**
         * Finishing a single route is allowed only when there is more than one task and the setup
         * flag is set. A single task, for example, hides that button.
         */
        public ProductionTaskListAdapter(final Context context, final List<ProductionTask> data) {
            super(context, R.layout.rv_item_machine_center_task_production_task_entry, data);
            this.context = context;
            this.data = data;
            allowSingleRouteFinish = (data.size() > 1 && ValidatorUtils.isNotNull(setup.allowSingleRouteFinish)) ? setup.allowSingleRouteFinish : false;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // A new row view is inflated on each call and convertView is not reused, so every row
            // gets fresh listeners.
            View view = getLayoutInflater().inflate(R.layout.rv_item_machine_center_task_production_task_entry, null);
            final ProductionTask productionTask = data.get(position);
            ViewUtils.setText(view, R.id.tvStandartOperationValue, productionTask.getStandardOperationFullDescription());

            ViewUtils.setText(view, R.id.tvProductValue, productionTask.getItemCodes());
            ViewUtils.setText(view, R.id.tvQuantityValue, productionTask.getQuantityDescription());
            ViewUtils.setText(view, R.id.tvRemainingQtyValue, productionTask.getRemainingQuantityDescription());
            ViewUtils.setText(view, R.id.tvProductionDateValue, productionTask.productionOrder.dueDate, "yyy-MM-dd");
            ViewUtils.setText(view, R.id.tvOrderValue, productionTask.productionOrder);
            ViewUtils.setText(view, R.id.tvLotValue, productionTask.productionLot);
            ViewUtils.setText(view, R.id.tvProducedQuantityValue, productionTask.getProducedQuantityDescription());
            // Shows the lot route variant when there is one, otherwise the package unit of
            // measure.
            ViewUtils.setText(view, R.id.tvVariantValue, ValidatorUtils.isNotNull(productionTask.productionLotRoute.variant) ? productionTask.productionLotRoute.variant : productionTask.productionOrderPackage.itemUOM);
            final ImageButton qualityReportButton = (ImageButton) view.findViewById(R.id.qualityReportButton);

            ImageButton componentsButton = (ImageButton) view.findViewById(R.id.componentsButton);
            componentsButton.setOnClickListener(v -> {
                Intent intent = new Intent(MachineCenterTaskActivity.this, ComponentListActivity.class);
                intent.putExtra("ProductionTask", productionTask);
                intent.putExtra("machineCenterTaskId", task.id);
                startActivity(intent);
            });

            ImageButton schemaButton = (ImageButton) view.findViewById(R.id.schemaButton);
            schemaButton.setOnClickListener(v -> {
                Intent intent = new Intent(MachineCenterTaskActivity.this, SchemaActivity.class);
                intent.putExtra("productionTaskId", productionTask.id);
                intent.putExtra("productionLotRouteId", productionTask.productionLotRoute.id);
                intent.putExtra("MachineCenterTask", task);
                MachineCenterTaskActivity.this.startActivity(intent);
            });

            ImageButton closeSingleRouteButton = (ImageButton) view.findViewById(R.id.closeSingleRouteButton);
            if (allowSingleRouteFinish) {
                closeSingleRouteButton.setOnClickListener(v -> {
                    onFinishLotRouteButtonClick(productionTask);
                });
            } else {
                closeSingleRouteButton.setVisibility(View.GONE);
            }

            // The report screen receives this task as its return intent and parameters so that it
            // can reopen this screen. Rows without a report get a disabled button.
            final QualityCheckReport qualityCheckReport = productionTask.qualityCheckReport;
            if (ValidatorUtils.isNotNull(qualityCheckReport)) {
                qualityReportButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        HashMap<String, Object> returnParams = new HashMap<>();
                        returnParams.put("MachineCenterTask", task);
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("checkReport", qualityCheckReport);
                        params.put("returnIntent", MachineCenterTaskActivity.class);
                        params.put("returnParams", returnParams);
                        params.put("machineCenterTask", task);
                        params.put("productionLotRoute", productionTask.productionLotRoute);
                        params.put("productionLot", productionTask.productionLot);
                        ApplicationUtils.startClearedActivity(MachineCenterTaskActivity.this, QualityReportSummaryActivity.class, params);
                    }
                });
            } else {
                qualityReportButton.setEnabled(false);
            }
            if (ValidatorUtils.isNotNull(productionTask.criticalComponent)) {
                ViewUtils.setText(view, R.id.tvCriticalComponentValue, productionTask.criticalComponent.toString());
            } else {
                view.findViewById(R.id.tvCriticalComponentLabel).setVisibility(View.GONE);
                view.findViewById(R.id.tvCriticalComponentValue).setVisibility(View.GONE);
            }
            // Background follows status. Finished rows also disable all of their row buttons.
            if (productionTask.status == ProductionTask.EnumStatus.NEW) {
                view.setBackgroundColor(Color.rgb(255, 255, 255));
            }
            if (productionTask.status == ProductionTask.EnumStatus.POSTPONED) {
                view.setBackgroundColor(Color.rgb(240, 240, 200));
            }
            if (productionTask.status == ProductionTask.EnumStatus.EXECUTING) {
                view.setBackgroundColor(Color.rgb(220, 250, 220));
            }
            if (productionTask.status == ProductionTask.EnumStatus.FINISHED) {
                view.setBackgroundColor(Color.rgb(175, 175, 175));
                componentsButton.setEnabled(false);
                qualityReportButton.setEnabled(false);
                schemaButton.setEnabled(false);
                closeSingleRouteButton.setEnabled(false);
            }
            return view;
        }


        /**
         * Buttons are disabled until the route finish either succeeds and reloads the list, or
         * fails.
         */
        public void onFinishLotRouteButtonClick(ProductionTask productionTask) {
            disableButtons();
            checkForOperationInput(productionTask);
        }

        /**
         * "doNotEndTask" and "backToTask" are always true here, so registering a single route
         * neither ends the whole task nor leaves it.
         */
        public void redirectToOperationRegistration(ProductionTask productionTask) {
            Intent intent = new Intent(context, MachineCenterTaskLotOperationsActivity.class);
            intent.putExtra("OutputConfig", outputConfig);
            intent.putExtra("MachineCenterTask", task);
            intent.putExtra("ProductionTask", productionTask);
            intent.putExtra("MachineCenter", machineCenterCode);
            intent.putExtra("fromMCList", fromMachineCenterList);
            intent.putExtra("doNotEndTask", true);
            intent.putExtra("backToTask", true);
            intent.putExtra("confirmationType", confirmationType);
            intent.putExtra("WorkCenter", workCenter);
            startActivity(intent);
        }

        /**
         * With registration required and quantity remaining, the registration screen opens.
         * Otherwise the route is finished directly, posting the remaining quantity when there is
         * some and no operation when there is none.
         */
        private void checkForOperationInput(ProductionTask productionTask) {
            Boolean hasRemaining = productionTask.hasRemaining();
            if (showOperationDialogOnFinish() && hasRemaining) {
                redirectToOperationRegistration(productionTask);
            } else {
                finishProductionTask(productionTask, hasRemaining ? productionTask.remainingQty : null, null, null);
            }
        }
    }

    /**
     * Both closures are optional. Each one returns whether the default handling should still run.
     * Success reloads the production tasks; failure shows the message and enables the buttons
     * again.
     */
    private void finishProductionTask(final ProductionTask productionTask, BigDecimal quantity, final Closure<String, Boolean> onResponse, final Closure<Exception, Boolean> onResponseError) {
        RequestResponseListener listener = new RequestResponseListener() {
            @Override
            public void onResponse(String result) {

                Boolean canContinue = true;
                if (ValidatorUtils.isTrue(onResponse)) {
                    canContinue = onResponse.onCall(result);
                }
                if (canContinue) {
                    updateProductionTaskData();
                }
            }

            @Override
            public void onResponseError(Exception error) {

                Boolean canContinue = true;
                if (ValidatorUtils.isTrue(onResponseError)) {
                    canContinue = onResponseError.onCall(error);
                }
                if (canContinue) {
                    MessageUtils.showMessageDialog(MachineCenterTaskActivity.this, error.getMessage());
                    enableButtons();
                }
            }
        };

        List<Map> operationDataList = new ArrayList<>();

        // Builds a single PRODUCT operation whose per-operation and total quantities are both the
        // given quantity. The variant id comes from the lot route variant, or else from the
        // package unit of measure, or is null.
        if (ValidatorUtils.isTrue(quantity)) {
            Map data = new HashMap();
            data.put("productionOrderId", productionTask.productionOrder.id);
            data.put("productionTaskId", productionTask.id);
            data.put("productionLotRouteId", productionTask.productionLotRoute.id);
            data.put("operationProductType", "PRODUCT");
            data.put("quantityPerOperation", quantity);
            data.put("batchNo", null);
            data.put("weight", null);
            data.put("quantity", quantity);
            data.put("sscc", null);
            data.put("comment", "");
            data.put("serialNo", null);
            if (ValidatorUtils.isNotNull(productionTask.productionLotRoute.variant)) {
                data.put("variantId", productionTask.productionLotRoute.variant.id);
            } else if (ValidatorUtils.isNotNull(productionTask.productionOrderPackage.itemUOM)) {
                data.put("variantId", productionTask.productionOrderPackage.itemUOM.id);
            } else {
                data.put("variantId", null);
            }
            operationDataList.add(data);
        }

        MachineCenterTaskAction.postAndFinishProductionTask(productionTask.id, operationDataList, listener);
    }
}
