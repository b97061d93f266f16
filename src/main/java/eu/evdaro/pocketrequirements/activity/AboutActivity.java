/*
 * Shows the about screen. The base context is wrapped with Calligraphy's wrapper before the
 * activity is attached. On create, the screen inflates the about layout, sends one analytics hit
 * and logs that it was created.
 */
package eu.evdaro.pocketrequirements.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.util.Analytics;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * About box, opened from the project list menu.
 */
public class AboutActivity extends Activity {

    private static final String TAG_LOG = AboutActivity.class.getName();

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrapper has to go in here because this is where the base context is set, before any
        // layout is inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // This runs on every onCreate, so recreating the screen sends a second hit.
        Analytics.sendHit(this, "About", "Show");

        Log.d(TAG_LOG, "AboutActivity created");
    }
}
