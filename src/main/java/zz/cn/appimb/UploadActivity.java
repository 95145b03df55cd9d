/*
 * Records a student's internship location once per internship. onResume fetches the student's
 * practice record into attStu. Meanwhile the shared location service delivers a fix into mLocation
 * and shows it on a map with gestures disabled. The commit button posts that fix's longitude and
 * latitude, but only when both attStu and mLocation exist and the record has no longitude yet. The
 * toolbar's right-hand text opens ApplyActivity with the record, and it is shown only when a
 * longitude is on file. Location updates stop after the first accepted fix, and onDestroy
 * unregisters the listener as well.
 */
package zz.cn.appimb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;

import sellerel.utils.SpUtils;

import java.net.ConnectException;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import zz.cn.appimb.application.ImbApplication;
import zz.cn.appimb.entity.AttenStudent;
import zz.cn.appimb.utils.AESOperator;
import zz.cn.appimb.utils.ActivityManager;
import zz.cn.appimb.utils.Config;
import zz.cn.appimb.utils.JSONParser;
import zz.cn.appimb.utils.LocationService;
import zz.cn.appimb.utils.ProgressDialog;
import zz.cn.appimb.utils.SP;
import zz.cn.appimb.utils.TispToastFactory;
import zz.cn.appimb.utils.Util;

@ContentView(R.layout.activity_upload)
public class UploadActivity extends AppCompatActivity {

    @ViewInject(R.id.toolbar)
    public Toolbar toolbar;
    @ViewInject(R.id.toolbar_title)
    public TextView tvTitle;
    @ViewInject(R.id.toolbar_goback)
    public ImageView ivBack;

    /**
     * Right-hand toolbar entry; its visibility tracks whether attStu has a recorded longitude.
     */
    @ViewInject(R.id.toolbar_right)
    public TextView tvAudit;

    @ViewInject(R.id.mapview)
    public MapView mapView;
    @ViewInject(R.id.upload_tips)
    public TextView tvTips;
    @ViewInject(R.id.upload_commit)
    public TextView tvCommit;

    private ProgressDialog dialog = null;
    private SP sp = null;

    /**
     * Assigned in onCreate before checkGps starts location, because the listener draws on it as
     * soon as a fix arrives.
     */
    public BaiduMap baiduMap;

    /**
     * Null until the first fix whose type is not TypeServerError; submitGPS refuses to post while
     * it is null.
     */
    private BDLocation mLocation;
    private LocationService locationService;
    /**
     * Province and city joined with no separator, e.g. a province "X" and city "Y" give "XY".
     */
    private String address;

    /**
     * Null until getPracticeStudent gets a non-empty array; only the first element is kept, and it
     * is replaced on every resume.
     */
    private AttenStudent attStu = null;
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };

    /**
     * Takes the first usable fix, records it, then detaches itself, so the map and the submitted
     * coordinates both come from that single fix.
     */
    private BDLocationListener mListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (bdLocation != null) {
                //Receive Location
                int type = bdLocation.getLocType();
                // 167: server-side location error
                if (type != BDLocation.TypeServerError) {
                    // Any location type other than TypeServerError is accepted here as the fix.
                    mLocation = bdLocation;
                    address = bdLocation.getAddress().province + bdLocation.getAddress().city;
                    // Stopping right after the first accepted fix keeps later fixes from
                    // overwriting mLocation or moving the map.
                    locationService.unregisterListener(mListener);
                    locationService.stop();
                    TextView tvAddress = findViewById(R.id.upload_tv_address);
                    tvAddress.setText(address);
                    baiduMap.setMyLocationEnabled(true);
                    // Accuracy comes from the fix radius, while the direction is fixed at 100.
                    MyLocationData locData = new MyLocationData.Builder()
                            .accuracy(bdLocation.getRadius())
                            .direction(100)
                            .latitude(bdLocation.getLatitude())
                            .longitude(bdLocation.getLongitude())
                            .build();
                    baiduMap.setMyLocationData(locData);
                    LatLng cenpt = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
                    MapStatus.Builder mMapStatus = new MapStatus.Builder();
                    // Centres the map on the fix at zoom level 15.
                    mMapStatus.target(cenpt).zoom(15);
                    MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus.build());
                    baiduMap.setMapStatus(mMapStatusUpdate);
                }
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        ActivityManager.getActivityManager().pushActivity(this);
        sp = new SP(this);

        toolbar.setTitle("");
        tvTitle.setText("实习地点");
        ivBack.setVisibility(View.VISIBLE);
        // Shown at start, then hidden by getPracticeStudent unless the loaded record already has a
        // longitude.
        tvAudit.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Taps are ignored until attStu is loaded; passing it through putExtra means AttenStudent
        // travels as a Serializable or Parcelable extra.
        tvAudit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (attStu != null) {
                    Intent intent = new Intent(UploadActivity.this, ApplyActivity.class);
                    intent.putExtra("attStu", attStu);
                    startActivity(intent);
                }
            }
        });

        // Must precede checkGps so that baiduMap is set before the listener can fire.
        baiduMap = mapView.getMap();
        checkGps();
        UiSettings uiSettings = baiduMap.getUiSettings();
        // With all gestures off, the map only displays the fix and cannot be panned or zoomed.
        uiSettings.setAllGesturesEnabled(false);

        tvCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitGPS();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetching on each resume, including the return from ApplyActivity, keeps attStu and
        // both buttons in step with the server.
        getPracticeStudent();
    }

    public void getPracticeStudent() {
        dialog = null;
        dialog = Util.initProgressDialog(this, "正在获取抽查信息，请稍后...");
        dialog.show();

        RequestParams params = new RequestParams(Config.SERVER_IP + "/getPracticeStudent");
        params.addBodyParameter("Key", AESOperator.getInstance().encrypt());
        // This endpoint takes the user name as certNumber, whereas SubmitLeave uses certnum.
        params.addBodyParameter("certNumber", sp.getUserName(""));
        params.addBodyParameter("schoolId", SpUtils.getString(this, "schoolId"));

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                JSONParser parser = new JSONParser(s);
                JSONObject obj = parser.getJSONObject();
                try {

                    String state = obj.getString("result");
                    String errorMsg = obj.getString("errorMsg");
                    if ("1".equals(state)) {

                        // resultData is itself a JSON array string, so it is parsed a second time.
                        JSONParser parser1 = new JSONParser(obj.getString("resultData"));
                        JSONObject[] obj1 = parser1.getJSONObjectArray();
                        // A null or empty array means the student is not in an internship period,
                        // so both commit and the audit entry are hidden.
                        if (obj1 != null && obj1.length > 0) {
                            attStu = new AttenStudent(obj1[0]);
                            // Both "" and the text "null" count as no longitude on file; anything
                            // else reveals the audit entry.
                            if (!attStu.getvPraGPSX().equals("") && !attStu.getvPraGPSX().equals("null")){
                                tvAudit.setVisibility(View.VISIBLE);
                            }else {
                                tvAudit.setVisibility(View.GONE);
                            }
                        } else {
                            tvCommit.setVisibility(View.GONE);
                            tvAudit.setVisibility(View.GONE);
                            TispToastFactory.showToast(UploadActivity.this, "当前学生不在实习期内，不需要进行位置上传操作");
                        }

                    } else {
                        TispToastFactory.showToast(UploadActivity.this, errorMsg);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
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
                dialog.cancel();
            }


        });
    }

    /**
     * Needs attStu loaded and a location fix received; until then only a toast is shown.
     * Submission is allowed only while no longitude is recorded.
     */
    public void submitGPS() {
        // Until getPracticeStudent succeeds, submitting only shows the loading toast.
        if (attStu == null) {
            TispToastFactory.showToast(this, "正在获取抽查信息，请稍后...");
            return;
        }
        // Only a record with no longitude may be submitted; otherwise the else branch at the end
        // rejects a repeat submission.
        if (attStu.getvPraGPSX().equals("") || attStu.getvPraGPSX().equals("null")) {
            // Even with the record loaded, a submit made before the first fix arrives only shows a
            // locating toast.
            if (mLocation == null) {
                TispToastFactory.showToast(this, "正在定位，请稍后...");
                return;
            }
            // The field is replaced so that this request's onFinished cancels this dialog.
            dialog = null;
            dialog = Util.initProgressDialog(this, "正在提交经纬度，请稍后...");
            dialog.show();

            RequestParams params = new RequestParams(Config.SERVER_IP + "/submitGPS");
            params.addBodyParameter("Key", AESOperator.getInstance().encrypt());
            params.addBodyParameter("id", attStu.getID());
            // gpsx carries longitude and gpsy latitude, each as the double's decimal string from
            // concatenation.
            params.addBodyParameter("gpsx", mLocation.getLongitude()+"");
            params.addBodyParameter("gpsy", mLocation.getLatitude()+"");
            params.addBodyParameter("schoolId", SpUtils.getString(this, "schoolId"));

            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    JSONParser parser = new JSONParser(s);
                    JSONObject obj = parser.getJSONObject();
                    try {

                        String state = obj.getString("result");
                        String errorMsg = obj.getString("errorMsg");
                        if ("1".equals(state)) {
                            // Copying the submitted coordinates into attStu makes a second tap hit
                            // the already-submitted branch without a refetch, and it reveals the
                            // audit entry.
                            attStu.setvPraGPSX(mLocation.getLongitude()+"");
                            attStu.setvPraGPSY(mLocation.getLatitude()+"");
                            tvAudit.setVisibility(View.VISIBLE);
                            TispToastFactory.showToast(UploadActivity.this,"经纬度上传成功！");
                        } else {
                            TispToastFactory.showToast(UploadActivity.this, errorMsg);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable throwable, boolean isOnCallback) {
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
                    dialog.cancel();
                }


            });
        } else {
            Toast.makeText(x.app(), "本次实习已经提交过实习地点坐标，不允许重复提交！", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the application-wide locationService from ImbApplication, registers mListener, applies
     * the service's default options and then starts it; the listener stops the service again after
     * the first accepted fix.
     */
    public void checkGps() {
        // -----------location config ------------
        locationService = ((ImbApplication) getApplication()).locationService;
        //获取locationservice实例
        locationService.registerListener(mListener);
        //注册监听
        locationService.setLocationOption(locationService.getDefaultLocationClientOption());
        locationService.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // locationService is null if onCreate never reached checkGps; unregistering here also
        // covers the case where no fix ever arrived to detach the listener.
        if (locationService != null) {
            locationService.unregisterListener(mListener); //注销掉监听
            locationService.stop(); //停止定位服务
        }
    }
}
