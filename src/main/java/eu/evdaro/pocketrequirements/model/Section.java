package eu.evdaro.pocketrequirements.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang.text.StrBuilder;

/**
 * Represent a Section of a Project and its attributes.
 */
public class Section extends AbstractBean implements Parcelable {

    /**
     * Parcelable looks up this field by name to rebuild a Section from a Parcel.
     */
    public static final Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel in) {
            return new Section(in);
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };
    /**
     * Internal id
     */
    private long id;
    /**
     * Project id
     */
    private long project_id;
    /**
     * The section number shown to the user, progressive per project
     */
    private long section_id;
    /**
     * The name of the section
     */
    private String name;
    /**
     * The creation date of the section
     */
    private String creation_date;

    /**
     * Empty constructor for Parcelable object
     */
    public Section() {

    }

    /**
     * Constructor for Parcelable object
     */
    public Section(Parcel in) {
        // Reads must follow writeToParcel exactly in order and type.
        this.id = in.readLong();
        this.project_id = in.readLong();
        this.section_id = in.readLong();
        this.name = in.readString();
        this.creation_date = in.readString();
    }

    /**
     * Static factory method
     *
     * @param id           The row id, 0 for a new section
     * @param project_id   The id of the Project the Section belongs to
     * @param section_id   The section number within the Project
     * @param name         The name of the Section
     * @param creationDate The creation date
     * @return a new Section instance.
     */
    public static Section newInstance(long id, long project_id, long section_id, String name, String creationDate) {
        Section section = new Section();
        section.setId(id);
        section.setProject_id(project_id);
        section.setSection_id(section_id);
        section.setName(name);
        section.setCreation_date(creationDate);

        return section;
    }

    /**
     * Static factory method
     *
     * @param cursor The cursor positioned on the row to read
     * @return a new Section instance.
     */
    public static Section fromCursor(Cursor cursor) {
        // The cursor must carry _id, project_id, section_id, name and creation_date under these
        // exact names.
        return newInstance(cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getLong(cursor.getColumnIndex("project_id")),
                cursor.getLong(cursor.getColumnIndex("section_id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("creation_date")));
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the format that Section(Parcel) reads back. Unlike Project there is no
        // presence flag: null strings go through writeString as they are, so a change here must be
        // mirrored there.
        dest.writeLong(this.id);
        dest.writeLong(this.project_id);
        dest.writeLong(this.section_id);
        dest.writeString(this.name);
        dest.writeString(this.creation_date);
    }

    /**
     * Returns the _id number in the content provider
     *
     * @return The section id
     */
    public long getId() {
        return this.id;
    }

    /**
     * Sets the Section id
     *
     * @param value the id to set
     */
    public void setId(long value) {
        this.id = value;
    }

    /**
     * Returns the id of the Project the Section belongs to
     *
     * @return The project id
     */
    public long getProject_id() {
        return this.project_id;
    }

    /**
     * Sets the id of the Project the Section belongs to
     *
     * @param value the project id to set
     */
    public void setProject_id(long value) {
        this.project_id = value;
    }

    /**
     * Returns the section number within its Project
     *
     * @return The section number
     */
    public long getSection_id() {
        return this.section_id;
    }

    /**
     * Sets the section number within its Project
     *
     * @param value the section number to set
     */
    public void setSection_id(long value) {
        this.section_id = value;
    }

    /**
     * Returns the name of the Section
     *
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets the Section name
     *
     * @param value the name to set
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Returns the creation date of the Section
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
     * The _id is left out so the same values serve for both inserts and updates.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        // project_id links the row to its Project. section_id is the number shown to the user
        // within that project, not a row id; for example, the second section of any project has
        // section_id 2.
        values.put("project_id", this.project_id);
        values.put("section_id", this.section_id);
        values.put("name", this.name);
        values.put("creation_date", this.creation_date);

        return values;
    }

    @Override
    public String toString() {
        StrBuilder builder = new StrBuilder();

        // The row id and the per-project number are both printed, because they usually differ.
        builder.append("Section: ").append("[Id: ").append(this.id).append(", Project ID: ").append(this.project_id).append(", Section ID: ").append(this.section_id).append(", Name: ").append(this.name).append(", Creation date: ").append(this.creation_date).append("]");

        return builder.toString();
    }
}
