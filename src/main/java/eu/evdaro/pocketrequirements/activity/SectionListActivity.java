package eu.evdaro.pocketrequirements.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.support.ConfirmationDialogActivity;
import eu.evdaro.pocketrequirements.activity.support.ProjectHolder;
import eu.evdaro.pocketrequirements.fragment.SectionFragment;
import eu.evdaro.pocketrequirements.model.Project;
import eu.evdaro.pocketrequirements.util.Analytics;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity used to show the "Section" list.
 */
public class SectionListActivity extends FragmentActivity implements ProjectHolder,
        ConfirmationDialogActivity {

    /**
     * The activity tag used for log messages.
     */
    private static final String TAG_LOG = SectionListActivity.class.getName();

    /**
     * The project the section list to be shown belongs to.
     */
    private Project mProject;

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
        setContentView(R.layout.activity_section_list);

        // Always true on a fresh onCreate; a missing key gives a null project rather than an
        // exception.
        if (this.mProject == null) {
            try {
                if (savedInstanceState != null) {
                    // Saved state wins over the intent so the project in use survives recreation.
                    this.mProject = savedInstanceState.getParcelable("project_key");
                } else {
                    mProject = getIntent().getParcelableExtra("project_key");
                }

                Log.d(TAG_LOG, "SectionListActivity created. "
                        + "Project details: " + mProject);
            } catch (Exception e) {
                Log.e(TAG_LOG, "SectionListActivity: Missing project data!");
                throw new IllegalArgumentException("Missing project data!");
            }
        }

        /* Set the project name. */
        final TextView projectName = (TextView) findViewById(R.id.section_list_project_name);
        // Throws NullPointerException here if neither the saved state nor the intent held
        // "project_key".
        projectName.setText(this.mProject.getName());

        /* If the project is locked, show an icon that notifies this state. */
        if (this.mProject.getLocked() == 1) {
            final ImageView lockStatusIcon = (ImageView) findViewById(R.id.section_list_lock_status_icon);
            lockStatusIcon.setVisibility(ImageView.VISIBLE);
        }

        // The fragment is added only on first creation; afterwards the manager restores it.
        if (savedInstanceState == null) {
            final SectionFragment sectionFragment = SectionFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.section_fragment_anchor, sectionFragment)
                    .commit();
        }

        /* Send info to analytics */
        Analytics.sendHit(this, "Section", "Show");

        Log.d(TAG_LOG, "SectionListActivity created");
    }

    /**
     * Method called during activity destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG_LOG, "SectionListActivity destroyed");
    }

    /**
     * Method called when the activity is going to be paused (because another activity is comes into
     * foreground).
     * @param outState the state to be saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreate and onRestoreInstanceState.
        outState.putParcelable("project_key", this.mProject);
    }

    /**
     * Method called when the activity state has to be restored.
     * @param savedInstanceState the saved instance state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.mProject = savedInstanceState.getParcelable("project_key");
    }

    /**
     * What to do when the 'back'-button is pressed.
     */
    @Override
    public void onBackPressed() {
        // finish has already been requested by the super call; the result and second finish follow
        // it.
        super.onBackPressed();
        final Intent replyIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, replyIntent);
        finish();
    }

    /**
     * What to do when the return button in the action bar is pressed.
     * @return 'true' if the event is consumed here, 'false' in other case.
     */
    @Override
    public boolean onNavigateUp() {
        final Intent replyIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, replyIntent);
        finish();
        // Consumed here, so no parent activity is started.
        return true;
    }

    /**
     * Method used to get the Project data.
     * @return the Project instance.
     */
    @Override
    public Project getProject() {
        return this.mProject;
    }

    /**
     * Method used to show the confirmation dialog.
     * @param dialogFragment the fragment representing the dialog.
     */
    @Override
    public void showConfirmationDialog(DialogFragment dialogFragment) {
        dialogFragment.show(getSupportFragmentManager(), "confirmation_dialog");
    }
}
