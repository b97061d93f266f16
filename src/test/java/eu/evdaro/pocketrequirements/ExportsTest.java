/*
 * End-to-end export tests driven from the project list's context menu. They cover external
 * storage, Dropbox, Evernote and Google Drive. The "stubs.dir" property points at a temporary
 * folder, and the tests read the Dropbox, Evernote and Drive exports back from it. Setup marks
 * storage mounted, runs the splash screen, opens the list and creates one project holding one
 * requirement. Each export follows the same sequence. The menu item is picked, the test waits for
 * the background export task to start the destination screen, then the destination opens and
 * finishes. Its result is handed back to the list, which must show the exported toast.
 */
package eu.evdaro.pocketrequirements;

import static eu.evdaro.pocketrequirements.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import eu.evdaro.pocketrequirements.activity.ExportDropboxActivity;
import eu.evdaro.pocketrequirements.activity.ExportEvernoteActivity;
import eu.evdaro.pocketrequirements.activity.ExportExternalStorageActivity;
import eu.evdaro.pocketrequirements.activity.ExportGDActivity;
import eu.evdaro.pocketrequirements.activity.ProjectListActivity;
import eu.evdaro.pocketrequirements.activity.SplashActivity;
import eu.evdaro.pocketrequirements.model.Project;

import com.google.android.gms.drive.CreateFileActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ExportsTest extends AppTestCase {
    /**
     * The rule gives each test a fresh directory that is removed afterwards, so one test's files
     * cannot satisfy another's checks.
     */
    @Rule
    public TemporaryFolder stubs = new TemporaryFolder();

    private ProjectListActivity screen;
    private ListFragment fragment;
    private Intent request;
    private String today;

    @Before
    public void createProject() {
        // Must be set before any export runs, since every stubbed service writes below this root.
        System.setProperty("stubs.dir", stubs.getRoot().getPath());
        today = new SimpleDateFormat("yyyy_MM_dd").format(new Date());
        // Marks storage mounted before any screen starts, so the external storage item begins
        // enabled.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(SplashActivity.class).setup();
        screen = start(ProjectListActivity.class, new Intent());
        // The anchor holds the ListFragment whose rows carry the export context menu.
        fragment = (ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_anchor);
        Project project = project(screen, "Alpha", "ACME");
        requirement(screen, project, mainSection(screen, project), "Login", "Must");
    }

    /** Picks an export in the project's context menu and waits for the screen the export task starts. */
    private void pickExport(int menuItem) {
        // Row 0 is the one project created in setup.
        ListView list = rows(fragment, 1);
        pick(contextMenu(list, 0), menuItem);
        // The export task runs in the background, so the test polls with peek, which leaves the
        // intent queued, and then takes it with next.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        request = next(screen);
    }

    /** Picks an export and opens the screen the export task starts. */
    private <T extends Activity> T export(int menuItem, Class<T> destination) {
        pickExport(menuItem);
        return follow(request, destination);
    }

    private void assertExported(Activity destination) {
        // The destination finishes on its own once its upload is done.
        waitFor(destination::isFinishing);
        // Robolectric does not route a finished screen's result to its caller, so the test passes
        // it back to the list itself.
        returnResult(screen, request, destination);
        assertEquals(screen.getString(R.string.project_exported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportHtmlToExternalStorage() throws IOException {
        ExportExternalStorageActivity destination = export(R.id.menu_project_item_export_external_storage, ExportExternalStorageActivity.class);
        assertExported(destination);
        // No format preference is set here, so the default HTML export lands in
        // Documents/PocketRequirements.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "PocketRequirements/SRS_Alpha_" + today + ".html");
        String html = FileUtils.readFileToString(file, "UTF-8");
        assertTrue(html.contains("<h1>Alpha</h1>"));
        assertTrue(html.contains("Requirement 1.1: Login"));
    }

    /** Picks an export and builds the screen the export task starts, not yet created. */
    private <T extends Activity> ActivityController<T> exportScreen(int menuItem, Class<T> destination) {
        pickExport(menuItem);
        // buildActivity uses the intent as it is, so the target class is checked first.
        assertEquals(destination.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(destination, request);
    }

    @Test
    public void exportsRunningWhileTheScreenTurnsReportToTheNewScreenOnce() throws IOException {
        ActivityController<ExportExternalStorageActivity> local = exportScreen(R.id.menu_project_item_export_external_storage, ExportExternalStorageActivity.class);
        // The screen is recreated while its export still runs; the result must then reach the new
        // instance.
        meanwhile(local::setup, local::recreate);
        assertExported(local.get());

        File note = new File(stubs.getRoot(), "evernote/SRS_Alpha_" + today);
        assertExported(export(R.id.menu_project_item_export_evernote, ExportEvernoteActivity.class));
        ActivityController<ExportEvernoteActivity> evernote = exportScreen(R.id.menu_project_item_export_evernote, ExportEvernoteActivity.class);
        // The second Evernote export deletes the earlier note as soon as the screen exists and
        // then recreates the screen.
        meanwhile(() -> assertTrue(evernote.create().get() != null && note.delete()), evernote::recreate);
        assertExported(evernote.get());
        // The note staying gone shows the recreated screen did not upload a second time.
        assertFalse(note.exists());

        ActivityController<ExportGDActivity> drive = exportScreen(R.id.menu_project_item_export_gd, ExportGDActivity.class).setup();
        // The Drive screen starts the create-file picker on setup.
        assertEquals(CreateFileActivity.class.getName(), next(drive.get()).getComponent().getClassName());
        drive.recreate();
        // After recreation, no started intent may open the picker again.
        for (Intent started; (started = shadowOf(drive.get()).getNextStartedActivity()) != null; ) {
            assertNotEquals(CreateFileActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void externalStorageExportDisabledWhenStorageIsUnmounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // The broadcast carries a file URI because ExternalStorageMonitor's filter only accepts
        // the file scheme. idle lets its receiver update the stored state.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
        idle();
        assertFalse(item(contextMenu(rows(fragment, 1), 0), R.id.menu_project_item_export_external_storage).isEnabled());
    }

    @Test
    public void exportRtfToDropboxSignsInOnceThenReusesTheToken() throws IOException {
        // commit writes synchronously, so the RTF format and the folder are in place before the
        // export reads them.
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("export_format", "rtf")
                .putString("dropbox_export_folder", "Specs").commit();
        ExportDropboxActivity destination = export(R.id.menu_project_item_export_dropbox, ExportDropboxActivity.class);
        assertExported(destination);
        // The first export signs in and stores the access token.
        String token = PreferenceManager.getDefaultSharedPreferences(screen).getString("dropbox_access_token", null);
        assertNotNull(token);
        File file = new File(stubs.getRoot(), "dropbox/Specs/SRS_Alpha_" + today + ".rtf");
        String rtf = FileUtils.readFileToString(file, "UTF-8");
        assertTrue(rtf.startsWith("{\\rtf1"));
        assertTrue(rtf.contains("Login"));

        // Deleting the file proves that the second export writes it again.
        assertTrue(file.delete());
        assertExported(export(R.id.menu_project_item_export_dropbox, ExportDropboxActivity.class));
        // An unchanged token means the second export reused it without a new sign-in.
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(screen).getString("dropbox_access_token", null));
        assertTrue(file.isFile());
    }

    @Test
    public void failedDropboxUploadShowsTheError() throws IOException {
        // A plain file sits where the dropbox folder should be, so the upload fails.
        FileUtils.writeStringToFile(new File(stubs.getRoot(), "dropbox"), "not a folder", "UTF-8");
        ExportDropboxActivity destination = export(R.id.menu_project_item_export_dropbox, ExportDropboxActivity.class);
        waitFor(destination::isFinishing);
        // The failed export ends with RESULT_CANCELED, and the error toast replaces the success
        // one.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(destination).getResultCode());
        assertEquals(screen.getString(R.string.project_export_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportEnmlNoteToEvernote() throws IOException {
        ExportEvernoteActivity destination = export(R.id.menu_project_item_export_evernote, ExportEvernoteActivity.class);
        assertExported(destination);
        String note = FileUtils.readFileToString(new File(stubs.getRoot(), "evernote/SRS_Alpha_" + today), "UTF-8");
        assertTrue(note.contains("<en-note>"));
        assertTrue(note.contains("Requirement 1.1: Login"));
    }

    @Test
    public void evernoteTransportFailureShowsTheNetworkMessage() throws IOException {
        // The same blocking file makes the Evernote export fail, which is reported as a network
        // error.
        FileUtils.writeStringToFile(new File(stubs.getRoot(), "evernote"), "not a folder", "UTF-8");
        ExportEvernoteActivity destination = export(R.id.menu_project_item_export_evernote, ExportEvernoteActivity.class);
        waitFor(destination::isFinishing);
        assertEquals(screen.getString(R.string.project_export_error_evernote_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportToGoogleDriveThroughTheCreateFileScreen() throws IOException {
        ExportGDActivity destination = export(R.id.menu_project_item_export_gd, ExportGDActivity.class);
        Intent createFile = next(destination);
        // The picker stub finishes at once with its result.
        Activity picker = start(com.google.android.gms.drive.CreateFileActivity.class, createFile);
        assertTrue(picker.isFinishing());
        // The picker's result is handed to the Drive screen by hand, as Robolectric does not route
        // it.
        shadowOf(destination).receiveResult(createFile, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertExported(destination);
        // Drive exports land under the drive folder, in the default HTML format.
        String html = FileUtils.readFileToString(new File(stubs.getRoot(), "drive/SRS_Alpha_" + today + ".html"), "UTF-8");
        assertTrue(html.contains("Requirement 1.1: Login"));
    }
}
