/*
 * Drives the section screens of a project end to end under Robolectric. Before each test a project
 * is created through the project list and then opened by clicking its row. The tests then work the
 * new-section and update forms, the context menu and the confirmation dialog through the Ui
 * helpers. Each test checks both what the screen shows and what the content provider holds. A form
 * is followed from the intent that started it, and its result is handed back with returnResult.
 * Every list check goes through rows, which waits until the loader has settled on the expected row
 * count.
 */
package eu.evdaro.pocketrequirements;

import static eu.evdaro.pocketrequirements.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import eu.evdaro.pocketrequirements.activity.NewSectionActivity;
import eu.evdaro.pocketrequirements.activity.ProjectListActivity;
import eu.evdaro.pocketrequirements.activity.RequirementListActivity;
import eu.evdaro.pocketrequirements.activity.SectionListActivity;
import eu.evdaro.pocketrequirements.activity.UpdateSectionActivity;
import eu.evdaro.pocketrequirements.model.Project;
import eu.evdaro.pocketrequirements.model.Section;
import eu.evdaro.pocketrequirements.service.SectionService;
import eu.evdaro.pocketrequirements.service.ServiceFactory;
import eu.evdaro.pocketrequirements.service.database.PocketRequirementsDB;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SectionsTest extends AppTestCase {
    /**
     * The project list every test starts from; it also serves as the context for the services the
     * tests build.
     */
    private ProjectListActivity projects;
    /**
     * The project whose sections openSections opens; the update test replaces it with a second
     * project before opening.
     */
    private Project project;

    @Before
    public void createProject() {
        projects = start(ProjectListActivity.class, new Intent());
        project = project(projects, "Alpha", "ACME");
    }

    /** Opens the project from the project list, as a tap on its row does. */
    private SectionListActivity openSections() {
        ListFragment list = (ListFragment) projects.getSupportFragmentManager().findFragmentById(R.id.fragment_anchor);
        // Waits until the list holds one row per stored project, so the row of a project created
        // just now is there before the search.
        ListView rows = rows(list, count(PocketRequirementsDB.Project.CONTENT_URI, null));
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are matched by item id, which is the project's database id, not by position.
            if (rows.getItemIdAtPosition(i) == project.getId()) {
                rows.performItemClick(rows.getChildAt(i), i, project.getId());
            }
        }
        // The click must have started the section list; follow checks the class of the started
        // screen.
        return follow(next(projects), SectionListActivity.class);
    }

    /**
     * Each screen puts its list fragment under its own anchor id, which the caller passes in.
     */
    private static ListFragment fragment(android.support.v4.app.FragmentActivity screen, int anchor) {
        return (ListFragment) screen.getSupportFragmentManager().findFragmentById(anchor);
    }

    @Test
    public void createSectionWithNextNumberAndDefaultName() {
        SectionListActivity screen = openSections();
        ListFragment sections = fragment(screen, R.id.section_fragment_anchor);
        assertEquals("Alpha", ((TextView) screen.findViewById(R.id.section_list_project_name)).getText().toString());
        // A new project starts with exactly one section.
        rows(sections, 1);

        sections.getView().findViewById(R.id.new_section_button).performClick();
        Intent request = next(screen);
        NewSectionActivity form = follow(request, NewSectionActivity.class);
        // The form label is built from the project name and the next section number: with one
        // section present, the next number is 2.
        assertEquals(form.getString(R.string.form_add_new_section_sid, "Alpha", "2"),
                ((TextView) form.findViewById(R.id.new_section_form_sid)).getText().toString());
        // Submitting without typing a name keeps the default name; returnResult then checks that
        // the form finished before passing its result back.
        form.findViewById(R.id.new_section_form_button).performClick();
        returnResult(screen, request, form);

        // The reload must reach two rows, with the new section at position 1.
        ListView list = rows(sections, 2);
        assertEquals("2", text(list, 1, R.id.section_list_item_sid));
        assertEquals(screen.getString(R.string.form_add_new_section_default_name), text(list, 1, R.id.section_list_item_name));
        assertEquals(screen.getString(R.string.new_section_created), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateSectionNameShowsSectionNumberAndReachesFulltext() {
        // A second project becomes the one that openSections opens, and its first section is read
        // through the service.
        project = project(projects, "Beta", "ACME");
        SectionService service = ServiceFactory.newSectionServiceInstance(projects);
        Section main = mainSection(projects, project);
        // A requirement in the section gives the fulltext index an entry that carries the section
        // name.
        requirement(projects, project, main, "Login", "Must");
        SectionListActivity screen = openSections();
        ListView list = rows(fragment(screen, R.id.section_fragment_anchor), 1);

        pick(contextMenu(list, 0), R.id.menu_section_item_update);
        Intent request = next(screen);
        UpdateSectionActivity form = follow(request, UpdateSectionActivity.class);
        // The database id and the per-project number differ here, so a label reading 1 shows the
        // section number and not the id.
        assertNotEquals(main.getId(), main.getSection_id());
        assertEquals(form.getString(R.string.form_add_new_section_sid, "Beta", "1"),
                ((TextView) form.findViewById(R.id.update_section_form_sid)).getText().toString());
        ((EditText) form.findViewById(R.id.update_section_form_name_input)).setText("Security");
        form.findViewById(R.id.update_section_form_button).performClick();
        // The update is saved in the background, so the result is handed back only once the form
        // is finishing.
        waitFor(form::isFinishing);
        returnResult(screen, request, form);

        // A single match on the new name shows the requirement's fulltext entry was rewritten
        // along with the section.
        assertEquals(1, count(PocketRequirementsDB.Fulltext.CONTENT_URI, null, "section_name:Security"));
        assertEquals("Security", service.getSectionById(main.getId()).getName());
        assertEquals(screen.getString(R.string.section_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteSectionRenumbersTheFollowingOnes() {
        SectionService service = ServiceFactory.newSectionServiceInstance(projects);
        // generateNewSectionId hands out the next number each time, so Two and Three follow the
        // first section in order.
        for (String name : new String[]{"Two", "Three"}) {
            service.createNewSection(Section.newInstance(0L, project.getId(), service.generateNewSectionId(project.getId()), name, null));
        }
        // Position 1 of the section list is Two, the section that will be deleted.
        Section two = service.getSectionList(project.getId()).get(1);
        // A requirement under Two lets the test check that deleting the section also removes its
        // requirements.
        requirement(projects, project, two, "Login", "Must");
        SectionListActivity screen = openSections();
        ListView list = rows(fragment(screen, R.id.section_fragment_anchor), 3);

        // The positive button confirms the delete of the second row.
        pick(contextMenu(list, 1), R.id.menu_section_item_delete);
        answer(AlertDialog.BUTTON_POSITIVE);

        rows(fragment(screen, R.id.section_fragment_anchor), 2);
        List<Section> left = service.getSectionList(project.getId());
        assertEquals("Three", left.get(1).getName());
        // Three moves up from number 3 to number 2 once Two is gone.
        assertEquals(2L, left.get(1).getSection_id());
        // The project held only this one requirement, so no requirement row and no fulltext hit
        // may remain.
        assertEquals(0, count(PocketRequirementsDB.Requirement.CONTENT_URI, null));
        assertEquals(0, count(PocketRequirementsDB.Fulltext.CONTENT_URI, null, "Login"));
        assertEquals(screen.getString(R.string.section_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteEndsQuietlyWhenTheScreenGoesMeanwhile() {
        SectionService service = ServiceFactory.newSectionServiceInstance(projects);
        // A second section is needed because the delete item is disabled while a project has only
        // one section.
        service.createNewSection(Section.newInstance(0L, project.getId(), 2L, "Two", null));
        SectionListActivity screen = openSections();
        ListFragment fragment = fragment(screen, R.id.section_fragment_anchor);
        // The fragment is removed after the delete has started but before its background task
        // reports back.
        leaveDuring(fragment, () -> {
            pick(contextMenu(rows(fragment, 2), 1), R.id.menu_section_item_delete);
            answer(AlertDialog.BUTTON_POSITIVE);
        });
        // The delete still completes in the database even though the list is gone.
        assertEquals(1, count(PocketRequirementsDB.Section.CONTENT_URI, null));
        // The confirmation dialog must not be left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void onlySectionCannotBeDeleted() {
        SectionListActivity screen = openSections();
        ListView list = rows(fragment(screen, R.id.section_fragment_anchor), 1);
        AlertDialog menu = contextMenu(list, 0);
        // The delete item is disabled for the only section, while update stays enabled.
        assertFalse(item(menu, R.id.menu_section_item_delete).isEnabled());
        assertTrue(item(menu, R.id.menu_section_item_update).isEnabled());
    }

    @Test
    public void lockedProjectSectionsAreReadOnly() {
        // The lock is set before the screen opens, so the section list reads the locked state when
        // it starts.
        ServiceFactory.newProjectServiceInstance(projects).setProjectLockStatus(project.getId(), true);
        ServiceFactory.newSectionServiceInstance(projects).createNewSection(Section.newInstance(0L, project.getId(), 2L, "Two", null));
        SectionListActivity screen = openSections();
        ListFragment sections = fragment(screen, R.id.section_fragment_anchor);
        ListView list = rows(sections, 2);

        // A locked project shows its lock icon, hides the new-section button and disables the
        // matching options-menu item.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.section_list_lock_status_icon).getVisibility());
        assertEquals(View.INVISIBLE, sections.getView().findViewById(R.id.new_section_button).getVisibility());
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.menu_section_list_new).isEnabled());
        // Both context-menu actions are disabled on a locked project.
        AlertDialog menu = contextMenu(list, 1);
        assertFalse(item(menu, R.id.menu_section_item_update).isEnabled());
        assertFalse(item(menu, R.id.menu_section_item_delete).isEnabled());

        // Tapping a row still opens its requirements, so reading stays allowed while the project
        // is locked.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        RequirementListActivity requirements = follow(next(screen), RequirementListActivity.class);
        ListFragment requirementList = fragment(requirements, R.id.requirement_fragment_anchor);
        // The first section has no requirements, so the list must settle on zero rows.
        rows(requirementList, 0);
        // The requirement screen applies the same lock restrictions as the section screen.
        assertEquals(View.VISIBLE, requirements.findViewById(R.id.requirement_list_lock_status_icon).getVisibility());
        assertEquals(View.INVISIBLE, requirementList.getView().findViewById(R.id.new_requirement_button).getVisibility());
        assertFalse(shadowOf(requirements).getOptionsMenu().findItem(R.id.menu_requirement_list_new).isEnabled());
    }
}
