/*
 * Fetches the drawings of a machine center task as base64 PDF text, writes them to a local file
 * and shows that file in a WebView. onCreate reads the task extra and starts the single request at
 * once. The loading spinner holds the request's id until the response or the error arrives.
 */
package net.raltevo.mobile.production.drawing;

import android.content.Context;
import android.os.Bundle;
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
import net.raltevo.mobile.production.mtask.MachineCenterTaskQuery;

/**
 * Shows the drawings PDF of a whole machine center task (no lot route), as SchemaActivity shows a
 * lot route's drawings.
 */
public class DrawingActivity extends AppCompatActivity {

    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);

    MachineCenterTask machineCenterTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate and setContentView; only getDocuments uses it, and that runs
        // after the layout is set.
        machineCenterTask = (MachineCenterTask) ActivityUtils.getExtra(this, "MachineCenterTask");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing);
        Utils.setupActionBar(this);
        ApplicationUtils.setKeepScreenOn(this, true);

        getDocuments();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    /**
     * Expects JSON whose "result" field holds the PDF as base64 and shows it in the WebView.
     */
    private void getDocuments() {
        loadingSpinner.add("drawingsList");

        // The second argument is null, so the drawings are requested by task id alone.
        MachineCenterTaskQuery.getDrawings(
                machineCenterTask.id,
                null,
                new RequestResponseListener() {
                    @Override
                    public void onResponse(String drawingsResponse) {
                        // A reply that is not valid JSON, or whose result is null or empty text,
                        // shows nothing and raises no message; the spinner is still cleared below.
                        if (ValidatorUtils.isJsonValid(drawingsResponse)) {
                            Map jsonMap = (Map) DataUtils.jsonToObject(drawingsResponse, Map.class);
                            if (jsonMap.get("result") != null && !jsonMap.get("result").equals("")) {
                                // The decoded PDF is saved under a fixed file name, and the
                                // WebView is pointed at a URL built from that file rather than at
                                // the base64 text.
                                File drawingsFile = FileUtils.base64ToFile(
                                        (String) jsonMap.get("result"), "DrawingDocument.pdf");
                                WebView webView = findViewById(R.id.webView);
                                // JavaScript, zoom controls and file access are switched on before
                                // the URL is loaded, because the content comes from a local file.
                                webView.getSettings().setJavaScriptEnabled(true);
                                webView.getSettings().setBuiltInZoomControls(true);
                                webView.getSettings().setAllowFileAccess(true);
                                webView.getSettings().setAllowFileAccessFromFileURLs(true);
                                webView.loadUrl(UrlUtils.makePdfURL(drawingsFile));
                            }
                        }

                        loadingSpinner.remove("drawingsList");
                    }

                    @Override
                    public void onResponseError(Exception error) {
                        // The spinner is cleared first, and then the error message is shown in a
                        // dialog.
                        loadingSpinner.remove("drawingsList");
                        MessageUtils.showMessageDialog(DrawingActivity.this, error.getMessage());
                    }
                }
        );
    }

}
