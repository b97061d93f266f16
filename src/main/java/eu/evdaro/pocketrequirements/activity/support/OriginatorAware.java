package eu.evdaro.pocketrequirements.activity.support;

/**
 * The constant is an extra key under which the starting component is passed.
 */
public interface OriginatorAware {
    String ORIGINATOR_ID = "originator_id";

    /**
     * Return the class of the component which started an activity
     * @return Originator class
     */
    Class<?> getOriginatorClass();
}
