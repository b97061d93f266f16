package eu.evdaro.pocketrequirements.util.export;

import android.app.Activity;

/**
 * Main class that allows to retrieve an instance of a project exporter.
 * 
 */
public final class ProjectExporterFactory {

    /**
     * Only static factory methods; no instances.
     */
    private ProjectExporterFactory() {
    }

    /**
     * Get a project exporter that can be used to export a project in HTML format.
     * 
     * @param activity
     *            the calling activity
     * @return the project exporter
     */
    public static ProjectExporter getHTMLProjectExporterInstance(Activity activity) {
	// Every call returns a new exporter with its own services, so state such as the last exported
	// project name is never shared between callers.
	return new HTMLProjectExporter(activity);
    }

    /**
     * Get a project exporter that can be used to export a project in RTF format.
     * 
     * @param activity
     *            the calling activity
     * @return the project exporter
     */
    public static ProjectExporter getRTFProjectExporterInstance(Activity activity) {
	return new RTFProjectExporter(activity);
    }

    /**
     * Get a project exporter that can be used to export a project in ENML format for Evernote notes.
     * 
     * @param activity
     *            the calling activity
     * @return the project exporter
     */
    public static ProjectExporter getENMLProjectExporterInstance(Activity activity) {
	// The ENML exporter differs from the HTML one only in its templates, title format and
	// extension.
	return new ENMLProjectExporter(activity);
    }

}
