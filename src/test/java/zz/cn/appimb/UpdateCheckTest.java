/*
 * Checks the update prompt from two places, the login screen and the profile tab's update row.
 * setVersion writes "packageVersion" into the stub server state under its lock. A version other
 * than the app's gives a dialog whose title names that version and whose positive button opens the
 * download link; the same version gives only a toast.
 */
package zz.cn.appimb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** GetPackageInfo; a version other than the app's versionName (1.0) shows the update dialog. */
public class UpdateCheckTest extends AppTestSupport {

    @Test
    public void loginShowsTheUpdateDialogForANewerVersion() {
        // 1.1 differs from the app's 1.0, so the dialog is expected.
        setVersion("1.1");
        chooseSchool("101", "第一职业中学");
        open(LoginActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).startsWith("v1.1版本更新啦！\n检查到新版本，请更新...\n"));
        dialog.findViewById(R.id.ctools_dialog_positive).performClick();
        // The positive button starts an ACTION_VIEW intent for the download link, read here from
        // the application's queue of started activities.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("http://www.sampleapp.example/download/sampleapp.apk", next.getDataString());
    }

    @Test
    public void profileRowSaysUpToDateForTheSameVersionAndOffersANewerOne() {
        signIn("zhangsan", "2");
        MainActivity main = open(MainActivity.class);
        ((LinearLayout) main.findViewById(R.id.tab_indicator)).getChildAt(2).performClick();
        settle();
        main.findViewById(R.id.fragment_three_update).performClick();
        waitFor(() -> "当前已是最新版本\n".equals(lastToast()));
        settle();
        // A dialog must have been shown during the check, and it must be closed by now.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The version changes on the same screen, so the second click is answered with the new
        // value without reopening anything.
        setVersion("2.0");
        main.findViewById(R.id.fragment_three_update).performClick();
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("v2.0版本更新啦！"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void setVersion(String version) {
        synchronized (StubServer.class) {
            StubServer.state().addProperty("packageVersion", version);
        }
    }
}
