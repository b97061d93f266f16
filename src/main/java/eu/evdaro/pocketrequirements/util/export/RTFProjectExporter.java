/*
 * Turns one stored project into an RTF document string using jRTF, loading the project, its
 * sections and each section's requirements through the service objects built in the constructor.
 * exportProject gathers every block as an ordered list of paragraphs. That list holds a project
 * header, then for each section a heading followed by its requirements or an N/A placeholder. The
 * list is wrapped in one RTF section under a header that registers Helvetica as font 0, and labels
 * come from the Activity's string resources. The only mutable state is the project name kept by
 * the last export, which getDefaultTitle reads, so a title asked for before any export falls back
 * to a generic file name.
 */
package eu.evdaro.pocketrequirements.util.export;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.tutego.jrtf.Rtf;
import com.tutego.jrtf.RtfHeader;
import com.tutego.jrtf.RtfInfo;
import com.tutego.jrtf.RtfPara;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.model.Project;
import eu.evdaro.pocketrequirements.model.Requirement;
import eu.evdaro.pocketrequirements.model.Section;
import eu.evdaro.pocketrequirements.service.ProjectService;
import eu.evdaro.pocketrequirements.service.RequirementService;
import eu.evdaro.pocketrequirements.service.SectionService;
import eu.evdaro.pocketrequirements.service.ServiceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.text.StrBuilder;
import org.apache.commons.lang.time.FastDateFormat;

import static com.tutego.jrtf.RtfPara.p;
import static com.tutego.jrtf.RtfText.bold;
import static com.tutego.jrtf.RtfText.font;
import static com.tutego.jrtf.RtfText.fontSize;
import static com.tutego.jrtf.RtfText.italic;
import static com.tutego.jrtf.RtfText.text;

/**
 * Export project as a RTF file, under MIME text/rtf.
 */
final class RTFProjectExporter implements ProjectExporter {

    private static final String TAG_LOG = RTFProjectExporter.class.getName();
    private static final String MIME_TYPE = "text/rtf";
    private static final String FILE_EXTENSION = "rtf";
    /**
     * A paragraph holding only this space serves as a spacer line between blocks throughout the
     * document.
     */
    private static final String BLANK_LINE = " ";

    /**
     * Sizes passed to jRTF fontSize: H1 only for the project name, H2 for the customer line and
     * the section and requirement headings, H3 for the requirement name line, H4 for labels and P
     * for body text.
     */
    private static final int SIZE_H1 = 24;
    private static final int SIZE_H2 = 20;
    private static final int SIZE_H3 = 18;
    private static final int SIZE_H4 = 14;
    private static final int SIZE_P = 12;

    private static final int TITLE_MAX_LENGHT = 15;

    /**
     * FastDateFormat is thread-safe, so one static instance can serve every exporter; the pattern
     * keeps the date free of characters that are awkward in file names.
     */
    private static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy_MM_dd");

    /**
     * Written by exportProject and read by getDefaultTitle; it stays null until an export has run
     * on this instance.
     */
    private String projectName = null;

    private final Activity activity;
    private final ProjectService projectService;
    private final SectionService sectionService;
    private final RequirementService requirementService;


    /**
     * The Activity is kept to resolve localized labels when paragraphs are built, and the three
     * services are created once and reused for every export.
     */
    RTFProjectExporter(Activity activity) {
        this.activity = activity;

        this.projectService = ServiceFactory.newProjectServiceInstance(activity);
        this.sectionService = ServiceFactory.newSectionServiceInstance(activity);
        this.requirementService = ServiceFactory.newRequirementServiceInstance(activity);

        Log.d(TAG_LOG, "RTFProjectExporter: Exporter correctly initialized");
    }

    @Override
    public String exportProject(long id) {
        Rtf rtfDocument = Rtf.rtf();
        Project project = projectService.getProjectById(id);

        Log.d(TAG_LOG, "RTFProjectExporter: Exporting project. Details: " + project);

        // Stored before the try so getDefaultTitle can still use the name if the conversion below
        // fails; a null project throws NullPointerException here, outside the wrapping catch.
        projectName = project.getName();
        try {
            List<RtfPara> paragraphs = new ArrayList<RtfPara>();

            //Write project data
            rtfDocument.info(
                    RtfInfo.author("Pocket Requirements"), RtfInfo.title(project.getName())
            );
            // The project block goes first so the document opens with the project name, the
            // customer line and the description.
            insertProjectData(project, paragraphs);

            //Write sections and requirements
            List<Section> sections =  sectionService.getSectionList(id);

            // Sections appear in the order getSectionList returns them, and each one is
            // immediately followed by its own requirements.
            for (Section section : sections) {
                insertSections(section, paragraphs);
            }

            // Font 0 is registered here as Helvetica, and every font(0, ...) call in the insert
            // methods refers to this slot, so the index here and there must match. All collected
            // paragraphs become a single RTF section.
            rtfDocument
                    .header(
                            RtfHeader.font("Helvetica").at(0)
                    )
                    .section(
                            Collections.unmodifiableList(paragraphs)
                    );

        } catch (Exception e) {
            Log.e(TAG_LOG, "RTFProjectExporter: Error while converting project to RTF. Details: " + e);
            // An incomplete document must not reach the caller as a finished export.
            throw new IllegalStateException("Error while converting project to RTF", e);
        }

        // toString renders the complete RTF markup, and that string is the file content itself.
        return rtfDocument.toString();
    }


    @Override
    public String getMimeType() {
        return MIME_TYPE;
    }

    @Override
    public String getFileExtension() {
        return FILE_EXTENSION;
    }

    @Override
    public String getDefaultTitle() {

        // The date is taken when the title is requested, not when the export ran.
        String date = dateFormat.format(new Date());

        StrBuilder titleBuilder = new StrBuilder();

        if (projectName != null) {
            //Find and remove illegal characters
            String title = projectName.trim().replaceAll("[^a-zA-Z0-9.-]", "_");

            // The substring keeps TITLE_MAX_LENGHT - 1 characters, so a sanitized name of 20
            // characters is cut to 14.
            if (title.length() > TITLE_MAX_LENGHT) {
                title = title.substring(0, TITLE_MAX_LENGHT - 1);
            }

            titleBuilder.append("SRS_").append(title).append("_").append(date).append(".").append(getFileExtension());

        } else {
            // Reached when no export has set projectName, so the title carries only the fixed
            // prefix, the date and the extension.
            titleBuilder.append("SRS_export_").append(date).append(".").append(getFileExtension());
        }

        return titleBuilder.toString();
    }

    /*Private methods*/

    private void insertProjectData(Project project, List<RtfPara> paragraphs) {
        Log.d(TAG_LOG, "RTFProjectExporter: Populating project template");

        StrBuilder secondLineBuilder = new StrBuilder();
        // StrBuilder appends nothing for a null value by default, so a missing customer or
        // creation date leaves the other part and the " - " separator.
        secondLineBuilder.append(project.getCustomer()).append(" - ").append(project.getCreation_date());

        String description;
        // TextUtils.isEmpty is true for both null and "", and either case shows N/A instead of an
        // empty paragraph.
        if (!TextUtils.isEmpty(project.getDescription())) {
            description = project.getDescription();
        } else {
            description = "N/A";
        }

        // Block layout: bold name, customer and date line, italic justified description, then two
        // spacer lines before the first section.
        paragraphs.add(
                p(
                        bold(
                                fontSize(SIZE_H1, font(0, text(project.getName())))
                        )
                )
        );

        paragraphs.add(
                p(
                        fontSize(SIZE_H2, font(0, text(secondLineBuilder.toString())))
                )
        );

        paragraphs.add(
                p(italic(fontSize(SIZE_P, font(0, text(description))))).alignJustified()
        );

        paragraphs.add(
                p(text(BLANK_LINE))
        );

        paragraphs.add(
                p(text(BLANK_LINE))
        );

    }

    private void insertSections(Section section, List<RtfPara> paragraphs) {

        Log.d(TAG_LOG, "RTFProjectExporter: Populating section template. ID: " + section.getSection_id());


        // getSection_id is the number shown in headings, while getId below is the key used to load
        // the section's requirements. These are separate fields, and changing one call to the
        // other would mislabel headings or fetch the wrong list.
        StrBuilder firstLineBuilder = new StrBuilder();
        firstLineBuilder
                .append(activity.getString(R.string.export_rtf_section_id))
                .append(" ").append(section.getSection_id());

        StrBuilder secondLineBuilder = new StrBuilder();
        // A section without a name shows N/A followed by its creation date.
        secondLineBuilder
                .append(!TextUtils.isEmpty(section.getName()) ? section.getName() : "N/A")
                .append(" - ")
                .append(section.getCreation_date());


        paragraphs.add(
                p(font(0, text(fontSize(SIZE_H2, firstLineBuilder.toString()))))
        );

        paragraphs.add(
                p(font(0, text(fontSize(SIZE_H4, secondLineBuilder.toString()))))
        );

        paragraphs.add(
                p(text(BLANK_LINE))
        );

        Log.d(TAG_LOG, "RTFProjectExporter: Inserting requirements");

        List<Requirement> requirements = requirementService.getRequirementList(section.getId());

        // An empty list still produces an N/A line and a spacer, so the next section heading does
        // not follow this one directly.
        if (requirements.size() > 0) {
            for (Requirement requirement : requirements) {
                insertRequirement(requirement, section.getSection_id(), paragraphs);
            }
        } else {
            Log.d(TAG_LOG, "RTFProjectExporter: No requirements associated with this section");

            paragraphs.add(
                    p(font(0, text(fontSize(SIZE_H4, "N/A"))))
            );

            paragraphs.add(
                    p(text(BLANK_LINE))
            );
        }
    }

    private void insertRequirement(Requirement requirement, long sectionId, List<RtfPara> paragraphs) {

        Log.d(TAG_LOG, "RTFProjectExporter: Populating requirement template. ID: " + requirement.getRequirement_id());

        StrBuilder firstLineBuilder = new StrBuilder();
        // The heading combines the section's display number with the requirement's own number. For
        // example, section 2 and requirement 5 give the label, a space, then 2.5.
        firstLineBuilder
                .append(activity.getString(R.string.export_rtf_requirement_id))
                .append(" ").append(sectionId)
                .append(".").append(requirement.getRequirement_id());


        StrBuilder secondLineBuilder = new StrBuilder();
        // decodeUPPhase returns null for an unknown phase, and StrBuilder appends nothing for
        // null, so the line then shows empty parentheses.
        secondLineBuilder
                .append(requirement.getName())
                .append(" (").append(decodeUPPhase(requirement.getUp_phase())).append(")")
                .append(" - ").append(requirement.getCreation_date());

        StrBuilder thirdLineBuilder = new StrBuilder();
        thirdLineBuilder
                .append(activity.getString(R.string.export_rtf_requirement_type))
                .append(" ").append(requirement.getType())
                .append(" ").append(activity.getString(R.string.export_rtf_requirement_furps_plus)).append(" ").append(requirement.getFurps_plus_type())
                .append(" ").append(activity.getString(R.string.export_rtf_requirement_moscow)).append(" ").append(requirement.getMoscow());

        StrBuilder riskLineBuilder = new StrBuilder();
        // No separator is inserted between the risk value and the out-of string. For example, risk
        // 3 renders as label, space, 3, then the suffix text exactly as the resource holds it.
        riskLineBuilder.append(activity.getString(R.string.export_rtf_requirement_risk))
                .append(" ").append(requirement.getRisk())
                .append(activity.getString(R.string.export_rtf_requirement_risk_out_of));

        StrBuilder riskDescriptionLineBuilder = new StrBuilder();
        riskDescriptionLineBuilder.append(activity.getString(R.string.export_rtf_requirement_risk_description)).append(" ")
                .append((!TextUtils.isEmpty(requirement.getRisk_description())) ? requirement.getRisk_description() : "N/A");

        StrBuilder effortLineBuilder = new StrBuilder();
        // Built the same way as the risk line, with the effort value placed directly before its
        // out-of string.
        effortLineBuilder.append(activity.getString(R.string.export_rtf_requirement_effort))
                .append(" ").append(requirement.getEffort())
                .append(activity.getString(R.string.export_rtf_requirement_effort_out_of));

        StrBuilder effortDescriptionLineBuilder = new StrBuilder();
        effortDescriptionLineBuilder.append(activity.getString(R.string.export_rtf_requirement_effort_description)).append(" ")
                .append((!TextUtils.isEmpty(requirement.getEffort_description())) ? requirement.getEffort_description() : "N/A");

        // The optional text fields fall back to N/A when null or empty, so each labelled block
        // always has a body paragraph.
        String preconditions = (!TextUtils.isEmpty(requirement.getPreconditions())) ? requirement.getPreconditions() : "N/A";
        String postconditions = (!TextUtils.isEmpty(requirement.getPostconditions())) ? requirement.getPostconditions() : "N/A";
        String specificConstraints = (!TextUtils.isEmpty(requirement.getSpecific_constraints())) ? requirement.getSpecific_constraints() : "N/A";

        // The requirement block order is heading, name and phase line, then the type/FURPS+/MoSCoW
        // line, description, risk, effort, preconditions, postconditions and specific constraints.
        // Each part is followed by a spacer.
        paragraphs.add(
                p(
                        bold(font(0, text(fontSize(SIZE_H2, firstLineBuilder.toString()))))
                )
        );

        paragraphs.add(
                p(font(0, text(fontSize(SIZE_H3, secondLineBuilder.toString()))))
        );

        paragraphs.add(
                p(text(BLANK_LINE))
        );

        paragraphs.add(
                p(font(0, text(fontSize(SIZE_H4, thirdLineBuilder.toString()))))
        );

        paragraphs.add(
                p(text(BLANK_LINE))
        );

        paragraphs.add(
                p(bold(font(0, text(fontSize(SIZE_H4, text(activity.getString(R.string.export_rtf_requirement_description)))))))
        );

        // Unlike the other text fields, the description is passed through as stored, with no N/A
        // substitution.
        paragraphs.add(
                p(font(0, text(fontSize(SIZE_P, text(requirement.getDescription()))))).alignJustified()
        );

        paragraphs.add(
                p(text(BLANK_LINE))
        );

        paragraphs.add(
                p(bold(font(0, text(fontSize(SIZE_H4, riskLineBuilder.toString())))))
        );

        paragraphs.add(
                p(font(0, text(fontSize(SIZE_P, text(riskDescriptionLineBuilder.toString()))))).alignJustified()
        );

        paragraphs.add(
                p(text(BLANK_LINE))
        );

        paragraphs.add(
                p(bold(font(0, text(fontSize(SIZE_H4, effortLineBuilder.toString())))))
        );

        paragraphs.add(
                p(font(0, text(fontSize(SIZE_P, text(effortDescriptionLineBuilder.toString()))))).alignJustified()
        );

        paragraphs.add(
                p(text(BLANK_LINE))
        );

        paragraphs.add(
                p(bold(font(0, text(fontSize(SIZE_H4, activity.getString(R.string.export_rtf_requirement_preconditions))))))
        );

        paragraphs.add(
                p(font(0, text(fontSize(SIZE_P, text(preconditions))))).alignJustified()
        );

        paragraphs.add(
                p(text(BLANK_LINE))
        );

        paragraphs.add(
                p(bold(font(0, text(fontSize(SIZE_H4, activity.getString(R.string.export_rtf_requirement_postconditions))))))
        );

        paragraphs.add(
                p(font(0, text(fontSize(SIZE_P, text(postconditions))))).alignJustified()
        );

        paragraphs.add(
                p(text(BLANK_LINE))
        );

        paragraphs.add(
                p(bold(font(0, text(fontSize(SIZE_H4, activity.getString(R.string.export_rtf_requirement_specific_constraints))))))
        );

        paragraphs.add(
                p(font(0, text(fontSize(SIZE_P, text(specificConstraints))))).alignJustified()
        );

        // This trailing spacer separates the requirement from the next requirement or section
        // heading.
        paragraphs.add(
                p(text(BLANK_LINE))
        );

    }

    // Maps the Unified Process phase code (1-4) to its localized label, null if unknown
    private String decodeUPPhase(long upPhase) {
        String decodedUPPhase = null;

        // The long code is narrowed to int for the switch, and the UP_ constants are cast the same
        // way. They must be compile-time constants to serve as case labels. Any value that matches
        // no case leaves the result null.
        switch ((int) upPhase) {

            case (int) Requirement.UP_INCEPTION:
                decodedUPPhase = activity.getString(R.string.menu_requirement_item_phase_inception);
                break;
            case (int) Requirement.UP_ELABORATION:
                decodedUPPhase = activity.getString(R.string.menu_requirement_item_phase_elaboration);
                break;
            case (int) Requirement.UP_CONSTRUCTION:
                decodedUPPhase = activity.getString(R.string.menu_requirement_item_phase_construction);
                break;
            case (int) Requirement.UP_TRANSITION:
                decodedUPPhase = activity.getString(R.string.menu_requirement_item_phase_transition);
                break;
        }

        return decodedUPPhase;
    }
}
