/*
 * Robolectric tests for three entries of the project list menu (about, feedback and rating), for
 * upgrading a version-1 database and for the backup agent registration. The feedback and rating
 * tests click their item twice. The first click happens before any handler exists and must start
 * nothing. The second follows registering a fake handler activity and must start the expected
 * intent. The database test builds the old schema by hand before DatabaseOpenHelper opens it. The
 * backup test reads private fields of the agent's helpers through reflection.
 */
package eu.evdaro.pocketrequirements;

import static eu.evdaro.pocketrequirements.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.SharedPreferencesBackupHelper;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.evdaro.pocketrequirements.activity.AboutActivity;
import eu.evdaro.pocketrequirements.activity.ProjectListActivity;
import eu.evdaro.pocketrequirements.service.database.DatabaseOpenHelper;
import eu.evdaro.pocketrequirements.util.backup.PocketRequirementsBackupAgent;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Extending AppTestCase lets background work started by the screens settle after each test.
 */
public class AppTest extends AppTestCase {

    @Test
    public void aboutOpensFromTheMenuAndShowsItsText() {
        ProjectListActivity screen = start(ProjectListActivity.class, new Intent());
        shadowOf(screen).clickMenuItem(R.id.menu_project_list_about);
        AboutActivity about = follow(next(screen), AboutActivity.class);
        ViewGroup content = (ViewGroup) about.findViewById(android.R.id.content);
        // The first child of the content view is taken as the text view that holds the about text.
        assertEquals(about.getString(R.string.about_text), ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void feedbackMailsTheAppAddressOnlyWhenAMailAppExists() {
        ProjectListActivity screen = start(ProjectListActivity.class, new Intent());
        shadowOf(screen).clickMenuItem(R.id.menu_project_list_feedback);
        // No activity resolves a mailto SENDTO intent yet, so the click must start nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());

        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        mail.addDataScheme("mailto");
        // Registers a fake compose screen so that the same click now resolves.
        handle(new ComponentName("mail.app", "mail.app.Compose"), mail);
        shadowOf(screen).clickMenuItem(R.id.menu_project_list_feedback);
        Intent sent = next(screen);
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // The data carries no address; the recipient travels in EXTRA_EMAIL as a one-element
        // array.
        assertEquals("mailto:", sent.getDataString());
        assertArrayEquals(new String[]{screen.getString(R.string.app_email)}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(screen.getString(R.string.feedback), sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void ratingOpensTheMarketOnlyWhenOneExists() {
        ProjectListActivity screen = start(ProjectListActivity.class, new Intent());
        shadowOf(screen).clickMenuItem(R.id.menu_project_list_rating);
        assertNull(shadowOf(screen).getNextStartedActivity());

        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        handle(new ComponentName("market.app", "market.app.Details"), market);
        shadowOf(screen).clickMenuItem(R.id.menu_project_list_rating);
        // The market URI puts the app's package name in the id parameter.
        assertEquals("market://details?id=eu.evdaro.pocketrequirements", next(screen).getDataString());
    }

    /**
     * Adds the activity before its filter, so the filter has a known component to attach to.
     */
    private static void handle(ComponentName activity, IntentFilter filter) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void upgradeFromVersionOneAddsStarredAndKeepsRows() {
        Context context = RuntimeEnvironment.getApplication();
        // The file name must match the one the helper opens; otherwise it would build a fresh
        // database without the old row.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("PocketRequirementsDB"), null);
        v1.execSQL("CREATE TABLE REQUIREMENTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, section_id INTEGER, requirement_id INTEGER, name TEXT)");
        ContentValues row = new ContentValues();
        row.put("section_id", 1);
        row.put("requirement_id", 1);
        row.put("name", "Login");
        v1.insert("REQUIREMENTS", null, row);
        // Version 1 makes the helper take its upgrade path to version 2 instead of creating the
        // tables.
        v1.setVersion(1);
        v1.close();

        SQLiteDatabase db = new DatabaseOpenHelper(context).getWritableDatabase();
        assertEquals(2, db.getVersion());
        Cursor cursor = db.rawQuery("SELECT name, starred FROM REQUIREMENTS", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Login", cursor.getString(0));
        // The column added by the upgrade holds NULL for a row that existed before it.
        assertTrue(cursor.isNull(1));
        cursor.close();
        db.close();
    }

    @Test
    public void backupAgentBacksUpTheDefaultPreferences() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest must name this agent, or the framework would never run it.
        assertEquals(PocketRequirementsBackupAgent.class.getName(), context.getApplicationInfo().backupAgentName);
        PocketRequirementsBackupAgent agent = Robolectric.buildBackupAgent(PocketRequirementsBackupAgent.class).create().get();

        // "preferences" is the key the agent's preferences helper is expected under in the
        // dispatcher's private map.
        Object helpers = field(agent.getDispatcher(), "mHelpers");
        Object helper = ((Map<?, ?>) helpers).get("preferences");
        assertTrue(helper instanceof SharedPreferencesBackupHelper);
        // The default shared preferences file is the package name plus "_preferences", so exactly
        // that one group must be backed up.
        assertArrayEquals(new String[]{"eu.evdaro.pocketrequirements_preferences"}, (String[]) field(helper, "mPrefGroups"));
    }

    /**
     * getDeclaredField looks only at the runtime class of owner and not at its superclasses; any
     * other field name throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
