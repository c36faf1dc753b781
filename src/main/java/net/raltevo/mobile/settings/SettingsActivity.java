/*
 * Shows the device preferences from pref_general and keeps each listed preference's summary equal
 * to its stored value. onCreate loads the XML first, then binds every key in SUMMARY_KEYS: the
 * binding writes the summary once from SharedPreferences and installs one shared listener that
 * rewrites it on each later change. A change of language_preference also goes into GlobalData and
 * ApplicationUtils.updateLanguage, while attachBaseContext wraps the activity's context in the
 * saved language before any resource is read.
 */
package net.raltevo.mobile.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.request.GlobalData;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;

/**
 * Edits the device settings in the default SharedPreferences. The screen is reached before login,
 * so nothing here may call the backend.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Each key must name a preference in pref_general; findPreference would return null for any
     * other key, and binding it would fail on the listener call.
     */
    private static final String[] SUMMARY_KEYS = {"backend_url_preference", "work_center_preference",
            "machine_center_preference", "camera_list_preference", "language_preference", "update_interval",
            "regex_preference", "mc_task_search_type_preference", "scanner_input_mode"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setupActionBar(this);
        // Must run before the loop, since findPreference only sees preferences already added from
        // the XML.
        addPreferencesFromResource(R.xml.pref_general);
        for (String key : SUMMARY_KEYS) {
            bindPreferenceSummaryToValue(findPreference(key));
        }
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
        // Wrapping the base context here, before onCreate, makes the activity's strings resolve in
        // the saved language from the start.
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    /**
     * Shows the value as the summary. A new language is applied the way logout applies the
     * language preference.
     */
    private static final Preference.OnPreferenceChangeListener summaryListener = (preference, value) -> {
        String stringValue = value.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue gives -1 when the new value is not among the entry values, and the
            // summary is then cleared instead of indexing out of range.
            int index = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        } else {
            preference.setSummary(stringValue);
        }
        if ("language_preference".equals(preference.getKey())) {
            GlobalData.userLanguageCode = stringValue;
            ApplicationUtils.updateLanguage();
        }
        // Returning true lets the preference store the new value; false would reject the change.
        return true;
    };

    /**
     * The listener only fires on later changes, so the current summary is read straight from the
     * default SharedPreferences. An unset key reads as "", which clears a list summary (index -1)
     * and leaves an edit-text summary empty. Preferences of other types keep their XML summary
     * here, and the initial read does not apply the language.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryListener);
        String value = PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), "");
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(value);
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        } else if (preference instanceof EditTextPreference) {
            preference.setSummary(value);
        }
    }
}
