package eu.evdaro.pocketrequirements.util;

/**
 * Helpers for the string arrays of the resources.
 */
public final class ArrayUtils {

    private ArrayUtils() {
	// Private constructor
    }

    /**
     * Get the position of a stored value in a string array, such as the entries of a Spinner.
     *
     * @param value
     *            the value to look for
     * @param array
     *            the array holding the value
     * @return the position of the value, or 0 (the first entry) when the array does not hold it
     */
    public static int getPositionFromStringArray(String value, String[] array) {
	// Every entry must be non-null. A null value never equals an entry, so it ends at the
	// fallback.
	for (int position = 0; position < array.length; position++) {
	    if (array[position].equals(value)) {
		return position;
	    }
	}
	// A missing value gives the same 0 as a match on the first entry.
	return 0;
    }
}
