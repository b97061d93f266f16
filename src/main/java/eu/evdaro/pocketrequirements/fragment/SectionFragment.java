/*
 * Lists the sections of the host activity's project and lets the user open, add, update or delete
 * them. Loader 0 queries the section URI for rows carrying the current project's id. The progress
 * dialog shown there is dismissed when the rows arrive, and the options menu is then rebuilt.
 * Adding and updating happen in other activities started for a result, and onActivityResult
 * reports the outcome by toast. Deletion goes through a confirmation dialog fragment whose
 * onConfirm callback starts a background task that deletes the section by id. The host must
 * implement ProjectHolder and ConfirmationDialogActivity, and a project whose locked flag is 1
 * gets no add, update or delete actions.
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
import android.widget.ListView;
import android.widget.Toast;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.NewSectionActivity;
import eu.evdaro.pocketrequirements.activity.RequirementListActivity;
import eu.evdaro.pocketrequirements.activity.UpdateSectionActivity;
import eu.evdaro.pocketrequirements.activity.support.ActionRegistry;
import eu.evdaro.pocketrequirements.activity.support.ConfirmationDialogActivity;
import eu.evdaro.pocketrequirements.activity.support.ProjectHolder;
import eu.evdaro.pocketrequirements.model.Section;
import eu.evdaro.pocketrequirements.service.SectionService;
import eu.evdaro.pocketrequirements.service.ServiceFactory;
import eu.evdaro.pocketrequirements.service.database.PocketRequirementsDB;
import eu.evdaro.pocketrequirements.util.Analytics;

/**
 * A fragment representing a list of Sections.
 */
public class SectionFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
				ConfirmationDialogFragment.ConfirmationDialogListener
{

	private static final String TAG_LOG = SectionFragment.class.getName();

	/**
	 * Tag placed in the confirmation dialog's arguments and compared in onConfirm to recognise a
	 * delete request.
	 */
	private static final String DELETE_CONFIRMATION_REQUEST = "delete_section";

	private SectionService sectionService;

	/**
	 * Shared by the loader and by DeleteAsyncTask, which changes its message; onCreateLoader
	 * therefore sets the loading message again before each show.
	 */
	private ProgressDialog progressDialog;

	private SimpleCursorAdapter mAdapter;

	public static SectionFragment newInstance()
	{
		return new SectionFragment();
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation
	 * changes).
	 */
	public SectionFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Fragment specific menu items will be added
		setHasOptionsMenu(true);

		this.sectionService = ServiceFactory.newSectionServiceInstance(getActivity());

		// Prepare infobox
		this.progressDialog = new ProgressDialog(getContext());
		this.progressDialog.setOwnerActivity(getActivity());
		this.progressDialog.setTitle(null);
		this.progressDialog.setMessage(getString(R.string.generic_loading));
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.setCanceledOnTouchOutside(true);

		Log.d(TAG_LOG, "SectionFragment created");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_section_list, container, false);

		ImageButton newSectionButton = (ImageButton) view.findViewById(R.id.new_section_button);

		// A locked value of 1 hides the add button and leaves it with no click listener; any other
		// value wires it to addNewSection.
		if (((ProjectHolder) this.getActivity()).getProject().getLocked() == 1)
		{
			newSectionButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			newSectionButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View view)
				{
					Log.d(TAG_LOG, "SectionFragment: New section request");
					addNewSection();
				}
			});
		}

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Set the adapter (only use cursor adapters)
		mAdapter = new SimpleCursorAdapter(this.getActivity(), R.layout.section_list_item, null, new String[] {
																		"_id",
																		"section_id",
																		"name",
																		"creation_date" },
						new int[] { R.id.section_list_item_id, R.id.section_list_item_sid, R.id.section_list_item_name,
										R.id.section_list_item_date }, 0);

		// The four columns map one to one onto the four views of the list item, and they match the
		// projection requested in onCreateLoader.
		setListAdapter(mAdapter);

		// Prepare the loader
		getLoaderManager().initLoader(0, null, this);

		// Long presses on rows open the context menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
		Log.d(TAG_LOG, "SectionFragment started");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.d(TAG_LOG, "SectionFragment stopped");
	}

	@Override
	public void onDestroy()
	{
		// The dialog's window goes with the activity
		this.progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		Log.d(TAG_LOG, "SectionFragement: Showing section requirements. Item ID:" + id);

		// The clicked row id is the section's _id. It is used to load the full Section, which is
		// passed together with the host's project to the requirement list activity.
		Section section = this.sectionService.getSectionById(id);

		// Invoke the requirement list activity
		Intent requirementListIntent = new Intent(getActivity(), RequirementListActivity.class);

		requirementListIntent.putExtra("project_key", ((ProjectHolder) this.getActivity())
						.getProject());
		requirementListIntent.putExtra("section_key", section);

		startActivity(requirementListIntent);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
	{
		menuInflater.inflate(R.menu.menu_section_list, menu);
		// The search item is always placed in the action bar. For a locked project the new-section
		// item stays visible but disabled.
		menu.findItem(R.id.menu_search_requirements).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (((ProjectHolder) this.getActivity()).getProject().getLocked() == 1)
		{
			menu.findItem(R.id.menu_section_list_new).setEnabled(false);
		}
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id)
		{
			case R.id.menu_section_list_new:
				this.addNewSection();
				break;

			case R.id.menu_search_requirements:
				this.getActivity().onSearchRequested();
				break;

			default:
				break;
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{

		MenuInflater menuInflater = new MenuInflater(this.getActivity());
		// The menu is inflated again on each long press, so the checks below see the current row
		// count and the current project lock.
		menuInflater.inflate(R.menu.menu_section_item, menu);

		// Disable deletion for the single section, yet
		if (mAdapter.getCount() == 1)
		{
			menu.findItem(R.id.menu_section_item_delete).setEnabled(false);
		}

		// Disable access for locked projects
		if (((ProjectHolder) this.getActivity()).getProject().getLocked() == 1)
		{
			menu.findItem(R.id.menu_section_item_update).setEnabled(false);
			menu.findItem(R.id.menu_section_item_delete).setEnabled(false);
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// info.id is the pressed row's _id from the cursor adapter, which is the section's id.
		long section_id = info.id;

		switch (id)
		{

			case R.id.menu_section_item_update:
				this.updateSection(section_id);
				break;

			case R.id.menu_section_item_delete:
				this.deleteSection(section_id);
				break;

			default:
				break;
		}
		// Returns true for every item, so each selection counts as handled.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG_LOG, "SectionFragment: Processing result for request: " + requestCode);

		// Request codes other than the two below are ignored.
		switch (requestCode)
		{

		// New section created
			case ActionRegistry.ADD_NEW_SECTION_ACTION:
				// Only RESULT_OK reports success; RESULT_CANCELED is silent, and any other code
				// reports the error text.
				if (resultCode == Activity.RESULT_OK)
				{
					Toast.makeText(this.getActivity(), this.getString(R.string.new_section_created), Toast.LENGTH_SHORT)
									.show();
				}
				else if (resultCode != Activity.RESULT_CANCELED)
				{
					Toast.makeText(this.getActivity(), this.getString(R.string.new_section_error), Toast.LENGTH_SHORT)
									.show();
				}
				break;

			// Section updated
			case ActionRegistry.UPDATE_SECTION_ACTION:
				// Same reporting rule as for a new section: OK succeeds, CANCELED is silent, and
				// anything else is an error.
				if (resultCode == Activity.RESULT_OK)
				{
					Toast.makeText(this.getActivity(), this.getString(R.string.section_updated), Toast.LENGTH_SHORT)
									.show();
				}
				else if (resultCode != Activity.RESULT_CANCELED)
				{
					Toast.makeText(this.getActivity(), this.getString(R.string.section_update_error), Toast.LENGTH_SHORT)
									.show();
				}
				break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Selects the four listed columns of the sections whose project_id equals the host
		// project's id, oldest _id first; these columns feed the adapter set up in onStart.
		Log.d(TAG_LOG, "SectionFragment: Creating new loader");

		// DeleteAsyncTask leaves the deleting message on the shared dialog, so the loading text is
		// restored before the dialog is shown.
		this.progressDialog.setMessage(getString(R.string.generic_loading));
		this.progressDialog.show();

		// Create a new CursorLoader with the following query parameters.
		return new CursorLoader(this.getActivity(), PocketRequirementsDB.Section.CONTENT_URI, new String[] {
				"_id",
				"section_id",
				"name",
				"creation_date" }, "project_id = ?",
						new String[] { String.valueOf(((ProjectHolder) this.getActivity()).getProject().getId()) },
						"_id ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// Once the dialog is closed and the cursor swapped, invalidating the options menu makes
		// onCreateOptionsMenu run again against the loaded data.
		Log.d(TAG_LOG, "SectionFragment: Loader has finished");

		this.progressDialog.dismiss();

		// Swap the new cursor in. (The framework will take care of closing the
		// old cursor once we return.)
		mAdapter.swapCursor(data);

		// Refresh the options menu
		this.getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		Log.d(TAG_LOG, "SectionFragment: Loader has been reset");

		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		mAdapter.swapCursor(null);

	}

	@Override
	public void onConfirm(String request, long id)
	{
		Log.d(TAG_LOG, "SectionFragment: Confirmation successful. Request: " + request + ". Item ID: " + id);
		// Acts only on the delete tag with a non-zero id; any other request, or an id of 0, is
		// logged and nothing else happens.
		if (TextUtils.equals(request, SectionFragment.DELETE_CONFIRMATION_REQUEST) && id != 0)
		{
			SectionFragment.DeleteAsyncTask deleteAsyncTask = new DeleteAsyncTask();
			// A new task is created for each confirmation, because an AsyncTask instance can run
			// only once.
			deleteAsyncTask.execute(id);

		}
	}

	@Override
	public void onDeny(String request, long id)
	{
		// A denial only logs; nothing is deleted.
		Log.d(TAG_LOG, "SectionFragment: Confirmation denied. Request: " + request);
	}

	private void addNewSection()
	{
		Log.d(TAG_LOG, "ProjectFragment: Showing new section page");

		Intent newSectionIntent = new Intent(getActivity(), NewSectionActivity.class);
		// The new section activity receives the host's project under "project" and reports back
		// with ADD_NEW_SECTION_ACTION.
		newSectionIntent.putExtra("project", ((ProjectHolder) this.getActivity()).getProject());

		startActivityForResult(newSectionIntent, ActionRegistry.ADD_NEW_SECTION_ACTION);
	}

	private void updateSection(long id)
	{
		Log.d(TAG_LOG, "SectionFragment: Showing update box for ID: " + id);

		Section section = this.sectionService.getSectionById(id);

		// Invoke the update section activity
		Intent updateSectionIntent = new Intent(getActivity(), UpdateSectionActivity.class);

		// Passes the host activity's class name as originator_id, along with the freshly loaded
		// section and the host's project.
		updateSectionIntent.putExtra("originator_id", this.getActivity().getClass().getName());
		updateSectionIntent.putExtra("section", section);
		updateSectionIntent.putExtra("project_key", ((ProjectHolder) this.getActivity())
						.getProject());

		startActivityForResult(updateSectionIntent, ActionRegistry.UPDATE_SECTION_ACTION);
	}

	private void deleteSection(long id)
	{
		Log.d(TAG_LOG, "SectionFragment: Asking for delete confirmation");

		// The request tag and the section id travel in the dialog's arguments, and onConfirm later
		// checks the same tag and id before deleting.
		Bundle bundle = new Bundle();
		bundle.putString("request", SectionFragment.DELETE_CONFIRMATION_REQUEST);
		bundle.putLong("item_id", id);

		ConfirmationDialogFragment dialogFragment = new ConfirmationDialogFragment();
		dialogFragment.setTargetFragment(SectionFragment.this, 1);
		dialogFragment.setArguments(bundle);

		((ConfirmationDialogActivity) this.getActivity())
						.showConfirmationDialog(dialogFragment);
	}

	/**
	 * Runs the delete off the main thread. The section id arrives as the first Long argument, and
	 * the Integer result is always null.
	 */
	private class DeleteAsyncTask extends AsyncTask<Long, Integer, Integer>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Changes the message of the shared dialog, which onCreateLoader later sets back to
			// the loading text.
			SectionFragment.this.progressDialog.setMessage(SectionFragment.this.getString(R.string.deleting));
			SectionFragment.this.progressDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			// Dismissed before the isAdded check, so the dialog closes even when the fragment is
			// no longer attached.
			SectionFragment.this.progressDialog.dismiss();
			// A fragment replaced while the delete ran, e.g. on rotation, has no activity left
			if (!SectionFragment.this.isAdded())
			{
				return;
			}
			Toast.makeText(SectionFragment.this.getActivity(), SectionFragment.this.getString(R.string.section_deleted), Toast.LENGTH_SHORT).show();
			// The analytics hit is sent only when the fragment is still added, after the toast,
			// with category "Section" and action "Delete".
			Analytics.sendHit(SectionFragment.this.getActivity(), "Section", "Delete");
		}

		@Override
		protected Integer doInBackground(Long... ids)
		{

			// Delete sections
			SectionFragment.this.sectionService.deleteSectionById(ids[0]);
			// The null result reaches onPostExecute, which does not use it.
			return null;
		}
	}
}
