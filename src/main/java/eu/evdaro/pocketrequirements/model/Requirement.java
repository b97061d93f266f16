package eu.evdaro.pocketrequirements.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.apache.commons.lang.text.StrBuilder;

/**
 * Represent a Requirement and its attributes.
 */
public class Requirement extends AbstractBean implements Parcelable {
    /**
     * Phase of Unified Process
     */
    public static final long UP_INCEPTION = 1L;

    /**
     * Phase of Unified Process
     */
    public static final long UP_ELABORATION = 2L;

    /**
     * Phase of Unified Process
     */
    public static final long UP_CONSTRUCTION = 3L;

    /**
     * Phase of Unified Process
     */
    public static final long UP_TRANSITION = 4L;

    /**
     * Stored as a long, not a boolean, to match the starred column, which getContentValues and
     * fromCursor read and write as a long.
     */
    public static final long STARRED = 1L;

    public static final long NOT_STARRED = 0L;

    public static final Parcelable.Creator<Requirement> CREATOR = new Parcelable.Creator<Requirement>() {
        @Override
        public Requirement createFromParcel(Parcel in) {
            return new Requirement(in);
        }

        @Override
        public Requirement[] newArray(int size) {
            return new Requirement[size];
        }
    };
    /**
     * Internal id
     */
    private long id;
    /**
     * Section id
     */
    private long section_id;
    private long requirement_id;
    /**
     * Fulltext id
     */
    private long fulltext_id;
    /**
     * Is the requirement was starred?
     */
    private long starred;
    /**
     * Unified Process phase
     */
    private long up_phase;
    /**
     * The type of requirement
     */
    private String type;
    /**
     * The FURPS+ type
     */
    private String furps_plus_type;
    /**
     * The name of requirement
     */
    private String name;
    /**
     * The requirement description
     */
    private String description;
    /**
     * The creation date of requirement
     */
    private String creation_date;
    /**
     * The MoSCoW of requirement
     */
    private String moscow;
    /**
     * The risk level of requirement
     */
    private long risk;
    /**
     * The specific risk for requirement
     */
    private String risk_description;
    /**
     * The effort level of requirement
     */
    private long effort;
    /**
     * The specific effort for requirement
     */
    private String effort_description;
    /**
     * The specific preconditions for requirement
     */
    private String preconditions;
    /**
     * The specific postconditions for requirement
     */
    private String postconditions;
    /**
     * The specific constraints for requirement
     */
    private String specific_constraints;

    /**
     * Empty constructor for Parcelable object
     */
    public Requirement() {

    }

    /**
     * Constructor for Parcelable object
     */
    public Requirement(Parcel in) {
        // Reads must follow writeToParcel exactly in order and type; any change to one side must
        // be mirrored in the other or every later field is misread.
        this.id = in.readLong();
        this.section_id = in.readLong();
        this.requirement_id = in.readLong();
        // A leading byte of 1 means the value follows; with 0 nothing follows and the field keeps
        // its default of 0 or null.
        if (in.readByte() == PRESENT) {
            this.fulltext_id = in.readLong();
        }
        if (in.readByte() == PRESENT) {
            this.starred = in.readLong();
        }
        this.up_phase = in.readLong();
        // type, name, creation_date and moscow are always written, even when null, so they are
        // read without a flag.
        this.type = in.readString();
        if (in.readByte() == PRESENT) {
            this.furps_plus_type = in.readString();
        }
        this.name = in.readString();
        if (in.readByte() == PRESENT) {
            this.description = in.readString();
        }
        this.creation_date = in.readString();
        this.moscow = in.readString();
        if (in.readByte() == PRESENT) {
            this.risk = in.readLong();
        }
        if (in.readByte() == PRESENT) {
            this.risk_description = in.readString();
        }
        if (in.readByte() == PRESENT) {
            this.effort = in.readLong();
        }
        if (in.readByte() == PRESENT) {
            this.effort_description = in.readString();
        }
        if (in.readByte() == PRESENT) {
            this.preconditions = in.readString();
        }
        if (in.readByte() == PRESENT) {
            this.postconditions = in.readString();
        }
        if (in.readByte() == PRESENT) {
            this.specific_constraints = in.readString();
        }
    }

    /**
     * Static factory method
     *
     * @param fulltext_id         The unique fulltext key Id to associate to the row
     * @param type                The type of Requirement
     * @param name                The name of Requirement
     * @param description         The description of Requirement
     * @param creationDate        The creation date
     * @param moscow              The MoSCoW for the Requirement
     * @param risk                The risk level for the Requirement
     * @param riskDescription     The risk description for the Requirement
     * @param effort              The effort level for the Requirement
     * @param effortDescription   The effort description for the Requirement
     * @param preconditions       The preconditions for the Requirement
     * @param postconditions      The postconditions for the Requirement
     * @param specificConstraints The specific Constraints for the Requirement
     * @return a new Requirement instance.
     */
    public static Requirement newInstance(long id, long section_id, long requirement_id, long fulltext_id, String type, String furps_plus_type, String name, String description, String creationDate, String moscow, long risk, String riskDescription, long effort, String effortDescription, String preconditions, String postconditions, String specificConstraints) {
        // New requirements always start unstarred and in the inception phase.
        Requirement requirement = new Requirement();
        requirement.setId(id);
        requirement.setSection_id(section_id);
        requirement.setRequirement_id(requirement_id);
        requirement.setFulltext_id(fulltext_id);
        requirement.setStarred(NOT_STARRED);
        requirement.setUp_phase(UP_INCEPTION);
        requirement.setType(type);
        requirement.setFurps_plus_type(furps_plus_type);
        requirement.setName(name);
        requirement.setDescription(description);
        requirement.setCreation_date(creationDate);
        requirement.setMoscow(moscow);
        requirement.setRisk(risk);
        requirement.setRisk_description(riskDescription);
        requirement.setEffort(effort);
        requirement.setEffort_description(effortDescription);
        requirement.setPreconditions(preconditions);
        requirement.setPostconditions(postconditions);
        requirement.setSpecific_constraints(specificConstraints);

        return requirement;
    }

    /**
     * Full-field variant used when reading a stored row, keeping the stored starred flag and
     * phase.
     */
    public static Requirement newInstance(long id, long section_id, long requirement_id, long fulltext_id, long starred, long up_phase, String type, String furps_plus_type, String name, String description, String creationDate, String moscow, long risk, String riskDescription, long effort, String effortDescription, String preconditions, String postconditions, String specificConstraints) {
        Requirement requirement = new Requirement();
        requirement.setId(id);
        requirement.setSection_id(section_id);
        requirement.setRequirement_id(requirement_id);
        requirement.setFulltext_id(fulltext_id);
        requirement.setStarred(starred);
        requirement.setUp_phase(up_phase);
        requirement.setType(type);
        requirement.setFurps_plus_type(furps_plus_type);
        requirement.setName(name);
        requirement.setDescription(description);
        requirement.setCreation_date(creationDate);
        requirement.setMoscow(moscow);
        requirement.setRisk(risk);
        requirement.setRisk_description(riskDescription);
        requirement.setEffort(effort);
        requirement.setEffort_description(effortDescription);
        requirement.setPreconditions(preconditions);
        requirement.setPostconditions(postconditions);
        requirement.setSpecific_constraints(specificConstraints);

        return requirement;
    }

    /**
     * Static factory method
     *
     * @param cursor The cursor positioned on the row to read
     * @return a new Requirement instance.
     */
    public static Requirement fromCursor(Cursor cursor) {
        long id, section_id, requirement_id, fulltext_id, starred, up_phase, risk, effort;
        String type, furps_plus_type, name, description, moscow, creation_date, risk_description, effort_description, preconditions, postconditions, specific_constraints;
        // getColumnIndex returns -1 for an absent column and the getter then fails, so the cursor
        // must project every column read here.
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        section_id = cursor.getLong(cursor.getColumnIndex("section_id"));
        requirement_id = cursor.getLong(cursor.getColumnIndex("requirement_id"));
        fulltext_id = cursor.getLong(cursor.getColumnIndex("fulltext_id"));
        starred = cursor.getLong(cursor.getColumnIndex("starred"));
        up_phase = cursor.getLong(cursor.getColumnIndex("up_phase"));
        type = cursor.getString(cursor.getColumnIndex("type"));
        furps_plus_type = cursor.getString(cursor.getColumnIndex("furps_plus_type"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        description = cursor.getString(cursor.getColumnIndex("description"));
        creation_date = cursor.getString(cursor.getColumnIndex("creation_date"));
        moscow = cursor.getString(cursor.getColumnIndex("moscow"));
        risk = cursor.getLong(cursor.getColumnIndex("risk"));
        risk_description = cursor.getString(cursor.getColumnIndex("risk_description"));
        effort = cursor.getLong(cursor.getColumnIndex("effort"));
        effort_description = cursor.getString(cursor.getColumnIndex("effort_description"));
        preconditions = cursor.getString(cursor.getColumnIndex("preconditions"));
        postconditions = cursor.getString(cursor.getColumnIndex("postconditions"));
        specific_constraints = cursor.getString(cursor.getColumnIndex("specific_constraints"));

        // Goes through the full factory so the stored starred value and phase are kept.
        return newInstance(id, section_id, requirement_id, fulltext_id, starred, up_phase, type, furps_plus_type, name, description, creation_date, moscow, risk, risk_description, effort, effort_description, preconditions, postconditions, specific_constraints);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.section_id);
        dest.writeLong(this.requirement_id);
        // A fulltext id of 0 is sent as only a flag byte and read back as 0, so the value survives
        // the round trip.
        if (this.fulltext_id != 0) {
            dest.writeByte(PRESENT);
            dest.writeLong(this.fulltext_id);
        } else {
            dest.writeByte(NOT_PRESENT);
        }
        if (this.starred != 0) {
            dest.writeByte(PRESENT);
            dest.writeLong(this.starred);
        } else {
            dest.writeByte(NOT_PRESENT);
        }
        // The phase has no flag byte and is always written, even when 0.
        dest.writeLong(this.up_phase);
        dest.writeString(this.type);
        // Empty text is sent as only a flag byte and comes back null, so an empty string does not
        // survive the round trip.
        if (!TextUtils.isEmpty(this.furps_plus_type)) {
            dest.writeByte(PRESENT);
            dest.writeString(this.furps_plus_type);
        } else {
            dest.writeByte(NOT_PRESENT);
        }
        dest.writeString(this.name);
        if (!TextUtils.isEmpty(this.description)) {
            dest.writeByte(PRESENT);
            dest.writeString(this.description);
        } else {
            dest.writeByte(NOT_PRESENT);
        }

        dest.writeString(this.creation_date);
        dest.writeString(this.moscow);
        // Only positive values are written; zero or a negative value is sent as a flag byte and
        // comes back as 0, so a negative risk turns into 0.
        if (this.risk > 0) {
            dest.writeByte(PRESENT);
            dest.writeLong(this.risk);
        } else {
            dest.writeByte(NOT_PRESENT);
        }
        if (!TextUtils.isEmpty(this.risk_description)) {
            dest.writeByte(PRESENT);
            dest.writeString(this.risk_description);
        } else {
            dest.writeByte(NOT_PRESENT);
        }
        // Same rule as risk: a negative effort comes back as 0.
        if (this.effort > 0) {
            dest.writeByte(PRESENT);
            dest.writeLong(this.effort);
        } else {
            dest.writeByte(NOT_PRESENT);
        }
        if (!TextUtils.isEmpty(this.effort_description)) {
            dest.writeByte(PRESENT);
            dest.writeString(this.effort_description);
        } else {
            dest.writeByte(NOT_PRESENT);
        }
        if (!TextUtils.isEmpty(this.preconditions)) {
            dest.writeByte(PRESENT);
            dest.writeString(this.preconditions);
        } else {
            dest.writeByte(NOT_PRESENT);
        }
        if (!TextUtils.isEmpty(this.postconditions)) {
            dest.writeByte(PRESENT);
            dest.writeString(this.postconditions);
        } else {
            dest.writeByte(NOT_PRESENT);
        }
        if (!TextUtils.isEmpty(this.specific_constraints)) {
            dest.writeByte(PRESENT);
            dest.writeString(this.specific_constraints);
        } else {
            dest.writeByte(NOT_PRESENT);
        }
    }

    /**
     * Returns the _id number in the content provider
     *
     * @return The requirement id
     */
    public long getId() {
        return this.id;
    }

    /**
     * Sets the Requirement id
     *
     * @param value the id to set
     */
    public void setId(long value) {
        this.id = value;
    }

    /**
     * Returns the section id of the Requirement
     *
     * @return The section id
     */
    public long getSection_id() {
        return this.section_id;
    }

    /**
     * Sets the section id to the Requirement
     *
     * @param value the section id to set
     */
    public void setSection_id(long value) {
        this.section_id = value;
    }

    /**
     * Returns the requirement id of the Requirement
     *
     * @return The requirement id
     */
    public long getRequirement_id() {
        return this.requirement_id;
    }

    /**
     * Sets the requirement id to the Requirement
     *
     * @param value the Requirement id to set
     */
    public void setRequirement_id(long value) {
        this.requirement_id = value;
    }

    /**
     * Returns the fulltext id of the Requirement
     *
     * @return The fulltext id
     */
    public long getFulltext_id() {
        return this.fulltext_id;
    }

    /**
     * Sets the fulltext id to the Requirement
     *
     * @param value the fulltext id to set
     */
    public void setFulltext_id(long value) {
        this.fulltext_id = value;
    }

    /**
     * Returns the starred value of the Requirement
     *
     * @return Starred value. 1 is starred.
     */
    public long getStarred() {
        return this.starred;
    }

    /**
     * Sets the starred of Requirement
     *
     * @param value to set
     */
    public void setStarred(long value) {
        this.starred = value;
    }

    /**
     * Returns the type of the Requirement
     *
     * @return the type name
     */
    public String getType() {
        return this.type;
    }

    /**
     * Sets the requirement type name
     *
     * @param value the type name to set
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Returns the FURPS+ type name
     *
     * @return The FURPS+ name
     */
    public String getFurps_plus_type() {
        return this.furps_plus_type;
    }

    /**
     * Sets the FURPS+ of the Requirement
     *
     * @param value the FURPS+ name to set
     */
    public void setFurps_plus_type(String value) {
        this.furps_plus_type = value;
    }

    /**
     * Returns the name of the Requirement
     *
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets the Requirement name
     *
     * @param value the name to set
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Returns the description of the Requirement
     *
     * @return the Requirement description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Sets the Requirement description
     *
     * @param value the description to set
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Returns the creation date of the Requirement
     *
     * @return the Requirement creation date
     */
    public String getCreation_date() {
        return this.creation_date;
    }

    /**
     * Sets the creation date
     *
     * @param value the creation date to set
     */
    public void setCreation_date(String value) {
        this.creation_date = value;
    }

    /**
     * Returns the MoSCoW descriptor of the Requirement
     *
     * @return the MoSCoW
     */
    public String getMoscow() {
        return this.moscow;
    }

    /**
     * Sets the MoSCoW
     *
     * @param value the MoSCoW to set
     */
    public void setMoscow(String value) {
        this.moscow = value;
    }

    /**
     * Returns the risk level
     *
     * @return the risk level
     */
    public long getRisk() {
        return this.risk;
    }

    /**
     * Set the risk level.
     * Should be > 0.
     *
     * @param value the risk to set
     */
    public void setRisk(long value) {
        this.risk = value;
    }

    /**
     * Returns the specific risk description for the Requirement
     *
     * @return The risk description
     */
    public String getRisk_description() {
        return this.risk_description;
    }

    /**
     * Sets the specific risk description for the Requirement
     *
     * @param value the risk description to set
     */
    public void setRisk_description(String value) {
        this.risk_description = value;
    }

    /**
     * Returns the effort level for the Requirement
     *
     * @return The effort level
     */
    public long getEffort() {
        return this.effort;
    }

    /**
     * Sets the effort level
     *
     * @param value the effort level to set
     */
    public void setEffort(long value) {
        this.effort = value;
    }

    /**
     * Returns the specific effort description for the Requirement
     *
     * @return The effort description
     */
    public String getEffort_description() {
        return this.effort_description;
    }

    /**
     * Sets the specific effort description for the Requirement
     *
     * @param value the effort to set
     */
    public void setEffort_description(String value) {
        this.effort_description = value;
    }

    /**
     * Returns the specific preconditions for the Requirement
     *
     * @return The preconditions
     */
    public String getPreconditions() {
        return this.preconditions;
    }

    /**
     * Sets the specific preconditions for the Requirement
     *
     * @param value the preconditions to set
     */
    public void setPreconditions(String value) {
        this.preconditions = value;
    }

    /**
     * Returns the specific postconditions for the Requirement
     *
     * @return The postconditions
     */
    public String getPostconditions() {
        return this.postconditions;
    }

    /**
     * Sets the specific postconditions for the Requirement
     *
     * @param value the postconditions to set
     */
    public void setPostconditions(String value) {
        this.postconditions = value;
    }

    /**
     * Returns the specific constraints for the Requirement
     *
     * @return The specific constraints
     */
    public String getSpecific_constraints() {
        return this.specific_constraints;
    }

    /**
     * Sets the specific constraints for the Requirement
     *
     * @param value the specific constraints to set
     */
    public void setSpecific_constraints(String value) {
        this.specific_constraints = value;
    }

    /**
     * Returns the Unified Process phase of the Requirement
     *
     * @return The unified process phase
     */
    public long getUp_phase() {
        return this.up_phase;
    }

    /**
     * Sets the Unified Process phase for the Requirement.
     *
     * @param value the unified process phase to set
     */
    public void setUp_phase(long value) {
        this.up_phase = value;
    }

    /**
     * The _id is left out so the same values serve for both inserts and updates.
     */
    @Override
    public ContentValues getContentValues() {

        ContentValues values = new ContentValues();

        values.put("section_id", this.section_id);
        values.put("requirement_id", this.requirement_id);
        values.put("fulltext_id", this.fulltext_id);
        values.put("starred", this.starred);
        values.put("type", this.type);
        values.put("up_phase", this.up_phase);
        values.put("furps_plus_type", this.furps_plus_type);
        values.put("name", this.name);
        values.put("description", this.description);
        values.put("creation_date", this.creation_date);
        values.put("moscow", this.moscow);
        values.put("risk", this.risk);
        values.put("risk_description", this.risk_description);
        values.put("effort", this.effort);
        values.put("effort_description", this.effort_description);
        values.put("preconditions", this.preconditions);
        values.put("postconditions", this.postconditions);
        values.put("specific_constraints", this.specific_constraints);

        return values;
    }

    @Override
    public String toString() {
        // Only identifying fields are printed; long text fields are left out.
        StrBuilder builder = new StrBuilder();

        builder.append("Requirement: ").append("[Id: ").append(this.id).append(", Section ID: ").append(this.section_id).append(", Requirement ID: ").append(this.requirement_id).append(", Fulltext ID: ").append(this.fulltext_id).append(", Type: ").append(this.type).append(", Name: ").append(this.name).append(", MoSCoW: ").append(this.moscow).append(", Creation date: ").append(this.creation_date).append("]");

        return builder.toString();
    }
}
