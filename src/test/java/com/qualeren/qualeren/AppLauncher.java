/*
 * Drives the app through Robolectric the way a user would, and supplies the helpers the other
 * screen tests use. launch() follows the manifest's launcher intent to its activity, runs the
 * services it started, and advances the main looper 2 s. It then builds whatever activity the
 * splash recorded as started. goThroughTutorial() taps the visible page's go button until the
 * tutorial finishes. home() chains two launches around it. find() and drawerList() locate views in
 * the decor tree, and show() dumps that tree and draws it to a PNG, which needs the native
 * graphics mode declared on the class.
 */
package com.qualeren.qualeren;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeren.qualeren.activity.HomeActivity;
import com.qualeren.qualeren.adapter.DrawerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would (the manifest's launcher activity, then the screen it opens), twice:
 * the first start reaches the tutorial, the next one the home screen. Prints each screen's view tree
 * and writes a picture of it. Run by RunApp (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Runs the sequence the class comment describes. Each step depends on the one before it,
     * because the tutorial is only passed once its activity has been tapped through.
     */
    @Test
    public void start() throws Exception {
        // Called before the first launch, since launch() itself calls
        // LocalBackend.runStartedServices().
        LocalBackend.start();
        Activity first = launch();
        show("first start", first);
        goThroughTutorial(first);
        show("next start", launch());
    }

    /** Launches the manifest's launcher activity and follows it past the splash screen. */
    static Activity launch() throws Exception {
        // The package manager resolves the activity declared as launcher. If none is declared, the
        // intent is null and activityClass fails with a NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the splash through create, start, post-create, resume and visible, so
        // anything it posts or starts there is queued by the time the next lines run.
        Activity splash = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        // Services the splash started are only recorded by Robolectric; they run here, before the
        // clock moves, so their work precedes the splash's delayed steps.
        LocalBackend.runStartedServices();
        // The main looper is paused, so idleFor moves its clock 2000 ms ahead and runs everything
        // posted for that span. A hand-off delayed by more than 2 s would leave next null and the
        // following build failing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Robolectric records started activities instead of starting them. This pops the oldest
        // one, and the next line builds it by hand.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        // Runs work the new screen posted during setup, such as fragment transactions, before the
        // caller inspects its views.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The app started as a user does, past the tutorial, on its home screen. */
    static HomeActivity home() throws Exception {
        // The first launch is expected to be the tutorial and is tapped through. The second must
        // be the home screen, or the cast throws ClassCastException.
        goThroughTutorial(launch());
        return (HomeActivity) launch();
    }

    /** Taps the go button of the page on screen, as a user does, until the tutorial closes. */
    static void goThroughTutorial(Activity tutorial) {
        // The cap of 10 taps keeps a tutorial that never finishes from looping forever; after 10
        // taps the method returns without failing. Each tap is followed by idle() so the page
        // change or finish it posts has run before isFinishing() is checked again.
        for (int tap = 0; tap < 10 && !tutorial.isFinishing(); tap++) {
            pageOnScreen(tutorial).findViewById(R.id.go_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The home screen the tutorial opened is left unstarted: the next launch starts the app again.
        while (shadowOf(tutorial).getNextStartedActivity() != null) { }
    }

    /** A first start, swiped to the tutorial's last page, where the given button opens the screen of the given type. */
    static <T extends Activity> T openFromTutorialLastPage(int button, Class<T> type) throws Exception {
        // Meant for a first start, where launch() returns the tutorial; on a later start the pager
        // lookup returns null.
        Activity tutorial = launch();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tuto_viewpager);
        // Jumps to position count - 1, e.g. page 3 of 4, without tapping through the earlier
        // pages.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        pageOnScreen(tutorial).findViewById(button).performClick();
        // Builds the screen from the intent the button recorded. If the button started nothing,
        // the intent is null.
        return Robolectric.buildActivity(type, shadowOf(tutorial).getNextStartedActivity()).setup().get();
    }

    /**
     * The fragment manager keeps neighbouring pages alive too, so the visible page is picked by
     * matching each fragment's "TUTO_SCREEN_PAGE" argument to the pager's current item.
     */
    private static View pageOnScreen(Activity tutorial) {
        int current = ((ViewPager) tutorial.findViewById(R.id.tuto_viewpager)).getCurrentItem();
        for (Fragment page : ((FragmentActivity) tutorial).getSupportFragmentManager().getFragments()) {
            // Null entries are skipped because the manager's list can hold them. A page created
            // without arguments would throw here.
            if (page != null && page.getArguments().getInt("TUTO_SCREEN_PAGE") == current) return page.getView();
        }
        throw new AssertionError("no tutorial page on screen");
    }

    /** Taps the drawer entry with the given name, as a user does. */
    static void openDrawerEntry(Activity activity, String name) {
        // Rows are made fresh through getView with no convertView, so they are not the list's
        // attached children. The first row whose name label matches wins.
        ListView list = drawerList(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows without a name view, where findViewById returns null, are skipped.
            TextView label = (TextView) row.findViewById(R.id.name);
            if (label != null && name.equals(label.getText().toString())) {
                // A row with its own click listener handles the tap itself. Otherwise the list's
                // item click listener is called with the row's position and id, which is what a
                // real tap on an item does.
                if (row.hasOnClickListeners()) row.performClick();
                else list.performItemClick(row, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no row's label equals the name exactly, e.g. "contact" does not match
        // "Contact".
        throw new AssertionError("no drawer entry " + name);
    }

    static ListView drawerList(Activity activity) {
        // Several ListViews can sit in the decor tree; the drawer is the first one, depth first,
        // whose adapter is a DrawerAdapter. Returns null if there is none.
        return find(activity.getWindow().getDecorView(), ListView.class, list -> list.getAdapter() instanceof DrawerAdapter);
    }

    /** The first view of the given type under a view, depth first. */
    static <T extends View> T find(View view, Class<T> type) {
        // The predicate accepts every view, so the first instance of the type in pre-order is
        // returned.
        return find(view, type, found -> true);
    }

    /**
     * Pre-order: a view is tested before its children, and children in index order, so a match in
     * child 0's subtree beats a direct child 1. Returns null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type, Predicate<T> wanted) {
        if (type.isInstance(view) && wanted.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * forName yields Class<?>; the unchecked cast does not check the type, so a non-Activity class
     * name only fails later, in buildActivity.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // A launch intent without a component makes getComponent() null and this line throw.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void show(String title, Activity activity) throws Exception {
        System.out.println("== " + title + ": " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // The output folder comes from the "screenshot.dir" system property and defaults to
        // target/screenshots. Files are named after the activity's simple class name, so two
        // screens of the same class overwrite each other.
        String path = System.getProperty("screenshot.dir", "target/screenshots");
        File file = new File(path, activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        // The bitmap takes the decor view's laid-out size. A view of width or height 0 makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // Hidden and gone views are skipped together with their whole subtree, so the dump shows
        // only what is on screen.
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Views without an id carry View.NO_ID, -1, so only positive ids are looked up.
        if (view.getId() > 0) {
            try {
                // Generated ids have no resource entry and getResourceEntryName throws. The catch
                // just leaves the name off that line.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level adds two spaces, so a view three levels below the root is printed after
            // six spaces.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
