/*
 * Drives the requirement screens of a project's main section with Robolectric. The tests cover the
 * list with its filters and row icons, the four-tab new requirement form, the detail screen for
 * showing, updating and deleting, the UP phase dialog, starring, and the read-only rules for
 * locked projects and transition-phase requirements. Before each test, createProject makes project
 * "Alpha" with its main section and a RequirementService that seeds and reads back requirements.
 * The list is opened through openRequirements with the "project_key" and "section_key" extras. The
 * detail screen is opened either from a list row or directly with the "project", "section" and
 * "requirement" extras. Outcomes are checked through the service, list rows, toasts and Fulltext
 * provider queries.
 */
package eu.evdaro.pocketrequirements;

import static eu.evdaro.pocketrequirements.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import eu.evdaro.pocketrequirements.activity.NewRequirementActivity;
import eu.evdaro.pocketrequirements.activity.ProjectListActivity;
import eu.evdaro.pocketrequirements.activity.RequirementListActivity;
import eu.evdaro.pocketrequirements.activity.ShowRequirementActivity;
import eu.evdaro.pocketrequirements.model.Project;
import eu.evdaro.pocketrequirements.model.Requirement;
import eu.evdaro.pocketrequirements.model.Section;
import eu.evdaro.pocketrequirements.service.RequirementService;
import eu.evdaro.pocketrequirements.service.ServiceFactory;
import eu.evdaro.pocketrequirements.service.database.PocketRequirementsDB;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RequirementsTest extends AppTestCase {
    /**
     * The project list screen serves as the context for creating data and services before any
     * requirement screen exists.
     */
    private ProjectListActivity projects;
    private Project project;
    private Section section;
    /**
     * The service is used both to seed state, such as stars and phases, and to verify what the
     * screens saved.
     */
    private RequirementService service;

    @Before
    public void createProject() {
        projects = start(ProjectListActivity.class, new Intent());
        project = project(projects, "Alpha", "ACME");
        section = mainSection(projects, project);
        service = ServiceFactory.newRequirementServiceInstance(projects);
    }

    /** The requirement list of the section, started with the extras SectionFragment gives it. */
    private RequirementListActivity openRequirements() {
        // The project is reloaded first so that changes made after setup, such as the lock set in
        // lockedProjectOrTransitionPhaseIsReadOnly, reach the screen; the Project object kept from
        // setup would carry the old state.
        project = ServiceFactory.newProjectServiceInstance(projects).getProjectById(project.getId());
        return start(RequirementListActivity.class, new Intent().putExtra("project_key", project).putExtra("section_key", section));
    }

    private static ListFragment list(RequirementListActivity screen) {
        // The requirement list fragment sits in its own container, requirement_fragment_anchor.
        return (ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.requirement_fragment_anchor);
    }

    /**
     * Tabs are chosen by index on the action bar, and idle() runs so that the tab's fields can be
     * looked up afterwards.
     */
    private static void selectTab(android.app.Activity screen, int position) {
        ActionBar bar = screen.getActionBar();
        bar.selectTab(bar.getTabAt(position));
        idle();
    }

    @Test
    public void listShowsIdsPhaseStarAndFilters() {
        requirement(projects, project, section, "Login", "Must");
        requirement(projects, project, section, "Logout", "Should");
        // "Audit" is the third requirement, and it alone is starred and moved to the construction
        // phase.
        Requirement starred = requirement(projects, project, section, "Audit", "Must");
        service.setStarred(starred.getId(), true);
        service.setRequirementUPPhase(starred.getId(), Requirement.UP_CONSTRUCTION);
        RequirementListActivity screen = openRequirements();
        ListFragment fragment = list(screen);
        ListView rows = rows(fragment, 3);

        // Newest comes first, so "Audit" (section 1, requirement 3) shows sid "1.3" at row 0,
        // while "Login" shows "1.1" at row 2 with the default inception icon and no star.
        assertEquals("1.3", text(rows, 0, R.id.requirement_list_item_sid));
        assertEquals("Audit", text(rows, 0, R.id.requirement_list_item_name));
        assertEquals(R.drawable.ic_up_construction, icon(rows, 0, R.id.requirement_list_item_id_icon));
        assertEquals(R.drawable.ic_starred, icon(rows, 0, R.id.requirement_list_item_starred_icon));
        assertEquals("1.1", text(rows, 2, R.id.requirement_list_item_sid));
        assertEquals(R.drawable.ic_up_inception, icon(rows, 2, R.id.requirement_list_item_id_icon));
        assertEquals(R.drawable.ic_not_starred, icon(rows, 2, R.id.requirement_list_item_starred_icon));

        Spinner filter = (Spinner) fragment.getView().findViewById(R.id.requirement_list_filter_spinner);
        // Filter position 2 leaves only "Logout", the single "Should" requirement; position 1
        // brings back the two "Must" rows.
        filter.setSelection(2);
        rows = rows(fragment, 1);
        assertEquals("Logout", text(rows, 0, R.id.requirement_list_item_name));
        filter.setSelection(1);
        rows(fragment, 2);
        // The important toggle narrows the list to the starred "Audit".
        fragment.getView().findViewById(R.id.requirement_list_important).performClick();
        rows = rows(fragment, 1);
        assertEquals("Audit", text(rows, 0, R.id.requirement_list_item_name));
        // Resetting the filter to position 0 still shows one row while the toggle stays on, and
        // only toggling it off again shows all three.
        filter.setSelection(0);
        rows(fragment, 1);
        fragment.getView().findViewById(R.id.requirement_list_important).performClick();
        rows(fragment, 3);
    }

    @Test
    public void createRequirementThroughTheFourTabs() {
        RequirementListActivity screen = openRequirements();
        ListFragment fragment = list(screen);
        rows(fragment, 0);
        fragment.getView().findViewById(R.id.new_requirement_button).performClick();
        Intent request = next(screen);
        NewRequirementActivity form = follow(request, NewRequirementActivity.class);
        // The header is built from the project name, section 1, requirement 1 and the inception
        // phase name.
        assertEquals(form.getString(R.string.form_add_new_requirement_sid, "Alpha", "1", "1", form.getString(R.string.menu_requirement_item_phase_inception)),
                ((TextView) form.findViewById(R.id.requirement_main_form_sid)).getText().toString());
        ((EditText) form.findViewById(R.id.requirement_main_form_name_input)).setText("Login");

        // Tab 2 holds the risk and effort seekbars, and tab 3 holds the constraints.
        selectTab(form, 2);
        ((SeekBar) form.findViewById(R.id.requirement_risk_form_risk_seekbar)).setProgress(7);
        ((SeekBar) form.findViewById(R.id.requirement_risk_form_effort_seekbar)).setProgress(3);
        // The risk label shows the progress 7 out of a maximum of 10.
        assertEquals(form.getString(R.string.form_add_new_requirement_risk_value, "7", "10"),
                ((TextView) form.findViewById(R.id.requirement_risk_form_risk_value)).getText().toString());
        selectTab(form, 3);
        ((EditText) form.findViewById(R.id.requirement_constraints_form_preconditions_input)).setText("Signed out");
        // Saving without a description keeps the form open, jumps back to tab 0 and shows the
        // mandatory fields toast.
        form.findViewById(R.id.new_requirement_form_button).performClick();
        idle();
        assertFalse(form.isFinishing());
        assertEquals(0, form.getActionBar().getSelectedNavigationIndex());
        assertEquals(form.getString(R.string.form_add_new_requirement_mandatory_fields), ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.requirement_main_form_description_input)).setText("Users sign in");
        // With the description filled in, the same click saves and finishes the form.
        form.findViewById(R.id.new_requirement_form_button).performClick();
        returnResult(screen, request, form);

        ListView rows = rows(fragment, 1);
        assertEquals("Login", text(rows, 0, R.id.requirement_list_item_name));
        assertEquals(screen.getString(R.string.new_requirement_created), ShadowToast.getTextOfLatestToast());
        Requirement saved = service.getRequirementById(rows.getItemIdAtPosition(0));
        // The spinners were never touched, so the first type, the first FURPS+ type, "Must" and
        // the inception phase are saved.
        assertEquals("Functional", saved.getType());
        assertEquals("Functionality", saved.getFurps_plus_type());
        assertEquals("Must", saved.getMoscow());
        assertEquals(7L, saved.getRisk());
        assertEquals(3L, saved.getEffort());
        assertEquals("Signed out", saved.getPreconditions());
        assertEquals(Requirement.UP_INCEPTION, saved.getUp_phase());
        // The lower-case query "signed" matches the preconditions text "Signed out".
        assertEquals(1, count(PocketRequirementsDB.Fulltext.CONTENT_URI, null, "signed"));
        // The index row is reached by appending the requirement's fulltext_id to the URI, and its
        // docid must equal the requirement id.
        assertEquals(1, count(PocketRequirementsDB.Fulltext.CONTENT_URI.buildUpon().appendPath(String.valueOf(saved.getFulltext_id())).build(), "docid = ?", String.valueOf(saved.getId())));
    }

    @Test
    public void showAndUpdateSavesAllTabsAndFulltext() {
        requirement(projects, project, section, "Login", "Must");
        RequirementListActivity screen = openRequirements();
        ListView rows = rows(list(screen), 1);
        // Clicking a row opens the detail screen for that requirement.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        Intent request = next(screen);
        ShowRequirementActivity detail = follow(request, ShowRequirementActivity.class);
        assertEquals("Login", ((EditText) detail.findViewById(R.id.requirement_main_form_name_input)).getText().toString());

        ((EditText) detail.findViewById(R.id.requirement_main_form_name_input)).setText("Sign in");
        ((Spinner) detail.findViewById(R.id.requirement_main_form_type_spinner)).setSelection(1);
        selectTab(detail, 1);
        ((Spinner) detail.findViewById(R.id.requirement_type_form_furpsplus_spinner)).setSelection(1);
        ((Spinner) detail.findViewById(R.id.requirement_type_form_moscow_spinner)).setSelection(2);
        selectTab(detail, 2);
        ((SeekBar) detail.findViewById(R.id.requirement_risk_form_risk_seekbar)).setProgress(4);
        ((EditText) detail.findViewById(R.id.requirement_risk_form_effort_description_input)).setText("Two days");
        selectTab(detail, 3);
        ((EditText) detail.findViewById(R.id.requirement_constraints_form_specific_constraints_input)).setText("OAuth only");
        detail.findViewById(R.id.update_requirement_form_button).performClick();
        // Saving finishes the detail screen only after the update completes.
        waitFor(detail::isFinishing);
        returnResult(screen, request, detail);

        assertEquals(1, count(PocketRequirementsDB.Fulltext.CONTENT_URI, null, "oauth"));
        Requirement saved = service.getRequirementById(rows.getItemIdAtPosition(0));
        assertEquals("Sign in", saved.getName());
        assertEquals("Non-functional", saved.getType());
        assertEquals("Usability", saved.getFurps_plus_type());
        assertEquals("Could", saved.getMoscow());
        assertEquals(4L, saved.getRisk());
        assertEquals("Two days", saved.getEffort_description());
        // The name column is re-indexed, so "sign" now matches and the old "login" no longer does.
        assertEquals(1, count(PocketRequirementsDB.Fulltext.CONTENT_URI, null, "name:sign"));
        assertEquals(0, count(PocketRequirementsDB.Fulltext.CONTENT_URI, null, "name:login"));
        assertEquals(screen.getString(R.string.requirement_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteEndsQuietlyWhenTheScreenGoesMeanwhile() {
        requirement(projects, project, section, "Login", "Must");
        ListFragment fragment = list(openRequirements());
        // As in the project test, the delete is confirmed while the fragment leaves, and the row
        // must still go with no dialog left showing.
        leaveDuring(fragment, () -> {
            pick(contextMenu(rows(fragment, 1), 0), R.id.menu_requirement_item_delete);
            answer(AlertDialog.BUTTON_POSITIVE);
        });
        assertEquals(0, count(PocketRequirementsDB.Requirement.CONTENT_URI, null));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lockedProjectOrTransitionPhaseIsReadOnly() {
        Requirement transition = requirement(projects, project, section, "Login", "Must");
        service.setRequirementUPPhase(transition.getId(), Requirement.UP_TRANSITION);
        // A requirement in the transition phase is read-only on its own: the update button is
        // hidden and fields are disabled, but delete stays visible.
        ShowRequirementActivity detail = start(ShowRequirementActivity.class, new Intent().putExtra("project", project)
                .putExtra("section", section).putExtra("requirement", service.getRequirementById(transition.getId())));
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.update_requirement_form_button).getVisibility());
        assertFalse(detail.findViewById(R.id.requirement_main_form_name_input).isEnabled());
        assertTrue(optionsMenu(detail).findItem(R.id.menu_requirement_delete).isVisible());

        requirement(projects, project, section, "Logout", "Must");
        // Locking the project makes even the non-transition requirement read-only, and
        // openRequirements reloads the project so the lock is seen.
        ServiceFactory.newProjectServiceInstance(projects).setProjectLockStatus(project.getId(), true);
        RequirementListActivity screen = openRequirements();
        // Row 0 is "Logout", the newest, which is still in inception, so the read-only state below
        // comes from the lock alone.
        ListView rows = rows(list(screen), 2);
        AlertDialog menu = contextMenu(rows, 0);
        assertFalse(item(menu, R.id.menu_requirement_item_phase).isEnabled());
        assertFalse(item(menu, R.id.menu_requirement_item_delete).isEnabled());
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        // Under the lock, the detail screen also hides delete from its options menu.
        detail = follow(next(screen), ShowRequirementActivity.class);
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.update_requirement_form_button).getVisibility());
        assertFalse(detail.findViewById(R.id.requirement_main_form_description_input).isEnabled());
        assertFalse(optionsMenu(detail).findItem(R.id.menu_requirement_delete).isVisible());
    }

    @Test
    public void deleteFromListRenumbersAndDropsFulltext() {
        requirement(projects, project, section, "Login", "Must");
        requirement(projects, project, section, "Logout", "Must");
        requirement(projects, project, section, "Audit", "Must");
        RequirementListActivity screen = openRequirements();
        ListView rows = rows(list(screen), 3);

        // The rows are "Audit", "Logout", "Login" top to bottom, so row 1 deletes "Logout" and
        // "Audit" is renumbered from "1.3" to "1.2".
        pick(contextMenu(rows, 1), R.id.menu_requirement_item_delete);
        answer(AlertDialog.BUTTON_POSITIVE);

        rows = rows(list(screen), 2);
        assertEquals("Audit", text(rows, 0, R.id.requirement_list_item_name));
        assertEquals("1.2", text(rows, 0, R.id.requirement_list_item_sid));
        assertEquals(0, count(PocketRequirementsDB.Fulltext.CONTENT_URI, null, "logout"));
        assertEquals(screen.getString(R.string.requirement_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteFromDetailScreenMenu() {
        Requirement login = requirement(projects, project, section, "Login", "Must");
        Requirement logout = requirement(projects, project, section, "Logout", "Must");
        ShowRequirementActivity detail = start(ShowRequirementActivity.class, new Intent().putExtra("project", project)
                .putExtra("section", section).putExtra("requirement", service.getRequirementById(login.getId())));

        // Deleting from the detail screen's own menu asks for the same confirmation and then
        // finishes the screen.
        shadowOf(detail).clickMenuItem(R.id.menu_requirement_delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(detail::isFinishing);

        assertEquals(1, count(PocketRequirementsDB.Requirement.CONTENT_URI, null));
        // "Logout" moves from requirement number 2 to 1 once "Login" is gone.
        assertEquals(1L, service.getRequirementById(logout.getId()).getRequirement_id());
        assertEquals(0, count(PocketRequirementsDB.Fulltext.CONTENT_URI, null, "login"));
    }

    @Test
    public void changeUpPhaseThroughTheDialog() {
        Requirement login = requirement(projects, project, section, "Login", "Must");
        RequirementListActivity screen = openRequirements();
        ListView rows = rows(list(screen), 1);

        pick(contextMenu(rows, 0), R.id.menu_requirement_item_phase);
        // The phase dialog is found by its fragment tag, and it opens with the current phase,
        // inception, checked.
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("up_phase_dialog");
        assertTrue(((RadioButton) dialog.getView().findViewById(R.id.up_phase_dialog_inception)).isChecked());
        ((RadioButton) dialog.getView().findViewById(R.id.up_phase_dialog_transition)).performClick();
        assertEquals(screen.getString(R.string.up_transition_phase_constraint), ShadowToast.getTextOfLatestToast());
        ((RadioButton) dialog.getView().findViewById(R.id.up_phase_dialog_construction)).performClick();
        dialog.getView().findViewById(R.id.up_phase_dialog_button).performClick();
        idle();

        assertEquals(Requirement.UP_CONSTRUCTION, service.getRequirementUPPhase(login.getId()));
        assertEquals(screen.getString(R.string.requirement_up_phase_updated), ShadowToast.getTextOfLatestToast());
        // The row icon changes after the save, so the test waits for it.
        waitFor(() -> icon(rows, 0, R.id.requirement_list_item_id_icon) == R.drawable.ic_up_construction);
    }

    @Test
    public void starAndUnstarFromContextMenu() {
        Requirement login = requirement(projects, project, section, "Login", "Must");
        RequirementListActivity screen = openRequirements();
        ListView rows = rows(list(screen), 1);

        AlertDialog menu = contextMenu(rows, 0);
        // An unstarred requirement offers star but not unstar, and starring swaps the two.
        assertNull(item(menu, R.id.menu_requirement_item_unstar));
        pick(menu, R.id.menu_requirement_item_star);
        assertTrue(service.isStarred(login.getId()));

        menu = contextMenu(rows, 0);
        assertNull(item(menu, R.id.menu_requirement_item_star));
        pick(menu, R.id.menu_requirement_item_unstar);
        assertFalse(service.isStarred(login.getId()));
    }

    /** The options menu the detail screen builds for its action bar. */
    private static Menu optionsMenu(ShowRequirementActivity detail) {
        // The activity fills a RoboMenu through onCreateOptionsMenu, so item visibility can be
        // checked without a real action bar.
        Menu menu = new RoboMenu(detail);
        detail.onCreateOptionsMenu(menu);
        return menu;
    }
}
