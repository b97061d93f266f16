package eu.evdaro.pocketrequirements.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.support.ExportStatusHolder;
import eu.evdaro.pocketrequirements.util.Analytics;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Uploads an exported project to Dropbox as a file and returns RESULT_OK on success. exportStatus
 * is 0 before any export, 1 while uploading, 2 after success and 3 after failure.
 */
public class ExportDropboxActivity extends FragmentActivity implements ExportStatusHolder {
    /**
     * Exported project title (Required extra in intent or bundle)
     */
    public static final String EXPORT_ON_DROPBOX_PROJECT_TITLE = "exportedProjectTitle";
    /**
     * Exported project (Required extra in intent or bundle)
     */
    public static final String EXPORT_ON_DROPBOX_PROJECT = "exportedProject";
    /**
     * Exported project mime type (Required extra in intent or bundle)
     */
    public static final String EXPORT_ON_DROPBOX_PROJECT_MIMETYPE = "exportedProjectMimeType";
    /**
     * Status of the export on Dropbox (extra in bundle)
     */
    public static final String EXPORT_ON_DROPBOX_STATUS = "exportStatus";
    /**
     * Access token. Optional extra used to pass the access token to activity
     */
    public static final String EXPORT_ON_DROPBOX_ACCESS_TOKEN = "dropbox_access_token";
    /**
     * Export folder. Optional extra used to pass the export folder to activity
     */
    public static final String EXPORT_ON_DROPBOX_EXPORT_FOLDER = "exportFolder";

    /**
     * Base64 text decoded into the Dropbox app key pair when the session is built in onCreate.
     */
    private static final String DAK = "Y3J3dGR6NmNwaXlydTM5";
    private static final String DAS = "NnV6aXlmMGhnYWN1dWVi";

    /**
     * Tag used to identify logs
     */
    private static final String TAG_LOG = ExportDropboxActivity.class.getName();

    private DropboxAPI<AndroidAuthSession> dropboxApi;

    private String accessToken;
    private String exportedProjectTitle;
    private String exportedProject;
    private String exportedProjectMimeType;
    private String destinationFolder;

    private ProgressDialog progressDialog;

    /**
     * 0 = not started, 1 = in progress, 2 = succeeded, 3 = failed. It is saved with the instance
     * state so a recreated activity does not start a second upload.
     */
    private int exportStatus = EXPORT_NOT_COMPLETED;

    /**
     * The activity that shows the export: one recreated while the export runs takes it over, since
     * the export reports to the activity that started it.
     */
    private AtomicReference<ExportDropboxActivity> exportShownBy = new AtomicReference<ExportDropboxActivity>(this);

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
     * Fails fast with IllegalArgumentException if the project, its mime type or its title is
     * missing from both the saved state and the intent.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_dropbox);

        // Restore received data
        if (savedInstanceState != null) {
            exportedProject = savedInstanceState.getString(EXPORT_ON_DROPBOX_PROJECT, null);
            exportedProjectMimeType = savedInstanceState.getString(EXPORT_ON_DROPBOX_PROJECT_MIMETYPE, null);
            exportedProjectTitle = savedInstanceState.getString(EXPORT_ON_DROPBOX_PROJECT_TITLE, null);
            exportStatus = savedInstanceState.getInt(EXPORT_ON_DROPBOX_STATUS, EXPORT_NOT_COMPLETED);
            destinationFolder = savedInstanceState.getString(EXPORT_ON_DROPBOX_EXPORT_FOLDER, null);

            Log.d(TAG_LOG, "ExportDropboxActivity: Exported project recovered from bundle");
        } else {
            exportedProject = getIntent().getStringExtra(EXPORT_ON_DROPBOX_PROJECT);
            exportedProjectMimeType = getIntent().getStringExtra(EXPORT_ON_DROPBOX_PROJECT_MIMETYPE);
            exportedProjectTitle = getIntent().getStringExtra(EXPORT_ON_DROPBOX_PROJECT_TITLE);

            Log.d(TAG_LOG, "ExportDropboxActivity: Exported project found in the intent");
        }

        if (exportedProject == null || exportedProjectMimeType == null || exportedProjectTitle == null) {
            Log.e(TAG_LOG, "ExportDropboxActivity: Missing data about exported project");

            throw new IllegalArgumentException("Missing data about exported project");
        }

        Log.d(TAG_LOG, "ExportDropboxActivity: Exporting project");

        // Set up progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setOwnerActivity(this);
        progressDialog.setTitle(null);
        progressDialog.setMessage(getString(R.string.exporting));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(true);

        // An export still running for the activity this one replaces reports to this one.
        if (getLastCustomNonConfigurationInstance() != null) {
            exportShownBy = (AtomicReference<ExportDropboxActivity>) getLastCustomNonConfigurationInstance();
            exportShownBy.set(this);
            progressDialog.show();
        }

        // Both values pass through Base64.decode with the DEFAULT flag and are turned into Strings
        // with the platform default charset.
        AppKeyPair keyPair = new AppKeyPair(new String(Base64.decode(DAK, Base64.DEFAULT)), new String(Base64.decode(DAS, Base64.DEFAULT)));
        AndroidAuthSession session = new AndroidAuthSession(keyPair);
        dropboxApi = new DropboxAPI<AndroidAuthSession>(session);

        Log.d(TAG_LOG, "ExportDropboxActivity: Dropbox client successfully created");

        final Button dropboxConnectButton = (Button) findViewById(R.id.export_dropbox_connect_button);
        dropboxConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG_LOG, "ExportDropboxActivity: User asked for manual connection to Dropbox account");
                startDropboxAuthentication();
            }
        });

        // Retrieve preferences
        final SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Determine destination folder
        if (destinationFolder == null) {
            // The folder is wrapped in slashes so the title can be appended directly, e.g.
            // "Exports" becomes "/Exports/" and the upload path becomes "/Exports/MyProject". It
            // is only computed when not already restored from the bundle.
            destinationFolder = "/" + globalPrefs.getString("dropbox_export_folder", getString(R.string.preference_dropbox_export_folder_default)) + "/";
            Log.d(TAG_LOG, "ExportDropboxActivity: Destination folder: " + destinationFolder);
        }

        // Retrieve the stored access token if present
        if (accessToken == null) {
            accessToken = globalPrefs.getString(EXPORT_ON_DROPBOX_ACCESS_TOKEN, null);
        }

        // Without a token the OAuth2 flow leaves this activity. The result is picked up in
        // onResume once the user comes back.
        if (accessToken == null) {
            // The user hasn't been authenticated yet, start the authentication process
            startDropboxAuthentication();
        } else {
            Log.d(TAG_LOG, "ExportDropboxActivity: Access token found");

            // The user has an access token, hand it to the session
            dropboxApi.getSession().setOAuth2AccessToken(accessToken);
        }

        // Set up orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Analytics.sendHit(this, "Export", "Dropbox");

        Log.d(TAG_LOG, "ExportDropboxActivity created");
    }

    @Override
    protected void onDestroy() {
        // The dialog's window goes with the activity, also when an export is still running.
        progressDialog.dismiss();
        super.onDestroy();

        Log.d(TAG_LOG, "ExportDropboxActivity destroyed");
    }

    /**
     * The export is only started from here. Status 1 avoids a duplicate upload when the activity
     * resumes mid-export. Statuses 2 and 3 do nothing because the activity is already finishing.
     */
    @Override
    protected void onResume() {
        super.onResume();

        AndroidAuthSession session;

        switch (exportStatus) {
            case EXPORT_IN_PROGRESS:
                // Export in progress
                Log.d(TAG_LOG, "ExportDropboxActivity: Export in progress");

                break;
            case EXPORT_NOT_COMPLETED:
                // No export started yet. Check if the user has successfully authenticated on Dropbox
                session = dropboxApi.getSession();
                // A linked session means a stored token was applied in onCreate, so the export can
                // start immediately.
                if (session.isLinked()) {
                    Log.d(TAG_LOG, "ExportDropboxActivity: Dropbox account already linked");

                    doExport();
                } else if (session.authenticationSuccessful()) {
                    try {
                        // Mandatory call to complete the auth
                        session.finishAuthentication();

                        // Store the OAuth 2 access token
                        accessToken = session.getOAuth2AccessToken();

                        Log.d(TAG_LOG, "ExportDropboxActivity: Dropbox authentication successfully completed");
                        Log.d(TAG_LOG, "ExportDropboxActivity: Dropbox access token retrieved");

                        // Bind access token to preferences
                        final SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                        final SharedPreferences.Editor prefsEditor = globalPrefs.edit();
                        prefsEditor.putString(EXPORT_ON_DROPBOX_ACCESS_TOKEN, accessToken);
                        // commit writes synchronously, so the token is stored before the export
                        // starts.
                        prefsEditor.commit();

                        doExport();
                    } catch (IllegalStateException e) {
                        // If authentication cannot be completed, the activity stays open and the
                        // connect button lets the user retry.
                        Log.d(TAG_LOG, "ExportDropboxActivity: Dropbox authentication error. Details: " + e);
                    }
                }

                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(EXPORT_ON_DROPBOX_PROJECT, exportedProject);
        outState.putString(EXPORT_ON_DROPBOX_PROJECT_MIMETYPE, exportedProjectMimeType);
        outState.putString(EXPORT_ON_DROPBOX_PROJECT_TITLE, exportedProjectTitle);
        outState.putInt(EXPORT_ON_DROPBOX_STATUS, exportStatus);
        outState.putString(EXPORT_ON_DROPBOX_EXPORT_FOLDER, destinationFolder);

        // Store Dropbox data too
        if (accessToken != null) {
            outState.putString(EXPORT_ON_DROPBOX_ACCESS_TOKEN, accessToken);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return exportStatus == EXPORT_IN_PROGRESS ? exportShownBy : null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Restore Dropbox data too
            accessToken = savedInstanceState.getString(EXPORT_ON_DROPBOX_ACCESS_TOKEN, null);
            exportStatus = savedInstanceState.getInt(EXPORT_ON_DROPBOX_STATUS, EXPORT_NOT_COMPLETED);
            // Keeps the value computed in onCreate when the bundle has no folder.
            destinationFolder = savedInstanceState.getString(EXPORT_ON_DROPBOX_EXPORT_FOLDER, destinationFolder);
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
     * Start Dropbox OAuth2 authentication
     */
    private void startDropboxAuthentication() {
        Log.d(TAG_LOG, "ExportDropboxActivity: Starting Dropbox authentication process");

        dropboxApi.getSession().startOAuth2Authentication(ExportDropboxActivity.this);
    }

    /**
     * Export the project
     */
    private void doExport() {
        Log.d(TAG_LOG, "ExportDropboxActivity: Starting export");

        // Start exporting
        final ExportDataAsyncTask exportDataAsyncTask = new ExportDataAsyncTask();
        exportDataAsyncTask.execute();
    }

    /**
     * This AsyncTask is used to export data on Dropbox
     */
    private class ExportDataAsyncTask extends AsyncTask<Void, Void, DropboxAPI.Entry> {
        /**
         * Simple preExecute method. It's showing the progress dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            final Button dropboxConnectButton = (Button) findViewById(R.id.export_dropbox_connect_button);
            // Hides the connect button so the user cannot start another authentication while
            // uploading.
            dropboxConnectButton.setVisibility(View.INVISIBLE);

            progressDialog.show();

            // Export in progress
            exportStatus = EXPORT_IN_PROGRESS;
        }

        /**
         * PostExecute method of the task. If error free, pass a success info to the intent, otherwise an error message
         *
         * @param uploadedEntry Uploaded file entry
         */
        @Override
        protected void onPostExecute(DropboxAPI.Entry uploadedEntry) {
            super.onPostExecute(uploadedEntry);
            final ExportDropboxActivity activity = exportShownBy.get();

            activity.progressDialog.dismiss();

            if (uploadedEntry == null) {
                // Export failed
                activity.exportStatus = EXPORT_COMPLETED_WITH_ERRORS;

                Toast.makeText(activity, getString(R.string.project_export_error), Toast.LENGTH_SHORT).show();
            } else {
                // Export succeeded
                activity.exportStatus = EXPORT_COMPLETED_SUCCESSFULLY;

                activity.setResult(RESULT_OK);
            }

            // On failure no result is set, so the caller gets the default RESULT_CANCELED after
            // the error toast.
            activity.finish();
        }

        /**
         * Method that does all the hard work. It creates a temporary file and tries to connect to Dropbox to upload the project.
         *
         * @param params No parameters
         * @return DropboxAPI.Entry representing the uploaded file. In case of error return null
         */
        @Override
        protected DropboxAPI.Entry doInBackground(Void... params) {
            // This is thread CPU time, not wall-clock time. Uniqueness comes from createTempFile,
            // which adds its own random part between the prefix and the "tmp" suffix.
            final String fileName = "export_" + String.valueOf(SystemClock.currentThreadTimeMillis());
            final DropboxAPI.Entry uploadedEntry;
            File tmpFile = null;
            FileInputStream fileInputStream = null;

            try {
                // Create the temporary file
                final File outputDir = getApplicationContext().getCacheDir();
                tmpFile = File.createTempFile(fileName, "tmp", outputDir);

                Log.d(TAG_LOG, "ExportDropboxActivity: Created temporary file: " + tmpFile.getName());

                // Write the exported project to file
                FileUtils.writeStringToFile(tmpFile, exportedProject, "UTF-8");

                fileInputStream = new FileInputStream(tmpFile);
                // The null parent revision and progress listener make this a plain upload without
                // progress reporting.
                uploadedEntry = dropboxApi.putFile(destinationFolder + exportedProjectTitle, fileInputStream, tmpFile.length(), null, null);

                fileInputStream.close();

                Log.d(TAG_LOG, "ExportDropboxActivity: File successfully uploaded. Rev: " + uploadedEntry.rev);
            } catch (final Exception e) {
                Log.d(TAG_LOG, "ExportDropboxActivity: Error while uploading file. Details: " + e);

                return null;
            } finally {
                // The stream and the temporary copy of the project go in every case.
                IOUtils.closeQuietly(fileInputStream);
                FileUtils.deleteQuietly(tmpFile);
            }

            return uploadedEntry;
        }
    }
}
