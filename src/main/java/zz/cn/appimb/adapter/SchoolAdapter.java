/*
 * Lists schools from maps parsed by Gson, showing each map's Name value in an item_school row; the
 * list is held by reference.
 */
package zz.cn.appimb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;

import java.util.List;

import zz.cn.appimb.R;

public class SchoolAdapter extends BaseAdapter {
    private Context context;
    private List<LinkedTreeMap> list;

    public SchoolAdapter(Context context, List<LinkedTreeMap> list) {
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
        // The position serves as the id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_school, null);
        }
        TextView name = (TextView) view.findViewById(R.id.item_school_name);
        // Each map must hold a non-null Name, or toString throws NullPointerException; any value
        // type works, since only its string form is shown.
        name.setText(list.get(i).get("Name").toString());
        return view;
    }
}
