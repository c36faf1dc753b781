/*
 * Lists quality check reports and opens a report's summary when its row is tapped. On creation it
 * fetches all reports and binds them to a ListView through the inner adapter. A scan from the scan
 * button replaces the list with the reports for the scanned lot code. The summary is started with
 * only the report as an extra, so it fetches the lines itself and returns to this list after a
 * submit.
 */
package net.raltevo.mobile.production.quality;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.net.gkt.scanner.QRCodeScannerIntegrator;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;
import net.raltevo.mobile.ui.ViewUtils;

public class QualityReportsActivity extends AppCompatActivity {

    /**
     * Replaced as a whole by each successful query; the adapter built in showReports keeps this
     * same list.
     */
    List<QualityCheckReport> checkReports;
    LoadingBar loadingSpinner = new LoadingBar(this, (R.id.mainLayout));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quality_reports);

        setTitle(getString(R.string.quality_reports));
        Utils.setupActionBar(this);
        ApplicationUtils.setKeepScreenOn(this, true);

        init();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        newBase = ApplicationUtils.setLanguage(newBase);
        super.attachBaseContext(newBase);
    }

    /**
     * The "loading" key is removed as soon as the request is sent, while the request itself holds
     * "checkReports" until its callback runs.
     */
    private void init() {
        loadingSpinner.add("loading");

        getCheckReports();

        loadingSpinner.remove("loading");
    }

    private void getCheckReports() {
        loadingSpinner.add("checkReports");

        QualityCheckReportQuery.getCheckReports(new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                // On invalid JSON the previously shown list stays as it is.
                if (ValidatorUtils.isJsonValid(response)) {
                    Map<String, Object> result = DataUtils.jsonToMap(response);
                    checkReports = DataUtils.mapToObjects((List) result.get("result"), QualityCheckReport.class);

                    showReports();
                }

                loadingSpinner.remove("checkReports");
            }

            @Override
            public void onResponseError(Exception exception) {
                MessageUtils.showMessageDialog(QualityReportsActivity.this, exception.getMessage());
                loadingSpinner.remove("checkReports");
            }
        });
    }

    public void onNewQualityCheckReportClick(View view) {
        Intent intent = new Intent(this, NewQualityCheckReportActivity.class);
        startActivity(intent);
    }

    /**
     * Starts the scanner; its result comes back through onActivityResult.
     */
    public void ivScanSSCCClick(View view) {
        QRCodeScannerIntegrator integrator = new QRCodeScannerIntegrator(this);
        integrator.initiateScan();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not from the scanner, and those go
        // on to super.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            // Null contents mean the scan was cancelled; this is only logged and the list is
            // unchanged.
            if (scanningResult.getContents() == null) {
                Log.d("QualityReportsActivity", "Cancelled scan");
            } else {
                String scanContent = scanningResult.getContents();
                // The scanned text is sent unchanged as the lot code, without a spinner key.
                QualityCheckReportQuery.getCheckReportsForLot(scanContent, new RequestResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        // As with the full list, invalid JSON leaves the shown list in place.
                        if (ValidatorUtils.isJsonValid(response)) {
                            Map<String, Object> result = DataUtils.jsonToMap(response);
                            checkReports = DataUtils.mapToObjects((List) result.get("result"), QualityCheckReport.class);

                            showReports();
                        }
                    }

                    @Override
                    public void onResponseError(Exception exception) {
                        MessageUtils.showMessageDialog(QualityReportsActivity.this, exception.getMessage());
                    }
                });
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * A new adapter is built on each call, so the list always shows the latest checkReports.
     */
    private void showReports() {
        QualityCheckReportListAdapter listAdapter = new QualityCheckReportListAdapter(getApplicationContext(), checkReports);
        ListView list = (ListView) findViewById(R.id.lvQualityReportList);
        list.setAdapter(listAdapter);
    }

    /**
     * Builds one row for each report, showing its document number, description and quality tree
     * code, and opens the summary on tap.
     */
    class QualityCheckReportListAdapter extends ArrayAdapter<QualityCheckReport> {

        Context context;
        List<QualityCheckReport> data;

        public QualityCheckReportListAdapter(Context context, List<QualityCheckReport> data) {
            super(context, R.layout.lv_quality_report_entry, data);

            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // A fresh row is inflated on every call.
            final View view = getLayoutInflater().inflate(R.layout.lv_quality_report_entry, null);

            final QualityCheckReport checkReport = data.get(i);

            ViewUtils.setText(view, R.id.tvDocumentNoValue, checkReport);
            ViewUtils.setText(view, R.id.tvDescriptionValue, checkReport.description);
            ViewUtils.setText(view, R.id.tvQualityTreeValue, checkReport.qualityTreeCode);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectCheckReport(checkReport);
                }
            });

            return view;
        }

        /**
         * Only "checkReport" is passed, so the summary has no return target and falls back to this
         * list after a submit.
         */
        private void onSelectCheckReport(QualityCheckReport checkReport) {
            Intent intent = new Intent(QualityReportsActivity.this, QualityReportSummaryActivity.class);
            intent.putExtra("checkReport", checkReport);

            startActivity(intent);
        }
    }
}
