/*
 * Shows and edits two classification values of one Requirement, furps_plus_type and moscow, each
 * as a spinner. The requirement comes from newInstance or, when the fragment is recreated, from
 * saved state under "newRequirement". Unlike a plain load, onCreateView can change the model: an
 * empty value is replaced at once with the first entry of its string array. populateRequirement,
 * called from onDestroyView while the view exists, then overwrites both values with the spinners'
 * selections. The hosting activity must implement ProjectHolder.
 */
package eu.evdaro.pocketrequirements.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.support.ProjectHolder;
import eu.evdaro.pocketrequirements.fragment.support.RequirementManager;
import eu.evdaro.pocketrequirements.model.Requirement;
import eu.evdaro.pocketrequirements.util.ArrayUtils;

public class RequirementTypeTab extends Fragment implements RequirementManager {

	private static final String TAG_LOG = RequirementTypeTab.class.getName();

	/**
	 * Shared by reference. Both onCreateView and populateRequirement write into it.
	 */
	private Requirement requirement;

	/**
	 * Keeps the requirement in a field, not in fragment arguments, so onCreateView restores it
	 * from the bundle after recreation.
	 */
	public static RequirementTypeTab newInstance(Requirement newRequirement) {
		RequirementTypeTab requirementTypeTab = new RequirementTypeTab();
		requirementTypeTab.setRequirement(newRequirement);

		return requirementTypeTab;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);

		Log.d(TAG_LOG, "RequirementTypeTab created");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				R.layout.fragment_requirement_type, container,
				false);

		// Restores the requirement only when the field is empty and a bundle exists, and throws if
		// the bundle has no entry under the key.
		if (requirement == null && savedInstanceState != null) {
			requirement = savedInstanceState.getParcelable("newRequirement");

			if (requirement == null) {
				Log.e(TAG_LOG, "RequirementTypeTab: Missing new requirement data!");
				throw new IllegalArgumentException("Missing new requirement data!");
			}
		}
		
		// Locked projects and requirements in the transition phase (4) are read-only
		boolean isLocked = false;
		if (((ProjectHolder) getActivity()).getProject().getLocked() == 1L
				|| requirement.getUp_phase() == Requirement.UP_TRANSITION) {
			isLocked = true;
		}
		

		// A value is positioned in its spinner and locked if needed. An empty value gets the first
		// array entry instead, which matches the spinner's default item; that spinner is locked too.
		if (!TextUtils.isEmpty(requirement.getFurps_plus_type())) {
			Spinner requirementFurpsPlusType = (Spinner) rootView
					.findViewById(R.id.requirement_type_form_furpsplus_spinner);
			// Finds the position of the stored text in the form_add_new_requirement_furpsplus
			// array.
			requirementFurpsPlusType
					.setSelection(ArrayUtils.getPositionFromStringArray(
							requirement.getFurps_plus_type(),
							getResources().getStringArray(
									R.array.form_add_new_requirement_furpsplus)));
			if(isLocked) {
				requirementFurpsPlusType.setEnabled(false);
			}
		} else {
			// Writes to the model during view creation, so the requirement holds a non-empty value
			// even if populateRequirement never runs.
			requirement.setFurps_plus_type(getResources().getStringArray(
					R.array.form_add_new_requirement_furpsplus)[0]);
			// Sets the enabled state in both directions, so an unlocked spinner is also enabled
			// explicitly.
			rootView.findViewById(R.id.requirement_type_form_furpsplus_spinner).setEnabled(!isLocked);
		}

		if (!TextUtils.isEmpty(requirement.getMoscow())) {

			Spinner requirementMoscowType = (Spinner) rootView
					.findViewById(R.id.requirement_type_form_moscow_spinner);
			requirementMoscowType.setSelection(ArrayUtils
					.getPositionFromStringArray(requirement.getMoscow(),
							getResources().getStringArray(
									R.array.form_add_new_requirement_moscow)));
			if(isLocked) {
				requirementMoscowType.setEnabled(false);
			}
		} else {
			// Same defaulting as above, taking the first moscow entry.
			requirement.setMoscow(getResources().getStringArray(
					R.array.form_add_new_requirement_moscow)[0]);
			rootView.findViewById(R.id.requirement_type_form_moscow_spinner).setEnabled(!isLocked);
		}

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d(TAG_LOG, "RequirementTypeTab started");
	}

	@Override
	public void onStop() {
		super.onStop();

		Log.d(TAG_LOG, "RequirementTypeTab stopped");
	}

	@Override
	public void onDestroyView() {
		// Called before super.onDestroyView while getView() still returns the layout.
		populateRequirement();
		super.onDestroyView();

		Log.d(TAG_LOG, "RequirementTypeTab view destroyed");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable("newRequirement", requirement);
	}

	@Override
	public Requirement getRequirement() {
		return requirement;
	}

	@Override
	public void setRequirement(Requirement newRequirement) {
		requirement = newRequirement;
	}

	/**
	 * Needs a live view. Both values are replaced by the current selections, and String.valueOf
	 * turns a missing selection into the text "null".
	 */
	@Override
	public void populateRequirement() {
		Log.d(TAG_LOG, "RequirementTypeTab: Populating requirement bean");

		Spinner requirementFurpsPlusType = (Spinner) getView().findViewById(
				R.id.requirement_type_form_furpsplus_spinner);
		requirement.setFurps_plus_type(String.valueOf(requirementFurpsPlusType
				.getSelectedItem()));

		Spinner requirementMoscowType = (Spinner) getView().findViewById(
				R.id.requirement_type_form_moscow_spinner);
		requirement.setMoscow(String.valueOf(requirementMoscowType
				.getSelectedItem()));

	}

}
