/*
 * Shows a pull-to-refresh list of spot-check notices from the server, and runs the check-in chain
 * when the user taps an open notice. The switch picks whether allData is "0" or "1" and reloads
 * the list. A tap on a notice with status "00" starts a five-second countdown and a location
 * request. The first usable fix calls _checkGps, whose reply goes to success. success may call
 * _checkAttendanceLimit, which can open LivingActivity with the notice and address. The single
 * dialog field is replaced at each step and cancelled in each request's onFinished, and checkGps
 * will not start while a dialog is showing.
 */
package zz.cn.appimb.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.Poi;
import com.gardanex.livingdetect.view.LivingActivity;

import sellerel.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import zz.cn.appimb.R;
import zz.cn.appimb.adapter.AttendanceAdapter;
import zz.cn.appimb.application.ImbApplication;
import zz.cn.appimb.entity.Attendance;
import zz.cn.appimb.entity.EntityUtils;
import zz.cn.appimb.utils.AESOperator;
import zz.cn.appimb.utils.Calendar;
import zz.cn.appimb.utils.Config;
import zz.cn.appimb.utils.Handler;
import zz.cn.appimb.utils.JSONParser;
import zz.cn.appimb.utils.LocationService;
import zz.cn.appimb.utils.Permission;
import zz.cn.appimb.utils.ProgressDialog;
import zz.cn.appimb.utils.SP;
import zz.cn.appimb.utils.TispToastFactory;
import zz.cn.appimb.utils.Util;
import zz.cn.appimb.view.XListView;

public class FragmentOne extends BaseFragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    private XListView listview;
    private AttendanceAdapter adapter;
    private TextView tvName;
    private SwitchCompat switchCompat;
    private TextView tvLater;
    private List<Attendance> datalist;
    /**
     * Timestamp shown as the "last refreshed" label. onLoad shows it first and only updates it two
     * seconds later, so the label shows the previous load's time.
     */
    private String preRefDate = null;
    /**
     * Set before a pull-to-refresh request and cleared in onLoad, so refreshes that fire while one
     * is pending are dropped.
     */
    private boolean isRefreshing = false;
    private SP sp = null;
    private ProgressDialog dialog = null;
    /**
     * Notice picked in onItemClick. _checkGps and _checkAttendanceLimit read its id and type, and
     * it is passed to LivingActivity.
     */
    private Attendance attendance;
    private LocationService locationService;
    /**
     * Updated by setUserVisibleHint.
     */
    protected boolean isVisible = false;
    /**
     * Set once the views exist in onCreateView.
     */
    protected boolean isPrepared = false;
    /**
     * True while the countdown thread runs, so further taps in those seconds start no new location
     * request.
     */
    protected boolean isRequestLocation = false;
    /**
     * Sent as the allData request parameter, "1" when the switch is on and "0" otherwise.
     */
    private String allData = "0";
    /**
     * Address from the latest location fix. When it is empty, the stored address is used before
     * opening LivingActivity.
     */
    private String address;

    /**
     * Fragment当前状态是否可见
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_one, null);
        listview = (XListView) view.findViewById(R.id.fragment_one_list);
        tvName = (TextView) view.findViewById(R.id.fragment_one_name);
        switchCompat = (SwitchCompat) view.findViewById(R.id.fragment_one_switch);
        tvLater = (TextView) view.findViewById(R.id.fragment_one_later);
        tvLater.setVisibility(View.GONE);
        isPrepared = true;
        // Only pull-down refresh is enabled. onLoadMore exists just to close the footer.
        listview.setPullLoadEnable(false);
        listview.setPullRefreshEnable(true);
        listview.setXListViewListener(this);
        listview.setOnItemClickListener(this);
        switchCompat.setOnCheckedChangeListener(this);
        preRefDate = Calendar.getCurrentTime("yyyy-MM-dd HH:mm:ss");
        sp = new SP(getActivity());
        // Name and school come from stored preferences, with an empty string if unset.
        tvName.setText("姓名：" + sp.getUserRealName(""));
        ((TextView) view.findViewById(R.id.fragment_one_school)).setText(sp.getUserSchool(""));
        // A load starts right below, so clearing the flag stops the onResume that follows creation
        // from fetching again.
        ImbApplication.isRefresh = false;
        dialog = Util.initProgressDialog(getActivity(), "获取抽检通知，请稍后...");
        dialog.show();
        _getNoticeList();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the application-wide flag is set, the list is fetched once more and the flag is
        // cleared, so later resumes do not repeat it.
        if (ImbApplication.isRefresh) {
            dialog = Util.initProgressDialog(getActivity(), "获取抽检通知，请稍后...");
            dialog.show();
            _getNoticeList();
            ImbApplication.isRefresh = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // locationService is only assigned in checkGps, so it stays null if no notice was ever
        // tapped.
        if (locationService != null) {
            locationService.unregisterListener(mListener);// 注销掉监听
            locationService.stop(); // 停止定位服务
        }
    }

    /**
     * 抽检通知
     */
    public void _getNoticeList() {
        // No request is made, so no onFinished will run to close the dialog, nor a callback to stop
        // the refresh. Both are done here instead.
        if (!Util.isNetAvailable(getActivity())) {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
            onLoad();
            return;
        }
        RequestParams params = new RequestParams(Config.SERVER_IP + "/GetNoticeList");
        // Every request sends the same Key, the user's certNumber and the stored schoolId. This
        // one adds the list filter.
        params.addBodyParameter("Key", AESOperator.getInstance().encrypt());
        params.addBodyParameter("certNumber", sp.getUserName(""));
        params.addBodyParameter("schoolId", SpUtils.getString(getActivity(), "schoolId"));
        params.addBodyParameter("allData", allData);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                getNoticeListSuccess(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // onLoad closes the refresh header and clears isRefreshing, so the next pull can
                // fetch again.
                onLoad();
                Toast.makeText(x.app(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                onLoad();
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancel, so the dialog shown before the call is
                // closed in every case.
                dialog.cancel();
            }
        });
    }

    /**
     * A result of "1" means success, and resultData is parsed as an array of notices. On any other
     * result, datalist keeps its previous contents and a toast is shown. A JSON error is only
     * printed. In every case the adapter is rebuilt and onLoad runs afterwards.
     */
    private void getNoticeListSuccess(String value) {
        JSONParser parser = new JSONParser(value);
        JSONObject obj = parser.getJSONObject();
        try {
            String state = obj.getString("result");
            if ("1".equals(state)) {
                // A new list on each successful reply keeps repeated refreshes from piling up
                // duplicate rows.
                datalist = new ArrayList<>();
                JSONParser parser1 = new JSONParser(obj.getString("resultData"));
                JSONObject[] obj1 = parser1.getJSONObjectArray();
                if (obj1 != null && obj1.length > 0) {
                    for (int i = 0; i < obj1.length; i++) {
                        Attendance attendance = new Attendance();
                        attendance.setNoticeId(obj1[i].getString("noticeId"));
                        attendance.setNoticeDate(obj1[i].getString("noticeDate"));
                        attendance.setNoticeTitle(obj1[i].getString("noticeTitle"));
                        attendance.setNoticeType(obj1[i].getString("noticeType"));
                        attendance.setNoticeStatus(obj1[i].getString("noticeStatus"));
                        datalist.add(attendance);
                    }
                } else {
                    TispToastFactory.showToast(getActivity(), "没有抽检通知");
                }
            } else {
                TispToastFactory.showToast(getActivity(), "服务器返回错误，请稍后重试");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Outside the try, so the list and refresh header are reset even when parsing fails.
        adapter = new AttendanceAdapter(getActivity(), datalist);
        listview.setAdapter(adapter);
        onLoad();
    }

    @Override
    public void onRefresh() {
        // The fetch starts after one second. If isRefreshing is still true from an earlier pull,
        // this run does nothing.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!isRefreshing) {
                    isRefreshing = true;
                    _getNoticeList();
                }
            }
        }, 1000);
    }

    @Override
    public void onLoadMore() {
        onLoad();
    }

    private void onLoad() {
        listview.stopRefresh();
        listview.stopLoadMore();
        // Shows the previous load's time. Example: after a load at 10:00:00, preRefDate becomes
        // 10:00:02, which the next refresh then shows.
        listview.setRefreshTime(preRefDate);
        isRefreshing = false;
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                preRefDate = Calendar.getCurrentTime("yyyy-MM-dd HH:mm:ss");
            }
        }, 2000);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An empty string means nothing is missing. Otherwise it names the missing permissions
        // shown in the toast below.
        String permissions = Permission.checkPermissions(getActivity(), mHandler);
        if (TextUtils.isEmpty(permissions)) {
            // Position 0 is not a notice row, so row n maps to datalist index n - 1.
            if (position == 0 || datalist == null) return;
            attendance = datalist.get(position - 1);
            // tempStatus defaults to "0" when unset, so a user with no stored status is told to
            // have a face template collected.
            if ("0".equals(sp.getTempStatus("0"))) {
                TispToastFactory.showToast(getActivity(), "请联系老师采集人脸模板！");
            } else if ("3".equals(sp.getTempStatus("0"))) {
                TispToastFactory.showToast(getActivity(), "请联系老师验证人脸模板！");
            } else if ("00".equals(attendance.getNoticeStatus())) {
                attendance.setOperationType(EntityUtils.operationType_0);
                Util.checkVoice(getActivity());
                if (!isRequestLocation) {
                    isRequestLocation = true;
                    // 倒计时期间不再重复发起定位
                    new Thread() {
                        @Override
                        public void run() {
                            int i = 5;
                            while (i >= 0) {
                                try {
                                    Thread.sleep(1000);
                                    mHandler.sendEmptyMessage(i);
                                    i -= 1;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                            isRequestLocation = false;
                        }
                    }.start();
                    // Location starts right away and runs alongside the countdown rather than
                    // after it.
                    checkGps();
                }
            }
        } else {
            Toast.makeText(getActivity(), "请允许程序使用‘"+permissions+"’权限，如果已禁止程序申请权限(没有弹出授权对话框)，请手动进入设置界面进行授权。", Toast.LENGTH_LONG).show();
            Permission.requestPermissions(getActivity(), mHandler);
        }
    }

    /**
     * Every message shows the number in msg.what as seconds left. A 0 hides the label, which ends
     * the countdown display.
     */
    Handler mHandler = new Handler(getActivity()) {
        @Override
        public void handleMessage(Message msg) {
            tvLater.setVisibility(View.VISIBLE);
            tvLater.setText("请稍候 " + msg.what + " 秒");
            if (msg.what == 0) {
                tvLater.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 开始定位，定位结果用于验证位置
     */
    public void checkGps() {
        // With no network, it returns without a dialog or message while the countdown still runs.
        if (!Util.isNetAvailable(getActivity())) {
            return;
        }
        // If a dialog is already showing, such as the list loading, no location request is made
        // for this tap.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = Util.initProgressDialog(getActivity(), "验证位置信息，请稍后...");
        dialog.show();
        // The location service comes from the application object and is kept in the field so
        // onDestroy can stop it.
        locationService = ((ImbApplication) getActivity().getApplication()).locationService;
        locationService.registerListener(mListener);//注册监听函数
        locationService.setLocationOption(locationService.getDefaultLocationClientOption());
        locationService.start();
    }

    /**
     * Longitude and latitude of the last accepted fix, sent as GPS_X and GPS_Y.
     */
    private double gps_x;
    private double gps_y;
    private BDLocationListener mListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null fix or a server-error fix is ignored and the listener stays registered, so a
            // later fix can still be handled.
            if (location != null && !(location.getLocType() == BDLocation.TypeServerError)) {
                gps_x = location.getLongitude();
                gps_y = location.getLatitude();
                List<Poi> poiList = location.getPoiList();
                if (poiList != null && !poiList.isEmpty()) {
                    // The name of the first nearby place is appended to the street address when
                    // the fix has any.
                    address = location.getAddrStr() + poiList.get(0).getName();
                } else {
                    address = location.getAddrStr();
                }
                // Stored so LivingActivity can later get an address when the field is empty.
                sp.setAddress(address);
                _checkGps();
                // Unregistering after the first accepted fix means validation is sent only once
                // per request.
                locationService.unregisterListener(mListener);// 注销掉监听
                locationService.stop(); // 停止定位服务
            }
        }
    };

    /**
     * 验证GPS
     */
    private void _checkGps() {
        if (!Util.isNetAvailable(getActivity())) {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
            return;
        }
        RequestParams params;
        // Notices of type "3" are validated against the practice endpoint. All others use
        // ValidateGPS.
        if (attendance.getNoticeType().equals("3")) {
            params = new RequestParams(Config.SERVER_IP + "/ValidatePracticeGPS");
        } else {
            params = new RequestParams(Config.SERVER_IP + "/ValidateGPS");
        }
        params.addBodyParameter("Key", AESOperator.getInstance().encrypt());
        params.addBodyParameter("certNumber", sp.getUserName(""));
        params.addBodyParameter("noticeId", attendance.getNoticeId());
        // Coordinates are sent as decimal strings built by concatenation.
        params.addBodyParameter("GPS_X", "" + gps_x);
        params.addBodyParameter("GPS_Y", "" + gps_y);
        params.addBodyParameter("schoolId", SpUtils.getString(getActivity(), "schoolId"));
        params.addBodyParameter("type", attendance.getNoticeType());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                success(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(x.app(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinished() {
                dialog.cancel();
            }
        });
    }

    /**
     * end starts true and becomes false if NoticeResult is "2" or "-1" or GPSResult is "0" or
     * "-1". Both checks can each show a toast. If resultData is empty, the message is shown but
     * end stays true, so the next request still runs. Example: NoticeResult "1" with GPSResult "1"
     * leaves end true and calls _checkAttendanceLimit.
     */
    private void success(String value) {
        JSONParser parser = new JSONParser(value);
        JSONObject obj = parser.getJSONObject();
        try {
            boolean end = true;
            String state = obj.getString("result");
            // errorMsg is read before result is checked, so a reply without it throws and lands in
            // the catch with no toast.
            String errorMsg = obj.getString("errorMsg");
            if ("1".equals(state)) {
                JSONParser parser1 = new JSONParser(obj.getString("resultData"));
                JSONObject[] obj1 = parser1.getJSONObjectArray();
                if (obj1 != null && obj1.length > 0) {
                    if ("2".equals(obj1[0].getString("NoticeResult"))) {
                        TispToastFactory.showToast(getActivity(), "本次抽检已经结束，不能再进行抽检");
                        end = false;
                    } else if ("-1".equals(obj1[0].getString("NoticeResult"))) {
                        TispToastFactory.showToast(getActivity(), "抽检通知不存在");
                        end = false;
                    }
                    if ("0".equals(obj1[0].getString("GPSResult"))) {
                        TispToastFactory.showToast(getActivity(), "请在学校内进行抽查操作");
                        end = false;
                    } else if ("-1".equals(obj1[0].getString("GPSResult"))) {
                        TispToastFactory.showToast(getActivity(), "学生信息不存在");
                        end = false;
                    }
                } else {
                    TispToastFactory.showToast(getActivity(), "没有当前用户信息，请核实后再试");
                }
                if (end) {
                    _checkAttendanceLimit();
                }
            } else {
                // A result other than "1" shows the server's own errorMsg.
                TispToastFactory.showToast(getActivity(), errorMsg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void _checkAttendanceLimit() {
        if (!Util.isNetAvailable(getActivity())) {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
            return;
        }
        // Last request in the chain. Its reply decides whether the face check screen opens for
        // this notice.
        RequestParams params = new RequestParams(Config.SERVER_IP + "/GetFailInfo");
        params.addBodyParameter("Key", AESOperator.getInstance().encrypt());
        params.addBodyParameter("certNumber", sp.getUserName(""));
        params.addBodyParameter("noticeId", attendance.getNoticeId());
        params.addBodyParameter("schoolId", SpUtils.getString(getActivity(), "schoolId"));
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONParser parser = new JSONParser(result);
                JSONObject obj = parser.getJSONObject();
                try {
                    String state = obj.getString("result");
                    String errorMsg = obj.getString("errorMsg");
                    String errorCode = obj.getString("errorCode");
                    if ("1".equals(state)) {
                        // errorCode "0" shows the server message and stops. Any other code opens
                        // LivingActivity. If result is not "1", nothing is shown.
                        if (errorCode.equals("0")) {
                            TispToastFactory.showToast(getActivity(), errorMsg);
                        } else {
                            Intent intent = new Intent(getActivity(), LivingActivity.class);
                            Bundle bundle = new Bundle();
                            // certNumber is set on the notice before it is serialised into the
                            // bundle, so LivingActivity gets it with the notice.
                            attendance.setCertNumber(sp.getUserName(""));
                            bundle.putSerializable("attendance", attendance);
                            intent.putExtra("bundle", bundle);
                            if (TextUtils.isEmpty(address)) {
                                // Falls back to the address stored by the location listener, or to
                                // a fixed failure text if none was stored.
                                address = sp.getAddress("获取位置信息失败");
                            }
                            intent.putExtra("address", address);
                            startActivity(intent);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(x.app(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinished() {
                dialog.cancel();
            }
        });
    }

    /**
     * Opens LivingActivity with only the notice id and address as extras, not the serialised
     * notice bundle used in _checkAttendanceLimit.
     */
    private void test() {
        Intent intent = new Intent(getActivity(), LivingActivity.class);
        intent.putExtra("noticeId", attendance.getNoticeId());
        if (TextUtils.isEmpty(address)) {
            address = sp.getAddress("获取位置信息失败");
        }
        intent.putExtra("address", address);
        startActivity(intent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            allData = "1";
        } else {
            allData = "0";
        }
        // Each toggle reloads the list at once with the new allData value, with a fresh dialog.
        dialog = Util.initProgressDialog(getActivity(), "获取抽检通知，请稍后...");
        dialog.show();
        _getNoticeList();
    }
}
