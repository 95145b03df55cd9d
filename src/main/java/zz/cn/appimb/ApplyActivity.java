/*
 * Lets a user see and submit a request to change their practice address and unit. onCreate injects
 * the layout and views through xUtils, reads the AttenStudent from the Intent, shows its current
 * address and unit, and calls getPracticeChange to load any existing request. If the server
 * returns one with a new address, the form is filled and locked, and the commit button is replaced
 * by an audit status. Otherwise the user can edit the form, and submitPractice posts the request
 * and locks the form the same way on success. Both requests share the dialog field and the same
 * error toasts.
 */
package zz.cn.appimb;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import sellerel.utils.SpUtils;

import java.net.ConnectException;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import zz.cn.appimb.entity.AttenStudent;
import zz.cn.appimb.entity.PraChange;
import zz.cn.appimb.utils.AESOperator;
import zz.cn.appimb.utils.ActivityManager;
import zz.cn.appimb.utils.Config;
import zz.cn.appimb.utils.JSONParser;
import zz.cn.appimb.utils.ProgressDialog;
import zz.cn.appimb.utils.TispToastFactory;
import zz.cn.appimb.utils.Util;

@ContentView(R.layout.activity_apply)
public class ApplyActivity extends AppCompatActivity {
    @ViewInject(R.id.toolbar)
    public Toolbar toolbar;
    @ViewInject(R.id.toolbar_title)
    public TextView tvTitle;

    @ViewInject(R.id.toolbar_goback)
    public ImageView ivBack;

    @ViewInject(R.id.old_address)
    public TextView tvOldAdd;
    @ViewInject(R.id.new_address)
    public EditText etNewAdd;
    @ViewInject(R.id.old_unit)
    public TextView tvOldUnit;
    @ViewInject(R.id.new_unit)
    public EditText etNewUnit;
    @ViewInject(R.id.note)
    public EditText etNote;

    @ViewInject(R.id.state)
    public EditText etState;
    @ViewInject(R.id.ll_state)
    public LinearLayout llState;

    @ViewInject(R.id.apply_commit)
    public TextView tvCommit;

    /**
     * Student record from the attStu extra; its address, unit, cert number, school and ID feed
     * both requests.
     */
    private AttenStudent attStu;

    /**
     * Reassigned by each request; onFinished cancels whichever dialog the field holds at that
     * moment.
     */
    private ProgressDialog dialog = null;
    /**
     * Set from the first record that getPracticeChange returns and read only inside that callback.
     */
    private PraChange praChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: until injection runs, the toolbar and every other view field below are
        // null.
        x.view().inject(this);
        ActivityManager.getActivityManager().pushActivity(this);
        toolbar.setTitle("");
        tvTitle.setText("变更申请");
        ivBack.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The extra must be present, because the next lines and both requests dereference it.
        attStu = (AttenStudent)getIntent().getSerializableExtra("attStu");

        tvOldAdd.setText(attStu.getvPraAddress());
        tvOldUnit.setText(attStu.getvPraUnit());

        // praChange stays null until this reply brings a record. The submit handler shows a new
        // request as pending either way.
        getPracticeChange();

        tvCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPractice();
            }
        });
    }

    //提交申请
    public void submitPractice(){
        // Only an exactly empty field is rejected, so a field of spaces passes. The note may be
        // left empty.
        if(etNewAdd.getText().toString().equals("")){
            TispToastFactory.showToast(ApplyActivity.this,"请输入新实习地点！");
            return;
        }
        if(etNewUnit.getText().toString().equals("")){
            TispToastFactory.showToast(ApplyActivity.this,"请输入新实习单位！");
            return;
        }
        dialog = null;
        dialog = Util.initProgressDialog(this, "正在提交位置变更申请，请稍后...");
        dialog.show();

        // The body sends the old address and unit from attStu next to the typed new ones, plus the
        // note, the student identifiers and the stored schoolId.
        RequestParams params = new RequestParams(Config.SERVER_IP+"/submitPracticeChange");
        String key = AESOperator.getInstance().encrypt();

        params.addBodyParameter("Key", key);
        params.addBodyParameter("fid", attStu.getID());
        params.addBodyParameter("certNumber", attStu.getvPraCertNumber());
        params.addBodyParameter("name", attStu.getvPraName());
        params.addBodyParameter("schID", attStu.getvPraSchoolID());
        params.addBodyParameter("schName", attStu.getvPraSchoolName());
        params.addBodyParameter("oldAdd", attStu.getvPraAddress());
        params.addBodyParameter("oldUnit", attStu.getvPraUnit());
        params.addBodyParameter("newAdd", etNewAdd.getText().toString());
        params.addBodyParameter("newUnit", etNewUnit.getText().toString());
        params.addBodyParameter("note", etNote.getText().toString());
        params.addBodyParameter("schoolId", SpUtils.getString(ApplyActivity.this,"schoolId"));

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONParser jsonParser = new JSONParser(result);
                JSONObject jsonObj = jsonParser.getJSONObject();
                try {
                    // Both result and errorMsg are read before the check, so a reply missing
                    // either one throws into the catch, which only logs.
                    String state = jsonObj.getString("result");
                    String msg = jsonObj.getString("errorMsg");
                    if("1".equals(state)){
                        TispToastFactory.showToast(ApplyActivity.this,"位置变更提交成功！");
                        // Locks the form into the same read-only state that getPracticeChange
                        // shows for an existing request.
                        etNewAdd.setEnabled(false);
                        etNewUnit.setEnabled(false);
                        etNote.setEnabled(false);
                        tvCommit.setVisibility(View.GONE);
                        llState.setVisibility(View.VISIBLE);
                        etState.setEnabled(false);
                        // 新提交的申请为待审核
                        etState.setText("待审核 ");
                    }else{
                        TispToastFactory.showToast(ApplyActivity.this,msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // An HttpException carries the server's status code and body, a ConnectException
                // means no connection, and anything else shows its own message.
                if (ex instanceof HttpException) { // 网络错误
                    HttpException httpEx = (HttpException) ex;
                    int responseCode = httpEx.getCode();
                    String responseMsg = httpEx.getResult();
                    Toast.makeText(x.app(), "网络错误，错误码：" + responseCode+",错误信息："+responseMsg, Toast.LENGTH_LONG).show();
                } else {
                    if (ex instanceof ConnectException) {
                        Toast.makeText(x.app(), "无法连接到网络，请检查网络连接", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(x.app(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancel, so the submit dialog always closes.
                dialog.cancel();
            }
        });
    }

    /**
     * Fetches the stored change request for this student's cert number and school, sending Key,
     * certNumber and schoolId. It is called once from onCreate, before the commit listener is
     * attached.
     */
    public void getPracticeChange(){
        dialog = null;
        dialog = Util.initProgressDialog(this, "正在提交经纬度，请稍后...");
        dialog.show();

        RequestParams params = new RequestParams(Config.SERVER_IP+"/getPracticeChange");
        String key = AESOperator.getInstance().encrypt();

        params.addBodyParameter("Key", key);
        params.addBodyParameter("certNumber", attStu.getvPraCertNumber());
        params.addBodyParameter("schoolId", SpUtils.getString(ApplyActivity.this,"schoolId"));

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONParser jsonParser = new JSONParser(result);
                JSONObject jsonObj = jsonParser.getJSONObject();

                try {
                    String state = jsonObj.getString("result");
                    String msg = jsonObj.getString("errorMsg");
                    if("1".equals(state)) {
                        // resultData holds a JSON array. Only its first element is used, and an
                        // empty or null array leaves the form editable.
                        JSONParser jsonParser1 = new JSONParser(jsonObj.getString("resultData"));
                        JSONObject[] jsonObj1 = jsonParser1.getJSONObjectArray();
                        if(jsonObj1!=null && jsonObj1.length>0) {
                        praChange = new PraChange(jsonObj1[0]);
                        if(praChange!=null){
                            // A record whose new address is null or empty counts as no request, so
                            // the commit button stays visible.
                            if (praChange.getvPraNewAddress()!=null && !"".equals(praChange.getvPraNewAddress())) {
                                etNewAdd.setText(praChange.getvPraNewAddress());
                                etNewUnit.setText(praChange.getvPraNewUnit());
                                etNote.setText(praChange.getvPraNote());
                                etNewAdd.setEnabled(false);
                                etNewUnit.setEnabled(false);
                                etNote.setEnabled(false);
                                tvCommit.setVisibility(View.GONE);
                                llState.setVisibility(View.VISIBLE);
                                etState.setEnabled(false);
                                // An audit status of "0" shows as pending (待审核); any other value
                                // shows as reviewed (已审核).
                                etState.setText(praChange.getiPraAuditStatus().equals("0") ? "待审核 " : "已审核");
                            }
                        }
                        }

                    }else{
                        // A result other than "1" shows the server's errorMsg, and the form stays
                        // editable.
                        TispToastFactory.showToast(ApplyActivity.this,msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Same error handling as in submitPractice.
                if (ex instanceof HttpException) { // 网络错误
                    HttpException httpEx = (HttpException) ex;
                    int responseCode = httpEx.getCode();
                    String responseMsg = httpEx.getResult();
                    Toast.makeText(x.app(), "网络错误，错误码：" + responseCode+",错误信息："+responseMsg, Toast.LENGTH_LONG).show();
                } else {
                    if (ex instanceof ConnectException) {
                        Toast.makeText(x.app(), "无法连接到网络，请检查网络连接", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(x.app(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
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
}
