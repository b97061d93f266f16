/*
 * Hosts GoogleDriveFragment to export a project whose text, MIME type and title arrive as intent
 * extras, and exposes those three values through the ExportDataHolder getters. onCreate validates
 * the inputs and adds the fragment once under a fixed tag, and the saved-state bundle carries the
 * inputs across recreation. onActivityResult forwards every result to that fragment by looking it
 * up by the same tag. Back and up navigation finish the activity with RESULT_CANCELED.
 */
package eu.evdaro.pocketrequirements.activity;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.support.ExportDataHolder;
import eu.evdaro.pocketrequirements.fragment.GoogleDriveFragment;
import eu.evdaro.pocketrequirements.util.Analytics;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Export data on GD
 */
public class ExportGDActivity extends FragmentActivity implements ExportDataHolder {

    public static final String EXPORT_ON_GD_PROJECT = "exportedProject";
    public static final String EXPORT_ON_GD_PROJECT_MIMETYPE = "exportedProjectMimeType";
    public static final String EXPORT_ON_GD_PROJECT_TITLE = "exportedProjectTitle";
    private static final String TAG_LOG = ExportGDActivity.class.getName();
    private String exportedProject;
    private String exportedProjectMimeType;
    private String exportedProjectTitle;

    @SuppressWarnings("Duplicates")
    @Override
    protected void attachBaseContext(final Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Throws IllegalArgumentException if any of the three values is missing, so once this returns
     * the holder getters never give null.
     */
    @SuppressWarnings("Duplicates")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_export_gd);

        // Get project to export
        if (savedInstanceState != null) {
            exportedProject = savedInstanceState.getString(EXPORT_ON_GD_PROJECT, null);
            exportedProjectMimeType = savedInstanceState.getString(EXPORT_ON_GD_PROJECT_MIMETYPE, null);
            exportedProjectTitle = savedInstanceState.getString(EXPORT_ON_GD_PROJECT_TITLE, null);
            Log.d(TAG_LOG, "ExportGDActivity: Exported project recovered from bundle");
        } else {
            exportedProject = getIntent().getStringExtra(EXPORT_ON_GD_PROJECT);
            exportedProjectMimeType = getIntent().getStringExtra(EXPORT_ON_GD_PROJECT_MIMETYPE);
            exportedProjectTitle = getIntent().getStringExtra(EXPORT_ON_GD_PROJECT_TITLE);
            Log.d(TAG_LOG, "ExportGDActivity: Exported project found in the intent");
        }

        // Check data
        if (exportedProject == null || exportedProjectMimeType == null || exportedProjectTitle == null) {
            Log.e(TAG_LOG, "ExportGDActivity: Missing data about exported project");
            throw new IllegalArgumentException("Missing data about exported project");
        }

        Log.d(TAG_LOG, "ExportGDActivity: Exporting project");

        // A fragment instance is built on every creation but added only the first time; after
        // recreation the fragment manager restores the earlier one under the same tag.
        final GoogleDriveFragment gdf = GoogleDriveFragment.newInstance();
        if (savedInstanceState == null) {
            // This tag must match the one onActivityResult uses to find the fragment.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_gd_anchor, gdf, "GoogleDriveFragment")
                    .commit();
        }

        // Keep the current orientation, following the sensor
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Analytics.sendHit(this, "Export", "Google Drive");

        Log.d(TAG_LOG, "ExportGDActivity created");
    }


    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG_LOG, "ExportGDActivity resumed");
    }


    @SuppressWarnings("Duplicates")
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG_LOG, "ExportGDActivity destroyed");
    }


    @SuppressWarnings("Duplicates")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save export data
        outState.putString(EXPORT_ON_GD_PROJECT, exportedProject);
        outState.putString(EXPORT_ON_GD_PROJECT_MIMETYPE, exportedProjectMimeType);
        outState.putString(EXPORT_ON_GD_PROJECT_TITLE, exportedProjectTitle);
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


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A canceled result finishes the activity, yet it is still passed on to the fragment
        // below.
        if (resultCode == RESULT_CANCELED) {
            Log.d(TAG_LOG, "ExportGDActivity: Export request canceled");
            finish();
        }

        // Forwards every result, canceled or not, to the fragment that onCreate registered under
        // this tag.
        getSupportFragmentManager().findFragmentByTag("GoogleDriveFragment")
                .onActivityResult(requestCode, resultCode, data);
    }


    /**
     * This getter and the two below return the values validated in onCreate, for code that uses
     * this activity as an ExportDataHolder.
     */
    @Override
    public String getExportedProject() {
        return exportedProject;
    }


    @Override
    public String getExportedProjectMimeType() {
        return exportedProjectMimeType;
    }


    @Override
    public String getExportedProjectTitle() {
        return exportedProjectTitle;
    }


    @Override
    public void showErrorDialog(final DialogFragment dialogFragment) {
        // The dialog is the platform DialogFragment, so it goes through the platform fragment
        // manager rather than the support manager that holds GoogleDriveFragment.
        dialogFragment.show(getFragmentManager(), "ErrorDialog");
    }
}
