/*
 * Checks the second tab of the main screen. The test signs in and taps the second tab indicator.
 * It checks that the pager moves to page 1. It then finds FragmentTwo's list among the support
 * fragments. Each of the three article rows is checked for its texts and for the two drawables it
 * shows.
 */
package zz.cn.appimb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

import zz.cn.appimb.fragment.FragmentTwo;

/** The discover tab's three fixed articles. */
public class DiscoverTest extends AppTestSupport {

    @Test
    public void discoverTabShowsTheThreeArticlesWithTheirImages() {
        signIn("zhangsan", "2");
        MainActivity main = open(MainActivity.class);
        ((ViewGroup) main.findViewById(R.id.tab_indicator)).getChildAt(1).performClick();
        settle();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.tab_pager)).getCurrentItem());
        ListView list = null;
        // If no FragmentTwo is attached, list stays null and the test fails at the next line.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentTwo) {
                list = f.getView().findViewById(R.id.fragment_two_list);
            }
        }
        assertTrue(list.isShown());
        // The list has four children, with the three article rows at positions 1 to 3; child 0 is
        // skipped in the loop below.
        assertEquals(4, list.getChildCount());
        String[] rows = {"职业教育，助力成长\n励志故事\n2015-7-25\n", "校园安全常识\n安全常识\n2015-7-25\n",
                "夏季饮食注意事项\n健康讲座\n2015-7-25\n"};
        int[] imgs = {R.drawable.img_faxian_01, R.drawable.img_faxian_02, R.drawable.img_faxian_03};
        int[] icons = {R.drawable.icon_faxian_01, R.drawable.icon_faxian_02, R.drawable.icon_faxian_03};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i + 1);
            assertEquals(rows[i], texts(row));
            assertImage(imgs[i], row.findViewById(R.id.item_faxian_img));
            assertImage(icons[i], row.findViewById(R.id.item_faxian_icon));
        }
    }

    /**
     * Passes only if the drawable was created from the given resource id and decoded to a bitmap
     * of positive width, so a wrong or empty image fails.
     */
    private static void assertImage(int id, ImageView view) {
        assertEquals(id, shadowOf(view.getDrawable()).getCreatedFromResId());
        assertTrue(((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() > 0);
    }
}
