/*
 * Drives the project list screen through its UI with Robolectric, checking creation through the
 * form, mandatory-field validation, row order and lock icons, updating, deleting, exporting,
 * locking and the double-back exit. Before each test, openProjectList starts a fresh
 * ProjectListActivity and takes the ListFragment held in its fragment_anchor container. Forms are
 * reached by clicking a button or a context menu item. The intent the list fired is then launched
 * as the target activity, and that activity's result is handed back to the list. Each outcome is
 * checked against toasts, list rows, the project service and row counts in the Project, Section,
 * Requirement and Fulltext provider tables.
 */
package eu.evdaro.pocketrequirements;

import static eu.evdaro.pocketrequirements.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;

import eu.evdaro.pocketrequirements.activity.ExportEvernoteActivity;
import eu.evdaro.pocketrequirements.activity.NewProjectActivity;
import eu.evdaro.pocketrequirements.activity.ProjectListActivity;
import eu.evdaro.pocketrequirements.activity.UpdateProjectActivity;
import eu.evdaro.pocketrequirements.model.Project;
import eu.evdaro.pocketrequirements.model.Section;
import eu.evdaro.pocketrequirements.service.ServiceFactory;
import eu.evdaro.pocketrequirements.service.database.PocketRequirementsDB;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProjectsTest extends AppTestCase {
    /**
     * Both fields are replaced before every test, so no test sees another test's screen.
     */
    private ProjectListActivity screen;
    private ListFragment fragment;

    @Before
    public void openProjectList() {
        screen = start(ProjectListActivity.class, new Intent());
        // The cast holds because the fragment in this container is used as a list throughout these
        // tests.
        fragment = (ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_anchor);
    }

    @Test
    public void createProjectFromTheForm() {
        // A fresh list starts with zero rows.
        rows(fragment, 0);
        fragment.getView().findViewById(R.id.new_project_button).performClick();
        // The request intent is kept so that the form's result can later be routed back to the
        // list that asked for it.
        Intent request = next(screen);
        NewProjectActivity form = follow(request, NewProjectActivity.class);
        ((EditText) form.findViewById(R.id.new_project_form_name_input)).setText("Alpha");
        ((EditText) form.findViewById(R.id.new_project_form_customer_input)).setText("ACME");
        form.findViewById(R.id.new_project_form_button).performClick();

        // The list only shows the created toast and the new row once the form's result reaches it.
        returnResult(screen, request, form);
        assertEquals(screen.getString(R.string.new_project_created), ShadowToast.getTextOfLatestToast());
        ListView list = rows(fragment, 1);
        assertEquals("Alpha", text(list, 0, R.id.project_list_item_name));
        assertEquals("ACME", text(list, 0, R.id.project_list_item_customer));
        // No description was typed, so the row shows the default description text.
        assertEquals(screen.getString(R.string.new_project_default_description), text(list, 0, R.id.project_list_item_description));
        // Creating a project also creates its main section, which gets section_id 1 and the
        // localized main section name.
        Section main = mainSection(screen, ServiceFactory.newProjectServiceInstance(screen).getProjectById(list.getItemIdAtPosition(0)));
        assertEquals(1L, main.getSection_id());
        assertEquals(screen.getString(R.string.main_section_name), main.getName());
    }

    @Test
    public void projectNeedsNameAndCustomer() {
        // The form is started directly, because only its validation is under test.
        NewProjectActivity form = start(NewProjectActivity.class, new Intent());
        ((EditText) form.findViewById(R.id.new_project_form_name_input)).setText("Alpha");
        form.findViewById(R.id.new_project_form_button).performClick();

        // Only the customer is missing here, so the form stays open, only the customer field
        // carries the mandatory error, and no project row is written.
        assertFalse(form.isFinishing());
        assertNull(((EditText) form.findViewById(R.id.new_project_form_name_input)).getError());
        assertEquals(form.getString(R.string.mandatory), ((EditText) form.findViewById(R.id.new_project_form_customer_input)).getError());
        assertEquals(form.getString(R.string.form_add_new_project_mandatory_fields), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(PocketRequirementsDB.Project.CONTENT_URI, null));
    }

    @Test
    public void listShowsNewestFirstWithLockIcon() {
        // "Old" is created before "New", so newest first puts "New" at row 0 and "Old" at row 1.
        project(screen, "Old", "C1");
        Project newest = project(screen, "New", "C2");
        ServiceFactory.newProjectServiceInstance(screen).setProjectLockStatus(newest.getId(), true);

        ListView list = rows(fragment, 2);
        assertEquals("New", text(list, 0, R.id.project_list_item_name));
        assertEquals("Old", text(list, 1, R.id.project_list_item_name));
        // Only the locked project shows the locked icon, and the other row keeps the unlocked one.
        assertEquals(R.drawable.ic_locked, icon(list, 0, R.id.project_list_item_icon));
        assertEquals(R.drawable.ic_unlocked, icon(list, 1, R.id.project_list_item_icon));
    }

    @Test
    public void updateProjectFromContextMenuReachesRowAndFulltext() {
        Project project = project(screen, "Alpha", "ACME");
        // The requirement gives the project content in the full text index, so the renamed project
        // can be found there.
        requirement(screen, project, mainSection(screen, project), "Login", "Must");
        ListView list = rows(fragment, 1);

        pick(contextMenu(list, 0), R.id.menu_project_item_update);
        Intent request = next(screen);
        UpdateProjectActivity form = follow(request, UpdateProjectActivity.class);
        assertEquals("Alpha", ((EditText) form.findViewById(R.id.update_project_form_name_input)).getText().toString());
        ((EditText) form.findViewById(R.id.update_project_form_name_input)).setText("Beta");
        ((EditText) form.findViewById(R.id.update_project_form_description_input)).setText("");
        form.findViewById(R.id.update_project_form_button).performClick();
        // The update finishes the form only after its work completes, so the result is returned
        // only once the form is finishing.
        waitFor(form::isFinishing);
        returnResult(screen, request, form);

        assertEquals("Beta", ServiceFactory.newProjectServiceInstance(screen).getProjectById(project.getId()).getName());
        assertNull(ServiceFactory.newProjectServiceInstance(screen).getProjectById(project.getId()).getDescription());
        // The column-scoped match "project_name:Beta" finds exactly one index row, which shows
        // that the rename reached the full text index.
        assertEquals(1, count(PocketRequirementsDB.Fulltext.CONTENT_URI, null, "project_name:Beta"));
        assertEquals(screen.getString(R.string.project_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteProjectAfterConfirmationRemovesAllItsRows() {
        Project project = project(screen, "Alpha", "ACME");
        Project kept = project(screen, "Kept", "ACME");
        requirement(screen, project, mainSection(screen, project), "Login", "Must");
        requirement(screen, kept, mainSection(screen, kept), "Logout", "Must");
        ListView list = rows(fragment, 2);

        // The newest project sits at row 0, so row 1 is "Alpha", the one being deleted while
        // "Kept" stays.
        pick(contextMenu(list, 1), R.id.menu_project_item_delete);
        // Cancelling the confirmation leaves both projects in place.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, count(PocketRequirementsDB.Project.CONTENT_URI, null));

        pick(contextMenu(list, 1), R.id.menu_project_item_delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        rows(fragment, 1);
        assertEquals(screen.getString(R.string.project_deleted), ShadowToast.getTextOfLatestToast());
        // Deleting a project removes its sections, requirements and index rows, and the other
        // project's rows stay untouched.
        assertEquals(0, count(PocketRequirementsDB.Section.CONTENT_URI, "project_id = ?", String.valueOf(project.getId())));
        assertEquals(1, count(PocketRequirementsDB.Section.CONTENT_URI, null));
        assertEquals(1, count(PocketRequirementsDB.Requirement.CONTENT_URI, null));
        assertEquals(0, count(PocketRequirementsDB.Fulltext.CONTENT_URI, null, "Login"));
        assertEquals(1, count(PocketRequirementsDB.Fulltext.CONTENT_URI, null, "Logout"));
    }

    @Test
    public void exportRunsAgainAndDeleteEndsQuietlyWhenTheScreenGoesMeanwhile() {
        project(screen, "Alpha", "ACME");
        // A second list screen is built through a controller so that it can be recreated while the
        // export is chosen.
        ActivityController<ProjectListActivity> turning = Robolectric.buildActivity(ProjectListActivity.class).setup();
        ListFragment turningList = (ListFragment) turning.get().getSupportFragmentManager().findFragmentById(R.id.fragment_anchor);
        // The export is picked while the activity is being recreated.
        meanwhile(() -> pick(contextMenu(rows(turningList, 1), 0), R.id.menu_project_item_export_evernote), turning::recreate);
        waitFor(() -> shadowOf(turning.get()).peekNextStartedActivity() != null);
        assertEquals(ExportEvernoteActivity.class.getName(), next(turning.get()).getComponent().getClassName());
        // Once the single start has been taken, no second start is queued, so the export ran
        // exactly once despite the recreation.
        assertNull(shadowOf(turning.get()).getNextStartedActivity());

        // The delete is confirmed while the fragment leaves its screen, yet the project is still
        // removed and no dialog is left showing.
        leaveDuring(fragment, () -> {
            pick(contextMenu(rows(fragment, 1), 0), R.id.menu_project_item_delete);
            answer(AlertDialog.BUTTON_POSITIVE);
        });
        assertEquals(0, count(PocketRequirementsDB.Project.CONTENT_URI, null));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lockAndUnlockFromContextMenu() {
        Project project = project(screen, "Alpha", "ACME");
        ListView list = rows(fragment, 1);

        AlertDialog menu = contextMenu(list, 0);
        // An unlocked project offers lock but not unlock.
        assertNull(item(menu, R.id.menu_project_item_unlock));
        pick(menu, R.id.menu_project_item_lock);
        assertEquals(screen.getString(R.string.project_locked), ShadowToast.getTextOfLatestToast());
        assertTrue(ServiceFactory.newProjectServiceInstance(screen).getProjectLockStatus(project.getId()));

        menu = contextMenu(list, 0);
        // Once the project is locked, the menu swaps lock for unlock and disables update and
        // delete.
        assertNull(item(menu, R.id.menu_project_item_lock));
        assertNotNull(item(menu, R.id.menu_project_item_unlock));
        assertFalse(item(menu, R.id.menu_project_item_update).isEnabled());
        assertFalse(item(menu, R.id.menu_project_item_delete).isEnabled());
        pick(menu, R.id.menu_project_item_unlock);
        assertFalse(ServiceFactory.newProjectServiceInstance(screen).getProjectLockStatus(project.getId()));
    }

    @Test
    public void backTwiceWithinThreeSecondsLeaves() {
        // The first back press only shows the exit confirmation toast.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.exit_confirmation), ShadowToast.getTextOfLatestToast());
        // After 3000 ms the window has run out, so the next press counts as a first press again,
        // and only the third press, within the window, finishes the screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
