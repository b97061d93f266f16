package eu.evdaro.pocketrequirements.service.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import eu.evdaro.pocketrequirements.R;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Creates and migrates the app's SQLite database, currently at schema version 2.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

  private static final String TAG_LOG = DatabaseOpenHelper.class.getName();

  private static final boolean DROP_DATABASE = false;
  private Context context;

  public DatabaseOpenHelper(Context context) {
    // DB_VERSION must match the migrations in onUpgrade; raising it without adding a migration step
    // leaves the schema unchanged.
    super(context, "PocketRequirementsDB", null, PocketRequirementsDB.DB_VERSION);
    this.context = context;
  }

  /**
   * Called when connecting to database to enable FOREIGN KEY constraint
   *
   * @param db Database
   */
  @Override
  public void onConfigure(SQLiteDatabase db) {
    super.onConfigure(db);
    // SQLite leaves foreign keys off by default, so they are enabled on every connection here.
    db.setForeignKeyConstraintsEnabled(true);
  }

  /**
   * Called when database is created by SQLiteOpenHelper.
   *
   * @param db Database
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    Log.d(TAG_LOG, "DatabaseOpenHelper: Creating database: PocketRequirementsDB v2");
    try {
      String creationSchema;
      // All tables and indexes are created in one transaction, so a failure in any step rolls back
      // the whole schema.
      db.beginTransaction();

      // CREATE TABLE PROJECTS
      creationSchema = readSchema(R.raw.schema_projects);
      db.execSQL(creationSchema);
      // Table order follows the raw schema files; later tables may reference earlier ones through
      // foreign keys.
      db.execSQL("CREATE INDEX IF NOT EXISTS UNIQUE_PROJECT_ID ON PROJECTS (_id);");
      db.execSQL("CREATE INDEX IF NOT EXISTS PROJECT_DETAILS ON PROJECTS (name,customer);");
      Log.d(TAG_LOG, "CREATE TABLE PROJECTS executed");
      Log.d(TAG_LOG, "CREATE INDEX UNIQUE_PROJECT_ID executed");
      Log.d(TAG_LOG, "CREATE INDEX PROJECT_DETAILS executed");

      // CREATE TABLE SECTIONS
      creationSchema = readSchema(R.raw.schema_sections);
      db.execSQL(creationSchema);
      db.execSQL("CREATE INDEX IF NOT EXISTS UNIQUE_SECTION_ID ON SECTIONS (_id);");
      db.execSQL("CREATE INDEX IF NOT EXISTS SECTION_DETAILS ON SECTIONS (section_id,name);");
      Log.d(TAG_LOG, "CREATE TABLE SECTIONS executed");
      Log.d(TAG_LOG, "CREATE INDEX UNIQUE_SECTION_ID executed");
      Log.d(TAG_LOG, "CREATE INDEX SECTION_DETAILS executed");

      // CREATE TABLE REQUIREMENTS
      creationSchema = readSchema(R.raw.schema_requirements);
      db.execSQL(creationSchema);
      db.execSQL("CREATE INDEX IF NOT EXISTS UNIQUE_REQUIREMENT_ID ON REQUIREMENTS (_id);");
      db.execSQL("CREATE INDEX IF NOT EXISTS REQUIREMENT_DETAILS ON REQUIREMENTS (requirement_id,name);");
      Log.d(TAG_LOG, "CREATE TABLE REQUIREMENTS executed");
      Log.d(TAG_LOG, "CREATE INDEX UNIQUE_REQUIREMENT_ID executed");
      Log.d(TAG_LOG, "CREATE INDEX REQUIREMENT_DETAILS executed");

      // CREATE VIRTUAL TABLE FULLTEXT
      creationSchema = readSchema(R.raw.schema_fulltext);
      db.execSQL(creationSchema);

      Log.d(TAG_LOG, "CREATE VIRTUAL TABLE FULLTEXT executed");

      db.setTransactionSuccessful();
      Log.d(TAG_LOG, "DatabaseOpenHelper: Database successfully created");
    } catch (Exception e) {
      Log.e(TAG_LOG, "DatabaseOpenHelper: Error while creating database. Details: " + e);
      // Any failure, including a raw resource read error, is rethrown unchecked after the
      // transaction has been ended in finally.
      throw new IllegalArgumentException(e);
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Called when database version is changed.
   *
   * @param db         Database
   * @param oldVersion Old Version
   * @param newVersion New Version
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.d(TAG_LOG, "DatabaseOpenHelper: Database version is different. Updating: v" + oldVersion + " > v" + newVersion);
    // Only the v1 to v2 step is handled; any other version pair does nothing.
    if (oldVersion == 1 && newVersion == 2) {
      try {
        Log.d(TAG_LOG, "DatabaseOpenHelper: Updating from v1 to v2");
        fromV1toV2(db);
      } catch (Exception e) {
        Log.e(TAG_LOG, "DatabaseOpenHelper: Error while updating database. Details: " + e);
        throw new IllegalArgumentException(e);
      } finally {
        // Closes the transaction opened inside fromV1toV2, also when the migration failed.
        db.endTransaction();
      }
    }
  }

  /**
   * Called when database version requires a downgrade.
   *
   * @param db         Database
   * @param oldVersion Old Version
   * @param newVersion New Version
   */
  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Downgrades reuse the upgrade path, which only acts on the exact pair old version 1 and new
    // version 2.
    onUpgrade(db, oldVersion, newVersion);
  }

  /**
   * Reads one schema statement from a raw resource and closes the resource.
   */
  private String readSchema(int resourceId) throws IOException {
    try (InputStream schema = context.getResources().openRawResource(resourceId)) {
      return IOUtils.toString(schema);
    }
  }

  /**
   * Opens a transaction and marks it successful but does not end it; the caller's finally block
   * ends it.
   */
  private void fromV1toV2(SQLiteDatabase db) {

    db.beginTransaction();

    // Add starred column to REQUIREMENTS table
    db.execSQL("ALTER TABLE REQUIREMENTS ADD COLUMN starred integer");
    Log.d(TAG_LOG, "DatabaseOpenHelper: Successfully added column: " + "starred" + " to table: " + "REQUIREMENTS");

    db.setTransactionSuccessful();
  }
}
