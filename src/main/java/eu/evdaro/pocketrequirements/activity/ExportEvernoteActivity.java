package eu.evdaro.pocketrequirements.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteCallback;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.client.android.login.EvernoteLoginFragment;
import com.evernote.edam.type.Note;
import com.evernote.thrift.transport.TTransportException;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.support.ExportStatusHolder;
import eu.evdaro.pocketrequirements.util.Analytics;

import java.util.concurrent.atomic.AtomicReference;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Exports a project as a single Evernote note. The title becomes the note title and the project
 * text becomes the note content. Login results arrive through onLoginFinished.
 */
public class ExportEvernoteActivity extends FragmentActivity implements ExportStatusHolder, EvernoteLoginFragment.ResultCallback {
    /**
     * Exported project title (Required extra in intent or bundle). In Evernote it's the note title
     */
    public static final String EXPORT_ON_EVERNOTE_PROJECT_TITLE = "exportedProjectTitle";
    /**
     * Exported project (Required extra in intent or bundle). In Evernote it will become the note content
     */
    public static final String EXPORT_ON_EVERNOTE_PROJECT = "exportedProject";
    /**
     * Exported project mime type (Required extra in intent or bundle)
     */
    public static final String EXPORT_ON_EVERNOTE_PROJECT_MIMETYPE = "exportedProjectMimeType";
    /**
     * Status of the export on Evernote (extra in bundle)
     */
    public static final String EXPORT_ON_EVERNOTE_STATUS = "exportStatus";

    /**
     * Tag used to identify logs
     */
    private static final String TAG_LOG = ExportEvernoteActivity.class.getName();

    private String exportedProjectTitle;
    private String exportedProject;
    private String exportedProjectMimeType;

    private ProgressDialog progressDialog;

    /**
     * 0 = not started and 1 = in progress. It is restored from saved state; while it is 1 the
     * running export is handed to a recreated activity.
     */
    private int exportStatus = EXPORT_NOT_COMPLETED;

    /**
     * The activity that shows the export: one recreated while the export runs takes it over, since
     * the export reports to the activity that started it.
     */
    private AtomicReference<ExportEvernoteActivity> exportShownBy = new AtomicReference<ExportEvernoteActivity>(this);

    /**
     * If there is a user-defined font, override attachBaseContext to wrap the Context with Calligraphy's
     * CalligraphyContextWrapper
     *
     * @param newBase Activity base context
     */

    @Override
    protected void attachBaseContext(final Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Fails with IllegalArgumentException when the project, mime type or title is missing from
     * both the saved state and the intent.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_evernote);

        // Restore received data
        if (savedInstanceState != null) {
            exportedProject = savedInstanceState.getString(EXPORT_ON_EVERNOTE_PROJECT, null);
            exportedProjectMimeType = savedInstanceState.getString(EXPORT_ON_EVERNOTE_PROJECT_MIMETYPE, null);
            exportedProjectTitle = savedInstanceState.getString(EXPORT_ON_EVERNOTE_PROJECT_TITLE, null);
            exportStatus = savedInstanceState.getInt(EXPORT_ON_EVERNOTE_STATUS, EXPORT_NOT_COMPLETED);

            Log.d(TAG_LOG, "ExportEvernoteActivity: Exported project recovered from bundle");
        } else {
            exportedProject = getIntent().getStringExtra(EXPORT_ON_EVERNOTE_PROJECT);
            exportedProjectMimeType = getIntent().getStringExtra(EXPORT_ON_EVERNOTE_PROJECT_MIMETYPE);
            exportedProjectTitle = getIntent().getStringExtra(EXPORT_ON_EVERNOTE_PROJECT_TITLE);

            Log.d(TAG_LOG, "ExportEvernoteActivity: Exported project found in the intent");
        }

        if (exportedProject == null || exportedProjectMimeType == null || exportedProjectTitle == null) {
            Log.e(TAG_LOG, "ExportEvernoteActivity: Missing data about exported project");

            throw new IllegalArgumentException("Missing data about exported project");
        }

        // Set up progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setOwnerActivity(this);
        progressDialog.setTitle(null);
        progressDialog.setMessage(getString(R.string.exporting));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(true);

        // Set up orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Analytics.sendHit(this, "Export", "Evernote");

        // An export still running for the activity this one replaces reports to this one. Else,
        // when already logged in, the export starts right away. Otherwise authenticate shows the
        // login flow and onLoginFinished continues.
        if (getLastCustomNonConfigurationInstance() != null) {
            exportShownBy = (AtomicReference<ExportEvernoteActivity>) getLastCustomNonConfigurationInstance();
            exportShownBy.set(this);
            progressDialog.show();
        } else if (!EvernoteSession.getInstance().isLoggedIn()) {
            Log.d(TAG_LOG, "ExportEvernoteActivity: Starting Evernote authentication");

            EvernoteSession.getInstance().authenticate(this);
        } else {
            Log.d(TAG_LOG, "ExportEvernoteActivity: User logged into Evernote. Exporting project");

            exportProject();
        }

        Log.d(TAG_LOG, "ExportEvernoteActivity created");
    }

    @Override
    protected void onDestroy() {
        // The dialog's window goes with the activity, also when an export is still running.
        progressDialog.dismiss();
        super.onDestroy();

        Log.d(TAG_LOG, "ExportEvernoteActivity destroyed");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(EXPORT_ON_EVERNOTE_PROJECT, exportedProject);
        outState.putString(EXPORT_ON_EVERNOTE_PROJECT_MIMETYPE, exportedProjectMimeType);
        outState.putString(EXPORT_ON_EVERNOTE_PROJECT_TITLE, exportedProjectTitle);
        outState.putInt(EXPORT_ON_EVERNOTE_STATUS, exportStatus);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return exportStatus == EXPORT_IN_PROGRESS ? exportShownBy : null;
    }

    /**
     * Runs after onCreate, so it only re-applies the status already read there.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            exportStatus = savedInstanceState.getInt(EXPORT_ON_EVERNOTE_STATUS, EXPORT_NOT_COMPLETED);
        }
    }

    /**
     * Provide a visual feedback to the user meaning that exportation is cancelled
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Provide a visual feedback to the user meaning that exportation is cancelled
     *
     * @return Result of the superclass implementation
     */
    @Override
    public boolean onNavigateUp() {
        // The result must be set before finish so that the caller receives RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
        return super.onNavigateUp();
    }

    /**
     * Export the project if successfully authenticated on Evernote, otherwise show an error message to the user.
     *
     * @param successful True if the user successfully logged into Evernote
     */
    @Override
    public void onLoginFinished(boolean successful) {
        // On failure no result is set, so the caller sees RESULT_CANCELED.
        if (successful) {
            Log.d(TAG_LOG, "ExportEvernoteActivity: Evernote authentication successfull");

            exportProject();
        } else {
            Log.d(TAG_LOG, "ExportEvernoteActivity: Error while authenticating on Evernote");

            Toast.makeText(ExportEvernoteActivity.this, getString(R.string.project_export_error_evernote), Toast.LENGTH_LONG).show();

            finish();
        }
    }

    /**
     * Export the project on Evernote. When done notify success to the user.
     */
    private void exportProject() {
        // Get an Evernote note store client to deal with Evernote service
        final EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient();

        // Create a note
        final Note projectNote = new Note();
        projectNote.setTitle(exportedProjectTitle);
        // The project text is used unchanged as note content, so it must already be in a format
        // Evernote accepts as note content.
        projectNote.setContent(exportedProject);

        progressDialog.show();

        // Export in progress
        exportStatus = EXPORT_IN_PROGRESS;

        // The callbacks run after the request completes, dismiss the dialog, and always finish the
        // activity. Only success sets RESULT_OK.
        noteStoreClient.createNoteAsync(projectNote, new EvernoteCallback<Note>() {
            @Override
            public void onSuccess(Note note) {
                Log.d(TAG_LOG, "ExportEvernoteActivity: Project note successfully saved");
                final ExportEvernoteActivity activity = exportShownBy.get();

                activity.progressDialog.dismiss();

                activity.setResult(RESULT_OK);
                activity.finish();
            }

            @Override
            public void onException(Exception exception) {
                Log.d(TAG_LOG, "ExportEvernoteActivity: Error while exporting project. Details: " + exception);
                final ExportEvernoteActivity activity = exportShownBy.get();

                activity.progressDialog.dismiss();

                // Transport exceptions get a network-specific message. Every other exception gets
                // the generic export error.
                if (exception instanceof TTransportException) {
                    Toast.makeText(activity, getString(R.string.project_export_error_evernote_network), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, getString(R.string.project_export_error), Toast.LENGTH_SHORT).show();
                }

                activity.finish();
            }
        });
    }
}
