/*
 * Reads the default display's metrics for an activity and classifies the device as a smartphone or
 * a tablet by its diagonal in inches. isSmartphone computes the answer once and caches it in
 * static fields shared by the whole process, so later calls ignore their activity argument. Both
 * checks are synchronized so that the cache is filled only once.
 */
package eu.evdaro.pocketrequirements.activity.support;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Utils to identify the display encoded characteristics
 *
 */
public final class MetricsUtils {
    private MetricsUtils() {
    }

    /**
     * This is the cached answer, and it stays false unless the diagonal falls below the threshold,
     * which means the device counts as a tablet.
     */
    private static boolean smartphone = false;
    private static boolean computed = false;
    /**
     * The diagonal threshold is in inches.
     */
    public static final double TABLET_SCREENSIZE_THRESHOLD = 7;

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static int getScreenWidth(Activity activity) {
        return getDisplayMetrics(activity).widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return getDisplayMetrics(activity).heightPixels;
    }

    public static float getScaleFactor(Activity activity) {
        return getDisplayMetrics(activity).density;
    }

    public static synchronized boolean isSmartphone(Activity activity) {
        if (!computed) {
            // The integer pixel count is divided by the float dpi, giving inches. For example,
            // 1080x1920 pixels at 440 dpi gives 2.45 by 4.36 inches.
            float widthInches = getScreenWidth(activity) / getDisplayMetrics(activity).xdpi;
            float heightInches = getScreenHeight(activity) / getDisplayMetrics(activity).ydpi;

            // Pythagoras gives the diagonal. For the example above this is about 5.0 inches, which
            // is below 7, so the device is a smartphone.
            if (Math.sqrt(widthInches * widthInches + heightInches * heightInches) <
                    TABLET_SCREENSIZE_THRESHOLD) {
                smartphone = true;
            }

            computed = true;
        }

        return smartphone;
    }

    public static synchronized boolean isTablet(Activity activity) {
        // This reads the same cache, so the result is always the opposite of isSmartphone.
        return !isSmartphone(activity);    // So if it's not a smartphone it's a tablet ;-)
    }
}
