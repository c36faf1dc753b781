/*
 * Holds process-wide app state in an Application subclass: static context, signed-in user, session
 * cookie, Wi-Fi lock, login and session flags, and one shared Volley request queue.
 * attachBaseContext runs first and applies the user's language. onCreate then stores the static
 * context and instance that most static helpers depend on. Preference values flow through
 * getSharedPreferences into getHeaders and getDefaultMetaData. The session id stored by
 * checkSessionCookie is sent back by addSessionCookie as a Cookie header. The update*GlobalData
 * methods and getQualitySetup fire backend queries whose listeners fill GlobalData.
 */
package net.raltevo.mobile.data;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.raltevo.mobile.common.Language;
import net.raltevo.mobile.data.request.GlobalData;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;
import net.raltevo.mobile.login.Employee;
import net.raltevo.mobile.login.LoginActivity;
import net.raltevo.mobile.login.SecUser;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.andon.AndonAction;
import net.raltevo.mobile.production.andon.AndonGroup;
import net.raltevo.mobile.production.capacity.PostponeReason;
import net.raltevo.mobile.production.capacity.PostponeReasonQuery;
import net.raltevo.mobile.production.capacity.StopReasonGroup;
import net.raltevo.mobile.production.capacity.StopReasonGroupQuery;
import net.raltevo.mobile.production.machinecenter.MachineCenterQuery;
import net.raltevo.mobile.production.quality.QualityCheckReportQuery;
import net.raltevo.mobile.production.quality.QualitySetup;
import net.raltevo.mobile.production.workcenter.WorkCenter;
import net.raltevo.mobile.production.workcenter.WorkCenterQuery;

public class ApplicationUtils extends Application {

    private static final String TAG = ApplicationUtils.class.getSimpleName();

    /**
     * Application context assigned in onCreate; getAppContext, getAndroidId, hasFeature and
     * startClearedActivity(Intent) all read it, so they cannot work before onCreate has run.
     */
    private static Context context;
    /**
     * Set only through setLayoutInflater, so inflateView needs that call first.
     */
    private static LayoutInflater layoutInflater;

    /**
     * Package version name read in onCreate; stays null if the package lookup throws. It is sent
     * as appVersion in metadata and APP_VERSION in device info.
     */
    public static String version;
    public static String FILE_PROVIDER_AUTHORITY = "net.raltevo.mobile.production.fileprovider";
    /**
     * Keeps redirectToLogin from starting LoginActivity twice; stays true until
     * clearLoginRedirectFlag resets it.
     */
    private static boolean redirectingToLogin = false;
    /**
     * Set by flagSessionExpired and reset on read by consumeSessionExpiredFlag.
     */
    private static boolean sessionExpired = false;

    public static WifiManager.WifiLock wifiLock = null;

    /**
     * Default shared preferences, assigned in onCreate; checkSessionCookie writes the session id
     * here and addSessionCookie reads it back, so both need onCreate to have run.
     */
    private SharedPreferences _preferences;

    private static final String SET_COOKIE_KEY = "Set-Cookie";

    private static final String COOKIE_KEY = "Cookie";
    private static final String SESSION_COOKIE = "JSESSIONID";

    private static ApplicationUtils mInstance;
    /**
     * Task list filter kept in memory on this instance only; saveMachineCenterTaskListFilter and
     * removeSavedMachineCenterTaskListFilter just set these two fields.
     */
    private String machineCenterTaskListFilterType;
    private String machineCenterTaskListFilterValue;

    private static SecUser secUser;

    /**
     * Created lazily by getRequestQueue on first use, then reused for every request.
     */
    private RequestQueue _requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the preference lookup below, because getDefaultSharedPreferences
        // resolves preferences through this static context.
        context = getApplicationContext();

        _preferences = getDefaultSharedPreferences();

        mInstance = this;

        // The WebView cookie store accepts cookies; setCookie, removeCookie and removeCookies all
        // act on this same store.
        CookieManager.getInstance().setAcceptCookie(true);

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static ApplicationUtils get() {
        return mInstance;
    }

    public static Context getAppContext() {
        return context;
    }

    public static LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    public static void setLayoutInflater(LayoutInflater li) {
        layoutInflater = li;
    }

    public static SharedPreferences getDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext());
    }

    public String getMachineCenterTaskListFilterType() {
        return machineCenterTaskListFilterType;
    }

    public void setMachineCenterTaskListFilterType(String filteredBy) {
        this.machineCenterTaskListFilterType = filteredBy;
    }

    public String getMachineCenterTaskListFilterValue() {
        return machineCenterTaskListFilterValue;
    }

    public void setMachineCenterTaskListFilterValue(String filterValue) {
        this.machineCenterTaskListFilterValue = filterValue;
    }

    /**
     * Clears both filter fields by saving null for the type and the value.
     */
    public void removeSavedMachineCenterTaskListFilter() {
        saveMachineCenterTaskListFilter(null, null);
    }

    public void saveMachineCenterTaskListFilter(String filteredBy, String filterValue) {
        setMachineCenterTaskListFilterType(filteredBy);
        setMachineCenterTaskListFilterValue(filterValue);
    }

    /**
     * Starts from a new map built by getSharedPreferences and adds request options, app version
     * and device id, so each caller gets its own mutable map.
     */
    public static Map<String, Object> getDefaultMetaData() {
        Map<String, Object> map = getSharedPreferences();
        map.put("dataLevelLimit", 3);
        map.put("resultIncludeTransients", false);

        map.put("appVersion", version);
        map.put("deviceId", getAndroidId());

        return map;
    }

    /**
     * Each key is read with a fallback: missing preferences give "" for text, false for flags,
     * "lt" for language, "30" for update interval and "camera" for scanner mode, while
     * mainMenuItems can be null. The search type default comes from a string resource, so the
     * static context must be set.
     */
    public static Map<String, Object> getSharedPreferences() {
        Map<String, Object> map = new HashMap();

        SharedPreferences sp = getDefaultSharedPreferences();

        map.put("workCenter", sp.getString("work_center_preference", ""));
        map.put("machineCenter", sp.getString("machine_center_preference", ""));
        map.put("camera", sp.getString("camera_list_preference", ""));
        map.put("username", sp.getString("username", ""));
        map.put("language", sp.getString("language_preference", "lt"));
        map.put("updateInterval", sp.getString("update_interval", "30"));
        map.put("mainMenuItems", sp.getStringSet("main_menu_items", null));
        map.put("lock_wifi", sp.getBoolean("lock_wifi", false));
        map.put("show_progress_bubble", sp.getBoolean("show_progress_bubble", false));
        map.put("back_to_filtered_task_list", sp.getBoolean("back_to_filtered_task_list", false));
        map.put("backendUrl", sp.getString("backend_url_preference", ""));
        map.put("regex", sp.getString("regex_preference", ""));
        map.put("mcTaskSearchType", sp.getString("mc_task_search_type_preference", context.getString(R.string.mc_task_search_type_universal)));
        map.put("scannerInputMode", sp.getString("scanner_input_mode", "camera"));

        return map;
    }

    /**
     * Packs the Build fields into one newline-separated text under DEVICE, next to the numeric SDK
     * level and the app version.
     */
    public static Map getAndroidInfoMap() {
        String device = ("MANUFACTURER: " + android.os.Build.MANUFACTURER + "\n") +
                "BRAND: " + android.os.Build.BRAND + "\n" +
                "MODEL: " + android.os.Build.MODEL + "\n" +
                "PRODUCT: " + android.os.Build.PRODUCT + "\n" +
                "CODENAME: " + android.os.Build.VERSION.CODENAME + "\n" +
                "INCREMENTAL: " + android.os.Build.VERSION.INCREMENTAL + "\n" +
                "RELEASE: " + android.os.Build.VERSION.RELEASE;

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("SDK_INT", Build.VERSION.SDK_INT);
        dataMap.put("DEVICE", device);
        dataMap.put("APP_VERSION", version);
        return dataMap;
    }

    public static SecUser getSecUser() {
        return secUser;
    }

    public static Employee getEmployee() {
        return secUser != null ? secUser.employee : null;
    }

    public static Long getMachineCenterId() {
        return getEmployee() != null ? getEmployee().machineCenterId : null;
    }

    /**
     * secUser must not be null, because its language is read first. A language code among the five
     * listed is used as is; any other code, or no language, falls back to the stored language
     * preference (default "lt"). Example: code "fr" with preference "de" gives "de".
     */
    public static void setSecUser(SecUser secUser) {
        Language language = secUser.language;

        String languageCodeFromPreferences = (String) getSharedPreferences().get("language");
        if (ValidatorUtils.isNotNull(language)) {
            List<String> validLanguageCodes = Arrays.asList("en", "lt", "ru", "pl", "de");
            String languageCode = language.code;
            GlobalData.userLanguageCode = validLanguageCodes.contains(languageCode) ? languageCode : languageCodeFromPreferences;
        } else {
            GlobalData.userLanguageCode = languageCodeFromPreferences;
        }

        ApplicationUtils.secUser = secUser;
    }

    /**
     * Requests postpone reasons and the QR code modification regex only when the code differs from
     * GlobalData.currentMachineCenterCode; an unchanged code returns "" with no request. The
     * cached code is updated only in the postpone reason response, so after an error the next call
     * with the same code asks again.
     */
    public static String updateMachineCenterGlobalData(String machineCenterCode) {
        String currentMachineCenterCode = "";
        // A one-element array, because the anonymous listeners can only capture effectively final
        // locals; they write error text into its slot, and the method returns whatever the slot
        // holds at the moment it returns.
        final String[] errorMessage = {""};

        if (ValidatorUtils.isNotNull(GlobalData.currentMachineCenterCode)) {
            currentMachineCenterCode = GlobalData.currentMachineCenterCode;
        }

        if (!currentMachineCenterCode.equals(machineCenterCode)) {

            PostponeReasonQuery.getActivePostponeReasons(machineCenterCode, new RequestResponseListener() {
                @Override
                public void onResponse(String result) {
                    Map<String, Object> resultMap = DataUtils.jsonToMap(result);
                    GlobalData.postponeReasonList = DataUtils.mapToObjects((List<Map>) resultMap.get("result"), PostponeReason.class);
                    GlobalData.currentMachineCenterCode = machineCenterCode;
                }

                @Override
                public void onResponseError(Exception ex) {
                    errorMessage[0] = ex.getMessage();
                }
            });

            MachineCenterQuery.getQRCodeModificationData(machineCenterCode, new RequestResponseListener() {
                @Override
                public void onResponse(String result) {
                    Map<String, Object> resultMap = DataUtils.jsonToMap(result);
                    // Trimmed before storing, so surrounding whitespace from the backend does not
                    // become part of the pattern.
                    GlobalData.currentQRCodeModificationRegex = ((String) ((Map) resultMap.get("result")).get("regex")).trim();
                }

                @Override
                public void onResponseError(Exception ex) {
                    errorMessage[0] = ex.getMessage();
                }
            });
        }
        return errorMessage[0];
    }

    /**
     * Follows the same pattern as updateMachineCenterGlobalData with three queries: stop reason
     * groups, active andon groups and the work center itself. Only the work center response
     * updates GlobalData.currentWorkCenterCode, so a repeated code is skipped only after that
     * response arrived as valid JSON.
     */
    public static String updateWorkCenterGlobalData(String workCenterCode) {
        String currentWorkCenterCode = "";
        final String[] errorMessage = {""};

        if (ValidatorUtils.isNotNull(GlobalData.currentWorkCenterCode)) {
            currentWorkCenterCode = GlobalData.currentWorkCenterCode;
        }

        if (!currentWorkCenterCode.equals(workCenterCode)) {
            StopReasonGroupQuery.getList(workCenterCode, new RequestResponseListener() {
                @Override
                public void onResponse(String result) {
                    // A response failing isJsonValid is ignored and leaves the previous list in
                    // GlobalData.
                    if (ValidatorUtils.isJsonValid(result)) {
                        Map<String, Object> data = DataUtils.jsonToMap(result);
                        GlobalData.stopReasonGroupList = DataUtils.mapToObjects((List<Map>) data.get("result"), StopReasonGroup.class);
                    }
                }

                @Override
                public void onResponseError(Exception ex) {
                    errorMessage[0] = ex.getMessage();
                }
            });

            // Andon groups are fetched without the work center code, yet only when the work center
            // changes.
            AndonAction.getActiveAndonGroups(new RequestResponseListener() {
                @Override
                public void onResponse(String result) {
                    if (ValidatorUtils.isJsonValid(result)) {
                        Map<String, Object> data = DataUtils.jsonToMap(result);
                        GlobalData.andonGroupList = DataUtils.mapToObjects((List<Map>) data.get("result"), AndonGroup.class);
                    }
                }

                @Override
                public void onResponseError(Exception ex) {
                    errorMessage[0] = ex.getMessage();
                }
            });

            WorkCenterQuery.getWorkCenter(workCenterCode, new RequestResponseListener() {
                @Override
                public void onResponse(String result) {
                    if (ValidatorUtils.isJsonValid(result)) {
                        Map<String, Object> data = DataUtils.jsonToMap(result);
                        WorkCenter workCenter = DataUtils.mapToObject((Map<String, Object>) data.get("result"), WorkCenter.class);
                        GlobalData.currentWorkCenterCode = workCenterCode;
                        GlobalData.currentWorkCenter = workCenter;
                    }
                }

                @Override
                public void onResponseError(Exception ex) {
                    errorMessage[0] = ex.getMessage();
                }
            });
        }
        return errorMessage[0];
    }

    /**
     * Has no cache check, unlike the update methods: each call requests the quality setup again
     * and replaces GlobalData.qualitySetup.
     */
    public static String getQualitySetup() {
        final String[] errorMessage = {""};

        QualityCheckReportQuery.getQualitySetup(new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                GlobalData.qualitySetup = DataUtils.mapToObject((Map<String, Object>) DataUtils.jsonToMap(response).get("result"), QualitySetup.class);
            }

            @Override
            public void onResponseError(Exception e) {
                errorMessage[0] = e.getMessage();
            }
        });

        return errorMessage[0];
    }

    /**
     * Returns "-" when secUser fails ValidatorUtils.isTrue.
     */
    public static String getUserFullName() {
        return ValidatorUtils.isTrue(secUser) ? secUser.fullName : "-";
    }

    public static String getSessionToken() {
        return getDefaultSharedPreferences().getString("sessionToken", "");
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Turns each preference entry into a header with the same key. Values failing
     * ValidatorUtils.isTrue become "", and every value is encoded with UrlUtils.encode. The Cookie
     * header is added last through get(), so the instance from onCreate must exist.
     */
    public static Map<String, String> getHeaders() {
        Map<String, Object> preferences = getSharedPreferences();
        Map<String, String> headers = new HashMap<>();

        for (Map.Entry<String, Object> entry : preferences.entrySet()) {
            String key = entry.getKey();
            Object valueObject = entry.getValue();
            String strVal = "";

            if (ValidatorUtils.isTrue(valueObject)) {
                strVal += valueObject;
            }

            String encodedValue = UrlUtils.encode(strVal);
            headers.put(key, encodedValue);
        }

        get().addSessionCookie(headers);

        return headers;
    }


    public static synchronized ApplicationUtils getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (_requestQueue == null) {
            _requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return _requestQueue;
    }

    /**
     * Uses the given tag, or TAG when the tag fails ValidatorUtils.isTrue. This overload keeps
     * Volley's default retry policy and does not log.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(ValidatorUtils.isTrue(tag) ? tag : TAG);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        // 300000 ms timeout (five minutes), zero retries, backoff multiplier 1.
        req.setRetryPolicy(new DefaultRetryPolicy(300000, 0, 1.0F));
        getRequestQueue().add(req);
        LogUtils.saveToLog("REQUEST ", req.getUrl());
    }

    /**
     * Cancels requests carrying the same tag object given to addToRequestQueue; does nothing when
     * no request was ever queued, since the queue is then not created yet.
     */
    public void cancelPendingRequests(Object tag) {
        if (_requestQueue != null) {
            _requestQueue.cancelAll(tag);
        }
    }

    /**
     * Acts only on a Set-Cookie header whose value begins with JSESSIONID. Example:
     * "JSESSIONID=abc; Path=/" splits on ";" to "JSESSIONID=abc", then on "=" to "abc", which is
     * committed under the JSESSIONID key.
     */
    public final void checkSessionCookie(Map<String, String> headers) {
        Log.d("headers", headers.keySet().toString());
        if (headers.containsKey(SET_COOKIE_KEY)
                && headers.get(SET_COOKIE_KEY).startsWith(SESSION_COOKIE)) {
            String cookie = headers.get(SET_COOKIE_KEY);
            // Read before the new id is committed, so it still holds the previous session id for
            // the comparison below.
            String sessionId = getSessionId();
            if (cookie.length() > 0) {
                String[] splitCookie = cookie.split(";");
                String[] splitSessionId = splitCookie[0].split("=");
                cookie = splitSessionId[1];
                SharedPreferences.Editor prefEditor = _preferences.edit();
                prefEditor.putString(SESSION_COOKIE, cookie);
                prefEditor.commit();

                // A changed session id clears the whole WebView cookie store; the same id leaves
                // it untouched.
                if (!cookie.equals(sessionId)) {
                    removeCookies();
                }
            }
        }
    }

    /**
     * Adds "Cookie: JSESSIONID=<id>" only when an id was stored; an empty stored id adds nothing.
     */
    public final void addSessionCookie(Map<String, String> headers) {
        String sessionId = _preferences.getString(SESSION_COOKIE, "");

        if (sessionId.length() > 0) {
            headers.put(COOKIE_KEY, SESSION_COOKIE + "=" + sessionId);
        }
    }

    public static String getSessionId() {
        return getDefaultSharedPreferences().getString(SESSION_COOKIE, "");
    }

    public static CookieManager getCookieManager() {
        return CookieManager.getInstance();
    }

    /**
     * flush writes the cookie change to persistent storage at once.
     */
    public static void setCookie(String key, String val) {
        CookieManager manager = getCookieManager();

        manager.setCookie(key, val);

        manager.flush();
    }

    public static String getCookie(String key) {
        CookieManager manager = getCookieManager();
        return manager.getCookie(key);
    }

    public static void removeCookie(String key) {
        CookieManager manager = getCookieManager();
        manager.setCookie(key, null);
        manager.flush();
    }

    public static void removeCookies() {
        CookieManager manager = getCookieManager();

        // Passing null means no callback is told when removal finishes.
        manager.removeAllCookies(null);
        manager.flush();
    }

    /**
     * Starts LoginActivity over the task from the application context; later calls are ignored
     * until clearLoginRedirectFlag.
     */
    public static void redirectToLogin() {
        if (redirectingToLogin) return;
        redirectingToLogin = true;
        startClearedActivity(LoginActivity.class);
    }

    public static void clearLoginRedirectFlag() {
        redirectingToLogin = false;
    }

    public static void flagSessionExpired() {
        sessionExpired = true;
    }

    /**
     * Returns the flag and resets it, so only the first caller after flagSessionExpired sees true.
     */
    public static boolean consumeSessionExpiredFlag() {
        boolean expired = sessionExpired;
        sessionExpired = false;
        return expired;
    }

    public static void startClearedActivity(Class activity) {
        Intent intent = new Intent(context, activity);
        startClearedActivity(intent);
    }

    /**
     * NEW_TASK is needed because the static context is the application context, not an Activity;
     * CLEAR_TOP removes activities above an existing instance of the target.
     */
    public static void startClearedActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startClearedActivity(Context fromContext, Class toActivity) {
        Intent intent = new Intent(fromContext, toActivity);
        startClearedActivity(fromContext, intent);
    }

    public static void startClearedActivity(Context fromContext, Class toActivity, Map<String, Object> parameters) {
        Intent intent = new Intent(fromContext, toActivity);
        startClearedActivity(fromContext, intent, parameters);
    }

    public static void startClearedActivity(Context fromContext, Intent intent) {
        startClearedActivity(fromContext, intent, new HashMap<String, Object>());
    }

    /**
     * Starts from the caller's context, so only CLEAR_TOP is added, not NEW_TASK;
     * ActivityUtils.fillExtras copies the parameters into extras, and the two-argument overload
     * passes an empty map.
     */
    public static void startClearedActivity(Context fromContext, Intent intent, Map<String, Object> parameters) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ActivityUtils.fillExtras(intent, parameters);
        fromContext.startActivity(intent);
    }

    //wifi
    public static void callWifiLock() {
        WifiManager wifi = (WifiManager) ApplicationUtils.getInstance().getApplicationContext().getSystemService(WIFI_SERVICE);
        // Releases any earlier lock before the reference is dropped, so a held lock is not left
        // without a reference.
        callWifiUnlock();
        wifiLock = null;
        if (wifi != null) {
            // Each call releases the lock held before and replaces the static reference with a
            // newly acquired lock.
            wifiLock = wifi.createWifiLock("LockWiFi");
            wifiLock.acquire();
        }
    }

    /**
     * Releases only a lock that is held and keeps the reference, so isWifiLocked then returns
     * false.
     */
    public static void callWifiUnlock() {
        WifiManager wifi = (WifiManager) ApplicationUtils.getInstance().getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifi != null && ApplicationUtils.wifiLock != null) {
            if (ApplicationUtils.wifiLock.isHeld()) {
                ApplicationUtils.wifiLock.release();
            }
        }
    }

    public static boolean isWifiLocked() {
        return ValidatorUtils.isNotNull(wifiLock) && wifiLock.isHeld();
    }

    /**
     * Inflates with no parent view, using the inflater from setLayoutInflater.
     */
    public static View inflateView(int resId) {
        return getLayoutInflater().inflate(resId, null);
    }

    public static Context updateLanguage() {
        return setLanguage(GlobalData.userLanguageCode);
    }

    /**
     * Uses the application context; only the returned context carries the new locale.
     */
    public static Context setLanguage(String languageCode) {
        return setLanguage(context, languageCode);
    }

    public static Context setLanguage(Context ctx) {
        return setLanguage(ctx, GlobalData.userLanguageCode);
    }

    /**
     * Sets the JVM default locale as a side effect, then sets the locale and its layout direction
     * on the configuration; only the context returned by createConfigurationContext has resources
     * in that language.
     */
    public static Context setLanguage(Context ctx, String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);

        Configuration config = ctx.getResources().getConfiguration();
        config.setLocale(locale);
        config.setLayoutDirection(locale);

        return ctx.createConfigurationContext(config);
    }

    /**
     * Returns true only when already granted; otherwise it requests the permission with code 1 and
     * returns false, and the answer arrives in the activity's onRequestPermissionsResult.
     */
    public static Boolean checkPermission(Activity activity, String permission) {
        int result = ContextCompat.checkSelfPermission(activity, permission);
        if (result != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 1);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Collects only the permissions not yet granted and requests them in one call with code 1. An
     * empty or fully granted list returns true without any request.
     */
    public static Boolean checkPermissions(Activity activity, List<String> permissions) {
        List<String> needRequestPermissions = new ArrayList();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissions.add(permission);
            }
        }

        if (needRequestPermissions.isEmpty()) {
            return true;
        } else {
            String[] array = needRequestPermissions.toArray(new String[needRequestPermissions.size()]);
            ActivityCompat.requestPermissions(activity, array, 1);
            return false;
        }
    }

    /**
     * Storage is always requested. Camera is added unless the scanner input mode is "text"
     * (default "camera"), and REQUEST_INSTALL_PACKAGES from API 23 on.
     */
    public static Boolean checkSystemPermissions(Activity activity) {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        String inputMode = getDefaultSharedPreferences().getString("scanner_input_mode", "camera");
        if (!"text".equals(inputMode)) {
            permissions.add(Manifest.permission.CAMERA);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissions.add(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        }

        return checkPermissions(activity, permissions);
    }

    public static Boolean hasFeature(String feature) {
        return context.getPackageManager().hasSystemFeature(feature);
    }

    /**
     * keepScreenOn is unboxed, so a null value throws.
     */
    public static void setKeepScreenOn(Activity activity, Boolean keepScreenOn) {
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Runs before onCreate, so the static context and _preferences are not set yet and the
     * preference is read from base. With no language code in GlobalData, the stored preference
     * (default "lt") is used and cached there. The base context is then wrapped with that locale.
     */
    @Override
    protected void attachBaseContext(Context base) {
        String languageCode = GlobalData.userLanguageCode;
        if (!ValidatorUtils.isNotNull(languageCode)) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(base);
            languageCode = sharedPreferences.getString("language_preference", "lt");
            GlobalData.userLanguageCode = languageCode;
        }
        super.attachBaseContext(setLanguage(base, languageCode));
    }
}
