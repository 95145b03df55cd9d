/*
 * Shows the result screen after a failed face-recognition or liveness attempt and lets the user
 * retry. onCreate reads the Attendance and address extras and picks the title and message from the
 * operation type and the stored temp status. It then counts the failure in EntityUtils.error_time
 * and reports it to the server through _submitAttendanceLimit. For recognition, the retry button
 * runs checkGPS, then mListener, then _checkGps, then success, then _checkAttendanceLimit, and
 * only a non-zero errorCode from that last request opens LivingActivity. For liveness, the button
 * opens LivingActivity directly. All requests share the dialog field, and each request's
 * onFinished closes it.
 */
package com.gardanex.livingdetect.view;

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

import sellerel.utils.SpUtils;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import zz.cn.appimb.R;
import zz.cn.appimb.application.ImbApplication;
import zz.cn.appimb.entity.Attendance;
import zz.cn.appimb.entity.EntityUtils;
import zz.cn.appimb.utils.AESOperator;
import zz.cn.appimb.utils.Config;
import zz.cn.appimb.utils.Dialog;
import zz.cn.appimb.utils.JSONParser;
import zz.cn.appimb.utils.LocationService;
import zz.cn.appimb.utils.ProgressDialog;
import zz.cn.appimb.utils.SP;
import zz.cn.appimb.utils.TispToastFactory;
import zz.cn.appimb.utils.Util;

public class ResultNoActivity extends AppCompatActivity {
    Intent intent = null;

    /**
     * Read from the extras in onCreate and changed here (noticeResult set to "0", and an empty
     * noticeId replaced by "0") before it is handed on to LivingActivity, so those changes travel
     * with it.
     */
    Attendance attendance = null;

    /**
     * Starts as the intent extra, is overwritten by each accepted location fix, and is replaced by
     * the stored address at retry time when still empty.
     */
    String address = "";//获取位置信息

    /**
     * 组件
     */
    ImageView ivIcon = null;

    TextView tvIcon = null;

    TextView tvIconResult = null;

    Button btnGoHome = null;

    /**
     * Shared progress dialog; checkGPS replaces it with a new instance, so later onFinished
     * callbacks cancel whichever instance is current at that moment.
     */
    ProgressDialog dialog;
    private SP sp = null;

    public Toolbar toolbar;
    public TextView tvTitle;
    public ImageView imgGoback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        intent = getIntent();
        // The caller must supply the "attendance" extra; if it is absent the cast yields null and
        // the next line throws.
        attendance = (Attendance) intent.getSerializableExtra("attendance");
        // Marks the notice result as "0" before the object is shown or passed on.
        attendance.setNoticeResult("0");
        address = intent.getStringExtra("address");

        sp = new SP(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvTitle = (TextView)findViewById(R.id.toolbar_title);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // The built-in up button stays off; the custom imgGoback view below closes the screen
        // instead.
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        dialog = Util.initProgressDialog(ResultNoActivity.this, "请稍后...");

        imgGoback = (ImageView)findViewById(R.id.toolbar_goback);
        imgGoback.setVisibility(View.VISIBLE);
        imgGoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ivIcon = (ImageView) findViewById(R.id.iv_icon);
        tvIcon = (TextView) findViewById(R.id.tv_icon);
        tvIconResult = (TextView) findViewById(R.id.tv_icon_result);
        btnGoHome = (Button) findViewById(R.id.btn_gohome);

        // Holds frvalue in parentheses, e.g. frvalue "0.42" gives " (0.42)". It is added only to
        // the practice and activation messages, not to the recognition message.
        String suffix = "";
        if(getIntent().getStringExtra("frvalue") != null){
            suffix = " (" + getIntent().getStringExtra("frvalue") + ")";
        }
        if (EntityUtils.operationType_0.equals(attendance.getOperationType())) {// 识别接口
            tvTitle.setText("识别结果");
            tvIcon.setText("抱歉，识别失败！");
        } else {// 活体接口
            // The temp status is read with default "0". "2" selects the practice texts and "1" the
            // activation texts; any other value leaves the title and message as the layout sets
            // them.
            if ("2".equals(new SP(ResultNoActivity.this).getTempStatus("0"))) {// 练习结果
                tvTitle.setText("练习结果");
                tvIcon.setText("抱歉，练习未通过！" + suffix);
            } else if ("1".equals(new SP(ResultNoActivity.this)
                    .getTempStatus("0"))) {// 激活结果
                tvTitle.setText("激活结果");
                tvIcon.setText("抱歉，激活失败了！" + suffix);
            }
        }
        // The server or detector error text travels in the Attendance object and is shown under
        // the headline.
        tvIconResult.setText(attendance.getErrorMsg());

        btnGoHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The operation type is checked again at click time to choose between location
                // validation and a direct retry.
                if (EntityUtils.operationType_0.equals(attendance
                        .getOperationType())) {// 识别接口
                    checkGPS();
                } else {// 活体接口
                    Intent intent = new Intent(ResultNoActivity.this,
                            LivingActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("attendance", attendance);
                    intent.putExtra("bundle", bundle);
                    // Falls back to the address last saved by the location callback, or to the
                    // given default text if none was saved.
                    if(TextUtils.isEmpty(address)) {
                        address = sp.getAddress("获取位置信息失败");
                    }
                    intent.putExtra("address",address);
                    // finish() removes this screen, so pressing back in LivingActivity does not
                    // return here.
                    startActivity(new Intent(intent));
                    finish();
                }


            }
        });

        // error_time is a static counter shared across screens and is incremented once per result
        // screen. With error_total_time 3, the help dialog appears on the third failure and on
        // every later one, because nothing here resets the counter.
        EntityUtils.error_time++;
        if (EntityUtils.error_time >= EntityUtils.error_total_time) {
            // This local Dialog shadows the progress dialog field; only the help dialog is closed
            // by its button.
            final Dialog dialog = new Dialog(ResultNoActivity.this);
            dialog.setTitle("提示");
            dialog.setMessage("多次识别不成功，请阅读“识别帮助”或联系老师到面部识别一体机上再试。");
            dialog.setPositiveButton("确定", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            dialog.show();
        }

        // The failure is reported on every creation of this screen, whichever operation type led
        // here.
        _submitAttendanceLimit();
    }

    /**************************************************************************************************/
    /**************************** 以下为定位功能 */



    private double gps_x;
    /**
     * gps_x holds the longitude and gps_y the latitude of the last accepted fix; they are sent as
     * GPS_X and GPS_Y.
     */
    private double gps_y;
    /**
     * Taken from the application object in checkGPS, so it stays null until the retry button is
     * pressed; onDestroy relies on that null check.
     */
    private LocationService locationService;

    /**
     * Shows a fresh progress dialog, then registers the listener before starting, so the first fix
     * is delivered to mListener asynchronously.
     */
    private void checkGPS() {
        dialog = Util.initProgressDialog(ResultNoActivity.this, "验证位置信息，请稍后...");
        dialog.show();
        locationService = ((ImbApplication) getApplication()).locationService;
        // ---注册定位监听
        locationService.registerListener(mListener);
        // ---设置定位参数
        locationService.setLocationOption(locationService
                .getDefaultLocationClientOption());
        // ---开始定位
        locationService.start();
    }

    /**
     * Accepts any non-null fix not flagged as a server error. It saves the address in SP so later
     * retries can fall back on it, sends the validation request, and then stops listening so only
     * one fix is used per click.
     */
    private BDLocationListener mListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // ---判断回调的信息
            if (location != null
                    && location.getLocType() != BDLocation.TypeServerError) {
                // ---返回的GPS的XY
                gps_x = location.getLongitude();
                gps_y = location.getLatitude();
                address = location.getAddrStr();
                sp.setAddress(address);

                _checkGps();
                // ---停用定位
                locationService.unregisterListener(mListener);
                locationService.stop();
            } else {
                // With no location or a server error, the dialog is closed, location stops and no
                // validation is sent.
                dialog.cancel();
                locationService.unregisterListener(mListener);
                locationService.stop();
            }
        }
    };

    /**
     * Any message it receives runs the same validation and stop steps as a successful location
     * callback, whatever the message holds.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // ---验证定位成功后访问接口
            _checkGps();
            // ---停用定位
            locationService.unregisterListener(mListener);
            locationService.stop();
        }
    };

    /**
     * Sends the current coordinates for server validation. Errors are shown as a toast; onFinished
     * closes the progress dialog on every outcome.
     */
    private void _checkGps() {
        // The body carries an encrypted key, the user's certificate number, the notice and school
        // ids, the coordinates and the notice type.
        RequestParams params = new RequestParams(Config.SERVER_IP + "/ValidateGPS");
        params.addBodyParameter("Key", AESOperator.getInstance().encrypt());
        // The user name is read with an empty default, so a missing value is still sent as an
        // empty field.
        params.addBodyParameter("certNumber", sp.getUserName(""));
        params.addBodyParameter("noticeId", attendance.getNoticeId());
        params.addBodyParameter("schoolId",
                SpUtils.getString(this, "schoolId"));
        params.addBodyParameter("GPS_X", gps_x + "");
        params.addBodyParameter("GPS_Y", gps_y + "");
        params.addBodyParameter("type", attendance.getNoticeType());

        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                success(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The application context is used so the toast does not depend on this activity
                // still being shown.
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
     * Only result "1" counts as success; otherwise the server's errorMsg is toasted. The first
     * element of the resultData array decides the outcome, and each failing check shows its own
     * toast, so two toasts can appear in a row. For example, NoticeResult "1" with GPSResult "1"
     * keeps isPass true and leads to _checkAttendanceLimit. A missing key or a parse error throws,
     * is printed, and produces no toast.
     */
    private void success(String value) {
        JSONParser parser = new JSONParser(value);
        JSONObject obj = parser.getJSONObject();
        try {
            String result = obj.getString("result");
            String errorMsg = obj.getString("errorMsg");
            if ("1".equals(result)) {// 成功
                JSONParser resultDataParser = new JSONParser(
                        obj.getString("resultData"));
                JSONObject[] resultDataJsonObject = resultDataParser
                        .getJSONObjectArray();
                if (resultDataJsonObject != null
                        && resultDataJsonObject.length > 0) {
                    boolean isPass = true;

                    // The notice status is checked only for operationType_1; the GPS status below
                    // is checked for every type.
                    if (EntityUtils.operationType_1.equals(attendance
                            .getOperationType())) {// 需要判断通知的状态
                        if ("2".equals(resultDataJsonObject[0]
                                .getString("NoticeResult"))) {// NoticeResult=2
                            // ，抽查已经结束
                            isPass = false;

                            TispToastFactory.showToast(ResultNoActivity.this,
                                    "本次抽查已经结束，不能再进行识别");
                        } else if ("-1".equals(resultDataJsonObject[0]
                                .getString("NoticeResult"))) {// NoticeResult=-1
                            // ，未找到相关抽查通知
                            isPass = false;

                            TispToastFactory.showToast(ResultNoActivity.this,
                                    "抽查通知不存在");
                        }
                    }
                    // GPSResult "0" means the position failed validation and "-1" means the
                    // student was not found; any other value lets the check pass.
                    if ("0".equals(resultDataJsonObject[0].getString("GPSResult"))) {// GPSResult=0
                        // ，GPS验证失败
                        isPass = false;

                        TispToastFactory.showToast(ResultNoActivity.this,
                                "请在学校内进行识别操作");
                    } else if ("-1".equals(resultDataJsonObject[0]
                            .getString("GPSResult"))) {// GPSResult=-1
                        // ，学生信息不存在
                        isPass = false;

                        TispToastFactory.showToast(ResultNoActivity.this,
                                "学生信息不存在");
                    }
                    if (isPass) {
                        // ---查询失败次数限制
                        _checkAttendanceLimit();
                    }
                }else {
                    // ---没有当前用户信息
                    TispToastFactory.showToast(ResultNoActivity.this,
                            "没有当前用户信息，请核实后再试");
                }
            }else {
                // ---失败信息
                TispToastFactory.showToast(ResultNoActivity.this, errorMsg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When there is no network the dialog is closed and nothing is shown. If the server answers
     * result "1" with errorCode "0", the errorMsg is toasted and the user stays here; any other
     * errorCode starts LivingActivity. A result other than "1" shows nothing.
     */
    private void _checkAttendanceLimit() {
        if(!Util.isNetAvailable(ResultNoActivity.this)){
            if(dialog != null && dialog.isShowing()){
                dialog.cancel();
            }
            return;
        }
        RequestParams params = new RequestParams(Config.SERVER_IP + "/GetFailInfo");
        params.addBodyParameter("Key", AESOperator.getInstance().encrypt());
        params.addBodyParameter("certNumber", sp.getUserName(""));
        params.addBodyParameter("noticeId", attendance.getNoticeId());
        params.addBodyParameter("schoolId",
                SpUtils.getString(this, "schoolId"));

        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                JSONParser parser = new JSONParser(result);
                JSONObject obj = parser.getJSONObject();
                try {
                    String value = obj.getString("result");
                    String errorMsg = obj.getString("errorMsg");
                    String errorCode = obj.getString("errorCode");
                    if ("1".equals(value)) {// 成功
                        // errorCode "0" means the retry is not allowed, so only the message is
                        // shown.
                        if (errorCode.equals("0")) {
                            TispToastFactory.showToast(ResultNoActivity.this,errorMsg);
                        } else {
                            Intent intent = new Intent(ResultNoActivity.this,LivingActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("attendance", attendance);
                            intent.putExtra("bundle", bundle);
                            // Uses the same address fallback as the direct liveness retry.
                            if(TextUtils.isEmpty(address)) {
                                address = sp.getAddress("获取位置信息失败");
                            }
                            intent.putExtra("address",address);
                            startActivity(new Intent(intent));
                            finish();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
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
     * Reports this failure to the server, skipping silently when offline. The response body is
     * ignored, and only transport errors or cancellation produce a toast.
     */
    private void _submitAttendanceLimit() {
        if(!Util.isNetAvailable(ResultNoActivity.this)){
            if(dialog != null && dialog.isShowing()){
                dialog.cancel();
            }
            return;
        }
        // An empty noticeId is sent as "0", and the change stays in attendance for every later
        // request and for LivingActivity. A null noticeId would throw here.
        if(attendance.getNoticeId().equals("")){
            attendance.setNoticeId("0");
        }
        RequestParams params = new RequestParams(Config.SERVER_IP + "/SubmitFailInfo");
        params.addBodyParameter("Key", AESOperator.getInstance().encrypt());
        params.addBodyParameter("certNumber", sp.getUserName(""));
        params.addBodyParameter("noticeId", attendance.getNoticeId());
        params.addBodyParameter("schoolId",
                SpUtils.getString(this, "schoolId"));

        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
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
     * Stops location updates if checkGPS was ever run, so no callback arrives after the screen is
     * gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationService != null) {
            locationService.unregisterListener(mListener);
            locationService.stop();
        }
    }
}
