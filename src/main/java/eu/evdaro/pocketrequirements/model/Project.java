package eu.evdaro.pocketrequirements.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.apache.commons.lang.text.StrBuilder;

/**
 * Represent a Project and its attributes.
 */
public class Project extends AbstractBean implements Parcelable {

    /**
     * Parcelable looks up this field by name to rebuild a Project from a Parcel.
     */
    public static final Parcelable.Creator<Project> CREATOR = new Parcelable.Creator<Project>() {
        @Override
        public Project createFromParcel(Parcel in) {
            return new Project(in);
        }

        @Override
        public Project[] newArray(int size) {
            return new Project[size];
        }
    };
    /**
     * Internal id
     */
    private long id;
    /**
     * The name of the project
     */
    private String name;
    /**
     * The customer of the project
     */
    private String customer;
    /**
     * The project description
     */
    private String description;
    /**
     * The creation date of the project
     */
    private String creation_date;
    /**
     * Lock status: 1 is locked
     */
    private long locked;

    /**
     * Empty constructor for Parcelable object
     */
    public Project() {

    }

    /**
     * Constructor for Parcelable object
     */
    public Project(Parcel in) {
        // Reads must follow writeToParcel exactly in order and type.
        this.id = in.readLong();
        this.name = in.readString();
        this.customer = in.readString();
        // The description may be null, so a flag byte tells whether it follows.
        if (in.readByte() == PRESENT) {
            this.description = in.readString();
        }
        this.creation_date = in.readString();
        this.locked = in.readLong();
    }

    /**
     * Static factory method
     *
     * @param id           The row id, 0 for a new project
     * @param name         The name of the Project
     * @param customer     The customer of the Project
     * @param description  The description of the Project
     * @param creationDate The creation date
     * @return a new, unlocked Project instance.
     */
    public static Project newInstance(long id, String name, String customer, String description, String creationDate) {
        Project project = new Project();
        project.setId(id);
        project.setName(name);
        project.setCustomer(customer);
        project.setDescription(description);
        project.setCreation_date(creationDate);

        return project;
    }

    /**
     * Static factory method
     *
     * @param cursor The cursor positioned on the row to read
     * @return a new Project instance.
     */
    public static Project fromCursor(Cursor cursor) {
        // The cursor must carry all six columns under these exact names: _id, name, customer,
        // description, creation_date and locked.
        Project project = newInstance(cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("customer")),
                cursor.getString(cursor.getColumnIndex("description")),
                cursor.getString(cursor.getColumnIndex("creation_date")));
        // newInstance always leaves locked at 0, so the stored lock status has to be copied on its
        // own.
        project.setLocked(cursor.getLong(cursor.getColumnIndex("locked")));

        return project;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order and types written here are the format that Project(Parcel) reads back. Change
        // both together, or every field after the change is misread.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.customer);
        // An empty description is written as absent, so it comes back from the Parcel as null
        // rather than as an empty string.
        if (!TextUtils.isEmpty(this.description)) {
            dest.writeByte(PRESENT);
            dest.writeString(this.description);
        } else {
            dest.writeByte(NOT_PRESENT);
        }
        dest.writeString(this.creation_date);
        dest.writeLong(this.locked);
    }

    /**
     * Returns the _id number in the content provider
     *
     * @return The project id
     */
    public long getId() {
        return this.id;
    }

    /**
     * Sets the Project id
     *
     * @param value the id to set
     */
    public void setId(long value) {
        this.id = value;
    }

    /**
     * Returns the name of the Project
     *
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets the Project name
     *
     * @param value the name to set
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Returns the customer of the Project
     *
     * @return the customer
     */
    public String getCustomer() {
        return this.customer;
    }

    /**
     * Sets the Project customer
     *
     * @param value the customer to set
     */
    public void setCustomer(String value) {
        this.customer = value;
    }

    /**
     * Returns the description of the Project
     *
     * @return the description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Sets the Project description
     *
     * @param value the description to set
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Returns the creation date of the Project
     *
     * @return the creation date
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
     * Returns the lock status of the Project
     *
     * @return 1 when locked, 0 otherwise
     */
    public long getLocked() {
        return this.locked;
    }

    /**
     * Sets the lock status of the Project
     *
     * @param value 1 to lock, 0 to unlock
     */
    public void setLocked(long value) {
        this.locked = value;
    }

    /**
     * The _id is left out so the same values serve for both inserts and updates.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        // Keys must match the column names of the projects table. locked is included, so an update
        // rewrites the lock status as well.
        values.put("name", this.name);
        values.put("customer", this.customer);
        values.put("description", this.description);
        values.put("creation_date", this.creation_date);
        values.put("locked", this.locked);

        return values;
    }

    @Override
    public String toString() {
        StrBuilder builder = new StrBuilder();

        // The description is left out of this text.
        builder.append("Project: ").append("[Id: ").append(this.id).append(", Name: ").append(this.name).append(", Customer: ").append(this.customer).append(", Creation date: ").append(this.creation_date).append(", Locked: ").append(this.locked).append("]");

        return builder.toString();
    }
}
