/*
 * Drives MainActivity under Robolectric after a signed-in session. It checks the three-tab
 * indicator and its pager, the licence refusal that finishes the screen and starts the login
 * screen, and the press-back-twice rule that goes to the home screen. Each test signs in, opens
 * the activity and then reads views, toasts and started intents. The back test depends on the
 * licence refusal having finished first, so its started intents can be drained before the presses.
 */
package zz.cn.appimb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import zz.cn.appimb.fragment.FragmentThree;

/** The main screen's tabs, back to home, and the face-engine licence check. */
public class MainTabsTest extends AppTestSupport {

    @Test
    public void threeTabsWithTheirIconsSwitchOnTap() {
        signIn("zhangsan", "2");
        MainActivity main = open(MainActivity.class);
        LinearLayout tabs = main.findViewById(R.id.tab_indicator);
        ViewPager pager = main.findViewById(R.id.tab_pager);
        // Expected drawable per tab position; only the first differs in suffix, matching tab 0
        // being selected at start.
        int[] icons = {R.drawable.icon_attendance_yes, R.drawable.icon_find_no, R.drawable.icon_system_no};
        assertEquals(3, tabs.getChildCount());
        assertEquals("考勤\n发现\n我的\n", texts(tabs));
        for (int i = 0; i < 3; i++) {
            ImageView icon = tabs.getChildAt(i).findViewById(R.id.tab_icon);
            // Pixels are compared with sameAs because the ImageView holds its own BitmapDrawable,
            // so drawable identity would not match.
            assertTrue(((BitmapDrawable) icon.getDrawable()).getBitmap()
                    .sameAs(BitmapFactory.decodeResource(main.getResources(), icons[i])));
        }
        assertTrue(tabs.getChildAt(0).isSelected());
        tabs.getChildAt(2).performClick();
        // settle lets the pager move and the fragment lifecycle run before the asserts.
        settle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(2).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());
        // The third page's fragment must be resumed, not only attached.
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FragmentThree && f.isResumed()));
    }

    @Test
    public void withoutAKeyTheLicenceServerRefusesAndLoginReturns() {
        signIn("zhangsan", "2");
        MainActivity main = open(MainActivity.class);
        // No licence key is set, so the request fails and the activity finishes itself; waitFor
        // polls until it does.
        waitFor(main::isFinishing);
        assertTrue(ShadowToast.showedToast("网络忙，请再试一次"));
        assertEquals(LoginActivity.class.getName(), startedClass());
    }

    @Test
    public void backTwiceWithinFiveSecondsGoesHome() {
        signIn("zhangsan", "2");
        MainActivity main = open(MainActivity.class);
        waitFor(main::isFinishing);
        // getNextStartedActivity removes each intent it returns, so the empty loop drains the
        // queue and later asserts see only what the back presses start.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what the licence refusal started
        }
        // the reset thread sleeps on Robolectric's clock: holding the clock keeps both presses within 5 s
        synchronized (ShadowPausedSystemClock.class) {
            main.onBackPressed();
            // A first press only shows the hint toast and starts nothing.
            assertEquals("再按一次返回桌面\n", lastToast());
            assertNull(shadowOf(app).getNextStartedActivity());
            main.onBackPressed();
        }
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        main.onBackPressed();
        // Waiting for the private boolExit flag to clear means the reset has run, so the next
        // press counts as a first press and starts nothing.
        waitFor(() -> !(Boolean) ReflectionHelpers.getField(main, "boolExit"));
        main.onBackPressed();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
