/*
 * Supplies the current Project, and PROJECT_KEY is a shared string key.
 */
package eu.evdaro.pocketrequirements.activity.support;

import eu.evdaro.pocketrequirements.model.Project;

public interface ProjectHolder {
	String PROJECT_KEY = "project_key";

	Project getProject();
}
