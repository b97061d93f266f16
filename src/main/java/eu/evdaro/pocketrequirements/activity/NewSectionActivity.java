/*
 * Collects a name for a new section of a project and stores it when the form button is tapped.
 * onCreate reads the originator and the project from the saved state or the intent extras, gets a
 * SectionService from ServiceFactory, asks it for the next section ID of that project and shows
 * the project name with that ID. createNewSection builds the Section, hands it to the service and
 * returns the project to the caller with RESULT_OK. Back and up navigation return RESULT_CANCELED
 * without storing anything.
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
import android.widget.TextView;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.support.OriginatorAware;
import eu.evdaro.pocketrequirements.model.AbstractBean;
import eu.evdaro.pocketrequirements.model.Project;
import eu.evdaro.pocketrequirements.model.Section;
import eu.evdaro.pocketrequirements.service.SectionService;
import eu.evdaro.pocketrequirements.service.ServiceFactory;
import eu.evdaro.pocketrequirements.util.Analytics;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NewSectionActivity extends Activity implements OriginatorAware {

    /**
     * Extras and saved-state key under which the Project parcelable travels.
     */
    public static final String ADD_NEW_SECTION_ACTION_ARG = "project";
    private static final String TAG_LOG = NewSectionActivity.class.getName();
    private static final String NEW_SECTION_ID_KEY = "newSectionId";

    private String mOriginator;

    private Project mProject;

    private SectionService sectionService;

    /**
     * Section number within the project; it is shown in the SID label and passed as the third
     * argument of Section.newInstance.
     */
    private long newSectionId;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_section);

        Bundle args;
        // After recreation the saved state is read instead of the intent, since
        // onSaveInstanceState writes the same keys.
        if(savedInstanceState != null) {
            args = savedInstanceState;
        } else {
            args = getIntent().getExtras();
        }

        // Any exception while reading, such as args being null when the activity was started
        // without extras, is rethrown as an IllegalArgumentException.
        try {
            // retrieve originator data
            mOriginator = args.getString("originator_id");
            if (mOriginator != null) {
                Log.d(TAG_LOG, "NewSectionActivity: Originator class: " + mOriginator);
            }
            // retrieve Project data
            mProject = args.getParcelable(ADD_NEW_SECTION_ACTION_ARG);
            Log.d(TAG_LOG, "NewSectionActivity: Project successfully retrieved. Details: " + mProject );
        } catch (Exception e) {
            Log.e(TAG_LOG, "NewSectionActivity: Missing project data!");
            throw new IllegalArgumentException("Missing project data!");
        }

        // initialize the service for sections management
        sectionService = ServiceFactory.newSectionServiceInstance(this);

        // generate the new Section ID
        newSectionId = sectionService.generateNewSectionId(mProject.getId());

        // retrieve the SID view
        TextView sectionId = (TextView) findViewById(R.id.new_section_form_sid);
        // set the project name and the new Section ID
        sectionId.setText(getString(R.string.form_add_new_section_sid, String.valueOf(mProject.getName()),
                String.valueOf(newSectionId)));

        // retrieve the "new section" button
        ImageButton newSectionButton = (ImageButton) findViewById(R.id.new_section_form_button);
        // register the button's listener for creating a new Section
        newSectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG_LOG, "NewSectionActivity: New section request");
                // create a new section
                createNewSection();
            }
        });

        Analytics.sendHit(this, "Section", "Create");

        Log.d(TAG_LOG, "NewSectionActivity created");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG_LOG, "NewSectionActivity started");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG_LOG, "NewSectionActivity stopped");
    }

    /**
     * The originator and project keys match those read in onCreate, so a recreated activity finds
     * its data in savedInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save information about the Activity's originator
        outState.putString("originator_id", mOriginator);
        // save the Project
        outState.putParcelable(ADD_NEW_SECTION_ACTION_ARG, mProject);
        // save the new section ID
        outState.putLong(NEW_SECTION_ID_KEY, newSectionId);
    }

    /**
     * This runs after onCreate, so on recreation newSectionId ends up as the saved value,
     * replacing the one just generated in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // restore Activity's originator data
        mOriginator = savedInstanceState.getString("originator_id");
        // restore Project data
        mProject = savedInstanceState.getParcelable(ADD_NEW_SECTION_ACTION_ARG);
        // restore new section ID
        newSectionId = savedInstanceState.getLong(NEW_SECTION_ID_KEY);
    }

    /**
     * The result is set before super.onBackPressed because the default back handling finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onNavigateUp() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
        return true;
    }

    /**
     * Resolves the stored originator class name by reflection and returns null when no such class
     * can be loaded.
     */
    @Override
    public Class<?> getOriginatorClass() {
        Class originatorClass = null;
        try {
            originatorClass = Class.forName(mOriginator);
        } catch (ClassNotFoundException e) {
            Log.e(TAG_LOG, "NewSectionActivity: Originator class not found. Details: " + e);
        }
        return originatorClass;
    }

    private void createNewSection() {
        // retrieve the section name
        EditText sectionNameInput = (EditText) findViewById(R.id.new_section_form_name_input);
        Editable name = sectionNameInput.getText();
        String stringName;
        // TextUtils.isEmpty treats null and zero-length text alike, so an empty field gets the
        // default name resource, while a field holding only spaces, such as "  ", is kept as
        // typed.
        if(!TextUtils.isEmpty(name)) {
            stringName = name.toString();
        } else {
            stringName = getString(R.string.form_add_new_section_default_name);
        }
        // create a new Section object
        Section newSection = Section.newInstance(AbstractBean.EMPTY_ID, mProject.getId(), newSectionId, stringName, null);
        // pass the new Section to the section service
        sectionService.createNewSection(newSection);
        // return the result to the caller
        Intent intent = new Intent();
        // pass project data
        intent.putExtra("project_key", mProject);
        // Only the project goes back to the caller, under "project_key"; the created section
        // itself is not put in the result.
        setResult(RESULT_OK, intent);
        finish();
    }
}
