/*
 * Builds a swipeable tab screen: the subclass fills the tab list, a FragmentPagerAdapter creates
 * each page's fragment from its class, and a bottom row gets one equal-width item per tab.
 * Clicking an item moves the pager, and a page change marks the matching item selected, so the two
 * stay in step in both directions. The starting tab is the index that supplyTabs returns.
 */
package zz.cn.appimb.ui_tab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import zz.cn.appimb.R;

/**
 * 底部指示器 + ViewPager 的标签页Activity；子类在supplyTabs中提供标签
 */
public abstract class IndicatorFragmentActivity extends FragmentActivity {
    private final List<TabInfo> mTabs = new ArrayList<TabInfo>();
    private ViewPager mPager;
    private LinearLayout mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);
        // supplyTabs must run before the adapter and the indicator row are built, since both read
        // mTabs; the index it returns is used as a tab position.
        int current = supplyTabs(mTabs);
        mPager = (ViewPager) findViewById(R.id.tab_pager);
        mIndicator = (LinearLayout) findViewById(R.id.tab_indicator);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Fragment.instantiate needs a public no-argument constructor on the class; the
                // adapter calls getItem only for positions whose fragment the FragmentManager does
                // not already hold.
                return Fragment.instantiate(IndicatorFragmentActivity.this,
                        mTabs.get(position).fragmentClass.getName());
            }

            @Override
            public int getCount() {
                return mTabs.size();
            }
        });
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < mTabs.size(); i++) {
            TabInfo tab = mTabs.get(i);
            // Passing the parent with attach set to false lets the item's layout attributes
            // resolve without attaching it; addView below attaches it.
            View item = inflater.inflate(R.layout.tab_indicator_item, mIndicator, false);
            ((ImageView) item.findViewById(R.id.tab_icon)).setImageResource(tab.icon);
            ((TextView) item.findViewById(R.id.tab_title)).setText(tab.title);
            final int index = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(index);
                }
            });
            // Zero width with weight 1 splits the row's width equally among the items.
            mIndicator.addView(item, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectIndicator(position);
            }
        });
        mPager.setCurrentItem(current);
        // Called directly because setCurrentItem on the page already shown does not fire
        // onPageSelected, which would leave no item selected at position 0.
        selectIndicator(current);
    }

    private void selectIndicator(int position) {
        // Marks exactly one child when position is in range, and none otherwise.
        for (int i = 0; i < mIndicator.getChildCount(); i++) {
            mIndicator.getChildAt(i).setSelected(i == position);
        }
    }

    /**
     * 填充标签，返回默认选中的标签下标
     */
    protected abstract int supplyTabs(List<TabInfo> tabs);

    public static class TabInfo {
        private int id;
        private String title;
        private int icon;
        private Class<?> fragmentClass;

        public TabInfo(int id, String title, int icon, Class<?> fragmentClass) {
            this.id = id;
            this.title = title;
            this.icon = icon;
            this.fragmentClass = fragmentClass;
        }
    }
}
