/*
 * Shows the stored projects, newest first, in a list filled by a CursorLoader, and routes list
 * taps, options-menu items and context-menu items to section browsing, the create and update
 * screens, lock toggling, deletion and export. Deletion goes through a confirmation dialog whose
 * onConfirm callback starts a background delete. Export runs a background task that renders the
 * project with an exporter chosen from the destination and the preferences, then hands the text to
 * a destination activity started for result. The loader and both background tasks share one
 * ProgressDialog, each setting its own message before showing it. The exported text, and the
 * destination and project id of a running export, survive recreation through the saved state
 * bundle.
 */
package eu.evdaro.pocketrequirements.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.AboutActivity;
import eu.evdaro.pocketrequirements.activity.ExportDropboxActivity;
import eu.evdaro.pocketrequirements.activity.ExportEvernoteActivity;
import eu.evdaro.pocketrequirements.activity.ExportExternalStorageActivity;
import eu.evdaro.pocketrequirements.activity.ExportGDActivity;
import eu.evdaro.pocketrequirements.activity.NewProjectActivity;
import eu.evdaro.pocketrequirements.activity.SectionListActivity;
import eu.evdaro.pocketrequirements.activity.SettingsActivity;
import eu.evdaro.pocketrequirements.activity.UpdateProjectActivity;
import eu.evdaro.pocketrequirements.activity.support.ActionRegistry;
import eu.evdaro.pocketrequirements.activity.support.ConfirmationDialogActivity;
import eu.evdaro.pocketrequirements.model.Project;
import eu.evdaro.pocketrequirements.service.ProjectService;
import eu.evdaro.pocketrequirements.service.ServiceFactory;
import eu.evdaro.pocketrequirements.service.database.PocketRequirementsDB;
import eu.evdaro.pocketrequirements.util.Analytics;
import eu.evdaro.pocketrequirements.util.ExternalStorageMonitor;
import eu.evdaro.pocketrequirements.util.export.ProjectExporter;
import eu.evdaro.pocketrequirements.util.export.ProjectExporterFactory;

/**
 * List of projects backed by a CursorLoader; the fragment also receives results from the
 * confirmation dialog and from the export, new and update activities it starts. The request codes
 * it starts them with must stay in step with the switch in onActivityResult.
 */
public class ProjectFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, ConfirmationDialogFragment.ConfirmationDialogListener {
    /**
     * Request tag given to the confirmation dialog in deleteProject and compared in onConfirm;
     * both sides use this constant, so a confirmed delete only runs while they match.
     */
    private final static String DELETE_CONFIRMATION_REQUEST = "delete_project";
    /**
     * Bundle key for the exported text, and also the extra name under which each export activity
     * receives that text in onPostExecute.
     */
    private final static String EXPORTED_PROJECT_KEY = "exportedProject";
    /**
     * Written with the key below only while an export runs; onCreate tests this key alone to
     * decide whether to start the export again.
     */
    private final static String RUNNING_EXPORT_DESTINATION_KEY = "runningExportDestination";
    private final static String RUNNING_EXPORT_PROJECT_KEY = "runningExportProject";

    private static final String TAG_LOG = ProjectFragment.class.getName();

    /**
     * Rebuilt on every onStart and given its cursor by onLoadFinished; it has no cursor until the
     * first load finishes.
     */
    private SimpleCursorAdapter mAdapter;
    /**
     * Created in onCreate; the delete task also uses it from its worker thread.
     */
    private ProjectService projectService;
    /**
     * Shared by the loader and the two tasks: created in onCreate, dismissed in onDestroy, with
     * the message reset by each user before show.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the last export result from onPostExecute until onActivityResult handles an export
     * code and clears it; it is also saved and restored across recreation.
     */
    private String exportedProject;
    /**
     * The export under way; its destination and project are saved so that a recreated fragment
     * runs it again, since the task reports only to the fragment that started it.
     */
    private ExportAsyncTask runningExport;

    /**
     * Takes no arguments, so the fragment's state comes only from its saved bundle and its own
     * loader.
     */
    public static ProjectFragment newInstance() {
        ProjectFragment fragment = new ProjectFragment();
        return fragment;
    }

    public ProjectFragment() {
        // Empty constructor required for a Fragment
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Report that we have a menu to show
        setHasOptionsMenu(true);

        // Create the project service
        projectService = ServiceFactory.newProjectServiceInstance(getActivity());

        // Create a progress dialog
        progressDialog = new ProgressDialog(getContext());
        // Every user sets its own message before show, so the message set here only matters until
        // the first use; a touch outside hides the dialog but does not stop the loader or any
        // task.
        progressDialog.setOwnerActivity(getActivity());
        progressDialog.setTitle(null);
        progressDialog.setMessage(getString(R.string.generic_loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(true);

        // Restore
        if (savedInstanceState != null) {
            // Restore exportedProject
            this.exportedProject = savedInstanceState.getString(EXPORTED_PROJECT_KEY, null);
            if (this.exportedProject != null) {
                Log.d(TAG_LOG, "ProjectListActivity: Recovered a previously exported project");
            }
            // An export that was still running is started again
            if (savedInstanceState.containsKey(RUNNING_EXPORT_DESTINATION_KEY)) {
                // The same id goes to the constructor, which keeps it for saved state, and to
                // execute, which doInBackground reads; e.g. saved destination 2 and project 7 give
                // new ExportAsyncTask(2, 7).execute(7), a Dropbox export of project 7. Its
                // onPreExecute sets exportedProject back to null, so text restored just above is
                // replaced by this run's result.
                long id = savedInstanceState.getLong(RUNNING_EXPORT_PROJECT_KEY);
                new ExportAsyncTask(savedInstanceState.getInt(RUNNING_EXPORT_DESTINATION_KEY), id).execute(id);
            }
        }

        Log.d(TAG_LOG, "ProjectFragment created");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The button below opens the same new-project screen as the options-menu entry.
        View view = inflater.inflate(R.layout.fragment_project_list, container, false);

        ImageButton newProjectButton = (ImageButton) view.findViewById(R.id.new_project_button);
        newProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG_LOG, "ProjectFragment: New project request");
                addNewProject();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        // Runs on every start, so a new adapter is made each time; initLoader keeps an existing
        // loader with id 0 rather than creating a second one, and its cursor reaches the new
        // adapter through onLoadFinished.
        super.onStart();

        // For the cursor adapter, specify which columns go into which views
        String fromColumns[] = {"_id", "name",
                "customer", "description",
                "creation_date", "locked"};
        // fromColumns and toViews pair by index, so the nth column feeds the nth view; the binder
        // below ignores columnIndex and reads each column again by name.
        int toViews[] = {R.id.project_list_item_id, R.id.project_list_item_name, R.id.project_list_item_customer
                , R.id.project_list_item_description, R.id.project_list_item_date, R.id.project_list_item_icon};

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.project_list_item, null, fromColumns, toViews,
                0);

        // Assign a view binder
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            // Returning true in every case stops the adapter's own binding; a view id not listed
            // is left as it is. Each text passes through String.valueOf, so a null column shows as
            // the text "null".
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                switch (view.getId()) {
                    case R.id.project_list_item_id:
                        ((TextView) view).setText(String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
                        break;
                    case R.id.project_list_item_name:
                        ((TextView) view).setText(String.valueOf(cursor.getString(cursor.getColumnIndex("name"))));
                        break;
                    case R.id.project_list_item_customer:
                        ((TextView) view).setText(String.valueOf(cursor.getString(cursor.getColumnIndex("customer"))));
                        break;
                    case R.id.project_list_item_description:
                        ((TextView) view).setText(String.valueOf(cursor.getString(cursor.getColumnIndex("description"))));
                        break;
                    case R.id.project_list_item_date:
                        ((TextView) view).setText(String.valueOf(cursor.getString(cursor.getColumnIndex("creation_date"))));
                        break;
                    case R.id.project_list_item_icon:
                        // A locked value of 0 shows the unlocked icon; any other value, such as 1,
                        // shows the locked icon.
                        if (cursor.getLong(cursor.getColumnIndex("locked")) == 0) {
                            ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_unlocked));
                        } else {
                            ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_locked));
                        }
                    default:
                        break;
                }
                return true;
            }
        });

        // Set before initLoader so that onLoadFinished always has an adapter to give the cursor
        // to.
        setListAdapter(mAdapter);

        // Initialize the loader
        getLoaderManager().initLoader(0, null, this);

        // Register for context menu
        registerForContextMenu(getListView());

        Log.d(TAG_LOG, "ProjectFragment started");
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d(TAG_LOG, "ProjectFragment stopped");
    }

    @Override
    public void onDestroy() {
        // The dialog's window goes with the activity
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Save the exported Project
        outState.putString(EXPORTED_PROJECT_KEY, this.exportedProject);
        // runningExport is set in onPreExecute and cleared in onPostExecute, so the two keys are
        // written only while a task sits between those two steps.
        if (runningExport != null) {
            outState.putInt(RUNNING_EXPORT_DESTINATION_KEY, runningExport.destination);
            outState.putLong(RUNNING_EXPORT_PROJECT_KEY, runningExport.projectId);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // id is the row's _id, since the cursor carries an _id column; the project is read on the
        // UI thread before the section list opens.
        super.onListItemClick(l, v, position, id);
        // Open section list
        Log.d(TAG_LOG, "ProjectFragment: Showing project sections. Item ID:" + id);

        // Read the selected Project
        Project project = projectService.getProjectById(id);

        // Show all Sections of project
        Intent sectionListIntent = new Intent(getActivity(), SectionListActivity.class);
        // The section list receives the whole Project object under this key, not just its id.
        sectionListIntent.putExtra("project_key", project);
        startActivity(sectionListIntent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The menu comes from a resource, so each case in onOptionsItemSelected must match an item
        // id in it.
        menuInflater.inflate(R.menu.menu_project_list, menu);

        // Define Search View Submit Button as an option on ActionBar section
        menu.findItem(R.id.menu_search_requirements).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Passing the menu on keeps the superclass behaviour after this fragment's items are
        // added.
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Returns true for every item, unknown ids included, so the host activity never treats an item
     * from this menu as unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dummy intent
        Intent intent;
        // Dummy String
        String subject;
        // Handle option selection
        switch (item.getItemId()) {
            case R.id.menu_project_list_new:
                // Create a new project
                addNewProject();
                break;
            case R.id.menu_project_list_rating:
                // Rating
                Log.d(TAG_LOG, "ProjectFragment: Showing Google Play Store for rating");
                askForRating();
                break;
            case R.id.menu_search_requirements:
                // Search request
                getActivity().onSearchRequested();
                break;
            case R.id.menu_project_list_feedback:
                // Feedback
                Log.d(TAG_LOG, "ProjectFragment: Showing feedback box");
                subject = getString(R.string.feedback);
                // The feedback mail goes to the address in the app's string resources, with the
                // feedback string as subject.
                composeEmail(new String[]{getString(R.string.app_email)}, subject);
                break;
            case R.id.menu_project_list_settings:
                // Settings
                Log.d(TAG_LOG, "ProjectFragment: Showing settings box");
                intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_project_list_about:
                // About
                Log.d(TAG_LOG, "ProjectFragment: Showing about box");
                intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Inflate the context menu
        MenuInflater menuInflater = new MenuInflater(getActivity());
        // Rebuilt on each long press, so the lock and storage checks below see the state at that
        // moment.
        menuInflater.inflate(R.menu.menu_project_item, menu);

        // Get selected project ID
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.id is the _id of the long-pressed row; the lock status is read from the database on
        // the UI thread each time the menu opens.
        long itemId = info.id;

        // Read project's lock status from database
        boolean isProjectLocked = getLockStatus(itemId);

        // Enable/Disable menu entries based on lock status
        if (isProjectLocked) {
            // A locked project hides the lock entry and disables update and delete; only unlock
            // remains for changing it, and the export entries stay enabled.
            Log.d(TAG_LOG, "ProjectFragment: Context menu selected on LOCKED item");

            // Hide lock entry from menu
            menu.findItem(R.id.menu_project_item_lock).setVisible(false);

            // Disable edit entry
            menu.findItem(R.id.menu_project_item_update).setEnabled(false);

            // Disable delete entry
            menu.findItem(R.id.menu_project_item_delete).setEnabled(false);
        } else {
            // An unlocked project hides the unlock entry and enables update and delete.
            Log.d(TAG_LOG, "ProjectFragment: Context menu selected on UNLOCKED item");

            // Hide unlock entry from menu
            menu.findItem(R.id.menu_project_item_unlock).setVisible(false);

            // Enable edit entry
            menu.findItem(R.id.menu_project_item_update).setEnabled(true);

            // Enable delete entry
            menu.findItem(R.id.menu_project_item_delete).setEnabled(true);
        }

        // Check if external storage is available
        if (!ExternalStorageMonitor.getInstance().isSDCardAvailable()) {
            // Only the external-storage export entry depends on this check; the other export
            // entries stay enabled.
            Log.d(TAG_LOG, "ProjectFragment: External storage is not available");
            // Disable the export to external storage entry if it is not available
            menu.findItem(R.id.menu_project_item_export_external_storage).setEnabled(false);
        }

        // The superclass is called after the entries are set, so these choices are made first.
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();

        // Get selected project ID
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Same row id as in onCreateContextMenu, taken from the menu info of the chosen item.
        long id = menuInfo.id;

        // Export entries start an ExportAsyncTask, lock entries write at once, and delete only
        // asks for confirmation; the delete itself starts later in onConfirm.
        switch (itemId) {
            case R.id.menu_project_item_update:
                updateProject(id);
                break;
            case R.id.menu_project_item_export_gd:
                exportOnGoogleDrive(id);
                break;
            case R.id.menu_project_item_export_dropbox:
                exportOnDropbox(id);
                break;
            case R.id.menu_project_item_export_evernote:
                exportOnEvernote(id);
                break;
            case R.id.menu_project_item_export_external_storage:
                exportOnExternalStorage(id);
                break;
            case R.id.menu_project_item_lock:
                setLockStatus(id, true);
                break;
            case R.id.menu_project_item_unlock:
                setLockStatus(id, false);
                break;
            case R.id.menu_project_item_delete:
                deleteProject(id);
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For each group of codes, RESULT_OK shows a success toast, RESULT_CANCELED shows nothing,
        // and any other code shows an error toast; e.g. an export activity returning
        // RESULT_FIRST_USER falls to default and shows the export error.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG_LOG, "ProjectFragment: Processing result for request: " + requestCode);
        switch (requestCode) {
            // The code used by addNewProject.
            case ActionRegistry.NEW_PROJECT_ACTION:
                // New project request
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Project created
                        Toast.makeText(getActivity(), getString(R.string.new_project_created)
                                , Toast.LENGTH_SHORT).show();
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                    default:
                        // Error
                        Toast.makeText(getActivity(), getString(R.string.new_project_error)
                                , Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
            // The code used by updateProject.
            case ActionRegistry.UPDATE_PROJECT_ACTION:
                // Update project request
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Project updated
                        Toast.makeText(getActivity(), getString(R.string.project_updated)
                                , Toast.LENGTH_SHORT).show();
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                    default:
                        // Error
                        Toast.makeText(getActivity(), getString(R.string.project_update_error)
                                , Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
            case ActionRegistry.EXPORT_ON_GD_ACTION:
            case ActionRegistry.EXPORT_ON_DROPBOX_ACTION:
            case ActionRegistry.EXPORT_ON_EVERNOTE_ACTION:
            // All four export codes share one handler; whatever the result code, cancel included,
            // exportedProject is cleared after the toast.
            case ActionRegistry.EXPORT_ON_EXTERNAL_STORAGE_ACTION:
                // Export requests
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Project exported correctly
                        Toast.makeText(getActivity(), getString(R.string.project_exported)
                                , Toast.LENGTH_SHORT).show();
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                    default:
                        // Error
                        Toast.makeText(getActivity(), getString(R.string.project_export_error)
                                , Toast.LENGTH_SHORT).show();
                        break;
                }
                // Reset Exported Project
                this.exportedProject = null;
                break;
            default:
                break;
        }
    }

    /**
     * The single loader queries every project row with all columns, sorted by _ID descending, so
     * ids 1, 2, 3 are listed as 3, 2, 1; the progress dialog shown here is dismissed in
     * onLoadFinished.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.  This
        // fragment only has one Loader, so we don't care about the ID.
        Log.d(TAG_LOG, "ProjectFragment: Creating a new loader");

        // Show progress dialog
        progressDialog.setMessage(getString(R.string.generic_loading));
        progressDialog.show();

        // Start a new loader task
        CursorLoader cursorLoader = new CursorLoader(getActivity(),
                PocketRequirementsDB.Project.CONTENT_URI, null, null,
                null, BaseColumns._ID + " DESC");

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each new result, including one after the data changes, passes through here and dismisses
        // the shared dialog.
        Log.d(TAG_LOG, "ProjectFragment: Loader has finished");

        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        progressDialog.dismiss();
        mAdapter.swapCursor(data);

        // Invalidate menu. Activity has populated the parent Options menu and
        // this fragment, we need to make sure that all the menu entries are showing
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        Log.d(TAG_LOG, "ProjectFragment: Loader has been reset");

        // Drops the adapter's reference to the cursor the loader is about to close.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onConfirm(String requestCode, long payload) {
        // Handle confirmation
        Log.d(TAG_LOG, "ProjectFragment: Confirmation successful. Request: " + requestCode + ". Item ID: " + payload);
        // Acts only on the delete tag with a nonzero id: ("delete_project", 12) starts deleting
        // project 12, while ("delete_project", 0) or any other tag does nothing. This fragment is
        // the dialog's target, set in deleteProject.
        if (TextUtils.equals(requestCode, DELETE_CONFIRMATION_REQUEST) && payload != 0) {
            DeleteAsyncTask deleteAsyncTask = new DeleteAsyncTask();
            deleteAsyncTask.execute(payload);
        }
    }

    @Override
    public void onDeny(String requestCode, long payload) {
        // Handle denial
        Log.d(TAG_LOG, "ProjectFragment: Confirmation denied. Request: " + requestCode);
        // Nothing to do
    }

    /**
     * Opened both from the new-project button and from the options menu.
     */
    private void addNewProject() {
        Log.d(TAG_LOG, "ProjectFragment: Showing new project page");
        Intent newProjectIntent = new Intent(getActivity(), NewProjectActivity.class);
        // Handled as the new-project case in onActivityResult.
        startActivityForResult(newProjectIntent, ActionRegistry.NEW_PROJECT_ACTION);
    }

    /**
     * The project is read on the UI thread and sent whole, along with the host activity's class
     * name under "originator_id".
     */
    private void updateProject(long id) {
        Log.d(TAG_LOG, "ProjectFragment: Showing update box for ID: " + id);

        Project project = projectService.getProjectById(id);

        Intent updateProjectIntent = new Intent(getActivity(), UpdateProjectActivity.class);
        updateProjectIntent.putExtra("originator_id", getActivity().getClass().getName());
        updateProjectIntent.putExtra("project", project);
        // Handled as the update case in onActivityResult.
        startActivityForResult(updateProjectIntent, ActionRegistry.UPDATE_PROJECT_ACTION);
    }

    /**
     * The four export methods differ only in the destination constant; the id goes to the
     * constructor for saved state and to execute for doInBackground.
     */
    private void exportOnGoogleDrive(long id) {
        Log.d(TAG_LOG, "ProjectFragment: Showing Google Drive export box for ID: " + id);
        ExportAsyncTask exportAsyncTask = new ExportAsyncTask(ExportAsyncTask.EXPORT_ON_GOOGLE_DRIVE, id);
        exportAsyncTask.execute(id);
    }

    private void exportOnDropbox(long id) {
        Log.d(TAG_LOG, "ProjectFragment: Showing Dropbox export box for ID: " + id);
        ExportAsyncTask exportAsyncTask = new ExportAsyncTask(ExportAsyncTask.EXPORT_ON_DROPBOX, id);
        exportAsyncTask.execute(id);
    }

    private void exportOnEvernote(long id) {
        Log.d(TAG_LOG, "ProjectFragment: Showing Evernote export box for ID: " + id);
        ExportAsyncTask exportAsyncTask = new ExportAsyncTask(ExportAsyncTask.EXPORT_ON_EVERNOTE, id);
        exportAsyncTask.execute(id);
    }

    private void exportOnExternalStorage(long id) {
        Log.d(TAG_LOG, "ProjectFragment: Showing external storage export box for ID: " + id);
        ExportAsyncTask exportAsyncTask = new ExportAsyncTask(ExportAsyncTask.EXPORT_ON_EXTERNAL_STORAGE, id);
        exportAsyncTask.execute(id);
    }

    private boolean getLockStatus(long id) {
        return projectService.getProjectLockStatus(id);
    }

    /**
     * The toast reports the requested status; the status is not read back after the write.
     */
    private void setLockStatus(long id, boolean newLockStatus) {
        projectService.setProjectLockStatus(id, newLockStatus);
        if (newLockStatus) {
            Toast.makeText(getActivity(), getString(R.string.project_locked),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.project_unlocked),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The tag and id stored here are what onConfirm checks, a matching tag and a nonzero id,
     * before anything is deleted.
     */
    private void deleteProject(long id) {
        Log.d(TAG_LOG, "ProjectFragment: Asking for delete confirmation");

        // Build the dialog arguments
        Bundle args = new Bundle();
        args.putString("request", DELETE_CONFIRMATION_REQUEST);
        args.putLong("item_id", id);


        // Ask for confirmation
        ConfirmationDialogFragment dialogFragment = new ConfirmationDialogFragment();
        // Setting this fragment as target is what lets the dialog call onConfirm and onDeny here.
        dialogFragment.setTargetFragment(this, 1);
        dialogFragment.setArguments(args);

        ((ConfirmationDialogActivity) getActivity()).showConfirmationDialog(dialogFragment);
    }

    /**
     * When no app can handle the mailto intent, nothing happens and no message is shown.
     */
    private void composeEmail(String[] addresses, String subject) {
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
        mailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
        mailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (mailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(mailIntent);
        }
    }

    /**
     * Builds a marketplace link from this app's package name; when no activity can open it, only a
     * debug line is logged.
     */
    private void askForRating() {
        Uri uri = Uri.parse("market://details?id=" + getActivity().getApplicationContext()
                .getPackageName());
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
        // rate intent
        if (getActivity().getPackageManager().queryIntentActivities(rateIntent, 0).size() > 0) {
            startActivity(rateIntent);
        } else {
            Log.d(TAG_LOG, "ProjectFragment: No marketplace intent found");
        }
    }

    /**
     * Renders one project on a worker thread and then opens the destination activity. The
     * constants 1 to 4 go into the saved state and select the exporter and the activity, so their
     * values and the switch in onPostExecute must stay in step.
     */
    private class ExportAsyncTask extends AsyncTask<Long, Integer, String> {
        public static final int EXPORT_ON_GOOGLE_DRIVE = 1;
        public static final int EXPORT_ON_DROPBOX = 2;
        public static final int EXPORT_ON_EVERNOTE = 3;
        public static final int EXPORT_ON_EXTERNAL_STORAGE = 4;

        /**
         * destination and projectId are kept only so onSaveInstanceState can record the running
         * export.
         */
        private final int destination;
        private final long projectId;
        /**
         * Set in onPreExecute, used in doInBackground, and read again in onPostExecute for the
         * mime type and title.
         */
        private ProjectExporter projectExporter;

        public ExportAsyncTask(int destination, long projectId) {
            super();
            this.destination = destination;
            this.projectId = projectId;
        }

        /**
         * Runs on the UI thread before doInBackground, so runningExport and projectExporter are
         * both set before the work starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset Exported Project
            exportedProject = null;
            runningExport = this;

            // Show a progress dialog
            progressDialog.setMessage(getString(R.string.exporting));
            progressDialog.show();

            // Evernote always gets the ENML exporter, whatever the preference says.
            if (this.destination == EXPORT_ON_EVERNOTE) {
                // Set up the exporter to use ENML format instead of the default one
                projectExporter = ProjectExporterFactory.getENMLProjectExporterInstance(getActivity());
                Log.d(TAG_LOG, "ProjectFragment: Forcing ENML export format for Evernote");
            } else {
                // Create a new project exporter
                SharedPreferences projectPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String exportFormat = projectPrefs.getString("export_format"
                        , getString(R.string.preference_export_format_default));
                // Only a value equal to the HTML preference string picks HTML; any other stored
                // value, and the default unless it equals that string, gives RTF.
                if (exportFormat.equals(getString(R.string.preference_export_format_html))) {
                    projectExporter = ProjectExporterFactory.getHTMLProjectExporterInstance(getActivity());
                    Log.d(TAG_LOG, "ProjectFragment: HTML export format");
                } else {
                    projectExporter = ProjectExporterFactory.getRTFProjectExporterInstance(getActivity());
                    Log.d(TAG_LOG, "ProjectFragment: RTF export format");
                }
            }
        }

        /**
         * The task belongs to the fragment instance that created it, so the dialog, fields and
         * isAdded used here are that instance's.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressDialog.dismiss();
            // Cleared before the isAdded check, so a finished task never leaves its fragment
            // reporting a running export.
            runningExport = null;
            // A fragment replaced while the export ran, e.g. on rotation, has no activity left; the
            // fragment in its place runs the export again.
            if (!isAdded()) {
                return;
            }
            // A null result means the exporter failed
            if (s == null) {
                Toast.makeText(getActivity(), getString(R.string.project_export_error)
                        , Toast.LENGTH_SHORT).show();
                return;
            }
            // Stored before the destination activity starts, so the text is saved if the fragment
            // is recreated while that activity is open.
            exportedProject = s;
            Log.d(TAG_LOG, "ProjectFragment: Export complete. Lenght: " + exportedProject.length() + " chars");
            // Launch the activity for sending the data
            Intent exportProjectIntent;
            // Every destination gets the same three extras; only the activity class and the
            // request code differ, and that code selects the export branch in onActivityResult.
            switch (destination) {
                case EXPORT_ON_GOOGLE_DRIVE:
                    // Start an activity to handle Google Drive export
                    exportProjectIntent = new Intent(getActivity(), ExportGDActivity.class);
                    exportProjectIntent.putExtra(EXPORTED_PROJECT_KEY, exportedProject);
                    exportProjectIntent.putExtra("exportedProjectMimeType", projectExporter.getMimeType());
                    exportProjectIntent.putExtra("exportedProjectTitle", projectExporter.getDefaultTitle());
                    startActivityForResult(exportProjectIntent, ActionRegistry.EXPORT_ON_GD_ACTION);
                    break;
                case EXPORT_ON_DROPBOX:
                    // Start an activity to handle Dropbox export
                    exportProjectIntent = new Intent(getActivity(), ExportDropboxActivity.class);
                    exportProjectIntent.putExtra(EXPORTED_PROJECT_KEY, exportedProject);
                    exportProjectIntent.putExtra("exportedProjectMimeType", projectExporter.getMimeType());
                    exportProjectIntent.putExtra("exportedProjectTitle", projectExporter.getDefaultTitle());
                    startActivityForResult(exportProjectIntent, ActionRegistry.EXPORT_ON_DROPBOX_ACTION);
                    break;
                case EXPORT_ON_EVERNOTE:
                    // Start an activity to handle Evernote export
                    exportProjectIntent = new Intent(getActivity(), ExportEvernoteActivity.class);
                    exportProjectIntent.putExtra(EXPORTED_PROJECT_KEY, exportedProject);
                    exportProjectIntent.putExtra("exportedProjectMimeType", projectExporter.getMimeType());
                    exportProjectIntent.putExtra("exportedProjectTitle", projectExporter.getDefaultTitle());
                    startActivityForResult(exportProjectIntent, ActionRegistry.EXPORT_ON_EVERNOTE_ACTION);
                    break;
                case EXPORT_ON_EXTERNAL_STORAGE:
                    // Start an activity to handle external storage export
                    exportProjectIntent = new Intent(getActivity(), ExportExternalStorageActivity.class);
                    exportProjectIntent.putExtra(EXPORTED_PROJECT_KEY, exportedProject);
                    exportProjectIntent.putExtra("exportedProjectMimeType", projectExporter.getMimeType());
                    exportProjectIntent.putExtra("exportedProjectTitle", projectExporter.getDefaultTitle());
                    startActivityForResult(exportProjectIntent, ActionRegistry.EXPORT_ON_EXTERNAL_STORAGE_ACTION);
                default:
                    break;
            }
        }

        /**
         * Runs on a worker thread; a RuntimeException from the exporter is logged and turned into
         * null, which onPostExecute reports as an export error.
         */
        @Override
        protected String doInBackground(Long... params) {
            // Get the selected project
            Long id = params[0];
            try {
                return projectExporter.exportProject(id);
            } catch (RuntimeException e) {
                Log.e(TAG_LOG, "ProjectFragment: Error while exporting project. Details: " + e);
                return null;
            }
        }
    }

    /**
     * Shows the shared dialog, deletes on a worker thread, then reports; the Integer result is
     * always null and is not used.
     */
    private class DeleteAsyncTask extends AsyncTask<Long, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Show a progress dialog
            progressDialog.setMessage(getString(R.string.deleting));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Dismissed before the isAdded check, so the dialog closes even when no toast follows.
            progressDialog.dismiss();
            // A fragment replaced while the delete ran, e.g. on rotation, has no activity left
            if (!isAdded()) {
                return;
            }
            // The toast and the analytics hit are sent only while the fragment is still attached
            // to an activity.
            Toast.makeText(getActivity(), getString(R.string.project_deleted)
                    , Toast.LENGTH_SHORT).show();
            // Report event on Analytics
            Analytics.sendHit(getActivity(), "Project", "Delete");
        }

        @Override
        protected Integer doInBackground(Long... params) {
            // Delete selected project from db
            Long id = params[0];
            // Runs off the UI thread; the deleted id comes from onConfirm, which has already ruled
            // out 0.
            projectService.deleteProjectById(id);
            return null;
        }
    }

}
