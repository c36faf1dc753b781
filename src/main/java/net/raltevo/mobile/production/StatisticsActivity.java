/*
 * Shows the employee's production statistics as server-rendered HTML in a WebView, with DAY, MONTH
 * and CUSTOM tabs. A tab click bolds its label and calls loadPeriod, which posts the work center,
 * period and employee id and loads the returned HTML. Replies can arrive out of order, so the
 * period field records the newest request and any older reply is dropped. DAY is loaded once in
 * onCreate before the tab listeners are attached.
 */
package net.raltevo.mobile.production;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class StatisticsActivity extends AppCompatActivity {
    TextView txtDay, txtMonth, txtCustom;
    /**
     * The period last asked for. A reply for any other period is not shown.
     */
    String period;
    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        setTitle(getString(R.string.statistics));
        Utils.makeFullScreen(getWindow().getDecorView());
        ApplicationUtils.setKeepScreenOn(this, true);

        txtDay = findViewById(R.id.tvPeriodDay);
        txtMonth = findViewById(R.id.tvPeriodMonth);
        txtCustom= findViewById(R.id.tvPeriodCustom);

        // Enables the up arrow, which onSupportNavigateUp handles by finishing this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        markSelectedTab(true, false, false);
        loadPeriod("DAY");
        setupTabButtons();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    /**
     * Every call passes exactly one true flag, so exactly one label is bold at a time.
     */
    private void markSelectedTab(Boolean isDay,Boolean isMonth,Boolean isCustom) {
        if (isDay)
            txtDay.setTypeface(txtDay.getTypeface(), Typeface.BOLD);
        else
            txtDay.setTypeface(Typeface.create(txtDay.getTypeface(), Typeface.NORMAL),Typeface.NORMAL);

        if (isMonth)
            txtMonth.setTypeface(txtMonth.getTypeface(), Typeface.BOLD);
        else
            txtMonth.setTypeface(Typeface.create(txtMonth.getTypeface(), Typeface.NORMAL),Typeface.NORMAL);

        if (isCustom)
            txtCustom.setTypeface(txtCustom.getTypeface(), Typeface.BOLD);
        else
            txtCustom.setTypeface(Typeface.create(txtCustom.getTypeface(), Typeface.NORMAL),Typeface.NORMAL);
    }

    private void setupTabButtons() {
        // OR-ing in the underline flag keeps the label's other paint flags intact.
        txtDay.setPaintFlags(txtDay.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtDay.setOnClickListener(vi -> {
            markSelectedTab(true, false, false);
            loadPeriod("DAY");
        });

        txtMonth.setPaintFlags(txtMonth.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtMonth.setOnClickListener(vi -> {
            markSelectedTab(false, true, false);
            loadPeriod("MONTH");
        });

        txtCustom.setPaintFlags(txtCustom.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtCustom.setOnClickListener(vi -> {
            markSelectedTab(false, false, true);
            loadPeriod("CUSTOM");
        });
    }

    /**
     * Static, so it reads all its inputs itself: the "workCenter" preference and the id of
     * ApplicationUtils.getEmployee(). The HTML arrives only through the listener.
     */
    public static void getStatisticHtml(String period, RequestResponseListener requestResponseListener){
        String workCenter = (String) ApplicationUtils.getSharedPreferences().get("workCenter");
        Map<String,Object> params = new HashMap<>();
        params.put("workCenterCode", workCenter);
        params.put("period", period);
        params.put("employeeId", ApplicationUtils.getEmployee().id);

        String data = RestUtils.makeBackendRequestData(params);
        String url = UrlUtils.makeBackendURL("/api/ProductionRate/getEmployeeStatisticsHTML");
        RestUtils.postToBackend(url, data, requestResponseListener);
    }

    private void loadPeriod(String period) {
        WebView webView = findViewById(R.id.webView);
        // The WebView settings are applied again on every call; it is the same WebView each time.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // Set before the request is sent, so a reply can compare its own period with the newest
        // one. For example, clicking DAY and then MONTH, with DAY's reply arriving last: the field
        // holds "MONTH", so that DAY reply is not shown.
        this.period = period;
        loadingSpinner.add("loadData");
        getStatisticHtml(period, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                Map responseMap = DataUtils.jsonToMap(response);
                String html = (String) responseMap.get("result");
                // The period here is the parameter captured by this call, while
                // StatisticsActivity.this.period is the newest request.
                if (period.equals(StatisticsActivity.this.period))
                    webView.loadDataWithBaseURL("x-data://base", html, "text/html", "UTF-8", null);
                // The spinner key is removed whether or not the HTML was shown.
                loadingSpinner.remove("loadData");
            }

            @Override
            public void onResponseError(Exception error) {
                // Errors are shown even for a period that is no longer selected, and the WebView
                // keeps its previous page.
                loadingSpinner.remove("loadData");
                MessageUtils.showMessageDialog(StatisticsActivity.this, error.getMessage());
            }
        });
    }
}
