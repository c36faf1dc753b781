/*
 * Runs the login screen, where a QR scan supplies either the username to log in with or, after a
 * swipe on the logo, new backend, work center and machine center settings. qrRequestId is set just
 * before each scan, and onActivityResult uses it to send the scanned text to login or to
 * updateSettings. A successful login stores the user, reloads machine center, work center and
 * quality data, then asks the backend whether the employee is already working and opens the main
 * screen or the start-of-work screen. Startup and each settings change also check for a different
 * app version and offer to download and install it. The login button is disabled when a login scan
 * starts and re-enabled by the cancel and request callbacks.
 */
package net.raltevo.mobile.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.Map;
import java.util.Objects;

import net.raltevo.mobile.app.CustomExceptionHandler;
import net.raltevo.mobile.app.OnSwipeTouchListener;
import net.raltevo.mobile.app.SystemLogAction;
import net.raltevo.mobile.app.UpdateUtils;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.LogUtils;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.ViewLogActivity;
import net.raltevo.mobile.data.request.GlobalData;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.net.gkt.scanner.QRCodeScannerIntegrator;
import net.raltevo.mobile.production.MainActivity;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;
import net.raltevo.mobile.production.employee.StartWorkDayActivity;
import net.raltevo.mobile.settings.SettingsActivity;

public class LoginActivity extends AppCompatActivity {

    TextView tvProgramVersion;
    /**
     * LOGIN_ID and QR_SETTINGS_ID are the two values qrRequestId is set to, marking which flow
     * started the current scan.
     */
    String LOGIN_ID = "login";
    String QR_SETTINGS_ID = "qrSettings";
    /**
     * Set right before each scan and read in onActivityResult; while still null, before any scan,
     * a result is treated as a login because only QR_SETTINGS_ID selects the settings path.
     */
    String qrRequestId;
    /**
     * Built during field initialisation with this activity and the main layout id; login and
     * checkIfWorkStarted add a key such as login or isWorkStarted when their request starts and
     * remove it when that request ends.
     */
    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ApplicationUtils.clearLoginRedirectFlag();
        ApplicationUtils.setLayoutInflater(getLayoutInflater());
        tvProgramVersion = findViewById(R.id.tvProgramVersion);
        tvProgramVersion.setText(ApplicationUtils.version);
        Utils.makeFullScreen(this);
        ApplicationUtils.checkSystemPermissions(this);
        ApplicationUtils.setKeepScreenOn(this, true);
        // The handler is installed only when the current default is not already a
        // CustomExceptionHandler, so recreating this activity does not replace it with a new
        // instance each time.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        }
        init();
        // Checked after init, so the update check has already been started by the time this dialog
        // is shown.
        if (ApplicationUtils.consumeSessionExpiredFlag()) {
            MessageUtils.showMessageDialog(this, getString(R.string.session_expired));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on every resume, so a change to the lock_wifi preference made while away from
        // this screen takes effect on return.
        setWifiLock();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        // An unknown item id matches no case and still returns true, marking the item as handled.
        switch (id) {
            case R.id.action_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.action_view_logs:
                redirectToLogFileView();
                break;
            case R.id.action_checkForUpdates:
                checkForUpdates();
                break;
            case R.id.action_view_deviceId:
                showDeviceId();
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that do not come from a scanner request,
        // and those are passed on to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            // Null contents means the scan was cancelled, so the button is re-enabled and nothing
            // else happens.
            if (result.getContents() == null) {
                enableButtons();
            } else {
                String resultData = result.getContents();
                // Objects.equals is used because qrRequestId may still be null.
                if (Objects.equals(this.qrRequestId, this.QR_SETTINGS_ID)) {
                    this.updateSettings(resultData);
                } else {
                    this.login(resultData);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void redirectToLogFileView() {
        Intent intent = new Intent(this, ViewLogActivity.class);
        startActivity(intent);
    }

    private void showDeviceId() {
        String deviceId = ApplicationUtils.getAndroidId();
        MessageUtils.showMessageDialog(this, getString(R.string.your_device_id_is, deviceId), (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });
    }

    /**
     * The lock is set or released to match lock_wifi (default false), and the indicator then
     * follows isWifiLocked rather than the preference, so it reflects the state ApplicationUtils
     * reports after the call.
     */
    private void setWifiLock() {
        boolean wifiLockEnabled = ApplicationUtils.getDefaultSharedPreferences().getBoolean("lock_wifi", false);
        if (wifiLockEnabled) {
            ApplicationUtils.callWifiLock();
        } else {
            ApplicationUtils.callWifiUnlock();
        }
        if (ApplicationUtils.isWifiLocked()) {
            findViewById(R.id.hlWifiLock).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.hlWifiLock).setVisibility(View.GONE);
        }
    }

    private void init() {
        // Swiping left or right on the logo both start a settings scan; unlike the login button,
        // no button is disabled first.
        findViewById(R.id.gkt_logo).setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                qrRequestId = QR_SETTINGS_ID;
                scanQR();

            }

            @Override
            public void onSwipeRight() {
                qrRequestId = QR_SETTINGS_ID;
                scanQR();
            }
        });
        // Runs on every creation of the screen; its callbacks are also what re-enable the login
        // button after startup.
        checkForUpdates();
    }

    public void updateSettings(String data) {
        SharedPreferences sharedPreferences = ApplicationUtils.getDefaultSharedPreferences();
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        // Expects exactly three semicolon-separated parts, backend URL, work center and machine
        // center, e.g. url;WC1;MC1. Since split drops trailing empty strings, url;WC1; gives two
        // parts and, like url;WC1;MC1;X with four, shows the bad-QR toast and leaves the saved
        // settings unchanged.
        String[] splitArr = data.split(";");
        if (ValidatorUtils.isTrue(splitArr) && splitArr.length == 3) {
            String backend = splitArr[0];
            String workCenter = splitArr[1];
            String machineCenter = splitArr[2];
            prefEditor.putString("backend_url_preference", backend);
            prefEditor.putString("work_center_preference", workCenter);
            prefEditor.putString("machine_center_preference", machineCenter);
            // The global machine center code is updated at once, so it matches the new preference
            // before the next login.
            GlobalData.currentMachineCenterCode = machineCenter;
            // Committed synchronously, so the new values are saved before the update check below
            // starts.
            prefEditor.commit();
            this.checkForUpdates();
            Toast.makeText(this, getString(R.string.settings_updated), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.bad_qr_code), Toast.LENGTH_SHORT).show();
        }
    }

    public void checkForUpdates() {
        UpdateUtils.checkForUpdate(new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                // Only a valid JSON object is read; an array or an invalid body skips the version
                // check, and the button is re-enabled either way.
                if (ValidatorUtils.isJsonValid(response) && response.startsWith("{")) {
                    Map serverResponse = DataUtils.jsonToMap(response);
                    Map result = DataUtils.get(serverResponse, "result");
                    String currentVersion = ApplicationUtils.version;
                    String newVersion = DataUtils.get(result, "version");
                    if (ValidatorUtils.isTrue(newVersion)) {
                        // Any difference from the running version triggers the prompt, older or
                        // newer, because this is plain string equality; for example 1.2 against
                        // 1.2.0 counts as different.
                        if (!Objects.equals(newVersion, currentVersion)) {
                            askToUpdate();
                        }
                    }
                }
                enableButtons();
            }

            @Override
            public void onResponseError(Exception ex) {
                MessageUtils.showMessageDialog(LoginActivity.this, ex.getMessage());
                enableButtons();
            }
        });
    }

    public void askToUpdate() {
        // The download starts only from the dialog's click listener, after which the dialog is
        // dismissed.
        MessageUtils.showMessageDialog(this, getString(R.string.new_update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateApp();
                dialog.dismiss();
            }
        });
    }

    public void updateApp() {
        ProgressDialog loadingDialog = MessageUtils.showLoadingDialog(this, getString(R.string.downloading));
        // The package is saved as update.apk in the app's cache directory.
        File toFile = new File(this.getCacheDir(), "update.apk");
        UpdateUtils.downloadUpdate(toFile, new UpdateUtils.UpdateDownloadListener() {

            @Override
            public void onDownloaded(File apkFile) {
                // Both download callbacks post their work to the UI thread, so installing and
                // dismissing the progress dialog also work when the download reports from another
                // thread.
                runOnUiThread(() -> {
                    UpdateUtils.installApk(LoginActivity.this.getApplicationContext(), apkFile);
                    loadingDialog.dismiss();
                });
            }

            @Override
            public void onError(Exception ex) {
                runOnUiThread(() -> {
                    MessageUtils.showMessageDialog(LoginActivity.this, ex.getMessage());
                    loadingDialog.dismiss();
                });
            }
        });
    }

    public void loginButtonClick(View view) {
        // The button is disabled before the scan so a second tap cannot start another one; a
        // cancelled scan or the end of the login requests re-enables it.
        disableButtons();
        this.qrRequestId = LOGIN_ID;
        scanQR();
    }

    public void login(String username) {
        // Read before the request is sent, so the setting in effect when login started decides
        // whether logs are uploaded.
        boolean uploadLogOnLogin = ApplicationUtils.getDefaultSharedPreferences().getBoolean("upload_log", false);
        this.loadingSpinner.add("login");
        LoginAction.login(username, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                if (ValidatorUtils.isJsonValid(response)) {
                    Map serverResponse = DataUtils.jsonToObject(response, Map.class);
                    // A missing or non-success status only re-enables the button and drops the
                    // spinner key, with no message to the user.
                    if (serverResponse == null || !"success".equals(serverResponse.get("status"))) {
                        enableButtons();
                        loadingSpinner.remove("login");
                        return;
                    }
                    LoginAction.onSuccessfulLogin((Map)serverResponse.get("result"));
                    // Both global codes are emptied before the reload calls below fill them again
                    // from the saved preferences.
                    GlobalData.currentMachineCenterCode = "";
                    GlobalData.currentWorkCenterCode = "";
                    String resultMessage;
                    // A non-empty message from each of the three reload calls is shown in its own
                    // dialog and the login goes on either way; a null return would throw at the
                    // equals check.
                    resultMessage = ApplicationUtils.updateMachineCenterGlobalData((String) ApplicationUtils.getSharedPreferences().get("machineCenter"));
                    if (!resultMessage.equals("")) {
                        MessageUtils.showMessageDialog(LoginActivity.this, resultMessage);
                    }
                    resultMessage = ApplicationUtils.updateWorkCenterGlobalData((String) ApplicationUtils.getSharedPreferences().get("workCenter"));
                    if (!resultMessage.equals("")) {
                        MessageUtils.showMessageDialog(LoginActivity.this, resultMessage);
                    }
                    resultMessage = ApplicationUtils.getQualitySetup();
                    if (!resultMessage.equals("")) {
                        MessageUtils.showMessageDialog(LoginActivity.this, resultMessage);
                    }
                    if (uploadLogOnLogin) {
                        LogUtils.uploadLogFiles();
                    }
                    // The login spinner key is removed only after checkIfWorkStarted has added its
                    // own key, so the loading bar keeps at least one key between the two requests.
                    checkIfWorkStarted();
                    loadingSpinner.remove("login");
                } else {
                    enableButtons();
                    loadingSpinner.remove("login");
                }
            }

            @Override
            public void onResponseError(Exception ex) {
                MessageUtils.showMessageDialog(LoginActivity.this, ex.getMessage());
                enableButtons();
                loadingSpinner.remove("login");
            }
        });
    }

    public void checkIfWorkStarted() {
        SecUser secUser = ApplicationUtils.getSecUser();
        // The id comes from the login reply via onSuccessfulLogin; without it an error dialog is
        // shown instead of the work-status request.
        if (ValidatorUtils.isNotNull(secUser.id)) {
            this.loadingSpinner.add("isWorkStarted");
            EmployeeQuery.isWorking(new RequestResponseListener() {

                @Override
                public void onResponse(String data) {
                    if (ValidatorUtils.isJsonValid(data)) {
                        Map resultMap = DataUtils.jsonToMap(data);
                        Map result = (Map) resultMap.get("result");
                        // isWorking must be present in the result, otherwise unboxing the null
                        // value throws.
                        boolean isWorking = (Boolean) result.get("isWorking");
                        if (isWorking) {
                            redirectToMain();
                        } else {
                            redirectToStartWork();
                        }
                    } else {
                        // A reply that is not valid JSON counts as not working and leads to the
                        // start-of-work screen.
                        redirectToStartWork();
                    }
                    // The button is re-enabled after the next screen has been started, so it can
                    // be used again if the user returns here.
                    enableButtons();
                    loadingSpinner.remove("isWorkStarted");
                }

                @Override
                public void onResponseError(Exception ex) {
                    MessageUtils.showMessageDialog(LoginActivity.this, ex.getMessage());
                    enableButtons();
                    loadingSpinner.remove("isWorkStarted");
                }
            });
        } else {
            MessageUtils.showMessageDialog(this, getString(R.string.error_user_not_found));
            enableButtons();
        }
    }

    public void enableButtons() {
        this.findViewById(R.id.loginButton).setEnabled(true);
    }

    public void disableButtons() {
        this.findViewById(R.id.loginButton).setEnabled(false);
    }

    public void exitButtonClick(View view) {
        // The logout listener ignores its result, and the wifi unlock and finish run right after
        // the call is made.
        LoginAction.logout(new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
            }

            @Override
            public void onResponseError(Exception ex) {
            }
        });
        ApplicationUtils.callWifiUnlock();
        this.finish();
    }

    private void redirectToMain() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        this.startActivity(mainIntent);
    }

    private void redirectToStartWork() {
        Intent startWorkIntent = new Intent(this, StartWorkDayActivity.class);
        this.startActivity(startWorkIntent);
    }

    private void scanQR() {
        try {
            // If the scanner cannot be started, the exception is only logged and onActivityResult
            // is not reached for this attempt.
            QRCodeScannerIntegrator integrator = new QRCodeScannerIntegrator(this);
            integrator.initiateScan();
        } catch (Exception ex) {
            SystemLogAction.logError(ex);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The activity is built on the context returned by ApplicationUtils.setLanguage, so its
        // resources are resolved for that language.
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

}
