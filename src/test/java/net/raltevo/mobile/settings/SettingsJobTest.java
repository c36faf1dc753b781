/*
 * Drives the settings screen from the login activity's menu and checks that changes made through
 * it reach the shared preferences, the global language code and the login screen. It first asserts
 * that each listed preference key exists, then edits one list, one text and one switch preference
 * by tapping its row through the click helper. Robolectric's main looper is idled after each tap
 * whose effect is posted rather than run at once. The login controller is kept so that it can be
 * paused and resumed after settings closes.
 */
package net.raltevo.mobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.ListView;

import net.raltevo.mobile.CoreJobTestBase;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.request.GlobalData;
import net.raltevo.mobile.login.LoginActivity;
import net.raltevo.mobile.production.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Settings, from the login screen's menu: every preference the code reads, changed through its dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest extends CoreJobTestBase {

    @Test
    public void preferencesAreShownChangedAndReadByTheApp() {
        ActivityController<LoginActivity> loginController = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = loginController.get();
        shadowOf(login).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = opens(login, SettingsActivity.class);

        for (String key : new String[]{"backend_url_preference", "work_center_preference", "machine_center_preference",
                "camera_list_preference", "language_preference", "update_interval", "main_menu_items", "lock_wifi",
                "show_progress_bubble", "back_to_filtered_task_list", "regex_preference", "mc_task_search_type_preference",
                "scanner_input_mode", "upload_log"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        // This is the summary before any edit; the text step below replaces it with MC-02 and
        // checks it again.
        assertEquals("MC-01", String.valueOf(settings.findPreference("machine_center_preference").getSummary()));

        // a list: pick "Deutsch" in the language dialog; the app switches its language at once
        ListPreference language = (ListPreference) settings.findPreference("language_preference");
        click(settings, language);
        // Runs pending main-looper work so the list dialog is showing before getLatestDialog
        // fetches it.
        shadowOf(Looper.getMainLooper()).idle();
        // Picks the row by the value "de" rather than by a fixed position, so the test does not
        // depend on the order of the entries.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(language.findIndexOfValue("de"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("de", GlobalData.userLanguageCode);
        assertEquals("de", ApplicationUtils.getSharedPreferences().get("language"));

        // a text: type a new machine center and press OK
        EditTextPreference machineCenter = (EditTextPreference) settings.findPreference("machine_center_preference");
        click(settings, machineCenter);
        // EditTextPreference saves the text of its EditText when the dialog closes with the
        // positive button, so the text is set before OK is pressed.
        machineCenter.getEditText().setText("MC-02");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MC-02", ApplicationUtils.getSharedPreferences().get("machineCenter"));
        assertEquals("MC-02", machineCenter.getSummary());

        // a switch: lock Wi-Fi; the login screen applies it when it shows again
        SwitchPreference lockWifi = (SwitchPreference) settings.findPreference("lock_wifi");
        // A switch row toggles at once, without a dialog; the next assertion relies on it starting
        // unchecked.
        click(settings, lockWifi);
        assertTrue(lockWifi.isChecked());
        settings.finish();
        // Finishing settings does not resume the login activity here, so the controller pauses and
        // resumes it by hand to run its resume logic.
        loginController.pause().resume();
        assertEquals(View.VISIBLE, login.findViewById(R.id.hlWifiLock).getVisibility());
        assertTrue(ApplicationUtils.isWifiLocked());
    }

    /** Taps the preference's row in the settings list. */
    private static void click(SettingsActivity settings, Preference preference) {
        ListView list = settings.getListView();
        // Rows are matched by identity against the adapter's items, so the position counts every
        // row the list shows, not only this preference.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // A fresh row view is passed because performItemClick needs one, and the list's
                // item listener then dispatches the click to the preference.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Reached only when no row holds the preference; the key makes the failure message name
        // it.
        throw new AssertionError("no row for " + preference.getKey());
    }
}
