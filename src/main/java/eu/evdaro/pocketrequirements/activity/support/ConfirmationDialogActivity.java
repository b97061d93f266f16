/*
 * A host that can display a confirmation dialog fragment, with a shared tag.
 */
package eu.evdaro.pocketrequirements.activity.support;

import android.support.v4.app.DialogFragment;

public interface ConfirmationDialogActivity {
    String CONFIRMATION_DIALOG_TAG = "confirmation_dialog";


    void showConfirmationDialog(DialogFragment newFragment);
}
