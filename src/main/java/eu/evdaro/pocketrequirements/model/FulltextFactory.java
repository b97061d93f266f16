package eu.evdaro.pocketrequirements.model;

import android.content.ContentValues;

/**
 * Builds rows for the fulltext index; keys are column names and must match that table's schema.
 */
public final class FulltextFactory {
    /**
     * Create a ContentValues instance for a fulltext item for Project
     *
     * @param project The project source
     * @return a ContentValues instance for insertion into content provider
     */
    public static ContentValues newFulltextInstance(Project project) {
        ContentValues values = new ContentValues();

        // Project, section and requirement rows share these column names, so one search covers all
        // three.
        values.put("project_name", project.getName());
        values.put("project_customer", project.getCustomer());
        values.put("project_description", project.getDescription());

        return values;
    }

    /**
     * Create a ContentValues instance for a fulltext item for Section
     *
     * @param section The section source
     * @return a ContentValues instance for insertion into content provider
     */
    public static ContentValues newFulltextInstance(Section section) {
        ContentValues values = new ContentValues();

        values.put("section_name", section.getName());

        return values;
    }

    /**
     * Create a ContentValues instance for a fulltext item for Requirement
     *
     * @param project     The project source
     * @param section     The section source
     * @param requirement The requirement source
     * @return a ContentValues instance for insertion into content provider
     */
    public static ContentValues newFulltextInstance(Project project, Section section, Requirement requirement) {
        ContentValues values = new ContentValues();

        values.put("project_name", project.getName());
        values.put("project_customer", project.getCustomer());
        values.put("project_description", project.getDescription());
        values.put("section_name", section.getName());
        // The row is keyed by the requirement's own id through docid, which ties the index entry
        // to that requirement.
        values.put("docid", requirement.getId());
        values.put("type", requirement.getType());
        values.put("furps_plus_type", requirement.getFurps_plus_type());
        values.put("name", requirement.getName());
        values.put("description", requirement.getDescription());
        values.put("moscow", requirement.getMoscow());
        values.put("risk_description", requirement.getRisk_description());
        values.put("effort_description", requirement.getEffort_description());
        values.put("preconditions", requirement.getPreconditions());
        values.put("postconditions", requirement.getPostconditions());
        values.put("specific_constraints", requirement.getSpecific_constraints());

        return values;
    }
}
