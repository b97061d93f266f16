/*
 * Manages the sections of a project through the Android content resolver. Each section has a row
 * id, used in content URIs, and a per-project section_id ordinal. New ordinals are one above the
 * current highest, and deleting a section shifts the later ones down so the numbering stays
 * contiguous. Updating or deleting a section also rewrites or removes the fulltext rows of the
 * requirements that reference that section's row id. createNewSection stores whatever section_id
 * the Section carries, so callers take it from generateNewSectionId first.
 */
package eu.evdaro.pocketrequirements.service;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import eu.evdaro.pocketrequirements.model.FulltextFactory;
import eu.evdaro.pocketrequirements.model.Requirement;
import eu.evdaro.pocketrequirements.model.Section;
import eu.evdaro.pocketrequirements.service.database.PocketRequirementsDB;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

final class SectionServiceImpl extends AbstractService implements SectionService {

  private static final String TAG_LOG = SectionServiceImpl.class.getName();
  /**
   * FastDateFormat is thread-safe, so this single static SHORT-style instance can be shared by
   * every service object; it formats a date only, without the time of day.
   */
  private static final FastDateFormat dateFormat = FastDateFormat.getDateInstance(DateFormat.SHORT);

  public SectionServiceImpl(@NonNull Activity activity) {
    super(activity);
    Log.d(TAG_LOG, "SectionServiceImpl created. Activity: " + activity.getLocalClassName());
  }

  /**
   * Get Section By Id.<br>
   * Throws an IllegalArgumentException when Section cannot be retrieved
   *
   * @param sectionId Section Id
   */
  @Override
  public Section getSectionById(long sectionId) {

    // The URI is keyed by the row id, not by the per-project section_id ordinal that getSection_id
    // returns.
    Uri uri = ContentUris.withAppendedId(PocketRequirementsDB.Section.CONTENT_URI, sectionId);
    Cursor cursor = getContentResolver().query(uri, null, null, null, null);

    // A null cursor and an empty cursor are both treated as a missing section, and the cursor is
    // closed before throwing so it does not leak.
    if (cursor == null || cursor.getCount() == 0) {
      Log.e(TAG_LOG, "SectionServiceImpl: Unable to retrieve section. Id: " + sectionId);
      if (cursor != null) cursor.close();
      throw new IllegalArgumentException("Unable to retrieve section. Id: " + sectionId);
    }

    // A fresh cursor sits before the first row, so it must be moved before reading; only the first
    // row is used.
    cursor.moveToFirst();

    Section section = Section.fromCursor(cursor);

    cursor.close();

    return section;
  }

  /**
   * Get Section list related via project Id.
   * Throws an IllegalStateException if an error occurs
   *
   * @param project_id Project Id ralated to
   * @return Section list
   */
  @NonNull
  @Override
  public List<Section> getSectionList(long project_id) {

    // Sorting ascending by section_id returns the sections in their per-project numbering order.
    Cursor cursor = getContentResolver()
        .query(PocketRequirementsDB.Section.CONTENT_URI, null, "project_id = ?", new String[]{String.valueOf(project_id)},
            "section_id ASC");

    // Only a null cursor is an error; a project with no sections yields an empty list.
    if (cursor == null) {
      Log.e(TAG_LOG, "SectionServiceImpl: Error while retrieving section list");
      throw new IllegalStateException("Error while retrieving section list");
    }

    List<Section> sectionList = new ArrayList<>();

    Log.d(TAG_LOG, "SectionServiceImpl: Populating section list");

    while (cursor.moveToNext()) {
      Section section = Section.fromCursor(cursor);
      sectionList.add(section);
    }

    cursor.close();

    // The returned list cannot be modified, so callers cannot change the service's result in
    // place.
    return Collections.unmodifiableList(sectionList);
  }

  /**
   * Generate a new Section Id.
   *
   * @param project_id Project Id related to
   * @return New Section Id
   */
  @Override
  public long generateNewSectionId(long project_id) {

    long section_id;

    // Sorting descending puts the highest section_id first, so reading one row is enough. For
    // example, with sections 1, 2 and 3 the next id is 4.
    Cursor cursor = getContentResolver()
        .query(PocketRequirementsDB.Section.CONTENT_URI, null, "project_id = ?", new String[]{String.valueOf(project_id)},
            "section_id DESC");

    // With no sections, or when the query returns null, numbering starts at 1.
    if (cursor == null || cursor.getCount() == 0) {
      section_id = 1;
    } else {
      cursor.moveToFirst();
      section_id = cursor.getLong(cursor.getColumnIndex("section_id")) + 1;
    }

    if (cursor != null) {
      cursor.close();
    }

    Log.d(TAG_LOG, "SectionServiceImpl: New Section Id: " + section_id);

    return section_id;
  }

  /**
   * Create a new Section.
   *
   * @param newSection New Section to add
   */
  @Override
  public void createNewSection(@NonNull Section newSection) {

    // This overwrites any creation date already on the object. It must run before getContentValues
    // so the date is part of the inserted values.
    newSection.setCreation_date(dateFormat.format(new Date()));

    // Record the URI of the new record
    Uri newSectionUri = getContentResolver().insert(PocketRequirementsDB.Section.CONTENT_URI, newSection.getContentValues());

    // Writes the new row id back into the caller's object, so later updates and deletes by getId
    // address the inserted row.
    newSection.setId(ContentUris.parseId(newSectionUri));

    Log.d(TAG_LOG, "SectionServiceImpl: Section successfully created. Details: " + newSection);
  }

  /**
   * Update an existing Section and its related fulltext entries.<br>
   * Throws an IllegalArgumentException when related fulltext entries cannot be retrieved
   *
   * @param section Section to update
   */
  @Override
  public void updateSection(@NonNull Section section) {

    // The update's row count is not checked, and the fulltext rows below are refreshed whatever it
    // was.
    Uri sectionUri = ContentUris.withAppendedId(PocketRequirementsDB.Section.CONTENT_URI, section.getId());
    getContentResolver().update(sectionUri, section.getContentValues(), null, null);

    Cursor fulltextEntryCursor = getContentResolver()
        .query(PocketRequirementsDB.Requirement.CONTENT_URI, new String[]{"fulltext_id"},
            "section_id = ?", new String[]{String.valueOf(section.getId())}, null);

    if (fulltextEntryCursor == null) {
      Log.e(TAG_LOG, "SectionServiceImpl: Unable to retrieve related requirement fulltext entries");
      throw new IllegalArgumentException("Unable to retrieve related requirement fulltext entries");
    }

    if (fulltextEntryCursor.getCount() > 0) {
      while (fulltextEntryCursor.moveToNext()) {
        Requirement entry = Requirement.fromCursor(fulltextEntryCursor);
        long rowId = entry.getFulltext_id();
        Uri uri = ContentUris.withAppendedId(PocketRequirementsDB.Fulltext.CONTENT_URI, rowId);
        // Every matching fulltext row gets the same values, built from the updated section.
        ContentValues values = FulltextFactory.newFulltextInstance(section);
        // A count other than 1 is only logged; the loop continues with the next entry.
        int rows = getContentResolver().update(uri, values, null, null);
        if (rows == 1) {
          Log.d(TAG_LOG, "SectionServiceImpl: Successfully updated related fulltext entry with Id: " + rowId);
        } else {
          Log.d(TAG_LOG, "SectionServiceImpl: Error while updating related fulltext entry with Id: " + rowId);
        }
      }
    } else {
      Log.d(TAG_LOG, "SectionServiceImpl: No related requirement entries found");
    }
    fulltextEntryCursor.close();

    Log.d(TAG_LOG, "SectionServiceImpl: Section successfully updated. Details: " + section);
  }

  /**
   * Delete an existing Section by Id.<br>
   * Throws an IllegalArgumentException when Section cannot be retrieved
   *
   * @param sectionId Section Id to delete
   */
  @Override
  public void deleteSectionById(long sectionId) {

    Uri currentSectionUri = ContentUris.withAppendedId(PocketRequirementsDB.Section.CONTENT_URI, sectionId);

    // Retrieve Section data
    Cursor currentCursor = getContentResolver()
        .query(currentSectionUri, new String[]{"project_id", "section_id"}, null, null, null);

    if (currentCursor == null || currentCursor.getCount() == 0) {
      Log.e(TAG_LOG, "SectionServiceImpl: Unable to retrieve section with Id: " + sectionId);
      if (currentCursor != null) currentCursor.close();
      throw new IllegalArgumentException("Unable to retrieve section with Id:" + sectionId);
    }

    currentCursor.moveToFirst();
    Section currentSection = Section.fromCursor(currentCursor);
    currentCursor.close();

    Log.d(TAG_LOG, "SectionServiceImpl: Current section: " + currentSection);

    // Retrieve last Section Id
    Cursor lastCursor = getContentResolver()
        .query(PocketRequirementsDB.Section.CONTENT_URI, new String[]{"section_id"}, "project_id = ?",
            new String[]{String.valueOf(currentSection.getProject_id())}, "section_id DESC");

    // The current section belongs to this project, so in normal use this query returns at least
    // one row.
    if (lastCursor == null || lastCursor.getCount() == 0) {
      Log.e(TAG_LOG, "SectionServiceImpl: Unable to retrieve last section Id");
      throw new IllegalArgumentException("Unable to retrieve last section Id");
    }

    lastCursor.moveToFirst();
    Section lastSection = Section.fromCursor(lastCursor);
    // This is the highest ordinal in the project, the upper bound of the renumbering loop.
    long lastSectionId = lastSection.getSection_id();
    lastCursor.close();

    Log.d(TAG_LOG, "SectionServiceImpl: Last section Id: " + lastSectionId);

    // Delete all related requirement fulltext entries
    Cursor fulltextEntryCursor = getContentResolver()
        .query(PocketRequirementsDB.Requirement.CONTENT_URI, new String[]{"fulltext_id"},
            "section_id = ?", new String[]{String.valueOf(sectionId)}, null);

    // Fulltext rows are removed before the section itself, while the requirements that point to
    // them can still be queried by section.
    if (fulltextEntryCursor == null) {
      Log.e(TAG_LOG, "SectionServiceImpl: Unable to retrieve related requirement fulltext entries");
      throw new IllegalArgumentException("Unable to retrieve related requirement fulltext entries");
    }

    if (fulltextEntryCursor.getCount() > 0) {
      while (fulltextEntryCursor.moveToNext()) {
        Requirement entry = Requirement.fromCursor(fulltextEntryCursor);
        long rowId = entry.getFulltext_id();
        Uri uri = ContentUris.withAppendedId(PocketRequirementsDB.Fulltext.CONTENT_URI, rowId);
        int rows = getContentResolver().delete(uri, null, null);
        if (rows == 1) {
          Log.d(TAG_LOG, "SectionServiceImpl: Successfully deleted related fulltext entry with Id: " + rowId);
        } else {
          Log.d(TAG_LOG, "SectionServiceImpl: Error while deleting related fulltext entry with Id: " + rowId);
        }
      }
    } else {
      Log.d(TAG_LOG, "SectionServiceImpl: No related requirement entries found");
    }
    fulltextEntryCursor.close();

    // When the deleted section is the last one, no later ordinals exist and nothing needs
    // shifting.
    if (currentSection.getSection_id() == lastSectionId) {
      Log.d(TAG_LOG, "SectionServiceImpl: Selected section is the last one");
      // Selected section is the last one
      getContentResolver().delete(currentSectionUri, null, null);
    } else {
      // Selected section is not the last one
      Log.d(TAG_LOG, "SectionServiceImpl: Selected section is NOT the last one");

      long currentProjectId = currentSection.getProject_id();
      // The deleted section's ordinal leaves a gap that the loop below closes.
      long currentSectionId = currentSection.getSection_id();

      // Delete current
      getContentResolver().delete(currentSectionUri, null, null);

      // Move all following Sections to keep section Ids sequence
      for (long i = currentSectionId + 1; i <= lastSectionId; i++) {
        // Each step moves ordinal i to i-1, into the slot that the deletion or the previous step
        // has just emptied. For example, deleting 3 of sections 1 to 5 turns 4 into 3 and then 5
        // into 4.
        ContentValues contentValues = new ContentValues();
        contentValues.put("section_id", i - 1);
        // Filtering on project_id keeps sections of other projects that share the same ordinals
        // untouched.
        getContentResolver()
            .update(PocketRequirementsDB.Section.CONTENT_URI, contentValues, "section_id = ? AND project_id = ?",
                new String[]{String.valueOf(i), String.valueOf(currentProjectId)});
      }
    }
    // Logged whatever the delete and update calls returned, since their counts are not checked.
    Log.d(TAG_LOG, "SectionServiceImpl: Section successfully deleted");
  }
}
