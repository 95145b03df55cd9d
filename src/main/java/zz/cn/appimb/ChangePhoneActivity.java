/*
 * Lets the signed-in user rebind their account to a new phone number. After xUtils injects the
 * views, the commit handler checks that the new-number field is filled, shows a progress dialog
 * and calls _login, which posts the number to the server. The reply goes to
 * handleChangePhoneResult, which saves the number locally and closes the screen only when the
 * server reports success. The dialog field is shared: onEvent creates it before _login runs, and
 * the request's onFinished callback cancels it.
 */
package zz.cn.appimb;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import sellerel.utils.SpUtils;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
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

@ContentView(R.layout.activity_change_phone)
public class ChangePhoneActivity extends AppCompatActivity{
    private ProgressDialog dialog = null;
    @ViewInject(R.id.toolbar)
    public Toolbar toolbar;
    @ViewInject(R.id.toolbar_title)
    public TextView tvTitle;
    @ViewInject(R.id.toolbar_goback)
    public ImageView imgGoback;

    @ViewInject(R.id.change_name)
    public EditText etName;
    @ViewInject(R.id.change_phone_old)
    public EditText etOld;
    @ViewInject(R.id.change_phone_new)
    public EditText etNew;

    @ViewInject(R.id.login_commit)
    public TextView tvOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before the toolbar fields are used below, because the @ViewInject
        // fields stay null until it does.
        x.view().inject(this);
        ActivityManager.getActivityManager().pushActivity(this);

        toolbar.setTitle("");
        tvTitle.setText(getResources().getString(R.string.title_change));
        imgGoback.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * xUtils routes clicks on both listed ids to this method, and the switch chooses between
     * closing the screen and submitting by view id.
     */
    @Event({R.id.login_commit, R.id.toolbar_goback})
    private void onEvent(View view) {
        switch (view.getId()) {
            case R.id.toolbar_goback:
                this.finish();
                break;
            case R.id.login_commit:
                boolean isOk = true;
                // Only emptiness is checked here; the value is trimmed later, when it is sent.
                if (TextUtils.isEmpty(etNew.getText().toString())) {
                    TispToastFactory.showToast(this, "请输入需要重新绑定的手机号码");
                    isOk = false;
                }
                if (isOk) {
                    dialog = Util.initProgressDialog(ChangePhoneActivity.this, "请求服务器数据，请稍后...");
                    dialog.show();

                    _login();
                }
                break;

            default:
        }
    }
    public void _login() {
        boolean netAvailable = Util.isNetAvailable(this);
        // When offline, the dialog shown by onEvent is dismissed, and nothing is sent or shown to
        // the user.
        if (!netAvailable) {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
            return;
        }

        // All four fields go as form body parameters of a POST. The number is trimmed, so for
        // example " 123 " is sent as "123".
        RequestParams params = new RequestParams(Config.SERVER_IP + "/ChangePhone");
        params.addBodyParameter("Key", AESOperator.getInstance().encrypt());
        params.addBodyParameter("certNumber", new SP(this).getUserName(""));
        params.addBodyParameter("userPhone", etNew.getText().toString().trim());
        params.addBodyParameter("schoolId", SpUtils.getString(this, "schoolId"));
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                handleChangePhoneResult(result);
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
                // This runs after success, error or cancel alike, so the dialog closes in every
                // outcome.
                dialog.cancel();
            }
        });
    }

    private void handleChangePhoneResult(String value) {
        JSONParser parser = new JSONParser(value);
        JSONObject jsonObject = parser.getJSONObject();

        try {
            // Only the string "1" in "result" counts as success, and any other value shows the
            // failure toast. A missing field or unparsable reply throws into the catch and is only
            // logged.
            String state = jsonObject.getString("result");
            if ("1".equals(state)) {
                // The number is read again from the field rather than from what was sent, and it
                // is trimmed the same way.
                new SP(this).setUserPhone(etNew.getText().toString().trim());
                TispToastFactory.showToast(this, "更换手机号码成功");
                ChangePhoneActivity.this.finish();
            } else {
                TispToastFactory.showToast(this, "更换手机号码失败");
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
