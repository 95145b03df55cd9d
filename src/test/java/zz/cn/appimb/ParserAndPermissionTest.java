/*
 * Checks JSONParser and Permission under Robolectric. The parser cases show getJSONObject returns
 * null unless the text is a JSON object, and getJSONObjectArray returns null unless it is an array
 * whose items are all objects. The permission cases deny or grant permissions on the shadow
 * application, then check the group names checkPermissions reports and what requestPermissions
 * asks the system for or sends to the handler.
 */
package zz.cn.appimb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import zz.cn.appimb.application.ImbApplication;
import zz.cn.appimb.utils.Handler;
import zz.cn.appimb.utils.JSONParser;
import zz.cn.appimb.utils.Permission;

/** The rules of zz.cn.appimb.utils.JSONParser and Permission that the jobs rest on. */
public class ParserAndPermissionTest extends AppTestSupport {

    @Test
    public void parserReadsAnObjectAndGivesNullForAnythingElse() throws Exception {
        // resultData holds an array as a JSON string, read by a second parser.
        JSONObject o = new JSONParser("{\"result\":\"1\",\"resultData\":\"[{\\\"ID\\\":\\\"5001\\\"}]\"}").getJSONObject();
        assertEquals("1", o.getString("result"));
        assertEquals("5001", new JSONParser(o.getString("resultData")).getJSONObjectArray()[0].getString("ID"));
        // Null, empty, HTML and a bare array each give null rather than throwing.
        for (String bad : new String[]{null, "", "<html>404</html>", "[{\"a\":1}]"}) {
            assertNull(bad, new JSONParser(bad).getJSONObject());
        }
    }

    @Test
    public void parserReadsAnArrayOfObjectsOnly() throws Exception {
        JSONObject[] two = new JSONParser("[{\"a\":\"x\"},{\"a\":\"y\"}]").getJSONObjectArray();
        assertEquals(2, two.length);
        assertEquals("y", two[1].getString("a"));
        // An empty array gives an empty array, not null.
        assertEquals(0, new JSONParser("[]").getJSONObjectArray().length);
        // One non-object item makes the whole result null.
        for (String bad : new String[]{null, "", "{\"a\":1}", "[{\"a\":1},2]", "not json"}) {
            assertNull(bad, new JSONParser(bad).getJSONObjectArray());
        }
    }

    @Test
    public void missingPermissionsAreNamedOncePerGroup() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // All permissions granted gives an empty string.
        assertEquals("", Permission.checkPermissions(activity, null));
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Coarse and fine location are both denied, yet "位置" appears once.
        assertEquals("相机,位置", Permission.checkPermissions(activity, null));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        // Fine location stays denied from before; storage read and write share one name, so three
        // names.
        assertEquals("位置,SD卡,手机状态", Permission.checkPermissions(activity, null));
    }

    @Test
    public void requestAsksOnlyForWhatIsMissingElseTellsTheHandler() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> messages = new ArrayList<>();
        Handler handler = new Handler(activity) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        // Set true first, to see that the request path clears it.
        ImbApplication.isRefresh = true;
        Permission.requestPermissions(activity, handler);
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing missing: the handler gets NO once and no request is made.
        assertEquals(List.of(Permission.NO), messages);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        Permission.requestPermissions(activity, handler);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Only the two denied permissions are requested, in that order, with request code YES.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE},
                asked.requestedPermissions);
        assertEquals(Permission.YES, asked.requestCode);
        // A request sends no new handler message.
        assertEquals(1, messages.size());
        assertFalse(ImbApplication.isRefresh);
    }
}
