package eu.evdaro.pocketrequirements.util.export;

/**
 * A project exporter allow to export a {@link Project} to some file format.
 * 
 */
public interface ProjectExporter {

    /**
     * Shown in place of an empty field or an empty requirement list.
     */
    static final String DEFAULT_NOT_AVAILABLE = "N/A";
    /**
     * Title prefix used when no project name is known yet, followed by the date.
     */
    static final String DEFAULT_TITLE_PREFIX = "SRS_export_";

    /*
     * These are the keys that match the exporter models in res/raw/ that will be used for creating the output exported
     * data.
     */
    static final String PROJECT_NAME = "{{project_name}}";
    static final String PROJECT_CUSTOMER = "{{project_customer}}";
    static final String PROJECT_DESCRIPTION = "{{project_description}}";
    static final String PROJECT_CREATION_DATE = "{{project_creation_date}}";
    static final String SECTION_ID = "{{section_id}}";
    static final String SECTION_NAME = "{{section_name}}";
    static final String SECTION_CREATION_DATE = "{{section_creation_date}}";
    static final String REQUIREMENT_ID = "{{requirement_id}}";
    static final String REQUIREMENT_NAME = "{{requirement_name}}";
    static final String REQUIREMENT_CREATION_DATE = "{{requirement_creation_date}}";
    static final String REQUIREMENT_DESCRIPTION = "{{requirement_description}}";
    static final String REQUIREMENT_TYPE = "{{requirement_type}}";
    static final String REQUIREMENT_FURPS_PLUS = "{{requirement_furps_plus}}";
    static final String REQUIREMENT_MOSCOW = "{{requirement_moscow}}";
    static final String TITLE = "{{title}}";
    static final String REQUIREMENT_UP_PHASE = "{{requirement_up_phase}}";
    static final String REQUIREMENT_RISK = "{{requirement_risk}}";
    static final String REQUIREMENT_RISK_DESCRIPTION = "{{requirement_risk_description}}";
    static final String REQUIREMENT_EFFORT = "{{requirement_effort}}";
    static final String REQUIREMENT_EFFORT_DESCRIPTION = "{{requirement_effort_description}}";
    static final String REQUIREMENT_PRECONDITIONS = "{{requirement_preconditions}}";
    static final String REQUIREMENT_POSTCONDITIONS = "{{requirement_postconditions}}";
    static final String REQUIREMENT_SPECIFIC_CONSTRAINTS = "{{requirement_specific_constraints}}";
    /**
     * Filled with the concatenated section templates, each of which fills its own requirement list
     * placeholder.
     */
    static final String SECTION_LIST = "{{section_list}}";
    static final String REQUIREMENT_LIST = "{{requirement_list}}";

    /**
     * Export a specified project using some format.
     * 
     * @param projectId
     *            the project id to be exported
     * @return the string version of the project in the export format
     */
    String exportProject(long projectId);

    /**
     * Get the project mime type
     * 
     * @return the mime type as string
     */
    String getMimeType();

    /**
     * Get the default title for exported file or the value that have to be put in the title entity.
     * 
     * @return the default title as a string
     */
    String getDefaultTitle();

    /**
     * Get the file extension of the exported document
     * 
     * @return the file extension of the exported document
     */
    String getFileExtension();
}
