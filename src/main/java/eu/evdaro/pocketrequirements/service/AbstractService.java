package eu.evdaro.pocketrequirements.service;

import android.app.Activity;
import android.content.ContentResolver;

/**
 * Abstract implementation of a Service object
 */
public abstract class AbstractService {
	/**
	 * Context activity
	 */
	private final Activity activity;

	/**
	 * Constructor method
	 *
	 * @param activity Context activity
	 */
	protected AbstractService(Activity activity) {
		// The activity is held for the service's whole lifetime and is the only source of
		// resources and the ContentResolver for subclasses.
		this.activity = activity;
	}

	/**
	 * Retrieves the context activity
	 *
	 * @return the context activity
	 */
	protected Activity getActivity() {
		return activity;
	}

	/**
	 * Retrieves the ContentResolver relative to the context activity
	 * @return the ContentResolver object
	 */
	protected ContentResolver getContentResolver() {
		// Resolved on each call, so every query and update goes through the activity held here.
		return activity.getContentResolver();
	}
}
