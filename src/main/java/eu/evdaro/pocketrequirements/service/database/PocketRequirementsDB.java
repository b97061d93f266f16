package eu.evdaro.pocketrequirements.service.database;

import android.net.Uri;
import android.provider.BaseColumns;

public final class PocketRequirementsDB {

    public static final String DB_NAME = "PocketRequirementsDB";
    public static final int DB_VERSION = 2;

    /**
     * Every CONTENT_URI is built from this value, and the provider's matcher recognizes only URIs
     * that carry it.
     */
    public static final String AUTHORITY = "eu.evdaro.pocketrequirements";

    /**
     * Private so the class cannot be instantiated; all of its members are static.
     */
    private PocketRequirementsDB() {
    }

    /**
     * Unlike the other tables, it does not implement BaseColumns and defines its own _ID as
     * "rowid", which the provider uses as the key column for item URIs.
     */
    public static class Fulltext {
        public static final String TABLE_NAME = "FULLTEXT";
        public static final String PATH = "fulltext";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

        public static final String ALIASES_ID = "_id";
        public static final String _ID = "rowid";
        public static final String DOC_ID = "docid";
        /**
         * Expands to "docid as _id", so full-text query results carry an _id column as Android
         * cursor adapters expect. In SQLite FTS tables, docid is an alias of rowid.
         */
        public static final String DOC_ID_ALIAS = DOC_ID + " as " + ALIASES_ID;

        /**
         * Reuses the requirement column names, so each copied text column has the same name in
         * both tables.
         */
        public static final String TYPE = PocketRequirementsDB.Requirement.TYPE;
        public static final String NAME = PocketRequirementsDB.Requirement.NAME;
        public static final String DESCRIPTION = PocketRequirementsDB.Requirement.DESCRIPTION;
        public static final String PRECONDITIONS = PocketRequirementsDB.Requirement.PRECONDITIONS;
        public static final String POSTCONDITIONS = PocketRequirementsDB.Requirement.POSTCONDITIONS;
        public static final String SPECIFIC_CONSTRAINTS = PocketRequirementsDB.Requirement.SPECIFIC_CONSTRAINTS;
        public static final String EFFORT_DESCRIPTION = PocketRequirementsDB.Requirement.EFFORT_DESCRIPTION;
        public static final String RISK_DESCRIPTION = PocketRequirementsDB.Requirement.RISK_DESCRIPTION;
        public static final String FURPS_PLUS_TYPE = PocketRequirementsDB.Requirement.FURPS_PLUS_TYPE;
        public static final String MOSCOW = PocketRequirementsDB.Requirement.MOSCOW;

        /**
         * Project, Section and Requirement all use "name", and Project and Requirement both use
         * "description"; these prefixed names keep the project and section text distinct within
         * the one full-text table.
         */
        public static final String PROJECT_NAME = "project_name";
        public static final String PROJECT_DESCRIPTION = "project_description";
        public static final String PROJECT_CUSTOMER = "project_customer";
        public static final String SECTION_NAME = "section_name";

        public static final String MIME_TYPE_DIR = "vnd.android.cursor.dir/vnd.fulltext";
        public static final String MIME_TYPE_ITEM = "vnd.android.cursor.item/vnd.fulltext";

        /**
         * Returns "specific_constraints", the column set to NULL when an insert arrives with no
         * values.
         */
        public static String getNullColumnHack() {
            return SPECIFIC_CONSTRAINTS;
        }
    }

    /**
     * Implements BaseColumns, so its _ID is "_id", the key the provider matches against item URIs.
     */
    public static class Requirement implements BaseColumns {
        public static final String TABLE_NAME = "REQUIREMENTS";
        public static final String PATH = "requirements";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

        public static final String REQUIREMENT_ID = "requirement_id";
        public static final String SECTION_ID = "section_id";
        public static final String FULLTEXT_ID = "fulltext_id";
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String DESCRIPTION = "description";
        public static final String CREATION_DATE = "creation_date";
        public static final String RISK = "risk";
        public static final String EFFORT = "effort";
        public static final String FURPS_PLUS_TYPE = "furps_plus_type";
        public static final String MOSCOW = "moscow";
        public static final String UP_PHASE = "up_phase";
        public static final String PRECONDITIONS = "preconditions";
        public static final String POSTCONDITIONS = "postconditions";
        public static final String SPECIFIC_CONSTRAINTS = "specific_constraints";
        public static final String EFFORT_DESCRIPTION = "effort_description";
        public static final String RISK_DESCRIPTION = "risk_description";
        public static final String STARRED = "starred";

        public static final String MIME_TYPE_DIR = "vnd.android.cursor.dir/vnd.requirements";
        public static final String MIME_TYPE_ITEM = "vnd.android.cursor.item/vnd.requirements";

        public static final String PRIMARY_INDEX_NAME = "UNIQUE_REQUIREMENT_ID";
        public static final String ADDITIONAL_INDEX_NAME = "REQUIREMENT_DETAILS";
        /**
         * Expands to "requirement_id,name", a comma-separated column list.
         */
        public static final String ADDITIONAL_INDEX_COLUMNS = REQUIREMENT_ID + "," + NAME;

        /**
         * Returns "description" as the insert null-column fallback.
         */
        public static String getNullColumnHack() {
            return DESCRIPTION;
        }
    }

    public static class Section implements BaseColumns {
        public static final String TABLE_NAME = "SECTIONS";
        public static final String PATH = "sections";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

        public static final String SECTION_ID = "section_id";
        public static final String PROJECT_ID = "project_id";
        public static final String NAME = "name";
        public static final String CREATION_DATE = "creation_date";

        public static final String MIME_TYPE_DIR = "vnd.android.cursor.dir/vnd.sections";
        public static final String MIME_TYPE_ITEM = "vnd.android.cursor.item/vnd.sections";

        public static final String PRIMARY_INDEX_NAME = "UNIQUE_SECTION_ID";
        public static final String ADDITIONAL_INDEX_NAME = "SECTION_DETAILS";
        /**
         * Expands to "section_id,name".
         */
        public static final String ADDITIONAL_INDEX_COLUMNS = SECTION_ID + "," + NAME;

        /**
         * Returns "name" as the insert null-column fallback.
         */
        public static String getNullColumnHack() {
            return NAME;
        }
    }

    /**
     * Implements BaseColumns, so rows are keyed by "_id" for item URIs.
     */
    public static class Project implements BaseColumns {

        public static final String TABLE_NAME = "PROJECTS";
        public static final String PATH = "projects";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        public static final String CUSTOMER = "customer";
        public static final String CREATION_DATE = "creation_date";
        public static final String LOCKED = "locked";

        public static final String MIME_TYPE_DIR = "vnd.android.cursor.dir/vnd.projects";
        public static final String MIME_TYPE_ITEM = "vnd.android.cursor.item/vnd.projects";

        public static final String PRIMARY_INDEX_NAME = "UNIQUE_PROJECT_ID";
        public static final String ADDITIONAL_INDEX_NAME = "PROJECT_DETAILS";
        /**
         * Expands to "name,customer".
         */
        public static final String ADDITIONAL_INDEX_COLUMNS = NAME + "," + CUSTOMER;

        /**
         * Returns "description" as the insert null-column fallback.
         */
        public static String getNullColumnHack() {
            return DESCRIPTION;
        }
    }

    /**
     * The values must stay distinct because the provider uses them both as UriMatcher codes and as
     * switch case labels. Odd codes mark list URIs and even codes mark single-row URIs of the same
     * table.
     */
    public static class Indicators {
        public static final int PROJECT_DIR_INDICATOR = 1;
        public static final int PROJECT_ITEM_INDICATOR = 2;
        public static final int SECTION_DIR_INDICATOR = 3;
        public static final int SECTION_ITEM_INDICATOR = 4;
        public static final int REQUIREMENT_DIR_INDICATOR = 5;
        public static final int REQUIREMENT_ITEM_INDICATOR = 6;
        public static final int FULLTEXT_DIR_INDICATOR = 7;
        public static final int FULLTEXT_ITEM_INDICATOR = 8;
    }
}
