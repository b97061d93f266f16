package eu.evdaro.pocketrequirements.util.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.util.Log;

/**
 * Backup Agent that backups the entire application key-value store based on {@link SharedPreferences}.
 * 
 * 
 */
public class PocketRequirementsBackupAgent extends BackupAgentHelper {

    private static final String PREFERENCE_KEY = "preferences";

    private static final String TAG_LOG = PocketRequirementsBackupAgent.class.getName();

    /**
     * Registers a helper that backs up and restores the default shared preferences of the application.
     */
    @Override
    public void onCreate() {
	// Backs up the file the default shared preferences use, named after the package with the
	// "_preferences" suffix; a different file name would back up nothing.
	SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this,
	        getPackageName() + "_preferences");
	// The key identifies this helper's data in the backup set, so changing it orphans data saved
	// under the old key.
	addHelper(PREFERENCE_KEY, helper);
	Log.d(TAG_LOG, "PocketRequirementsBackupAgent initialized");
    }

}
