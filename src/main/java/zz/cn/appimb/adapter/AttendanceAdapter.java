/*
 * Supplies a list of Attendance records to an AdapterView, one attendance_item row per position.
 * Each row is inflated or reused and filled from the record's notice status, type, date and title.
 * The status drives the background colour, the status icon and texts, and the type picks the title
 * label.
 */
package zz.cn.appimb.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import zz.cn.appimb.R;
import zz.cn.appimb.entity.Attendance;
import zz.cn.appimb.utils.Util;

public class AttendanceAdapter extends BaseAdapter {
    private Context context;
    private List<Attendance> list;

    public AttendanceAdapter(Context context, List<Attendance> list) {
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
        // The position doubles as the item id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated only when no recycled view is passed in; every child view is then
        // set again, so a reused row never shows the previous item's values.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.attendance_item,null);
        }
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rl);
        RelativeLayout linearLayout = (RelativeLayout) view.findViewById(R.id.linearLayout1);
        TextView title_tv = (TextView) view.findViewById(R.id.attendance_item_title);
        ImageView img = (ImageView) view.findViewById(R.id.attendance_item_img);
        TextView value = (TextView) view.findViewById(R.id.attendance_item_value);
        TextView tiem_tv = (TextView) view.findViewById(R.id.attendance_item_time);
        TextView endTime_tv = (TextView) view.findViewById(R.id.attendance_item_endtime);
        TextView status_tv = (TextView) view.findViewById(R.id.attendance_item_status);
        Attendance attendance = list.get(i);
        // Status "00" gives a white row background, any other status a light gray one.
        if ("00".equals(attendance.getNoticeStatus())){
            rl.setBackgroundColor(Color.parseColor("#ffffff"));
        }else {
            rl.setBackgroundColor(Color.parseColor("#F7F7F7"));
        }

        String type = null;
        // Type codes "0" to "5" each map to a label; any other code gets the default label with a
        // trailing marker.
        switch (attendance.getNoticeType()) {
            case "0":
                type = "普通抽查";
                break;
            case "1":
                type = "定向抽查";
                break;
            case "2":
                type = "实习抽查";
                break;
            case "3":
                type = "实习期抽查";
                break;
            case "4":
                type = "越级抽检";
                break;
            case "5":
                type = "校内抽查";
                break;
            default:
                type = "普通抽查（*）";
        }

        title_tv.setText("抽查通知（"+type+"）");
        // The background, icon and both status texts all come from Util helpers keyed on the same
        // notice status.
        linearLayout.setBackgroundResource(Util.getStatusBg(attendance.getNoticeStatus()));
        img.setBackgroundResource(Util.getStatusIcon(attendance.getNoticeStatus()));
        value.setText(Util.getStatus2(attendance.getNoticeStatus()));
        tiem_tv.setText(attendance.getNoticeDate());
        // The endtime view shows the notice title, not a time.
        endTime_tv.setText(attendance.getNoticeTitle().toString());
        status_tv.setText(Util.getStatus(attendance.getNoticeStatus().toString()));




        return view;
    }
}
