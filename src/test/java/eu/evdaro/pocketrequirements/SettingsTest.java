/*
 * Checks the settings screen against the default shared preferences. Choosing an export format
 * stores the value, updates the summary to match and shows a settings toast. Text entered for
 * either export folder is stored and shown as its summary only after spaces and some punctuation
 * are removed.
 */
package eu.evdaro.pocketrequirements;

import static eu.evdaro.pocketrequirements.Ui.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import eu.evdaro.pocketrequirements.activity.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestCase {

    @Test
    @SuppressWarnings("deprecation")
    public void settingsStoreFormatAndCleanedFolders() {
        SettingsActivity screen = start(SettingsActivity.class, new Intent());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        ListPreference format = (ListPreference) screen.findPreference("export_format");
        // HTML is the format shown before any change.
        assertEquals(screen.getString(R.string.preference_export_format_summary_html), format.getSummary());

        // setValue writes through to the shared preferences and runs the change handling, which
        // updates the summary and shows the toast.
        format.setValue("rtf");
        assertEquals("rtf", prefs.getString("export_format", null));
        assertEquals(screen.getString(R.string.preference_export_format_summary_rtf), format.getSummary());
        assertEquals(screen.getString(R.string.settings_updated), ShadowToast.getTextOfLatestToast());
        // Switching back by the resource value brings back the HTML summary.
        format.setValue(screen.getString(R.string.preference_export_format_html));
        assertEquals(screen.getString(R.string.preference_export_format_summary_html), format.getSummary());

        ((EditTextPreference) screen.findPreference("dropbox_export_folder")).setText(" My docs/v2.0-final! ");
        assertEquals("Mydocsv2.0-final", prefs.getString("dropbox_export_folder", null));
        assertEquals("Mydocsv2.0-final", screen.findPreference("dropbox_export_folder").getSummary());
        ((EditTextPreference) screen.findPreference("external_storage_export_folder")).setText("SRS exports");
        assertEquals("SRSexports", prefs.getString("external_storage_export_folder", null));
        assertEquals("SRSexports", screen.findPreference("external_storage_export_folder").getSummary());
        // Changing the folders leaves the format summary as it was.
        assertEquals(screen.getString(R.string.preference_export_format_summary_html), format.getSummary());
    }
}
