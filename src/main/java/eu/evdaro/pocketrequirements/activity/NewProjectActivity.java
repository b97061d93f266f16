/*
 * Collects a name, customer and optional description from a form. When both required fields are
 * filled, it creates the project through ProjectService and finishes with RESULT_OK. The button
 * listener set in onCreate calls createNewProject, which relies on the service that the same
 * onCreate builds. Back and up navigation finish with RESULT_CANCELED, and no result intent
 * carries extras.
 */
package eu.evdaro.pocketrequirements.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.model.AbstractBean;
import eu.evdaro.pocketrequirements.model.Project;
import eu.evdaro.pocketrequirements.service.ProjectService;
import eu.evdaro.pocketrequirements.service.ServiceFactory;
import eu.evdaro.pocketrequirements.util.Analytics;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Create a new project
 */
public class NewProjectActivity extends Activity {

    private static final String TAG_LOG = NewProjectActivity.class.getName();
    private ProjectService projectService;

    @SuppressWarnings("Duplicates")
    @Override
    protected void attachBaseContext(final Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @SuppressWarnings("Duplicates")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_project);

        final ImageButton newProjectButton = (ImageButton) findViewById(R.id.new_project_form_button);

        newProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.d(TAG_LOG, "NewProjectActivity: New project creation request");
                createNewProject();
            }
        });

        // createNewProject needs this service; it is set here, before any button click can reach
        // that method.
        projectService = ServiceFactory.newProjectServiceInstance(this);

        Analytics.sendHit(this, "Project", "Create");

        Log.d(TAG_LOG, "NewProjectActivity created");
    }


    @SuppressWarnings("Duplicates")
    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG_LOG, "NewProjectActivity started");
    }


    @SuppressWarnings("Duplicates")
    @Override
    protected void onStop() {
        super.onStop();

        Log.d(TAG_LOG, "NewProjectActivity stopped");
    }


    @Override
    public void onBackPressed() {
        // The result is set before super, which finishes the activity, so the caller receives it.
        final Intent resultIntent = new Intent();
        setResult(RESULT_CANCELED, resultIntent);
        super.onBackPressed();
        finish();
    }


    @SuppressWarnings("Duplicates")
    @Override
    public boolean onNavigateUp() {

        final Intent resultIntent = new Intent();
        setResult(RESULT_CANCELED, resultIntent);
        finish();

        // Returns true without calling super, because finish already leaves the screen.
        return true;
    }


    /**
     * Create a new project with entered data
     */
    private void createNewProject() {

        // Both required fields are checked before deciding, so every empty one gets its own error
        // mark in the same pass.
        boolean formIsOk = true;

        // Validate fields
        Editable fieldContent = ((EditText) findViewById(R.id.new_project_form_name_input)).getText();

        // TextUtils.isEmpty treats null and zero-length text as empty; text made only of spaces
        // passes.
        if (TextUtils.isEmpty(fieldContent)) {
            ((EditText) findViewById(R.id.new_project_form_name_input)).setError(getString(R.string.mandatory));
            formIsOk = false;
        }


        fieldContent = ((EditText) findViewById(R.id.new_project_form_customer_input)).getText();

        if (TextUtils.isEmpty(fieldContent)) {
            ((EditText) findViewById(R.id.new_project_form_customer_input)).setError(getString(R.string.mandatory));
            formIsOk = false;
        }

        final String newProjectName = ((EditText) findViewById(R.id.new_project_form_name_input)).getText().toString();
        final String newProjectCustomer = ((EditText) findViewById(R.id.new_project_form_customer_input)).getText().toString();
        final String newProjectDescription;

        // An empty description is replaced by a default string, so the project always gets a
        // description.
        Editable newProjectDescriptionFieldContent = ((EditText) findViewById(R.id.new_project_form_description_input)).getText();
        if (!TextUtils.isEmpty(newProjectDescriptionFieldContent)) {
            newProjectDescription = ((EditText) findViewById(R.id.new_project_form_description_input)).getText().toString();
        } else {
            newProjectDescription = getString(R.string.new_project_default_description);
        }


        // When the form is invalid, the activity stays open with the entered text and the error
        // marks.
        if (!formIsOk) {
            Toast.makeText(this, getString(R.string.form_add_new_project_mandatory_fields), Toast.LENGTH_SHORT).show();
        } else {

            // Create project
            final Project newProject = Project.newInstance(AbstractBean.EMPTY_ID, newProjectName, newProjectCustomer, newProjectDescription, null);
            // Nothing checks the outcome of this call, so RESULT_OK is set as soon as it returns
            // normally.
            projectService.createNewProject(newProject);

            final Intent resultIntent = new Intent();
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }
}
