/*
 * Shows an edit form for an existing project and saves the changes. onCreate reads the Project and
 * the originator class name from the saved state or the launch extras, prefills the inputs and
 * creates the ProjectService and progress dialog that the inner UpdateAsyncTask later uses. A
 * button press runs updateProject, which validates the inputs, writes them into the same Project
 * instance and saves it on a background thread. The activity then finishes with RESULT_OK. Back
 * and up finish with RESULT_CANCELED and an empty intent.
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
import android.widget.Toast;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.support.OriginatorAware;
import eu.evdaro.pocketrequirements.model.Project;
import eu.evdaro.pocketrequirements.service.ProjectService;
import eu.evdaro.pocketrequirements.service.ServiceFactory;
import eu.evdaro.pocketrequirements.util.Analytics;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Update project activity.
 *
 */
public class UpdateProjectActivity extends Activity implements OriginatorAware {
    private static final String TAG_LOG = UpdateProjectActivity.class.getName();
    /**
     * Key for the Project parcelable in both the launch extras and the saved instance state, so
     * callers must put the project under this name.
     */
    public static final String UPDATE_PROJECT_ACTION_ARG = "project";
    /**
     * Fully qualified class name of the launching activity, read from "originator_id"; it may be
     * null.
     */
    private String mOriginator;
    /**
     * The project being edited; updateProject changes this instance in place and hands it to the
     * background task.
     */
    private Project mProject;
    /**
     * Created in onCreate and used only from the task's doInBackground.
     */
    private ProjectService projectService;
    private ProgressDialog progressDialog;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the custom fonts apply to the inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_project);


        Bundle bundle;
        // After recreation the saved state holds what onSaveInstanceState wrote, so it takes
        // precedence over the original launch extras.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = getIntent().getExtras();
        }

        /* Retrieve the originator activity and the project. */
        try {
            // Without extras the bundle is null and this call throws; the catch turns that into an
            // IllegalArgumentException, so the activity fails at creation.
            mOriginator = bundle.getString("originator_id");
            if (mOriginator != null) {
                Log.d(TAG_LOG, "UpdateProjectActivity: Originator class: " + mOriginator);
            }

            mProject = bundle.getParcelable(UPDATE_PROJECT_ACTION_ARG);
            Log.d(TAG_LOG, "UpdateProjectActivity: Project successfully " +
                    "retrieved. Details: " + mProject);
        } catch (Exception e) {
            Log.e(TAG_LOG, "UpdateProjectActivity: Missing project data!");
            throw new IllegalArgumentException("Missing project data!");
        }

        /* Set the details for the project. */
        EditText projectName = (EditText) findViewById(R.id.update_project_form_name_input);
        // The inputs start with the current values, so saving unchanged fields keeps them as they
        // were.
        projectName.setText(mProject.getName());
        EditText projectCustomer = (EditText) findViewById(R.id.update_project_form_customer_input);
        projectCustomer.setText(mProject.getCustomer());
        EditText projectDescription = (EditText) findViewById(R.id.update_project_form_description_input);
        projectDescription.setText(mProject.getDescription());

        TextView creationDate = (TextView) findViewById(R.id.update_project_form_date);
        // The creation date is only displayed and is never written back to the project.
        creationDate.setText(getString(R.string.form_update_project_date, mProject.getCreation_date()));


        /* Add a listener to the update project button. */
        ImageButton updateProjectButton = (ImageButton) findViewById(R.id.update_project_form_button);
        updateProjectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d(TAG_LOG, "UpdateProjectActivity: Project update request");
                updateProject();
            }
        });

        // Update project service instance.
        projectService = ServiceFactory.newProjectServiceInstance(this);

        /* Progress dialog. */
        progressDialog = new ProgressDialog(this);
        progressDialog.setOwnerActivity(this);
        progressDialog.setTitle(null);
        progressDialog.setMessage(getString(R.string.updating));
        progressDialog.setIndeterminate(true);
        // Touching outside only closes the dialog; nothing cancels the task, so the save still
        // completes and finishes the activity.
        progressDialog.setCanceledOnTouchOutside(true);


        // Send hit.
        Analytics.sendHit(this, "Project", "Update");

        Log.d(TAG_LOG, "UpdateProjectActivity created");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG_LOG, "UpdateProjectActivity started");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG_LOG, "UpdateProjectActivity stopped");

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
        // Uses the same keys that onCreate reads, so a recreated activity parses this bundle
        // exactly like the launch extras.
        outState.putString("originator_id", mOriginator);
        outState.putParcelable(UPDATE_PROJECT_ACTION_ARG, mProject);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart and reassigns the values onCreate already read from this same bundle.
        mOriginator = savedInstanceState.getString("originator_id");
        mProject = savedInstanceState.getParcelable(UPDATE_PROJECT_ACTION_ARG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Pass the result back.
        Intent data = new Intent();
        // An empty intent with RESULT_CANCELED tells the caller that nothing was saved.
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    @Override
    public boolean onNavigateUp() {
        // Pass the result back.
        Intent data = new Intent();
        // Up is handled like back: the activity finishes with a result instead of navigating to a
        // parent, and returning true marks the event as handled.
        setResult(Activity.RESULT_CANCELED, data);
        finish();
        return true;
    }

    @Override
    public Class<?> getOriginatorClass() {
        Class<?> result = null;

        try {
            // An unknown class name is logged and yields null, so callers of getOriginatorClass
            // must handle null.
            result = Class.forName(mOriginator);
        } catch (ClassNotFoundException e) {
            Log.e(TAG_LOG, "UpdateProjectActivity: Originator class not found. Details: " + e);
        }
        return result;
    }

    /**
     * Check the fields and update the project.
     */
    private void updateProject() {
        // Both mandatory checks run even when the first fails, so each empty field gets its error
        // mark in one pass.
        boolean isOk = true;


        // Check the project name.
        Editable projectNameInput = ((EditText) findViewById(R.id.update_project_form_name_input)).getText();
        String projectName = "";
        // TextUtils.isEmpty counts only null or zero length as empty, so a name of " " is
        // accepted.
        if (!TextUtils.isEmpty(projectNameInput)) {
            projectName = projectNameInput.toString();
        } else {
            ((EditText) findViewById(R.id.update_project_form_name_input)).setError(getString(R.string.mandatory));
            isOk = false;
        }

        // Check the project customer.
        Editable projectCustomerInput = ((EditText) findViewById(R.id.update_project_form_customer_input)).getText();
        String projectCustomer = "";
        if (!TextUtils.isEmpty(projectCustomerInput)) {
            projectCustomer = projectCustomerInput.toString();
        } else {
            ((EditText) findViewById(R.id.update_project_form_customer_input)).setError(getString(R.string.mandatory));
            isOk = false;
        }

        // Check the project description.
        Editable projectDescriptionInput = ((EditText) findViewById(R.id.update_project_form_description_input)).getText();
        // The description is optional; an empty input is stored as null rather than "".
        String projectDescription = null;
        if (!TextUtils.isEmpty(projectDescriptionInput)) {
            projectDescription = projectDescriptionInput.toString();
        }


        // On failure mProject is left untouched, and the toast and field errors are the only
        // feedback.
        if (!isOk) {
            Toast.makeText(this, getString(R.string.form_update_project_mandatory_fields), Toast.LENGTH_SHORT).show();
        } else {


            // Update the project object.
            mProject.setName(projectName);
            // The edits go into mProject before the task starts, so a state save during the update
            // already includes them.
            mProject.setCustomer(projectCustomer);
            mProject.setDescription(projectDescription);

            // Update the project.
            UpdateAsyncTask updateAsyncTask = new UpdateAsyncTask();
            // The update runs in the background; the activity finishes once it is saved.
            updateAsyncTask.execute(mProject);

        }


    }

    // Private class to run the update process in background.
    private class UpdateAsyncTask extends AsyncTask<Project, Integer, Integer> {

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

            // Pass the data back.
            Intent data = new Intent();
            // The caller gets RESULT_OK with no extras and must reload the project itself.
            setResult(Activity.RESULT_OK, data);
            finish();
        }

        @Override
        protected Integer doInBackground(Project... projects) {

            // Only the first project is saved, and the null return reaches onPostExecute, which
            // ignores it.
            projectService.updateProject(projects[0]);
            return null;
        }
    }


}
