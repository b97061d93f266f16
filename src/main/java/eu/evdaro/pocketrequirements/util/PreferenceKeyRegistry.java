package eu.evdaro.pocketrequirements.util;

/**
 * String keys used to read and write shared preferences; changing a value loses access to settings
 * already stored under the old key.
 */
public final class PreferenceKeyRegistry {

    private PreferenceKeyRegistry() {
	// Private constructor
    }

    /**
     * Preference key for the prefered export format.
     */
    public static final String EXPORT_FORMAT = "export_format";

    /**
     * The timestamp of the last time when the database has been modified the last time.
     */
    public static final String DB_LAST_MODIFIED = "db_last_modified";

    /**
     * Dropbox backup relative preference keys
     */
    public static final String DROPBOX_ACCESS_TOKEN = "dropbox_access_token";
    public static final String DROPBOX_EXPORT_FOLDER = "dropbox_export_folder";

    public static final String EXTERNAL_STORAGE_EXPORT_FOLDER = "external_storage_export_folder";

}
