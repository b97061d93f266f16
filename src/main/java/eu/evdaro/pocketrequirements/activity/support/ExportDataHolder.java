package eu.evdaro.pocketrequirements.activity.support;

import android.app.DialogFragment;

/**
 * Defines the data relevant to export data
 *
 */
public interface ExportDataHolder {
    /**
     * Returns the full text written into the exported file as bytes.
     */
    String getExportedProject();

    String getExportedProjectTitle();

    String getExportedProjectMimeType();

    /**
     * Uses the framework DialogFragment, not the support one used by the other dialog interfaces.
     */
    void showErrorDialog(DialogFragment dialogFragment);
}
