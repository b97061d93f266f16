package eu.evdaro.pocketrequirements;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test under Robolectric and lets the loads and tasks its screens started in the background
 * end with it: one still running when the next test starts would reach that test's content provider
 * before Robolectric has set up its application, and open the previous test's database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    @After
    public void letBackgroundWorkEnd() {
        // This runs after every test, so subclasses need no teardown of their own to wait for
        // background work.
        Ui.settle();
    }
}
