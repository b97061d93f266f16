/*
 * Shows and edits the risk and effort of one Requirement, each as a seek bar with a value-of-max
 * label plus a free-text description. The requirement comes from newInstance or, when the fragment
 * is recreated, from saved state under "newRequirement", which onSaveInstanceState writes.
 * onCreateView loads the model into the widgets and, unless the project is locked or the phase is
 * transition, attaches listeners that only refresh the labels. The model changes only in
 * populateRequirement, which onDestroyView calls while the view still exists. The hosting activity
 * must implement ProjectHolder, since onCreateView casts it.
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
import android.widget.SeekBar;
import android.widget.TextView;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.support.ProjectHolder;
import eu.evdaro.pocketrequirements.fragment.support.RequirementManager;
import eu.evdaro.pocketrequirements.model.Requirement;

public class RequirementRiskTab extends Fragment implements RequirementManager {

	private static final String TAG_LOG = RequirementRiskTab.class.getName();

	/**
	 * Edited in place by populateRequirement. The seek bar listeners never touch it.
	 */
	private Requirement requirement;

	/**
	 * Keeps the requirement in a field, not in fragment arguments, so after recreation
	 * onCreateView has to restore it from the saved bundle.
	 */
	public static RequirementRiskTab newInstance(Requirement newRequirement) {
		RequirementRiskTab requirementRiskTab = new RequirementRiskTab();
		requirementRiskTab.setRequirement(newRequirement);

		return requirementRiskTab;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);

		Log.d(TAG_LOG, "RequirementRiskTab created");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				R.layout.fragment_requirement_risk, container,
				false);

		// Restores the requirement only when the field is empty and a bundle exists, and throws if
		// the bundle has no entry under the key.
		if (requirement == null && savedInstanceState != null) {
			requirement = savedInstanceState.getParcelable("newRequirement");

			if (requirement == null) {
				Log.e(TAG_LOG, "RequirementRiskTab: Missing new requirement data!");
				throw new IllegalArgumentException("Missing new requirement data!");
			}
		}
		
		// Locked projects and requirements in the transition phase (4) are read-only
		boolean isLocked = false;
		if (((ProjectHolder) getActivity()).getProject().getLocked() == 1L
				|| requirement.getUp_phase() == Requirement.UP_TRANSITION) {
			isLocked = true;
		}
		

		// Risk is stored as a long, but the seek bar takes an int, so it is narrowed when the
		// progress is set below.
		long currentRisk = requirement.getRisk();
		
		// Declared final so the anonymous listener below can capture it.
		final TextView riskValue = (TextView) rootView
				.findViewById(R.id.requirement_risk_form_risk_value);
		// The label is filled here because the listener is attached only after setProgress and so
		// never reports the starting value. For example, a risk of 3 passes "3" and the
		// requirement_max_risk resource as the two arguments.
		riskValue
				.setText(getString(R.string.form_add_new_requirement_risk_value,
						String.valueOf(currentRisk),
						String.valueOf(getResources().getInteger(
								R.integer.requirement_max_risk))));

		SeekBar requirementRiskSeekBar = (SeekBar) rootView
				.findViewById(R.id.requirement_risk_form_risk_seekbar);
		requirementRiskSeekBar.setProgress((int) currentRisk);
		
		// A locked bar is disabled and gets no listener, so its label keeps the value loaded
		// above.
		if(isLocked) {
			requirementRiskSeekBar.setEnabled(false);
		} else {

			requirementRiskSeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						// Required by the interface. Nothing is done when a touch starts or ends.
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Fires for programmatic changes as well as drags because fromUser is
							// ignored, and rewrites only the label, not the requirement.
							Log.d(TAG_LOG,
									"RequirementRiskTab: risk value changed: "
											+ progress);
							riskValue
									.setText(getString(
											R.string.form_add_new_requirement_risk_value,
											String.valueOf(progress),
											String.valueOf(getResources()
													.getInteger(
															R.integer.requirement_max_risk))));
						}
					});

		}

		// Same pattern as risk: narrowed from long for the bar and labelled against
		// requirement_max_effort.
		long currentEffort = requirement.getEffort();
		
		final TextView effortValue = (TextView) rootView
				.findViewById(R.id.requirement_risk_form_effort_value);
		effortValue
				.setText(getString(R.string.form_add_new_requirement_effort_value,
						String.valueOf(currentEffort),
						String.valueOf(getResources().getInteger(
								R.integer.requirement_max_effort))));

		SeekBar requirementDifficultySeekBar = (SeekBar) rootView
				.findViewById(R.id.requirement_risk_form_effort_seekbar);
		requirementDifficultySeekBar.setProgress((int) currentEffort);
		
		if(isLocked) {
			requirementDifficultySeekBar.setEnabled(false);
		} else {
			requirementDifficultySeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							Log.d(TAG_LOG,
									"RequirementRiskTab: effort value changed: "
											+ progress);
							effortValue
									.setText(getString(
											R.string.form_add_new_requirement_effort_value,
											String.valueOf(progress),
											String.valueOf(getResources()
													.getInteger(
															R.integer.requirement_max_effort))));
						}
					});

		}

		EditText requirementRiskDescription = (EditText) rootView
				.findViewById(R.id.requirement_risk_form_risk_description_input);
		// A null or empty description leaves the layout's default text, and the effort description
		// below works the same way.
		if (!TextUtils.isEmpty(requirement.getRisk_description())) {
			requirementRiskDescription.setText(requirement.getRisk_description());
		}

		EditText requirementEffortDescription = (EditText) rootView
				.findViewById(R.id.requirement_risk_form_effort_description_input);
		if (!TextUtils.isEmpty(requirement.getEffort_description())) {
			requirementEffortDescription.setText(requirement.getEffort_description());
		}
		
		// Disabled inputs keep their text, so populateRequirement writes the loaded descriptions
		// back unchanged.
		if(isLocked) {
			requirementRiskDescription.setEnabled(false);
			requirementEffortDescription.setEnabled(false);
		}

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d(TAG_LOG, "RequirementRiskTab started");
	}

	@Override
	public void onStop() {
		super.onStop();

		Log.d(TAG_LOG, "RequirementRiskTab stopped");
	}

	@Override
	public void onDestroyView() {
		// Called before super.onDestroyView so getView() still returns the layout for the reads.
		populateRequirement();
		super.onDestroyView();

		Log.d(TAG_LOG, "RequirementRiskTab view destroyed");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Nothing else writes widget values back, so the saved object reflects them only as of the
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
	 * Needs a live view. It reads the progress even from disabled bars, which still hold the
	 * loaded values, so a locked requirement gets its own risk and effort back. Empty descriptions
	 * are stored as empty strings.
	 */
	@Override
	public void populateRequirement() {
		Log.d(TAG_LOG, "RequirementRiskTab: Populating requirement bean");

		SeekBar requirementRiskSeekBar = (SeekBar) getView().findViewById(
				R.id.requirement_risk_form_risk_seekbar);
		// The int progress is widened into the long risk field, and effort below works the same
		// way.
		requirement.setRisk(requirementRiskSeekBar.getProgress());

		EditText requirementRiskDescription = (EditText) getView()
				.findViewById(
						R.id.requirement_risk_form_risk_description_input);
		requirement.setRisk_description(requirementRiskDescription.getText()
				.toString());

		SeekBar requirementEffortSeekBar = (SeekBar) getView().findViewById(
				R.id.requirement_risk_form_effort_seekbar);
		requirement.setEffort(requirementEffortSeekBar.getProgress());

		EditText requirementEffortDescription = (EditText) getView()
				.findViewById(
						R.id.requirement_risk_form_effort_description_input);
		requirement.setEffort_description(requirementEffortDescription
				.getText().toString());
	}

}
