/*
 * Shows a passing face-comparison result and reports it to the server. onCreate reads the
 * Attendance, address, local photo path and score from the intent and fills the screen. It then
 * marks the attendance as passed and, depending on the operation type, calls one of two upload
 * methods. Each upload starts an asynchronous image put to object storage and posts the result
 * form; the HTTP callback then rewrites the status text and shared flags. The activation path also
 * records a temp status in SP, which onCreate reads on the next visit to decide whether to upload
 * again.
 */
package com.gardanex.comparephotos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.oss.ossdemo.OssService;
import com.gardanex.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import zz.cn.appimb.R;
import zz.cn.appimb.entity.Attendance;
import zz.cn.appimb.application.ImbApplication;
import zz.cn.appimb.entity.EntityUtils;
import zz.cn.appimb.utils.Config;
import zz.cn.appimb.utils.JSONParser;
import zz.cn.appimb.utils.Oss;
import zz.cn.appimb.utils.ProgressDialog;
import zz.cn.appimb.utils.SP;

public class Result2Activity extends AppCompatActivity{
    /*  以下两个属性是初始化 的内容*/
    public Toolbar toolbar;
    public TextView tvTitle;
    public ProgressDialog dialog;
    public ImageView imgGoback;

    private Intent intent = null;
    String address = "";
    Attendance attendance;
    ImageView ivIcon = null;
    TextView tvState, tvName, tvDate, tvAddress;
    /**
     * Holds the score in parentheses, for example " (87)", appended to failure messages; it stays
     * empty when no score was passed.
     */
    String suffix = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result2);

        intent = getIntent();
        address = intent.getStringExtra("address");
        Bundle bundle = intent.getBundleExtra("bundle");
        // Like the fragment, this requires a "bundle" extra holding an Attendance.
        attendance = (Attendance) bundle.getSerializable("attendance");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        ivIcon = (ImageView) findViewById(R.id.iv_icon);
        tvState = (TextView) findViewById(R.id.tv_state);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvDate = (TextView) findViewById(R.id.tv_date);
        tvAddress = (TextView) findViewById(R.id.tv_address);
        imgGoback = (ImageView) findViewById(R.id.toolbar_goback);

        // The path comes from the fragment's "namelocal" extra; if decoding fails, the success
        // icon is shown instead.
        Bitmap bmpImage1 = StringUtil.getSmallBitmap(intent.getStringExtra("namelocal"));
        if (getIntent().getStringExtra("frvalue") != null) {
            suffix = " (" + getIntent().getStringExtra("frvalue") + ")";
        }
        if (bmpImage1 != null) {
            ivIcon.setImageBitmap(bmpImage1);
        } else {
            ivIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_result_success));
        }

        // Operation type 0 is labelled as recognition; every other type, including
        // operationType_1, is labelled as activation.
        if (EntityUtils.operationType_0.equals(attendance.getOperationType())) {
            tvState.setText("识别成功");
            tvTitle.setText("识别结果");
        } else {
            // Temp status "2" is written by _postResultAct after a successful activation; seeing
            // it here clears the error counter.
            if ("2".equals(new SP(this).getTempStatus("0"))) {
                EntityUtils.error_time = 0;
            } else if ("1".equals(new SP(this).getTempStatus("0"))) {

            }
            tvState.setText("激活成功");
            tvTitle.setText("激活结果");
        }

        tvName.setText(attendance.getCertNumber());
        tvDate.setText(getCurrentTime("yyyy/MM/dd HH:mm:ss"));
        if(!TextUtils.isEmpty(address)) {
            // Keeps the text after the first 市. If that character is absent, indexOf returns -1,
            // the start becomes 0 and the whole address is shown.
            tvAddress.setText(address.substring(address.indexOf("市") + 1));
        }
        // Set before either upload, so the posted noticeResult is always "1" on this screen.
        attendance.setNoticeResult("1");
        dialog = new ProgressDialog(this);
        if (EntityUtils.operationType_0.equals(attendance.getOperationType())) {
            dialog.setMessage("上传结果，请稍后...");
            dialog.show();
            _postResultAtt();
        } else if (EntityUtils.operationType_1.equals(attendance.getOperationType())) {
            // Activation is uploaded only while temp status is "1", the value _postResultAct
            // stores after a failure. With the default "0" or with "2", nothing is sent and the
            // dialog is never shown.
            if ("1".equals(new SP(this).getTempStatus("0"))) {
                dialog.setMessage("上传结果，请稍后...");
                dialog.show();
                _postResultAct();
            }
        }
        imgGoback.setVisibility(View.VISIBLE);
        imgGoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void _postResultAtt() {
        // The image upload is started without waiting, and its outcome does not affect the status
        // text below.
        OssService ossService = Oss.initOSS(this, "http://oss-cn-beijing.aliyuncs.com",
                "rlsb");
        // The remote key combines the user name and notice id; the local file is Config.path plus
        // "l", the user name and ".jpg".
        ossService.asyncPutImage("attendance/" + new SP(this).getUserName("") +
                "_" + attendance.getNoticeId() + ".jpg", Config.path + "l" + new SP(this).getUserName("") + ".jpg");

        RequestParams params = new RequestParams(Config.SERVER_IP + "/SubmitAttResult");
        params.addBodyParameter("certNumber", attendance.getCertNumber());
        params.addBodyParameter("noticeId", attendance.getNoticeId());
        params.addBodyParameter("noticeResult", attendance.getNoticeResult());
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                JSONParser parser = new JSONParser(result);
                JSONObject jsonObject = parser.getJSONObject();
                try {
                    String state = jsonObject.getString("result");
                    // Only result "1" counts as accepted; it also sets ImbApplication.isRefresh
                    // and resets error_time.
                    if ("1".equals(state)) {
                        tvState.setText("识别成功");
                        ImbApplication.isRefresh = true;
                        EntityUtils.error_time = 0;
                    } else {
                        tvState.setText("识别失败" + suffix);
                    }
                } catch (Exception e) {
                    // A missing key or an unparsable reply is treated as a failure, just like a
                    // result other than "1".
                    e.printStackTrace();
                    tvState.setText("识别失败" + suffix);
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                tvState.setText("识别失败" + suffix);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinished() {
                // Cancels the dialog shown in onCreate after every outcome.
                dialog.cancel();
            }
        });
    }

    public void _postResultAct() {
        OssService ossService = Oss.initOSS(this, "http://oss-cn-beijing.aliyuncs.com",
                "rlsb");
        // Uses a fixed suffix where _postResultAtt uses the notice id.
        ossService.asyncPutImage("attendance/" + new SP(this).getUserName("") +
                "_123456.jpg", Config.path + "l" + new SP(this).getUserName("") + ".jpg");

        RequestParams params = new RequestParams(Config.SERVER_IP + "/SubmitActResult");
        params.addBodyParameter("certNumber", attendance.getCertNumber());
        params.addBodyParameter("noticeResult", attendance.getNoticeResult());
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                Log.d("aaa", result);
                JSONParser parser = new JSONParser(result);
                JSONObject jsonObject = parser.getJSONObject();
                try {
                    String state = jsonObject.getString("result");
                    // Success stores temp status "2" and every failure path stores "1", so a
                    // failed activation is uploaded again the next time this screen opens.
                    if ("1".equals(state)) {
                        tvState.setText("激活成功");
                        EntityUtils.error_time = 0;
                        new SP(Result2Activity.this).setTempStatus("2");
                    } else {
                        tvState.setText("激活失败" + suffix);
                        new SP(Result2Activity.this).setTempStatus("1");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    tvState.setText("激活失败" + suffix);
                    new SP(Result2Activity.this).setTempStatus("1");
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                tvState.setText("激活失败" + suffix);
                new SP(Result2Activity.this).setTempStatus("1");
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
     * Formats the current time with the given pattern using Locale.CHINA; onCreate passes
     * "yyyy/MM/dd HH:mm:ss".
     */
    public String getCurrentTime(String template) {
        SimpleDateFormat format = new SimpleDateFormat(template, Locale.CHINA);
        Date date = new Date(System.currentTimeMillis());
        return format.format(date);
    }
}
