package eu.evdaro.pocketrequirements.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.util.Analytics;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity used for the application settings.
 */
public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The activity tag used for log messages.
     */
    private static final String TAG_LOG = PreferenceActivity.class.getName();

    /**
     * Satisfy calligraphy library need.
     * @param newBase the Context to be wrapped.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Method called during activity initialization.
     * @param savedInstanceState previous activity state (if it was stored).
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Set preferences from resource and set summary. */
        addPreferencesFromResource(R.xml.setting);
        // The summary depends on the stored value, so it is set from preferences rather than the
        // XML default.
        setSummary("export_format", getString(R.string.preference_export_format_default));

        /* Send info to analytics */
        Analytics.sendHit(this, "Settings", "Show");

        Log.d(TAG_LOG, "SettingsActivity created");
    }

    /**
     * Method called when the activity comes to the foreground.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onResume() {
        super.onResume();

        /* Register this activity as listener for preference change. */
        getPreferenceScreen()
                .getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        Log.d(TAG_LOG, "SettingsActivity: Successfully registered change listener");
    }

    /**
     * Method called when the activity is paused when a new activity is on the front.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPause() {
        super.onPause();

        /* Unregister this activity as listener for preference change. */
        getPreferenceScreen()
                .getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

        Log.d(TAG_LOG, "SettingsActivity: Successfully UNregistered change listener");
    }

    /**
     * Callback method when a preference changes state.
     * @param sharedPreferences the Shared Preference that changes.
     * @param key the key used to set a preference value.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG_LOG, "SettingsActivity: Change detected. Key: " + key);

        // Each branch re-reads the stored value; the toast below shows for every key, including
        // unlisted ones.
        if (key.equals("export_format")) {
            setSummary("export_format", getString(R.string.preference_export_format_default));
        } else if (key.equals("dropbox_export_folder")) {
            // Trimmed and then stripped to letters, digits, dots and dashes; for example " my
            // docs/2 " becomes "mydocs2".
            String value = sharedPreferences.getString(key,
                    getString(R.string.preference_dropbox_export_folder_default)).trim();

            /* Clean the value removing unwanted characters. */
            value = value.replaceAll("[^a-zA-Z0-9.-]", "");

            /* Update value */
            updatePreference("dropbox_export_folder", value);

            /* Set summary */
            findPreference(key).setSummary(value);

        } else if (key.equals("external_storage_export_folder")) {
            // Cleaned with the same rule as the Dropbox folder.
            String value = sharedPreferences.getString(key,
                    getString(R.string.preference_external_storage_export_folder_default)).trim();

            /* Clean the value removing unwanted characters. */
            value = value.replaceAll("[^a-zA-Z0-9.-]", "");

            /* Update value */
            updatePreference("external_storage_export_folder", value);

            /* Set summary */
            findPreference(key).setSummary(value);
        }

        /* Show a notification when preference has changed. */
        Toast.makeText(this, getString(R.string.settings_updated), Toast.LENGTH_SHORT).show();
    }

    /**
     * Method used to set the export format preference summary according to the value of the
     * given preference.
     * @param preferenceKey the key of the preference in the preference system.
     * @param defaultSummary the value used as a default if preference is not set.
     */
    private void setSummary(String preferenceKey, String defaultSummary) {
        final SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String exportFormatValue = mPreferences.getString(preferenceKey, defaultSummary);

        final Preference exportFormatPreference = findPreference("export_format");

        // Whatever key is passed, only the "export_format" preference's summary changes: HTML when
        // the value equals the default string, RTF otherwise.
        if (exportFormatValue.equals(getString(R.string.preference_export_format_default))) {
            exportFormatPreference.setSummary(R.string.preference_export_format_summary_html);
        } else {
            exportFormatPreference.setSummary(R.string.preference_export_format_summary_rtf);
        }
    }

    /**
     * Method used to update a preference value in the preference system.
     * @param key the key of the preference in the preference system.
     * @param value the new value of the preference.
     */
    private void updatePreference(final String key, final String value) {
        final SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor mPreferenceEditor = mPreferences.edit();

        mPreferenceEditor.putString(key, value);
        // commit writes synchronously and returns a result that is not checked here.
        mPreferenceEditor.commit();
    }
}
