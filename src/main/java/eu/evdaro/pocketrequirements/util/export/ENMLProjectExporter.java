/*
 * Exports projects as Evernote ENML by handing ENML raw templates to the HTML exporter's
 * constructor, so the parent's section and requirement traversal fills them. Only the MIME type,
 * an empty extension, the label and the title format differ.
 */
package eu.evdaro.pocketrequirements.util.export;

import android.app.Activity;
import android.util.Log;

import eu.evdaro.pocketrequirements.R;

import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.text.StrBuilder;

/**
 * This class provide some operation for exporting a project in ENML format for Evernote notes.
 * 
 */
public class ENMLProjectExporter extends HTMLProjectExporter {

    private static final String FILE_EXTENSION = "";

    private static final String MIME_TYPE = "application/xml";

    private static final String TAG_LOG = ENMLProjectExporter.class.getName();

    private static final int TITLE_MAX_LENGHT = 15;

    ENMLProjectExporter(Activity activity) {
	super(activity, R.raw.project_enml, R.raw.section_enml, R.raw.requirement_enml);
	Log.d(TAG_LOG, "ENMLProjectExporter: Exporter correctly initialized");
    }

    @Override
    public String getMimeType() {
	return MIME_TYPE;
    }

    @Override
    public String getDefaultTitle() {
	String currentDate = dateFormat.format(new Date());
	StrBuilder finalTitle = new StrBuilder();
	if (projectName != null) {
	    // Escaping runs before sanitizing, so entities are sanitized too: a name like "A&B"
	    // becomes "A&amp;B", then "A_amp_B".
	    String title = StringEscapeUtils.escapeXml(projectName).trim();
	    title = title.replaceAll("[^a-zA-Z0-9.-]", "_");
	    if (title.length() > TITLE_MAX_LENGHT) {
		// A sanitized title longer than 15 characters, for example 20, keeps only its first 14.
		title = title.substring(0, TITLE_MAX_LENGHT - 1);
	    }
	    // Unlike the parent's title, no dot or file extension is appended, giving
	    // SRS_title_yyyy_MM_dd.
	    finalTitle.append("SRS").append("_").append(title).append("_").append(currentDate);
	} else {
	    finalTitle.append(DEFAULT_TITLE_PREFIX).append(currentDate);
	}
	return finalTitle.toString();
    }

    @Override
    public String getFileExtension() {
	return FILE_EXTENSION;
    }

    @Override
    public String toString() {
	return "ENML Project Exporter";
    }
}
