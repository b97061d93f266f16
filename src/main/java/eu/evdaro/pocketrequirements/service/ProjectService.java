package eu.evdaro.pocketrequirements.service;

import android.support.annotation.NonNull;

import eu.evdaro.pocketrequirements.model.Project;

/**
 * A list of available operations on Project model
 */
public interface ProjectService {

	/**
	 * Retrieves Project details by id
	 *
	 * @param projectId Project unique identifier
	 * @return the selected Project
	 */
	Project getProjectById(long projectId);

	/**
	 * Creates a new Project
	 *
	 * @param project Project to create
	 */
	void createNewProject(@NonNull Project project);

	/**
	 * Updates existing Project details
	 *
	 * @param project Project to update
	 */
	void updateProject(@NonNull Project project);

	/**
	 * Deletes a Project
	 *
	 * @param projectId Project unique identifier
	 */
	void deleteProjectById(long projectId);

	/**
	 * Gets current project lock status
	 * @param projectId project unique identifier
	 * @return true=locked; false=unlocked
	 */
	boolean getProjectLockStatus(long projectId);

	/**
	 * Updates the current project lock status
	 * @param projectId project unique identifier
	 * @param locked true=lock; false=unlock
	 */
	void setProjectLockStatus(long projectId, boolean locked);
}
