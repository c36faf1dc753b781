/*
 * Shows the work centers of one of two tabs, tab 0 when isEmployeeWCTab is true, by fetching them
 * through WorkCenterQuery into visibleWorkCenters and rebuilding the RecyclerView adapter in
 * initData. The list is refetched on each tab change and once more after updateInterval, while a
 * websocket opened in each onResume pushes "/refresh " messages whose single work center replaces
 * the entry with the same code. The handler carries both the delayed reload and the socket ping
 * loop, so onPause, onBackPressed and onDestroy each clear its callbacks and close the socket.
 */
package net.raltevo.mobile.production.productioncycle;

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
import net.raltevo.mobile.production.workcenter.WorkCenterAdapter;
import net.raltevo.mobile.production.workcenter.WorkCenterQuery;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class ProductionCyclesListActivity extends AppCompatActivity {

    TabLayout tabLayout;

    /**
     * True selects tab 0; the value goes both to the query and to the adapter, so the two stay in
     * step.
     */
    Boolean isEmployeeWCTab;

    /**
     * Volatile and replaced whole, by updateValues and by the fetch callback, rather than edited
     * in place.
     */
    volatile List<Map> visibleWorkCenters = new ArrayList<>();

    WebSocket ws;

    /**
     * Milliseconds: the "updateInterval" preference holds seconds as a string, so "30" gives
     * 30000; a missing or non-numeric value makes Integer.parseInt throw in onCreate.
     */
    volatile Integer updateInterval;

    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);

    /**
     * Created with the activity on the main thread, so the delayed reload and the ping runnables
     * it posts run there too.
     */
    Handler handler = new Handler();

    /**
     * Loading ids whose completion redraws the list; when the queue finishes on any other id
     * nothing is redrawn.
     */
    List<String> validFinishingIds = Arrays.asList("loading", "setup", "visibleTasks", "machineCenters", "employeeMC");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApplicationUtils.setKeepScreenOn(this, true);

        isEmployeeWCTab = true;

        setTitle(getString(R.string.production_cycles_list));

        updateInterval = Integer.parseInt((String) ApplicationUtils.getSharedPreferences().get("updateInterval")) * 1000;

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
                if (validFinishingIds.contains(finishingId)) {
                    initData();
                }
            }
        });

        loadView();
    }

    @Override
    protected void onDestroy() {
        // Pending reload and ping runnables are dropped first so none fires after teardown; 4000
        // lies in the close-code range the WebSocket standard leaves to applications.
        handler.removeCallbacksAndMessages(null);
        ws.close(4000, null);
        super.onDestroy();
    }

    /**
     * Builds a fresh OkHttpClient on each call; shutting down its dispatcher's executor afterwards
     * means this client takes no further asynchronous work, while the socket just opened stays in
     * ws for the close calls.
     */
    private void setWebSocket() {
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = new Request.Builder().url(UrlUtils.makeBackendWsURL("/websocket/connect")).build();
        WebSocketListener listener = new EchoWebSocketListener();
        ws = client.newWebSocket(request, listener);
        client.dispatcher().executorService().shutdown();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopened on every resume to pair with the close in onPause, so a paused activity holds
        // no connection.
        setWebSocket();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        handler.removeCallbacksAndMessages(null);
        ws.close(4000, null);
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

    @Override
    protected void onPause() {
        handler.removeCallbacksAndMessages(null);
        ws.close(4000, null);
        super.onPause();
    }

    private void loadView() {
        setContentView(R.layout.activity_production_cycles_list);

        tabLayout = findViewById(R.id.workCenterGroupTabLayout);

        // The tab is selected before setTabChangeListener attaches the listener, so this selection
        // starts no second fetch.
        tabLayout.getTabAt(isEmployeeWCTab ? 0 : 1).select();

        setTabChangeListener();

        Utils.makeFullScreen(this);

        loadWorkCentersList();

        // The runnable does not repost itself, so this is a single reload after updateInterval,
        // not a repeating poll.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadWorkCentersList();
            }
        }, updateInterval);

    }

    /**
     * Rebuilds the list with the pushed entry in place of the one whose "code" matches: with codes
     * [A, B] and data for B the result is [A, data], and data matching no code leaves the list as
     * it was. A listed entry without a code makes equals throw, which the catch in onMessage
     * absorbs.
     */
    private void updateValues(Map data) {
        String workCenterCode = (String) data.get("code");

        List<Map> workCenterList = new ArrayList<>();

        for (Map workCenterData : visibleWorkCenters) {
            String wcCode = (String) workCenterData.get("code");
            if (wcCode.equals(workCenterCode)) {
                workCenterList.add(data);
            } else {
                workCenterList.add(workCenterData);
            }
        }

        visibleWorkCenters = workCenterList;
        initData();
    }

    private void setTabChangeListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is the employee tab; every selection refetches for the new tab.
                isEmployeeWCTab = tab.getPosition() == 0;

                loadWorkCentersList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void loadWorkCentersList() {
        loadingSpinner.add("workCenters");
        // Snapshot of the tab at request time, compared in the callback with the tab current by
        // then.
        Boolean employeeWCTab = isEmployeeWCTab;

        WorkCenterQuery.getWorkCentersForList(employeeWCTab, new RequestResponseListener() {
            @Override
            public void onResponse(String json) {
                Map result = DataUtils.jsonToMap(json);
                // A late answer after a switch to the other tab leaves that tab's list shown.
                if (employeeWCTab.equals(isEmployeeWCTab)) visibleWorkCenters = DataUtils.mapToObjects((List) result.get("result"), Map.class);
                // Runs even when the answer was dropped, redrawing the current list with the
                // current tab flag.
                initData();

                // Both callbacks remove "workCenters", so the loading queue stays balanced
                // whatever the outcome.
                loadingSpinner.remove("workCenters");
            }

            @Override
            public void onResponseError(Exception error) {
                showError(error);
                loadingSpinner.remove("workCenters");
            }
        });
    }

    /**
     * Builds a fresh adapter from the current visibleWorkCenters list each time rather than
     * notifying changes; the divider is added only once.
     */
    private void initData() {
        RecyclerView rvProductionCyclesList = findViewById(R.id.rvProductionCyclesList);
        WorkCenterAdapter adapter = new WorkCenterAdapter(this, visibleWorkCenters, isEmployeeWCTab);
        rvProductionCyclesList.setAdapter(adapter);
        rvProductionCyclesList.setLayoutManager(new LinearLayoutManager(ApplicationUtils.getAppContext()));

        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(ApplicationUtils.getAppContext(), DividerItemDecoration.VERTICAL);
        if (rvProductionCyclesList.getItemDecorationCount() == 0) rvProductionCyclesList.addItemDecoration(itemDecoration);
    }

    public void showError(Exception error) {
        MessageUtils.showMessageDialog(ProductionCyclesListActivity.this, error.getMessage());
    }

    /**
     * OkHttp calls these methods on its own threads, so onMessage hops to the UI thread before
     * touching the list, while onOpen only posts to the main-thread handler.
     */
    public class EchoWebSocketListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // Sent once on each opened connection, before the ping loop is scheduled.
            webSocket.send("/addParam context updateProductionCycleList");
            // keep the connection alive with periodic pings, until it is closed
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The first ping goes 50 s after opening, then every 60 s, carrying the
                    // current time in milliseconds; send returns false once the socket is closing,
                    // closed or its outgoing queue is full, which ends the loop.
                    if (webSocket.send("/ping " + (new Date()).getTime()))
                        handler.postDelayed(this, 60000);
                }
            }, 50000);
        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only "/refresh " messages are handled: for "/refresh {...}" the text after
                    // the 9-character prefix is parsed as one work center's map; other messages
                    // are ignored, and any parse or update failure is swallowed, leaving the list
                    // unchanged.
                    String command = "/refresh ";
                    if (text.startsWith(command)) {
                        try {
                            String json = text.substring(command.length());
                            Map map = DataUtils.jsonToMap(json);
                            updateValues(map);
                        } catch (Exception e) {

                        }
                    }
                }
            });
        }
    }
}
