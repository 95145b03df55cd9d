/*
 * Feeds an AdapterView from a list of FaXIanInfo, one item_faxian row per entry. The list is held
 * by reference, so changes to it appear after notifyDataSetChanged.
 */
package zz.cn.appimb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import zz.cn.appimb.R;
import zz.cn.appimb.entity.FaXIanInfo;

public class FaXIanAdapter extends BaseAdapter {
    private Context context;
    private List<FaXIanInfo> list;

    public FaXIanAdapter(Context context, List<FaXIanInfo> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids do not stay attached to items when the list
        // changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Inflates with a null parent, so the row is not attached here and its root layout
            // params are ignored. Recycled rows are reused, but all five child views are looked up
            // again on every call.
            view = LayoutInflater.from(context).inflate(R.layout.item_faxian, null);
        }
        ImageView img = (ImageView) view.findViewById(R.id.item_faxian_img);
        TextView title = (TextView) view.findViewById(R.id.item_faxian_title);
        TextView type = (TextView) view.findViewById(R.id.item_faxian_type);
        TextView date = (TextView) view.findViewById(R.id.item_faxian_date);
        ImageView icon = (ImageView) view.findViewById(R.id.item_faxian_icon);
        FaXIanInfo info = list.get(i);
        // img and ic_type are passed as drawable resource ids.
        img.setImageResource(info.img);
        title.setText(info.title);
        type.setText(info.type);
        date.setText(info.date);
        icon.setImageResource(info.ic_type);
        return view;
    }
}
