package zz.cn.appimb;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.aliyun.oss.ossdemo.Utils;

import sellerel.utils.SpUtils;
import stubs.server.StubServer;
import zz.cn.appimb.application.ImbApplication;
import zz.cn.appimb.utils.SP;

/** What every test shares: the server stand-in, the device, a signed-in user and waiting for the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /** School 101 of the seed, and a point inside its radius. */
    protected static final double SCHOOL_LAT = 34.7466, SCHOOL_LNG = 113.6254;

    protected Application app;

    @Before
    public void startServerAndDevice() {
        // the live face flow's folder is a fixed path, not the per-test files folder
        File[] images = new File(Utils.IMG_DIR).listFiles();
        for (File image : images == null ? new File[0] : images) {
            image.delete();
        }
        StubServer.start();
        StubServer.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    /** Runs the main looper, with the clock moving, until the condition holds (fails after 10 s). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            step();
        }
    }

    /** Lets the app run for a while: requests answered, posted work done. */
    protected static void settle() {
        for (int i = 0; i < 60; i++) {
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's location, with the address its geocoder gives for it. */
    protected void setLocation(double lat, double lng, String address) {
        if (address != null) {
            Object client = ReflectionHelpers.getField(((ImbApplication) app).locationService, "client");
            Geocoder geocoder = ReflectionHelpers.getField(client, "geocoder");
            Address a = new Address(Locale.CHINA);
            a.setAddressLine(0, address);
            a.setAdminArea("河南省");
            a.setLocality("郑州市");
            shadowOf(geocoder).setFromLocation(Collections.singletonList(a));
        }
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(15);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The school chosen on ChoseSchoolActivity. */
    protected void chooseSchool(String id, String name) {
        SpUtils.putString(app, "schoolId", id);
        SpUtils.putString(app, "schoolName", name);
    }

    /** What LoginActivity keeps after a login of this seed user. */
    protected void signIn(String user, String tempStatus) {
        chooseSchool("101", "第一职业中学");
        SP sp = new SP(app);
        sp.setUserName(user);
        sp.setTempStatus(tempStatus);
        sp.setUserRealName("张三");
        sp.setUserSchool("第一职业中学");
        sp.setUserPhone("13800000001");
        ImbApplication.certNumber = user;
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The next activity the app started that names its class, or null. */
    protected static Intent nextStarted() {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    protected static String startedClass() {
        Intent next = nextStarted();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The text of the newest toast, plain or the app's own TispToastFactory view. */
    protected static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (toast.getView() != null) {
            return texts(toast.getView());
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Every text a view tree holds, one after the other. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
