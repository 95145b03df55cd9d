/*
 * Lets a user file a leave request against a notice passed in as JSON. onCreate fills the title
 * and start/end times from the "notice" extra and keeps its ID for later. The submit button posts
 * that ID with the typed reason, the stored user name and the stored school id to the SubmitLeave
 * endpoint. A progress dialog covers the request and is cancelled in onFinished. A result of "1"
 * toasts the returned resultData and closes the screen; any other result toasts errorMsg and keeps
 * the screen open.
 */
package zz.cn.appimb;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import sellerel.utils.SpUtils;

import java.net.ConnectException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import zz.cn.appimb.utils.AESOperator;
import zz.cn.appimb.utils.ActivityManager;
import zz.cn.appimb.utils.Config;
import zz.cn.appimb.utils.JSONParser;
import zz.cn.appimb.utils.ProgressDialog;
import zz.cn.appimb.utils.SP;
import zz.cn.appimb.utils.TispToastFactory;
import zz.cn.appimb.utils.Util;

@ContentView(R.layout.activity_request)
public class RequestActivity extends AppCompatActivity {
    @ViewInject(R.id.toolbar)
    public Toolbar toolbar;
    @ViewInject(R.id.toolbar_title)
    public TextView tvTitle;
    @ViewInject(R.id.toolbar_goback)
    public ImageView ivBack;
    @ViewInject(R.id.leave_title)
    public TextView tvLevarTitle;
    @ViewInject(R.id.start_date)
    public TextView tvStartDate;
    @ViewInject(R.id.end_date)
    public TextView tvEndDate;
    @ViewInject(R.id.et_reason)
    public EditText etReason;
    @ViewInject(R.id.apply_commit)
    public TextView tvSubmit;

    /**
     * Replaced on every submit; onFinished cancels whichever dialog this field holds when the
     * request ends.
     */
    private ProgressDialog dialog = null;
    private SP sp = null;
    /**
     * Set from the notice's "ID" key and sent as noticeid; if an earlier getString throws, it
     * stays null and null is what a later submit sends.
     */
    String noticeId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        ActivityManager.getActivityManager().pushActivity(this);

        sp = new SP(this);

        toolbar.setTitle("");
        tvTitle.setText("请假申请");
        ivBack.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        String notice = getIntent().getStringExtra("notice");
        JSONParser parser = new JSONParser(notice);
        JSONObject obj = parser.getJSONObject();
        try {
            tvLevarTitle.setText(obj.getString("vAttTitle"));
            // The times carry a "T" between date and time, so replacing it yields a "date time"
            // string with a space instead.
            tvStartDate.setText(obj.getString("dAttStartTime").replace("T", " "));
            tvEndDate.setText(obj.getString("dAttEndTime").replace("T", " "));
            noticeId = obj.getString("ID");
        }catch (JSONException jex){
            jex.printStackTrace();
        }

        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitLeave(noticeId);
            }
        });

    }

    public void submitLeave(String noticeId) {
        dialog = null;
        dialog = Util.initProgressDialog(this, "正在获取抽查信息，请稍后...");
        dialog.show();
        String reason = etReason.getText().toString();
        RequestParams params = new RequestParams(Config.SERVER_IP + "/SubmitLeave");
        // The Key value is produced by AESOperator on each request rather than cached.
        params.addBodyParameter("Key", AESOperator.getInstance().encrypt());
        // certnum is the saved user name, falling back to "" when none is stored.
        params.addBodyParameter("certnum", sp.getUserName(""));
        params.addBodyParameter("noticeid", noticeId);
        params.addBodyParameter("reason", reason);
        params.addBodyParameter("schoolId", SpUtils.getString(this, "schoolId"));

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                JSONParser parser = new JSONParser(s);
                JSONObject obj = parser.getJSONObject();
                try {

                    // All three keys must be present; if one is missing, getString throws into the
                    // catch below, so no toast appears and the screen stays open.
                    String state = obj.getString("result");
                    String errorMsg = obj.getString("errorMsg");
                    String resultData = obj.getString("resultData");
                    // The result is compared as the string "1", so a numeric 1 read through
                    // getString also matches, while any other value is treated as failure.
                    if ("1".equals(state)) {
                        TispToastFactory.showToast(RequestActivity.this, resultData);
                        finish();
                    } else {
                        TispToastFactory.showToast(RequestActivity.this, errorMsg);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // Errors are split three ways: an HttpException shows its status code and response
                // body, a ConnectException shows a connectivity message, and anything else shows
                // its own message.
                if (throwable instanceof HttpException) { // 网络错误
                    HttpException httpEx = (HttpException) throwable;
                    Toast.makeText(x.app(), "网络错误，错误码：" + httpEx.getCode() + ",错误信息：" + httpEx.getResult(), Toast.LENGTH_LONG).show();

                } else if (throwable instanceof ConnectException) {
                    Toast.makeText(x.app(), "无法连接到网络，请检查网络连接", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(x.app(), throwable.getMessage(), Toast.LENGTH_LONG).show();

                }
            }

            @Override
            public void onCancelled(CancelledException e) {
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinished() {
                // xUtils calls onFinished after success, error or cancel, so the dialog shown in
                // submitLeave is dismissed on every outcome.
                dialog.cancel();
            }


        });
    }
}
