/*
 * Exercises the notices fragment FragmentOne against the stub server: row texts and badges per
 * notice status, the switch that adds ended notices, the refusals a tap can meet before the
 * liveness screen, and pull-to-refresh with and without a network. A Before step wraps the xUtils
 * HttpManager in a dynamic proxy that records the last path segment of each request's URI into
 * calls, and an After step puts the real manager back. Most tests host FragmentOne alone through
 * notices(), change StubServer state under its class lock, then tap rows and wait for a toast or a
 * LivingActivity intent, checking calls for which service methods ran and in what order.
 */
package zz.cn.appimb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardanex.livingdetect.view.LivingActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.xutils.HttpManager;
import org.xutils.http.RequestParams;
import org.xutils.x;

import stubs.server.StubServer;
import zz.cn.appimb.entity.Attendance;
import zz.cn.appimb.fragment.FragmentOne;
import zz.cn.appimb.utils.SP;

/** The notices tab, its status table, the switch, pull to refresh and the chain a tap starts. */
public class NoticesTest extends AppTestSupport {
    /**
     * A thread-safe list, because the proxy runs on whichever thread issues a request while the
     * test thread reads the list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * The real manager, kept so the proxy can delegate to it and restoreHttp can reinstall it.
     */
    private HttpManager http;

    /** Notes the web-service method of every request the app sends. */
    @Before
    public void noteCalls() {
        http = x.http();
        x.Ext.setHttpManager((HttpManager) Proxy.newProxyInstance(HttpManager.class.getClassLoader(),
                new Class<?>[]{HttpManager.class}, (p, m, a) -> {
                    // Every RequestParams argument is recorded by its last path segment; a URI
                    // ending in /GetNoticeList records "GetNoticeList".
                    for (Object o : a) {
                        if (o instanceof RequestParams) {
                            String uri = ((RequestParams) o).getUri();
                            calls.add(uri.substring(uri.lastIndexOf('/') + 1));
                        }
                    }
                    // Each call, recorded or not, is forwarded unchanged to the real manager.
                    return m.invoke(http, a);
                }));
    }

    @After
    public void restoreHttp() {
        // x.Ext holds the manager statically, so without this the proxy would stay installed for
        // later tests.
        x.Ext.setHttpManager(http);
    }

    @Test
    public void mainTabListsOpenNoticesAndATapOpensLiveness() {
        signIn("zhangsan", "2");
        MainActivity main = open(MainActivity.class);
        FragmentOne tab = null;
        // Picks the FragmentOne among the fragments the activity added.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentOne) {
                tab = (FragmentOne) f;
            }
        }
        ListView list = list(tab);
        waitFor(() -> list.getAdapter() != null);
        // Position 0 is the list's header row (assertRows adds one for it), so 3 means two
        // notices.
        assertEquals(3, list.getCount());
        assertEquals("进行中\n抽查通知（实习期抽查）\n实习期抽查\n2025-06-03 09:00\n未抽查\n", texts(row(list, 1)));
        // School coordinates, so the GPS check on the tap passes.
        setLocation(SCHOOL_LAT, SCHOOL_LNG, "郑州市金水区花园路");
        Intent living = tap(list, 2);
        Attendance a = (Attendance) living.getBundleExtra("bundle").getSerializable("attendance");
        assertEquals("1001", a.getNoticeId());
        assertEquals("zhangsan", a.getCertNumber());
        assertEquals("0", a.getOperationType());
        assertEquals("郑州市金水区花园路", living.getStringExtra("address"));
        // The tap must end with ValidateGPS then GetFailInfo as the last two requests.
        assertEquals(List.of("ValidateGPS", "GetFailInfo"), calls.subList(calls.size() - 2, calls.size()));
    }

    /** Code, type, type text, state text, user text, badge, icon. */
    private static final Object[][] TABLE = {
            {"00", "0", "普通抽查", "进行中", "未抽查", R.drawable.status_bg_open, R.drawable.status_icon_open},
            {"01", "1", "定向抽查", "进行中", "已通过", R.drawable.status_bg_done, R.drawable.status_icon_done},
            {"02", "2", "实习抽查", "进行中", "未通过", R.drawable.status_bg_fail, R.drawable.status_icon_fail},
            {"10", "3", "实习期抽查", "已结束", "未抽查", R.drawable.status_bg_end, R.drawable.status_icon_end},
            {"11", "4", "越级抽检", "已结束", "已通过", R.drawable.status_bg_done, R.drawable.status_icon_done},
            {"12", "5", "校内抽查", "已结束", "未通过", R.drawable.status_bg_fail, R.drawable.status_icon_fail},
    };

    @Test
    public void rowsFollowTheStatusTableAndTheSwitchAddsEndedNotices() {
        signIn("zhangsan", "2");
        synchronized (StubServer.class) {
            JsonObject s = StubServer.state();
            JsonArray notices = new JsonArray();
            // One notice per table row, with ids "200" to "205", the code as title, and a day of
            // the month that falls as i rises.
            for (int i = 0; i < TABLE.length; i++) {
                String code = (String) TABLE[i][0], id = "20" + i;
                JsonObject n = new JsonObject();
                n.addProperty("noticeId", id);
                n.addProperty("schoolId", "101");
                n.addProperty("title", code);
                n.addProperty("type", (String) TABLE[i][1]);
                n.addProperty("date", "2025-06-0" + (9 - i));
                // The state is the code's first digit: 0 for the open rows, 1 for the ended ones.
                n.addProperty("state", code.substring(0, 1));
                notices.add(n);
                // A second digit of 2 gets three fail records (code "02" gives three for id
                // "202"); other codes get none.
                for (int k = code.charAt(1) == '2' ? 3 : 0; k > 0; k--) {
                    s.getAsJsonArray("fails").add(record(id, null));
                }
                // A second digit of 1 gets one result record with noticeResult "1".
                if (code.charAt(1) == '1') {
                    s.getAsJsonArray("results").add(record(id, "1"));
                }
            }
            s.add("notices", notices);
        }
        // notices() builds a fresh fragment, so its first load reads the edited state.
        ListView list = notices();
        // Before the switch only the three state-0 rows appear.
        assertRows(list, 3);
        ListAdapter before = list.getAdapter();
        // The switch is found from the root view because it sits outside the ListView; a reload
        // installs a new adapter, so waiting for a different instance shows the reload ended.
        list.getRootView().findViewById(R.id.fragment_one_switch).performClick();
        waitFor(() -> list.getAdapter() != before);
        assertRows(list, 6);
        ListAdapter all = list.getAdapter();
        // Switching back drops the ended notices again.
        list.getRootView().findViewById(R.id.fragment_one_switch).performClick();
        waitFor(() -> list.getAdapter() != all);
        assertRows(list, 3);
    }

    /**
     * Builds a record for zhangsan; with a null result the noticeResult property is left out,
     * which is how the fail records here are written.
     */
    private static JsonObject record(String noticeId, String result) {
        JsonObject r = new JsonObject();
        r.addProperty("certNumber", "zhangsan");
        r.addProperty("noticeId", noticeId);
        if (result != null) {
            r.addProperty("noticeResult", result);
        }
        return r;
    }

    private static void assertRows(ListView list, int rows) {
        // One extra for the header, which is also why rows are read from position i + 1.
        assertEquals(rows + 1, list.getCount());
        for (int i = 0; i < rows; i++) {
            Object[] want = TABLE[i];
            View row = list.getAdapter().getView(i + 1, null, list);
            // The notice's title property carries the code, which is expected in the endtime view,
            // while the title view shows the type text.
            assertEquals(want[0], text(row, R.id.attendance_item_endtime));
            assertEquals("抽查通知（" + want[2] + "）", text(row, R.id.attendance_item_title));
            assertEquals(want[3], text(row, R.id.attendance_item_value));
            assertEquals(want[4], text(row, R.id.attendance_item_status));
            // resId gives the drawable resource each background was created from, compared with
            // the table's badge and icon.
            assertEquals(want[5], resId(row.findViewById(R.id.linearLayout1).getBackground()));
            assertEquals(want[6], resId(row.findViewById(R.id.attendance_item_img).getBackground()));
            // The first row is white, every later one light grey.
            assertEquals(i == 0 ? Color.WHITE : Color.parseColor("#F7F7F7"),
                    ((ColorDrawable) row.findViewById(R.id.rl).getBackground()).getColor());
        }
    }

    @Test
    public void eachRefusalShowsItsToastAndOpensNothing() {
        signIn("zhangsan", "2");
        // No server change; the point differs from SCHOOL_LAT and SCHOOL_LNG, so only the place
        // check refuses.
        refused(null, 34.80, 113.68, "请在学校内进行抽查操作");
        refused(s -> s.getAsJsonArray("notices").remove(notice(s, "1001")), SCHOOL_LAT, SCHOOL_LNG, "抽检通知不存在");
        refused(s -> notice(s, "1001").addProperty("state", "1"), SCHOOL_LAT, SCHOOL_LNG, "本次抽检已经结束，不能再进行抽检");
        refused(s -> s.getAsJsonArray("users").remove(0), SCHOOL_LAT, SCHOOL_LNG, "学生信息不存在");
        // calls accumulates across cases; none of the first four refusals may reach GetFailInfo.
        assertFalse(calls.contains("GetFailInfo"));
        refused(s -> {
            for (int i = 0; i < 3; i++) {
                s.getAsJsonArray("fails").add(record("1001", null));
            }
        }, SCHOOL_LAT, SCHOOL_LNG, "本次抽查已识别失败3次，不能再进行识别，请联系老师");
        // Only the fail-count refusal reaches GetFailInfo, as the last request.
        assertEquals("GetFailInfo", calls.get(calls.size() - 1));
    }

    /** Loads the list, changes the server, taps notice 1001 at the given place and expects the toast. */
    private void refused(Consumer<JsonObject> change, double lat, double lng, String toast) {
        // Resets the stub before each case so the previous case's change does not carry over.
        StubServer.reset();
        ListView list = notices();
        if (change != null) {
            synchronized (StubServer.class) {
                change.accept(StubServer.state());
            }
        }
        setLocation(lat, lng, null);
        // Position 2 counts the header at 0; no row view is passed.
        list.performItemClick(null, 2, 2);
        // contains rather than equals, since other tests see the last toast ending in a newline.
        waitFor(() -> lastToast() != null && lastToast().contains(toast));
        settle();
        // Drains every started intent and fails, naming the toast, if any of them targets
        // LivingActivity.
        for (Intent i = nextStarted(); i != null; i = nextStarted()) {
            assertFalse(toast, i.getComponent().getClassName().equals(LivingActivity.class.getName()));
        }
    }

    private static JsonObject notice(JsonObject s, String id) {
        for (JsonElement e : s.getAsJsonArray("notices")) {
            if (id.equals(e.getAsJsonObject().get("noticeId").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        // A missing id fails the test with that id as the message.
        throw new AssertionError(id);
    }

    @Test
    public void practiceNoticeIsCheckedAgainstThePracticePlace() {
        signIn("410102200501011234", "1");
        ListView list = notices();
        setLocation(34.7500, 113.6000, "郑州市中原区建设路");
        // Position 1 is the first notice after the header.
        Attendance a = (Attendance) tap(list, 1).getBundleExtra("bundle").getSerializable("attendance");
        assertEquals("1003", a.getNoticeId());
        assertEquals("3", a.getNoticeType());
        // The message lists the recorded calls; the practice check must replace the school one,
        // not run beside it.
        assertTrue(calls.toString(), calls.contains("ValidatePracticeGPS") && !calls.contains("ValidateGPS"));
    }

    @Test
    public void templateStatusAndMissingPermissionsStopATap() {
        // Each of the three taps below is stopped before any request: first by the status given at
        // sign-in, then by status "3", then by denied permissions.
        signIn("zhangsan", "0");
        ListView list = notices();
        list.performItemClick(null, 2, 2);
        assertEquals("请联系老师采集人脸模板！\n", lastToast());
        new SP(app).setTempStatus("3");
        list.performItemClick(null, 2, 2);
        assertEquals("请联系老师验证人脸模板！\n", lastToast());
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        list.performItemClick(null, 2, 2);
        assertTrue(lastToast(), lastToast().startsWith("请允许程序使用‘相机,位置’权限"));
        settle();
        // Only the fragment's first list load was ever requested.
        assertEquals(List.of("GetNoticeList"), calls);
    }

    @Test
    public void pullingDownReloadsTheListAndShowsTheRefreshTime() {
        signIn("zhangsan", "2");
        ListView list = notices();
        // The refresh header is one of the list's own views, so its hint and time are found
        // through the list.
        TextView hint = list.findViewById(R.id.xlistview_header_hint_textview);
        TextView time = list.findViewById(R.id.xlistview_header_time);
        assertTrue(time.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        synchronized (StubServer.class) {
            // deepCopy keeps notice 1001 unchanged; the copy as 1005 makes three notices, so a
            // count of 4 with the header.
            JsonObject n = notice(StubServer.state(), "1001").deepCopy();
            n.addProperty("noticeId", "1005");
            StubServer.state().getAsJsonArray("notices").add(n);
        }
        ListAdapter before = list.getAdapter();
        pullDown(list);
        // The hint shows the refreshing state right after release, before the reload lands.
        assertEquals("正在刷新...", hint.getText().toString());
        waitFor(() -> list.getAdapter() != before);
        assertEquals(4, list.getCount());
        assertEquals("下拉刷新", hint.getText().toString());
        assertTrue(time.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void aRefreshWithoutNetworkEndsSoTheNextOneLoads() {
        signIn("zhangsan", "2");
        ListView list = notices();
        TextView hint = list.findViewById(R.id.xlistview_header_hint_textview);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network, so the next pull finds no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        pullDown(list);
        // Two seconds of main-looper time; the hint must be back to its pull state, showing the
        // refresh ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("下拉刷新", hint.getText().toString());
        shadowOf(cm).setActiveNetworkInfo(network);
        ListAdapter before = list.getAdapter();
        pullDown(list);
        waitFor(() -> list.getAdapter() != before);
        // Exactly two loads: the first one and the second pull; the offline pull sent nothing.
        assertEquals(List.of("GetNoticeList", "GetNoticeList"), calls);
    }

    private static void pullDown(ListView list) {
        // Every event shares the down time t; the finger goes down at y 10, drags to 200 and 600,
        // then lifts.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 600, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    /** FragmentOne alone in a plain FragmentActivity, with its first list loaded. */
    private static ListView notices() {
        // setup runs the activity to resumed; commitNow adds the fragment synchronously so its
        // view exists for list().
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentOne f = new FragmentOne();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        ListView list = list(f);
        waitFor(() -> list.getAdapter() != null);
        // Lets remaining posted work run after the adapter appears.
        settle();
        return list;
    }

    private static ListView list(Fragment f) {
        return f.getView().findViewById(R.id.fragment_one_list);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int resId(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    /** Taps a row and waits for LivingActivity to be started. */
    private static Intent tap(ListView list, int position) {
        // Passes the adapter-built row view along with its position.
        list.performItemClick(row(list, position), position, position);
        // A one-element array so the lambda can hand its result out.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each poll drains all started intents; any that are not LivingActivity are discarded.
            for (Intent i = nextStarted(); i != null; i = nextStarted()) {
                if (i.getComponent().getClassName().equals(LivingActivity.class.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
