package eu.evdaro.pocketrequirements.activity.support;

/**
 * Defines the status of the export
 *
 */
@SuppressWarnings("Junitizer")
public interface ExportStatusHolder {

    /**
     * Values stored in saved instance state, so changing them alters restored status meaning.
     */
    int EXPORT_NOT_COMPLETED = 0;
    int EXPORT_IN_PROGRESS = 1;
    int EXPORT_COMPLETED_SUCCESSFULLY = 2;
    int EXPORT_COMPLETED_WITH_ERRORS = 3;
}
