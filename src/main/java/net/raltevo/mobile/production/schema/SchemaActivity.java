/*
 * Screen that fetches a machine center task's drawing as a PDF, shows it in a WebView and offers
 * an optional print action. onCreate reads the task from the launching intent and the lot route id
 * from the extras, then calls getDocuments. The fetch and the print request both send the task id
 * and the lot route id, and they report back through RequestResponseListener callbacks. Each
 * request shows the shared loading bar under the key drawingsList and removes it on both success
 * and error.
 */
package net.raltevo.mobile.production.schema;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Map;

import net.raltevo.mobile.data.ActivityUtils;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.FileUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;
import net.raltevo.mobile.production.mtask.MachineCenterTask;
import net.raltevo.mobile.production.mtask.MachineCenterTaskAction;
import net.raltevo.mobile.production.mtask.MachineCenterTaskQuery;

public class SchemaActivity extends AppCompatActivity {

    /**
     * Keyed loading indicator bound to R.id.mainLayout; each add of drawingsList below is paired
     * with a remove in both callback branches.
     */
    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);

    MachineCenterTask machineCenterTask;
    Long productionLotRouteId;
    Long taskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate. onCreateOptionsMenu and both requests dereference it, so the
        // activity must be started with a MachineCenterTask extra.
        machineCenterTask = (MachineCenterTask) getIntent().getSerializableExtra("MachineCenterTask");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schema);
        Utils.setupActionBar(this);
        ApplicationUtils.setKeepScreenOn(this, true);

        taskId = (Long) ActivityUtils.getExtra(this, "productionTaskId");
        productionLotRouteId = (Long) ActivityUtils.getExtra(this, "productionLotRouteId");
        getDocuments();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // The print entry appears only when the task's machine center has a printer set; the
        // method returns true, so the menu is shown either way.
        if (machineCenterTask.machineCenter.havePrinterSet()) {
            menuInflater.inflate(R.menu.print_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.action_print) {
            printDrawings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's language setting so that resources resolve in that
        // language.
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    /**
     * Asks the backend to print the drawings for this task and lot route. Success shows a toast,
     * and failure shows the error message in a dialog.
     */
    private void printDrawings() {
        loadingSpinner.add("drawingsList");

        MachineCenterTaskAction.printDrawings(
                machineCenterTask.id,
                productionLotRouteId,
                new RequestResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        MessageUtils.showToastMessage(SchemaActivity.this, getString(R.string.label_data_sent), MessageUtils.MessageType.SUCCESS);
                        loadingSpinner.remove("drawingsList");
                    }

                    @Override
                    public void onResponseError(Exception error) {
                        loadingSpinner.remove("drawingsList");
                        MessageUtils.showMessageDialog(SchemaActivity.this, error.getMessage());
                    }
                }
        );
    }

    /**
     * Downloads the drawing and displays it. A valid JSON response whose result is a non-empty
     * string is treated as base64, written to DrawingDocument.pdf, turned into a viewer URL and
     * loaded. Invalid JSON, or a missing or empty result, leaves the WebView untouched and shows
     * no message.
     */
    private void getDocuments() {
        loadingSpinner.add("drawingsList");

        MachineCenterTaskQuery.getDrawings(
                machineCenterTask.id,
                productionLotRouteId,
                new RequestResponseListener() {
                    @Override
                    public void onResponse(String drawingsResponse) {

                        if (ValidatorUtils.isJsonValid(drawingsResponse)) {
                            Map jsonMap = (Map) DataUtils.jsonToObject(drawingsResponse, Map.class);
                            if (jsonMap.get("result") != null && !jsonMap.get("result").equals("")) {
                                File drawingsFile = FileUtils.base64ToFile(
                                        (String) jsonMap.get("result"), "DrawingDocument.pdf");
                                String url = UrlUtils.makePdfURL(drawingsFile);
                                WebView webView = findViewById(R.id.webView);
                                webView.getSettings().setJavaScriptEnabled(true);
                                webView.getSettings().setLoadWithOverviewMode(true);
                                webView.getSettings().setUseWideViewPort(true);
                                webView.getSettings().setBuiltInZoomControls(true);
                                // File access is switched on so the WebView can open the local PDF
                                // by file URL; universal access from file URLs stays off.
                                webView.getSettings().setAllowFileAccess(true);
                                webView.getSettings().setAllowContentAccess(true);
                                webView.getSettings().setAllowFileAccessFromFileURLs(true);
                                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                                webView.loadUrl(url);
                            }
                        }

                        // Runs after the branch, so the spinner clears even when no document was
                        // shown.
                        loadingSpinner.remove("drawingsList");
                    }

                    @Override
                    public void onResponseError(Exception error) {
                        loadingSpinner.remove("drawingsList");
                        MessageUtils.showMessageDialog(SchemaActivity.this, error.getMessage());
                    }
                }
        );
    }

}
