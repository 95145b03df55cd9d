/*
 * Covers the leave screen and the request form against the server's notices and leaves. Without a
 * leave, loading the leave screen opens the request form by itself. Submitting a reason adds a
 * leave, and a reload through pause and resume shows it as pending. audit changes the last leave
 * on the server and then makes the screen reload it. The tests step through pending, rejected,
 * approved and unknown states.
 */
package zz.cn.appimb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

/** Leave information and the leave request. */
public class LeaveTest extends AppTestSupport {

    /**
     * Certificate number used as the login of the user whose leave is already on the server.
     */
    private static final String LI_SI = "410102200501011234";

    @Test
    public void withoutLeaveTheRequestOpensAndItsReasonIsSubmitted() {
        signIn("zhangsan", "2");
        // The controller is kept so the test can later pause and resume the screen, as on
        // returning from the form.
        ActivityController<LeaveActivity> c = Robolectric.buildActivity(LeaveActivity.class).setup();
        LeaveActivity leave = c.get();
        // notice is set once the open attendance notice has loaded.
        waitFor(() -> leave.notice != null);
        assertEquals("六月第一次抽查", leave.tvLevarTitle.getText().toString());
        assertEquals("2025-06-02 08:00:00", leave.tvStartDate.getText().toString());
        // With no leave yet for this notice, loading the screen starts RequestActivity by itself.
        Intent next = nextStarted();
        assertEquals(RequestActivity.class.getName(), next.getComponent().getClassName());

        // The started intent is passed on so the form receives the notice it belongs to.
        RequestActivity request = open(RequestActivity.class, next);
        // Dates are shown with a space where the notice's ISO time has "T", as in the notice the
        // refused test builds: "2025-06-02T18:00:00" is shown as "2025-06-02 18:00:00".
        assertEquals("2025-06-02 18:00:00", request.tvEndDate.getText().toString());
        request.etReason.setText("家中有事");
        request.tvSubmit.performClick();
        waitFor(request::isFinishing);
        assertEquals("请假申请已提交，请等待审核", toast());
        JsonObject sent = lastLeave();
        assertEquals("zhangsan", sent.get("certNumber").getAsString());
        assertEquals("1001", sent.get("noticeId").getAsString());
        assertEquals("家中有事", sent.get("vReason").getAsString());

        // back on the leave screen, the new leave is shown, pending
        c.pause().resume();
        waitFor(() -> "待审核".contentEquals(leave.tvState.getText()));
        assertEquals("家中有事", leave.tvReason.getText().toString());
        assertEquals(View.GONE, leave.tvApply.getVisibility());
        // Now that a leave exists, the reload opens no second form.
        assertNull(nextStarted());
    }

    @Test
    public void backingOutOfTheOpenedRequestStaysOnTheLeaveScreen() {
        signIn("zhangsan", "2");
        ActivityController<LeaveActivity> c = Robolectric.buildActivity(LeaveActivity.class).setup();
        waitFor(() -> c.get().notice != null);
        assertEquals(RequestActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The loaded notice object is kept so that a reload can be told apart by a new object.
        Object first = c.get().notice;
        c.pause().resume(); // back from the form, nothing sent
        // A different object proves the reload finished, even though its content is the same.
        waitFor(() -> c.get().notice != first);
        settle();
        // Returning without sending does not reopen the form; the apply button stays visible so
        // the user can open it by hand.
        assertNull(nextStarted());
        assertEquals(View.VISIBLE, c.get().tvApply.getVisibility());
    }

    @Test
    public void leaveAuditStates() {
        signIn(LI_SI, "1");
        LeaveActivity leave = open(LeaveActivity.class);
        waitFor(() -> leave.tvState.length() > 0);
        assertEquals("2025-06-01 20:15:30", leave.tvRequest.getText().toString());
        assertEquals("发烧就医", leave.tvReason.getText().toString());
        assertEquals("待审核", leave.tvState.getText().toString());
        // A pending leave shows an empty result and an empty audit note.
        assertEquals("", leave.tvResult.getText().toString());
        assertEquals("", leave.tvRReason.getText().toString());
        assertEquals(View.GONE, leave.tvApply.getVisibility());

        // Status "1" with result "0" is shown as audited and rejected, with the note and the apply
        // button showing.
        audit(leave, "1", "0", "材料不全");
        assertEquals("已审核", leave.tvState.getText().toString());
        assertEquals("驳回", leave.tvResult.getText().toString());
        assertEquals("材料不全", leave.tvRReason.getText().toString());
        assertEquals(View.VISIBLE, leave.tvApply.getVisibility());
        // a rejected leave may be asked again for the same notice
        leave.tvApply.performClick();
        Intent again = nextStarted();
        assertEquals(RequestActivity.class.getName(), again.getComponent().getClassName());
        // The form opened again is given the same notice, ID 1001.
        assertTrue(again.getStringExtra("notice").contains("\"ID\":\"1001\""));

        audit(leave, "1", "1", "同意");
        assertEquals("通过", leave.tvResult.getText().toString());
        assertEquals(View.GONE, leave.tvApply.getVisibility());

        // Status "2" with result "2" leaves both the state and result fields blank.
        audit(leave, "2", "2", "");
        assertEquals("", leave.tvState.getText().toString());
        assertEquals("", leave.tvResult.getText().toString());
    }

    @Test
    public void noOpenNoticeShowsItsToastAndOpensNothing() {
        signIn("zhangsan", "2");
        // Setting state "1" on every notice leaves no notice in progress.
        synchronized (StubServer.class) {
            for (JsonElement n : StubServer.state().getAsJsonArray("notices")) {
                n.getAsJsonObject().addProperty("state", "1");
            }
        }
        LeaveActivity leave = open(LeaveActivity.class);
        waitFor(() -> toast() != null);
        assertEquals("没有检索到正在进行中的考勤通知，无法进行请假操作！", toast());
        // With no open notice, tapping apply starts nothing.
        leave.tvApply.performClick();
        assertNull(nextStarted());
    }

    @Test
    public void refusedLeaveShowsTheServersMessageAndStays() {
        signIn("zhangsan", "2");
        // Hands a notice straight to the form, as LeaveActivity would.
        Intent intent = new Intent(app, RequestActivity.class)
                .putExtra("notice", "{\"ID\":\"1001\",\"vAttTitle\":\"六月第一次抽查\",\"dAttStartTime\":\"2025-06-02T08:00:00\",\"dAttEndTime\":\"2025-06-02T18:00:00\"}");
        RequestActivity request = open(RequestActivity.class, intent);
        // Submits without a reason; the form stays open and the server's list still holds only its
        // one seed leave.
        request.tvSubmit.performClick();
        waitFor(() -> toast() != null);
        assertEquals("请填写请假原因", toast());
        assertFalse(request.isFinishing());
        assertEquals(1, StubServer.state().getAsJsonArray("leaves").size());
    }

    /** The school audits the seed leave; the screen reloads it as on resume. */
    private static void audit(LeaveActivity leave, String status, String result, String note) {
        synchronized (StubServer.class) {
            JsonObject l = lastLeave();
            l.addProperty("iAuditStatus", status);
            l.addProperty("iAuditResult", result);
            l.addProperty("vAuditNote", note);
        }
        // "?" is a marker that no reply would carry; an empty audit note still changes the field
        // away from it, so the wait ends once the reload has filled the field.
        leave.tvRReason.setText("?");
        leave.getAttendanceInfo();
        waitFor(() -> !"?".contentEquals(leave.tvRReason.getText()));
    }

    private static String toast() {
        // Returns null when no toast has been shown yet, and otherwise the toast text without
        // surrounding whitespace.
        String t = lastToast();
        return t == null ? null : t.trim();
    }

    private static JsonObject lastLeave() {
        synchronized (StubServer.class) {
            // The last entry is the newest leave, either the seed or one just submitted; the lock
            // is reentrant, so audit can call this while holding it.
            var leaves = StubServer.state().getAsJsonArray("leaves");
            return leaves.get(leaves.size() - 1).getAsJsonObject();
        }
    }
}
