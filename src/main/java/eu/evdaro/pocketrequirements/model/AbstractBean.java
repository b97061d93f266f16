package eu.evdaro.pocketrequirements.model;

import android.content.ContentValues;

/**
 * Generic class suitable for content provider item. Needs the creation of a ContentValues object.
 */
public abstract class AbstractBean {
    /**
     * An empty row ID default.
     */
    public static final long EMPTY_ID = 0L;

    /**
     * A boolean value true for nullable properties when filled.
     */
    protected static final byte PRESENT = 1;

    /**
     * A boolean value false for nullable properties when empty.
     */
    protected static final byte NOT_PRESENT = 0;

    /**
     * Get a ContentValues object for the subclass.
     * Typically used to update the content provider.
     *
     * @return a map with the information for the subclass properties
     */
    abstract ContentValues getContentValues();
}
