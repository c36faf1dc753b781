/*
 * Shows machine centers in two tabs, the employee's own list at tab 0 and all available ones
 * otherwise, and keeps the shown entries current over a websocket. Selecting a tab sets
 * isEmployeeMCTab and fetches the matching list through MachineCenterQuery. A response replaces
 * visibleMachineCenters only if the tab flag still matches, and initData rebuilds the RecyclerView
 * from that field. While resumed, a websocket subscribes to updates and pings every minute, and
 * each "/refresh " message swaps the matching entry by code. onPause closes the socket and clears
 * pending pings, and onResume opens a new one.
 */
package net.raltevo.mobile.production.machinecenter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.LoadingQueue;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;
import net.raltevo.mobile.production.MainActivity;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class MachineCenterListActivity extends AppCompatActivity {
    TabLayout tabLayout;
    WebSocket ws;
    /**
     * Always replaced as a whole list and never edited in place, so the volatile write hands each
     * new list to other threads at once; it starts empty so initData has a list before the first
     * response.
     */
    volatile List<Map> visibleMachineCenters = new ArrayList<>();
    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);
    /**
     * Starts true because loadView fetches the own list first, matching the tab shown at start.
     */
    Boolean isEmployeeMCTab = true;
    /**
     * Built while the activity is constructed on the main thread, so the ping runnables posted to
     * it run on the main looper.
     */
    Handler handler = new Handler();
    /**
     * Ids whose finish rebuilds the list; a finish reported with any other id leaves the list as
     * it is.
     */
    List<String> validFinishingIds = Arrays.asList("loading", "setup", "visibleTasks", "machineCenters", "employeeMC");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationUtils.setKeepScreenOn(this, true);
        setTitle(getString(R.string.machine_center_list));
        // Registered before loadView so that the finish of the very first request is already seen.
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
                if (validFinishingIds.contains(finishingId)) initData();
            }
        });

        loadView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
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
        // Wraps the base context with the app language before any resource is read, so getString
        // in onCreate already uses it.
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    private void loadView() {
        setContentView(R.layout.activity_machine_center_list);
        tabLayout = findViewById(R.id.workCenterGroupTabLayout);

        // The listener is attached before the first load, and the own list is loaded directly
        // because attaching the listener does not replay the tab that is already selected.
        setTabChangeListener();
        Utils.makeFullScreen(this);
        loadEmployeeMachineCenters();
    }

    private void setWebSocket() {
        // Each call builds a new client, so every onResume opens a separate connection; the
        // dispatcher executor is shut down right after the socket is requested, so this client
        // accepts no further calls.
        OkHttpClient client = new OkHttpClient.Builder().build();

        Request request = new Request.Builder()
                .url(UrlUtils.makeBackendWsURL("/websocket/connect"))
                .build();

        EchoWebSocketListener listener = new EchoWebSocketListener();
        // Kept so that onPause, onBackPressed and onDestroy can close it; each call overwrites the
        // previous reference.
        ws = client.newWebSocket(request, listener);

        client.dispatcher().executorService().shutdown();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        // Codes 4000 to 4999 are left by the websocket standard for application use; no reason
        // text is sent.
        ws.close(4000, null);
        super.onDestroy();
    }

    /**
     * Example: shown codes A, B, C and incoming data with code B give the list A, data, C.
     */
    private void updateValues(Map data) {
        String machineCenterCode = (String) data.get("code");
        List<Map> machineCenterList = new ArrayList<>();
        for (Map machineCenterData : visibleMachineCenters) {
            String code = (String) machineCenterData.get("code");
            // Entries match by code only; when no entry matches, the incoming data is not added,
            // so updates for centers not on screen are dropped.
            if (code.equals(machineCenterCode)) {
                machineCenterList.add(data);
            } else {
                machineCenterList.add(machineCenterData);
            }
        }

        // A fresh list is assigned so that no reader sees it half-built.
        visibleMachineCenters = machineCenterList;
        initData();
    }

    public class EchoWebSocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // Sent once as each connection opens; every new socket from onResume sends it again.
            webSocket.send("/addParam context updateMachineCenterList");

            // First ping after 50 s, then one every 60 s, on this connection. The runnable reposts
            // itself until the handler's callbacks are removed in onPause, onBackPressed or
            // onDestroy, or until this connection takes no more messages because it was closed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webSocket.send("/ping " + new Date().getTime()))
                        handler.postDelayed(this, 60000);
                }
            }, 50000);
        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {
            // Callbacks arrive on the socket's own thread, so parsing and redrawing are moved to
            // the UI thread, where the views may be touched.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (text.startsWith("/refresh ")) {
                        // 9 is the length of "/refresh ", so "/refresh {\"code\":\"M1\"}" yields
                        // "{\"code\":\"M1\"}".
                        String json = text.substring(9);
                        try {
                            Map map = DataUtils.jsonToMap(json);
                            updateValues(map);
                        } catch (Exception ignored) {

                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the close in onPause, so only one socket is open per resumed period.
        setWebSocket();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        handler.removeCallbacksAndMessages(null);
        ws.close(4000, null);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacksAndMessages(null);
        ws.close(4000, null);
        super.onPause();
    }

    private void setTabChangeListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    // The flag is set before the request so the response callbacks can tell
                    // whether their tab is still current.
                    isEmployeeMCTab = true;
                    loadEmployeeMachineCenters();
                } else {
                    isEmployeeMCTab = false;
                    loadMachineCenters();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void loadMachineCenters() {
        // The id stays queued until one of the two callbacks removes it, so the spinner ends on
        // both success and error.
        loadingSpinner.add("machineCenters");
        MachineCenterQuery.getAvailableMachineCentersList(new RequestResponseListener() {
            @Override
            public void onResponse(String json) {
                Map resultData = DataUtils.jsonToMap(json);
                // "result" holds the list of machine center maps; it replaces whatever list was
                // shown before, unless the user has meanwhile switched to the own tab.
                if (!isEmployeeMCTab) visibleMachineCenters = (List<Map>) resultData.get("result");
                // Runs even when the flag no longer matches, which redraws the other tab's list
                // unchanged.
                initData();
                loadingSpinner.remove("machineCenters");
            }

            @Override
            public void onResponseError(Exception error) {
                // On error the shown list is kept and only the exception message is shown in a
                // dialog.
                showError(error);

                loadingSpinner.remove("machineCenters");
            }
        });
    }

    private void loadEmployeeMachineCenters() {
        loadingSpinner.add("employeeMC");
        MachineCenterQuery.getEmployeeMachineCentersList(new RequestResponseListener() {
            @Override
            public void onResponse(String json) {
                Map resultData = DataUtils.jsonToMap(json);
                // A late answer after a switch to the other tab leaves that tab's list shown.
                if (isEmployeeMCTab) visibleMachineCenters = (List<Map>) resultData.get("result");
                initData();
                loadingSpinner.remove("employeeMC");
            }

            @Override
            public void onResponseError(Exception error) {
                showError(error);

                loadingSpinner.remove("employeeMC");
            }
        });
    }

    /**
     * Builds a new adapter and layout manager on every call, from the current
     * visibleMachineCenters and tab flag; the divider is added only once.
     */
    private void initData() {
        RecyclerView rvMachineCenterList = findViewById(R.id.rvMachineCenterList);
        // The tab flag goes to the adapter together with the list, so rows are built for the tab
        // that was current at this call.
        MachineCenterAdapter adapter = new MachineCenterAdapter(ApplicationUtils.getAppContext(), visibleMachineCenters, isEmployeeMCTab);
        rvMachineCenterList.setAdapter(adapter);
        rvMachineCenterList.setLayoutManager(new LinearLayoutManager(ApplicationUtils.getAppContext()));
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(ApplicationUtils.getAppContext(), DividerItemDecoration.VERTICAL);
        // Decorations stay on the view across adapter changes, so adding one on every call would
        // stack divider lines.
        if (rvMachineCenterList.getItemDecorationCount() == 0) rvMachineCenterList.addItemDecoration(itemDecoration);
    }

    public void showError(Exception error) {
        MessageUtils.showMessageDialog(this, error.getMessage());
    }
}
