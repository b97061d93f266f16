package eu.evdaro.pocketrequirements.service;

import android.app.Activity;

/**
 * Static factory for service implementations; each call returns a new instance bound to the given
 * activity.
 */
public final class ServiceFactory {

  /**
   * Not instantiable; use the static methods.
   */
  private ServiceFactory () {
  }

  /**
   * Get an instance of the ProjectService class.
   *
   * @param activity Activity related
   * @return A new ProjectService instance
   */
  public static ProjectService newProjectServiceInstance(Activity activity) {
    return new ProjectServiceImpl(activity);
  }

  /**
   * Get an instance of the SectionService class.
   *
   * @param activity Activity related
   * @return A new SectionService instance
   */
  public static SectionService newSectionServiceInstance(Activity activity) {
    return new SectionServiceImpl(activity);
  }

  /**
   * Get an instance of the RequirementService class.
   *
   * @param activity Activity Related
   * @return A new RequirementService instance
   */
  public static RequirementService newRequirementServiceInstance (Activity activity) {
    return new RequirementServiceImpl(activity);
  }
}
