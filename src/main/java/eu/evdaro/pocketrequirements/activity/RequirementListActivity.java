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
import eu.evdaro.pocketrequirements.activity.support.SectionHolder;
import eu.evdaro.pocketrequirements.activity.support.UPPhaseDialogActivity;
import eu.evdaro.pocketrequirements.fragment.RequirementFragment;
import eu.evdaro.pocketrequirements.model.Project;
import eu.evdaro.pocketrequirements.model.Section;
import eu.evdaro.pocketrequirements.util.Analytics;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity used to show the "Requirement" list.
 */
public class RequirementListActivity extends FragmentActivity implements ProjectHolder, SectionHolder,
        ConfirmationDialogActivity, UPPhaseDialogActivity {

    /**
     * The activity tag used for log messages.
     */
    private static final String TAG_LOG = RequirementListActivity.class.getName();

    /**
     * The project the requirement list to be shown belongs to.
     */
    private Project mProject;

    /**
     * The section the requirement list to be shown belongs to.
     */
    private Section mSection;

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
        // The layout must be set before any findViewById call below, which would otherwise return
        // null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requirement_list);

        // The fields are always null on a fresh onCreate, so this branch always runs; a missing
        // key yields null, not an exception, so the catch fires only on unparcelling errors.
        if (this.mProject == null || this.mSection == null) {
            try {
                if (savedInstanceState != null) {
                    // A saved state takes priority over the launching intent, so edits made while
                    // the activity lived survive recreation.
                    this.mProject = savedInstanceState.getParcelable("project_key");
                    this.mSection = savedInstanceState.getParcelable("section_key");
                } else {
                    mProject = getIntent().getParcelableExtra("project_key");
                    mSection = getIntent().getParcelableExtra("section_key");
                }

                // Logged before any dereference, so a null project or section shows up here before
                // the crash below.
                Log.d(TAG_LOG, "RequirementListActivity created. "
                        + "Project details: " + mProject + ". "
                        + "Section details: " + mSection);
            } catch (Exception e) {
                Log.e(TAG_LOG, "RequirementListActivity: Missing project and/or section data!");
                throw new IllegalArgumentException("Missing project and/or section data!");
            }
        }

        /* Set the project and the section name. */
        final TextView sectionId = (TextView) findViewById(R.id.requirement_list_project_name);
        // Both fields are dereferenced here without a null check; a launch without "project_key"
        // or "section_key" fails with a NullPointerException at this point.
        sectionId.setText(getString(R.string.form_requirement_list_section_sid,
                new String[]{String.valueOf(this.mProject.getName()),
                        String.valueOf(this.mSection.getSection_id())})
        );

        /* If the project is locked, show an icon that notifies this state. */
        if (this.mProject.getLocked() == 1) {
            // The lock icon is shown only when getLocked() returns exactly 1; any other value
            // leaves the layout's default visibility.
            final ImageView lockStatusIcon = (ImageView) findViewById(R.id.requirement_list_lock_status_icon);
            lockStatusIcon.setVisibility(ImageView.VISIBLE);
        }

        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a duplicate over the anchor.
        if (savedInstanceState == null) {
            final RequirementFragment requirementFragment = RequirementFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.requirement_fragment_anchor, requirementFragment)
                    .commit();
        }

        /* Send info to analytics */
        Analytics.sendHit(this, "Requirement", "Show");

        Log.d(TAG_LOG, "RequirementListActivity created");
    }

    /**
     * Method called during activity destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG_LOG, "RequirementListActivity destroyed");
    }

    /**
     * Method called when the activity is going to be paused (because another activity is comes into
     * foreground).
     * @param outState the state to be saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onCreate and onRestoreInstanceState, and Project and
        // Section must stay Parcelable for this to work.
        outState.putParcelable("project_key", this.mProject);
        outState.putParcelable("section_key", this.mSection);
    }

    /**
     * Method called when the activity state has to be restored.
     * @param savedInstanceState the saved instance state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.mProject = savedInstanceState.getParcelable("project_key");
        // Same key as onCreate, read with a cast instead of getParcelable; it throws
        // ClassCastException if the stored value is not a Section.
        this.mSection = (Section) savedInstanceState.get("section_key");
    }

    /**
     * What to do when the 'back'-button is pressed.
     */
    @Override
    public void onBackPressed() {
        // The super call already finishes the activity; the result set afterwards reports
        // RESULT_CANCELED with an empty intent to the caller.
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
        // Returning true tells the framework the up navigation was handled, so no parent activity
        // is launched.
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
     * Method used to get the Section data.
     * @return the Section instance.
     */
    @Override
    public Section getSection() {
        return this.mSection;
    }

    /**
     * Method used to show the confirmation dialog.
     * @param dialogFragment the fragment representing the dialog.
     */
    @Override
    public void showConfirmationDialog(DialogFragment dialogFragment) {
        // The tag lets the fragment manager find this dialog again after recreation.
        dialogFragment.show(getSupportFragmentManager(), "confirmation_dialog");
    }

    /**
     * Method used to show the UPPhase dialog.
     * @param dialogFragment the fragment representing the dialog.
     */
    @Override
    public void showUPPhaseDialog(DialogFragment dialogFragment) {
        dialogFragment.show(getSupportFragmentManager(), "up_phase_dialog");
    }
}
