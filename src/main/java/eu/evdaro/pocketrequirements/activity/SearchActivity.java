package eu.evdaro.pocketrequirements.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.support.QueryStringHolder;
import eu.evdaro.pocketrequirements.fragment.SearchFragment;
import eu.evdaro.pocketrequirements.util.Analytics;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity used to show the "Search" list.
 */
public class SearchActivity extends FragmentActivity implements QueryStringHolder {

    /**
     * The activity tag used for log messages.
     */
    private static final String TAG_LOG = SearchActivity.class.getName();

    /**
     * The query string instance.
     */
    private String queryString;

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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_list);

        /* Only search intents are accepted; keep their query string. */
        final Intent intent = getIntent();
        // A null action, such as a plain explicit launch, also fails this check and crashes the
        // activity on purpose.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // May be null if the search intent carries no query; getQueryString maps that to an
            // empty string.
            queryString = intent.getStringExtra(SearchManager.QUERY);

            Log.d(TAG_LOG, "SearchActivity: Query string: " + queryString);
        } else {
            Log.e(TAG_LOG, "SearchActivity: Wrong call to the activity");
            throw new IllegalStateException("Wrong call to the activity");
        }

        // Skipped on recreation because the fragment manager restores the previous fragment.
        if (savedInstanceState == null) {
            final SearchFragment searchFragment = SearchFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.search_fragment_anchor, searchFragment)
                    .commit();
        }

        /* Send info to analytics */
        Analytics.sendHit(this, "Search", "Show");

        Log.d(TAG_LOG, "SearchActivity created");
    }

    /**
     * Method called during activity destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG_LOG, "SearchActivity destroyed");
    }

    /**
     * What to do when the 'back'-button is pressed.
     */
    @Override
    public void onBackPressed() {
        // Unlike the other list activities, super.onBackPressed is not called, so the result is
        // set before finish and reaches the caller.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Method used to get the query string.
     * @return the query string.
     */
    @Override
    public String getQueryString() {
        // Never returns null, so callers can use the result directly even when the intent had no
        // query.
        return (this.queryString != null)?
                this.queryString : "";
    }
}
