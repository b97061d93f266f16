/*
 * Checks that the splash screen forwards to the project list once its delay has passed. It also
 * checks that the list shows a project inserted straight through the content provider, without
 * using the app's services.
 */
package eu.evdaro.pocketrequirements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import eu.evdaro.pocketrequirements.activity.ProjectListActivity;
import eu.evdaro.pocketrequirements.activity.SplashActivity;
import eu.evdaro.pocketrequirements.service.database.PocketRequirementsDB;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SplashActivityTest extends AppTestCase {

    @Test
    public void splashForwardsToProjectListShowingStoredProject() {
        // The project row is built column by column and inserted through the content resolver, so
        // no service code takes part.
        ContentValues project = new ContentValues();
        project.put("name", "Alpha");
        project.put("customer", "ACME");
        project.put("description", "First");
        project.put("creation_date", "1/1/26");
        project.put("locked", 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(PocketRequirementsDB.Project.CONTENT_URI, project);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper clock by 500 ms so the splash screen's delayed step runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // The splash must finish itself and start the project list.
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ProjectListActivity.class.getName(), next.getComponent().getClassName());

        // The project list is started from the very intent the splash sent.
        ProjectListActivity list = Robolectric.buildActivity(ProjectListActivity.class, next).setup().get();
        ListFragment fragment = (ListFragment) list.getSupportFragmentManager().findFragmentById(R.id.fragment_anchor);
        // Up to 100 rounds of idling plus a 20 ms sleep, about two seconds, give the loader time
        // to deliver a row; if it never does, the lookup of row 0 below fails.
        for (int i = 0; i < 100 && fragment.getListAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        ListView listView = fragment.getListView();
        // Row 0 is built straight from the adapter instead of being read from a laid-out list.
        TextView name = (TextView) fragment.getListAdapter().getView(0, null, listView).findViewById(R.id.project_list_item_name);
        assertEquals("Alpha", name.getText().toString());
    }
}
