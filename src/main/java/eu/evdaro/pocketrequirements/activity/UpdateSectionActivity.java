/*
 * Shows an edit form for one section and saves its name. onCreate reads the Section, its owning
 * Project and the originator class name from the saved state or the launch extras. It shows a
 * label built from the project name and section number, plus the creation date, and creates the
 * SectionService and progress dialog used by the inner UpdateAsyncTask. A button press writes the
 * entered name, or a default, into the same Section and saves it in the background, then finishes
 * with RESULT_OK. On that path and on back or up, the project is returned under "project_key".
 */
package eu.evdaro.pocketrequirements.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.support.OriginatorAware;
import eu.evdaro.pocketrequirements.model.Project;
import eu.evdaro.pocketrequirements.model.Section;
import eu.evdaro.pocketrequirements.service.SectionService;
import eu.evdaro.pocketrequirements.service.ServiceFactory;
import eu.evdaro.pocketrequirements.util.Analytics;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Update section activity.
 *
 */
public class UpdateSectionActivity extends Activity implements OriginatorAware {
    private static final String TAG_LOG = UpdateSectionActivity.class.getName();
    /**
     * Key for the Section parcelable in the launch extras and saved state; the project uses the
     * literal "project_key" everywhere instead.
     */
    public static final String UPDATE_SECTION_ACTION_ARG = "section";
    private String mOriginator;
    private Section mSection;
    /**
     * Never modified here; it is only shown in the label and passed back to the caller in each
     * result intent.
     */
    private Project mProject;
    /**
     * Created in onCreate and used only from the task's doInBackground.
     */
    private SectionService sectionService;
    private ProgressDialog progressDialog;


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_section);


        Bundle bundle;
        if (savedInstanceState != null) {
            // After recreation the saved state holds what onSaveInstanceState wrote, so it takes
            // precedence over the launch extras.
            bundle = savedInstanceState;
        } else {
            bundle = getIntent().getExtras();
        }

        /* Retrieve the originator activity, the section and the project. */
        try {
            // Without extras the bundle is null and this call throws; the catch rethrows it as
            // IllegalArgumentException.
            mOriginator = bundle.getString("originator_id");
            if (mOriginator != null) {
                Log.d(TAG_LOG, "UpdateSectionActivity: Originator class: " + mOriginator);
            }

            mSection = bundle.getParcelable(UPDATE_SECTION_ACTION_ARG);
            mProject = bundle.getParcelable("project_key");
            Log.d(TAG_LOG, "UpdateSectionActivity: Section and project successfully " +
                    "retrieved. Details: " + mSection);
        } catch (Exception e) {
            Log.e(TAG_LOG, "UpdateSectionActivity: Missing section and/or project data!");
            throw new IllegalArgumentException("Missing section and/or project data!");
        }

        /* Set the name and ID for the section. */

        TextView sectionId = (TextView) findViewById(R.id.update_section_form_sid);
        // The label combines the project name and the section number. String.valueOf prints "null"
        // for a missing name instead of failing.
        sectionId.setText(getString(R.string.form_add_new_section_sid, String.valueOf(mProject.getName()), String.valueOf(mSection.getSection_id())));

        EditText sectionName = (EditText) findViewById(R.id.update_section_form_name_input);
        // The input starts with the current name, so saving without edits keeps it.
        sectionName.setText(mSection.getName());

        // Date.
        TextView creationDate = (TextView) findViewById(R.id.update_section_form_date);
        // The creation date is only displayed and never written back.
        creationDate.setText(getString(R.string.form_update_section_date, mSection.getCreation_date()));


        /* Add a listener to the update section button. */
        ImageButton updateSectionButton = (ImageButton) findViewById(R.id.update_section_form_button);
        updateSectionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.d(TAG_LOG, "UpdateSectionActivity: Section update request");
                updateSection();

            }
        });

        // Update section service instance.
        sectionService = ServiceFactory.newSectionServiceInstance(this);

        /* Progress dialog. */
        progressDialog = new ProgressDialog(this);
        progressDialog.setOwnerActivity(this);
        progressDialog.setTitle(null);
        progressDialog.setMessage(getString(R.string.updating));
        progressDialog.setIndeterminate(true);
        // Touching outside only closes the dialog; the running save still completes and finishes
        // the activity.
        progressDialog.setCanceledOnTouchOutside(true);

        // Send hit.
        Analytics.sendHit(this, "Section", "Update");

        Log.d(TAG_LOG, "UpdateSectionActivity created");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG_LOG, "UpdateSectionActivity started");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG_LOG, "UpdateSectionActivity stopped");

    }

    @Override
    protected void onDestroy() {
        // The dialog's window goes with the activity, also when a save is still running.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the ones onCreate reads, so a recreated activity restores the same
        // section and project.
        outState.putString("originator_id", mOriginator);
        outState.putParcelable(UPDATE_SECTION_ACTION_ARG, mSection);
        outState.putParcelable("project_key", mProject);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart and reassigns the values onCreate already read from this same bundle.
        mOriginator = savedInstanceState.getString("originator_id");
        mSection = savedInstanceState.getParcelable(UPDATE_SECTION_ACTION_ARG);
        mProject = savedInstanceState.getParcelable("project_key");
    }

    @Override
    public void onBackPressed() {
        // Pass the project back.
        Intent data = new Intent();
        // The project goes back even on cancel, so the caller receives it on every result this
        // activity sets.
        data.putExtra("project_key", mProject);
        setResult(Activity.RESULT_CANCELED, data);
        // setResult has to come before super.onBackPressed, which finishes the activity; a result
        // set after finishing would not reach the caller.
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onNavigateUp() {
        // Pass the project back.
        Intent data = new Intent();
        data.putExtra("project_key", mProject);
        setResult(Activity.RESULT_CANCELED, data);
        // Up is handled like back: the activity finishes with a result instead of navigating to a
        // parent, and returning true marks the event as handled.
        finish();
        return true;
    }

    @Override
    public Class<?> getOriginatorClass() {
        Class<?> result = null;

        try {
            // An unknown class name is logged and yields null, so callers must handle a null
            // class.
            result = Class.forName(mOriginator);
        } catch (ClassNotFoundException e) {
            Log.e(TAG_LOG, "UpdateSectionActivity: Originator class not found. Details: " + e);
        }
        return result;
    }

    /**
     * Check the fields and update the section.
     */
    private void updateSection() {

        // Check the section name.
        Editable sectionNameInput = ((EditText) findViewById(R.id.update_section_form_name_input)).getText();
        String sectionName = "";
        // The name has no mandatory check: an empty input falls back to the default name string,
        // so the save always goes ahead.
        if (!TextUtils.isEmpty(sectionNameInput)) {
            sectionName = sectionNameInput.toString();
        } else {
            sectionName = getString(R.string.form_add_new_section_default_name);
        }
        // The name is set on mSection before the task starts, so a state save during the update
        // already includes it.
        mSection.setName(sectionName);


        // Update the section; the activity finishes once it is saved.
        UpdateAsyncTask updateAsyncTask = new UpdateAsyncTask();
        updateAsyncTask.execute(mSection);


    }

    // Private class to run the update process in background.
    private class UpdateAsyncTask extends AsyncTask<Section, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the dialog is visible
            // for the whole save.
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            progressDialog.dismiss();

            // Pass the data back: the owning project goes back to the caller.
            Intent data = new Intent();
            // The owning project is returned with RESULT_OK so the caller can go back to that
            // project's view.
            data.putExtra("project_key", mProject);
            setResult(Activity.RESULT_OK, data);
            finish();
        }

        @Override
        protected Integer doInBackground(Section... sections) {

            // Only the first section is saved, and the null return reaches onPostExecute, which
            // ignores it.
            sectionService.updateSection(sections[0]);
            return null;
        }
    }


}
