/*
 * Runs the HTML, ENML and RTF exporters over one project built to stress them. The project and one
 * requirement name contain &, < and >. The description and creation date are null. One requirement
 * is moved to the construction phase, and a second section holds no requirements. Each test checks
 * escaping, the rendering of missing fields, numbering, mime type and the default title. That
 * title changes once a project has been exported.
 */
package eu.evdaro.pocketrequirements;

import static eu.evdaro.pocketrequirements.Ui.*;
import static org.junit.Assert.*;

import android.content.Intent;

import eu.evdaro.pocketrequirements.activity.ProjectListActivity;
import eu.evdaro.pocketrequirements.model.Project;
import eu.evdaro.pocketrequirements.model.Requirement;
import eu.evdaro.pocketrequirements.model.Section;
import eu.evdaro.pocketrequirements.service.ServiceFactory;
import eu.evdaro.pocketrequirements.util.export.ProjectExporter;
import eu.evdaro.pocketrequirements.util.export.ProjectExporterFactory;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Each test gets a freshly set-up application, so the project created below is the first row.
 */
public class ExportersTest extends AppTestCase {
    private ProjectListActivity activity;
    private Project project;
    private String today;

    @Before
    public void createProject() {
        activity = start(ProjectListActivity.class, new Intent());
        // Uses the same date pattern as the exported titles, so the expectations below hold for
        // the day the test runs.
        today = new SimpleDateFormat("yyyy_MM_dd").format(new Date());
        // The null description and creation date exercise how the exporters render missing fields.
        ServiceFactory.newProjectServiceInstance(activity).createNewProject(Project.newInstance(0L, "Alpha & <Beta> Project", "ACME", null, null));
        // Relies on the fresh database giving the first project row id 1.
        project = ServiceFactory.newProjectServiceInstance(activity).getProjectById(1L);
        Section main = mainSection(activity, project);
        requirement(activity, project, main, "Login", "Must");
        Requirement script = requirement(activity, project, main, "<script> & co", "Could");
        // Moves only the second requirement to construction, so each exporter must show both
        // phases.
        ServiceFactory.newRequirementServiceInstance(activity).setRequirementUPPhase(script.getId(), Requirement.UP_CONSTRUCTION);
        // Section number 2 has no requirements, so the exporters must still print its heading.
        ServiceFactory.newSectionServiceInstance(activity).createNewSection(Section.newInstance(0L, project.getId(), 2L, "Empty", null));
    }

    @Test
    public void htmlEscapesTextAndFillsIdsPhasesAndMissingFields() {
        ProjectExporter exporter = ProjectExporterFactory.getHTMLProjectExporterInstance(activity);
        // Before any export, the title falls back to "SRS_export_" plus the date.
        assertEquals("SRS_export_" + today + ".html", exporter.getDefaultTitle());
        String html = exporter.exportProject(project.getId());

        assertEquals("text/html", exporter.getMimeType());
        assertTrue(html.contains("<title>Alpha &amp; &lt;Beta&gt; Project</title>"));
        // The null description is rendered as an italic N/A.
        assertTrue(html.contains("<i>N/A</i>"));
        assertTrue(html.contains("Requirement 1.1: Login"));
        assertTrue(html.contains("Requirement 1.2: &lt;script&gt; &amp; co"));
        assertTrue(html.contains("Construction - Created"));
        assertTrue(html.contains("Inception - Created"));
        assertTrue(html.contains("<b>Preconditions</b><br/>N/A"));
        assertTrue(html.contains("<h2>Section 2: Empty</h2>"));
        // No "{{" may be left, meaning every template placeholder was filled.
        assertFalse(html.contains("{{"));
        // The expected title matches the first 14 characters of the escaped name, "Alpha &amp;
        // &l". Each space, & and ; becomes an underscore, giving "Alpha__amp___l", then "_" and
        // the date.
        assertEquals("SRS_Alpha__amp___l_" + today + ".html", exporter.getDefaultTitle());
    }

    @Test
    public void enmlIsAValidNote() throws Exception {
        ProjectExporter exporter = ProjectExporterFactory.getENMLProjectExporterInstance(activity);
        String enml = exporter.exportProject(project.getId());

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // This Xerces feature stops the parser loading the external DTD named in the doctype, so
        // parsing works offline.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document note = factory.newDocumentBuilder().parse(new ByteArrayInputStream(enml.getBytes("UTF-8")));
        assertEquals("en-note", note.getDocumentElement().getTagName());
        assertEquals("en-note", note.getDoctype().getName());
        // There are two h3 elements, one per requirement; the empty section adds none.
        assertEquals(2, note.getElementsByTagName("h3").getLength());
        // getTextContent decodes entities, so the escaped name reads back as the raw text.
        assertTrue(note.getDocumentElement().getTextContent().contains("Requirement 1.2: <script> & co"));
        // Same title as HTML but with no extension.
        assertEquals("SRS_Alpha__amp___l_" + today, exporter.getDefaultTitle());
        assertEquals("application/xml", exporter.getMimeType());
    }

    @Test
    public void rtfHoldsTheSameContent() {
        ProjectExporter exporter = ProjectExporterFactory.getRTFProjectExporterInstance(activity);
        String rtf = exporter.exportProject(project.getId());

        assertTrue(rtf.startsWith("{\\rtf1"));
        assertTrue(rtf.contains("Alpha & <Beta> Project"));
        assertTrue(rtf.contains("Requirement 1.1"));
        assertTrue(rtf.contains("Requirement 1.2"));
        assertTrue(rtf.contains("Login (Inception)"));
        assertTrue(rtf.contains("<script> & co (Construction)"));
        assertTrue(rtf.contains("Section 2"));
        assertTrue(rtf.contains("Risk: 0/10"));
        // RTF builds its title from the raw name. Its first 14 characters, "Alpha & <Beta>", give
        // "Alpha____Beta_", then "_" and the date.
        assertEquals("SRS_Alpha____Beta__" + today + ".rtf", exporter.getDefaultTitle());
        assertEquals("text/rtf", exporter.getMimeType());
    }
}
