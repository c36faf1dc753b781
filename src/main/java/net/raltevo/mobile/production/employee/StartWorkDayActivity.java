/*
 * Shows the employee a greeting before the work day begins and lets them start the day or go to
 * the login screen. onCreate goes full screen, keeps the screen on and requests the planned work
 * time. A reply that passes the JSON check fills the greeting, today's date and the time to work.
 * Starting the day posts through EmployeeWorkDayStatusAction and opens the main screen when that
 * succeeds.
 */
package net.raltevo.mobile.production.employee;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;
import java.util.Map;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.DateUtils;
import net.raltevo.mobile.data.StringUtils;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.GlobalData;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.login.EmployeeQuery;
import net.raltevo.mobile.login.LoginActivity;
import net.raltevo.mobile.production.MainActivity;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;
import net.raltevo.mobile.ui.ViewUtils;

public class StartWorkDayActivity extends AppCompatActivity {

    /**
     * Planned work time taken from the reply's "result". It is null until that reply arrives,
     * which is why initData runs only from the response callback.
     */
    Long workTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_work_day);

        Utils.makeFullScreen(this);
        ApplicationUtils.setKeepScreenOn(this, true);
        loadData();
    }

    /**
     * Left empty, so the back key does nothing here. The screen is left only through the start or
     * logout buttons.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    private void loadData() {
        EmployeeQuery.getPlannedWorkTime(
                new RequestResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        // A reply that fails the JSON check is dropped: no text is filled in and
                        // no message appears.
                        if (ValidatorUtils.isJsonValid(response)) {
                            Map data = DataUtils.jsonToMap(response);
                            // jsonToMap gives JSON numbers back as Double, so the value is cast
                            // and then truncated. For example, 480.0 becomes 480.
                            workTime = ((Double) data.get("result")).longValue();
                            initData();
                        }
                    }

                    @Override
                    public void onResponseError(Exception e) {
                        MessageUtils.showMessageDialog(StartWorkDayActivity.this, e.getMessage());
                    }
                });
    }

    private void initData() {
        ViewUtils.setText(this, R.id.tvMainText, getString(R.string.hello_user, ApplicationUtils.getUserFullName()));
        ViewUtils.setText(this, R.id.tvTodaysDate, getString(R.string.todays_date, DateUtils.format(new Date(), "yyyy-MM-dd")));
        // The value is passed to StringUtils.minutesToTime, so workTime is treated as minutes.
        ViewUtils.setText(this, R.id.tvTimeToWorkValue, getString(R.string.time_to_work, StringUtils.minutesToTime(workTime)));
    }

    public void startWorkButtonClick(View view) {
        // Disabling first stops a second tap from sending another start while one is still
        // pending. Both callbacks enable the buttons again.
        disableButtons();
        EmployeeWorkDayStatusAction.startWorkDay(new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                // The main screen is started without finish, so this screen stays in the back
                // stack beneath it.
                redirectToMain();
                enableButtons();
            }

            @Override
            public void onResponseError(Exception e) {
                MessageUtils.showMessageDialog(StartWorkDayActivity.this, e.getMessage());
                enableButtons();
            }
        });
    }

    public void logoutButtonClick(View view) {
        logout();
        redirectToLogin();
    }

    /**
     * Copies the "language" shared preference into GlobalData.userLanguageCode and then calls
     * updateLanguage. Nothing else is reset here.
     */
    private void logout() {
        GlobalData.userLanguageCode = (String) ApplicationUtils.getSharedPreferences().get("language");
        ApplicationUtils.updateLanguage();
    }

    private void redirectToMain() {
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        startActivity(mainActivityIntent);
    }

    private void redirectToLogin() {
        // Both buttons stay disabled while the login screen is being started.
        disableButtons();
        ApplicationUtils.startClearedActivity(LoginActivity.class);
    }

    private void disableButtons() {
        setEnabledToButtons(false);
    }

    private void enableButtons() {
        setEnabledToButtons(true);
    }

    private void setEnabledToButtons(Boolean enableFlag) {
        findViewById(R.id.startWorkButton).setEnabled(enableFlag);
        findViewById(R.id.logout).setEnabled(enableFlag);
    }
}
