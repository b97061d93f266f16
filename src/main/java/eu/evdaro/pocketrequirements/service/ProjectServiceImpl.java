/*
 * Runs project operations through the activity's ContentResolver, reaching the project, section,
 * requirement and fulltext tables via the content URIs in PocketRequirementsDB. Creating a project
 * also inserts a first section under it. Updating or deleting walks the project's sections, then
 * each section's requirements, to rewrite or remove the fulltext row each requirement points at,
 * and touches the project row only after that. Most reads that find no matching row throw
 * IllegalArgumentException, and the lock flag is kept as 1 or 0 in the "locked" column.
 */
package eu.evdaro.pocketrequirements.service;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.model.AbstractBean;
import eu.evdaro.pocketrequirements.model.FulltextFactory;
import eu.evdaro.pocketrequirements.model.Project;
import eu.evdaro.pocketrequirements.model.Requirement;
import eu.evdaro.pocketrequirements.model.Section;
import eu.evdaro.pocketrequirements.service.database.PocketRequirementsDB;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Consolidated implementation of ProjectService interface
 */
final class ProjectServiceImpl extends AbstractService implements ProjectService {

	/**
	 * Class Logger tag
	 */
	private static final String TAG_LOG = ProjectServiceImpl.class.getName();

	/**
	 * Formatter instance
	 */
	private static final FastDateFormat dateFormat = FastDateFormat.getDateInstance(FastDateFormat.SHORT);

	/**
	 * Constructor method
	 *
	 * @param activity context activity
	 */
	public ProjectServiceImpl(@NonNull Activity activity) {
		super(activity);

		Log.d(TAG_LOG, "ProjectServiceImpl created. Activity: " + activity.getLocalClassName());
	}

	/**
	 * Retrieve a Project by id
	 *
	 * @param projectId Project id
	 * @return the requested Project
	 */
	@Override
	public Project getProjectById(long projectId) {
		// withAppendedId appends the id as a last path segment, so for id 7 the query targets the
		// single row at CONTENT_URI/7; a null projection asks for every column.
		Uri projectUri = ContentUris.withAppendedId(PocketRequirementsDB.Project.CONTENT_URI, projectId);
		Cursor cursor = getContentResolver().query(projectUri, null, null, null, null);

		// A null cursor and an empty result both mean the project is missing; the cursor is closed
		// before throwing so it is not left open.
		if (cursor == null || cursor.getCount() == 0) {
			Log.e(TAG_LOG, "ProjectServiceImpl: Unable to retrieve selected project! URI: " + projectUri);

			if (cursor != null) cursor.close();
			throw new IllegalArgumentException("Unable to retrieve selected project!");
		}

		// A fresh cursor sits before its first row, so moveToFirst must come before fromCursor
		// reads any column.
		cursor.moveToFirst();
		Project project = Project.fromCursor(cursor);
		cursor.close();

		return project;
	}

	/**
	 * Create a new Project
	 *
	 * @param newProject Project to insert
	 */
	@Override
	public void createNewProject(@NonNull Project newProject) {
		// One Date is formatted for both the project and its main section, so both rows get the
		// same short-format creation date.
		Date now = new Date();

		// creates and inserts a new Project
		newProject.setCreation_date(dateFormat.format(now));
		Uri projectUri = getContentResolver().insert(PocketRequirementsDB.Project.CONTENT_URI, newProject.getContentValues());
		// parseId reads the numeric last segment of the returned URI as the new row id, which the
		// main section needs as its project_id.
		long projectId = ContentUris.parseId(projectUri);

		// creates and inserts the main Section
		Section mainSection = Section.newInstance(AbstractBean.EMPTY_ID, projectId, 1L, getActivity().getString(R.string.main_section_name), dateFormat.format(now));
		// The main section takes EMPTY_ID so the insert assigns its row id, progressive number 1
		// as the project's first section, and its name from a string resource.
		Uri sectionUri = getContentResolver().insert(PocketRequirementsDB.Section.CONTENT_URI, mainSection.getContentValues());
		long sectionId = ContentUris.parseId(sectionUri);

		// updates Id before logging
		newProject.setId(projectId);
		// Ids are set on the beans only after both inserts succeed, so the caller's newProject
		// carries its generated id once this method returns.
		mainSection.setId(sectionId);

		Log.d(TAG_LOG, "ProjectServiceImpl: Project successfully created. Details: " + newProject);
		Log.d(TAG_LOG, "ProjectServiceImpl: Main section successfully created. Details: " + mainSection);
	}

	/**
	 * Updates an existing Project
	 *
	 * @param updatedProject Project to update
	 */
	@Override
	public void updateProject(@NonNull Project updatedProject) {
		// retrieves list of related Section nodes
		Cursor cursor = getContentResolver().query(PocketRequirementsDB.Section.CONTENT_URI, new String[]{"_id"}, "project_id = ?", new String[]{String.valueOf(updatedProject.getId())}, null);
		// A project with no sections throws before anything is written; a project made by
		// createNewProject always has its main section.
		if (cursor == null || cursor.getCount() == 0) {
			Log.e(TAG_LOG, "ProjectServiceImpl: Unable to retrieve related requirement fulltext entries");

			throw new IllegalArgumentException("Unable to retrieve related requirement fulltext entries");
		}

		// retrieves sections ids
		while (cursor.moveToNext()) {
			Section related = Section.fromCursor(cursor);
			long relatedSectionId = related.getId();

			Log.d(TAG_LOG, "ProjectServiceImpl: Updating related fulltext entry for Section Id: " + relatedSectionId);

			// searches for the related fulltext entries to update
			Cursor fulltextCursor = getContentResolver().query(PocketRequirementsDB.Requirement.CONTENT_URI, new String[]{"fulltext_id"}, "section_id = ?", new String[]{String.valueOf(relatedSectionId)}, null);
			// Each requirement row in the section contributes only its fulltext_id; the
			// requirement rows themselves are not changed.
			if (fulltextCursor.getCount() > 0) {
				while (fulltextCursor.moveToNext()) {
					Requirement requirement = Requirement.fromCursor(fulltextCursor);
					long fulltextId = requirement.getFulltext_id();

					// creates the URI and updates the related fulltext entry
					Uri relatedUri = ContentUris.withAppendedId(PocketRequirementsDB.Fulltext.CONTENT_URI, fulltextId);

					// The values come from updatedProject alone, so every fulltext row of the
					// project receives the same project-derived content.
					ContentValues values = FulltextFactory.newFulltextInstance(updatedProject);

					// update returns the number of rows changed; one is expected for a single-id
					// URI, and any other count is only logged while the loop goes on.
					if (getContentResolver().update(relatedUri, values, null, null) == 1) {
						Log.d(TAG_LOG, "ProjectServiceImpl: Successfully updated related fulltext entry with Id: " + fulltextId);
					} else {
						Log.d(TAG_LOG, "ProjectServiceImpl: Error while updating related fulltext entry with Id: " + fulltextId);
					}
				}
			} else {
				Log.d(TAG_LOG, "ProjectServiceImpl: No related requirement entries found");
			}

			fulltextCursor.close();
		}

		cursor.close();

		// updating Project
		Uri projectUri = ContentUris.withAppendedId(PocketRequirementsDB.Project.CONTENT_URI, updatedProject.getId());
		// The project row is written last, after all fulltext rows; the returned count is not
		// checked.
		getContentResolver().update(projectUri, updatedProject.getContentValues(), null, null);

		Log.d(TAG_LOG, "ProjectServiceImpl: Project successfully updated. Details: " + updatedProject);
	}

	/**
	 * Deletes a Project
	 *
	 * @param projectId identifier of the Project to remove
	 */
	@Override
	public void deleteProjectById(long projectId) {
		// retrieves list of related Section nodes
		Cursor cursor = getContentResolver().query(PocketRequirementsDB.Section.CONTENT_URI, new String[]{"_id"}, "project_id = ?", new String[]{String.valueOf(projectId)}, null);
		// Deletion also requires at least one section, and it throws before any row is removed.
		if (cursor == null || cursor.getCount() == 0) {
			Log.e(TAG_LOG, "ProjectServiceImpl: Unable to retrieve related requirement fulltext entries");

			throw new IllegalArgumentException("Unable to retrieve related requirement fulltext entries");
		}

		// retrieves sections ids
		while (cursor.moveToNext()) {
			Section related = Section.fromCursor(cursor);
			long relatedSectionId = related.getId();

			Log.d(TAG_LOG, "ProjectServiceImpl: Deleting related fulltext entry for Section Id: " + relatedSectionId);

			// searches for the related fulltext entry to delete
			Cursor fulltextCursor = getContentResolver().query(PocketRequirementsDB.Requirement.CONTENT_URI, new String[]{"fulltext_id"}, "section_id = ?", new String[]{String.valueOf(relatedSectionId)}, null);
			// Here a null fulltext cursor throws, which can happen after fulltext rows of earlier
			// sections were already deleted.
			if (fulltextCursor == null) {
				Log.e(TAG_LOG, "ProjectServiceImpl: Unable to retrieve related requirement fulltext entries");

				throw new IllegalArgumentException("Unable to retrieve related requirement fulltext entries");
			}

			if (fulltextCursor.getCount() > 0) {
				while (fulltextCursor.moveToNext()) {
					Requirement requirement = Requirement.fromCursor(fulltextCursor);
					long fulltextId = requirement.getFulltext_id();

					// creates the URI and removes the related fulltext entry
					Uri relatedUri = ContentUris.withAppendedId(PocketRequirementsDB.Fulltext.CONTENT_URI, fulltextId);

					// Only fulltext rows are deleted inside this loop; requirement rows are read
					// just for their fulltext_id.
					if (getContentResolver().delete(relatedUri, null, null) == 1) {
						Log.d(TAG_LOG, "ProjectServiceImpl: Successfully deleted related fulltext entry with Id: " + fulltextId);
					} else {
						Log.d(TAG_LOG, "ProjectServiceImpl: Error while deleting related fulltext entry with Id: " + fulltextId);
					}
				}
			} else {
				Log.d(TAG_LOG, "ProjectServiceImpl: No related requirement entries found");
			}

			fulltextCursor.close();
		}

		// The section cursor is closed before the project row itself is deleted by its id.
		cursor.close();

		// creates the URI related to the selected Project
		Uri projectUri = ContentUris.withAppendedId(PocketRequirementsDB.Project.CONTENT_URI, projectId);

		// removes the selected Project
		getContentResolver().delete(projectUri, null, null);

		Log.d(TAG_LOG, "ProjectServiceImpl: Project successfully deleted");
	}

	/**
	 * Gets current project lock status
	 * @param projectId project unique identifier
	 * @return true=locked; false=unlocked
	 */
	@Override
	public boolean getProjectLockStatus(long projectId) {
		Uri uri = ContentUris.withAppendedId(PocketRequirementsDB.Project.CONTENT_URI, projectId);
		Cursor cursor = getContentResolver().query(uri, new String[] {"locked"}, null, null, null);

		// Exactly one row is required; zero rows or several rows both throw.
		if (cursor == null || cursor.getCount() != 1) {
			Log.e(TAG_LOG, "ProjectServiceImpl: Unable to retrieve project lock status");
			if (cursor != null) cursor.close();

			throw new IllegalArgumentException("Unable to retrieve project lock status");
		}

		cursor.moveToFirst();
		// Only the "locked" column was projected, and the Project built from it is used just for
		// getLocked.
		Project project = Project.fromCursor(cursor);
		cursor.close();

		// Only a stored 1 counts as locked; 0 or any other value returns false.
		return (project.getLocked() == 1);
	}

	/**
	 * Updates the current project lock status
	 * @param projectId project unique identifier
	 * @param locked true=lock; false=unlock
	 */
	@Override
	public void setProjectLockStatus(long projectId, boolean locked) {
		ContentValues values = new ContentValues();

		// true is stored as 1 and false as 0, matching the == 1 test in getProjectLockStatus.
		values.put("locked", locked?1L:0L);

		Uri uri = ContentUris.withAppendedId(PocketRequirementsDB.Project.CONTENT_URI, projectId);
		// The count returned by update is not checked, so the log line below is written however
		// many rows changed.
		getContentResolver().update(uri, values, null, null);

		Log.d(TAG_LOG, "ProjectServiceImpl: Project status successfullt set to: " + (locked?"LOCKED":"UNLOCKED"));
	}
}
