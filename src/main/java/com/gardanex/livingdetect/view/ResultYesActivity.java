/*
 * Shows a success screen after a face check and reports the outcome to the server. onCreate reads
 * the Attendance record, the address, the local image name and an optional frvalue from the
 * launching Intent, then fills the header, name, time and address views. It sets noticeResult to
 * "1" and then picks an upload. Operation type 0 posts an attendance result through
 * _postResultAtt, and operation type 1 posts an activation result through _postResultAct only when
 * the stored temp status is "1". Both uploads share the progress dialog, which their onFinished
 * callbacks close, and both rewrite tvState from the server reply.
 */
package com.gardanex.livingdetect.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.oss.ossdemo.OssService;
import com.aliyun.oss.ossdemo.Utils;

import sellerel.utils.SpUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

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
import zz.cn.appimb.utils.JSONParser;
import zz.cn.appimb.utils.Oss;
import zz.cn.appimb.utils.ProgressDialog;
import zz.cn.appimb.utils.SP;
import zz.cn.appimb.utils.TispToastFactory;

public class ResultYesActivity extends AppCompatActivity {

    public Toolbar toolbar;
    public TextView tvTitle;
    TextView tvName;
    public ImageView imgGoback;
    ImageView ivIcon = null;
    private Intent intent = null;
    /**
     * Location text from the Intent's address extra; onCreate shows only the part after the first
     * 市.
     */
    String address="";
    TextView tvState,tvDate,tvAddress;

    /**
     * Created in onCreate but shown only when an upload starts; each upload's onFinished, or the
     * missing-capture branch, cancels it.
     */
    public ProgressDialog dialog;
    /**
     * Record passed in as the attendance extra. onCreate dereferences it at once, so the Intent
     * must carry it.
     */
    Attendance attendance;
    /**
     * Stays empty unless the frvalue extra is present, and is appended only to failure texts.
     */
    String suffix="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result2);
        intent = getIntent();
        address = intent.getStringExtra("address");
        attendance = (Attendance)intent.getSerializableExtra("attendance");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvTitle = (TextView) findViewById(R.id.toolbar_title);

        // The toolbar's own title is blanked so that only tvTitle shows a heading.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(false); // 设置返回键不可用
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);    // 设置不显示返回键

        ivIcon = (ImageView)findViewById(R.id.iv_icon);
        tvState = (TextView)findViewById(R.id.tv_state);
        tvName = (TextView)findViewById(R.id.tv_name);
        tvDate = (TextView)findViewById(R.id.tv_date);
        tvAddress = (TextView)findViewById(R.id.tv_address);

        imgGoback = (ImageView)findViewById(R.id.toolbar_goback);

        //显示页面头像
        Bitmap bmpImage1 = Utils.getImage(intent.getStringExtra("namelocal"));

        // Example: frvalue "0.82" makes suffix " (0.82)", so a failed upload shows "识别失败 (0.82)".
        if(getIntent().getStringExtra("frvalue")!=null){
            suffix=" ("+ getIntent().getStringExtra("frvalue") +")";
        }
        // Uses the image named by the namelocal extra; when getImage returns null, the bundled
        // success icon is set as the background instead.
        if(bmpImage1!=null){
            ivIcon.setImageBitmap(bmpImage1);
        }else{
            ivIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_result_success));
        }

        // Type 0 is labelled as recognition. Every other type, not only type 1, is labelled as
        // activation here.
        if(EntityUtils.operationType_0.equals(attendance.getOperationType())) {
            tvState.setText("识别成功");
            tvTitle.setText("识别结果");
        }else{
            // Status "2" resets the shared failure counter EntityUtils.error_time; status "1" and
            // any other value change nothing at this point.
            String isHaveTemp = new SP(this).getTempStatus("0");
            if("2".equals(isHaveTemp)){
                //已激活过
                EntityUtils.error_time=0;
            }
            else if("1".equals(isHaveTemp)){
                //激活失败
            }
            tvState.setText("激活成功");
            tvTitle.setText("激活结果");
        }

        // The name view shows the cert number.
        tvName.setText(attendance.getCertNumber());
        tvDate.setText(getCurrentTime("yyyy/MM/dd HH:mm:ss"));
        if(!TextUtils.isEmpty(address)) {
            // indexOf returns -1 when 市 is absent, so substring(0) keeps the whole text. For
            // example, X省Y市Z区 becomes Z区.
            tvAddress.setText(address.substring(address.indexOf("市")+1));
        }
        // Set before either upload reads it, so both requests send noticeResult "1".
        attendance.setNoticeResult("1");
        dialog = new ProgressDialog(ResultYesActivity.this);
        // The activation upload runs only for type 1 with temp status "1". Status "2" or any other
        // value leaves the screen as it is, with no dialog and no request.
        if(EntityUtils.operationType_0.equals(attendance.getOperationType())) {
            dialog.setMessage("上传结果，请稍后...");
            dialog.show();
            _postResultAtt();
        }else if(EntityUtils.operationType_1.equals(attendance.getOperationType())){
            String isHaveTemp = new SP(this).getTempStatus("0");
            if ("1".equals(isHaveTemp)) {
                dialog.setMessage("上传结果，请稍后...");
                dialog.show();
                _postResultAct();
            }
        }

        // The back arrow only finishes this screen; the toolbar's home button was disabled above.
        imgGoback.setVisibility(View.VISIBLE);
        imgGoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    //上传考勤结果
    public void _postResultAtt(){
        // Posts the attendance result. A noticeType of "3" goes to SubmitPracticeAttResult and
        // every other type goes to SubmitAttResult. The body carries Key from AESOperator, the
        // cert number, notice id, noticeResult, the schoolId stored in SpUtils, the type, and the
        // photo name <user>_<noticeId>.jpg, where user comes from SP.getUserName.
        String fname,prefix;
        String type = attendance.getNoticeType();
        fname = new SP(ResultYesActivity.this).getUserName("")+"_"+attendance.getNoticeId()+".jpg";
        if(type.equals("0")||type.equals("1")){
            prefix = "attendance/";
        }else if(type.equals("2")){
            prefix = "rollcall/";
        }else if(type.equals("4")){
            prefix = "fzxcheck/";
        }else{
            prefix = "schoolcheck/";
        }
        String photoPath = prefix + SpUtils.getString(ResultYesActivity.this,"schoolId")+"/"+fname;
        RequestParams params;
        if(attendance.getNoticeType().equals("3"))
            params = new RequestParams(Config.SERVER_IP+"/SubmitPracticeAttResult");
        else
        params = new RequestParams(Config.SERVER_IP+"/SubmitAttResult");
        String key =  AESOperator.getInstance().encrypt();

        String certNumberr = attendance.getCertNumber();
        String noticeIdd = attendance.getNoticeId();
        String noticeResultt = attendance.getNoticeResult();

        params.addBodyParameter("Key", key);
        params.addBodyParameter("certNumber", certNumberr);
        params.addBodyParameter("noticeId", noticeIdd);
        params.addBodyParameter("noticeResult", noticeResultt);
        params.addBodyParameter("schoolId", SpUtils.getString(ResultYesActivity.this,"schoolId"));

        params.addBodyParameter("type",attendance.getNoticeType());
        params.addBodyParameter("noticePhoto",fname);

        // The post returns at once; tvState is rewritten only when one of the callbacks below
        // runs.
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONParser jsonParser = new JSONParser(result);
                JSONObject jsonObj = jsonParser.getJSONObject();

                try {
                    String state = jsonObj.getString("result");
                    // Only result "1" counts as success, and it also sets ImbApplication.isRefresh
                    // and resets the error counter. A reply without "result" shows the failure.
                    if("1".equals(state)){
                        tvState.setText("识别成功");
                        ImbApplication.isRefresh=true;
                        EntityUtils.error_time=0;

                    }else{
                        tvState.setText("识别失败"+suffix);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    tvState.setText("识别失败"+suffix);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Any transport error shows the failure text with the frvalue suffix and leaves
                // the error counter unchanged.
                tvState.setText("识别失败"+suffix);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                // A cancelled request only toasts, and tvState keeps the text onCreate set.
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinished() {
                // onFinished follows success, error or cancel, so the dialog closes in every
                // outcome.
                dialog.cancel();
            }
        });
    }

    //上传激活结果
    public void _postResultAct(){

        // Uploads the local capture l<user>.jpg to OSS as
        // attendance/<schoolId>/<user>_<noticeId>.jpg, then posts the activation result. If the
        // capture file does not exist, the dialog closes, a toast is shown and nothing is sent.
        OssService ossService= Oss.initOSS(this,"http://oss-cn-beijing.aliyuncs.com","rlsb");

        // Looks for the capture l<user>.jpg in the app's files/img folder. The same file name is
        // passed below as the local source for asyncPutImage.
        File my = new File("/data/data/zz.cn.appimb/files/img/l"+new SP(ResultYesActivity.this).getUserName("")+".jpg");
        if(!my.exists()){
            dialog.cancel();
            TispToastFactory.showToast(ResultYesActivity.this,"获取检测过程中，截取图片失败，请稍候重试...");
        }else{
            // The object key uses the same <user>_<noticeId>.jpg name that _postResultAtt sends as
            // noticePhoto, under attendance/ and the school id. The activation post below is built
            // right after this call returns; nothing here waits on the upload's outcome.
            ossService.asyncPutImage(ResultYesActivity.this,"attendance/"+SpUtils.getString(ResultYesActivity.this,"schoolId")+"/"+new SP(ResultYesActivity.this).getUserName("")+"_"+attendance.getNoticeId()+".jpg","l"+new SP(ResultYesActivity.this).getUserName("")+".jpg");
            // Unlike the attendance post, this body has no noticeId or noticePhoto; it carries
            // Key, the cert number, noticeResult, schoolId and type.
            RequestParams params = new RequestParams(Config.SERVER_IP+"/SubmitActResult");
            String key =  AESOperator.getInstance().encrypt();

            String certNumberr = attendance.getCertNumber();
            String noticeResultt = attendance.getNoticeResult();

            params.addBodyParameter("Key", key);
            params.addBodyParameter("certNumber", certNumberr);
            params.addBodyParameter("noticeResult", noticeResultt);
            params.addBodyParameter("schoolId", SpUtils.getString(ResultYesActivity.this,"schoolId"));

            params.addBodyParameter("type",attendance.getNoticeType());

            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    JSONParser jsonParser = new JSONParser(result);
                    JSONObject jsonObj = jsonParser.getJSONObject();

                    try {
                        String state = jsonObj.getString("result");
                        // A server "1" stores status "2". Any other reply, a malformed one or a
                        // network error stores "1", which is the status that makes onCreate
                        // upload again on the next activation result.
                        if("1".equals(state)){
                            tvState.setText("激活成功");
                            EntityUtils.error_time=0;
                            new SP(ResultYesActivity.this).setTempStatus("2");
                        }else{
                            tvState.setText("激活失败"+suffix);
                            new SP(ResultYesActivity.this).setTempStatus("1");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        tvState.setText("激活失败"+suffix);
                        new SP(ResultYesActivity.this).setTempStatus("1");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    tvState.setText("激活失败"+suffix);
                    new SP(ResultYesActivity.this).setTempStatus("1");
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    // Cancelling leaves the stored temp status unchanged, and it was "1" when this
                    // upload began.
                    Toast.makeText(x.app(), "cancelled", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFinished() {
                    // Runs only on the branch where the capture exists; when the capture is
                    // missing, the dialog was cancelled above instead.
                    dialog.cancel();
                }
            });
        }
    }

    /**
     * Formats the current system time with the given SimpleDateFormat pattern and Locale.CHINA;
     * onCreate passes yyyy/MM/dd HH:mm:ss. A new formatter per call means no SimpleDateFormat
     * instance is shared.
     */
    public String getCurrentTime(String templet){
        SimpleDateFormat format = new SimpleDateFormat(templet, Locale.CHINA);
        return format.format(new Date(System.currentTimeMillis()));
    }

}
