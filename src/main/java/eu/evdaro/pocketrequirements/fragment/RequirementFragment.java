/*
 * Shows the requirements of the current section as a list fed by a CursorLoader over the
 * requirement content URI, and lets the user filter, open, add, star, rephase and delete them. The
 * hosting activity must implement ProjectHolder, SectionHolder, ConfirmationDialogActivity and
 * UPPhaseDialogActivity, because the code casts getActivity() to each of them. The MoSCoW spinner
 * and the star toggle write the filterCondition and filterImportance fields and then restart
 * loader 0, and onCreateLoader builds its selection from those fields. onLoadFinished hands the
 * resulting cursor to the adapter. Deleting and changing the phase go through dialog fragments
 * that call back onConfirm and changeUPPhase, and the delete itself runs on an AsyncTask.
 */
package eu.evdaro.pocketrequirements.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.NewRequirementActivity;
import eu.evdaro.pocketrequirements.activity.ShowRequirementActivity;
import eu.evdaro.pocketrequirements.activity.support.ActionRegistry;
import eu.evdaro.pocketrequirements.activity.support.ConfirmationDialogActivity;
import eu.evdaro.pocketrequirements.activity.support.ProjectHolder;
import eu.evdaro.pocketrequirements.activity.support.SectionHolder;
import eu.evdaro.pocketrequirements.activity.support.UPPhaseDialogActivity;
import eu.evdaro.pocketrequirements.model.Requirement;
import eu.evdaro.pocketrequirements.service.RequirementService;
import eu.evdaro.pocketrequirements.service.ServiceFactory;
import eu.evdaro.pocketrequirements.service.database.PocketRequirementsDB;
import eu.evdaro.pocketrequirements.util.Analytics;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.text.StrBuilder;

/**
 * Implements the loader callbacks for its own list and both dialog listener interfaces, so the
 * dialogs it opens with setTargetFragment can report back to this instance.
 */
public class RequirementFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, ConfirmationDialogFragment.ConfirmationDialogListener, UPPhaseDialogFragment.UPPhaseChangeListener {

    private static final String TAG_LOG = RequirementFragment.class.getName();
    /**
     * Request tags are placed in the dialog arguments, and onConfirm compares them; only the
     * delete tag leads to any action there.
     */
    private static final String DELETE_CONFIRMATION_REQUEST = "delete_requirement";
    private static final String UP_PHASE_CHANGE_REQUEST = "change_up_phase";
    /**
     * Bundle keys that carry the two filter fields across fragment recreation.
     */
    private static final String FILTER_CONDITION_KEY = "filterConditionKey";
    private static final String FILTER_IMPORTANCE_KEY = "filterImportanceKey";
    private SimpleCursorAdapter mAdapter;
    /**
     * Holds the selected MoSCoW value; null means no MoSCoW filter, which matches spinner position
     * 0.
     */
    private String filterCondition;
    /**
     * When true, onCreateOptionsMenu is unaffected but onCreateLoader restricts the query to
     * starred rows.
     */
    private boolean filterImportance = false;
    private RequirementService requirementService;
    /**
     * One dialog is shared by loading and deleting: onCreateLoader and
     * DeleteAsyncTask.onPreExecute show it, and onLoadFinished and onPostExecute dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Lets the spinner listener ignore its first selection callback, which the spinner delivers
     * without any user choice, so only later selections change filterCondition and restart the
     * loader.
     */
    private boolean firstTime = true;

    public static RequirementFragment newInstance() {
        return new RequirementFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not call onCreateOptionsMenu or
        // onOptionsItemSelected on this fragment.
        setHasOptionsMenu(true);
        requirementService = ServiceFactory.newRequirementServiceInstance(getActivity());
        // Initialize progressDialog
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setOwnerActivity(getActivity());
        progressDialog.setTitle(null);
        progressDialog.setMessage(getString(R.string.generic_loading));
        progressDialog.setIndeterminate(true);
        // Touching outside only closes the dialog; the load or delete behind it keeps running.
        progressDialog.setCanceledOnTouchOutside(true);
        Log.d(TAG_LOG, "RequirementFragment created");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_requirement_list, container, false);
        // The filters are restored here, before the star icon below is picked from
        // filterImportance, so icon and filter agree after recreation.
        if (savedInstanceState != null) {
            filterCondition = savedInstanceState.getString(FILTER_CONDITION_KEY, null);
            filterImportance = savedInstanceState.getBoolean(FILTER_IMPORTANCE_KEY, false);
        }
        // Initialize new requirement button
        ImageButton newRequirementButton = (ImageButton) view.findViewById(R.id.new_requirement_button);
        // A locked project, where getLocked() returns 1, hides the add button and leaves it with
        // no click listener.
        if (((ProjectHolder) getActivity()).getProject().getLocked() == 1) {
            newRequirementButton.setVisibility(View.INVISIBLE);
        } else {
            newRequirementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG_LOG, "RequirementFragment: New requirement request");
                    addNewRequirement();

                }
            });
        }
        // Initialize requirement filter spinner
        Spinner requirementFilterSpinner = (Spinner) view.findViewById(R.id.requirement_list_filter_spinner);
        // Kept because inside the anonymous listeners "this" is the listener, while restartLoader
        // needs the fragment as its callbacks.
        final RequirementFragment fragment = this;
        requirementFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG_LOG, "RequirementFragment: Requirement list filtering request");
                if (firstTime) {
                    Log.d(TAG_LOG, "RequirementFragment: First time: not applying filtering requests");
                    firstTime = false;
                } else {
                    // Position 0 clears the MoSCoW filter; any other position uses the item's text
                    // as the moscow value to match.
                    if (position == 0)
                        filterCondition = null;
                    else
                        filterCondition = parent.getItemAtPosition(position).toString();

                    // Restarting discards the old loader and calls onCreateLoader again, which
                    // reads the updated filter fields.
                    getLoaderManager().restartLoader(0, null, fragment);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Initialize requirement importance filter
        final ImageView importanceView = (ImageView) view.findViewById(R.id.requirement_list_important);
        if (filterImportance) {
            importanceView.setImageDrawable(getResources().getDrawable(R.drawable.ic_starred));
        } else {
            importanceView.setImageDrawable(getResources().getDrawable(R.drawable.ic_not_starred));
        }
        importanceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG_LOG, "ProjectFragment: Requirement list importance filtering request");
                // Flips the field and its icon together, so the image shows the filter that the
                // next load will use.
                if (filterImportance) {
                    ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_not_starred));
                    filterImportance = false;

                } else {
                    ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_starred));
                    filterImportance = true;
                }
                getLoaderManager().restartLoader(0, null, fragment);
            }
        });
        return view;


    }

    @Override
    public void onStart() {
        super.onStart();
        // A new adapter is built on every start and holds no cursor until onLoadFinished swaps one
        // in. The column names must appear in the projection of onCreateLoader, and each one maps
        // by position to the view id in the second array.
        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.requirement_list_item, null,
                // Parameters of the list item
                new String[]{"_id", "requirement_id", "name", "description",
                        "moscow", "creation_date", "up_phase", "starred"},
                // elements of layout
                new int[]{R.id.requirement_list_item_id, R.id.requirement_list_item_sid, R.id.requirement_list_item_name, R.id.requirement_list_item_description, R.id.requirement_list_item_moscow, R.id.requirement_list_item_date,
                        R.id.requirement_list_item_id_icon, R.id.requirement_list_item_starred_icon}, 0);
        // The binder handles every view itself and returns true, so the adapter's default text
        // binding never runs; it reads each column by name instead of using the columnIndex it is
        // given.
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                switch (view.getId()) {
                    case R.id.requirement_list_item_id:
                        ((TextView) view).setText(String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
                        break;
                    case R.id.requirement_list_item_sid:
                        StrBuilder sidBuilder = new StrBuilder();
                        // The displayed id joins the section's id and the requirement number with
                        // a dot; for example, section id 3 and requirement_id 12 give 3.12.
                        sidBuilder.append(((SectionHolder) getActivity()).getSection().getSection_id())
                                .append(".")
                                .append(cursor.getLong(cursor.getColumnIndex("requirement_id")));
                        ((TextView) view).setText(sidBuilder.toString());
                        break;
                    case R.id.requirement_list_item_name:
                        ((TextView) view).setText(String.valueOf(cursor.getString(cursor.getColumnIndex("name"))));
                        break;
                    case R.id.requirement_list_item_description:
                        ((TextView) view).setText(String.valueOf(cursor.getString(cursor.getColumnIndex("description"))));
                        break;
                    case R.id.requirement_list_item_moscow:
                        ((TextView) view).setText(String.valueOf(cursor.getString(cursor.getColumnIndex("moscow"))));
                        break;
                    case R.id.requirement_list_item_date:
                        ((TextView) view).setText(String.valueOf(cursor.getString(cursor.getColumnIndex("creation_date"))));
                        break;
                    case R.id.requirement_list_item_id_icon:
                        // Only the four UP constants set an icon; any other phase value leaves the
                        // view's image unchanged.
                        long upPhase = cursor.getLong(cursor.getColumnIndex("up_phase"));
                        switch ((int) upPhase) {
                            case (int) Requirement.UP_INCEPTION:
                                ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_up_inception));
                                break;
                            case (int) Requirement.UP_ELABORATION:
                                ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_up_elaboration));
                                break;
                            case (int) Requirement.UP_CONSTRUCTION:
                                ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_up_construction));
                                break;
                            case (int) Requirement.UP_TRANSITION:
                                ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_up_transition));
                                break;
                        }
                        break;
                    case R.id.requirement_list_item_starred_icon:
                        // Any value other than Requirement.STARRED shows the empty star.
                        if (cursor.getLong(cursor.getColumnIndex("starred")) == Requirement.STARRED) {
                            ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_starred));

                        } else {
                            ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_not_starred));

                        }
                        break;
                }
                return true;
            }
        });
        setListAdapter(mAdapter);
        // initLoader calls onCreateLoader only when loader 0 does not exist yet; otherwise the
        // existing loader is reused with the filters it was built with.
        getLoaderManager().initLoader(0, null, this);
        // A long press on a row then opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
        Log.d(TAG_LOG, "RequirementFragment started");

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG_LOG, "RequirementFragment stopped");
    }

    @Override
    public void onDestroy() {
        // The dialog's window goes with the activity
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // filterCondition may be null, and a null string restores as no MoSCoW filter.
        outState.putString(FILTER_CONDITION_KEY, filterCondition);
        outState.putBoolean(FILTER_IMPORTANCE_KEY, filterImportance);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Log.d(TAG_LOG, "RequirementFragement: Showing requirement details. Item ID:" + id);
        // id is the row's _id from the cursor, so the full requirement is fetched from the service
        // before it is put in the intent.
        Requirement requirement = requirementService.getRequirementById(id);
        Intent showRequirementIntent = new Intent(getActivity(), ShowRequirementActivity.class);
        showRequirementIntent.putExtra("project", ((ProjectHolder) getActivity()).getProject());
        showRequirementIntent.putExtra("section", ((SectionHolder) getActivity()).getSection());
        showRequirementIntent.putExtra("requirement", requirement);
        showRequirementIntent.putExtra("selectedTab", 0);
        // The request code is matched in onActivityResult to report the outcome of viewing or
        // editing.
        startActivityForResult(showRequirementIntent, ActionRegistry.SHOW_REQUIREMENT_ACTION);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_requirement_list, menu);
        menu.findItem(R.id.menu_search_requirements).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Disabling options menu if project is locked
        if (((ProjectHolder) getActivity()).getProject().getLocked() == 1) {
            menu.findItem(R.id.menu_requirement_list_new).setEnabled(false);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_search_requirements:
                // Hands searching to the activity's search request.
                getActivity().onSearchRequested();
                break;
            case R.id.menu_requirement_list_new:
                addNewRequirement();
                break;
        }
        // Reports every item as handled, including items not matched above.
        return true;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = new MenuInflater(getActivity());
        inflater.inflate(R.menu.menu_requirement_item, menu);
        // Disabling context menu links if project is locked
        if (((ProjectHolder) getActivity()).getProject().getLocked() == 1) {
            // Starring stays enabled on a locked project; only the phase change and delete are
            // disabled.
            menu.findItem(R.id.menu_requirement_item_phase).setEnabled(false);
            menu.findItem(R.id.menu_requirement_item_delete).setEnabled(false);
        }
        // info.id is the _id of the long-pressed row, because the adapter's cursor includes an _id
        // column.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        long itemId = info.id;
        // Willing that only the correct menu option appears
        if (isImportant(itemId)) {
            menu.findItem(R.id.menu_requirement_item_star).setVisible(false);
            menu.findItem(R.id.menu_requirement_item_unstar).setVisible(true);
        } else {
            menu.findItem(R.id.menu_requirement_item_star).setVisible(true);
            menu.findItem(R.id.menu_requirement_item_unstar).setVisible(false);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        long itemId = menuInfo.id;
        switch (id) {
            case R.id.menu_requirement_item_phase:
                showUPPhaseDialogFragment(itemId);
                break;
            case R.id.menu_requirement_item_star:
            // Star and unstar share one path: switchImportance inverts the stored flag, so the
            // outcome depends on the stored value and not on which item was tapped.
            case R.id.menu_requirement_item_unstar:
                switchImportance(itemId);
                break;
            case R.id.menu_requirement_item_delete:
                deleteRequirement(itemId);
                break;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG_LOG, "RequirementFragment: Processing result for request: " + requestCode);
        switch (requestCode) {
            // The request code from addNewRequirement. After a successful create, the MoSCoW
            // filter is cleared and the spinner reset to position 0 so the new requirement is
            // visible, though the importance filter is kept.
            case ActionRegistry.ADD_NEW_REQUIREMENT_ACTION:
                // RESULT_CANCELED is treated as the user backing out and shows nothing; any other
                // code that is not RESULT_OK shows the error toast.
                if (resultCode == Activity.RESULT_OK) {
                    filterCondition = null;
                    Spinner requirementFilterSpinner = (Spinner) getView().findViewById(R.id.requirement_list_filter_spinner);
                    requirementFilterSpinner.setSelection(0);
                    // Ensure filtering is not checked
                    getLoaderManager().restartLoader(0, null, this);
                    Toast.makeText(getActivity(), getString(R.string.new_requirement_created), Toast.LENGTH_SHORT).show();
                } else if (resultCode != Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), getString(R.string.new_requirement_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case ActionRegistry.SHOW_REQUIREMENT_ACTION:
                // Same pattern for the detail screen: OK shows the updated toast, cancel shows
                // nothing, and anything else shows the error toast.
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(getActivity(), getString(R.string.requirement_updated), Toast.LENGTH_SHORT).show();
                } else if (resultCode != Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), getString(R.string.requirement_update_error), Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG_LOG, "RequirementFragment: Creating new loader");
        // The message is reset here because DeleteAsyncTask switches the shared dialog to the
        // deleting text.
        progressDialog.setMessage(getString(R.string.generic_loading));
        progressDialog.show();
        // The selection always contains section_id = ?, optionally preceded by starred = ? AND and
        // followed by AND moscow = ?. For example, with filterImportance true, section id 4 and
        // selected text S, it reads starred = ? AND section_id = ? AND moscow = ?, with the
        // arguments STARRED's value, 4 and S in that order, so the list must grow in the same
        // order as the placeholders.
        StrBuilder whereBuilder = new StrBuilder();
        List<String> whereArgsList = new ArrayList<>();
        if (filterImportance) {
            whereBuilder.append("starred")
                    .append(" = ?");
            whereArgsList.add(String.valueOf(Requirement.STARRED));

        }

        if (filterCondition != null) {
            whereBuilder.append(filterImportance ? " AND " : "")
                    .append("section_id")
                    .append(" = ? AND ")
                    .append("moscow")
                    .append(" = ?");
            // The section's getId() is used for the query, while the list items display
            // getSection_id().
            whereArgsList.add(String.valueOf(((SectionHolder) getActivity()).getSection().getId()));
            whereArgsList.add(filterCondition);
        } else {
            whereBuilder.append(filterImportance ? " AND " : "")
                    .append("section_id")
                    .append(" = ?");
            whereArgsList.add(String.valueOf(((SectionHolder) getActivity()).getSection().getId()));

        }
        return new CursorLoader(getActivity(), PocketRequirementsDB.Requirement.CONTENT_URI,
                new String[]{"_id", "requirement_id", "name", "description",
                        "moscow", "creation_date", "up_phase", "starred"},
                whereBuilder.toString(), whereArgsList.toArray(new String[0]), "requirement_id DESC");

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d(TAG_LOG, "RequirementFragment: Loader has finished");
        progressDialog.dismiss();
        // swapCursor, unlike changeCursor, does not close the old cursor; the loader owns and
        // closes it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG_LOG, "RequirementFragment: Loader has been reset");
        // Called when the loader's cursor is about to be closed, so the adapter must let go of it
        // first.
        mAdapter.swapCursor(null);
    }

     @Override
    public void onConfirm(String request, long itemId) {
        Log.d(TAG_LOG, "RequirementFragment: Confirmation successful. Request: " + request + ". Item ID: " + itemId);
        // Only the delete tag triggers work; any other tag is just logged.
        if (TextUtils.equals(request, DELETE_CONFIRMATION_REQUEST)) {
            // An itemId of 0 starts no delete.
            if (itemId != 0) {
                DeleteAsyncTask deleteAsyncTask = new DeleteAsyncTask();
                deleteAsyncTask.execute(itemId);
            }
        }
    }

    @Override
    public void onDeny(String request, long itemId) {
        Log.d(TAG_LOG, "RequirementFragment: Confirmation denied. Request: " + request);
    }

    @Override
    public void changeUPPhase(long itemId, long upPhase) {
        Log.d(TAG_LOG, "RequirementFragment: Confirmation for UP phase change. Item ID: " + itemId + ". New phase: " + upPhase);

        // The stored phase is read back, and the phase is written, with a toast and an analytics
        // hit, only when the chosen phase differs from it.
        if (upPhase != getUPPhase(itemId)) {
            setUPPhase(itemId, upPhase);
            Toast.makeText(getActivity(), getString(R.string.requirement_up_phase_updated), Toast.LENGTH_SHORT).show();
        } else {
            Log.d(TAG_LOG, "RequirementFragment: No UP phase change occurred");
        }
    }

    private void addNewRequirement() {
        Log.d(TAG_LOG, "RequirementFragment: Showing new requirement page");
        Intent newRequirementIntent = new Intent(getActivity(), NewRequirementActivity.class);
        newRequirementIntent.putExtra("project", ((ProjectHolder) getActivity()).getProject());
        newRequirementIntent.putExtra("section", ((SectionHolder) getActivity()).getSection());
        newRequirementIntent.putExtra("selectedTab", 0);
        // The result arrives in onActivityResult under ADD_NEW_REQUIREMENT_ACTION, which resets
        // the MoSCoW filter on success.
        startActivityForResult(newRequirementIntent, ActionRegistry.ADD_NEW_REQUIREMENT_ACTION);
    }

    private void deleteRequirement(long itemId) {
        Log.d(TAG_LOG, "RequirementFragment: Asking for delete confirmation");
        Bundle bundle = new Bundle();
        bundle.putString("request", DELETE_CONFIRMATION_REQUEST);
        bundle.putLong("item_id", itemId);
        ConfirmationDialogFragment dialogFragment = new ConfirmationDialogFragment();
        // Setting the target fragment is how the dialog reaches this instance to call onConfirm or
        // onDeny.
        dialogFragment.setTargetFragment(RequirementFragment.this, 1);
        dialogFragment.setArguments(bundle);
        ((ConfirmationDialogActivity) getActivity()).showConfirmationDialog(dialogFragment);
    }

    private void showUPPhaseDialogFragment(long itemId) {
        Log.d(TAG_LOG, "RequirementFragment: Showing UP phases box");
        Bundle bundle = new Bundle();
        bundle.putString("request", UP_PHASE_CHANGE_REQUEST);
        bundle.putLong("item_id", itemId);
        // The current phase is read before the dialog opens and sent under item_phase, alongside
        // the item id and request tag.
        bundle.putLong("item_phase", getUPPhase(itemId));
        UPPhaseDialogFragment upPhaseDialogFragment = new UPPhaseDialogFragment();
        upPhaseDialogFragment.setTargetFragment(RequirementFragment.this, 1);
        upPhaseDialogFragment.setArguments(bundle);
        ((UPPhaseDialogActivity) getActivity()).showUPPhaseDialog(upPhaseDialogFragment);
    }

    private long getUPPhase(long itemId) {
        return requirementService.getRequirementUPPhase(itemId);
    }


    private void setUPPhase(long itemId, long upPhase) {
        requirementService.setRequirementUPPhase(itemId, upPhase);
        // Analytics is only reached after the service call returns, so a failing write sends no
        // hit.
        Analytics.sendHit(getActivity(),"Requirement","Update");
    }

    private boolean isImportant(long itemId) {
        return (requirementService.isStarred(itemId));
    }

    private void switchImportance(long itemId) {
        // Reads the stored flag and writes its negation in two separate service calls.
        requirementService.setStarred(itemId, !requirementService.isStarred(itemId));
        Analytics.sendHit(getActivity(),"Requirement","Update");
    }

    /**
     * Deletes one requirement off the main thread while the shared progress dialog is shown. As an
     * inner class it uses the fragment's requirementService and progressDialog directly.
     */
    private class DeleteAsyncTask extends AsyncTask<Long, Integer, Integer> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.deleting));
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // The dialog is dismissed before the isAdded check, so it closes even when the
            // fragment is no longer attached.
            progressDialog.dismiss();
            // A fragment replaced while the delete ran, e.g. on rotation, has no activity left
            if (!isAdded()) {
                return;
            }
            Toast.makeText(getActivity(), getString(R.string.requirement_deleted), Toast.LENGTH_SHORT).show();
            Analytics.sendHit(getActivity(),"Requirement","Delete");
        }

        @Override
        protected Integer doInBackground(Long... params) {
            // Only the first id is deleted; onConfirm passes exactly one.
            requirementService.deleteRequirementById(params[0]);
            // The result is unused; onPostExecute ignores it.
            return null;
        }
    }

}
