/*
 * Tests the treaty screen and the consent dialog that both PrivacyActivity and IndexActivity show.
 * consent opens the screen, takes the newest dialog and waits until both text views are filled,
 * because those texts arrive after the dialog appears. It keeps the opened screen in a field so
 * tests can check that it finishes. Agreeing must close the dialog without killing the process,
 * while disagreeing must kill it.
 */
package zz.cn.appimb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** The treaty screen, and the consent dialog of PrivacyActivity and IndexActivity. */
public class PrivacyTest extends AppTestSupport {

    /**
     * Reads the text of a view inside the dialog; the id must name a TextView or the cast fails.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Set by each consent call and used afterwards to check whether that screen is finishing.
     */
    private Activity screen;

    /** The consent dialog, once both raw texts are in. */
    private Dialog consent(Class<? extends Activity> type) {
        screen = open(type);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitFor(() -> !text(dialog, R.id.privacy).isEmpty() && !text(dialog, R.id.privacy2).isEmpty());
        return dialog;
    }

    @Test
    public void treatyShowsTheRawTreatyAsHtmlAndBackCloses() {
        PrivacyTreatyActivity treaty = open(PrivacyTreatyActivity.class);
        TextView content = treaty.findViewById(R.id.privacy_content);
        waitFor(() -> content.getText().length() > 0);
        assertTrue(content.getText().toString().startsWith("用户协议和隐私政策\n\n一、我们收集的信息"));
        // The absence of "<b>" shows that the raw treaty is rendered as HTML rather than shown as
        // markup.
        assertFalse(content.getText().toString().contains("<b>"));
        assertEquals("用户协议和隐私政策", treaty.tvTitle.getText().toString());
        treaty.ivGoback.performClick();
        assertTrue(treaty.isFinishing());
    }

    @Test
    public void privacyDialogShowsBothTextsLinksTheTreatyAndAgreeCloses() {
        Dialog dialog = consent(PrivacyActivity.class);
        assertTrue(text(dialog, R.id.privacy).startsWith("欢迎使用学生抽检考勤\n在使用前"));
        assertEquals("点击查看完整的《用户协议和隐私政策》", text(dialog, R.id.privacy2).trim());
        dialog.findViewById(R.id.privacy2).performClick();
        assertEquals(PrivacyTreatyActivity.class.getName(), startedClass());
        dialog.findViewById(R.id.agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(screen.isFinishing());
        // Agreeing must not end the process, unlike the disagree button.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void indexAgreeOpensSchoolChoiceAfterThreeSeconds() {
        Dialog dialog = consent(IndexActivity.class);
        dialog.findViewById(R.id.privacy2).performClick();
        assertEquals(PrivacyTreatyActivity.class.getName(), startedClass());
        dialog.findViewById(R.id.agree).performClick();
        assertFalse(dialog.isShowing());
        // After 2900 ms nothing has started, and after a further 200 ms the school choice has. The
        // delay therefore lies between 2.9 and 3.1 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(startedClass());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ChoseSchoolActivity.class.getName(), startedClass());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void disagreeEndsTheProcess() {
        for (Class<? extends Activity> type : java.util.Arrays.asList(PrivacyActivity.class, IndexActivity.class)) {
            // The kill record is reset so that a kill from the first activity cannot satisfy the
            // check for the second.
            ShadowProcess.reset();
            consent(type).findViewById(R.id.disagree).performClick();
            assertTrue(type.getSimpleName(), ShadowProcess.wasKilled(Process.myPid()));
        }
    }
}
