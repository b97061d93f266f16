/*
 * Writes a project's text, which arrives in intent extras, into a folder under the public
 * Documents directory on external storage while an indeterminate progress dialog is shown. It
 * finishes with RESULT_OK on success and shows a toast on failure. onCreate gathers the project,
 * MIME type, title and destination folder, onResume starts ExportDataAsyncTask if the export has
 * not begun, and the task's onPostExecute closes the activity. The inputs and the export status
 * survive recreation through the saved-state bundle. While the export runs, the shared
 * exportShownBy reference is handed to each recreated instance, so the task reports to whichever
 * activity is on screen.
 */
package eu.evdaro.pocketrequirements.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.support.ExportStatusHolder;
import eu.evdaro.pocketrequirements.util.Analytics;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Export data to external storage
 */
public class ExportExternalStorageActivity extends Activity implements ExportStatusHolder {

    /**
     * These are the extra and bundle keys; the first three must be set in the starting intent or
     * onCreate throws, while the status and folder keys are read only from the saved-state bundle.
     */
    public static final String EXPORT_ON_EXTERNAL_STORAGE_PROJECT = "exportedProject";
    public static final String EXPORT_ON_EXTERNAL_STORAGE_PROJECT_MIMETYPE = "exportedProjectMimeType";
    public static final String EXPORT_ON_EXTERNAL_STORAGE_PROJECT_TITLE = "exportedProjectTitle";
    public static final String EXPORT_ON_EXTERNAL_STORAGE_STATUS = "exportStatus";
    public static final String EXPORT_ON_EXTERNAL_STORAGE_FOLDER = "exportFolder";
    private static final String TAG_LOG = ExportExternalStorageActivity.class.getName();
    /**
     * A new dialog is made in every onCreate; onPostExecute reaches it through the activity held
     * in exportShownBy rather than through the instance that started the task.
     */
    private ProgressDialog progressDialog;
    private String exportedProject;
    private String exportedProjectMimeType;
    private String exportedProjectTitle;
    // 0: not started, 1: running, 2: completed, 3: failed
    private int exportStatus = EXPORT_NOT_COMPLETED;
    /**
     * Holds the preference folder wrapped in slashes; it is set on first creation and carried
     * across recreation by the bundle.
     */
    private String destinationFolder;
    /**
     * The activity that shows the export: one recreated while the export runs takes it over, since
     * the export reports to the activity that started it.
     */
    private AtomicReference<ExportExternalStorageActivity> exportShownBy = new AtomicReference<ExportExternalStorageActivity>(this);

    @SuppressWarnings("Duplicates")
    @Override
    protected void attachBaseContext(final Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Reads the inputs from the saved bundle when recreated and from the intent otherwise, and
     * throws IllegalArgumentException if any of the three project values is missing. The unchecked
     * cast applies to the retained object, which onRetainNonConfigurationInstance only ever
     * returns as exportShownBy.
     */
    @SuppressWarnings({"Duplicates", "unchecked"})
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_export_external_storage);

        // Get project to export
        if (savedInstanceState != null) {
            exportedProject = savedInstanceState.getString(EXPORT_ON_EXTERNAL_STORAGE_PROJECT, null);
            exportedProjectMimeType = savedInstanceState.getString(EXPORT_ON_EXTERNAL_STORAGE_PROJECT_MIMETYPE, null);
            exportedProjectTitle = savedInstanceState.getString(EXPORT_ON_EXTERNAL_STORAGE_PROJECT_TITLE, null);
            // A status saved while the export was running keeps onResume from starting a second
            // export in the recreated activity.
            exportStatus = savedInstanceState.getInt(EXPORT_ON_EXTERNAL_STORAGE_STATUS, EXPORT_NOT_COMPLETED);
            destinationFolder = savedInstanceState.getString(EXPORT_ON_EXTERNAL_STORAGE_FOLDER, null);
            Log.d(TAG_LOG, "ExportExternalStorageActivity: Exported project recovered from bundle");
        } else {
            exportedProject = getIntent().getStringExtra(EXPORT_ON_EXTERNAL_STORAGE_PROJECT);
            exportedProjectMimeType = getIntent().getStringExtra(EXPORT_ON_EXTERNAL_STORAGE_PROJECT_MIMETYPE);
            exportedProjectTitle = getIntent().getStringExtra(EXPORT_ON_EXTERNAL_STORAGE_PROJECT_TITLE);
            Log.d(TAG_LOG, "ExportExternalStorageActivity: Exported project found in the intent");
        }

        // Check data
        if (exportedProject == null || exportedProjectMimeType == null || exportedProjectTitle == null) {
            Log.e(TAG_LOG, "ExportExternalStorageActivity: Missing data about exported project");
            throw new IllegalArgumentException("Missing data about exported project");
        }

        Log.d(TAG_LOG, "ExportExternalStorageActivity: Exporting project");

        // Get destination folder
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The folder is null only on first creation or when the bundle lacked it; a restored value
        // is kept even if the preference has changed since.
        if (destinationFolder == null) {

            // A preference value of Exports gives /Exports/; the string resource supplies the
            // folder when the preference was never set.
            destinationFolder = "/" + sharedPreferences.getString(
                    "external_storage_export_folder", getString(R.string.preference_external_storage_export_folder_default)) + "/";

            Log.d(TAG_LOG, "ExportExternalStorageActivity: Destination folder: " + destinationFolder);
        }

        // Prepare progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setOwnerActivity(this);

        progressDialog.setTitle(null);
        progressDialog.setMessage(getString(R.string.exporting));
        progressDialog.setIndeterminate(true);
        // Touching outside only hides the dialog; the export keeps running and still finishes the
        // activity.
        progressDialog.setCanceledOnTouchOutside(true);

        // An export still running for the activity this one replaces reports to this one.
        if (getLastNonConfigurationInstance() != null) {
            // The old instance's reference is reused and pointed at this activity, so
            // onPostExecute finds this one; the dialog is shown again because onDestroy dismissed
            // the previous one.
            exportShownBy = (AtomicReference<ExportExternalStorageActivity>) getLastNonConfigurationInstance();
            exportShownBy.set(this);
            progressDialog.show();
        }

        // Keep the current orientation, following the sensor
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Analytics.sendHit(this, "Export", "Local storage");

        Log.d(TAG_LOG, "ExportExternalStorageActivity created");
    }


    @SuppressWarnings("Duplicates")
    @Override
    protected void onDestroy() {
        // The dialog's window goes with the activity, also when an export is still running.
        progressDialog.dismiss();
        super.onDestroy();

        Log.d(TAG_LOG, "ExportExternalStorageActivity destroyed");
    }


    /**
     * This runs on every resume, so the status check is what prevents repeated exports; a
     * completed or failed status matches no case and does nothing.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Export data
        switch (exportStatus) {
            case EXPORT_NOT_COMPLETED:
                Log.d(TAG_LOG, "ExportExternalStorageActivity: Starting export");
                final ExportDataAsyncTask exportDataAsyncTask = new ExportDataAsyncTask();
                exportDataAsyncTask.execute();
                break;
            case EXPORT_IN_PROGRESS:
                Log.d(TAG_LOG, "ExportExternalStorageActivity: Export in progress");
                break;
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save export data
        outState.putString(EXPORT_ON_EXTERNAL_STORAGE_PROJECT, exportedProject);
        outState.putString(EXPORT_ON_EXTERNAL_STORAGE_PROJECT_MIMETYPE, exportedProjectMimeType);
        outState.putString(EXPORT_ON_EXTERNAL_STORAGE_PROJECT_TITLE, exportedProjectTitle);
        outState.putInt(EXPORT_ON_EXTERNAL_STORAGE_STATUS, exportStatus);
        outState.putString(EXPORT_ON_EXTERNAL_STORAGE_FOLDER, destinationFolder);
    }


    @Override
    public Object onRetainNonConfigurationInstance() {
        // The reference is handed on only while an export is running; otherwise the next instance
        // gets null and keeps the reference to itself that it was created with.
        return exportStatus == EXPORT_IN_PROGRESS ? exportShownBy : null;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // This runs after onCreate and reads the folder again from the same bundle, giving the
            // value onCreate already restored.
            destinationFolder = savedInstanceState.getString(EXPORT_ON_EXTERNAL_STORAGE_FOLDER);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        setResult(RESULT_CANCELED);
        finish();
    }


    @SuppressWarnings("Duplicates")
    @Override
    public boolean onNavigateUp() {
        setResult(RESULT_CANCELED);
        finish();
        return super.onNavigateUp();
    }


    /**
     * AsyncTask to export data
     */
    private class ExportDataAsyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before doInBackground; onSaveInstanceState stores this
            // status so that a recreated activity does not restart the export.
            progressDialog.show();
            exportStatus = EXPORT_IN_PROGRESS;
        }


        @Override
        protected void onPostExecute(final Boolean exportResult) {
            super.onPostExecute(exportResult);
            // The starting activity may have been destroyed and replaced, so the dialog, status,
            // toast and finish all go to the latest instance that took the export over.
            final ExportExternalStorageActivity activity = exportShownBy.get();

            activity.progressDialog.dismiss();

            // doInBackground returns only true or false. On failure no result is set, so the
            // caller gets the activity's default result.
            if (exportResult) {
                activity.exportStatus = EXPORT_COMPLETED_SUCCESSFULLY;
                activity.setResult(RESULT_OK);
            } else {
                activity.exportStatus = EXPORT_COMPLETED_WITH_ERRORS;
                Toast.makeText(activity,
                        getString(R.string.project_export_error), Toast.LENGTH_SHORT).show();
            }
            activity.finish();
        }


        @Override
        protected Boolean doInBackground(final Void... params) {


            // Save file to storage
            final File documentsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            documentsPath.mkdirs();
            // The slash-wrapped folder is resolved beneath Documents, and the project title is
            // used unchanged as the file name, with no extension added.
            final File destinationPath = new File(documentsPath, destinationFolder);
            destinationPath.mkdirs();
            final File fileToSave = new File(destinationPath, exportedProjectTitle);

            Log.d(TAG_LOG, "ExportExternalStorageActivity: Exporting project to: " + fileToSave);

            try {
                // Replaces any existing file of that name with the project text, encoded as UTF-8.
                FileUtils.writeStringToFile(fileToSave, exportedProject, "UTF-8");
                // The scan runs asynchronously, so true is returned before it completes; its
                // callback only logs.
                MediaScannerConnection.scanFile(ExportExternalStorageActivity.this,
                        new String[]{fileToSave.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(final String path, final Uri uri) {
                                Log.d(TAG_LOG, "ExportExternalStorageActivity: Scanned " + destinationPath);
                            }
                        });
            } catch (final IOException e) {
                Log.e(TAG_LOG, "ExportExternalStorageActivity: Error while exporting project. Details: " + e);
                // Any write failure becomes false, which onPostExecute turns into the error toast.
                return false;
            }

            return true;
        }
    }
}
