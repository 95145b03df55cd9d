/*
 * Signs a user in. It checks the chosen school, the user name and, for role "1", the password. It
 * then starts a location request and only posts the login form once a position arrives. The
 * location listener fills the shared User with coordinates and address and calls _login, whose
 * HTTP callback hands the JSON reply to loginSuccess. On result "1", start saves the profile and
 * opens the next screen. The school id is shared through SpUtils with the school picker and
 * re-read on each resume, and the user role follows the length of the typed name.
 */
package zz.cn.appimb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

import sellerel.utils.SpUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import zz.cn.appimb.application.ImbApplication;
import zz.cn.appimb.entity.User;
import zz.cn.appimb.utils.AESOperator;
import zz.cn.appimb.utils.ActivityManager;
import zz.cn.appimb.utils.Config;
import zz.cn.appimb.utils.Handler;
import zz.cn.appimb.utils.JSONParser;
import zz.cn.appimb.utils.LocationService;
import zz.cn.appimb.utils.Permission;
import zz.cn.appimb.utils.ProgressDialog;
import zz.cn.appimb.utils.SP;
import zz.cn.appimb.utils.TemplateService;
import zz.cn.appimb.utils.TispToastFactory;
import zz.cn.appimb.utils.Util;

@ContentView(R.layout.activity_login)
public class LoginActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, SurfaceHolder.Callback {

    @ViewInject(R.id.login_name)
    public EditText etUsername;
    @ViewInject(R.id.login_name_test)
    public EditText etUsernameTest;
    @ViewInject(R.id.login_password)
    public EditText etPassword;
    @ViewInject(R.id.login_remberpass)
    public CheckBox cbRember;
    @ViewInject(R.id.toolbar)
    public Toolbar toolbar;
    @ViewInject(R.id.toolbar_title)
    public TextView tvTitle;
    @ViewInject(R.id.tv_school)
    public TextView tvSchool;
    /**
     * Shared across the login steps: login fills name, password and MAC, the location listener
     * adds coordinates and address, and loginSuccess adds the profile fields before start stores
     * them.
     */
    User user = new User();
    private ProgressDialog dialog = null;
    private LocationService locationService;
    private SP sp = null;
    /**
     * Reloaded in onResume, so a school picked in ChoseSchoolActivity is used on return; an empty
     * value blocks login.
     */
    private String schoolId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        ImbApplication.isRefresh = true;
        sp = new SP(this);
        toolbar.setTitle("");
        tvTitle.setText(getResources().getString(R.string.title_login));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);//隐藏toolBar图标
        // The watcher is attached before the saved name is restored below, so restoring the text
        // re-runs it and the name's length overrides the stored role read on the next line.
        etUsername.addTextChangedListener(mWwatcher);
        // The default "1" applies when no role is stored; role "1" is the only one that shows and
        // requires a password.
        user.setUserRole(sp.getUserRole("1"));
        if ("1".equals(user.getUserRole())) {//角色为1时显示密码框
            etPassword.setVisibility(View.VISIBLE);
        } else {
            etPassword.setVisibility(View.INVISIBLE);
        }
        cbRember.setOnCheckedChangeListener(this);
        cbRember.setChecked(sp.getIsSavePassword(true));
        if (cbRember.isChecked()) {
            etUsername.setText(sp.getUserName(""));
        }
        //获取权限
        if (SpUtils.getInt(this, "hasPermission") == -1) {
            Permission.requestPermissions(this, mHandler);
            SpUtils.putInt(this, "hasPermission", 0);
        }
        Util.isUpdateApp(this);
        ActivityManager.getActivityManager().popAllActivitysExceptOne(this.getClass());
        // With no school saved yet, the picker opens on top at once, and onResume reads its choice
        // when the user comes back.
        if (TextUtils.isEmpty(SpUtils.getString(this, "schoolId"))) {
            startActivity(new Intent(this, ChoseSchoolActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        tvSchool.setText("学籍所在学校：" + SpUtils.getString(this, "schoolName"));
        schoolId = SpUtils.getString(this, "schoolId");
    }

    /**
     * Click handler bound by xUtils for the school label and the login button.
     */
    @Event({R.id.tv_school, R.id.login_commit})
    private void getEvent(View view) {
        switch (view.getId()) {
            case R.id.tv_school:
                startActivity(new Intent(this, ChoseSchoolActivity.class));
                break;
            case R.id.login_commit:
                login();
                break;
        }
    }

    private void login() {
        // With no network the method only closes any open progress dialog and returns before any
        // validation.
        if (!Util.isNetAvailable(this)) {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
            return;
        }
        boolean isOk = true;
        // The school and name checks run independently, so both toasts can appear; the password
        // check below runs only when both passed.
        if (TextUtils.isEmpty(schoolId)) {
            TispToastFactory.showToast(this, "请选择学校！");
            isOk = false;
        }
        if (TextUtils.isEmpty(etUsername.getText().toString())) {
            TispToastFactory.showToast(this, "请输入用户名！");
            isOk = false;
        }
        //角色为1时需要密码，否则不需要密码
        if (isOk && "1".equals(user.getUserRole())) {
            if (TextUtils.isEmpty(etPassword.getText().toString())) {
                TispToastFactory.showToast(this, "请输入密码！");
                isOk = false;
            }
        }
        // The request is not sent here: a location fix must arrive first, and mListener then calls
        // _login.
        if (isOk) {
            user.setUserName(etUsername.getText().toString());
            user.setUserPassword(etPassword.getText().toString());
            user.setUserMac(Util.getWifiMac(this));
            // This dialog stays up through the location wait and the HTTP call, until _login's
            // onFinished cancels it.
            dialog = Util.initProgressDialog(this, "正在登录，请稍后...");
            dialog.show();
            //开启定位
            locationService = ((ImbApplication) getApplication()).locationService;
            // The listener is registered before start so the first fix is delivered to it; it is
            // removed in mListener after the first accepted fix, or in onDestroy.
            locationService.registerListener(mListener);
            locationService.setLocationOption(locationService.getDefaultLocationClientOption());
            locationService.start();
        }
    }

    public void _login() {
        if (!Util.isNetAvailable(this)) {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
            return;
        }
        // Sends the fields as a form body; the coordinates are the strings set by mListener, and
        // schoolId is the value read in onResume.
        RequestParams params = new RequestParams(Config.SERVER_IP + "/NewUserLogin");
        params.addBodyParameter("Key", AESOperator.getInstance().encrypt());
        params.addBodyParameter("UserRole", user.getUserRole());
        params.addBodyParameter("UserName", user.getUserName());
        params.addBodyParameter("userPassword", user.getUserPassword());
        params.addBodyParameter("userMAC", user.getUserMac());
        params.addBodyParameter("schoolId", schoolId);
        params.addBodyParameter("userGPS_X", user.getUserGPS_X());
        params.addBodyParameter("userGPS_Y", user.getUserGPS_Y());

        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                loginSuccess(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Three cases: an HTTP status error shows its code and body, a refused connection
                // asks the user to check the network, and any other failure shows the busy-period
                // message.
                if (ex instanceof HttpException) {
                    HttpException httpEx = (HttpException) ex;
                    Toast.makeText(x.app(), "网络错误，错误码：" + httpEx.getCode() +
                            ",错误信息：" + httpEx.getResult(), Toast.LENGTH_LONG).show();
                } else if (ex instanceof ConnectException) {
                    Toast.makeText(x.app(), "无法连接到网络，请检查网络连接", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(x.app(), "考勤高峰期，请稍后（20分钟后）登陆重试", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancel alike, so the progress dialog opened in
                // login closes in every outcome.
                dialog.cancel();
            }
        });
    }

    /**
     * 登陆成功的执行函数
     */
    private void loginSuccess(String value) {
        JSONParser parser = new JSONParser(value);
        JSONObject obj = parser.getJSONObject();
        // Any exception, including a missing result, errorMsg or resultData key, lands in the
        // catch and shows a generic server error; errorMsg is read even on success, so it must be
        // present.
        try {
            String state = obj.getString("result");
            String errorMsg = obj.getString("errorMsg");
            // Only result "1" counts as success, and resultData is itself a JSON string parsed
            // again as an array. Only element 0 fills the profile; an empty array shows the
            // no-user toast.
            if ("1".equals(state)) {
                JSONParser parser1 = new JSONParser(obj.getString("resultData"));
                JSONObject[] obj1 = parser1.getJSONObjectArray();
                if (obj1 != null && obj1.length > 0) {
                    user.setUserRealName(obj1[0].getString("UserName"));
                    user.setUserPhone(obj1[0].getString("UserPhone"));
                    user.setUserSchool(obj1[0].getString("UserSchool"));
                    user.setSignNum(obj1[0].getString("SignNum"));
                    user.setTempStatus(obj1[0].getString("TempStatus"));

                    start();
                } else {
                    TispToastFactory.showToast(this, "没有当前用户信息，请核实后再试");
                }
            } else {
                TispToastFactory.showToast(this, errorMsg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            TispToastFactory.showToast(this, "服务器返回错误，请稍后重试");
        }
    }

    public void start() {
        // Empties the cached "schools" and "centers" strings before the new account's data is
        // stored.
        SpUtils.putString(this,"schools","");
        SpUtils.putString(this,"centers","");

        // The name saved here is what onCreate restores next time when remember is checked.
        sp.setUserName(user.getUserName());
        sp.setUserPassword(user.getUserPassword());
        sp.setUserRole(user.getUserRole());
        sp.setTempStatus(user.getTempStatus());
        sp.setAddress(user.getAddress());
        sp.setUserRealName(user.getUserRealName());
        sp.setUserSchool(user.getUserSchool());
        sp.setUserPhone(user.getUserPhone());

        // SignNum "6" sends the whole user, serialized in a bundle, to ValidateActivity; any other
        // value opens MainActivity.
        if ("6".equals(user.getSignNum())) {
            Intent it = new Intent(this, ValidateActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("user", user);
            it.putExtra("bundle", bundle);
            startActivity(it);
            finish();
        } else {
            Intent it = new Intent(this, MainActivity.class);
            startActivity(it);
        }
        ImbApplication.certNumber = user.getUserName();
        //有模板更新时启动模板服务
        if (!"0".equals(sp.getTempStatus("0"))) {
            startService(new Intent(this, TemplateService.class));
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                int result = grantResults[i];
            }
        }
    }

    //是否记住密码
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the flag is stored here; start saves the name regardless, and onCreate restores it
        // only when the flag is set.
        sp.setIsSavePassword(isChecked);

    }

    /**
     * 定位SDK监听函数
     */
    private BDLocationListener mListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {

            // Any non-null location whose type is not a server error is accepted, so the first
            // such callback triggers the login.
            if (null != location && location.getLocType() != BDLocation.TypeServerError) {
                user.setUserGPS_X(location.getLongitude() + "");
                user.setUserGPS_Y(location.getLatitude() + "");

                String addr = location.getAddrStr();
                // The first nearby POI name is appended with no separator: an address "A" with POI
                // "B" becomes "AB".
                if (location.getPoiList() != null && location.getPoiList().size() > 0) {
                    addr += location.getPoiList().get(0).getName();
                }
                user.setAddress(addr);
                // _login is called once per accepted fix; unregistering and stopping right after
                // keeps further fixes from posting the form again.
                _login();
                dialog.setMessage("正在登录，请稍后...");
                locationService.unregisterListener(mListener); //注销掉监听
                locationService.stop(); //停止定位服务
            }
        }
    };
    TextWatcher mWwatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            // The role follows the typed length. 18 or more characters give role "0" and hide the
            // password, while a 17-character name keeps role "1" with the password field shown.
            if (s.toString().length() >= 18) {//隐藏密码
                etPassword.setVisibility(View.INVISIBLE);
                user.setUserRole("0");
            } else {
                etPassword.setVisibility(View.VISIBLE);
                user.setUserRole("1");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    Handler mHandler = new Handler(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Release order: clear the preview callback, stop the preview, release, then null the
        // field so onDestroy or surfaceDestroyed skip a second release.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();//停止预览
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationService != null) {
            locationService.unregisterListener(mListener); //注销掉监听
            locationService.stop(); //停止定位服务
        }
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();//停止预览
            mCamera.release();
            mCamera = null;
        }
    }

    private Camera mCamera;
    private SurfaceHolder mHolder;
    @ViewInject(R.id.surface_view)
    public SurfaceView surfaceView;

    private Camera getCustomCamera() {
        int cameraNum = Camera.getNumberOfCameras();
        mCamera = Camera.open(cameraNum == 1 ? 0 : 1);
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPictureFormat(ImageFormat.JPEG);// 设置照片格式
        parameters.setPreviewSize(480, 720);// 设置预览大小
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        mHolder = surfaceView.getHolder();// 获得句柄
        mHolder.addCallback(this);// 添加回调
        return mCamera;
    }

    private void startTakephoto() {
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                dealWithCameraData(data);
                if (mCamera != null) {
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();//停止预览
                    mCamera.release();
                    mCamera = null;
                }
            }
        });
    }

    private void dealWithCameraData(byte[] data) {
        if (!Util.isNetAvailable(this)) {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
            return;
        }
        Bitmap faceBitmap = Util.equalRatioScale(data, 640, 480, this);//对传入的图片等比缩放
        Bitmap bitmap = Util.losslessScale(faceBitmap, 30);
        //生成图片到SD卡上
        String tempStr = "/sdcard/zzt/";
        File f = new File(tempStr);
        if (!f.exists())
            f.mkdir();
        try {
            tempStr += System.currentTimeMillis() + ".jpg";
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempStr));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setDisplayOrientation(90);//正常竖着显示 ，旋转90°
            mCamera.startPreview();// 开始预览
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();//停止预览
            mCamera.release();
            mCamera = null;
        }
    }
}
