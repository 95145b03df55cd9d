/*
 * Shows the outcome screen for a failed face-recognition, practice or activation attempt, using
 * the Attendance record and address passed in the launching intent. For recognition attempts
 * (operationType_0), the button starts the application's location service and posts the first
 * usable fix to the server's ValidateGPS endpoint. FacePoseActivity is reopened only if the JSON
 * reply passes the notice and GPS checks; for other operation types the button reopens it
 * directly. The progress dialog field is shared: checkGPS creates it, and either the location
 * failure branch or the request's onFinished cancels it. Each creation of the screen increments a
 * counter held in EntityUtils and shows a help dialog once it reaches the configured total.
 */
package com.gardanex.comparephotos;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import zz.cn.appimb.FacePoseActivity;
import zz.cn.appimb.R;
import zz.cn.appimb.entity.Attendance;
import zz.cn.appimb.application.ImbApplication;
import zz.cn.appimb.entity.EntityUtils;
import zz.cn.appimb.utils.Config;
import zz.cn.appimb.utils.Dialog;
import zz.cn.appimb.utils.JSONParser;
import zz.cn.appimb.utils.LocationService;
import zz.cn.appimb.utils.ProgressDialog;
import zz.cn.appimb.utils.SP;
import zz.cn.appimb.utils.TispToastFactory;
import zz.cn.appimb.utils.Util;

public class ResultActivity extends AppCompatActivity {

    /**
     * Stays null until checkGPS runs, so only the location and request paths may cancel it.
     */
    ProgressDialog dialog;
    Intent intent = null;
    Attendance attendance = null;
    /**
     * Starts as the intent's address, is replaced by the located address, and falls back to the
     * address stored in SP when empty just before relaunching.
     */
    String address = "";

    public Toolbar toolbar;
    public TextView tvTitle;
    public ImageView imgGoback;

    ImageView ivIcon = null;
    TextView tvIcon = null;
    TextView tvIconResult = null;

    Button btnGoHome = null;


    /**
     * Longitude in gps_x and latitude in gps_y, written by the location listener before _checkGps
     * reads them.
     */
    private double gps_x;
    private double gps_y;

    private SP sp = null;
    private LocationService locationService;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        intent = getIntent();
        // The intent must carry a "bundle" extra holding an "attendance" entry, or this line
        // throws and the screen cannot open.
        attendance = (Attendance) intent.getBundleExtra("bundle").getSerializable("attendance");
        // The NoticeResult of the record passed on to FacePoseActivity is reset to "0".
        attendance.setNoticeResult("0");
        address = intent.getStringExtra("address");
        sp = new SP(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        imgGoback = (ImageView) findViewById(R.id.toolbar_goback);
        imgGoback.setVisibility(View.VISIBLE);
        imgGoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ivIcon = (ImageView)findViewById(R.id.iv_icon);
        tvIcon = (TextView)findViewById(R.id.tv_icon);
        tvIconResult = (TextView)findViewById(R.id.tv_icon_result);

        btnGoHome = (Button)findViewById(R.id.btn_gohome);

        // The suffix is appended only to the practice and activation messages; for example, an
        // frvalue of "0.62" gives " (0.62)".
        String suffix = "";
        if(getIntent().getStringExtra("frvalue")!=null){
            suffix = " (" + getIntent().getStringExtra("frvalue") + ")";
        }

        if (EntityUtils.operationType_0.equals(attendance.getOperationType())) {
            tvTitle.setText("识别结果");
            tvIcon.setText("抱歉，识别失败！");

        } else {
            // Temp status "2" means practice and "1" means activation; any other value leaves the
            // title and message from the layout.
            if ("2".equals(new SP(this).getTempStatus("0"))) {
                tvTitle.setText("练习结果");
                tvIcon.setText("抱歉，练习未通过！" + suffix);
            } else if ("1".equals(new SP(this).getTempStatus("0"))) {
                tvTitle.setText("激活结果");
                tvIcon.setText("抱歉，激活失败了！" + suffix);
            }

        }
        tvIconResult.setText(attendance.getErrorMsg());

        btnGoHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only recognition retries need a server location check; other types go straight
                // back to FacePoseActivity.
                if (EntityUtils.operationType_0.equals(attendance.getOperationType())) {
                    checkGPS();
                }
                else{
                    Intent intent = new Intent(ResultActivity.this, FacePoseActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("attendance", attendance);
                    intent.putExtra("bundle",bundle);
                    if(TextUtils.isEmpty(address)){
                        address = sp.getAddress("获取位置信息失败");
                    }
                    intent.putExtra("address",address);
                    // The extras are passed on through a copy of the prepared intent, and finish
                    // removes this screen from the back stack.
                    startActivity(new Intent(intent));
                    finish();
                }
            }
        });

        // 错误次数 +1
        EntityUtils.error_time++;

        // The counter lives in EntityUtils and is not reset here, so it carries across instances;
        // with a total of 3, the third failure and every later one show the dialog.
        if (EntityUtils.error_time >= EntityUtils.error_total_time) {
            final Dialog dialog = new Dialog(this);
            dialog.setTitle("提示");
            dialog.setMessage("多次识别不成功，请阅读“识别帮助”或联系老师到面部识别一体机上再试。");
            dialog.setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });
            dialog.show();
        }
    }

    /**
     * The listener is registered before start so that the first location callback reaches
     * mListener.
     */
    private void checkGPS() {
        dialog = Util.initProgressDialog(ResultActivity.this, "验证位置信息，请稍后...");
        dialog.show();
        ImbApplication app = (ImbApplication) getApplication();
        locationService = app.locationService;
        locationService.registerListener(mListener);
        locationService.setLocationOption(locationService.getDefaultLocationClientOption());
        locationService.start();
    }

    /**
     * Handles one location result per tap: listening stops after the first callback, whatever its
     * outcome.
     */
    private BDLocationListener mListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Any non-null location except TypeServerError is accepted, and its address is saved
            // in SP for later fallbacks. On failure only the progress dialog is cancelled and no
            // request is sent.
            if (null != location && location.getLocType() != BDLocation.TypeServerError) {
                gps_x = location.getLongitude();
                gps_y = location.getLatitude();
                address = location.getAddrStr();
                sp.setAddress(address);
                _checkGps();

                locationService.unregisterListener(mListener);
                locationService.stop();
            } else {
                dialog.cancel();
                locationService.unregisterListener(mListener);
                locationService.stop();
            }
        }

    };

    /**
     * The body carries the user name as certNumber, the notice id and the coordinates as decimal
     * strings, such as "113.65". A reply goes to success(), and onFinished cancels the progress
     * dialog after success, error or cancellation.
     */
    private void _checkGps() {
        final RequestParams params = new RequestParams(Config.SERVER_IP + "/ValidateGPS");
        params.addBodyParameter("certNumber", sp.getUserName(""));
        params.addBodyParameter("noticeId", attendance.getNoticeId());

        params.addBodyParameter("GPS_X", gps_x + "");
        params.addBodyParameter("GPS_Y", gps_y + "");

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
     * On any message, repeats the validation request and detaches location updates, the same steps
     * as the listener's success branch.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            _checkGps();
            locationService.unregisterListener(mListener);
            locationService.stop();
        }
    };

    /**
     * A reply whose result is "1" carries a JSON array in resultData; any other result shows
     * errorMsg as a toast. A missing key throws a JSONException, which is caught and printed, so
     * nothing is shown to the user.
     */
    private void success(String value) {
        JSONParser jsonParser = new JSONParser(value);
        JSONObject obj = jsonParser.getJSONObject();
        // Starts true and only ever turns false, so the relaunch happens only when no check fails.
        boolean isPass = true;
        try {
            String state = obj.getString("result");
            String errorMsg = obj.getString("errorMsg");

            if ("1".equals(state)) {

                JSONParser jsonParser2 = new JSONParser(obj.getString("resultData"));
                JSONObject[] obj2 = jsonParser2.getJSONObjectArray();
                if (obj2 != null && obj2.length > 0) {

                    if (EntityUtils.operationType_1.equals(attendance.getOperationType())) {
                        // Only the first array element is read. Each failed check sets isPass to
                        // false and shows its own toast, so several toasts can appear.
                        if ("2".equals(obj2[0].getString("NoticeResult"))) {
                            isPass = false;
                            TispToastFactory.showToast(this, "本次抽查已经结束，不能再进行识别");
                        } else if ("-1".equals(obj2[0].getString("NoticeResult"))) {
                            isPass = false;
                            TispToastFactory.showToast(this, "抽查通知不存在");
                        }
                    }

                    // GPSResult "0" means the position is outside the school and "-1" means the
                    // student is unknown; any other value passes this check.
                    if ("0".equals(obj2[0].getString("GPSResult"))) {
                        isPass = false;
                        TispToastFactory.showToast(this, "请在学校内进行识别操作");
                    } else if ("-1".equals(obj2[0].getString("GPSResult"))) {
                        isPass = false;
                        TispToastFactory.showToast(this, "学生信息不存在");
                    }
                    // Reopens FacePoseActivity with the same record and address, repeating the
                    // fallback to the stored address used by the direct path.
                    if(isPass){
                        Intent intent = new Intent(ResultActivity.this, FacePoseActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("attendance", attendance);
                        intent.putExtra("bundle",bundle);
                        if(TextUtils.isEmpty(address)){
                            address = sp.getAddress("获取位置信息失败");
                        }
                        intent.putExtra("address",address);
                        startActivity(new Intent(intent));
                        finish();
                    }

                } else {
                    TispToastFactory.showToast(this, "没有当前用户信息，请核实后再试");
                }
            } else {
                TispToastFactory.showToast(this, errorMsg);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
