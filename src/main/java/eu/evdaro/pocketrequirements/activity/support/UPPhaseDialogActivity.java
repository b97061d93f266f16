/*
 * A host that can display a phase dialog fragment under a shared tag.
 */
package eu.evdaro.pocketrequirements.activity.support;

import android.support.v4.app.DialogFragment;

public interface UPPhaseDialogActivity {
    String UP_PHASE_DIALOG_TAG = "up_phase_dialog";

    void showUPPhaseDialog(DialogFragment newFragment);
}
