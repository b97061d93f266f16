package eu.evdaro.pocketrequirements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.evdaro.pocketrequirements.model.Project;
import eu.evdaro.pocketrequirements.model.Requirement;
import eu.evdaro.pocketrequirements.model.Section;
import eu.evdaro.pocketrequirements.service.ServiceFactory;
import eu.evdaro.pocketrequirements.service.database.PocketRequirementsDB;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives the app as a user does under Robolectric: starts screens, follows the intents they start,
 * hands results back, opens context menus and dialogs, and waits for loaders and AsyncTasks.
 */
final class Ui {
    private Ui() {
    }

    /**
     * Runs what is due on the main looper now, without moving its clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the screen draw a frame, then idles the main looper until the background work that posts
     * to it has made done true.
     */
    static void waitFor(BooleanSupplier done) {
        // 1500 rounds of at least 20 ms: the caller waits at least 30 s before failing, and the
        // looper clock moves 24 s.
        for (int i = 0; i < 1500; i++) {
            // 16 ms is about one frame, so work posted with a short delay gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                // Real sleep lets background threads progress; idling the looper alone does not
                // run them.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Checked once the results posted meanwhile have run, since they may start more work
            idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("condition not reached");
    }

    /**
     * Waits until no loader or AsyncTask runs in the background and the main looper is idle. The
     * loaders run on the pool of the support library's package-private ModernAsyncTask.
     */
    static void settle() {
        Executor loaders;
        try {
            // THREAD_POOL_EXECUTOR must be a public static field, since getField sees only public
            // ones. Its class is package-private, so the field is opened before it is read.
            Field pool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            pool.setAccessible(true);
            loaders = (Executor) pool.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Both pools must be idle in the same check; a loader may hand work to an AsyncTask and
        // back.
        waitFor(() -> idle(loaders) && idle(AsyncTask.THREAD_POOL_EXECUTOR));
    }

    private static boolean idle(Executor executor) {
        // Assumes both executors are ThreadPoolExecutors; any other kind fails with
        // ClassCastException.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs action, which starts AsyncTasks, then change before they report back, as a rotation
     * or a user leaving the screen does; then lets them end.
     */
    static void meanwhile(Runnable action, Runnable change) {
        // This blocker goes into the serial queue first. Tasks started with execute() by action
        // then wait behind it until change has run; tasks sent to another executor are not held.
        CountDownLatch held = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        action.run();
        change.run();
        held.countDown();
        // The released tasks and any loaders they start are waited for before the caller asserts.
        settle();
    }

    /** Runs action, then takes the fragment off its screen before its tasks report back. */
    static void leaveDuring(Fragment fragment, Runnable action) {
        meanwhile(action, () -> {
            fragment.getFragmentManager().beginTransaction().remove(fragment).commit();
            // Makes the removal take effect now, while the tasks are still held.
            fragment.getFragmentManager().executePendingTransactions();
        });
    }

    static Intent next(Activity from) {
        // The intent is taken from the queue, so each call returns the next one started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    /** Starts the screen that from asked for, checking its class. */
    static <T extends Activity> T follow(Intent intent, Class<T> screen) {
        // The intent must name its component; an implicit intent fails here with
        // NullPointerException.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /** Hands the result of child back to from, which started it with request. */
    static void returnResult(Activity from, Intent request, Activity child) {
        assertTrue(child.isFinishing());
        // Delivers exactly the code and data that the child set before it finished.
        shadowOf(from).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /**
     * Waits, as a user does, until the list of fragment has finished loading and holds count rows.
     * The next action on the list then starts no new load while one is still on its way: the
     * support library's LoaderManager loses a load restarted in that window.
     */
    static ListView rows(final ListFragment fragment, final int count) {
        // A null cursor means the first load has not arrived; an empty list then is not yet the
        // final count.
        waitFor(() -> !fragment.getLoaderManager().hasRunningLoaders() && ((CursorAdapter) fragment.getListAdapter()).getCursor() != null
                && fragment.getListAdapter().getCount() == count);
        ListView list = fragment.getListView();
        // Under Robolectric the list has no child views until measured and laid out. Clicks and
        // context menus use getChildAt, so rows must be called before them.
        list.measure(0, 0);
        // 5000 px tall, so that every row the tests use gets a child view.
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    static String text(ListView list, int position, int viewId) {
        ListAdapter adapter = list.getAdapter();
        // A fresh row is inflated for each call, so the text does not depend on layout.
        return ((TextView) adapter.getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    /** The drawable resource shown by an image of a row. */
    static int icon(ListView list, int position, int viewId) {
        ImageView view = (ImageView) list.getAdapter().getView(position, null, list).findViewById(viewId);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Long-presses a row: the context menu shows as a dialog listing its items. */
    static AlertDialog contextMenu(ListView list, int position) {
        // Only true when a context menu was shown for that child.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The item of the menu on screen, or null when it is hidden. */
    static MenuItem item(AlertDialog menu, int id) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == id) {
                return (MenuItem) items.getItem(i);
            }
        }
        // Disabled items are still listed, so callers check isEnabled on a non-null item.
        return null;
    }

    static void pick(AlertDialog menu, int id) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == id) {
                // No row view is passed; the menu item's id stands as the row id.
                menu.getListView().performItemClick(null, i, id);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    /** Presses the button of the confirmation dialog on screen. */
    static void answer(int button) {
        // The first idle lets the dialog show; the second runs what the click posted.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    static int count(Uri uri, String selection, String... args) {
        Cursor cursor = resolver().query(uri, null, selection, args, null);
        // With no args, an empty selection-args array is passed.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    static Project project(Activity activity, String name, String customer) {
        // The id passed is 0, so the project is read back by name to get the stored id. Two
        // projects with the same name in one test would return the first.
        ServiceFactory.newProjectServiceInstance(activity).createNewProject(Project.newInstance(0L, name, customer, "About " + name, null));
        Cursor cursor = resolver().query(PocketRequirementsDB.Project.CONTENT_URI, null, "name = ?", new String[]{name}, null);
        cursor.moveToFirst();
        Project project = Project.fromCursor(cursor);
        cursor.close();
        return project;
    }

    static Section mainSection(Activity activity, Project project) {
        // A new project's first section is its main one.
        return ServiceFactory.newSectionServiceInstance(activity).getSectionList(project.getId()).get(0);
    }

    static Requirement requirement(Activity activity, Project project, Section section, String name, String moscow) {
        Requirement requirement = new Requirement();
        requirement.setUp_phase(Requirement.UP_INCEPTION);
        requirement.setSection_id(section.getId());
        // The number must be taken before the requirement is created, per section.
        requirement.setRequirement_id(ServiceFactory.newRequirementServiceInstance(activity).generateNewRequirementId(section.getId()));
        requirement.setType("Functional");
        requirement.setName(name);
        requirement.setDescription("Describes " + name);
        requirement.setMoscow(moscow);
        ServiceFactory.newRequirementServiceInstance(activity).createNewRequirement(requirement, project, section);
        return requirement;
    }
}
