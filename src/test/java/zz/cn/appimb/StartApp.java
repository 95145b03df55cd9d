/*
 * Runs the app as a screen-by-screen walk rather than as an assertion test. main runs the start
 * method through JUnitCore so that the Robolectric runner builds the Android environment, prints
 * any failure traces and exits with 0 or 1. start sets a device fix, opens the launcher activity
 * and, for each screen, settles, reports it, and follows the next started intent that names a
 * component. The walk ends once a screen has started no such intent.
 */
package zz.cn.appimb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/**
 * The start command (README), not a test: starts the server stand-in, launches the manifest's
 * launcher activity under Robolectric with a device location set, lets it settle and prints what
 * each screen that opens shows (its visible texts), with a PNG of it in target/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // Calling start directly would skip the Robolectric runner; going through JUnitCore gives
        // it the simulated Android runtime.
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(34.7466);
        location.setLongitude(113.6254);
        location.setAccuracy(20);
        // Setting the fix before launch lets it become the last known location, which the location
        // stub hands to a client when that client starts.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first matching launcher activity is used; with none, get(0) throws and the run
        // fails.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        Activity activity = open(launchers.get(0).activityInfo.name, launch);
        while (activity != null) {
            settle();
            show(activity);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Intents without a component, such as an implicit view of a link, cannot be opened by
            // class name, so they are skipped. Only intents queued on the current activity are
            // considered.
            while (next != null && next.getComponent() == null) {
                next = shadowOf(activity).getNextStartedActivity();
            }
            activity = next == null ? null : open(next.getComponent().getClassName(), next);
        }
    }

    private static Activity open(String className, Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Runs 150 rounds, each advancing the main looper by 10 ms and sleeping 10 ms of real time.
     * That gives about 1.5 s of each, so work on other threads, such as stub server replies, can
     * post its results.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        printTexts(root);
        // A decor view that was never laid out has zero size; Bitmap.createBitmap rejects a zero
        // width or height, so no picture is taken then.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory; opening the same screen class twice
            // overwrites its file.
            String file = "target/" + activity.getClass().getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(screen saved to " + file + ")");
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // The hint is printed, in brackets, only when the view's text is empty.
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            } else if (hint != null && hint.length() > 0) {
                System.out.println("  [" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
