/*
 * Holds int codes used as request and action identifiers. GoogleDriveFragment compares
 * GD_EXPORT_REQUEST_CODE and RESOLVE_CONNECTION_REQUEST_CODE against incoming request codes, so
 * codes that meet in one onActivityResult must keep distinct values.
 */
package eu.evdaro.pocketrequirements.activity.support;

/**
 * Defines the actions names available within this application
 *
 */
@SuppressWarnings("Junitizer")
public final class ActionRegistry {
	/**
	 * Private constructor, so the class serves only as a holder of static constants.
	 */
	private ActionRegistry() {
		// Prevent instantiation
	}

	public static final int NEW_PROJECT_ACTION = 1;
	public static final int UPDATE_PROJECT_ACTION = 2;
	public static final int ADD_NEW_SECTION_ACTION = 100;
	public static final int UPDATE_SECTION_ACTION = 101;
	public static final int ADD_NEW_REQUIREMENT_ACTION = 1000;
	public static final int SHOW_REQUIREMENT_ACTION = 1001;
	public static final int EXPORT_ON_DROPBOX_ACTION = 20000;
	public static final int EXPORT_ON_GD_ACTION = 10001;
	/**
	 * These four codes share the 10000 range with consecutive values, and each of them differs
	 * from every other constant here.
	 */
	public static final int GOOGLE_DRIVE_CODE = 10000;
	public static final int GD_EXPORT_REQUEST_CODE = 10002;
	public static final int RESOLVE_CONNECTION_REQUEST_CODE = 10003;
	public static final int EXPORT_ON_EVERNOTE_ACTION = 30000;
	public static final int EXPORT_ON_EXTERNAL_STORAGE_ACTION = 40000;
}
