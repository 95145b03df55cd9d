/*
 * Screen where the user fetches a verification code from the server and then confirms it. The
 * fetch button shows a progress dialog and calls getCode, which posts the saved user name, phone
 * and school id. success parses the reply and keeps the returned code in the code field. Commit
 * compares that field with the typed text. On a match it saves or updates the User passed in the
 * launching intent in the local database, then opens MainActivity. getEvent creates the dialog
 * field and the request callback closes it.
 */
package zz.cn.appimb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import sellerel.utils.SpUtils;

import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import zz.cn.appimb.entity.User;
import zz.cn.appimb.utils.AESOperator;
import zz.cn.appimb.utils.ActivityManager;
import zz.cn.appimb.utils.Config;
import zz.cn.appimb.utils.Handler;
import zz.cn.appimb.utils.JSONParser;
import zz.cn.appimb.utils.ProgressDialog;
import zz.cn.appimb.utils.SP;
import zz.cn.appimb.utils.TispToastFactory;
import zz.cn.appimb.utils.Util;

/**
 * 输入验证码
 */
@ContentView(R.layout.activity_validate)
public class ValidateActivity extends AppCompatActivity {

    @ViewInject(R.id.toolbar)
    public Toolbar toolbar;

    @ViewInject(R.id.toolbar_title)
    public TextView tvTitle;

    @ViewInject(R.id.login_name)
    public EditText etUsername;     //用户名

    @ViewInject(R.id.validate_password)
    public EditText etCode;         //验证码

    private SP sp = null;
    //等待提示框
    private ProgressDialog dialog = null;

    /**
     * Stays empty until success stores a server code, and commit always fails while it is empty,
     * so a fetch must finish before any typed value is accepted.
     */
    private String code = "";  //验证码

    /**
     * 异步
     */
    Handler mHandler = new Handler(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:

                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the @ViewInject fields and the @Event handler; those view fields are null until
        // this runs, so it must come before the toolbar and text calls below.
        x.view().inject(this);
        ActivityManager.getActivityManager().pushActivity(this);
        sp = new SP(this);

        toolbar.setTitle("");
        tvTitle.setText(this.getResources().getString(R.string.title_validate));
        etUsername.setText(sp.getUserName(""));

        //添加标题栏
        setSupportActionBar(toolbar);
        //显示返回图标
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }

    @Event({R.id.validate_getvalidate, R.id.validate_commit})
    private void getEvent(View view) {
        switch (view.getId()) {
            case R.id.validate_getvalidate:
                // The dialog is created before the request so that onFinished, or the offline
                // branch in getCode, can cancel it.
                dialog = Util.initProgressDialog(ValidateActivity.this, "获取验证码，请稍后...");
                dialog.show();
                getCode();
                break;

            case R.id.validate_commit:
                // Needs a fetched code and an exact, case-sensitive match with the typed text;
                // extra spaces in the input count as a mismatch.
                if (!code.isEmpty() && code.equals(etCode.getText().toString())){
                    User user = (User)getIntent().getBundleExtra("bundle").getSerializable("user");
                    DbManager db = x.getDb(Util.daoConfig);
                    try {
                        // Looks up a row by userName. With none it inserts the whole user;
                        // otherwise it rewrites only signNum and tempStatus and leaves the other
                        // stored columns as they were.
                        User u = db.selector(User.class).where("userName", "=", user.getUserName()).findFirst();
                        if (u == null){
                            db.save(user);
                        }else {
                            db.update(User.class, WhereBuilder.b("userName","=",user.getUserName()),
                                    new KeyValue("signNum" , user.getSignNum()),
                                    new KeyValue("tempStatus" , user.getTempStatus()));
                        }
                    } catch (Exception e) {
                        // A database error is only printed, and MainActivity is still opened
                        // below.
                        e.printStackTrace();
                    }

                    startActivity(new Intent(ValidateActivity.this, MainActivity.class));
                }else {
                    TispToastFactory.showToast(this,"验证码不正确，请确认后重试");
                }
                break;

        }
    }

    /**
     * 获取验证码
     */
    public void getCode() {
        // Offline, the request is skipped and the dialog closed without any message, so code keeps
        // its previous value.
        if (!Util.isNetAvailable(this)) {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
            return;
        }

        RequestParams params = new RequestParams(Config.SERVER_IP + "/GetValidationCode");
        //添加参数
        params.addBodyParameter("Key",AESOperator.getInstance().encrypt());
        params.addBodyParameter("certNumber", sp.getUserName(""));
        params.addBodyParameter("userPhone", sp.getUserPhone(""));
        params.addBodyParameter("schoolId", SpUtils.getString(ValidateActivity.this,"schoolId"));
        //调用接口
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                success(s);
            }
            @Override
            public void onError(Throwable throwable, boolean b) {
                Toast.makeText(x.app(),throwable.getMessage(),Toast.LENGTH_LONG).show();
            }
            @Override
            public void onCancelled(CancelledException e) {
                Toast.makeText(x.app(),"cancelled",Toast.LENGTH_LONG).show();
            }
            @Override
            public void onFinished() {
                // Runs after success, error or cancel, so the dialog opened in getEvent closes in
                // each of those outcomes.
                dialog.cancel();
            }
        });

    }

    public void success(String data) {
        JSONParser p1 = new JSONParser(data);
        JSONObject obj1 = p1.getJSONObject();

        try {
            // A result of "1" means success; any other value shows the server error toast and
            // leaves code unchanged.
            String state = obj1.getString("result");
            if ("1".equals(state)) {
                JSONParser jobj = new JSONParser(obj1.getString("resultData"));
                JSONObject[] obj = jobj.getJSONObjectArray();

                // resultData is itself a JSON array string, and only the first element's
                // validationCode is kept.
                if (obj == null || obj.length <= 0) {
                    TispToastFactory.showToast(this, "没有当前用户信息，请核实后再试");
                } else {
                    code = obj[0].getString("validationCode");
                }
            } else {
                TispToastFactory.showToast(this, "服务器返回错误，请稍后重试");
            }
        } catch (Exception e) {
            // Parse errors such as a missing key are only printed, and code stays as before.
            e.printStackTrace();
        }

    }

}
