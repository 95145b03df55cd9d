/*
 * Covers the login screen with StubServer. A new user sees the school prompt, and the school
 * picker is started on top. A password login sends the device fix and saves the profile. A wrong
 * password leaves the screen open with the server's message. A certificate-number user name hides
 * the password field.
 */
package zz.cn.appimb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;

import stubs.server.StubServer;

import zz.cn.appimb.utils.SP;

/** The launcher, and login by school, name and password. */
public class LoginTest extends AppTestSupport {

    @Test
    public void newUserStartsOnLoginWithSchoolChoiceOnTop() {
        LoginActivity login = open(LoginActivity.class);
        // The school prompt is on the login screen, and ChoseSchoolActivity is the next activity
        // started.
        assertTrue(texts(login.getWindow().getDecorView()).contains("学籍所在学校"));
        assertEquals(ChoseSchoolActivity.class.getName(), startedClass());
    }

    @Test
    public void passwordUserLogsInWithTheDeviceFix() {
        chooseSchool("101", "第一职业中学");
        LoginActivity login = open(LoginActivity.class);
        login.etUsername.setText("zhangsan");
        login.etPassword.setText("123456");
        // The location must be set before the tap so the login carries the fix and the address
        // saved afterwards.
        setLocation(SCHOOL_LAT, SCHOOL_LNG, "郑州市金水区花园路");
        login.findViewById(R.id.login_commit).performClick();
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), startedClass());
        SP sp = new SP(app);
        assertEquals("张三", sp.getUserRealName(""));
        assertEquals("13800000001", sp.getUserPhone(""));
        assertEquals("郑州市金水区花园路", sp.getAddress(""));
        JsonObject user = StubServer.state().getAsJsonArray("users").get(0).getAsJsonObject();
        // loginGPS_X holds the longitude and loginGPS_Y the latitude, both stored as strings,
        // hence the parse and the small tolerance.
        assertEquals(SCHOOL_LNG, Double.parseDouble(user.get("loginGPS_X").getAsString()), 1e-9);
        assertEquals(SCHOOL_LAT, Double.parseDouble(user.get("loginGPS_Y").getAsString()), 1e-9);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        chooseSchool("101", "第一职业中学");
        LoginActivity login = open(LoginActivity.class);
        login.etUsername.setText("zhangsan");
        login.etPassword.setText("wrong");
        // No address is given; only the password reply matters here.
        setLocation(SCHOOL_LAT, SCHOOL_LNG, null);
        login.findViewById(R.id.login_commit).performClick();
        // Waits for a toast containing "密码", which the server's message for this case carries; the
        // screen must stay open.
        waitFor(() -> lastToast() != null && lastToast().contains("密码"));
        assertTrue(!login.isFinishing());
    }

    @Test
    public void certificateNumberHidesThePassword() {
        chooseSchool("101", "第一职业中学");
        LoginActivity login = open(LoginActivity.class);
        login.etUsername.setText("410102200501011234");
        // A certificate-number user name hides the password field, and typing an ordinary name
        // back shows it again.
        assertEquals(View.INVISIBLE, login.etPassword.getVisibility());
        login.etUsername.setText("zhangsan");
        assertEquals(View.VISIBLE, login.etPassword.getVisibility());
    }
}
