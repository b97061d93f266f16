package eu.evdaro.pocketrequirements.service;

import android.support.annotation.NonNull;

import eu.evdaro.pocketrequirements.model.Project;
import eu.evdaro.pocketrequirements.model.Requirement;
import eu.evdaro.pocketrequirements.model.Section;

import java.util.List;

/**
 * A list of available operations on Requirement model
 */
public interface RequirementService {

	/**
	 * Retrieves a list of Requirement nodes related to a Section
	 *
	 * @param sectionId linked Section unique identifier
	 * @return a list of Requirement nodes
	 */
	List<Requirement> getRequirementList(long sectionId);

	/**
	 * Gets Requirement details by id
	 *
	 * @param requirementId Requirement unique identifier
	 * @return the selected Requirement node
	 */
	Requirement getRequirementById(long requirementId);

	/**
	 * Creates a new Requirement node
	 *
	 * @param requirement requirement to add
	 * @param project linked Project
	 * @param section linked Section
	 */
	void createNewRequirement(@NonNull Requirement requirement, @NonNull Project project, @NonNull Section section);

	/**
	 * Updates a Requirement node
	 *
	 * @param requirement Requirement to update
	 * @param project Linked Project
	 * @param section linked Section
	 */
	void updateRequirement(@NonNull Requirement requirement, @NonNull Project project, @NonNull Section section);

	/**
	 * Removes a Requirement node
	 *
	 * @param requirementId Requirement unique identifier
	 */
	void deleteRequirementById(long requirementId);

	/**
	 * Generates a new Requirement id, progressive per Section
	 *
	 * @param sectionId linked Section
	 * @return new Requirement progressive id
	 */
	long generateNewRequirementId(long sectionId);

	/**
	 * Retrieves the current UP phase of a requirement
	 * @param requirementId Requirement unique identifier
	 * @return UP phase id
	 */
	long getRequirementUPPhase(long requirementId);

	/**
	 * Updates the UP phase of a Requirement
	 * @param requirementId Requirement unique identifier
	 * @param upPhase UP phase to set
	 */
	void setRequirementUPPhase(long requirementId, long upPhase);

	/**
	 * Gets the importance flag for a specific requirement
	 * @param requirementId requirement unique identifier
	 * @return true if important, false otherwise
	 */
	boolean isStarred(long requirementId);

	/**
	 * Flag a specific requirement as important or non-important
	 * @param requirementId requirement unique identifier
	 * @param flag true if important, false otherwise
	 */
	void setStarred(long requirementId, boolean flag);
}
