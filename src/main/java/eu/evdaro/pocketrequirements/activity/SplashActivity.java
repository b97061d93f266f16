/*
 * Shows the splash layout, then opens ProjectListActivity after a short delay, but only when
 * Google Play Services are available. onResume checks for Play Services; if they are missing it
 * shows the resolution dialog and finishes when the user cancels it or returns with
 * RESULT_CANCELED. If they are present, it stamps startTime and posts a delayed message to
 * UIHandler, which calls goForward once TIMEOUT has passed. onPause clears pending messages, so
 * leaving the screen holds back the move forward.
 */
package eu.evdaro.pocketrequirements.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.support.ActionRegistry;
import eu.evdaro.pocketrequirements.util.Analytics;
import eu.evdaro.pocketrequirements.util.ExternalStorageMonitor;

import java.lang.ref.WeakReference;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Splash activity
 */
public class SplashActivity extends Activity {

	private static final String TAG_LOG = SplashActivity.class.getName();

	private static final String START_TIME_KEY = "startTime";

	/**
	 * Delay in milliseconds before moving on; resuming at uptime 10000 schedules the message for
	 * 10500.
	 */
	private static final long TIMEOUT = 500;

	/**
	 * Uptime in milliseconds of the last onResume that found Play Services; -1 until then.
	 */
	private long startTime = -1;

	private UIHandler mHandler;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		mHandler = new UIHandler(this);

		if (savedInstanceState != null) {
			// A previously saved startTime is restored here, though onResume overwrites it before
			// any message is sent.
			startTime = savedInstanceState.getLong(START_TIME_KEY);
		}

		Analytics.sendHit(this, "Splash", "Show");
	}

	@Override
	protected void onStart() {

		super.onStart();

		ExternalStorageMonitor.getInstance()
				.startWatchingExternalStorage(getApplicationContext());
		Log.d(TAG_LOG, "SplashActivity: SD Card initial status: "
				+ (ExternalStorageMonitor.getInstance()
						.isSDCardAvailable() ? "Available and writeable"
								: "Not available"));

		Log.d(TAG_LOG, "SplashActivity started");
	}

	@Override
	protected void onResume() {
		super.onResume();

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {

			Log.d(TAG_LOG, "SplashActivity: Google Play Services unavailable or not updated");

			// GOOGLE_DRIVE_CODE is the request code that onActivityResult checks to tell when the user
			// declined the Play Services resolution.
			GooglePlayServicesUtil.showErrorDialogFragment(resultCode, this, ActionRegistry.GOOGLE_DRIVE_CODE,
					new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					Toast.makeText(SplashActivity.this, getString(R.string.gps_mandatory), Toast.LENGTH_LONG).show();

					finish();
				}
			});

		} else {

			Log.d(TAG_LOG, "SplashActivity: Google Play Services correctly installed");

			startTime = SystemClock.uptimeMillis();

			Message forwardMessage = mHandler.obtainMessage();
			// Each onResume schedules one message; onPause removes it, so the app moves on only
			// while the splash is on screen.
			mHandler.sendMessageAtTime(forwardMessage, startTime + TIMEOUT);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A null token matches everything, so all messages queued on this handler are dropped.
		mHandler.removeCallbacksAndMessages(null);
	}

	@SuppressLint("NewApi")
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState,
			PersistableBundle outPersistentState) {
		super.onSaveInstanceState(savedInstanceState, outPersistentState);

		// Salvo lo stato
		savedInstanceState.putLong(START_TIME_KEY, startTime);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a cancel on the Play Services request code ends the app; any other result falls
		// through.
		if (requestCode == ActionRegistry.GOOGLE_DRIVE_CODE && resultCode == RESULT_CANCELED) {

			Log.d(TAG_LOG, "SplashActivity: The user refused to install Google Play Services");

			Toast.makeText(this, getString(R.string.gps_mandatory), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void goForward() {

		Log.d(TAG_LOG, "SplashActivity: Forwarding to main page");

		Intent intent = new Intent(this, ProjectListActivity.class);
		startActivity(intent);

		// Finishing takes the splash off the back stack, so pressing back from the project list
		// does not return here.
		finish();
	}

	private static class UIHandler extends Handler {
		/**
		 * The weak reference lets a queued message outlive the activity without keeping it in
		 * memory; handleMessage then does nothing.
		 */
		private WeakReference<SplashActivity> activity;

		public UIHandler(SplashActivity activity) {
			// The no-argument Handler binds to the looper of the thread that creates it, here the
			// main thread in onCreate.
			super();
			this.activity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SplashActivity mActivity = activity.get();
			if (mActivity == null) {
				Log.d(TAG_LOG, "SplashActivity: No activity reference found");
				return;
			}

			// The activity moves on only once at least TIMEOUT has passed since startTime, which
			// covers a message left over from an earlier onResume.
			long elapsedTime = SystemClock.uptimeMillis() - mActivity.startTime;
			if (elapsedTime >= TIMEOUT) {

				mActivity.goForward();
			}
		}
	}
}
