/*
 * Exposes the projects, sections, requirements and full-text tables through content URIs under one
 * authority. Every public entry point first calls getItemData, which turns the URI into an
 * ItemData naming the table, the optional row id, the base URI, the null-column fallback and the
 * two MIME types; an unmatched URI fails with IllegalArgumentException before the database is
 * touched. Writes run in a transaction on the database from dbHelper, which onCreate must have
 * set. Each write, whether it succeeds or throws, then stamps a modification time in the default
 * shared preferences, and observers are notified when rows changed. Query cursors watch the
 * table's base URI, so they refresh after those notifications.
 */
package eu.evdaro.pocketrequirements.service.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.text.StrBuilder;

public class PocketRequirementsContentProvider extends ContentProvider {

    private static final String TAG_LOG = PocketRequirementsContentProvider.class.getName();
    /**
     * Maps each table path to an Indicators code. The "#" wildcard matches only a numeric segment,
     * so "projects/12" matches the item code while "projects/abc" matches nothing and ends in
     * getItemData's default branch.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Maps each table name to the column that holds its row key. Fulltext maps to "rowid", and the
     * other tables map to the BaseColumns "_id". It is read only when a URI carries an item id, to
     * build the "key=id" clause.
     */
    private static final Map<String, String> idMap;

    static {
        URI_MATCHER.addURI(PocketRequirementsDB.AUTHORITY, PocketRequirementsDB.Project.PATH,
                PocketRequirementsDB.Indicators.PROJECT_DIR_INDICATOR);
        URI_MATCHER.addURI(PocketRequirementsDB.AUTHORITY,
                PocketRequirementsDB.Project.PATH + "/#", PocketRequirementsDB.Indicators.PROJECT_ITEM_INDICATOR);
        URI_MATCHER.addURI(PocketRequirementsDB.AUTHORITY, PocketRequirementsDB.Section.PATH,
                PocketRequirementsDB.Indicators.SECTION_DIR_INDICATOR);
        URI_MATCHER.addURI(PocketRequirementsDB.AUTHORITY, PocketRequirementsDB.Section.PATH + "/#",
                PocketRequirementsDB.Indicators.SECTION_ITEM_INDICATOR);
        URI_MATCHER.addURI(PocketRequirementsDB.AUTHORITY, PocketRequirementsDB.Requirement.PATH,
                PocketRequirementsDB.Indicators.REQUIREMENT_DIR_INDICATOR);
        URI_MATCHER.addURI(PocketRequirementsDB.AUTHORITY, PocketRequirementsDB.Requirement.PATH + "/#",
                PocketRequirementsDB.Indicators.REQUIREMENT_ITEM_INDICATOR);
        URI_MATCHER.addURI(PocketRequirementsDB.AUTHORITY, PocketRequirementsDB.Fulltext.PATH,
                PocketRequirementsDB.Indicators.FULLTEXT_DIR_INDICATOR);
        URI_MATCHER.addURI(PocketRequirementsDB.AUTHORITY, PocketRequirementsDB.Fulltext.PATH + "/#",
                PocketRequirementsDB.Indicators.FULLTEXT_ITEM_INDICATOR);

        // Built as a mutable map and then wrapped, so no later code can change the lookups.
        Map<String, String> map = new HashMap<String, String>();
        map.put(PocketRequirementsDB.Project.TABLE_NAME, PocketRequirementsDB.Project._ID);
        map.put(PocketRequirementsDB.Section.TABLE_NAME, PocketRequirementsDB.Section._ID);
        map.put(PocketRequirementsDB.Requirement.TABLE_NAME, PocketRequirementsDB.Requirement._ID);
        map.put(PocketRequirementsDB.Fulltext.TABLE_NAME, PocketRequirementsDB.Fulltext._ID);
        idMap = Collections.unmodifiableMap(map);
    }

    /**
     * Assigned in onCreate; every query, insert, update and delete opens its database through it.
     */
    private DatabaseOpenHelper dbHelper;

    @Override
    public boolean onCreate() {
        this.dbHelper = new DatabaseOpenHelper(getContext());
        Log.d(TAG_LOG, "PocketRequirementsContentProvider successfully created");
        return true;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        ItemData itemData = getItemData(uri);

        // An item URI such as ".../requirements/7" yields the table's MIME_TYPE_ITEM, and a list
        // URI yields MIME_TYPE_DIR.
        return (itemData.itemId != null ? itemData.mimeTypeItem : itemData.mimeTypeDir);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        ItemData itemData = getItemData(uri);

        Log.d(TAG_LOG, "PocketRequirementsContentProvider: Reading data. Details: " + itemData);

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = null;

        // For a single-row read, the key clause is built from idMap and the digits from the URI.
        // Any caller selection is ANDed inside parentheses so an OR in it cannot reach other rows.
        // For example, "sections/5" with "name=?" gives "_id=5 AND (name=? ) ". The columns
        // argument is null here, so every column comes back, and sortOrder is not applied.
        if (itemData.itemId != null) {
            StrBuilder query = new StrBuilder(idMap.get(itemData.tableName)).append("=").append(itemData.itemId);
            if (selection != null) {
                query.append(" AND (").append(selection).append(" ) ");
            }
            cursor = db.query(itemData.tableName, null, query.toString(), selectionArgs, null,
                    null, null);
        } else if (itemData.tableName.equals(PocketRequirementsDB.Fulltext.TABLE_NAME)) {
            // The full-text list read ignores projection, selection and sortOrder. It returns
            // docid aliased as _id, then rowid, then every column, and selectionArgs is bound to
            // the single MATCH placeholder. For example, "SELECT docid as _id, rowid, * FROM
            // FULLTEXT WHERE FULLTEXT MATCH ?;".
            StrBuilder rawQuery = new StrBuilder();
            rawQuery.append("SELECT ").append(PocketRequirementsDB.Fulltext.DOC_ID_ALIAS).append(", ");
            rawQuery.append(PocketRequirementsDB.Fulltext._ID).append(", * ");
            rawQuery.append("FROM ").append(PocketRequirementsDB.Fulltext.TABLE_NAME);
            rawQuery.append(" WHERE ").append(PocketRequirementsDB.Fulltext.TABLE_NAME).append(" MATCH ?;");
            cursor = db.rawQuery(rawQuery.toString(), selectionArgs);
        } else {
            // A plain list read passes the caller's selection and order through, but with null
            // columns, so all columns are returned.
            cursor = db.query(itemData.tableName, null, selection, selectionArgs, null,
                    null, sortOrder);
        }

        if (cursor != null) {
            // Watches the table's base URI rather than the request URI. Cursor observers include
            // descendants, so a notifyChange on ".../projects/42" also reaches a cursor over
            // ".../projects".
            cursor.setNotificationUri(getContext().getContentResolver(), itemData.contentUri);
            Log.d(TAG_LOG, "PocketRequirementsContentProvider: Data read successfully. Number of records: " + cursor.getCount());
        }
        return cursor;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        ItemData itemData = getItemData(uri);

        // Only list URIs can take an insert, because the row id comes from SQLite.
        if (itemData.itemId != null) {
            Log.e(TAG_LOG, "PocketRequirementsContentProvider: Invalid URI for insert: " + uri);
            throw new IllegalArgumentException(
                    "PocketRequirementsContentProvider: Invalid URI for insert: " + uri);
        }

        Uri inserted = null;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, so this starting value also means "not
        // inserted".
        long rowID = -1;
        db.beginTransaction();

        try {
            // The null-column fallback lets SQLite insert a row even when values is empty, by
            // setting that column to NULL.
            rowID = db.insert(itemData.tableName, itemData.nullColumnHack, values);
            // Only a transaction marked successful is committed by endTransaction; an exception
            // skips this line, so the insert is rolled back.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG_LOG, "PocketRequirementsContentProvider: Error while inserting data. Details: " + ex);
            // The original exception is kept as the cause.
            throw new IllegalStateException(ex);
        } finally {
            db.endTransaction();

            // Runs in finally, so the timestamp changes even when the write rolled back or threw.
            updateDBLastModified();
        }

        // On success the result is the base URI plus the new id, for example ".../projects/42",
        // and that URI is notified. Otherwise the method returns null and no one is notified.
        if (rowID > 0) {
            Log.d(TAG_LOG, "PocketRequirementsContentProvider: Successfully added new record on: "
                    + itemData + ". New ID: " + rowID);
            inserted = ContentUris.withAppendedId(itemData.contentUri, rowID);
            getContext().getContentResolver().notifyChange(inserted, null);
        } else {
            Log.e(TAG_LOG, "PocketRequirementsContentProvider: Error while adding a record on: "
                    + itemData);
        }

        return inserted;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ItemData itemData = getItemData(uri);
        int updated = 0;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            if (itemData.itemId != null) {
                // Composes the key clause and optional selection in the same way as query, so an
                // item URI updates at most that one row.
                StrBuilder query = new StrBuilder(idMap.get(itemData.tableName)).append("=").append(itemData.itemId);
                if (selection != null) {
                    query.append(" AND (").append(selection).append(" ) ");
                }
                updated = db.update(itemData.tableName, values, query.toString(), selectionArgs);
            } else {
                updated = db.update(itemData.tableName, values, selection, selectionArgs);
            }
            // Marking the transaction successful only after update returns means a throw leaves
            // nothing committed.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG_LOG, "PocketRequirementsContentProvider: Error while updating data. Details: " + ex);
            throw new IllegalStateException(ex);
        } finally {
            db.endTransaction();

            updateDBLastModified();
        }
        Log.d(TAG_LOG, "PocketRequirementsContentProvider: Successfully updated data on: "
                + itemData + ". Number of affected records: " + updated);
        // Observers of the request URI are told only when at least one row changed. With zero
        // updated rows, cursors keep their data.
        if (updated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return updated;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        ItemData itemData = getItemData(uri);
        // Left unassigned: both branches of the try assign it or throw, so it is definitely set
        // when used after the finally block.
        int deleted;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            if (itemData.itemId != null) {
                // Same key clause as query and update; for example, "requirements/7" with no
                // selection deletes only where "_id=7".
                StrBuilder query = new StrBuilder(idMap.get(itemData.tableName)).append("=").append(itemData.itemId);
                if (selection != null) {
                    query.append(" AND (").append(selection).append(" ) ");
                }
                deleted = db.delete(itemData.tableName, query.toString(), selectionArgs);
            } else {
                deleted = db.delete(itemData.tableName, selection, selectionArgs);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG_LOG, "PocketRequirementsContentProvider: Error while deleting data. Details: " + ex);
            throw new IllegalStateException(ex);
        } finally {
            db.endTransaction();

            updateDBLastModified();
        }
        Log.d(TAG_LOG, "PocketRequirementsContentProvider: Successfully deleted data on: "
                + itemData + ". Number of deleted records: " + deleted);
        if (deleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return deleted;
    }

    /**
     * Resolves a URI against URI_MATCHER. The item cases take path segment 1, the digits after the
     * table path (["sections","5"] gives "5"). List cases leave itemId null, and every caller uses
     * that null to choose between list and single-row handling.
     */
    private ItemData getItemData(@NonNull Uri uri) {
        ItemData itemData;
        switch (URI_MATCHER.match(uri)) {
            case PocketRequirementsDB.Indicators.PROJECT_DIR_INDICATOR:
                itemData = new ItemData(PocketRequirementsDB.Project.TABLE_NAME, null,
                        PocketRequirementsDB.Project.CONTENT_URI,
                        PocketRequirementsDB.Project.getNullColumnHack(),
                        PocketRequirementsDB.Project.MIME_TYPE_DIR,
                        PocketRequirementsDB.Project.MIME_TYPE_ITEM);
                break;
            case PocketRequirementsDB.Indicators.PROJECT_ITEM_INDICATOR:
                itemData = new ItemData(PocketRequirementsDB.Project.TABLE_NAME, uri.getPathSegments()
                        .get(1), PocketRequirementsDB.Project.CONTENT_URI,
                        PocketRequirementsDB.Project.getNullColumnHack(),
                        PocketRequirementsDB.Project.MIME_TYPE_DIR,
                        PocketRequirementsDB.Project.MIME_TYPE_ITEM);
                break;
            case PocketRequirementsDB.Indicators.SECTION_DIR_INDICATOR:
                itemData = new ItemData(PocketRequirementsDB.Section.TABLE_NAME, null,
                        PocketRequirementsDB.Section.CONTENT_URI,
                        PocketRequirementsDB.Section.getNullColumnHack(),
                        PocketRequirementsDB.Section.MIME_TYPE_DIR,
                        PocketRequirementsDB.Section.MIME_TYPE_ITEM);
                break;
            case PocketRequirementsDB.Indicators.SECTION_ITEM_INDICATOR:
                itemData = new ItemData(PocketRequirementsDB.Section.TABLE_NAME, uri.getPathSegments().get(1),
                        PocketRequirementsDB.Section.CONTENT_URI,
                        PocketRequirementsDB.Section.getNullColumnHack(),
                        PocketRequirementsDB.Section.MIME_TYPE_DIR,
                        PocketRequirementsDB.Section.MIME_TYPE_ITEM);
                break;
            case PocketRequirementsDB.Indicators.REQUIREMENT_DIR_INDICATOR:
                itemData = new ItemData(PocketRequirementsDB.Requirement.TABLE_NAME, null,
                        PocketRequirementsDB.Requirement.CONTENT_URI,
                        PocketRequirementsDB.Requirement.getNullColumnHack(),
                        PocketRequirementsDB.Requirement.MIME_TYPE_DIR,
                        PocketRequirementsDB.Requirement.MIME_TYPE_ITEM);
                break;
            case PocketRequirementsDB.Indicators.REQUIREMENT_ITEM_INDICATOR:
                itemData = new ItemData(PocketRequirementsDB.Requirement.TABLE_NAME, uri
                        .getPathSegments().get(1), PocketRequirementsDB.Requirement.CONTENT_URI,
                        PocketRequirementsDB.Requirement.getNullColumnHack(),
                        PocketRequirementsDB.Requirement.MIME_TYPE_DIR,
                        PocketRequirementsDB.Requirement.MIME_TYPE_ITEM);
                break;
            case PocketRequirementsDB.Indicators.FULLTEXT_DIR_INDICATOR:
                itemData = new ItemData(PocketRequirementsDB.Fulltext.TABLE_NAME, null,
                        PocketRequirementsDB.Fulltext.CONTENT_URI,
                        PocketRequirementsDB.Fulltext.getNullColumnHack(),
                        PocketRequirementsDB.Fulltext.MIME_TYPE_DIR,
                        PocketRequirementsDB.Fulltext.MIME_TYPE_ITEM);
                break;
            case PocketRequirementsDB.Indicators.FULLTEXT_ITEM_INDICATOR:
                itemData = new ItemData(PocketRequirementsDB.Fulltext.TABLE_NAME, uri
                        .getPathSegments().get(1), PocketRequirementsDB.Fulltext.CONTENT_URI,
                        PocketRequirementsDB.Fulltext.getNullColumnHack(),
                        PocketRequirementsDB.Fulltext.MIME_TYPE_DIR,
                        PocketRequirementsDB.Fulltext.MIME_TYPE_ITEM);
                break;
            default:
                // Any URI outside the eight registered patterns ends here, including the bare
                // authority.
                Log.e(TAG_LOG, "PocketRequirementsContentProvider: Unrecognized URI: " + uri);
                throw new IllegalArgumentException(
                        "PocketRequirementsContentProvider: Unrecognized URI: " + uri);
        }
        return itemData;
    }

    /**
     * Records the current time in milliseconds under "db_last_modified". commit writes
     * synchronously, so the calling thread waits for the preference file.
     */
    private void updateDBLastModified() {
        long dateTaken = System.currentTimeMillis();
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("db_last_modified", dateTaken);
        editor.commit();
        Log.d(TAG_LOG, "PocketRequirementsContentProvider: Updated DB timestamp: " + dateTaken);
    }

    /**
     * Immutable description of one resolved URI, built only by getItemData.
     */
    private final class ItemData {

        public final String tableName;
        public final String itemId;
        public final Uri contentUri;
        public final String nullColumnHack;
        public final String mimeTypeDir;
        public final String mimeTypeItem;

        public ItemData(String tableName, String itemId, Uri contentUri, String nullColumnHack,
                        String mimeTypeDir, String mimeTypeItem) {
            super();
            this.tableName = tableName;
            this.itemId = itemId;
            this.contentUri = contentUri;
            this.nullColumnHack = nullColumnHack;
            this.mimeTypeDir = mimeTypeDir;
            this.mimeTypeItem = mimeTypeItem;
        }

        @Override
        public String toString() {
            StrBuilder sb = new StrBuilder();
            sb.append("Table: ").append(this.tableName);
            // Used in log lines, for example "Table: SECTIONS - Item ID: 5" for an item URI, or
            // just "Table: SECTIONS" for a list.
            sb.append((this.itemId != null ? " - Item ID: " + this.itemId : ""));
            return sb.toString();
        }
    }
}
