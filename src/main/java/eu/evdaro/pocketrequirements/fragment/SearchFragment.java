/*
 * Shows full-text search results for the host activity's query string in a list, and opens the
 * requirement the user picks. When the fragment starts, it binds a cursor adapter and starts
 * loader 0. That loader's CursorLoader queries the full-text URI with each query term turned into
 * a prefix match. The shared progress dialog is shown when the loader is created and dismissed
 * when the results arrive. A tap loads the requirement, its section and its project through the
 * services, then starts the display activity for a result; any result then finishes the host
 * activity, which must implement QueryStringHolder.
 */
package eu.evdaro.pocketrequirements.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.ShowRequirementActivity;
import eu.evdaro.pocketrequirements.activity.support.ActionRegistry;
import eu.evdaro.pocketrequirements.activity.support.QueryStringHolder;
import eu.evdaro.pocketrequirements.model.Project;
import eu.evdaro.pocketrequirements.model.Requirement;
import eu.evdaro.pocketrequirements.model.Section;
import eu.evdaro.pocketrequirements.service.ProjectService;
import eu.evdaro.pocketrequirements.service.RequirementService;
import eu.evdaro.pocketrequirements.service.SectionService;
import eu.evdaro.pocketrequirements.service.ServiceFactory;
import eu.evdaro.pocketrequirements.service.database.PocketRequirementsDB;

import org.apache.commons.lang.text.StrBuilder;

/**
 * A fragment representing a list of Requirements.
 */
public class SearchFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{

	private static final String TAG_LOG = SearchFragment.class.getName();

	/**
	 * Created once in onCreate and reused: shown in onCreateLoader, and dismissed in
	 * onLoadFinished and onDestroy.
	 */
	private ProgressDialog progressDialog;

	private ProjectService projectService;
	private SectionService sectionService;
	private RequirementService requirementService;

	/**
	 * Replaced in every onStart with an adapter that has no cursor; the loader callbacks swap
	 * cursors in and out of it.
	 */
	private SimpleCursorAdapter mAdapter;

	public static SearchFragment newInstance()
	{
		return new SearchFragment();
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation
	 * changes).
	 */
	public SearchFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Fragment specific menu items will be added
		setHasOptionsMenu(true);

		// Prepare services
		this.projectService = ServiceFactory.newProjectServiceInstance(getActivity());
		this.sectionService = ServiceFactory.newSectionServiceInstance(getActivity());
		this.requirementService = ServiceFactory.newRequirementServiceInstance(getActivity());

		// Prepare infobox
		this.progressDialog = new ProgressDialog(getContext());
		this.progressDialog.setOwnerActivity(getActivity());
		this.progressDialog.setTitle(null);
		this.progressDialog.setMessage(getString(R.string.generic_loading));
		this.progressDialog.setIndeterminate(true);
		// A touch outside hides the dialog without stopping the loader; onLoadFinished still calls
		// dismiss when the results come in.
		this.progressDialog.setCanceledOnTouchOutside(true);
		Log.d(TAG_LOG, "SearchFragment created");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_search_list, container, false);
		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Set the adapter (only use cursor adapters)
		this.mAdapter = new SimpleCursorAdapter(this.getActivity(), R.layout.search_list_item, null, new String[] {
																		"_id",
																		"project_name",
																		"section_name",
																		"name",
																		"description" },
						new int[] {
							R.id.search_list_item_docid, R.id.search_list_item_summary,
										R.id.search_list_item_name, R.id.search_list_item_description }, 0);

		// The binder chooses what to show from the view's id, not from the column index it is
		// handed. Returning true for every view stops the adapter's default text binding, and
		// views with no case stay unchanged.
		this.mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
		{

			public boolean setViewValue(View view, Cursor cursor, int columnIndex)
			{

				switch (view.getId())
				{
					case R.id.search_list_item_summary:
						// The summary format receives three arguments in order: project name,
						// section name and row id. The String array is passed as the varargs array
						// itself.
						String summary = getActivity()
										.getString(
														R.string.form_search_result_summary,
														new String[] {
															cursor.getString(cursor
																							.getColumnIndex("project_name")),
															cursor.getString(cursor
																							.getColumnIndex("section_name")),
															String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))) });

						((TextView) view).setText(summary);
						break;

					case R.id.search_list_item_name:
						((TextView) view).setText(cursor.getString(cursor
										.getColumnIndex("name")));
						break;

					case R.id.search_list_item_docid:
						((TextView) view).setText(String.valueOf(cursor.getLong(cursor
										.getColumnIndex("_id"))));
						break;

					case R.id.search_list_item_description:
						((TextView) view).setText(cursor.getString(cursor
										.getColumnIndex("description")));
						break;

					default:
						break;
				}
				return true;
			}
		});
		// initLoader reuses loader 0 if it already exists, so after a restart the last results are
		// delivered to the new adapter instead of being queried again.
		setListAdapter(mAdapter);

		// Prepare the loader
		getLoaderManager().initLoader(0, null, this);
		Log.d(TAG_LOG, "SearchFragment started");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.d(TAG_LOG, "SearchFragment stopped");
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

		Log.d(TAG_LOG, "SearchFragment: Showing requirement. Item ID:" + id);

		// The clicked row id is used as a requirement id, and the code then walks up through its
		// section to its project, because the display activity takes all three as extras.
		Requirement requirement = this.requirementService.getRequirementById(id);

		Section section = this.sectionService.getSectionById(requirement.getSection_id());
		Project project = this.projectService.getProjectById(section.getProject_id());

		// Invoke the show requirement activity
		Intent intent = new Intent(getActivity(), ShowRequirementActivity.class);
		intent.putExtra("project", project);
		intent.putExtra("section", section);
		intent.putExtra("requirement", requirement);
		intent.putExtra("selectedTab", 0);

		// The request code is matched in onActivityResult below.
		startActivityForResult(intent, ActionRegistry.SHOW_REQUIREMENT_ACTION);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
	{
		menuInflater.inflate(R.menu.menu_search_list, menu);
		// The first item of the inflated menu is always placed in the action bar.
		menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id)
		{
			case R.id.menu_search_requirements:
				// Hands the search back to the host activity, which starts a new search request.
				this.getActivity().onSearchRequested();
				break;

			default:
				break;
		}
		// Returns true for every item, including ones with no case, so each selection counts as
		// handled.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Whatever the request or result code, the host activity is finished at the end, so
		// returning from the display activity closes the search screen.
		Log.d(TAG_LOG, "SearchFragment: Processing result for request: " + requestCode);

		// Show update result
		if (requestCode == ActionRegistry.SHOW_REQUIREMENT_ACTION)
		{
			// RESULT_OK shows the updated message, RESULT_CANCELED shows nothing, and any other
			// code shows the error message.
			if (resultCode == Activity.RESULT_OK)
			{
				Toast.makeText(this.getActivity(), this.getString(R.string.requirement_updated), Toast.LENGTH_SHORT)
								.show();
			}
			else if (resultCode != Activity.RESULT_CANCELED)
			{
				Toast.makeText(this.getActivity(), this.getString(R.string.requirement_update_error), Toast.LENGTH_SHORT)
								.show();
			}
		}

		// Close search
		this.getActivity().finish();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Log.d(TAG_LOG, "SearchFragment: Creating a new loader");

		// Create a new CursorLoader with the following query parameters.
		this.progressDialog.show();
		// Projection, selection and sort order are null. The only selection argument is the host's
		// query string after appendWildcard, so "pump valve" becomes "pump* valve*". The cast
		// fails unless the host activity implements QueryStringHolder.
		return new CursorLoader(this.getActivity(),
						PocketRequirementsDB.Fulltext.CONTENT_URI,
						null,
						null,
						new String[] { this.appendWildcard(((QueryStringHolder) this.getActivity()).getQueryString()) },
						null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		Log.d(TAG_LOG, "SearchFragment: Loader has finished");

		// Swap the new cursor in. (The framework will take care of closing the
		// old cursor once we return.)
		mAdapter.swapCursor(data);

		// Dismissed after the swap, closing the dialog that onCreateLoader opened.
		this.progressDialog.dismiss();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		Log.d(TAG_LOG, "SearchFragment: Loader has been reset");

		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		mAdapter.swapCursor(null);
	}

	// Turns every space-separated term into a prefix match
	private String appendWildcard(String query)
	{
		// A null or empty query is returned as it is.
		if (!TextUtils.isEmpty(query))
		{
			StrBuilder builder = new StrBuilder();
			String[] splits = TextUtils.split(query, " ");
			for (String split : splits)
			{
				// Each term gets "*" and a trailing space, so "a b" builds "a* b* ", and trim
				// removes the last space to give "a* b*".
				builder.append(split).append("*").append(" ");
			}
			query = builder.toString().trim();
		}
		return query;
	}

}
