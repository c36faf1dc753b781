/*
 * Opens an OkHttp WebSocket to the backend for one task and registers that task on it. It keeps
 * the link alive with timed pings and sends the user back to the task list when an "update" or
 * "postpone" message calls for it. The listener and disconnect share the handler and wsTask.
 * wsTask is only set once connect runs, so disconnect closes nothing before that.
 */
package net.raltevo.mobile.production.mtask;

import android.app.Activity;
import android.os.Handler;

import java.util.Date;
import java.util.Map;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.request.UrlUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class TaskWebSocketHelper {

    private final Activity activity;
    private final Long taskId;
    /**
     * Bound to the looper of the thread that builds the helper, so the keep-alive pings run on
     * that thread. disconnect stops them by removing every callback.
     */
    private final Handler handler = new Handler();
    private WebSocket wsTask;

    public TaskWebSocketHelper(Activity activity, Long taskId) {
        this.activity = activity;
        this.taskId = taskId;
    }

    public void connect() {
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = new Request.Builder().url(UrlUtils.makeBackendWsURL("/websocket/connect")).build();
        wsTask = client.newWebSocket(request, new TaskWebSocketListener());
        // Stops the client's dispatcher from taking further calls so its threads can end; the
        // socket opened just before is not cancelled by this.
        client.dispatcher().executorService().shutdown();
    }

    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        if (wsTask != null) {
            // 4000 lies in the range RFC 6455 leaves to applications; the socket closes with no
            // reason text.
            wsTask.close(4000, null);
        }
    }

    private class TaskWebSocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // For taskId 42 this sends "/addParam context updateMachineCenterTask-42".
            wsTask.send("/addParam context updateMachineCenterTask-" + String.valueOf(taskId));
            // The first ping goes after 50 s and each later one 60 s after the last, because the
            // runnable reposts itself until disconnect removes it.
            handler.postDelayed(new Runnable() {
                public void run() {
                    wsTask.send("/ping " + new Date().getTime());
                    handler.postDelayed(this, 60 * 1000);
                }
            }, 50 * 1000);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // The listener runs on an OkHttp thread, so parsing and any redirect are moved onto
            // the activity's UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Messages have the form "/<command> <payload>", or "/<command>" without a
                    // payload
                    int spaceIdx = text.indexOf(' ');
                    // Expects a leading slash, e.g. "/update {...}" gives "update" and "/postpone"
                    // gives "postpone".
                    String cmd = spaceIdx < 0 ? text.substring(1) : text.substring(1, spaceIdx);

                    if(cmd.equals("ping")) {
                        return;
                    }

                    // With no space spaceIdx is -1, so data becomes the whole text, slash
                    // included.
                    String data = text.substring(spaceIdx + 1);

                    switch (cmd) {
                        case "update":
                            try {
                                // Any bad JSON, missing key or wrong type, such as a null status,
                                // throws here or below and lands in the catch.
                                Map taskData = (Map) DataUtils.jsonToObject(data, Map.class);
                                Map executionData = (Map) taskData.get("taskExecutionData");

                                // Redirects only when the status is not EXECUTING, executionError
                                // is missing or null, and hasExecution is false or missing. For
                                // example, status "DONE" with neither key leads to the task list.
                                if (!((String) executionData.get("status")).equals("EXECUTING")) {
                                    boolean hasExecution = taskData.containsKey("hasExecution") ? (Boolean) taskData.get("hasExecution") : false;
                                    String executionError = taskData.containsKey("executionError") ? (String) taskData.get("executionError") : null;

                                    if (executionError == null) {
                                        if (!hasExecution) {
                                            redirectToTaskList();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // malformed update payloads are ignored
                            }
                            break;

                        case "postpone":
                            redirectToTaskList();
                            break;
                    }
                }
            });
        }
    }

    private void redirectToTaskList() {
        ApplicationUtils.startClearedActivity(activity, MachineCenterTaskListActivity.class);
    }
}
