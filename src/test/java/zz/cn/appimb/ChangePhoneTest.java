/*
 * Drives the change-phone screen against StubServer. Each test goes through submit, which signs
 * in, opens the screen, types a number and taps OK. The test then checks the toast, whether the
 * screen finished, and the phone saved through SP. The accepted case also checks the first user's
 * phone in the server's shared JSON state, which serverPhone reads.
 */
package zz.cn.appimb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;
import zz.cn.appimb.utils.SP;

/** Binding a new phone number, kept locally only once the server accepts it. */
public class ChangePhoneTest extends AppTestSupport {

    /**
     * The screen opened by the most recent submit call, kept so each test can inspect it after the
     * click.
     */
    private ChangePhoneActivity screen;

    private void submit(String number) {
        signIn("zhangsan", "2");
        screen = open(ChangePhoneActivity.class);
        screen.etNew.setText(number);
        screen.tvOk.performClick();
    }

    private static String serverPhone() {
        // The tests take this lock around every read or change of StubServer's shared state, and
        // this read follows the same rule.
        synchronized (StubServer.class) {
            return StubServer.state().getAsJsonArray("users").get(0).getAsJsonObject().get("phone").getAsString();
        }
    }

    @Test
    public void acceptedNumberIsSavedAndTheScreenCloses() {
        submit("13912345678");
        waitFor(screen::isFinishing);
        assertEquals("更换手机号码成功", lastToast().trim());
        assertEquals("13912345678", new SP(app).getUserPhone(""));
        assertEquals("13912345678", serverPhone());
    }

    @Test
    public void refusedNumberIsNotSaved() {
        submit("12345");
        // The refused case has no finish to wait for, so it polls for the failure toast;
        // String.valueOf turns a not-yet-shown null toast into "null" so that trim cannot throw.
        waitFor(() -> "更换手机号码失败".equals(String.valueOf(lastToast()).trim()));
        assertFalse(screen.isFinishing());
        // The saved phone is still the number the user had at sign-in, because nothing is stored
        // until the server accepts the change.
        assertEquals("13800000001", new SP(app).getUserPhone(""));
    }

    @Test
    public void emptyNumberIsNotSent() {
        submit("");
        // No request is expected, so the test only lets pending work run and then checks that no
        // progress dialog was ever created.
        settle();
        assertEquals("请输入需要重新绑定的手机号码", lastToast().trim());
        assertNull("no request, no progress dialog", ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());
    }
}
