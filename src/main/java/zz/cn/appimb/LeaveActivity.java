/*
 * Shows the user's leave request for the current attendance notice and lets them submit or
 * resubmit one. Every onResume posts to the getAttendanceInfo endpoint, and showResult fills the
 * notice fields. It then either shows the existing leave's submit time, reason, audit status,
 * result and note, or, when no leave exists, opens RequestActivity once. The parsed notice is kept
 * in a field because both that automatic launch and the apply button pass it to RequestActivity as
 * a JSON string. Coming back from RequestActivity runs onResume again, so the screen reloads from
 * the server.
 */
package zz.cn.appimb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import sellerel.utils.SpUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import zz.cn.appimb.utils.AESOperator;
import zz.cn.appimb.utils.ActivityManager;
import zz.cn.appimb.utils.Config;
import zz.cn.appimb.utils.JSONParser;
import zz.cn.appimb.utils.SP;
import zz.cn.appimb.utils.TispToastFactory;

@ContentView(R.layout.activity_leave)
public class LeaveActivity extends AppCompatActivity {

    @ViewInject(R.id.toolbar_goback)
    public ImageView ivBack;
    @ViewInject(R.id.toolbar_title)
    public TextView tvTitle;
    @ViewInject(R.id.apply_commit)
    public TextView tvApply;
    @ViewInject(R.id.toolbar)
    public Toolbar toolbar;
    @ViewInject(R.id.leave_title)
    public TextView tvLevarTitle;
    @ViewInject(R.id.start_date)
    public TextView tvStartDate;
    @ViewInject(R.id.end_date)
    public TextView tvEndDate;
    @ViewInject(R.id.tv_request)
    public TextView tvRequest;
    @ViewInject(R.id.tv_reason)
    public TextView tvReason;
    @ViewInject(R.id.tv_state)
    public TextView tvState;
    @ViewInject(R.id.tv_result)
    public TextView tvResult;
    @ViewInject(R.id.tv_r_reason)
    public TextView tvRReason;

    /**
     * Null until a response with resultData has been parsed; while it is null the apply button
     * does nothing.
     */
    JSONObject notice;
    private SP sp;
    // The request form opens by itself only once; backing out of it leaves this screen open.
    private boolean requestOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        ActivityManager.getActivityManager().pushActivity(this);
        toolbar.setTitle("");
        tvTitle.setText("请假信息");
        ivBack.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });

        tvApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(notice != null)
                {
                    Intent intent = new Intent(LeaveActivity.this,RequestActivity.class);
                    intent.putExtra("notice",notice.toString());
                    // A negative request code means no result is delivered back to this activity;
                    // changes show up through the reload in onResume instead.
                    startActivityForResult(intent,-1);

                }
            }
        });

        sp = new SP(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getAttendanceInfo();
    }

    public void getAttendanceInfo() {
        RequestParams params = new RequestParams(Config.SERVER_IP + "/getAttendanceInfo");
        params.addBodyParameter("Key", AESOperator.getInstance().encrypt());
        // An empty user name is sent when none is stored.
        params.addBodyParameter("certNum", sp.getUserName(""));
        params.addBodyParameter("schoolId", SpUtils.getString(this,"schoolId"));
        x.http().post(params, new Callback.CommonCallback<String>(){
            @Override
            public void onSuccess(String result) {
                // showResult handles JSONException itself; any other exception it throws, such as
                // a NullPointerException when the outer parse yields null, is caught here and
                // shown as a server-error toast.
                try {
                    showResult(result);
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                    TispToastFactory.showToast(LeaveActivity.this, "服务器返回错误，请稍后重试");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                // Uses the application context for the toast and shows the raw exception message.
                Toast.makeText(x.app(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * resultData is a string that holds a second JSON object containing "notice" and "leave". A
     * missing key throws JSONException, which is caught below with a toast and can leave the
     * fields partly filled.
     */
    public void  showResult(String result)
    {
        JSONParser parser = new JSONParser(result);
        JSONObject obj = parser.getJSONObject();
        try {
            JSONParser result_parser = new JSONParser(obj.getString("resultData"));
            JSONObject resultData = result_parser.getJSONObject();
            if(resultData != null)
            {
                // The notice is stored before any field is filled, so the apply button still works
                // if a later key is missing.
                notice = resultData.getJSONObject("notice");
                tvLevarTitle.setText(notice.getString("vAttTitle"));
                String time = notice.getString("dAttStartTime");
                // Replacing "T" turns an ISO-style date-time into a date and time separated by a
                // space; unlike the submit date below, these times keep any fractional part.
                tvStartDate.setText(time.replace("T", " "));

                time = notice.getString("dAttEndTime");
                tvEndDate.setText(time.replace("T", " "));

                JSONObject leave = resultData.getJSONObject("leave");
                // An empty leave object means nothing has been requested yet, so the request form
                // opens straight away, the first time only.
                if(leave.length() == 0){
                    if (requestOpened) return;
                    requestOpened = true;
                    //跳转到请假界面
                    Intent intent = new Intent(this,RequestActivity.class);
                    intent.putExtra("notice",notice.toString());
                    startActivityForResult(intent,-1);
                }
                else
                {
                    // A leave already exists, so the apply button is hidden; it is shown again
                    // only when the audit result is a rejection.
                    tvApply.setVisibility(View.GONE);
                    String submitDate = leave.getString("dSbumitDate");
                    // This drops everything from the last "." onward, such as fractional seconds;
                    // a value without "." is kept whole.
                    if (submitDate.lastIndexOf(".") >= 0)
                        submitDate = submitDate.substring(0,submitDate.lastIndexOf("."));
                    submitDate = submitDate.replace("T", " ");
                    tvRequest.setText(submitDate);
                    tvReason.setText(leave.getString("vReason"));
                    // Audit status "0" shows as pending review, "1" as reviewed, and any other
                    // value as blank.
                    String status = leave.getString("iAuditStatus");
                    if(status.equals("0"))
                        status = "待审核";
                    else if(status.equals("1"))
                        status = "已审核";
                    else
                        status = "";

                    tvState.setText(status);

                    String iAuditResult = leave.getString("iAuditResult");
                    String AuditResult = null;
                    // Result "0" shows as rejected and re-enables the apply button so a new
                    // request can be sent; "1" shows as approved; any other value stays blank.
                    if(iAuditResult.equals("0")) {
                        AuditResult = "驳回";
                        tvApply.setVisibility(View.VISIBLE);
                    }
                    else if(iAuditResult.equals("1")) {
                        AuditResult = "通过";
                    }
                    else {
                        AuditResult = "";
                    }
                    tvResult.setText(AuditResult);

                    String vAuditNote = leave.getString("vAuditNote");
                    // A JSON null read with getString comes back as the text "null", which is
                    // shown as an empty note.
                    if(vAuditNote.equals("null"))
                        vAuditNote = "";
                    tvRReason.setText(vAuditNote);

                }
            }
            else
                TispToastFactory.showToast(this,"没有检索到正在进行中的考勤通知，无法进行请假操作！");

        }catch (JSONException jex){
            jex.printStackTrace();
            TispToastFactory.showToast(this, "服务器返回错误，请稍后重试");
        }

    }
}
