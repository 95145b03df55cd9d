/*
 * Builds the personal-information tab and sends each of its buttons to another screen or action.
 * onCreateView inflates the layout, creates the SP store, loads help text from a raw resource,
 * shows the app version and makes this fragment the click listener for every button. onResume
 * rereads the stored status code and phone number each time the tab resumes, so the labels follow
 * changes made on other screens. onClick handles logout, phone change, privacy, update check and
 * upload directly. The status button runs a permission check, then opens collection or the
 * liveness check. The leave button first asks the server for attendance data and only opens the
 * leave screen if that request reports success.
 */
package zz.cn.appimb.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gardanex.livingdetect.view.LivingActivity;

import sellerel.utils.SpUtils;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import zz.cn.appimb.ChangePhoneActivity;
import zz.cn.appimb.CollectionActivity;
import zz.cn.appimb.LeaveActivity;
import zz.cn.appimb.LoginActivity;
import zz.cn.appimb.PrivacyTreatyActivity;
import zz.cn.appimb.R;
import zz.cn.appimb.UploadActivity;
import zz.cn.appimb.application.ImbApplication;
import zz.cn.appimb.entity.Attendance;
import zz.cn.appimb.entity.EntityUtils;
import zz.cn.appimb.utils.AESOperator;
import zz.cn.appimb.utils.Config;
import zz.cn.appimb.utils.Handler;
import zz.cn.appimb.utils.JSONParser;
import zz.cn.appimb.utils.Permission;
import zz.cn.appimb.utils.ProgressDialog;
import zz.cn.appimb.utils.ReadTXT;
import zz.cn.appimb.utils.SP;
import zz.cn.appimb.utils.Util;

/**
 * 个人信息fragment
 */

public class FragmentThree extends BaseFragment implements View.OnClickListener {

    /**
     * Created in onCreateView; onResume, onClick and getAttendanceInfo all read the status code,
     * phone and user name through it, so they rely on onCreateView having run first.
     */
    private SP sp;

    TextView tvTel = null;
    TextView tvStatus = null;
    TextView tvDid = null;
    TextView tvCode = null;
    private ProgressDialog dialog = null;

    /**
     * Clears the application-wide refresh flag each time this tab becomes visible to the user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            ImbApplication.isRefresh = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with a null parent, so any layout_* attributes on the layout's root element are
        // not applied.
        View mLayoutView = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_three, null);
        ImbApplication.isRefresh = false;
        sp = new SP(getActivity());

        tvStatus = (TextView) mLayoutView
                .findViewById(R.id.fragment_three_status);
        tvDid = (TextView) mLayoutView.findViewById(R.id.fragment_three_did);
        tvDid.setOnClickListener(this);

        TextView mChange = (TextView) mLayoutView
                .findViewById(R.id.fragment_three_change);
        mChange.setOnClickListener(this);

        tvTel = (TextView) mLayoutView.findViewById(R.id.fragment_three_tel);

        final TextView tvHelp = (TextView) mLayoutView
                .findViewById(R.id.tv_help);
        // The help text is read from a raw resource and set in the completion callback, which is
        // why tvHelp is final.
        new ReadTXT(getActivity(), R.raw.help, new ReadTXT.OnCompletionListener() {
            @Override
            public void onCompleted(String result) {

                tvHelp.setText(result);

            }
        }).read();

        tvCode = (TextView) mLayoutView.findViewById(R.id.fragment_three_code);
        tvCode.setText("版本号：" + Util.getPackageInfo(getActivity()).versionName);

        Button btnLoginOut = (Button) mLayoutView.findViewById(R.id.btn_gohome);
        btnLoginOut.setOnClickListener(this);

        mLayoutView.findViewById(R.id.fragment_three_update).setOnClickListener(
                this);

        mLayoutView.findViewById(R.id.fragment_three_upload).setOnClickListener(
                this);

        mLayoutView.findViewById(R.id.fragment_three_leave).setOnClickListener(
                this);

        mLayoutView.findViewById(R.id.fragment_three_privacy).setOnClickListener(
                this);
        return mLayoutView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The status code defaults to "0" when none is stored, so a fresh install shows the first
        // branch. Codes "0" and "3" hide the action button with INVISIBLE, keeping its space.
        // Codes "1" and "2" show it with a different label each. Any other code leaves the labels
        // as they were.
        if ("0".equals(sp.getTempStatus("0"))) {
            tvStatus.setText("待采集");
            tvDid.setVisibility(View.INVISIBLE);
            tvDid.setText("采集");
        } else if ("3".equals(sp.getTempStatus("0"))) {
            tvStatus.setText("待验证");
            tvDid.setVisibility(View.INVISIBLE);
        } else if ("1".equals(sp.getTempStatus("0"))) {
            tvStatus.setText("待激活");
            tvDid.setVisibility(View.VISIBLE);
            tvDid.setText("激活");
        } else if ("2".equals(sp.getTempStatus("0"))) {
            tvStatus.setText("已激活");
            tvDid.setVisibility(View.VISIBLE);
            tvDid.setText("激活（练习）");
        }

        // Keeps the first three characters and masks the rest, e.g. "13812345678" becomes
        // "138********". substring(0, 3) needs a stored value of at least three characters.
        if (!TextUtils.isEmpty(sp.getUserPhone(""))) {
            tvTel.setText(sp.getUserPhone("").substring(0, 3) + "********");
        } else {
            // Shown when no phone number is stored.
            tvTel.setText("158********");
        }
    }

    /**
     * Passed to the permission helpers; its handleMessage is empty, so any message sent to it has
     * no effect here.
     */
    Handler mHandler = new Handler(getActivity()) {

        @Override
        public void handleMessage(Message msg) {
        }
    };

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {

            case R.id.btn_gohome:
                // Finishing the host activity after opening the login screen keeps Back from
                // returning to this tab.
                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
                break;
            case R.id.fragment_three_change:
                startActivity(new Intent(getActivity(), ChangePhoneActivity.class));
                break;

            case R.id.fragment_three_did:
                // An empty result means the check passed; otherwise the returned text is put into
                // the toast below as the permission name.
                String result = Permission.checkPermissions(getActivity(),
                        mHandler);
                if (TextUtils.isEmpty(result)) {

                    // Status "0" opens collection; every other code, including "3", goes to the
                    // liveness check.
                    if ("0".equals(sp.getTempStatus("0"))) {
                        intent = new Intent(getActivity(), CollectionActivity.class);
                        startActivity(intent);
                    } else {

                        Util.checkVoice(getActivity());

                        // The Attendance passed to the liveness screen carries the stored user
                        // name as its cert number, an empty notice id and operation type 1. It
                        // travels in a Bundle under "attendance", next to the stored address.
                        Attendance bean = new Attendance();
                        bean.setCertNumber(sp.getUserName(""));
                        bean.setNoticeId("");
                        bean.setOperationType(EntityUtils.operationType_1);

                        Intent livingIntent = new Intent(getActivity(),

                                LivingActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("attendance", bean);
                        livingIntent.putExtra("address", new SP(getActivity())
                                .getAddress(""));
                        livingIntent.putExtra("bundle", bundle);
                        startActivity(new Intent(livingIntent));
                    }
                } else {
                    Toast.makeText(
                            getActivity(),
                            "请允许程序使用‘" + result + "’权限，如果已禁止程序申请权限(没有弹出授权对话框)，"
                                    + "请手动进入设置界面进行授权。", Toast.LENGTH_LONG).show();
                    // After explaining which permission is missing, the request is made again so
                    // the system dialog can appear.
                    Permission.requestPermissions(getActivity(), mHandler);
                }
                break;

            case R.id.fragment_three_leave:

                // The leave screen is not opened here; getAttendanceInfo opens it only if the
                // server call succeeds.
                getAttendanceInfo();

                break;

            case R.id.fragment_three_privacy:
                intent = new Intent(getActivity(), PrivacyTreatyActivity.class);
                startActivity(intent);
                break;

            case R.id.fragment_three_update:
                // The dialog is shown first and then handed to the update check.
                dialog = Util.initProgressDialog(getActivity(), "获取最新版本信息，请稍候...");
                dialog.show();
                Util.checkUpdateApp(getActivity(), dialog);
                break;

            case R.id.fragment_three_upload:
                intent = new Intent(getActivity(), UploadActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**
     * Posts the encrypted key, the stored user name as certNum and the stored schoolId to the
     * getAttendanceInfo endpoint. If the reply's "result" is "1", the raw JSON string is passed to
     * LeaveActivity as extra "result". Any other value shows the reply's "errorMsg" in a dialog.
     * Parse errors are only printed, so the user sees nothing.
     */
    public void getAttendanceInfo() {

        RequestParams params = new RequestParams(Config.SERVER_IP + "/getAttendanceInfo");
        params.addBodyParameter("Key", AESOperator.getInstance().encrypt());
        params.addBodyParameter("certNum", sp.getUserName(""));
        params.addBodyParameter("schoolId", SpUtils.getString(getActivity(), "schoolId"));

        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {

                try {

                    JSONObject object = new JSONParser(result).getJSONObject();

                    if(object.getString("result").equals("1"))
                    {
                        Intent intent = new Intent(getActivity(), LeaveActivity.class);
                        intent.putExtra("result", result);
                        startActivity(intent);
                    }else
                    {
                        Util.showDailog(getActivity(), "提示", object.getString("errorMsg"));
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

                ex.printStackTrace();
                // Uses the application context from x.app() and shows the exception message as a
                // toast.
                Toast.makeText(x.app(), ex.getMessage(), Toast.LENGTH_LONG).show();

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

}
