/*
 * Tests FragmentThree, the profile tab, hosted in a plain FragmentActivity. profile signs in with
 * a user and a face-template status, then host builds a fresh activity and commits the fragment at
 * once. The text helper reads a view of the current host; click performs a click, settles, and
 * returns the class the click started, or null when nothing started. The tests check labels for
 * each template status, the masked phone, the toast for missing permissions, and the leave flow
 * against the notices in StubServer.state().
 */
package zz.cn.appimb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;
import zz.cn.appimb.entity.Attendance;
import zz.cn.appimb.fragment.FragmentThree;
import zz.cn.appimb.utils.SP;

/** The profile tab, hosted in a plain FragmentActivity (MainActivity stops at the face-engine licence). */
public class ProfileTest extends AppTestSupport {

    /**
     * Each host() call replaces this field, so checks after a second profile call see the newest
     * tab.
     */
    private FragmentActivity host;

    private void profile(String user, String tempStatus) {
        signIn(user, tempStatus);
        host();
    }

    private void host() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow puts the fragment's views in place before settle and the lookups run;
        // android.R.id.content is the activity's content root.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentThree()).commitNow();
        settle();
    }

    private String text(int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    private String click(int id) {
        host.findViewById(id).performClick();
        settle();
        return startedClass();
    }

    @Test
    public void profileShowsTheUserAndItsRowsOpenTheirScreens() {
        profile("zhangsan", "2");
        // The help text appears only once the tab has finished loading, so the checks below wait
        // on it.
        waitFor(() -> text(R.id.tv_help).contains("首次使用请先采集人脸模板"));
        assertEquals("已激活", text(R.id.fragment_three_status));
        assertEquals("激活（练习）", text(R.id.fragment_three_did));
        // The phone is shown as its first three digits followed by eight asterisks.
        assertEquals("138********", text(R.id.fragment_three_tel));
        assertEquals("版本号：1.0", text(R.id.fragment_three_code));

        assertEquals(ChangePhoneActivity.class.getName(), click(R.id.fragment_three_change));
        assertEquals(PrivacyTreatyActivity.class.getName(), click(R.id.fragment_three_privacy));
        assertEquals(UploadActivity.class.getName(), click(R.id.fragment_three_upload));

        // The activate row starts an activity of the face-liveness library by class name. Its
        // Attendance travels in the "bundle" extra under the key "attendance".
        host.findViewById(R.id.fragment_three_did).performClick();
        Intent living = nextStarted();
        assertEquals("com.gardanex.livingdetect.view.LivingActivity", living.getComponent().getClassName());
        Attendance bean = (Attendance) living.getBundleExtra("bundle").getSerializable("attendance");
        assertEquals("zhangsan", bean.getCertNumber());
        assertEquals("1", bean.getOperationType());

        // Logging out opens the login screen and finishes the host.
        assertEquals(LoginActivity.class.getName(), click(R.id.btn_gohome));
        assertTrue(host.isFinishing());
    }

    @Test
    public void templateStatusDecidesTextAndAction() {
        // The statuses checked are: "0" waits for collection, "1" waits for activation, "2" is
        // activated (see the first test) and "3" waits for verification.
        profile("wangwu", "0");
        assertEquals("待采集", text(R.id.fragment_three_status));
        // the first commit hides the action while nothing is collected; the row still answers a click
        assertEquals(View.INVISIBLE, host.findViewById(R.id.fragment_three_did).getVisibility());
        assertEquals(CollectionActivity.class.getName(), click(R.id.fragment_three_did));

        profile("410102200501011234", "1");
        assertEquals("待激活", text(R.id.fragment_three_status));
        assertEquals("激活", text(R.id.fragment_three_did));
        // Only status "1" leaves the action visible, labelled as plain activation.
        assertEquals(View.VISIBLE, host.findViewById(R.id.fragment_three_did).getVisibility());

        profile("zhaoliu", "3");
        assertEquals("待验证", text(R.id.fragment_three_status));
        assertEquals(View.INVISIBLE, host.findViewById(R.id.fragment_three_did).getVisibility());
    }

    @Test
    public void missingPhoneIsMaskedAndMissingPermissionsAreNamed() {
        signIn("zhangsan", "2");
        // Even with the stored phone blank, the tab shows a masked number beginning with 158, so
        // the blank value is not what is displayed.
        new SP(app).setUserPhone("");
        // Each denied permission must be named in the toast, joined by a comma inside quotes; no
        // screen may start.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        host();
        assertEquals("158********", text(R.id.fragment_three_tel));
        host.findViewById(R.id.fragment_three_did).performClick();
        assertTrue(lastToast(), lastToast().contains("‘相机,手机状态’"));
        assertEquals(null, startedClass());
    }

    @Test
    public void leaveOpensWithTheOpenNotice() {
        profile("410102200501011234", "2");
        host.findViewById(R.id.fragment_three_leave).performClick();
        // The leave click waits for a server reply before starting anything, hence the wait.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent leave = nextStarted();
        assertEquals(LeaveActivity.class.getName(), leave.getComponent().getClassName());
        // The result extra carries the open notice's text.
        assertTrue(leave.getStringExtra("result").contains("六月第一次抽查"));
    }

    @Test
    public void leaveWithoutAnOpenNoticeShowsTheServersMessage() {
        synchronized (StubServer.class) {
            for (JsonElement n : StubServer.state().getAsJsonArray("notices")) {
                // Setting every notice's state to "1" leaves none open, so the server answers with
                // its message and the app shows it in a dialog.
                n.getAsJsonObject().addProperty("state", "1");
            }
        }
        profile("zhangsan", "2");
        host.findViewById(R.id.fragment_three_leave).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("没有检索到正在进行中的考勤通知"));
        assertEquals(null, startedClass());
    }
}
