package eu.evdaro.pocketrequirements.service;

import android.support.annotation.NonNull;

import eu.evdaro.pocketrequirements.model.Section;

import java.util.List;

/**
 * A list of available operations on Section model
 */
public interface SectionService {

	/**
	 * Retrieves a list of Section nodes
	 *
	 * @param projectId linked Project unique identifier
	 * @return a list of Section nodes
	 */
	List<Section> getSectionList(long projectId);

	/**
	 * Gets Section details by id
	 *
	 * @param sectionId Section unique identifier
	 * @return the selected Section node
	 */
	Section getSectionById(long sectionId);

	/**
	 * Creates a new Section node
	 *
	 * @param section section to add
	 */
	void createNewSection(@NonNull Section section);

	/**
	 * Updates a Section node
	 *
	 * @param section Section to update
	 */
	void updateSection(@NonNull Section section);

	/**
	 * Removes a Section node
	 *
	 * @param sectionId Section unique identifier
	 */
	void deleteSectionById(long sectionId);

	/**
	 * Generates a new Section id, progressive per Project
	 *
	 * @param projectId linked Project
	 * @return new Section progressive id
	 */
	long generateNewSectionId(long projectId);
}
