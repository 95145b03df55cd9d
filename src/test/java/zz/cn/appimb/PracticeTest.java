/*
 * Tests the practice-location upload screen and the change-request screen against the in-process
 * stub server. Each test signs in a student and opens UploadActivity or ApplyActivity. It then
 * clicks through the screen and checks toasts, view visibility and the JSON that
 * StubServer.state() holds. Every edit this file makes to that state is done while holding the
 * StubServer class lock; setup edits include a blanked coordinate, an ended period and a prepared
 * change request. The practice and changes helpers read that same state, so checks see exactly
 * what the app's requests stored.
 */
package zz.cn.appimb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatus;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;
import zz.cn.appimb.entity.AttenStudent;

/** The practice location and the change request. */
public class PracticeTest extends AppTestSupport {

    /**
     * Login of the second student, whose practice record (ID 5002) already holds coordinates; the
     * change-request tests rely on that.
     */
    private static final String LI_SI = "410102200501011234";

    /**
     * Covers three steps in order: the first fix centres the map, a submit stores the coordinates,
     * and a second submit is refused.
     */
    @Test
    public void practiceLocationIsSubmittedOnce() {
        signIn("zhangsan", "2");
        setLocation(34.7500, 113.6000, "郑州市中原区建设路20号");
        UploadActivity upload = open(UploadActivity.class);
        TextView address = upload.findViewById(R.id.upload_tv_address);
        // The address label is expected to show province plus city, not the street line given to
        // setLocation.
        waitFor(() -> address.length() > 0);
        assertEquals("河南省郑州市", address.getText().toString());
        // Both the map centre and the my-location marker must follow the first fix, to within 1e-9
        // degrees.
        MapStatus centre = upload.baiduMap.getMapStatus();
        assertEquals(34.7500, centre.target.latitude, 1e-9);
        assertEquals(113.6000, centre.target.longitude, 1e-9);
        assertEquals(113.6000, upload.baiduMap.getMyLocationData().longitude, 1e-9);
        // The change action stays hidden while this practice has no stored coordinates.
        assertEquals(View.GONE, upload.tvAudit.getVisibility());
        // later fixes do not move the map
        setLocation(34.8000, 113.7000, null);
        // settle lets the second fix, which reaches the activity through the main looper, be
        // handled before the map status is compared.
        settle();
        assertEquals(centre, upload.baiduMap.getMapStatus());

        // A successful submit reveals the change action, which is what the wait below detects.
        upload.tvCommit.performClick();
        waitFor(() -> upload.tvAudit.getVisibility() == View.VISIBLE);
        assertEquals("经纬度上传成功！", toast());
        JsonObject stored = practice("5001");
        // Coordinates are stored as strings without trailing zeros: 113.6000 becomes "113.6" and
        // 34.7500 becomes "34.75". X holds the longitude and Y the latitude.
        assertEquals("113.6", stored.get("vPraGPSX").getAsString());
        assertEquals("34.75", stored.get("vPraGPSY").getAsString());

        // the second submit is refused by the app itself: nothing reaches the server
        synchronized (StubServer.class) {
            // Blanking the stored X proves the point: if the app sent the coordinates again, the
            // field would be filled again and the last assertion would fail.
            stored.addProperty("vPraGPSX", "");
        }
        upload.tvCommit.performClick();
        settle();
        assertEquals("本次实习已经提交过实习地点坐标，不允许重复提交！", toast());
        assertEquals("", practice("5001").get("vPraGPSX").getAsString());
    }

    /**
     * Before any fix, a submit only asks the user to wait. Destroying the screen must leave no
     * location listener registered.
     */
    @Test
    public void beforeAFixSubmitOnlyAsksToWaitAndLeavingStopsLocation() {
        signIn("zhangsan", "2");
        // Built through an ActivityController, not open, so the test can drive pause, stop and
        // destroy itself.
        ActivityController<UploadActivity> c = Robolectric.buildActivity(UploadActivity.class).setup();
        UploadActivity upload = c.get();
        // The attStu field is read by reflection; once it is set, the screen has loaded its data
        // but has still had no location.
        waitFor(() -> ReflectionHelpers.getField(upload, "attStu") != null);
        upload.tvCommit.performClick();
        assertEquals("正在定位，请稍后...", toast());
        assertEquals("", practice("5001").get("vPraGPSX").getAsString());
        c.pause().stop().destroy();
        // The Robolectric LocationManager shadow must hold no update listeners, so leaving the
        // screen has stopped its location client.
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void outsideAPracticePeriodBothActionsAreHidden() {
        signIn("zhangsan", "2");
        synchronized (StubServer.class) {
            // Moves the practice's end date so that the current day falls outside the period.
            practice("5001").addProperty("dPraEndDate", "2025-01-31");
        }
        UploadActivity upload = open(UploadActivity.class);
        // Hiding the submit action is the sign that the period check has finished.
        waitFor(() -> upload.tvCommit.getVisibility() == View.GONE);
        assertEquals(View.GONE, upload.tvAudit.getVisibility());
        assertEquals("当前学生不在实习期内，不需要进行位置上传操作", toast());
    }

    @Test
    public void changeRequestIsSubmittedAndLocksTheForm() {
        signIn(LI_SI, "1");
        UploadActivity upload = open(UploadActivity.class);
        waitFor(() -> ReflectionHelpers.getField(upload, "attStu") != null);
        // stored coordinates: the change action stays, a submit is refused
        upload.tvCommit.performClick();
        assertEquals("本次实习已经提交过实习地点坐标，不允许重复提交！", toast());
        // The change action stays visible because this practice already has stored coordinates.
        assertEquals(View.VISIBLE, upload.tvAudit.getVisibility());
        upload.tvAudit.performClick();
        // nextStarted gives the intent the click started; opening ApplyActivity with it hands over
        // the intent's extras.
        Intent next = nextStarted();
        assertEquals(ApplyActivity.class.getName(), next.getComponent().getClassName());

        ApplyActivity apply = open(ApplyActivity.class, next);
        // The old address and old unit are copied from the stored practice record.
        assertEquals("中原区建设路20号", apply.tvOldAdd.getText().toString());
        assertEquals("示例电子有限公司", apply.tvOldUnit.getText().toString());
        assertTrue(apply.etNewAdd.isEnabled());
        // Validation checks the new address first and then the new unit; the note is not checked
        // at these two steps.
        apply.tvCommit.performClick();
        assertEquals("请输入新实习地点！", toast());
        apply.etNewAdd.setText("高新区科学大道1号");
        apply.tvCommit.performClick();
        assertEquals("请输入新实习单位！", toast());
        // Nothing may reach the server while validation fails.
        assertEquals(0, changes().size());

        apply.etNewUnit.setText("示例软件有限公司");
        apply.etNote.setText("单位搬迁");
        apply.tvCommit.performClick();
        // Hiding the submit action marks a successful request; the form then locks in the pending
        // state.
        waitFor(() -> apply.tvCommit.getVisibility() == View.GONE);
        assertEquals("位置变更提交成功！", toast());
        assertLocked(apply, "待审核");
        JsonObject sent = changes().get(0).getAsJsonObject();
        // FID is the ID of the student's practice record, 5002.
        assertEquals("5002", sent.get("FID").getAsString());
        assertEquals("中原区建设路20号", sent.get("vPraOldAddress").getAsString());
        assertEquals("示例软件有限公司", sent.get("vPraNewUnit").getAsString());
        assertEquals("单位搬迁", sent.get("vPraNote").getAsString());
    }

    @Test
    public void existingChangeRequestFillsAndLocksTheForm() {
        signIn(LI_SI, "1");
        JsonObject c = new JsonObject();
        // Every field of a change entry is first set to an empty string; the fields the test
        // checks are set after this loop.
        for (String k : new String[]{"ID", "FID", "vPraSchoolID", "vPraSchoolName", "vPraCertNumber", "vPraName", "vPraOldAddress",
                "vPraOldUnit", "dPraDate", "iPraAuditPerson", "dPraAuditTime", "iPraAuditResult", "vPraAuditReason"}) {
            c.addProperty(k, "");
        }
        c.addProperty("vPraCertNumber", LI_SI);
        c.addProperty("vPraNewAddress", "二七区大学路5号");
        c.addProperty("vPraNewUnit", "示例物流有限公司");
        c.addProperty("vPraNote", "换岗");
        // An audit status of "1" is expected to show as "已审核".
        c.addProperty("iPraAuditStatus", "1");
        synchronized (StubServer.class) {
            changes().add(c);
        }
        // Only the certificate number is set, so the screen must find the stored request by that
        // number alone.
        AttenStudent student = new AttenStudent();
        student.setvPraCertNumber(LI_SI);
        ApplyActivity apply = open(ApplyActivity.class, new Intent(app, ApplyActivity.class).putExtra("attStu", student));
        waitFor(() -> apply.tvCommit.getVisibility() == View.GONE);
        assertEquals("二七区大学路5号", apply.etNewAdd.getText().toString());
        assertEquals("示例物流有限公司", apply.etNewUnit.getText().toString());
        assertEquals("换岗", apply.etNote.getText().toString());
        assertLocked(apply, "已审核");
    }

    /**
     * Checks that all three inputs are disabled and that the state row is visible with the given
     * text, ignoring surrounding whitespace.
     */
    private static void assertLocked(ApplyActivity apply, String state) {
        assertFalse(apply.etNewAdd.isEnabled());
        assertFalse(apply.etNewUnit.isEnabled());
        assertFalse(apply.etNote.isEnabled());
        assertEquals(View.VISIBLE, apply.llState.getVisibility());
        assertEquals(state, apply.etState.getText().toString().trim());
    }

    /**
     * Trims the last toast so trailing line breaks do not matter; with no toast it returns null.
     */
    private static String toast() {
        String t = lastToast();
        return t == null ? null : t.trim();
    }

    /**
     * Scans the "practices" array in order and returns the matching element itself, not a copy.
     * Edits to the returned object therefore change the server state; when no ID matches, it
     * returns null.
     */
    private static JsonObject practice(String id) {
        synchronized (StubServer.class) {
            for (var e : StubServer.state().getAsJsonArray("practices")) {
                if (id.equals(e.getAsJsonObject().get("ID").getAsString())) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /**
     * Returns the live "changes" array, so size and get reflect what the server has stored up to
     * that moment.
     */
    private static JsonArray changes() {
        return StubServer.state().getAsJsonArray("changes");
    }
}
