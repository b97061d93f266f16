package eu.evdaro.pocketrequirements.activity.support;

/**
 * Defines the query presentation
 *
 */
public interface QueryStringHolder {
	/**
	 * Supplies the current search text to whatever presents query results.
	 */
	String getQueryString();
}
