/*
 * Shows one job and lets the user move it to another workflow status. onCreate reads the jobId and
 * showDialog extras, starts a one-second ticker and loads the job. That reply starts two status
 * requests in parallel, and the current-user status reply calls init to fill the views. A status
 * change first fetches the hours since the last change. It then either sends those hours directly
 * or lets the user edit them in a dialog. After posting the change, the screen reloads, or
 * finishes if the chosen status is closed. Every request adds a named key to loadingSpinner and
 * removes it in both callbacks.
 */
package net.raltevo.mobile.production.job;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.DateUtils;
import net.raltevo.mobile.data.ListUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.StringUtils;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.production.MainActivity;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;
import net.raltevo.mobile.ui.ViewUtils;

public class JobActivity extends AppCompatActivity {

    /**
     * Map taken from getJobData's "result". It is replaced on each reload and read by init, the
     * status dialog and the duration dialog.
     */
    Map jobData;
    /**
     * Entry of allJobStatusesData whose "code" equals the job's statusCode. It is null until that
     * request answers, and checkWorkTime allows for this.
     */
    Map currentStatusData;
    /**
     * Statuses offered to the current user. The change dialog lists these, leaving out the job's
     * current status.
     */
    List<Map> jobStatusesData;
    /**
     * Full status list. It is used only to look up currentStatusData.
     */
    List<Map> allJobStatusesData;
    Long jobId;
    /**
     * Seconds shown in the timer. init sets it, and the ticker adds one per second while the job
     * is executing.
     */
    Long executionTime;
    Handler handler = new Handler();
    /**
     * True only when the job's status is "EXECUTING". The ticker counts only while this is true.
     */
    Boolean taskIsExecuting = false;
    /**
     * Taken from the "showDialog" extra. It makes init open the change dialog, and it is cleared
     * after a status change that does not close the job.
     */
    Boolean showChangeStatusDialogAtStart;
    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_job);
        ApplicationUtils.setKeepScreenOn(this, true);
        setTitle(getString(R.string.job));

        Intent intent = getIntent();
        // getLongExtra falls back to 0 when no "jobId" extra is present.
        jobId = intent.getLongExtra("jobId", 0);
        showChangeStatusDialogAtStart = intent.getBooleanExtra("showDialog", false);

        Utils.makeFullScreen(this);
        Utils.setupActionBar(this);

        loadJobData();
        // The ticker starts before any data arrives. It stays idle until init sets
        // taskIsExecuting.
        initUpdateTime();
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
            // The up arrow closes this screen. action_home starts MainActivity through
            // startClearedActivity.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_home:
                ApplicationUtils.startClearedActivity(MainActivity.class);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    private void loadStatusData() {
        loadingSpinner.add("loadStatuses");
        Button changeStatusButton = findViewById(R.id.jobChangeStatusButton);
        // The button stays disabled while statuses load. Both callbacks enable it again only if
        // the job has a status.
        changeStatusButton.setEnabled(false);
        JobQuery.getJobStatusesForCurrentUser(
                new RequestResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        jobStatusesData = (List<Map>) DataUtils.jsonToMap(response).get("result");
                        // jobData is already set here, because loadStatusData is called only from
                        // the job-data reply.
                        changeStatusButton.setEnabled(jobData.get("status") != null);
                        loadingSpinner.remove("loadStatuses");
                        // init runs only on this reply. If this request fails, the views stay
                        // unfilled.
                        init();
                    }

                    @Override
                    public void onResponseError(Exception e) {
                        MessageUtils.showMessageDialog(JobActivity.this, e.getMessage());
                        changeStatusButton.setEnabled(jobData.get("status") != null);
                        loadingSpinner.remove("loadStatuses");
                    }
                }
        );
        // This request runs alongside the first one with no ordering between them. init can
        // therefore run before currentStatusData is found.
        loadingSpinner.add("loadStatusesForUser");
        JobQuery.getJobStatusDataList(
                new RequestResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        allJobStatusesData = (List<Map>) DataUtils.jsonToMap(response).get("result");
                        currentStatusData = ListUtils.find(allJobStatusesData, status
                                -> status.get("code").equals(jobData.get("statusCode")));
                        loadingSpinner.remove("loadStatusesForUser");
                    }

                    @Override
                    public void onResponseError(Exception e) {
                        MessageUtils.showMessageDialog(JobActivity.this, e.getMessage());
                        loadingSpinner.remove("loadStatusesForUser");
                    }
                }
        );
    }

    private void loadJobData() {
        loadingSpinner.add("loadJobData");
        JobQuery.getJobData(jobId,
                new RequestResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        jobData = (Map) DataUtils.jsonToMap(response).get("result");
                        // A job without a status gets a message, but loading carries on.
                        if (jobData.get("status") == null)
                            MessageUtils.showMessageDialog(JobActivity.this, getString(R.string.error_job_status_not_set_for_workflow_step));
                        // The status lists are fetched again on every job reload, including after
                        // each status change. Their keys are added before "loadJobData" is
                        // removed, so at least one key stays pending throughout.
                        loadStatusData();
                        loadingSpinner.remove("loadJobData");
                    }

                    @Override
                    public void onResponseError(Exception e) {
                        MessageUtils.showMessageDialog(JobActivity.this, e.getMessage());
                        loadingSpinner.remove("loadJobData");
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Ends the ticker, which would otherwise repost itself for good.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initUpdateTime() {
        // Re-posts itself every second until the screen is destroyed. Counting resumes as soon as
        // taskIsExecuting becomes true.
        handler.postDelayed(new Runnable() {
            public void run() {
                // The timer value moves only while the job is executing, but the runnable is
                // rescheduled either way.
                if (taskIsExecuting) updateExecutionTime();
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    private void updateExecutionTime() {
        // Pre-increment: 59 becomes 60 before it is shown. taskIsExecuting turns true only in
        // init, which sets executionTime in the same pass.
        ViewUtils.setText(this, R.id.tvJobExecutionTimeValue,
                StringUtils.secondsToTime(++executionTime));
    }

    private void init() {
        String jobName = getResources().getString(R.string.job);
        ViewUtils.setText(this, R.id.tvJobValue, jobName + ": " + jobData.get("jobTypeCode"));
        ViewUtils.setText(this, R.id.tvDocumentNoValue, jobData.get("documentNo"));
        ViewUtils.setText(this, R.id.tvDescriptionValue, jobData.get("description"));
        // plannedStart arrives as Double epoch milliseconds and is formatted with seconds. A
        // missing value shows as empty text.
        ViewUtils.setText(this, R.id.tvPlannedStartValue, ValidatorUtils.isNotNull(jobData.get("plannedStart")) ?
                DateUtils.format(new Date(((Double) jobData.get("plannedStart")).longValue()), "yyyy-MM-dd HH:mm:ss") :
                "");
        ViewUtils.setText(this, R.id.tvProjectValue, jobData.get("projectCode"));
        ViewUtils.setText(this, R.id.tvStatusValue, jobData.get("statusCode"));
        // Shows "-" when the status is null or not one of the four handled values.
        String jobStatusValue = "-";
        if (jobData.get("status") != null) {
            switch ((String) jobData.get("status")) {
                case "NEW":
                    jobStatusValue = getString(R.string.jobStatus_NEW);
                    break;
                case "EXECUTING":
                    jobStatusValue = getString(R.string.jobStatus_EXECUTING);
                    break;
                case "POSTPONED":
                    jobStatusValue = getString(R.string.jobStatus_POSTPONED);
                    break;
                case "FINISHED":
                    jobStatusValue = getString(R.string.jobStatus_FINISHED);
                    break;
            }
        }
        ViewUtils.setText(this, R.id.tvJobStatusValue, jobStatusValue);
        taskIsExecuting = jobData.get("status") != null && jobData.get("status").equals("EXECUTING");
        // Stored execution time plus the seconds since the last status update, counted only while
        // executing. For example, 3600 stored and 125 elapsed gives 3725. For any other status the
        // stored value is shown as it is.
        ViewUtils.setText(this, R.id.tvJobExecutionTimeValue,
                StringUtils.secondsToTime(executionTime = ((Double) jobData.get("executionTime")).longValue() + (taskIsExecuting ? ((Double) jobData.get("secondsFromLastStatusUpdate")).longValue() : 0)));
        TextView tvExecutionTimeValue = findViewById(R.id.tvJobExecutionTimeValue);
        // The timer text is black while the job is executing and gray otherwise.
        ViewUtils.setTextColor(tvExecutionTimeValue, taskIsExecuting ? Color.BLACK : getResources().getColor(R.color.colorGray));

        // Opens the change dialog once the views are filled. Because init runs on every reload,
        // this repeats until the flag is cleared.
        if (showChangeStatusDialogAtStart)
            onChangeStatusButtonClick(findViewById(R.id.jobChangeStatusButton));
    }

    public void onChangeStatusButtonClick(View view) {
        String jobStatusCode = (String) jobData.get("statusCode");
        List<Map> validStatusesData = ListUtils.findAll(jobStatusesData, status
                -> !Objects.equals(status.get("code"), jobStatusCode));
        if (validStatusesData.size() > 0) {
            List<String> validStatuses = new ArrayList<>();
            for (Map status : validStatusesData) {
                validStatuses.add((String) status.get("code"));
            }

            MessageUtils.showListDialog(this, getResources().getString(R.string.select_workflow_step),
                    ListUtils.toString(validStatuses), (dialog, which) -> {
                        Map jobStatusData = validStatusesData.get(which);
                        dialog.dismiss();
                        // The choice goes to checkWorkTime, which decides whether the duration
                        // dialog is shown first.
                        checkWorkTime(jobStatusData);
                    });
        } else {
            MessageUtils.showMessageDialog(this, getString(R.string.error_no_available_job_statuses));
        }
    }

    private void changeStatus(Map jobStatusData, BigDecimal duration) {
        loadingSpinner.add("changeStatus");
        // JSON ids arrive as Double and are truncated to a long.
        Long jobStatusId = ((Double) jobStatusData.get("id")).longValue();
        JobCommand.changeStatus(this.jobId, jobStatusId, ApplicationUtils.getEmployee().id, duration,
                new RequestResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        loadingSpinner.remove("changeStatus");
                        // A closed target status ends this screen. Any other status reloads the
                        // job and its status lists.
                        if ((Boolean) jobStatusData.get("closed"))
                            finish();
                        else {
                            loadJobData();
                            // Cleared so that the reload's init does not reopen the dialog.
                            showChangeStatusDialogAtStart = false;
                        }
                    }

                    @Override
                    public void onResponseError(Exception e) {
                        loadingSpinner.remove("changeStatus");
                        MessageUtils.showMessageDialog(JobActivity.this, e.getMessage());
                    }
                }
        );
    }

    private void showDurationDialog(Map jobStatusData, BigDecimal durationHint) {
        View view = ApplicationUtils.inflateView(R.layout.job_duration_dialog);
        AlertDialog durationDialog = MessageUtils.createCustomDialog(
                this, getResources().getString(R.string.spent_time_registration), view);
        // Back and outside touches cannot close the dialog. Only the confirm and cancel buttons
        // close it.
        durationDialog.setCancelable(false);
        durationDialog.setCanceledOnTouchOutside(false);

        // The label reads "[documentNo] description". A null description leaves just the bracketed
        // number.
        ViewUtils.setText(view, R.id.tvJobLabel, "[" + jobData.get("documentNo") + "] " +
                (ValidatorUtils.isNotNull(jobData.get("description")) ? jobData.get("description") : ""));
        EditText durationValue = view.findViewById(R.id.etDuration);
        Button hintButton = view.findViewById(R.id.hintButton);
        Button confirmButton = view.findViewById(R.id.confirmDurationButton);

        // The server's hours appear as the hint, and the hint button copies them into the field.
        // Without a hint, the button is hidden.
        if (ValidatorUtils.isNotNull(durationHint)) {
            durationValue.setHint(durationHint.toString());

            if (ValidatorUtils.isTrue(hintButton))
                hintButton.setOnClickListener(view1 -> durationValue.setText(durationHint.toString()));

            if (ValidatorUtils.isTrue(durationValue))
                durationValue.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The hint button is enabled only while the field is empty, so typed text
                        // is not overwritten by it.
                        hintButton.setEnabled(s.length() == 0);
                    }

                    public void afterTextChanged(Editable s) {
                    }
                });
        } else
            hintButton.setVisibility(View.GONE);

        if (ValidatorUtils.isTrue(confirmButton))
            confirmButton.setOnClickListener(view1 -> {
                String time = durationValue.getText().toString();
                BigDecimal duration;
                // Empty input sends a null duration. A decimal comma is read as a point. Text that
                // is not a decimal number is refused with a message, and the dialog stays open.
                if (time.length() > 0 && !time.matches("\\d+[.,]?\\d*|[.,]\\d+")) {
                    MessageUtils.showMessageDialog(this, getString(R.string.error_duration_not_a_number, time));
                    return;
                }
                // After the format check, "1,25" becomes 1.25 and ".5" becomes 0.5.
                if (time.length() > 0)
                    duration = new BigDecimal(time.replace(',', '.'));
                else
                    duration = null;
                changeStatus(jobStatusData, duration);
                // The dialog closes as soon as the change is sent. A failure appears later as a
                // separate message.
                durationDialog.dismiss();
            });

        Button cancelButton = view.findViewById(R.id.cancelButton);
        if (ValidatorUtils.isTrue(cancelButton))
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Closes the dialog without changing the status.
                    durationDialog.dismiss();
                }
            });

        durationDialog.show();
    }

    private void checkWorkTime(Map jobStatusData) {
        loadingSpinner.add("statusDuration");
        JobQuery.getDurationSinceLastStatusChangeInHours(jobId, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                // The hours arrive as a Double. BigDecimal.valueOf uses its decimal string, so 1.5
                // becomes 1.5.
                BigDecimal duration = BigDecimal.valueOf(((Double) DataUtils.jsonToMap(response).get("result")));

                // This key is removed before changeStatus adds its own "changeStatus" key.
                loadingSpinner.remove("statusDuration");

                // The spent-time dialog opens only when the current status's
                // automaticallyCrateJobEntry equals 30. Otherwise, and when the current status is
                // unknown, the server duration is sent unchanged.
                boolean checkForSpentTime = ValidatorUtils.isNotNull(currentStatusData) && ValidatorUtils.isNotNull(currentStatusData.get("automaticallyCrateJobEntry")) &&
                        ((Double) currentStatusData.get("automaticallyCrateJobEntry")) == 30;

                if (checkForSpentTime)
                    showDurationDialog(jobStatusData, duration);
                else
                    changeStatus(jobStatusData, duration);
            }

            @Override
            public void onResponseError(Exception e) {
                loadingSpinner.remove("statusDuration");
                MessageUtils.showMessageDialog(JobActivity.this, e.getMessage());
            }
        });
    }
}
