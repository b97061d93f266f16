package eu.evdaro.pocketrequirements.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import eu.evdaro.pocketrequirements.R;

import java.util.HashMap;
import java.util.Map;

/**
 * This class mediates between the needs of embedding a Google Analytics tracker in the application and
 * centralizing the analytics for single purpose in this class (avoid to put Google Analytics logic
 * in view, services and utils).
 *
 */
public final class Analytics {

    private static final String TAG_LOG = Analytics.class.getName();

    /**
     * Single shared instance, created once by initialize() and guarded by the class lock in every
     * static accessor.
     */
    private static Analytics sInstance;

    /**
     * Enumeration that defines the different scopes of analytics available in the application.
     */
    public static enum Target {
	APP,
    }

    /**
     * Trackers are created lazily per target and cached, so each target gets exactly one tracker
     * for the life of the instance.
     */
    private final Map<Target, Tracker> mTrackers = new HashMap<>();

    private final Context mContext;

    /**
     * Util class that contains the categories to be used in sending the hits to Google Analytics.
     */
    public static class Category {
	public static final String REQUIREMENT = "Requirement";
	public static final String SECTION = "Section";
	public static final String PROJECT = "Project";
	public static final String SETTINGS = "Settings";
	public static final String SPLASH = "Splash";
	public static final String ABOUT = "About";
	public static final String SEARCH = "Search";
	public static final String EXPORT = "Export";
    }

    /**
     * Util class that contains the actions to be used in sending the hits to Google Analytics.
     */
    public static class Action {
	public static final String CREATE = "Create";
	public static final String SHOW = "Show";
	public static final String UPDATE = "Update";
	public static final String DELETE = "Delete";
	public static final String UP_PHASE = "UP Phase";
	public static final String EVERNOTE = "Evernote";
	public static final String DROPBOX = "Dropbox";
	public static final String LOCAL_STORAGE = "Local storage";
	public static final String GOOGLE_DRIVE = "Google Drive";
	public static final String READ = "Read";
    }

    private Analytics(Context ctx) {
	// Keeps the application context rather than the caller's, so holding it in a static field does
	// not retain an activity.
	mContext = ctx.getApplicationContext();
    }

    public synchronized static boolean isInitiliazed() {
	return sInstance != null;
    }

    /**
     * Initialize the analytics.
     * 
     * @param ctx
     *            the context
     * 
     * @throws IllegalStateException
     *             if it's called more than once.
     */
    public synchronized static void initialize(Context ctx) {
	// A second call is treated as a programming error, not ignored; use isInitiliazed() first when
	// the order of calls is not known.
	if (sInstance != null) {
	    Log.e(TAG_LOG, "Analytics: Extra call to initialize analytics trackers");
	    throw new IllegalStateException("Extra call to initialize analytics trackers");
	}

	sInstance = new Analytics(ctx);
    }

    /**
     * Get the instance of the analytics class
     * 
     * @throws IllegalStateException
     *             if {@link #initialize(Context)} isn't called before this one.
     * @return the instance
     */
    public synchronized static Analytics getInstance() {
	if (sInstance == null) {
	    Log.e(TAG_LOG, "Analytics: Call initialize() before getInstance()");
	    throw new IllegalStateException("Call initialize() before getInstance()");
	}

	return sInstance;
    }

    /**
     * Send an hit to Google Analytics service, initializing the analytics if needed.
     * 
     * @param ctx
     *            the context
     * @param category
     *            the hit category
     * @param action
     *            the hit action
     */
    public synchronized static void sendHit(Context ctx, String category, String action) {
	Log.d(TAG_LOG, "Analytics: Sending hit for Category: " + category + " and Action: " + action);
	// Check and initialize run under the same class lock as this method, so two threads cannot
	// both pass the check and trigger the exception in initialize().
	if (!isInitiliazed()) {
	    initialize(ctx);
	}
	getInstance().get(Target.APP)
		.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }

    /**
     * Get the {@link Tracker} of a certain target
     * 
     * @param target
     *            the target to which the tracker is referred
     * @return the tracker of the specified target
     */
    public synchronized Tracker get(Target target) {
	if (!mTrackers.containsKey(target)) {
	    // Only APP has a tracker configuration; any new Target value must get its own case here or
	    // get() throws for it.
	    switch (target) {
	    case APP:
		Log.d(TAG_LOG, "Analytics: Creating Google Analytics tracker: " + target);
		// The tracker is configured from the XML resource, not in code.
		Tracker t = GoogleAnalytics.getInstance(mContext).newTracker(R.xml.analytics_tracker);
		mTrackers.put(target, t);
		break;
	    default:
		Log.e(TAG_LOG, "Analytics: Unhandled analytics target:" + target);
		throw new IllegalArgumentException("Analytics: Unhandled analytics target: " + target);
	    }
	}
	return mTrackers.get(target);
    }
}
