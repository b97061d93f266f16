package eu.evdaro.pocketrequirements.service;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.model.FulltextFactory;
import eu.evdaro.pocketrequirements.model.Project;
import eu.evdaro.pocketrequirements.model.Requirement;
import eu.evdaro.pocketrequirements.model.Section;
import eu.evdaro.pocketrequirements.service.database.PocketRequirementsDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Consolidated implementation of RequirementService interface
 */
final class RequirementServiceImpl extends AbstractService implements RequirementService {

	/**
	 * Class Logger tag
	 */
	private static final String TAG_LOG = RequirementServiceImpl.class.getName();

	/**
	 * Formatter instance
	 */
	private static final FastDateFormat dateFormat = FastDateFormat.getDateInstance(FastDateFormat.SHORT);

	/**
	 * Constructor method
	 *
	 * @param activity context activity
	 */
	public RequirementServiceImpl(@NonNull Activity activity) {
		super(activity);

		Log.d(TAG_LOG, "RequirementServiceImpl created. Activity: " + activity.getLocalClassName());
	}

	/**
	 * Gets Requirement details by id
	 *
	 * @param requirementId Requirement unique identifier
	 * @return the selected Requirement node
	 */
	@Override
	public Requirement getRequirementById(long requirementId) {
		Uri uri = ContentUris.withAppendedId(PocketRequirementsDB.Requirement.CONTENT_URI, requirementId);
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);

		if (cursor == null || cursor.getCount() == 0) {
			Log.e(TAG_LOG, "RequirementServiceImpl: Unable to retrieve requirement. Id: " + requirementId);
			if (cursor != null) cursor.close();

			throw new IllegalArgumentException("Unable to retrieve requirement. Id: " + requirementId);
		}

		cursor.moveToFirst();
		Requirement requirement = Requirement.fromCursor(cursor);
		cursor.close();

		return requirement;
	}

	/**
	 * Retrieves a list of Requirement nodes related to a Section
	 *
	 * @param sectionId linked Section unique identifier
	 * @return a list of Requirement nodes
	 */
	@Override
	public List<Requirement> getRequirementList(long sectionId) {
		final String[] whereArgs = {String.valueOf(sectionId)};

		// retrieves requirements related to the selected section
		Cursor cursor = getContentResolver().query(PocketRequirementsDB.Requirement.CONTENT_URI, null, "section_id = ?", whereArgs, "requirement_id ASC");
		if (cursor == null) {
			Log.e(TAG_LOG, "RequirementServiceImpl: Error while retrieving requirement list");

			// A null cursor is a hard failure here, while an empty section yields an empty list.
			throw new IllegalStateException("Error while retrieving requirement list");
		}

		List<Requirement> requirements = new ArrayList<>();

		Log.d(TAG_LOG, "RequirementServiceImpl: Populating requirement list");
		while (cursor.moveToNext()) {
			Requirement requirement = Requirement.fromCursor(cursor);
			requirements.add(requirement);
		}
		cursor.close();

		// The list is read-only, so callers must copy it before changing it.
		return Collections.unmodifiableList(requirements);
	}

	/**
	 * Generates a new Requirement id, progressive per Section
	 *
	 * @param sectionId linked Section
	 * @return new Requirement progressive id
	 */
	@Override
	public long generateNewRequirementId(long sectionId) {
		final String[] modelProjection = {"requirement_id"};

		// retrieves requirements related to the selected section
		Cursor cursor = getContentResolver().query(PocketRequirementsDB.Requirement.CONTENT_URI, null, "section_id = ?", new String[]{String.valueOf(sectionId)}, "requirement_id DESC");

		long newId;
		if (cursor == null || cursor.getCount() == 0) {
			// A section with no requirements, or a failed query, starts numbering at 1.
			newId = 1L;
		} else {
			cursor.moveToFirst();

			newId = cursor.getLong(cursor.getColumnIndex(modelProjection[0])) + 1;
		}
		if (cursor != null) {
			cursor.close();
		}

		Log.d(TAG_LOG, "RequirementServiceImpl: New Requirement Id: " + newId);

		return newId;
	}

	/**
	 * Creates a new Requirement node
	 *
	 * @param newRequirement requirement to add
	 * @param project linked Project
	 * @param section linked Section
	 */
	@Override
	public void createNewRequirement(@NonNull Requirement newRequirement, @NonNull Project project, @NonNull Section section) {
		Date now = new Date();

		// sets requirement creation date
		newRequirement.setCreation_date(dateFormat.format(now));

		if (TextUtils.isEmpty(newRequirement.getFurps_plus_type())) {
			// Defaults to the first entry of the resource array when no type was chosen.
			newRequirement.setFurps_plus_type(getActivity().getResources().getStringArray(R.array.form_add_new_requirement_furpsplus)[0]);
		}

		if (TextUtils.isEmpty(newRequirement.getMoscow())) {
			newRequirement.setMoscow(getActivity().getResources().getStringArray(R.array.form_add_new_requirement_moscow)[0]);
		}

		// inserts the requirement entry
		Uri uri = getContentResolver().insert(PocketRequirementsDB.Requirement.CONTENT_URI, newRequirement.getContentValues());
		// The row id from the insert URI is distinct from the per-section requirement number.
		long rowId = ContentUris.parseId(uri);
		// logs post-creation details
		newRequirement.setId(rowId);
		Log.d(TAG_LOG, "RequirementServiceImpl: New requirement successfully created. Details: " + newRequirement);

		// creates and inserts the linked fulltext entry
		ContentValues fulltextValues = FulltextFactory.newFulltextInstance(project, section, newRequirement);
		// The fulltext entry is created after the requirement so it can include the requirement's
		// new row id.
		Uri fulltextUri = getContentResolver().insert(PocketRequirementsDB.Fulltext.CONTENT_URI, fulltextValues);
		long fulltextId = ContentUris.parseId(fulltextUri);
		Log.d(TAG_LOG, "RequirementServiceImpl: New fulltext entry created. Id: " + fulltextId);

		// links the fulltext record to the previously created requirement
		newRequirement.setFulltext_id(fulltextId);

		// stores the fulltext id in the requirement record
		ContentValues values = new ContentValues();
		values.put("fulltext_id", fulltextId);

		// The update goes through the insert URI, which already points at the new row.
		if (getContentResolver().update(uri, values, null, null) == 1) {
			Log.d(TAG_LOG, "RequirementServiceImpl: New requirement entry successfully linked to fulltext record");
		} else {
			Log.e(TAG_LOG, "RequirementServiceImpl: Error while linking new requirement to fulltext record");
		}
	}

	/**
	 * Updates a Requirement node
	 *
	 * @param updatedRequirement Requirement to update
	 * @param project Linked Project
	 * @param section linked Section
	 */
	@Override
	public void updateRequirement(@NonNull Requirement updatedRequirement, @NonNull Project project, @NonNull Section section) {
		// updates the selected requirement entry
		Uri uri = ContentUris.withAppendedId(PocketRequirementsDB.Requirement.CONTENT_URI, updatedRequirement.getId());
		getContentResolver().update(uri, updatedRequirement.getContentValues(), null, null);
		Log.d(TAG_LOG, "RequirementServiceImpl: Requirement successfully updated. Details: " + updatedRequirement);

		// updates the linked fulltext entry
		Uri fulltextUri = ContentUris.withAppendedId(PocketRequirementsDB.Fulltext.CONTENT_URI, updatedRequirement.getFulltext_id());
		ContentValues values = FulltextFactory.newFulltextInstance(project, section, updatedRequirement);
		if (getContentResolver().update(fulltextUri, values, null, null) == 1) {
			Log.d(TAG_LOG, "RequirementServiceImpl: Linked fulltext entry successfully updated. Id: " + updatedRequirement.getFulltext_id());
		} else {
			Log.e(TAG_LOG, "RequirementServiceImpl: Error while updating linked fulltext entry");
		}
	}

	/**
	 * Deletes a Requirement node link to a Section
	 *
	 * @param requirementId requirement to delete
	 */
	@Override
	public void deleteRequirementById(long requirementId) {
		// retrieves the selected requirement
		Uri currentRequirementUri = ContentUris.withAppendedId(PocketRequirementsDB.Requirement.CONTENT_URI, requirementId);
		// The section, number and fulltext id are read before deleting, because all three are
		// needed after the row is gone.
		Cursor currentRequirementCursor = getContentResolver().query(currentRequirementUri, new String[]{"section_id", "requirement_id", "fulltext_id"}, null, null, null);
		if (currentRequirementCursor == null || currentRequirementCursor.getCount() == 0) {
			Log.e(TAG_LOG, "RequirementServiceImpl: Unable to retrieve requirement with Id: " + requirementId);
			if (currentRequirementCursor != null) currentRequirementCursor.close();

			throw new IllegalArgumentException("Unable to retrieve requirement with Id:" + requirementId);
		}

		currentRequirementCursor.moveToFirst();
		Requirement currentRequirement = Requirement.fromCursor(currentRequirementCursor);
		currentRequirementCursor.close();

		// retrieves the linked fulltext entry
		long fulltext_id = currentRequirement.getFulltext_id();
		Log.d(TAG_LOG, "RequirementSection: Linked fulltext entry id: " + fulltext_id);

		// retrieves the last requirement in the list related to the same section
		Cursor lastRequirementCursor = getContentResolver().query(PocketRequirementsDB.Requirement.CONTENT_URI, new String[]{"requirement_id"}, "section_id = ?", new String[]{String.valueOf(currentRequirement.getSection_id())}, "requirement_id DESC");
		if (lastRequirementCursor == null || lastRequirementCursor.getCount() == 0) {
			Log.e(TAG_LOG, "RequirementFragment: Unable to retrieve last requirement");

			throw new IllegalArgumentException("Unable to retrieve last requirement");
		}

		lastRequirementCursor.moveToFirst();
		Requirement lastRequirement = Requirement.fromCursor(lastRequirementCursor);
		lastRequirementCursor.close();

		// Removing the highest number leaves no gap, so no renumbering is needed.
		if (currentRequirement.getRequirement_id() == lastRequirement.getRequirement_id()) {
			Log.d(TAG_LOG, "RequirementServiceImpl: Selected requirement is the last one");

			// removes the requested requirement
			getContentResolver().delete(currentRequirementUri, null, null);
		} else {
			Log.d(TAG_LOG, "RequirementServiceImpl: Selected requirement is NOT the last one");

			final long currentSectionId = currentRequirement.getSection_id();
			final long currentRequirementId = currentRequirement.getRequirement_id();
			final long lastRequirementId = lastRequirement.getRequirement_id();

			// deletes the requested requirement
			getContentResolver().delete(currentRequirementUri, null, null);

			// shifts down by one the ids of the following requirements
			for (long newId = currentRequirementId + 1; newId <= lastRequirementId; newId ++) {
				ContentValues values = new ContentValues();
				values.put("requirement_id", (newId - 1));

				getContentResolver().update(PocketRequirementsDB.Requirement.CONTENT_URI, values, "requirement_id = ? AND section_id = ?", new String[]{String.valueOf(newId), String.valueOf(currentSectionId)});
			}
		}

		Log.d(TAG_LOG, "RequirementServiceImpl: Requirement successfully deleted");

		Uri fulltextUri = ContentUris.withAppendedId(PocketRequirementsDB.Fulltext.CONTENT_URI, fulltext_id);

		// The fulltext entry is removed last, using the id saved before the requirement row was
		// deleted.
		if (getContentResolver().delete(fulltextUri, null, null) == 1) {
			Log.d(TAG_LOG, "RequirementServiceImpl: Fulltext linked entry successfully deleted");
		} else {
			Log.e(TAG_LOG, "RequirementServiceImpl: Error while deleting linked fulltext entry");
		}
	}

	/**
	 * Retrieves the current UP phase of a requirement
	 * @param requirementId Requirement unique identifier
	 * @return UP phase id
	 */
	@Override
	public long getRequirementUPPhase(long requirementId) {
		Uri uri = ContentUris.withAppendedId(PocketRequirementsDB.Requirement.CONTENT_URI, requirementId);
		Cursor cursor = getContentResolver().query(uri, new String[] {"up_phase"}, null, null, null);

		// Exactly one matching row is required, or the call throws.
		if (cursor == null || cursor.getCount() != 1) {
			Log.e(TAG_LOG, "RequirementServiceImpl: Unable to retrieve requirement UP phase");
			if (cursor != null) cursor.close();

			throw new IllegalArgumentException("Unable to retrieve requirement UP phase");
		}

		cursor.moveToFirst();
		Requirement requirement = Requirement.fromCursor(cursor);
		cursor.close();

		return requirement.getUp_phase();
	}

	/**
	 * Updates the UP phase of a Requirement
	 * @param requirementId Requirement unique identifier
	 * @param upPhase UP phase to set
	 */
	@Override
	public void setRequirementUPPhase(long requirementId, long upPhase) {
		ContentValues values = new ContentValues();

		values.put("up_phase", upPhase);

		Uri uri = ContentUris.withAppendedId(PocketRequirementsDB.Requirement.CONTENT_URI, requirementId);
		getContentResolver().update(uri, values, null, null);

		Log.d(TAG_LOG, "RequirementServiceImpl: UP phase updated for requirement Id: " + requirementId +". New phase: " + upPhase);
	}

	/**
	 * Gets the importance flag for a specific requirement
	 * @param requirementId requirement unique identifier
	 * @return true if important, false otherwise
	 */
	@Override
	public boolean isStarred(long requirementId) {
		Uri uri = ContentUris.withAppendedId(PocketRequirementsDB.Requirement.CONTENT_URI, requirementId);
		Cursor cursor = getContentResolver().query(uri, new String[] {"starred"}, null, null, null);

		if (cursor == null || cursor.getCount() != 1) {
			Log.e(TAG_LOG, "RequirementServiceImpl: Unable to retrieve requirement importance flag");
			if (cursor != null) cursor.close();

			throw new IllegalArgumentException("Unable to retrieve requirement importance flag");
		}

		cursor.moveToFirst();
		Requirement requirement = Requirement.fromCursor(cursor);
		cursor.close();

		// Any stored value other than 1 counts as not starred.
		return (requirement.getStarred() == Requirement.STARRED);
	}

	/**
	 * Flag a specific requirement as important or non-important
	 * @param requirementId requirement unique identifier
	 * @param flag true if important, false otherwise
	 */
	@Override
	public void setStarred(long requirementId, boolean flag) {
		ContentValues values = new ContentValues();

		values.put("starred", flag ? Requirement.STARRED : Requirement.NOT_STARRED);

		Uri uri = ContentUris.withAppendedId(PocketRequirementsDB.Requirement.CONTENT_URI, requirementId);
		getContentResolver().update(uri, values, null, null);

		Log.d(TAG_LOG, "RequirementServiceImpl: Importance flag updated for requirement Id: " + requirementId + ". Important: " + flag);
	}
}
