package eu.evdaro.pocketrequirements.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;

/**
 * Follows the state of the external storage through the media broadcasts, so that screens can ask
 * whether it can be written without querying it themselves.
 */
public final class ExternalStorageMonitor {

    private static final String TAG_LOG = ExternalStorageMonitor.class.getName();

    private static ExternalStorageMonitor sInstance;

    /**
     * MEDIA_MOUNTED is the only state in which the storage is both present and writeable.
     */
    private boolean mounted = false;

    /**
     * The application context the broadcasts are received on.
     */
    private Context watchedContext;

    private ExternalStorageMonitor() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public synchronized static ExternalStorageMonitor getInstance() {
	if (sInstance == null) {
	    sInstance = new ExternalStorageMonitor();
	}
	return sInstance;
    }

    /**
     * Reads the current state and registers, once per application, for the broadcasts that change
     * it.
     *
     * @param context
     *            the context whose application context receives the broadcasts
     */
    public synchronized void startWatchingExternalStorage(Context context) {
	// The state is read again on every call, even when the receiver is already registered.
	updateExternalStorageState();
	// Broadcasts are received on the application context, so the receiver is not tied to one
	// screen. Comparing against watchedContext registers at most one receiver per application.
	Context application = context.getApplicationContext();
	if (application != watchedContext) {
	    watchedContext = application;
	    BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		    Log.d(TAG_LOG, "ExternalStorageMonitor: Storage event: " + intent.getAction());
		    updateExternalStorageState();
		}
	    };
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	    filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
	    filter.addAction(Intent.ACTION_MEDIA_REMOVED);
	    filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
	    filter.addAction(Intent.ACTION_MEDIA_EJECT);
	    // Media broadcasts carry a file: URI. Without this scheme the filter would match none of
	    // them.
	    filter.addDataScheme("file");
	    application.registerReceiver(receiver, filter);
	}
    }

    /**
     * @return true when the external storage is mounted and writeable
     */
    public synchronized boolean isSDCardAvailable() {
	return mounted;
    }

    /**
     * Synchronized, so isSDCardAvailable sees the value written from the receiver's thread.
     */
    private synchronized void updateExternalStorageState() {
	mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
