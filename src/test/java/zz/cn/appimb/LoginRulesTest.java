/*
 * Covers the login rules not checked in LoginTest, and the code check that follows a SignNum "6"
 * login. logIn fills the form, sets a location at the school and waits for the login screen to
 * close. tap waits 300 ms in real time before each click. getCode requests a code and waits for
 * its progress dialog to close. code reads the issued code from the server's "codes" map.
 */
package zz.cn.appimb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.x;

import stubs.server.StubServer;
import zz.cn.appimb.entity.User;
import zz.cn.appimb.utils.TemplateService;
import zz.cn.appimb.utils.Util;

/** Login rules beyond LoginTest, and the validation code asked for after a SignNum "6" login. */
public class LoginRulesTest extends AppTestSupport {

    @Test
    public void emptySchoolOrNameIsRefusedWithItsToast() {
        LoginActivity login = open(LoginActivity.class);
        login.etUsername.setText("zhangsan");
        login.etPassword.setText("123456");
        // Without a chosen school, the login is refused before the name is checked.
        tap(login.findViewById(R.id.login_commit));
        assertEquals("请选择学校！\n", lastToast());
        chooseSchool("101", "第一职业中学");
        // The login screen is opened again after choosing a school, so that it reads the saved
        // choice.
        login = open(LoginActivity.class);
        tap(login.findViewById(R.id.login_commit));
        assertEquals("请输入用户名！\n", lastToast());
        settle();
        assertFalse(login.isFinishing());
    }

    @Test
    public void templateStatusOtherThanZeroStartsTheTemplateService() {
        chooseSchool("102", "第二职业中学");
        logIn("zhaoliu", "654321");
        assertEquals(MainActivity.class.getName(), startedClass());
        // zhaoliu logs in at school 102 and goes to the main screen, and the template service is
        // started as well.
        assertEquals(TemplateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void signNumSixLoginIsConfirmedByTheServersCode() throws Exception {
        chooseSchool("101", "第一职业中学");
        logIn("wangwu", "123456");
        // wangwu goes to the validation screen instead, and no service is started yet.
        Intent validate = nextStarted();
        assertEquals(ValidateActivity.class.getName(), validate.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        ValidateActivity activity = open(ValidateActivity.class, validate);
        assertEquals("wangwu", activity.etUsername.getText().toString());
        getCode(activity);
        // getCode made the server issue this code, so typing it back completes the login.
        activity.etCode.setText(code("wangwu"));
        tap(activity.findViewById(R.id.validate_commit));
        assertEquals(MainActivity.class.getName(), startedClass());
        // The user is stored in the xUtils database with SignNum "6" and template status "0".
        User saved = x.getDb(Util.daoConfig).selector(User.class).where("userName", "=", "wangwu").findFirst();
        assertEquals("6", saved.getSignNum());
        assertEquals("0", saved.getTempStatus());
    }

    @Test
    public void wrongOrMissingValidationCodeShowsItsToast() {
        signIn("wangwu", "0");
        ValidateActivity activity = open(ValidateActivity.class);
        activity.etCode.setText("");
        tap(activity.findViewById(R.id.validate_commit));
        assertEquals("验证码不正确，请确认后重试\n", lastToast());
        getCode(activity);
        String code = code("wangwu");
        // Picks whichever of two fixed codes differs from the issued one, so the code typed is
        // always wrong.
        activity.etCode.setText(code.equals("000000") ? "111111" : "000000");
        long shown = System.currentTimeMillis() + 3600; // the same toast shows again after 3.5 s
        waitFor(() -> System.currentTimeMillis() > shown);
        tap(activity.findViewById(R.id.validate_commit));
        assertEquals("验证码不正确，请确认后重试\n", lastToast());
        // Exactly two toasts were shown, so the second wrong code did show its toast again after
        // the pause.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(nextStarted());
    }

    private LoginActivity logIn(String user, String password) {
        LoginActivity login = open(LoginActivity.class);
        login.etUsername.setText(user);
        login.etPassword.setText(password);
        setLocation(SCHOOL_LAT, SCHOOL_LNG, "郑州市金水区花园路");
        tap(login.findViewById(R.id.login_commit));
        waitFor(login::isFinishing);
        return login;
    }

    /** Taps "get code" and waits for the answer to arrive (its progress dialog closes). */
    private static void getCode(ValidateActivity activity) {
        tap(activity.findViewById(R.id.validate_getvalidate));
        // The tap is expected to open a progress dialog; the wait ends once it is dismissed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** xUtils drops a click that comes within 300 ms (real time) of the one before. */
    private static void tap(View view) {
        long after = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > after);
        view.performClick();
    }

    private static String code(String user) {
        synchronized (StubServer.class) {
            // Codes are keyed by user name.
            return StubServer.state().getAsJsonObject("codes").get(user).getAsString();
        }
    }
}
