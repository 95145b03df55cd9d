/*
 * Drives the success and failure screens that follow a face check. Each test builds an Attendance
 * intent with the local intent helper, opens a screen and runs the looper until the screen's
 * requests reach the stub server. It then checks screen text, the server's recorded JSON, stored
 * preferences, toasts, dialogs and the next activity started. Success and activation cover both
 * accepted and refused replies. The failure tests cover the failure report, the hint after
 * repeated failures, and the location and failure-count checks that come before a retry.
 */
package com.gardanex.livingdetect.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.aliyun.oss.ossdemo.Utils;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;
import zz.cn.appimb.AppTestSupport;
import zz.cn.appimb.application.ImbApplication;
import zz.cn.appimb.entity.Attendance;
import zz.cn.appimb.entity.EntityUtils;
import zz.cn.appimb.utils.SP;
import zz.cn.appimb.utils.TispToastFactory;

/** The success and failure screens after a face check. */
public class FaceResultTest extends AppTestSupport {
    private static final String ADDRESS = "河南省郑州市金水区花园路";

    @Before
    public void user() throws Exception {
        // Temp status "2" signs in an already activated user; the activation tests sign in again
        // with "1".
        signIn("zhangsan", "2");
        // Static fields outlive a test, so the failure counter, the refresh flag and
        // TispToastFactory's cached toast are reset.
        EntityUtils.error_time = 0;
        ImbApplication.isRefresh = false;
        ReflectionHelpers.setStaticField(TispToastFactory.class, "toast", null);
        File dir = new File(Utils.IMG_DIR);
        dir.mkdirs();
        // A 48x64 JPEG under the name the intent helper passes as namelocal, used as the capture
        // from the check.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "lzhangsan.jpg"))) {
            Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void successShowsTheCheckAndRecordsItOrShowsTheRefusal() {
        ResultYesActivity a = open(ResultYesActivity.class, intent(ResultYesActivity.class, "0", "1001", ADDRESS));
        // Waits until the screen raises isRefresh after it sends the record.
        waitFor(() -> ImbApplication.isRefresh);
        assertEquals("识别成功 zhangsan 金水区花园路", a.tvState.getText() + " " + a.tvName.getText() + " " + a.tvAddress.getText());
        // Date in the form yyyy/MM/dd HH:mm:ss.
        assertTrue(a.tvDate.getText().toString().matches("\\d{4}(/\\d\\d){2} \\d\\d(:\\d\\d){2}"));
        assertTrue(a.ivIcon.getDrawable() instanceof BitmapDrawable);
        synchronized (StubServer.class) {
            // The record holds noticeId 1001, noticeResult 1 and a photo named from the user and
            // the notice id.
            assertTrue(StubServer.state().get("results").toString().contains("1001\",\"noticeResult\":\"1\",\"noticePhoto\":\"zhangsan_1001.jpg"));
        }
        // Cleared so the second check shows whether a refused record sets the flag again.
        ImbApplication.isRefresh = false;
        ResultYesActivity b = open(ResultYesActivity.class, intent(ResultYesActivity.class, "0", "1002", ADDRESS)); // ended
        waitFor(() -> !b.dialog.isShowing());
        // A refusal shows as a failure with frvalue 95 in brackets and leaves isRefresh false.
        assertEquals("识别失败 (95) false", b.tvState.getText() + " " + ImbApplication.isRefresh);
    }

    @Test
    public void activationUploadsTheCaptureAndStoresTheTemplateStatus() {
        signIn("zhangsan", "1");
        ResultYesActivity a = open(ResultYesActivity.class, intent(ResultYesActivity.class, "1", "", ADDRESS));
        // Activation counts as done once the stored temp status turns to "2".
        waitFor(() -> "2".equals(new SP(app).getTempStatus("")));
        assertEquals("激活成功", a.tvState.getText().toString());
        // The upload path comes from school 101 set by signIn, the user and the empty notice id,
        // which gives the trailing underscore.
        waitFor(() -> Files.exists(StubServer.ossDir().resolve("rlsb/attendance/101/zhangsan_.jpg")));
        // already activated: nothing sent
        ResultYesActivity b = open(ResultYesActivity.class, intent(ResultYesActivity.class, "1", "", ADDRESS));
        // With the status now "2" the screen opens with no progress dialog, so nothing is sent.
        assertFalse(b.dialog.isShowing());
        // a refusal keeps status "1"
        signIn("zhangsan", "1");
        Intent i = intent(ResultYesActivity.class, "1", "", ADDRESS);
        ((Attendance) i.getSerializableExtra("attendance")).setCertNumber("nobody");
        ResultYesActivity c = open(ResultYesActivity.class, i);
        waitFor(() -> !c.dialog.isShowing());
        assertEquals("激活失败 (95) 1", c.tvState.getText() + " " + new SP(app).getTempStatus(""));
    }

    @Test
    public void activationWithoutTheCaptureClosesItsProgressAndSendsNothing() {
        signIn("zhangsan", "1");
        new File(Utils.IMG_DIR, "lzhangsan.jpg").delete();
        // another picture on the screen: Robolectric's decodeFile leaves an empty file behind
        ResultYesActivity a = open(ResultYesActivity.class, intent(ResultYesActivity.class, "1", "", ADDRESS).putExtra("namelocal", "none.jpg"));
        // texts appends a newline after each TextView, hence the trailing one.
        assertEquals("获取检测过程中，截取图片失败，请稍候重试...\n", lastToast());
        assertFalse(a.dialog.isShowing());
        assertEquals("1", new SP(app).getTempStatus(""));
    }

    @Test
    public void failureShowsTheReasonReportsItAndHintsFromTheThird() {
        for (int n = 1; n <= 3; n++) {
            ResultNoActivity a = open(ResultNoActivity.class, intent(ResultNoActivity.class, "0", "1001", ADDRESS));
            assertEquals("识别结果 抱歉，识别失败！" + EntityUtils.error_msg_1,
                    a.tvTitle.getText() + " " + a.tvIcon.getText() + a.tvIconResult.getText());
            // Copied into an effectively final local so the lambda below can read it.
            int count = n;
            // Each opening reports one failure, so the server's fails array grows to n.
            waitFor(() -> StubServer.state().getAsJsonArray("fails").size() == count);
            // The hint dialog is expected only when n = 3.
            assertEquals(n == 3, ShadowDialog.getLatestDialog() != null
                    && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("多次识别不成功"));
        }
    }

    @Test
    public void retryChecksLocationAndFailuresBeforeLiving() {
        // Opened with no address, so the retry has to get one from a location fix.
        ResultNoActivity a = open(ResultNoActivity.class, intent(ResultNoActivity.class, "0", "1001", null));
        a.btnGoHome.performClick();
        setLocation(SCHOOL_LAT, SCHOOL_LNG, ADDRESS);
        waitFor(a::isFinishing);
        Intent next = nextStarted();
        assertEquals(LivingActivity.class.getName() + ADDRESS, next.getComponent().getClassName() + next.getStringExtra("address"));
        // The attendance goes on inside a Bundle under "bundle", and noticeResult is still "0".
        assertEquals("0", ((Attendance) next.getBundleExtra("bundle").getSerializable("attendance")).getNoticeResult());
    }

    @Test
    public void leavingBeforeAFixStopsLocation() {
        // The controller is kept so the screen can be torn down while the location request is
        // still pending.
        ActivityController<ResultNoActivity> c = Robolectric.buildActivity(ResultNoActivity.class,
                intent(ResultNoActivity.class, "0", "1001", ADDRESS)).setup();
        c.get().btnGoHome.performClick();
        c.pause().stop().destroy();
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void retryIsRefusedOutsideTheSchoolAndAfterThreeFailures() {
        ResultNoActivity a = open(ResultNoActivity.class, intent(ResultNoActivity.class, "0", "1001", ADDRESS));
        a.btnGoHome.performClick();
        // A point away from the school with no geocoded address gets the out-of-school toast.
        setLocation(34.80, 113.70, null);
        waitFor(() -> "请在学校内进行识别操作\n".equals(lastToast()));
        synchronized (StubServer.class) {
            for (int n = 0; n < 3; n++) {
                // Adds three failures for this user and notice; Gson's parser accepts the unquoted
                // keys leniently.
                StubServer.state().getAsJsonArray("fails").add(JsonParser.parseString("{certNumber:zhangsan,noticeId:'1001'}"));
            }
        }
        // Back inside the school, so only the failure count is left to refuse the retry.
        setLocation(SCHOOL_LAT, SCHOOL_LNG, ADDRESS);
        a.btnGoHome.performClick();
        waitFor(() -> lastToast().contains("不能再进行识别"));
        assertFalse(a.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void activationRetryOpensLivingAtOnce() {
        signIn("zhangsan", "1");
        // The address comes from preferences here, because the intent carries none.
        new SP(app).setAddress(ADDRESS);
        ResultNoActivity a = open(ResultNoActivity.class, intent(ResultNoActivity.class, "1", "", null));
        assertEquals("激活结果 抱歉，激活失败了！ (95)", a.tvTitle.getText() + " " + a.tvIcon.getText());
        a.btnGoHome.performClick();
        // Living starts straight from the click, with no location fix, and uses the stored
        // address.
        Intent next = nextStarted();
        assertEquals(LivingActivity.class.getName() + ADDRESS, next.getComponent().getClassName() + next.getStringExtra("address"));
    }

    /** What LivingPresenter hands on. */
    private Intent intent(Class<?> type, String op, String noticeId, String address) {
        Attendance at = new Attendance();
        at.setNoticeId(noticeId);
        // noticeType is "0" for check-ins and null for activation.
        at.setNoticeType(op.equals("0") ? "0" : null);
        at.setOperationType(op);
        at.setCertNumber("zhangsan");
        at.setErrorMsg(EntityUtils.error_msg_1);
        // frvalue "95" is the score the screens show in brackets, and namelocal names the capture
        // that the @Before step writes.
        return new Intent(app, type).putExtra("attendance", at).putExtra("address", address).putExtra("frvalue", "95")
                .putExtra("namelocal", "lzhangsan.jpg");
    }
}
