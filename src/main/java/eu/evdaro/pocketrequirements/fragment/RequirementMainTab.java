/*
 * Shows and edits the main fields of one Requirement: a composed identifier line, a type spinner,
 * and name and description inputs. The Requirement comes from newInstance or, when the fragment is
 * recreated, from the saved state under "newRequirement", which is the key onSaveInstanceState
 * writes. onCreateView copies the model into the widgets and disables them for a locked project or
 * the transition phase. onDestroyView copies the widget values back through populateRequirement
 * before the view is torn down. The hosting activity must implement both ProjectHolder and
 * SectionHolder, because onCreateView casts it to each.
 */
package eu.evdaro.pocketrequirements.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.support.ProjectHolder;
import eu.evdaro.pocketrequirements.activity.support.SectionHolder;
import eu.evdaro.pocketrequirements.fragment.support.RequirementManager;
import eu.evdaro.pocketrequirements.model.Requirement;
import eu.evdaro.pocketrequirements.util.ArrayUtils;

public class RequirementMainTab extends Fragment implements RequirementManager {

	private static final String TAG_LOG = RequirementMainTab.class.getName();
	private static final String NAME_ERROR_KEY = "nameErrorField";
	private static final String DESCRIPTION_ERROR_KEY = "descriptionErrorField";

	/**
	 * Held by reference, so populateRequirement edits the same object the caller passed in, and
	 * setRequirement changes which object later reads and writes reach.
	 */
	private Requirement requirement;

	/**
	 * Stores the requirement in a field rather than in fragment arguments, which is why
	 * onCreateView falls back to the saved-state bundle when the framework recreates the fragment
	 * and the field is null.
	 */
	public static RequirementMainTab newInstance(Requirement newRequirement) {
		RequirementMainTab requirementMainTab = new RequirementMainTab();
		requirementMainTab.setRequirement(newRequirement);

		return requirementMainTab;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);

		Log.d(TAG_LOG, "RequirementMainTab created");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				R.layout.fragment_requirement_main, container,
				false);

		// The restore runs only for a fragment with no requirement and a saved bundle. If the
		// bundle lacks the key, it throws rather than building a form with no data.
		if (requirement == null && savedInstanceState != null) {
			requirement = savedInstanceState.getParcelable("newRequirement");

			if (requirement == null) {
				Log.e(TAG_LOG, "RequirementMainTab: Missing new requirement data!");
				throw new IllegalArgumentException("Missing new requirement data!");
			}
		}
		
		// Locked projects and requirements in the transition phase (4) are read-only
		boolean isLocked = false;
		if (((ProjectHolder) getActivity()).getProject().getLocked() == 1L
				|| requirement.getUp_phase() == Requirement.UP_TRANSITION) {
			isLocked = true;
		}
		
		// Stays null for any phase value outside the four cases below and is passed to the format
		// as it is.
		String upPhase = null;
		// The phase is a long, and a Java switch cannot take a long, so both the value and each
		// case constant are narrowed to int.
		switch ((int) requirement.getUp_phase()) {
		case (int) Requirement.UP_INCEPTION:
			upPhase = getString(R.string.menu_requirement_item_phase_inception);
			break;
		case (int) Requirement.UP_ELABORATION:
			upPhase = getString(R.string.menu_requirement_item_phase_elaboration);
			break;
		case (int) Requirement.UP_CONSTRUCTION:
			upPhase = getString(R.string.menu_requirement_item_phase_construction);
			break;
		case (int) Requirement.UP_TRANSITION:
			upPhase = getString(R.string.menu_requirement_item_phase_transition);
			break;
		default:
			break;
		}

		TextView requirementSid = (TextView) rootView
				.findViewById(R.id.requirement_main_form_sid);

		// Fills the identifier format with the project name, section id, requirement id and phase
		// label in that order. For example, project "Demo", section 2 and requirement 7 in
		// elaboration pass "Demo", "2", "7" and the elaboration label.
		requirementSid
				.setText(getString(
						R.string.form_add_new_requirement_sid,
						((ProjectHolder) getActivity()).getProject()
								.getName(),
						String.valueOf(((SectionHolder) getActivity())
								.getSection().getSection_id()),
						String.valueOf(requirement.getRequirement_id()),
						upPhase));

		// The spinner is only positioned when a type is already set. With an empty type it stays
		// at its default item, and is locked as well.
		if (!TextUtils.isEmpty(requirement.getType())) {
			Spinner requirementType = (Spinner) rootView
					.findViewById(R.id.requirement_main_form_type_spinner);

			// Picks the spinner position whose text matches the stored type, looked up in the
			// form_add_new_requirement_types array.
			requirementType.setSelection(ArrayUtils.getPositionFromStringArray(
					requirement.getType(), getResources().getStringArray(
							R.array.form_add_new_requirement_types)));
			if(isLocked) {
				requirementType.setEnabled(false);
			}
		} else if (isLocked) {
			rootView.findViewById(R.id.requirement_main_form_type_spinner).setEnabled(false);
		}

		EditText requirementName = (EditText) rootView
				.findViewById(R.id.requirement_main_form_name_input);

		// A null or empty name leaves the input as the layout defines it, and the description
		// below works the same way.
		if (!TextUtils.isEmpty(requirement.getName())) {
			requirementName.setText(requirement.getName());
		}

		EditText requirementDescription = (EditText) rootView
				.findViewById(R.id.requirement_main_form_description_input);

		if (!TextUtils.isEmpty(requirement.getDescription())) {
			requirementDescription.setText(requirement.getDescription());
		}
		
		// Disabling the inputs keeps their text, so populateRequirement still reads back the
		// values loaded above.
		if(isLocked) {
			requirementName.setEnabled(false);
			requirementDescription.setEnabled(false);
			
			ImageView lockedIcon = (ImageView)rootView
			.findViewById(R.id.requirement_main_form_lock_status_icon);
			lockedIcon.setVisibility(View.VISIBLE);
		}

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d(TAG_LOG, "RequirementMainTab started");
	}

	@Override
	public void onStop() {
		super.onStop();

		Log.d(TAG_LOG, "RequirementMainTab stopped");
	}

	@Override
	public void onDestroyView() {
		// Runs before super.onDestroyView while getView() still returns the layout, so the widget
		// values reach the model before the views go away.
		populateRequirement();
		super.onDestroyView();

		Log.d(TAG_LOG, "RequirementMainTab view destroyed");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// No listener writes edits back, so the saved object holds widget edits only as of the
		// last populateRequirement call.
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
	 * Needs a live view, since every lookup goes through getView(). It overwrites type, name and
	 * description unconditionally, so an empty input stores an empty string. With an unset type it
	 * stores the spinner's default item, so the type is no longer empty once the view is
	 * destroyed.
	 */
	@Override
	public void populateRequirement() {
		Log.d(TAG_LOG, "RequirementMainTab: Populating requirement bean");

		Spinner requirementType = (Spinner) getView().findViewById(
				R.id.requirement_main_form_type_spinner);

		// String.valueOf turns a null selection into the text "null".
		requirement.setType(String.valueOf(requirementType.getSelectedItem()));

		EditText requirementName = (EditText) getView().findViewById(
				R.id.requirement_main_form_name_input);

		requirement.setName(requirementName.getText().toString());

		EditText requirementDescription = (EditText) getView().findViewById(
				R.id.requirement_main_form_description_input);

		requirement.setDescription(requirementDescription.getText().toString());

	}

}
