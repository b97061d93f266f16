/*
 * Exercises full text search with Robolectric. Before each test, two projects are seeded:
 * "Alpha"/"ACME" with "Login" and "Audit trail", and "Beta"/"Initech" with "Logout". searchFor
 * starts SearchActivity with ACTION_SEARCH and the query under SearchManager.QUERY, and search
 * reads its results from the ListFragment in search_fragment_anchor. The tests check which
 * requirements match and that a hit opens ShowRequirementActivity with its project, section and
 * requirement.
 */
package eu.evdaro.pocketrequirements;

import static eu.evdaro.pocketrequirements.Ui.*;
import static org.junit.Assert.*;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import eu.evdaro.pocketrequirements.activity.ProjectListActivity;
import eu.evdaro.pocketrequirements.activity.SearchActivity;
import eu.evdaro.pocketrequirements.activity.ShowRequirementActivity;
import eu.evdaro.pocketrequirements.model.Project;
import eu.evdaro.pocketrequirements.model.Requirement;
import eu.evdaro.pocketrequirements.model.Section;

import org.junit.Before;
import org.junit.Test;

public class SearchTest extends AppTestCase {
    private Project project;

    @Before
    public void createRequirements() {
        ProjectListActivity projects = start(ProjectListActivity.class, new Intent());
        project = project(projects, "Alpha", "ACME");
        Section section = mainSection(projects, project);
        requirement(projects, project, section, "Login", "Must");
        requirement(projects, project, section, "Audit trail", "Could");
        Project other = project(projects, "Beta", "Initech");
        requirement(projects, other, mainSection(projects, other), "Logout", "Must");
    }

    private static ListView search(SearchActivity screen, int results) {
        return rows((ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.search_fragment_anchor), results);
    }

    private static SearchActivity searchFor(String query) {
        return start(SearchActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    @Test
    public void searchFindsRequirementByWordPrefixesAndOpensIt() {
        // Both words act as prefixes that must all match: "acm" matches customer "ACME" and "log"
        // matches "Login", and "Logout" drops out because its customer is "Initech".
        SearchActivity screen = searchFor("acm log");
        ListView results = search(screen, 1);
        assertEquals("Login", text(results, 0, R.id.search_list_item_name));
        // The summary joins the project name, the section name "Main" and the row id.
        assertEquals(screen.getString(R.string.form_search_result_summary, "Alpha", "Main", String.valueOf(results.getItemIdAtPosition(0))),
                text(results, 0, R.id.search_list_item_summary));

        results.performItemClick(results.getChildAt(0), 0, results.getItemIdAtPosition(0));
        Intent shown = next(screen);
        assertEquals(ShowRequirementActivity.class.getName(), shown.getComponent().getClassName());
        // The detail intent carries the requirement together with its project and section as
        // parcelable extras.
        assertEquals("Login", ((Requirement) shown.getParcelableExtra("requirement")).getName());
        assertEquals(project.getId(), ((Project) shown.getParcelableExtra("project")).getId());
        assertEquals("Main", ((Section) shown.getParcelableExtra("section")).getName());
        follow(shown, ShowRequirementActivity.class);
    }

    @Test
    public void searchCoversProjectSectionAndRequirementText() {
        // "alpha" finds both requirements of that project, "main" finds all three through the
        // section name, and "log" finds "Login" and "Logout".
        search(searchFor("alpha"), 2);
        search(searchFor("main"), 3);
        search(searchFor("log"), 2);
        // Only "Audit trail" matches both words, and an unmatched word gives zero rows.
        search(searchFor("describes trail"), 1);
        search(searchFor("nothing"), 0);
    }
}
