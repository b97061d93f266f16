/*
 * Hosts the project list fragment and makes the user press back twice within EXIT_DELAY to leave.
 * The first press shows a toast, sets trueExit and posts resetTrueExit on a Handler. A second
 * press before that runnable fires calls finish. The flag is carried across recreation, and
 * showConfirmationDialog displays any dialog fragment handed to it under the "confirmation_dialog"
 * tag.
 */
package eu.evdaro.pocketrequirements.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.support.ConfirmationDialogActivity;
import eu.evdaro.pocketrequirements.fragment.ProjectFragment;
import eu.evdaro.pocketrequirements.util.Analytics;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProjectListActivity extends FragmentActivity implements ConfirmationDialogActivity {

    private static final String TAG_LOG = ProjectListActivity.class.getName();

    private static final String TRUE_EXIT_KEY = "trueExit";

    private static final String EXPORTED_PROJECT_KEY = "exportedProject";

    private boolean trueExit = false;

    /**
     * Milliseconds a pending exit stays armed: presses at 0 s and 2.5 s exit, but a second press
     * at 3.5 s comes after the reset and only shows the toast again.
     */
    private static final long EXIT_DELAY = 3000;

    /**
     * Clears the exit flag once the delay ends, so a later single press counts as a first press
     * again.
     */
    private final Runnable resetTrueExit = new Runnable() {
        @Override
        public void run() {
            trueExit = false;
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_list);


        // On recreation the fragment manager restores the fragment itself, so adding another here
        // would show two copies.
        if (savedInstanceState == null) {
            ProjectFragment projectFragment = ProjectFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_anchor, projectFragment).commit();
        }

        Analytics.sendHit(this, "Project", "Show");

        Log.d(TAG_LOG, "ProjectListActivity created");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG_LOG, "ProjectListActivity destroyed");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The exit flag is saved so a pending second press survives recreation; the restored
        // activity starts the delay that resets it again.
        outState.putBoolean(TRUE_EXIT_KEY, trueExit);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        trueExit = savedInstanceState.getBoolean(TRUE_EXIT_KEY);
        if (trueExit) {
            new Handler().postDelayed(resetTrueExit, EXIT_DELAY);
        }
    }

    @Override
    public void onBackPressed() {
        // ask for true exit
        if(trueExit) {
            Log.d(TAG_LOG, "ProjectListActivity: Application exit request");
            finish();
        } else {
            Log.d(TAG_LOG, "ProjectListActivity: Back selected. Asking for confirmation");
            Toast.makeText(this, getString(R.string.exit_confirmation), Toast.LENGTH_SHORT).show();
            trueExit = true;
            new Handler().postDelayed(resetTrueExit, EXIT_DELAY);
        }
    }

    @Override
    public void showConfirmationDialog(DialogFragment dialogFragment) {
        // Uses the support fragment manager, which matches the support DialogFragment type taken
        // as the parameter.
        dialogFragment.show(getSupportFragmentManager(), "confirmation_dialog");
    }
}
