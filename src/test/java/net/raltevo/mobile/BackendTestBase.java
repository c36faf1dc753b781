// Test base over the stand-in backend (stubs/backend), which stands for the app's production backend server that can't be had here.
package net.raltevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.request.GlobalData;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.login.LoginAction;
import net.raltevo.mobile.net.gkt.scanner.HardwareScannerActivity;
import net.raltevo.mobile.production.R;
import net.raltevo.stub.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric base (subclasses carry {@code @RunWith(RobolectricTestRunner.class)}): a fresh stand-in
 * backend per test, in-process on 127.0.0.1, with the device set up as in the seed's deviceSettings
 * row (backend_url_preference = the stand-in, scanner_input_mode "text", language "en", work and
 * machine center) and the app's permissions granted. Seed usernames are listed at the top of stubs/backend/seed.json.
 */
public abstract class BackendTestBase {

    /** The stand-in of this test; its {@code store} holds the seed rows (tests may change them). */
    protected Backend backend;

    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void startBackend() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        clearFileProviderCache();
        backend = Backend.start(0);
        Map<String, Object> device = backend.store.first("deviceSettings");
        // The Application has already read language_preference (default "lt") before @Before: set
        // what it would have read from an "en" preference.
        GlobalData.userLanguageCode = "en";
        ApplicationUtils.getDefaultSharedPreferences().edit()
                .putString("backend_url_preference", backend.url())
                .putString("scanner_input_mode", "text")
                .putString("language_preference", "en")
                .putString("work_center_preference", (String) device.get("workCenterCode"))
                .putString("machine_center_preference", (String) device.get("machineCenterCode"))
                .commit();
        // The device has granted what LoginActivity asks for, so no permission screen comes up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.REQUEST_INSTALL_PACKAGES);
    }

    @After
    public void stopBackend() {
        stopRequestQueue();
        resetAppState();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        if (backend != null) backend.stop();
    }

    /** Runs the main looper (where Volley delivers) until the condition holds; fails after 10 s. */
    protected void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Logs in through the app's LoginAction and loads what LoginActivity.login loads after it
     * (machine-center and work-center data, quality setup), so SecUser, the session token and
     * GlobalData are as after a real login. Fails on a refusal.
     */
    @SuppressWarnings("unchecked")
    protected void login(String username) {
        final Object[] answer = new Object[1];
        LoginAction.login(username, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                answer[0] = DataUtils.jsonToObject(response, Map.class);
            }

            @Override
            public void onResponseError(Exception ex) {
                answer[0] = ex;
            }
        });
        idleUntil(() -> answer[0] != null);
        if (answer[0] instanceof Exception) {
            throw new AssertionError("login of " + username + " refused: " + ((Exception) answer[0]).getMessage());
        }
        LoginAction.onSuccessfulLogin((Map) ((Map<String, Object>) answer[0]).get("result"));
        ApplicationUtils.setLayoutInflater(LayoutInflater.from(ApplicationUtils.getAppContext()));
        GlobalData.currentMachineCenterCode = "";
        GlobalData.currentWorkCenterCode = "";
        String machineCenter = (String) ApplicationUtils.getSharedPreferences().get("machineCenter");
        String workCenter = (String) ApplicationUtils.getSharedPreferences().get("workCenter");
        ApplicationUtils.updateMachineCenterGlobalData(machineCenter);
        ApplicationUtils.updateWorkCenterGlobalData(workCenter);
        ApplicationUtils.getQualitySetup();
        idleUntil(() -> GlobalData.qualitySetup != null
                && (machineCenter.isEmpty() || GlobalData.postponeReasonList != null && GlobalData.currentQRCodeModificationRegex != null)
                && (workCenter.isEmpty() || GlobalData.currentWorkCenter != null
                        && GlobalData.stopReasonGroupList != null && GlobalData.andonGroupList != null));
    }

    /**
     * Answers the scan the activity asked for, typed into the hardware scanner screen; the scanner's
     * start is taken off the started activities, so the next one read is what the scan leads to.
     */
    protected void scan(Activity activity, String text) {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(HardwareScannerActivity.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(activity).getNextStartedActivity();
        HardwareScannerActivity scanner = Robolectric.buildActivity(HardwareScannerActivity.class, request.intent).setup().get();
        ((EditText) scanner.findViewById(R.id.hardware_scanner_input)).setText(text);
        scanner.findViewById(R.id.hardware_scanner_ok).performClick();
        shadowOf(activity).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A row of the stand-in's store. */
    protected Map<String, Object> row(String table, Object id) {
        synchronized (backend.store) {
            return backend.store.byId(table, id);
        }
    }

    /** Changes a row of the stand-in as another device or the back office would. */
    protected void set(String table, Object id, String field, Object value) {
        synchronized (backend.store) {
            row(table, id).put(field, value);
        }
    }

    /** Clears the app's process-wide statics (GlobalData, the logged-in user, login flags). */
    public static void resetAppState() {
        try {
            for (Field f : GlobalData.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
            setStatic("secUser", null);
            setStatic("layoutInflater", null);
            setStatic("redirectingToLogin", false);
            setStatic("sessionExpired", false);
            ApplicationUtils.wifiLock = null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * androidx FileProvider keeps each authority's roots (cache dir, external dir) in a static map,
     * but every test gets new Robolectric data dirs: drop the roots of the tests before.
     */
    private static void clearFileProviderCache() {
        try {
            Field f = FileProvider.class.getDeclaredField("sCache");
            f.setAccessible(true);
            Map<?, ?> cache = (Map<?, ?>) f.get(null);
            synchronized (cache) {
                cache.clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(String name, Object value) throws ReflectiveOperationException {
        Field f = ApplicationUtils.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Cancels the calls still open and stops the Volley threads of this test's Application (each
     * test gets a new one).
     */
    private static void stopRequestQueue() {
        try {
            if (ApplicationUtils.getInstance() == null) return;
            Field f = ApplicationUtils.class.getDeclaredField("_requestQueue");
            f.setAccessible(true);
            RequestQueue queue = (RequestQueue) f.get(ApplicationUtils.getInstance());
            if (queue != null) {
                // cancelled requests are not delivered, so no late answer reaches the next test
                queue.cancelAll(request -> true);
                queue.stop();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
