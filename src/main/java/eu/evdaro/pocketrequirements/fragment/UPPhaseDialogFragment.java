/*
 * Shows a dialog where the user picks one of four Unified Process phases for a requirement item,
 * then sends the choice back to the host. onCreateView takes the item id and the current phase
 * from saved state or from the arguments. It checks the matching radio button and updates
 * selectedPhase whenever the user changes the selection. onAttach finds the listener, and the
 * confirm button passes itemId and selectedPhase to it before dismissing. onSaveInstanceState
 * stores both values so they survive recreation.
 */
package eu.evdaro.pocketrequirements.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.model.Requirement;
import eu.evdaro.pocketrequirements.util.Analytics;

/**
 * Fragment to select the stage in Unified Process
 */
public class UPPhaseDialogFragment extends DialogFragment {
    private static final String TAG_LOG = UPPhaseDialogFragment.class.getName();
    private static final String ITEM_ID_KEY = "itemId";
    private static final String SELECTED_PHASE_KEY = "selectedPhase";
    public static final String UP_PHASE_DIALOG_REQUEST = "request";
    /**
     * Argument keys the caller must fill. Bundle.getLong returns 0 for a missing key, and a phase
     * of 0 matches no radio button.
     */
    public static final String UP_PHASE_DIALOG_ITEM_ID = "item_id";
    public static final String UP_PHASE_DIALOG_ITEM_PHASE = "item_phase";
    private UPPhaseChangeListener listener;
    /**
     * Shared by the radio listener, the button listener and saved state. Once the user picks,
     * selectedPhase holds one of the Requirement.UP_* values.
     */
    private long itemId, selectedPhase;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style must be set here in onCreate, before the dialog is built. Theme 0 keeps the
        // default theme.
        super.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        setHasOptionsMenu(false);
        // GA
        Analytics.sendHit(getActivity(), "Requirement", "UP Phase");
        Log.d(TAG_LOG, "UPPhaseDialogFragment created");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_up_phase_dialog, container, false);

        // Saved state takes priority over the arguments, so a rotation keeps the user's pending
        // pick instead of going back to the phase that was passed in. The fallbacks are -1 for the
        // id and inception for the phase.
        if (savedInstanceState != null) {
            itemId = savedInstanceState.getLong(ITEM_ID_KEY, -1L);
            selectedPhase = savedInstanceState.getLong(SELECTED_PHASE_KEY, Requirement.UP_INCEPTION);
        } else {
            // With no saved state, the arguments are required, and showing the dialog without them
            // fails right away.
            if (getArguments() == null) {
                Log.e(TAG_LOG, "UPPhaseDialogFragment: Missing request data");
                throw new IllegalStateException("Missing request data");
            } else {
                Bundle bundle = getArguments();
                itemId = bundle.getLong(UPPhaseDialogFragment.UP_PHASE_DIALOG_ITEM_ID);
                selectedPhase = bundle.getLong(UPPhaseDialogFragment.UP_PHASE_DIALOG_ITEM_PHASE);
            }
        }

        // Populate fragment with phase selection
        switch ((int) selectedPhase) {
            // The long phase is cast to int so it can drive the switch. Values 1 to 4 fit. Any
            // other value, such as 0, leaves every button unchecked, and confirming then reports
            // 0.
            case (int) Requirement.UP_INCEPTION:
                ((RadioButton) view.findViewById(R.id.up_phase_dialog_inception)).setChecked(true);
                break;
            case (int) Requirement.UP_ELABORATION:
                ((RadioButton) view.findViewById(R.id.up_phase_dialog_elaboration)).setChecked(true);
                break;
            case (int) Requirement.UP_CONSTRUCTION:
                ((RadioButton) view.findViewById(R.id.up_phase_dialog_construction)).setChecked(true);
                break;
            case (int) Requirement.UP_TRANSITION:
                ((RadioButton) view.findViewById(R.id.up_phase_dialog_transition)).setChecked(true);
                break;
        }

        // Set radiogroup event listener to update selectedPhase value
        ((RadioGroup) view.findViewById(R.id.up_phase_dialog_phases)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Turns the checked view id back into a phase constant. Any id outside these four
                // leaves selectedPhase unchanged.
                switch (checkedId) {
                    case R.id.up_phase_dialog_inception:
                        selectedPhase = Requirement.UP_INCEPTION;
                        break;
                    case R.id.up_phase_dialog_elaboration:
                        selectedPhase = Requirement.UP_ELABORATION;
                        break;
                    case R.id.up_phase_dialog_construction:
                        selectedPhase = Requirement.UP_CONSTRUCTION;
                        break;
                    case R.id.up_phase_dialog_transition:
                        selectedPhase = Requirement.UP_TRANSITION;
                        // Every time transition is picked, a long toast shows the constraint
                        // message, and the pick is still kept.
                        Toast.makeText(getActivity(), getString(R.string.up_transition_phase_constraint), Toast.LENGTH_LONG).show();
                        break;
                }
                Log.d(TAG_LOG, "UPPhaseDialogFragment: New phase selected: " + selectedPhase);
            }
        });

        // Set button listener to update the ListItem once clicked
        ((ImageButton) view.findViewById(R.id.up_phase_dialog_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG_LOG, "UPPhaseDialogFragment: Communicating new selection: " + selectedPhase);
                // Sends the current selection even if the user never changed it, so an immediate
                // confirm returns the original phase. The listener is already set because onAttach
                // runs before the view is created.
                listener.changeUPPhase(itemId, selectedPhase);
                UPPhaseDialogFragment.this.dismiss();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set the listener for this dialog.
        // Attempts to assign by first looking for an activity to implement
        // the listener then by looking for a target fragment that implements it.
        if (activity instanceof UPPhaseChangeListener) {
            listener = (UPPhaseChangeListener) activity;
        } else {
            listener = (UPPhaseChangeListener) getTargetFragment();
        }
        Log.d(TAG_LOG, "UPPhaseDialogFragment: Listener connected");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG_LOG, "UPPhaseDialogFragment created");
    }

    /**
     * Implemented by the host activity or the target fragment to receive the confirmed phase for
     * an item.
     */
    public interface UPPhaseChangeListener {
        /**
         * Inform the container that the model was changed
         *
         * @param itemId        The item number of requirement selected
         * @param selectedPhase The new phase of the UP lifecycle
         */
        void changeUPPhase(long itemId, long selectedPhase);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateView.
        outState.putLong(ITEM_ID_KEY, itemId);
        outState.putLong(SELECTED_PHASE_KEY, selectedPhase);
    }
}
