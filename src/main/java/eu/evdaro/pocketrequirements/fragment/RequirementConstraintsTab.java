package eu.evdaro.pocketrequirements.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.support.ProjectHolder;
import eu.evdaro.pocketrequirements.fragment.support.RequirementManager;
import eu.evdaro.pocketrequirements.model.Requirement;

/**
 * Represents the tab containing the requirement constraints.
 * <p/>
 * The requirement constraints are preconditions, postconditions and specific constraints.
 */
public class RequirementConstraintsTab extends Fragment implements RequirementManager {
    /**
     * Tag for log messages
     */
    private static final String TAG_LOG = RequirementConstraintsTab.class.getName();

    /**
     * Requirement object of the parent activity
     */
    private Requirement requirement;

    /**
     * Returns a new instance of a RequirementConstraintsTab and saves the requirement object.
     *
     * @param requirement Requirement object to represent
     * @return A new instance of RequirementConstraintsTab
     */
    public static RequirementConstraintsTab newInstance(Requirement requirement) {
        // The requirement is stored as a field, not in the arguments bundle, so it survives
        // recreation only through onSaveInstanceState.
        RequirementConstraintsTab tab = new RequirementConstraintsTab();
        //Save the requirement object
        tab.setRequirement(requirement);
        //Return the new instance of the tab
        return tab;
    }

    /**
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //The requirement tab doesn't need an action menu
        setHasOptionsMenu(false);
        Log.d(TAG_LOG, "RequirementConstraintsTab created");
    }

    /**
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the main fragment view
        View view = inflater.inflate(R.layout.fragment_requirement_constraints, container, false);

        //Verify the requirement object initialization recovering from a previous state
        if (requirement == null && savedInstanceState != null) {
            // The requirement is not passed as a fragment argument, so after the fragment is
            // recreated it is only recovered from the bundle written in onSaveInstanceState under
            // the same "newRequirement" key.
            requirement = savedInstanceState.getParcelable("newRequirement");
            //Verify the new requirement data exists
            if (requirement == null) {
                Log.e(TAG_LOG, "RequirementConstraintsTab: Missing new requirement data!");
                // A restored state without the parcelable cannot be shown, so the view is not
                // built. With no saved state and no requirement set, the later getter calls fail
                // instead.
                throw new IllegalArgumentException("Missing new requirement data!");
            }
        }

        //Verify whether the parent project is locked or the requirement phase (4) prevents editing
        boolean locked = ((ProjectHolder) getActivity()).getProject().getLocked() == 1L || requirement.getUp_phase() == Requirement.UP_TRANSITION;

        //Get the requirement preconditions component and if the requirement preconditions is not empty set the content otherwise leave the component empty
        EditText requirementPreconditions = (EditText) view.findViewById(R.id.requirement_constraints_form_preconditions_input);
        // Empty or null values leave the input untouched so any hint text stays visible.
        if (!TextUtils.isEmpty(requirement.getPreconditions()))
            requirementPreconditions.setText(requirement.getPreconditions());

        //Get the requirement postconditions component and if the requirement postconditions is not empty set the content otherwise leave the component empty
        EditText requirementPostconditions = (EditText) view.findViewById(R.id.requirement_constraints_form_postconditions_input);
        if (!TextUtils.isEmpty(requirement.getPostconditions()))
            requirementPostconditions.setText(requirement.getPostconditions());

        //Get the requirement specific constraints component and if the requirement specific constraints is not empty set the content otherwise leave the component empty
        EditText requirementSpecificConstraints = (EditText) view.findViewById(R.id.requirement_constraints_form_specific_constraints_input);
        if (!TextUtils.isEmpty(requirement.getSpecific_constraints()))
            requirementSpecificConstraints.setText(requirement.getSpecific_constraints());

        //If the requirement is locked disable all the inserted components
        if (locked) {
            // Disabled inputs keep their text, and populateRequirement still copies it back
            // unchanged on view destruction.
            requirementPreconditions.setEnabled(false);
            requirementPostconditions.setEnabled(false);
            requirementSpecificConstraints.setEnabled(false);
        }

        return view;
    }

    /**
     * @see android.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG_LOG, "RequirementConstraintsTab started");
    }

    /**
     * @see android.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG_LOG, "RequirementConstraintsTab stopped");
    }

    /**
     * @see android.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        //Populate the requirement object
        populateRequirement();
        // The view still exists before super, so populateRequirement can read the three inputs;
        // every text, even an empty one, overwrites the requirement's fields.
        super.onDestroyView();
        Log.d(TAG_LOG, "RequirementConstraintsTab view destroyed");
    }

    /**
     * @see android.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //Save the requirement object
        outState.putParcelable("newRequirement", requirement);
    }

    /**
     * @see eu.evdaro.pocketrequirements.fragment.support.RequirementManager#getRequirement()
     */
    @Override
    public Requirement getRequirement() {
        // Returns the shared object itself; edits in the inputs reach it only after
        // populateRequirement runs.
        return requirement;
    }

    /**
     * @see eu.evdaro.pocketrequirements.fragment.support.RequirementManager#setRequirement(eu.evdaro.pocketrequirements.model.Requirement)
     */
    @Override
    public void setRequirement(Requirement requirement) {
        this.requirement = requirement;
    }

    /**
     * @see eu.evdaro.pocketrequirements.fragment.support.RequirementManager#populateRequirement()
     */
    @Override
    public void populateRequirement() {
        //Logging
        Log.d(TAG_LOG, "RequirementConstraintsTab: Populating requirement bean");

        //Save the requirement preconditions
        EditText requirementPreconditions = (EditText) getView().findViewById(R.id.requirement_constraints_form_preconditions_input);
        // Requires getView() to be non-null, so this may only run between onCreateView and the end
        // of onDestroyView.
        requirement.setPreconditions(requirementPreconditions.getText().toString());

        //Save the requirement postconditions
        EditText requirementPostconditions = (EditText) getView().findViewById(R.id.requirement_constraints_form_postconditions_input);
        requirement.setPostconditions(requirementPostconditions.getText().toString());

        //Save the requirement specific constraints input data
        EditText requirementSpecificConstraints = (EditText) getView().findViewById(R.id.requirement_constraints_form_specific_constraints_input);
        requirement.setSpecific_constraints(requirementSpecificConstraints.getText().toString());
    }
}
