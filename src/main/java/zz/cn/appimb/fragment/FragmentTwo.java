/*
 * Shows a fixed list of three illustrated entries in an XListView with both pull gestures turned
 * off. The entries are built in memory in onCreateView, each with a title, date, type, type icon
 * and image drawable, and handed to FaXIanAdapter. Nothing is loaded from storage or the network.
 */
package zz.cn.appimb.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import zz.cn.appimb.R;
import zz.cn.appimb.adapter.FaXIanAdapter;
import zz.cn.appimb.entity.FaXIanInfo;
import zz.cn.appimb.view.XListView;

public class FragmentTwo extends BaseFragment {

    private XListView listView = null;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only delegates; unlike the other tab, it does not touch the refresh flag.
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View mLayoutView = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_two, null);

        listView = (XListView) mLayoutView
                .findViewById(R.id.fragment_two_list);
        // The list is static, so both pull-to-load-more and pull-to-refresh are disabled.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);

        // The same variable is reused, but each block assigns a new instance, so the list holds
        // three distinct entries.
        FaXIanInfo info;
        List<FaXIanInfo> list = new ArrayList<FaXIanInfo>();

        info = new FaXIanInfo();
        info.title = "职业教育，助力成长";
        info.date = "2015-7-25";
        info.type = "励志故事";
        info.ic_type = R.drawable.icon_faxian_01;
        info.img = R.drawable.img_faxian_01;
        list.add(info);

        info = new FaXIanInfo();
        info.title = "校园安全常识";
        info.date = "2015-7-25";
        info.type = "安全常识";
        info.ic_type = R.drawable.icon_faxian_02;
        info.img = R.drawable.img_faxian_02;
        list.add(info);

        info = new FaXIanInfo();
        info.title = "夏季饮食注意事项";
        info.date = "2015-7-25";
        info.type = "健康讲座";
        info.ic_type = R.drawable.icon_faxian_03;
        info.img = R.drawable.img_faxian_03;
        list.add(info);

        FaXIanAdapter adapter = new FaXIanAdapter(getActivity(), list);
        listView.setAdapter(adapter);

        return mLayoutView;
    }

}
