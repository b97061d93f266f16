package eu.evdaro.pocketrequirements.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.support.MetricsUtils;
import eu.evdaro.pocketrequirements.activity.support.OriginatorAware;
import eu.evdaro.pocketrequirements.activity.support.ProjectHolder;
import eu.evdaro.pocketrequirements.activity.support.SectionHolder;
import eu.evdaro.pocketrequirements.fragment.RequirementConstraintsTab;
import eu.evdaro.pocketrequirements.fragment.RequirementMainTab;
import eu.evdaro.pocketrequirements.fragment.RequirementRiskTab;
import eu.evdaro.pocketrequirements.fragment.RequirementTypeTab;
import eu.evdaro.pocketrequirements.model.Project;
import eu.evdaro.pocketrequirements.model.Requirement;
import eu.evdaro.pocketrequirements.model.Section;
import eu.evdaro.pocketrequirements.service.RequirementService;
import eu.evdaro.pocketrequirements.service.ServiceFactory;
import eu.evdaro.pocketrequirements.util.Analytics;

import java.lang.reflect.Method;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity hosting a four-tab form that builds one Requirement for a given Project and Section;
 * the fragments behind each tab all receive the same Requirement instance, so edits in any tab
 * land on one object.
 */
public class NewRequirementActivity extends Activity implements OriginatorAware, ProjectHolder, SectionHolder {

    public static final String ADD_NEW_REQUIREMENT_ACTION_ARG_PROJECT = "project";
    public static final String ADD_NEW_REQUIREMENT_ACTION_ARG_SECTION = "section";
    public static final String SELECTED_TAB_KEY = "selectedTab";
    private static final String TAG_LOG = NewRequirementActivity.class.getName();
    private static final String NEW_REQUIREMENT_KEY = "newRequirement";

    private String mOriginator;

    private Project mProject;

    private Section mSection;

    private int selectedTab;

    private RequirementService requirementService;

    private Requirement newRequirement;

    private RequirementMainTab newRequirementMainTab;
    private RequirementTypeTab newRequirementTypeTab;
    private RequirementRiskTab newRequirementRiskTab;
    private RequirementConstraintsTab newRequirementConstraintsTab;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_requirement);

        Bundle args;
        boolean savedState = false;

        // After recreation the saved Bundle supplies every argument, including the half-filled
        // Requirement, so the new Requirement and its generated ID are not created a second time.
        if(savedInstanceState != null) {
            savedState = true;

            args = savedInstanceState;

            // recover the previously selected tab
            selectedTab = args.getInt(SELECTED_TAB_KEY, 0);
            Log.d(TAG_LOG, "NewRequirementActivity: Previously selected tab: " + selectedTab);

            // recover the previously generated (or edited)new requirement
            newRequirement = args.getParcelable(NEW_REQUIREMENT_KEY);
            if(newRequirement != null) {
                Log.d(TAG_LOG, "NewRequirementActivity: Recovered previously saved Requirement. Details: " + newRequirement);
            }
        } else {
            args = getIntent().getExtras();
        }

        // Any failure while reading the arguments, including a null extras Bundle, is turned into
        // an IllegalArgumentException so the activity never runs without its Project and Section.
        try {
            // retrieve originator data
            mOriginator = args.getString("originator_id");
            if (mOriginator != null) {
                Log.d(TAG_LOG, "NewRequirementActivity: Originator class: " + mOriginator);
            }
            // retrieve Project data
            mProject = args.getParcelable(ADD_NEW_REQUIREMENT_ACTION_ARG_PROJECT);
            // retrieve Section data
            mSection = args.getParcelable(ADD_NEW_REQUIREMENT_ACTION_ARG_SECTION);
            // recover the previously selected tab
            selectedTab = args.getInt(SELECTED_TAB_KEY);
            Log.d(TAG_LOG, "NewRequirementActivity: Project and Section successfully retrieved. Details: Project: "
                    + mProject + " - Section: " + mSection);
        } catch (Exception e) {
            Log.e(TAG_LOG, "NewRequirementActivity: Missing project and/or section data!");
            throw new IllegalArgumentException("Missing project and/or section data!");
        }

        // initialize the service for requirements management
        requirementService = ServiceFactory.newRequirementServiceInstance(this);

        // if there are no previously saved data, create a new Requirement and populate its default fields
        if(!savedState) {
            // create a new Requirement
            newRequirement = new Requirement();
            // set defaults
            newRequirement.setUp_phase(Requirement.UP_INCEPTION);
            // set Section's ID
            newRequirement.setSection_id(mSection.getId());
            // generate a new Requirement ID
            newRequirement.setRequirement_id(requirementService.generateNewRequirementId(mSection.getId()));
        }

        Log.d(TAG_LOG, "NewRequirementActivity: Creating ActionBar");

        // initialize ActionBar
        ActionBar actionBar = getActionBar();
        // Tab navigation depends on the ActionBar, so the screen cannot work without it.
        if(actionBar == null) {
            Log.e(TAG_LOG, "NewRequirementActivity: ActionBar is not available");
            throw new IllegalArgumentException("ActionBar is not available");
        }

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // add "Main" tab bar
        ActionBar.Tab mainTab = actionBar.newTab()
                // set icon
                .setIcon(R.drawable.ic_home);
        // if we are working on tablet, show tab titles, otherwise, only icons
        if(MetricsUtils.isTablet(this)) {
            mainTab.setText(getString(R.string.title_activity_new_requirement_main_tab));
        }
        // Each tab keeps one fragment instance for the whole life of the activity; the listener
        // swaps it in and out of the anchor view instead of creating new ones.
        newRequirementMainTab = RequirementMainTab.newInstance(newRequirement);
        mainTab.setTabListener(new RequirementTabListener(newRequirementMainTab));
        actionBar.addTab(mainTab);

        Log.d(TAG_LOG, "NewRequirementActivity: Main tab created and added to the ActionBar");

        // add "Type" tab bar
        ActionBar.Tab typeTab = actionBar.newTab()
                // set icon
                .setIcon(R.drawable.ic_type);
        // if we are working on tablet, show tab titles, otherwise, only icons
        if(MetricsUtils.isTablet(this)) {
            typeTab.setText(getString(R.string.title_activity_new_requirement_type_tab));
        }
        newRequirementTypeTab = RequirementTypeTab.newInstance(newRequirement);
        typeTab.setTabListener(new RequirementTabListener(newRequirementTypeTab));
        actionBar.addTab(typeTab);

        Log.d(TAG_LOG, "NewRequirementActivity: Type tab created and added to the ActionBar");

        // add "Risk" tab bar
        ActionBar.Tab riskTab = actionBar.newTab()
                // set icon
                .setIcon(R.drawable.ic_money);
        // if we are working on tablet, show tab titles, otherwise, only icons
        if(MetricsUtils.isTablet(this)) {
            riskTab.setText(getString(R.string.title_activity_new_requirement_risk_tab));
        }
        newRequirementRiskTab = RequirementRiskTab.newInstance(newRequirement);
        riskTab.setTabListener(new RequirementTabListener(newRequirementRiskTab));
        actionBar.addTab(riskTab);

        Log.d(TAG_LOG, "NewRequirementActivity: Risk tab created and added to the ActionBar");

        // add "Constraints" tab bar
        ActionBar.Tab constraintsTab = actionBar.newTab()
                // set icon
                .setIcon(R.drawable.ic_link);
        // if we are working on tablet, show tab titles, otherwise, only icons
        if(MetricsUtils.isTablet(this)) {
            constraintsTab.setText(getString(R.string.title_activity_new_requirement_constraints_tab));
        }
        newRequirementConstraintsTab = RequirementConstraintsTab.newInstance(newRequirement);
        constraintsTab.setTabListener(new RequirementTabListener(newRequirementConstraintsTab));
        actionBar.addTab(constraintsTab);

        Log.d(TAG_LOG, "NewRequirementActivity: Constraints tab created and added to the ActionBar");

        // Runs after all four tabs are added, because the index refers to the order they were
        // added in: 0 Main, 1 Type, 2 Risk, 3 Constraints.
        actionBar.setSelectedNavigationItem(selectedTab);

        // force tabs to be shown below the ActionBar instead of embedded
        forceTabs();

        // retrieve the "new requirement" button
        ImageButton newRequirementButton = (ImageButton) findViewById(R.id.new_requirement_form_button);
        // register the button's listener for creating a new Requirement
        newRequirementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG_LOG, "NewRequirementActivity: New requirement request");
                // create a new requirement
                createNewRequirement();
            }
        });

        Analytics.sendHit(this, "Requirement", "Create");

        Log.d(TAG_LOG, "NewRequirementActivity created");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG_LOG, "NewRequirementActivity started");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG_LOG, "NewRequirementActivity stopped");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save information about the Activity's originator
        outState.putString("originator_id", mOriginator);
        // save the Project
        outState.putParcelable(ADD_NEW_REQUIREMENT_ACTION_ARG_PROJECT, mProject);
        // save the Section
        outState.putParcelable(ADD_NEW_REQUIREMENT_ACTION_ARG_SECTION, mSection);
        // save the selected tab bar
        outState.putInt(SELECTED_TAB_KEY, getActionBar().getSelectedNavigationIndex());
        // save the prepared (not saved) requirement
        outState.putParcelable(NEW_REQUIREMENT_KEY, newRequirement);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // restore Activity's originator data
        mOriginator = savedInstanceState.getString("originator_id");
        // restore Project data
        mProject = savedInstanceState.getParcelable(ADD_NEW_REQUIREMENT_ACTION_ARG_PROJECT);
        // restore Section data
        mSection = savedInstanceState.getParcelable(ADD_NEW_REQUIREMENT_ACTION_ARG_SECTION);
        // restore the selected tab
        selectedTab = savedInstanceState.getInt(SELECTED_TAB_KEY);
        // restore the prepared (not saved) requirement
        newRequirement = savedInstanceState.getParcelable(NEW_REQUIREMENT_KEY);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        forceTabs();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity; the canceled result set right after
        // still reaches the caller because the activity has not fully finished yet.
        super.onBackPressed();
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public boolean onNavigateUp() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
        return true;
    }

    @Override
    public Class<?> getOriginatorClass() {
        Class originatorClass = null;
        try {
            // mOriginator may be null when the caller did not pass "originator_id"; Class.forName
            // then throws a NullPointerException, which this catch does not handle.
            originatorClass = Class.forName(mOriginator);
        } catch (ClassNotFoundException e) {
            Log.e(TAG_LOG, "NewRequirementActivity: Originator class not found. Details: " + e);
        }
        return originatorClass;
    }

    @Override
    public Project getProject() {
        return mProject;
    }

    @Override
    public Section getSection() {
        return mSection;
    }

    /**
     * Keeps tabs in a row below the ActionBar; it runs again on every configuration change because
     * the bar may re-embed tabs after rotation.
     */
    private void forceTabs() {
        try {
            ActionBar actionBar = getActionBar();
            // setHasEmbeddedTabs is looked up by reflection on the ActionBar's runtime class; if
            // that class lacks the method, the catch below only logs and the tabs keep the
            // platform's default placement.
            Method setHasEmbeddedTabsMethod = actionBar.getClass().getDeclaredMethod("setHasEmbeddedTabs", Boolean.TYPE);
            setHasEmbeddedTabsMethod.setAccessible(true);
            setHasEmbeddedTabsMethod.invoke(actionBar, false);
        } catch(Exception e) {
            Log.e(TAG_LOG, "NewRequirementActivity: Error while reconfiguring ActionBar on change orientation. Details: " + e);
        }
    }

    private class RequirementTabListener implements ActionBar.TabListener {

        private Fragment fragment;

        public RequirementTabListener(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // replace the selected tab with the selected fragment
            ft.replace(R.id.requirement_anchor_point, fragment);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // remove the unselected tab
            ft.remove(fragment);
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }

    private void createNewRequirement() {
        // retrieve ActionBar
        ActionBar actionBar = getActionBar();

        if(actionBar == null) {
            Log.e(TAG_LOG, "NewRequirementActivity: ActionBar is not available");
            throw new IllegalArgumentException("ActionBar is not available");
        }

        // retrieve the selected tab
        switch(actionBar.getSelectedNavigationIndex()) {
            case 0: // "Main" tab selected
                // populate requirement data coming from "Main" tab
                newRequirementMainTab.populateRequirement();
                break;
            case 1: // "Type" tab selected
                // populate requirement data coming from "Type" tab
                newRequirementTypeTab.populateRequirement();
                break;
            case 2: // "Risk" tab selected
                // populate requirement data coming from "Risk" tab
                newRequirementRiskTab.populateRequirement();
                break;
            case 3: // "Constraints" tab selected
                // populate requirement data coming from "Constraints" tab
                newRequirementConstraintsTab.populateRequirement();
                break;
            default:
                break;
        }

        Log.d(TAG_LOG, "NewRequirementActivity: New requirement populated");

        // validate the requirement object's mandatory fields
        boolean isOk = true;
        if(TextUtils.isEmpty(newRequirement.getName())) {
            isOk = false;
        }
        if(TextUtils.isEmpty(newRequirement.getDescription())) {
            isOk = false;
        }

        // Name and description are mandatory; on failure the user is moved to the Main tab, which
        // holds them, and the activity stays open.
        if(!isOk) {
            // select the "Main" tab
            if(actionBar.getSelectedNavigationIndex() != 0) {
                actionBar.selectTab(actionBar.getTabAt(0));
            }
            // show a toast if mandatory fields are missing
            Toast.makeText(this, getString(R.string.form_add_new_requirement_mandatory_fields), Toast.LENGTH_LONG).show();
        } else {
            // create the new Requirement
            requirementService.createNewRequirement(newRequirement, mProject, mSection);
            // return the result to the caller
            Intent intent = new Intent();
            // pass project data
            intent.putExtra("project_key", mProject);
            // pass section data
            intent.putExtra("section_key", mSection);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
