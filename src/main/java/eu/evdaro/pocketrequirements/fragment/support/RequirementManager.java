package eu.evdaro.pocketrequirements.fragment.support;

import eu.evdaro.pocketrequirements.model.Requirement;

/**
 * Interface for fragment require a Requirement object
 */
public interface RequirementManager {
    /**
     * Bundle key under which a Requirement is stored by fragments that use this interface.
     */
    String REQUIREMENT_KEY = "newRequirement";

    /**
     * Fills the held Requirement; what it reads from is left to the implementing fragment.
     */
    void populateRequirement();

    Requirement getRequirement();

    void setRequirement(Requirement requirement);
}
