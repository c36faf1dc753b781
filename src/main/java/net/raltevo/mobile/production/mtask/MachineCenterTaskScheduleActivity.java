/*
 * Shows the task schedule of one machine center, or of the current employee when the center code
 * is empty, and keeps it current over a WebSocket. onResume opens the socket and calls loadTasks;
 * a finished request replaces allTasks and visibleTasks and calls initData, which puts a fresh
 * adapter over visibleTasks. Socket messages are handled on the UI thread: an update may replace,
 * drop or reload a task, and a remove drops one by id, each swapping in a new visibleTasks and
 * redrawing when the task was listed. The handler runs a keep-alive ping while the socket is open,
 * and onPause and onDestroy clear it and close the socket.
 */
package net.raltevo.mobile.production.mtask;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.ActivityUtils;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.FormatUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.LoadingQueue;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;
import net.raltevo.mobile.production.component.MachineCenterTaskComponentListActivity;
import net.raltevo.mobile.production.drawing.DrawingActivity;
import net.raltevo.mobile.ui.ViewUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class MachineCenterTaskScheduleActivity extends AppCompatActivity {
    /**
     * Center code taken from the "MachineCenter" extra or the "machineCenter" preference; the
     * empty string selects the employee's task list instead of a center's.
     */
    String machineCenter;
    /**
     * The list initData renders; it is replaced by assignment rather than edited in place, and
     * each assignment is followed by initData so the adapter gets the new list.
     */
    volatile List<Map> visibleTasks = new ArrayList<>();
    /**
     * Last full list from the server; after a load, visibleTasks is set to this same list object.
     */
    volatile List<Map> allTasks = new ArrayList<>();
    /**
     * Socket opened anew on each resume and closed with code 4000 on pause and on destroy.
     */
    WebSocket ws;
    /**
     * Runs the ping loop; removeCallbacksAndMessages(null) stops it by dropping every pending
     * post.
     */
    Handler handler = new Handler();
    /**
     * Tracks running loads by id; the listener set in onCreate redraws when a tracked load
     * finishes.
     */
    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);
    /**
     * Becomes true once the first divider is added, because initData rebuilds the adapter on every
     * call and would otherwise stack dividers.
     */
    Boolean addedDecoration = false;
    /**
     * Ids whose finish triggers a redraw; "visibleTasks" and "employeeTasks" are the ids the two
     * loaders here register.
     */
    List<String> validFinishingIds = Arrays.asList("visibleTasks", "visibleLotTasks", "employeeTasks");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on while this schedule is shown.
        ApplicationUtils.setKeepScreenOn(this, true);
        Utils.setupActionBar(this);
        // Read before the layout is set so that the loaders called from onResume have the code.
        this.machineCenter = getMachineCenterCode();
        setContentView(R.layout.activity_machine_center_task_schedule);
        Utils.makeFullScreen(this);
        this.setTitle(this.getString(R.string.machine_center_task_list));

        // Only the finish callback does work; the other three are left empty.
        loadingSpinner.setLoadingListener(new LoadingQueue.LoadingListener() {
            @Override
            public void onLoadingStarted(String starterId, Object starterValue) {
            }

            @Override
            public void onLoadingQueueAdded(String addedId, Object addedValue) {
            }

            @Override
            public void onLoadingQueueRemoved(String removedId, Object removedValue) {
            }

            @Override
            public void onLoadingFinished(String finishingId, Object finishingValue) {
                // Redraw once a tracked load finishes. initData has set the flag with the first
                // divider, so later redraws add no further divider.
                if (validFinishingIds.contains(finishingId)) {
                    initData();
                    addedDecoration = true;
                }
            }
        });
    }

    /**
     * Builds a new client for each call. Its dispatcher's executor is shut down right after the
     * socket is opened, so this client takes no further calls.
     */
    private void setWebSocket() {
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = new Request.Builder()
                .url(UrlUtils.makeBackendWsURL("/websocket/connect"))
                .build();
        // Messages arriving on this socket are handled by the inner listener below.
        EchoWebSocketListener listener = new EchoWebSocketListener();

        ws = client.newWebSocket(request, listener);
        client.dispatcher().executorService().shutdown();
    }

    /**
     * Opening the socket here and closing it in onPause means updates are received only while the
     * activity is in the foreground; the full reload covers changes missed in between.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setWebSocket();
        loadTasks();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // Pending pings are dropped before the socket is closed, as in onPause.
        handler.removeCallbacksAndMessages(null);
        ws.close(4000, null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up button simply closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's chosen language before any resources are read.
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    @Override
    public void onPause() {
        // Callbacks are removed before the socket closes so that no queued ping runs after the
        // close.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
        ws.close(4000, null);
    }

    /**
     * OkHttp calls these methods off the main thread; onMessage posts its work to the UI thread
     * because it changes the list and redraws views.
     */
    public class EchoWebSocketListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // Sent through the ws field rather than the webSocket argument; it subscribes this
            // socket to task list updates.
            ws.send("/addParam context updateMachineCenterTaskList");
            // First ping after 50 seconds (1000 * 50 ms), then every 60 seconds because the
            // runnable posts itself again with 1000 * 60 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The ping payload is the current time in milliseconds since the epoch.
                    ws.send("/ping " + new Date().getTime());
                    handler.postDelayed(this, 1000 * 60);
                }
            }, 1000 * 50);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Messages look like "/command payload", or "/command" without a payload. The
                    // leading character is skipped and the command ends at the first space, or at
                    // the end. Commands other than update and remove are ignored.
                    Integer spaceAt = text.indexOf(' ');
                    String command = spaceAt < 0 ? text.substring(1) : text.substring(1, spaceAt);
                    String json;
                    switch (command) {
                        case "update":
                            // For "/update {...}", spaceAt is 7, so the JSON starts at index 8.
                            json = text.substring(spaceAt + 1);
                            try {
                                // A payload that fails to parse or apply is dropped with no
                                // message and the list stays as it was.
                                Map machineCenterData = (Map) DataUtils.jsonToObject(json, Map.class);
                                updateValues(machineCenterData);
                            } catch (Exception e) {
                            }
                            break;
                        case "remove":
                            // For "/remove 42", taskId is "42", compared with the task id as a
                            // string in removeTask.
                            String taskId = text.substring(spaceAt + 1);
                            removeTask(taskId);
                            break;
                    }
                }
            });
        }

    }

    /**
     * Matches the incoming task to listed entries by code. A matching entry is replaced by the new
     * data only when checkIfNeedToRefreshInList keeps it (that check may also start a full
     * reload); otherwise it is dropped, while other entries are copied unchanged. If the task was
     * listed, the new list is swapped in and redrawn; if it was not listed but belongs to this
     * center, only the check runs, which may reload. Example: a listed task now FINISHED is
     * dropped and the list redraws, while an unlisted task of another center changes nothing.
     */
    private void updateValues(Map data) {
        MachineCenterTask task = (MachineCenterTask) DataUtils.mapToObject((Map) data.get("task"), MachineCenterTask.class);
        String machineCenterTaskCode = task.code;
        List<Map> taskList = new ArrayList<>();
        boolean existsInList = false;
        for (Map machineCenterData : visibleTasks) {
            MachineCenterTask taskFromList = (MachineCenterTask) DataUtils.mapToObject((Map) machineCenterData.get("task"), MachineCenterTask.class);
            String taskCode = taskFromList.code;

            if (taskCode.equals(machineCenterTaskCode)) {
                existsInList = true;
                if (checkIfNeedToRefreshInList(task)) {
                    taskList.add(data);
                }
            } else {
                taskList.add(machineCenterData);
            }
        }
        if (taskBelongToThisMachineCenter(task) && !existsInList) {
            checkIfNeedToRefreshInList(task);
        } else {
            if (existsInList) {
                visibleTasks = taskList;
                initData();
            }
        }
    }

    /**
     * Drops every entry whose id equals mcTaskId, the payload of "/remove". The list is redrawn only
     * if something was removed.
     */
    private void removeTask(String mcTaskId) {
        List<Map> taskList = new ArrayList<>();
        boolean existsInList = false;
        for (Map machineCenterData : visibleTasks) {
            MachineCenterTask taskFromList = (MachineCenterTask) DataUtils.mapToObject((Map) machineCenterData.get("task"), MachineCenterTask.class);
            String taskId = String.valueOf(taskFromList.id);

            if (taskId.equals(mcTaskId)) {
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
     * Returns whether an updated task should stay in the list, and starts a full reload for some
     * statuses. SCHEDULED and POSTPONED always reload and stay; SETUP and EXECUTING reload and
     * stay only for this center; NEW and FINISHED leave without a reload; any other status stays
     * without a reload.
     */
    private boolean checkIfNeedToRefreshInList(MachineCenterTask task) {
        switch (task.status) {
            case SCHEDULED:
            case POSTPONED:
                loadTasks();
                return true;
            case SETUP:
            case EXECUTING:
                boolean refresh = taskBelongToThisMachineCenter(task);
                if (refresh) loadTasks();
                return refresh;
            case NEW:
            case FINISHED:
                return false;
            default:
                return true;
        }
    }

    /**
     * A task without a machine center is compared as "", so it matches only in employee mode,
     * where the center code is "".
     */
    private boolean taskBelongToThisMachineCenter(MachineCenterTask task) {
        String machineCenterCode = "";
        if (ValidatorUtils.isNotNull(task.machineCenter)) {
            machineCenterCode = task.machineCenter.code;
        }
        return machineCenterCode.equals(machineCenter);
    }

    /**
     * An intent extra wins over the stored preference.
     */
    private String getMachineCenterCode() {
        String machineCenter;

        if (ValidatorUtils.isNotNull(ActivityUtils.getExtra(this, "MachineCenter"))) {
            machineCenter = (String) ActivityUtils.getExtra(this, "MachineCenter");
        } else {
            machineCenter = (String) ApplicationUtils.getSharedPreferences().get("machineCenter");
        }

        return machineCenter;
    }

    private void loadEmployeeTasks() {
        // The id is added before the request and removed on both outcomes, so the loading bar
        // always sees the load end.
        loadingSpinner.add("employeeTasks");
        MachineCenterTaskQuery.getListForEmployee(new RequestResponseListener() {
            @Override
            public void onResponse(String json) {
                // The task maps are read from the response's "result" key.
                Map result = DataUtils.jsonToMap(json);
                allTasks = (List<Map>) result.get("result");
                visibleTasks = allTasks;
                initData();
                loadingSpinner.remove("employeeTasks");
            }

            @Override
            public void onResponseError(Exception error) {
                showError(error);
                loadingSpinner.remove("employeeTasks");
            }
        });
    }

    private void loadMachineCenterTasks() {
        // Registered under "visibleTasks", one of the ids the onCreate listener answers with a
        // redraw.
        loadingSpinner.add("visibleTasks");
        MachineCenterTaskQuery.getList(
                machineCenter,
                new RequestResponseListener() {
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
                        showError(error);
                        loadingSpinner.remove("visibleTasks");
                    }
                });
    }

    /**
     * An empty center code selects the employee's tasks; any other code selects that center's
     * tasks.
     */
    private void loadTasks() {
        if (machineCenter.equals("")) {
            loadEmployeeTasks();
        } else
            loadMachineCenterTasks();
    }

    /**
     * Builds a new adapter and layout manager on each call instead of notifying the old adapter,
     * so any replacement of visibleTasks shows after this runs.
     */
    private void initData() {
        RecyclerView rvMachineCenterTasksList = (RecyclerView) findViewById(R.id.rvMachineCenterTasks);
        MachineCenterScheduleTasksAdapter adapter = new MachineCenterScheduleTasksAdapter(ApplicationUtils.getAppContext(), visibleTasks);
        rvMachineCenterTasksList.setAdapter(adapter);
        rvMachineCenterTasksList.setLayoutManager(new LinearLayoutManager(ApplicationUtils.getAppContext()));
        if (!addedDecoration) {
            RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(ApplicationUtils.getAppContext(), DividerItemDecoration.VERTICAL);
            rvMachineCenterTasksList.addItemDecoration(itemDecoration);
            addedDecoration = true;
        }
    }

    /**
     * Read-only rows for this schedule. As an inner class it calls the activity's redirect methods
     * from its buttons.
     */
    public class MachineCenterScheduleTasksAdapter extends RecyclerView.Adapter<MachineCenterScheduleTasksAdapter.ViewHolder> {
        private List<Map> tasks;

        private Context mContext;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView nameTextView;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Keeps the list reference as given; the activity replaces the whole adapter when its list
         * changes.
         */
        public MachineCenterScheduleTasksAdapter(Context context, List<Map> tasks) {
            this.tasks = tasks;
            mContext = context;
        }

        private Context getContext() {
            return mContext;
        }

        @Override
        public MachineCenterScheduleTasksAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View contactView = inflater.inflate(R.layout.rv_item_machine_center_task_schedule, parent, false);

            MachineCenterScheduleTasksAdapter.ViewHolder viewHolder = new MachineCenterScheduleTasksAdapter.ViewHolder(contactView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(MachineCenterScheduleTasksAdapter.ViewHolder viewHolder, int position) {
            // Get the data model based on position
            Map taskInfo = tasks.get(position);
            // Each entry map holds the task under "task", plus "productionOrder" and "quantity";
            // the task is rebuilt from its map on every bind.
            MachineCenterTask task = (MachineCenterTask) DataUtils.mapToObject((Map) taskInfo.get("task"), MachineCenterTask.class);
            String productionOrder = taskInfo.get("productionOrder").toString();
            String quantity = FormatUtils.toFineString(taskInfo.get("quantity"));

            // Set item views based on your views and data model
            View view = viewHolder.itemView;

            // Only these five statuses set a color: SCHEDULED and NEW white, SETUP light green,
            // POSTPONED pale yellow, EXECUTING green.
            if (task.status == MachineCenterTask.EnumMachineCenterTaskStatus.SCHEDULED) {
                view.setBackgroundColor(Color.rgb(255, 255, 255));
            }

            if (task.status == MachineCenterTask.EnumMachineCenterTaskStatus.SETUP) {
                view.setBackgroundColor(Color.rgb(230, 255, 230));
            }

            if (task.status == MachineCenterTask.EnumMachineCenterTaskStatus.NEW) {
                view.setBackgroundColor(Color.rgb(255, 255, 255));
            }

            if (task.status == MachineCenterTask.EnumMachineCenterTaskStatus.POSTPONED) {
                view.setBackgroundColor(Color.rgb(240, 240, 200));
            }

            if (task.status == MachineCenterTask.EnumMachineCenterTaskStatus.EXECUTING) {
                view.setBackgroundColor(Color.rgb(200, 240, 200));
            }

            // A task without a date clears the text a reused row may still hold.
            if (ValidatorUtils.isNotNull(task.plannedStartDate))
                ViewUtils.setText(view, R.id.tvPlannedStartValue, task.plannedStartDate, "yyyy-MM-dd HH:mm");
            else
                ViewUtils.setText(view, R.id.tvPlannedStartValue, "");

            if (ValidatorUtils.isNotNull(task.plannedFinishDate))
                ViewUtils.setText(view, R.id.tvPlannedFinishValue, task.plannedFinishDate, "yyyy-MM-dd HH:mm");
            else
                ViewUtils.setText(view, R.id.tvPlannedFinishValue, "");
            ViewUtils.setText(view, R.id.tvDescriptionValue, task.description);
            ViewUtils.setText(view, R.id.tvQuantityValue, quantity);

            // Long order text is cut at the first space at or after index 80. Example: with 100
            // characters and a space at index 85, the first 85 are kept plus " […]"; with no such
            // space, the text is left whole.
            if (productionOrder.length() > 80) {
                int cutAt = productionOrder.indexOf(' ', 80);
                if (cutAt > -1) {
                    productionOrder = productionOrder.substring(0, cutAt) + " […]";
                }
            }

            ViewUtils.setText(view, R.id.tvProductionOrderValue, productionOrder);


            ImageButton componentsButton = (ImageButton) view.findViewById(R.id.taskComponentsButton);
            // Listeners are set on every bind so that each button acts on the task now shown in a
            // reused row.
            componentsButton.setOnClickListener(v -> redirectToTaskComponents(task));

            ImageButton schemaButton = (ImageButton) view.findViewById(R.id.showDrawingsButton);
            schemaButton.setOnClickListener(v -> redirectToDrawing(task));
        }

        @Override
        public int getItemCount() {
            return tasks.size();
        }
    }

    public void showError(Exception error) {
        // The error's message is shown in a dialog; the list keeps what it showed before.
        MessageUtils.showMessageDialog(this, error.getMessage());
    }

    public void redirectToTaskComponents(MachineCenterTask task) {
        Intent intent = new Intent(this, MachineCenterTaskComponentListActivity.class);
        // Components open read-only for this task.
        intent.putExtra("MachineCenterTask", task);
        intent.putExtra("readOnly", true);
        startActivity(intent);
    }

    public void redirectToDrawing(MachineCenterTask task) {
        Intent intent = new Intent(this, DrawingActivity.class);
        // Only the task is passed to the drawing screen.
        intent.putExtra("MachineCenterTask", task);
        startActivity(intent);
    }
}
