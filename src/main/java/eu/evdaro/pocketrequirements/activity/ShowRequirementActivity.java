/*
 * Shows one requirement, read from the launching intent or from saved state, across four
 * action-bar tabs. Each tab's fragment gets the same mRequirement, and the fragments swap in and
 * out of one anchor view. The update button asks the selected tab's fragment to populate the
 * requirement and checks the name and description. It then saves through RequirementService on an
 * AsyncTask and returns the project and section as the result. Delete goes through a confirmation
 * dialog whose onConfirm callback starts a background delete. Both tasks share one ProgressDialog
 * and finish the activity when done, while back and up navigation finish with RESULT_CANCELED.
 */
package eu.evdaro.pocketrequirements.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.support.ConfirmationDialogActivity;
import eu.evdaro.pocketrequirements.activity.support.MetricsUtils;
import eu.evdaro.pocketrequirements.activity.support.OriginatorAware;
import eu.evdaro.pocketrequirements.activity.support.ProjectHolder;
import eu.evdaro.pocketrequirements.activity.support.SectionHolder;
import eu.evdaro.pocketrequirements.fragment.ConfirmationDialogFragment;
import eu.evdaro.pocketrequirements.fragment.RequirementConstraintsTab;
import eu.evdaro.pocketrequirements.fragment.RequirementMainTab;
import eu.evdaro.pocketrequirements.fragment.RequirementRiskTab;
import eu.evdaro.pocketrequirements.fragment.RequirementTypeTab;
import eu.evdaro.pocketrequirements.model.AbstractBean;
import eu.evdaro.pocketrequirements.model.Project;
import eu.evdaro.pocketrequirements.model.Requirement;
import eu.evdaro.pocketrequirements.model.Section;
import eu.evdaro.pocketrequirements.service.RequirementService;
import eu.evdaro.pocketrequirements.service.ServiceFactory;
import eu.evdaro.pocketrequirements.util.Analytics;

import java.lang.reflect.Method;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as originator, project holder and section holder for its tab fragments, and as host and
 * listener of the confirmation dialog.
 */
public class ShowRequirementActivity extends FragmentActivity implements OriginatorAware, ProjectHolder, SectionHolder, ConfirmationDialogActivity, ConfirmationDialogFragment.ConfirmationDialogListener {

	/**
	 * Extra keys for the Parcelable project, section and requirement; onSaveInstanceState reuses
	 * the same keys, so onCreate reads either bundle the same way.
	 */
	public static final String SHOW_REQUIREMENT_ACTION_ARG_PROJECT="project";
	public static final String SHOW_REQUIREMENT_ACTION_ARG_SECTION="section";
	public static final String SHOW_REQUIREMENT_ACTION_ARG_REQUIREMENT="requirement";
	/**
	 * Key for the selected tab index, written on state save and read back before the tabs are
	 * built.
	 */
	public static final String SELECTED_TAB_KEY="selectedTab";

    private static final String TAG_LOG = ShowRequirementActivity.class.getName();
    /**
     * Tag sent to the confirmation dialog under "request"; onConfirm starts a delete only when the
     * request it receives equals this tag.
     */
    private static final String DELETE_CONFIRMATION_REQUEST = "delete_requirement";
    private RequirementService requirementService;

    private String mOriginator;
    private Project mProject;
    private Section mSection;
    private Requirement mRequirement;

    /**
     * One dialog shared by the update and delete tasks; each sets its own message before showing
     * it.
     */
    private ProgressDialog progressDialog;

    /**
     * Stays 0 on a fresh launch, so the main tab opens first; after recreation it holds the index
     * saved in onSaveInstanceState.
     */
    private int selectedTab;

    /**
     * Tab fragments are created once in onCreate; updateRequirement picks one by the action bar's
     * selected index, so indexes 0 to 3 must match the order in which the tabs are added.
     */
    private RequirementMainTab requirementMainTab;
    private RequirementTypeTab requirementTypeTab;
    private RequirementRiskTab requirementRiskTab;
    private RequirementConstraintsTab requirementConstraintsTab;
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the context with Calligraphy so views inflated in this activity get its font
		// handling.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_requirement);

        Bundle bundle;

        // Saved state takes precedence over intent extras, so a recreated activity reuses the
        // objects it saved rather than the original launch data.
        if (savedInstanceState != null) {
            // Prima proviamo a ricostruire il bundle salvato aprecedentemente
            bundle = savedInstanceState;
            selectedTab = bundle.getInt(SELECTED_TAB_KEY, 0);
            Log.d(TAG_LOG, "ShowRequirementActivity: Previously selected tab: " + selectedTab);
        } else {
            bundle = getIntent().getExtras();
        }

        // A null bundle (no extras) makes getString throw, which becomes an
        // IllegalArgumentException; missing keys alone only leave the fields null.
        try {
            // originator_id holds a class name that getOriginatorClass later resolves.
            mOriginator = bundle.getString("originator_id");

            if (mOriginator != null) {
                Log.d(TAG_LOG, "ShowRequirementActivity: Originator class: " + mOriginator);
            }

            mProject = bundle.getParcelable(SHOW_REQUIREMENT_ACTION_ARG_PROJECT);
            mSection = bundle.getParcelable(SHOW_REQUIREMENT_ACTION_ARG_SECTION);
            mRequirement = bundle.getParcelable(SHOW_REQUIREMENT_ACTION_ARG_REQUIREMENT);
            Log.d(TAG_LOG, "NewRequirementActivity: Project, Section and Requirement successfully retrieved. " +
            		"Details: Project: "+mProject+" - Section: "+mSection+" - Requirement: "+mRequirement);
        } catch (Exception e) {
            Log.e(TAG_LOG, "NewRequirementActivity: Missing project and/or section and/or requirement data!");
            throw new IllegalArgumentException("Missing project and/or section and/or requirement data!");
        }

		Log.d(TAG_LOG, "NewRequirementActivity: Creating ActionBar");

		// Get the ActionBar
		final ActionBar actionBar = getActionBar();
		// Tabs need the framework ActionBar, so creation stops here when none is provided.
		if (actionBar == null) {
			Log.e(TAG_LOG, "ShowRequirementActivity: ActionBar is not available");
			throw new IllegalArgumentException("ActionBar is not available");
		}
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// On phones each tab shows only an icon; tablets also get a text label.
		ActionBar.Tab tab = actionBar.newTab()
				.setIcon(R.drawable.ic_home);

		if (MetricsUtils.isTablet(this)) {

			tab.setText(getString(R.string.title_activity_show_requirement_main_tab));
		}

		requirementMainTab = RequirementMainTab.newInstance(mRequirement);

		// The listener swaps this fragment into requirement_anchor_point whenever the tab is
		// selected.
		tab.setTabListener(new RequirementTabListener(requirementMainTab));

		actionBar.addTab(tab);
		
		Log.d(TAG_LOG, "ShowRequirementActivity: Main tab created and added to the ActionBar");

		tab = actionBar.newTab()
				.setIcon(R.drawable.ic_type);

		if (MetricsUtils.isTablet(this)) {

			tab.setText(getString(R.string.title_activity_show_requirement_type_tab));
		}

		requirementTypeTab = RequirementTypeTab.newInstance(mRequirement);

		tab.setTabListener(new RequirementTabListener(requirementTypeTab));

		actionBar.addTab(tab);
		
		Log.d(TAG_LOG, "ShowRequirementActivity: Type tab created and added to the ActionBar");

		tab = actionBar.newTab()
				.setIcon(R.drawable.ic_money);

		if (MetricsUtils.isTablet(this)) {

			tab.setText(getString(R.string.title_activity_show_requirement_risk_tab));
		}

		requirementRiskTab = RequirementRiskTab.newInstance(mRequirement);

		tab.setTabListener(new RequirementTabListener(requirementRiskTab));

		actionBar.addTab(tab);
		
		Log.d(TAG_LOG, "ShowRequirementActivity: Risk tab created and added to the ActionBar");

		tab = actionBar.newTab()
				.setIcon(R.drawable.ic_link);

		if (MetricsUtils.isTablet(this)) {

			tab.setText(getString(R.string.title_activity_show_requirement_constraints_tab));
		}

		requirementConstraintsTab = RequirementConstraintsTab.newInstance(mRequirement);

		tab.setTabListener(new RequirementTabListener(requirementConstraintsTab));

		actionBar.addTab(tab);
		
		Log.d(TAG_LOG, "ShowRequirementActivity: Constraints tab created and added to the ActionBar");
		
		// Selecting the tab fires its listener, so the saved tab's fragment is the one shown
		// first; with selectedTab 2 the risk tab opens.
		actionBar.setSelectedNavigationItem(selectedTab);
		
        // Force tabs position
        forceTabs();

        // Update Requirement button listener
        ImageButton updateRequirementButton = (ImageButton) findViewById(R.id.update_requirement_form_button);

        // The button is hidden when the project is locked (getLocked() == 1) or the requirement is
        // in the UP_TRANSITION phase, so no update can start from this screen.
        if (mProject.getLocked() == 1 || mRequirement.getUp_phase() == Requirement.UP_TRANSITION) {

        	// Hide the button if User can't (or don't want to) update the requirement
        	updateRequirementButton.setVisibility(View.INVISIBLE);
        } else {

        	updateRequirementButton.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View view) {
        			Log.d(TAG_LOG,  "ShowRequirementActivity: Requirement update request");
        			updateRequirement();
        		}
        	});
        }

        requirementService = ServiceFactory.newRequirementServiceInstance(this);

        // Touching outside dismisses the dialog, but no cancel listener is set, so a running task
        // continues and still finishes the activity.
        progressDialog = new ProgressDialog(this);
        progressDialog.setOwnerActivity(this);
        progressDialog.setTitle(null);
        progressDialog.setMessage(getString(R.string.generic_loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(true);

        // Records a read hit each time onCreate runs.
        Analytics.sendHit(this, "Requirement", "Read");
        
        Log.d(TAG_LOG, "ShowRequirementActivity created");
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG_LOG, "ShowRequirementActivity started");
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d(TAG_LOG, "ShowRequirementActivity stopped");
    }

    @Override
    protected void onDestroy() {
        // The dialog's window goes with the activity, also when a save is still running.
        progressDialog.dismiss();
        super.onDestroy();
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Save to the incoming Bundle the data to preserve
		super.onSaveInstanceState(outState);
		// Uses the same keys onCreate reads, plus the action bar's current tab index, so a
		// recreated activity returns to the same tab.
		outState.putString("originator_id", mOriginator);
		outState.putParcelable(SHOW_REQUIREMENT_ACTION_ARG_PROJECT, mProject);
        outState.putParcelable(SHOW_REQUIREMENT_ACTION_ARG_SECTION, mSection);
        outState.putParcelable(SHOW_REQUIREMENT_ACTION_ARG_REQUIREMENT, mRequirement);
        outState.putInt(SELECTED_TAB_KEY, getActionBar().getSelectedNavigationIndex());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Restore the preserved data from the incoming Bundle
		super.onRestoreInstanceState(savedInstanceState);
		// Called after onStart; reads back the values written in onSaveInstanceState.
		mOriginator = savedInstanceState.getString("originator_id");
		mProject = savedInstanceState.getParcelable(SHOW_REQUIREMENT_ACTION_ARG_PROJECT);
        mSection = savedInstanceState.getParcelable(SHOW_REQUIREMENT_ACTION_ARG_SECTION);
        mRequirement = savedInstanceState.getParcelable(SHOW_REQUIREMENT_ACTION_ARG_REQUIREMENT);
        selectedTab = savedInstanceState.getInt(SELECTED_TAB_KEY);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // forceTabs is applied again because onCreate applied the tab placement only once.
        forceTabs();
    }
    
    @SuppressLint("NewApi")
	@Override
    public void onBackPressed() {
        super.onBackPressed();

        // Back and up both report RESULT_CANCELED with an empty intent, so the caller receives no
        // project or section.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }
	
	@SuppressLint("NewApi")
	@Override
	public boolean onNavigateUp() {

		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();

		return true;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Delete is always shown as an action item, except for a locked project, where it is
        // hidden entirely.
        getMenuInflater().inflate(R.menu.menu_requirement_detail, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_requirement_delete);

        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (mProject.getLocked() == 1)
        	menu.findItem(R.id.menu_requirement_delete).setVisible(false);

        return true;
    }
	
	@SuppressLint("NewApi")
	@Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();
        switch (id) {

            // Home delegates to onNavigateUp so both paths produce the same canceled result.
            case android.R.id.home:
                onNavigateUp();
                break;

            case R.id.menu_requirement_delete:
                deleteRequirement();
                break;
        }

        // Returns true for every item, unknown ids included.
        return true;
    }
	
	@Override
    public Class<?> getOriginatorClass() {

        Class c;

        // A class name that cannot be loaded yields null instead of an exception.
        try {
            c = Class.forName(mOriginator);
        } catch (ClassNotFoundException e) {
            Log.e(TAG_LOG, "ShowRequirementActivity: Originator class not found. Details: " + e);
            c = null;
        }

        return c;
    }
	
	@Override
	public Project getProject() {
		
		return mProject;
	}
	
	@Override
	public Section getSection() {

		return mSection;
	}

	@Override
	public void showConfirmationDialog(DialogFragment dialogFragment) {

		// Uses the support fragment manager because the dialog is a support DialogFragment.
		dialogFragment.show(getSupportFragmentManager(), "confirmation_dialog");

	}

	@Override
	public void onConfirm(String request, long id) {

		Log.d(TAG_LOG, "ShowRequirementActivity: Confirmation successful. Request: "+request);

		// Only the delete tag starts work; the id is not used, because the requirement to delete
		// is mRequirement.
		if (TextUtils.equals(request, DELETE_CONFIRMATION_REQUEST)) {

			new DeleteAsyncTask().execute();
		}
	}

	@Override
	public void onDeny(String request, long id) {

		Log.d(TAG_LOG, "ShowRequirementActivity: Confirmation denied. Request: "+request);

	}
	
	// Forces the tabs into their own row instead of embedding them in the ActionBar
	private void forceTabs() {

        try {
            ActionBar actionBar = getActionBar();
            // getDeclaredMethod searches only the runtime ActionBar class itself, and
            // setAccessible allows a non-public method to be called; passing false asks for tabs
            // in a separate row. Any failure is logged, and the tabs keep their default placement.
            Method setHasEmbeddedTabsMethod = actionBar.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
            setHasEmbeddedTabsMethod.setAccessible(true);
            setHasEmbeddedTabsMethod.invoke(actionBar, false);
        }
        catch (Exception e) {
            Log.e(TAG_LOG, "ShowRequirementActivity: Error while reconfiguring ActionBar on change orientation. Details: "+e);
        }
    }

	private void updateRequirement() {

		if (getActionBar() == null) {
			Log.e(TAG_LOG, "ShowRequirementActivity: ActionBar is not available");
			throw new IllegalArgumentException("ActionBar is not available");
		}

		// Only the fragment on screen is asked to populate the requirement; the name and
		// description checks below then read mRequirement.
		switch (getActionBar().getSelectedNavigationIndex()) {

		case 0:
			// Main tab
			requirementMainTab.populateRequirement();
			break;

		case 1:
			// Type tab
			requirementTypeTab.populateRequirement();
			break;

		case 2:
			// Risk tab
			requirementRiskTab.populateRequirement();
			break;

		case 3:
			// Constraints tab
			requirementConstraintsTab.populateRequirement();
			break;
		}

		Log.d(TAG_LOG, "ShowRequirementActivity: Requirement populated");

		boolean isOk = true;

		// Name and description are both mandatory; a null or empty value in either one fails
		// validation.
		if (TextUtils.isEmpty(mRequirement.getName())) {
			isOk = false;
		}

		if (TextUtils.isEmpty(mRequirement.getDescription())) {
			isOk = false;
		}

		if (!isOk) {

			// On failure the main tab is selected (unless it is already showing) before a long
			// toast lists the mandatory fields.
			if (getActionBar().getSelectedNavigationIndex() != 0) getActionBar().selectTab(getActionBar().getTabAt(0));

			Toast.makeText(this, getString(R.string.form_update_requirement_mandatory_fields), Toast.LENGTH_LONG).show();
		} else {

			// The update runs in the background; the activity finishes once it is saved.
			new UpdateAsyncTask().execute(mRequirement, mProject, mSection);
		}
	}

	private void deleteRequirement() {

		Log.d(TAG_LOG, "ShowRequirementActivity: Asking for delete confirmation");
		// The request tag goes into the dialog's arguments under "request".
		Bundle bundle = new Bundle();
		bundle.putString("request", DELETE_CONFIRMATION_REQUEST);

		DialogFragment dialogFragment = new ConfirmationDialogFragment();
		dialogFragment.setArguments(bundle);

		showConfirmationDialog(dialogFragment);
	}

	/**
	 * Deletes mRequirement by id on a background thread, then shows a toast, records the hit and
	 * finishes.
	 */
	private class DeleteAsyncTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// The update button is disabled so an update cannot start while the delete runs.
			ImageButton imageButton = (ImageButton) findViewById(R.id.update_requirement_form_button);

			imageButton.setEnabled(false);

			// The shared dialog gets the delete message, replacing the loading text set in
			// onCreate.
			progressDialog.setMessage(getString(R.string.deleting));
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {

			super.onPostExecute(result);

			progressDialog.dismiss();

			Toast.makeText(ShowRequirementActivity.this, getString(R.string.requirement_deleted), Toast.LENGTH_SHORT).show();

	        Analytics.sendHit(ShowRequirementActivity.this, "Requirement", "Delete");

			finish();
		}

		@Override
		protected Integer doInBackground(Void... params) {

			// Returns null, which onPostExecute does not read.
			requirementService.deleteRequirementById(mRequirement.getId());

			return null;
		}

	}

	/**
	 * Saves the populated requirement with its project and section off the main thread.
	 */
	private class UpdateAsyncTask extends AsyncTask<AbstractBean, Integer, Integer> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			progressDialog.setMessage(getString(R.string.updating));
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {

			super.onPostExecute(result);

			progressDialog.dismiss();

			Analytics.sendHit(ShowRequirementActivity.this, "Requirement", "Update");

			// The result carries the project and section back to the caller.
			Intent intent = new Intent();
			// The extras "project_key" and "section_key" hold the project and section; RESULT_OK
			// tells the caller the update was saved.
			intent.putExtra("project_key", mProject);
			intent.putExtra("section_key", mSection);
			setResult(RESULT_OK, intent);
			finish();
		}

		@Override
		protected Integer doInBackground(AbstractBean... params) {

			// Parameters are read by position, so execute must pass the requirement, project and
			// section in that order, as updateRequirement does.
			requirementService.updateRequirement((Requirement) params[0], (Project) params[1], (Section) params[2]);

			return null;
		}

	}

	/**
	 * Holds one fragment instance for the activity's lifetime, so the same fragment is reused each
	 * time its tab is selected.
	 */
	private class RequirementTabListener implements ActionBar.TabListener {
		private Fragment fragment;

		public RequirementTabListener(Fragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * replace swaps out whatever sits in the anchor, so only one tab fragment is attached at a
		 * time.
		 */
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

			// Add the fragment
			ft.replace(R.id.requirement_anchor_point, fragment);
		}

		/**
		 * Pairs with the replace above; the action bar commits the transaction it passes in.
		 */
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

			// Remove the fragment
			ft.remove(fragment);
		}

		/**
		 * Reselecting the current tab changes nothing.
		 */
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
