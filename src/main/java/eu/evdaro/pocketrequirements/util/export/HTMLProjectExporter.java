package eu.evdaro.pocketrequirements.util.export;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.model.Project;
import eu.evdaro.pocketrequirements.model.Requirement;
import eu.evdaro.pocketrequirements.model.Section;
import eu.evdaro.pocketrequirements.service.ProjectService;
import eu.evdaro.pocketrequirements.service.RequirementService;
import eu.evdaro.pocketrequirements.service.SectionService;
import eu.evdaro.pocketrequirements.service.ServiceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * This class provide some operation for exporting a project in a format HTML.
 * 
 */
class HTMLProjectExporter implements ProjectExporter {

    private static final String FILE_EXTENSION = "html";

    private static final String MIME_TYPE = "text/html";

    private static final String TAG_LOG = HTMLProjectExporter.class.getName();

    private static final int TITLE_MAX_LENGHT = 15;

    /**
     * Date part of generated titles, e.g. "2020_03_07".
     */
    protected static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy_MM_dd");

    private final Activity activity;

    /**
     * The name of the project being processed
     */
    protected String projectName = null;

    private final ProjectService projectService;

    private int projectTemplateId = R.raw.project;

    private int requirementTemplateId = R.raw.requirement;
    private final RequirementService requirementService;
    private int sectionTemplateId = R.raw.section;
    private final SectionService sectionService;

    /**
     * Constructor.
     * 
     * @param activity
     *            the activity that invokes this exporter
     */
    HTMLProjectExporter(Activity activity) {
	this.activity = activity;
	projectService = ServiceFactory.newProjectServiceInstance(activity);
	sectionService = ServiceFactory.newSectionServiceInstance(activity);
	requirementService = ServiceFactory.newRequirementServiceInstance(activity);
	Log.d(TAG_LOG, "HTMLProjectExporter: Exporter correctly initialized");
    }

    /**
     * Constructor that serve as basis for custom exporters
     * 
     * @param activity
     *            the activity that invokes this exporter
     * @param projectTemplate
     *            the resource id of the template that use to compose the exported project
     * @param sectionTemplate
     *            the resource id of the template that use to compose the exported section
     * @param requirementTemplate
     *            the resource id of the template that use to compose the exported requirement
     */
    protected HTMLProjectExporter(Activity activity, int projectTemplate, int sectionTemplate,
	    int requirementTemplate) {
	// Runs the basic constructor first so the services are created, then swaps in the custom
	// templates.
	this(activity);
	Log.d(TAG_LOG, "HTMLProjectExporter: Setting custom templates");
	projectTemplateId = projectTemplate;
	sectionTemplateId = sectionTemplate;
	requirementTemplateId = requirementTemplate;
    }

    @Override
    public String exportProject(long projectId) {
	Project currentProject = projectService.getProjectById(projectId);
	Log.d(TAG_LOG, "HTMLProjectExporter: Exporting project. Details: " + currentProject);

	// Stored so that getDefaultTitle(), called after the export, can build a title from the
	// project name.
	projectName = currentProject.getName();

	// The project template must contain the section list placeholder; each section's filled
	// template is concatenated in list order and substituted in a single pass.
	String completeModel = populateProjectTemplate(currentProject);

	List<Section> sections = sectionService.getSectionList(projectId);
	StrBuilder sectionsBuilder = new StrBuilder();
	for (Section singleSection : sections) {
	    sectionsBuilder.append(populateSectionTemplate(singleSection));
	}
	// replace() substitutes every occurrence of the placeholder, not only the first.
	completeModel = completeModel.replace(SECTION_LIST, sectionsBuilder.toString());

	return completeModel;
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
	    // The name is escaped before sanitizing, so characters such as '&' grow into several
	    // underscored characters and count against the length limit.
	    String title = StringEscapeUtils.escapeXml(projectName).trim();
	    title = title.replaceAll("[^a-zA-Z0-9.-]", "_");
	    if (title.length() > TITLE_MAX_LENGHT) {
		// Keeps the first TITLE_MAX_LENGHT - 1 characters; a 20-character name is cut to 14.
		title = title.substring(0, TITLE_MAX_LENGHT - 1);
	    }
	    // Example: "My App" on 2020-03-07 gives "SRS_My_App_2020_03_07.html".
	    finalTitle.append("SRS").append("_").append(title).append("_").append(currentDate).append(".")
		    .append(getFileExtension());
	} else {
	    finalTitle.append(DEFAULT_TITLE_PREFIX).append(currentDate).append(".").append(getFileExtension());
	}
	return finalTitle.toString();
    }

    @Override
    public String getFileExtension() {
	return FILE_EXTENSION;
    }

    /**
     * Populates a project template wit the actual data of the project to be exported. The project template id can be
     * set using the {@link #HTMLProjectExporter(Activity, int, int, int)} constructor.
     * 
     * @param project
     *            the project to be injected in the model
     * @return the populated project model
     */
    protected String populateProjectTemplate(Project project) {
	// Each call reads the template from resources again, so every section and requirement gets a
	// fresh copy to fill.
	String projectTemplate = loadTemplate(projectTemplateId);
	Log.d(TAG_LOG, "HTMLProjectExporter: Populating project template");

	// Escape project name, customer and description to avoid HTML injections
	projectTemplate = projectTemplate.replace(TITLE, StringEscapeUtils.escapeXml(project.getName()));
	projectTemplate = projectTemplate.replace(PROJECT_NAME,
	        StringEscapeUtils.escapeXml(project.getName()));
	projectTemplate = projectTemplate.replace(PROJECT_CUSTOMER,
	        StringEscapeUtils.escapeXml(project.getCustomer()));
	// An empty or null description is shown as "N/A" instead of an empty field.
	projectTemplate = projectTemplate.replace(PROJECT_DESCRIPTION,
	        !TextUtils.isEmpty(project.getDescription())
	                ? StringEscapeUtils.escapeXml(project.getDescription()) : "N/A");
	projectTemplate = projectTemplate.replace(PROJECT_CREATION_DATE,
	        StringEscapeUtils.escapeXml(project.getCreation_date()));

	return projectTemplate;
    }

    /**
     * Populates a section template wit the actual data of the section to be exported. The project template id can be
     * set using the {@link #HTMLProjectExporter(Activity, int, int, int)} constructor.
     * 
     * @param section
     *            the section to be injected in the model
     * @return the populated section model
     */
    protected String populateSectionTemplate(Section section) {
	String sectionTemplate = loadTemplate(sectionTemplateId);
	Log.d(TAG_LOG, "HTMLProjectExporter: Populating section template. ID: " + section.getSection_id());

	// Escape section name to avoid HTML injections
	sectionTemplate = sectionTemplate.replace(SECTION_ID, String.valueOf(section.getSection_id()));
	sectionTemplate = sectionTemplate.replace(SECTION_NAME, !TextUtils.isEmpty(section.getName())
	        ? StringEscapeUtils.escapeXml(section.getName()) : "N/A");
	sectionTemplate = sectionTemplate.replace(SECTION_CREATION_DATE, section.getCreation_date());

	Log.d(TAG_LOG, "HTMLProjectExporter: Inserting requirements");
	List<Requirement> requirements = requirementService.getRequirementList(section.getId());
	StrBuilder requirementsBuilder = new StrBuilder();
	// A section without requirements shows "N/A" in place of the requirement list.
	if (requirements.size() > 0) {
	    for (Requirement requirement : requirements) {
		requirementsBuilder.append(populateRequirementTemplate(requirement, section.getSection_id()));
	    }
	} else {
	    Log.d(TAG_LOG, "HTMLProjectExporter: No requirements associated with this section");
	    requirementsBuilder.append(DEFAULT_NOT_AVAILABLE);
	}
	sectionTemplate = sectionTemplate.replace(REQUIREMENT_LIST, requirementsBuilder.toString());

	return sectionTemplate;
    }

    /**
     * Decode the value of the UP phase associated with the requirement in a literal format.
     * 
     * @param upPhase
     *            the UP phase value, as stored in the database
     * @return the UP phase literal value
     */
    protected String decodeUPPhase(long upPhase) {
	String upPhaseStr;
	// Stored values 1 to 4 map to the four UP phases; any other value yields null.
	switch ((int) upPhase) {
	case (int) Requirement.UP_INCEPTION:
	    upPhaseStr = activity.getString(R.string.menu_requirement_item_phase_inception);
	    break;
	case (int) Requirement.UP_ELABORATION:
	    upPhaseStr = activity.getString(R.string.menu_requirement_item_phase_elaboration);
	    break;
	case (int) Requirement.UP_CONSTRUCTION:
	    upPhaseStr = activity.getString(R.string.menu_requirement_item_phase_construction);
	    break;
	case (int) Requirement.UP_TRANSITION:
	    upPhaseStr = activity.getString(R.string.menu_requirement_item_phase_transition);
	    break;
	default:
	    upPhaseStr = null;
	    break;
	}
	return upPhaseStr;
    }

    /**
     * Loads a resource and returns the content as a string in order to be used for
     * programmatic elaboration.
     * 
     * @param resourceId
     *            the id of the resource in raw of some HTML template
     * @return the content of the file as a string, or null if it can't be read
     */
    protected String loadTemplate(int resourceId) {
	String templateContent = null;
	try (InputStream template = activity.getResources().openRawResource(resourceId)) {
	    // The whole raw resource is read into one string.
	    templateContent = IOUtils.toString(template);
	} catch (IOException e) {
	    Log.e(TAG_LOG, "HTMLProjectExporter: Error while loading template. Details: " + e);
	}
	return templateContent;
    }

    /**
     * Populates a requirement template wit the actual data of the requirement to be exported. The project template id
     * can be set using the {@link #HTMLProjectExporter(Activity, int, int, int)} constructor.
     * 
     * @param requirement
     *            the requirement to be injected in the model
     * @param sectionId
     *            the id of the section the requirement belongs to
     * @return the populated requirement model
     */
    protected String populateRequirementTemplate(Requirement requirement, long sectionId) {
	String requirementTemplate = loadTemplate(requirementTemplateId);
	Log.d(TAG_LOG, "HTMLProjectExporter: Populating requirement template. ID: " + requirement.getRequirement_id());

	// The displayed id combines the section id and the requirement id, e.g. section 3, requirement
	// 7 gives "3.7".
	String requirementId = String.valueOf(sectionId) + "." + String.valueOf(requirement.getRequirement_id());
	requirementTemplate = requirementTemplate.replace(REQUIREMENT_ID, requirementId);
	requirementTemplate = requirementTemplate.replace(REQUIREMENT_NAME,
	        StringEscapeUtils.escapeXml(requirement.getName()));
	requirementTemplate = requirementTemplate.replace(REQUIREMENT_UP_PHASE,
	        decodeUPPhase(requirement.getUp_phase()));
	requirementTemplate = requirementTemplate.replace(REQUIREMENT_CREATION_DATE,
	        requirement.getCreation_date());
	// Type, FURPS+ and MoSCoW values are inserted as stored, without escaping.
	requirementTemplate = requirementTemplate.replace(REQUIREMENT_TYPE, requirement.getType());
	requirementTemplate = requirementTemplate.replace(REQUIREMENT_FURPS_PLUS,
	        requirement.getFurps_plus_type());
	requirementTemplate = requirementTemplate.replace(REQUIREMENT_MOSCOW, requirement.getMoscow());
	requirementTemplate = requirementTemplate.replace(REQUIREMENT_DESCRIPTION,
	        StringEscapeUtils.escapeXml(requirement.getDescription()));
	requirementTemplate = requirementTemplate.replace(REQUIREMENT_RISK,
	        String.valueOf(requirement.getRisk()));
	requirementTemplate = requirementTemplate.replace(REQUIREMENT_RISK_DESCRIPTION,
	        !TextUtils.isEmpty(requirement.getRisk_description())
	                ? StringEscapeUtils.escapeXml(requirement.getRisk_description()) : "N/A");
	requirementTemplate = requirementTemplate.replace(REQUIREMENT_EFFORT,
	        String.valueOf(requirement.getEffort()));
	requirementTemplate = requirementTemplate.replace(REQUIREMENT_EFFORT_DESCRIPTION,
	        !TextUtils.isEmpty(requirement.getEffort_description())
	                ? StringEscapeUtils.escapeXml(requirement.getEffort_description()) : "N/A");
	requirementTemplate = requirementTemplate.replace(REQUIREMENT_PRECONDITIONS,
	        !TextUtils.isEmpty(requirement.getPreconditions())
	                ? StringEscapeUtils.escapeXml(requirement.getPreconditions()) : "N/A");
	requirementTemplate = requirementTemplate.replace(REQUIREMENT_POSTCONDITIONS,
	        !TextUtils.isEmpty(requirement.getPostconditions())
	                ? StringEscapeUtils.escapeXml(requirement.getPostconditions()) : "N/A");
	requirementTemplate = requirementTemplate.replace(REQUIREMENT_SPECIFIC_CONSTRAINTS,
	        !TextUtils.isEmpty(requirement.getSpecific_constraints())
	                ? StringEscapeUtils.escapeXml(requirement.getSpecific_constraints()) : "N/A");

	return requirementTemplate;
    }

    @Override
    public String toString() {
	return "HTML Project Exporter";
    }
}
