/*
 * Screen that shows one day's log text, starting with today, lets the user pick another day from
 * the saved log files, and uploads the log currently shown. logFileName ties these together:
 * onCreate and the date picker set it and redisplay the content, and the upload action sends
 * whichever day it names while a loading bar keyed "upload" is shown.
 */
package net.raltevo.mobile.data;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;
import java.util.List;

import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;

public class ViewLogActivity extends AppCompatActivity {

    /**
     * Built during field initialisation with this activity and the main layout id; entries are
     * keyed, so add and remove must use the same "upload" key.
     */
    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);
    /**
     * Day name in yyyy-MM-dd form that doubles as the log file name passed to LogUtils.
     */
    String logFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_log);
        Utils.setupActionBar(this);
        ApplicationUtils.setKeepScreenOn(this, true);

        TextView tvFileContent = findViewById(R.id.tvLogFileContent);
        // The current day, formatted yyyy-MM-dd, is both the title and the file name.
        String today = DateUtils.format(new Date(), "yyyy-MM-dd");
        logFileName = today;
        setTitle("[" + today + "]");
        String logContent = LogUtils.getLogFileContent(today);
        tvFileContent.setText(logContent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_list:
                selectLogDate();
                return true;
            case R.id.action_upload_file:
                uploadLogFile();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private void uploadLogFile() {
        loadingSpinner.add("upload");
        LogUtils.uploadLogFile(logFileName, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                // Both callbacks remove the key, so the bar clears on success and on error alike.
                loadingSpinner.remove("upload");
                MessageUtils.showMessageDialog(ViewLogActivity.this, getString(R.string.log_file_uploaded_successfully));
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("upload");
                MessageUtils.showMessageDialog(ViewLogActivity.this, error.getMessage());
            }
        });
    }

    private void selectLogDate() {
        List<String> logFiles = LogUtils.getLogFileNames();
        MessageUtils.showListDialog(ViewLogActivity.this, getString(R.string.select_date), logFiles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped position in the same logFiles list that was shown, so it
                // maps straight to a file name.
                String date = logFiles.get(which);
                logFileName = date;
                TextView tvFileContent = findViewById(R.id.tvLogFileContent);
                String logContent = LogUtils.getLogFileContent(date);
                tvFileContent.setText(logContent);
                setTitle("[" + date + "]");
            }
        });
    }
}
