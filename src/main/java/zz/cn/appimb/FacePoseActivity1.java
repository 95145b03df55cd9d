/*
 * Runs a face liveness check for attendance. onCreate picks a camera, wires the views, copies the
 * resource file if needed and starts detection; a three-second countdown must finish before the
 * view's bStartRec flag is set. The detection view reports back through resultCallback. When it
 * reports the liveness-success text, the Handler takes a photo, waits three seconds, stores the
 * photo path on the current User row and opens the photo-comparison activity with an Attendance
 * record. checkGps posts the device location to the server and enables or disables the start
 * button from the reply.
 */
package zz.cn.appimb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import zz.cn.appimb.entity.Attendance;
import com.gardanex.facepos.HWFaceDetectShowView;
import com.gardanex.facepos.IResultCallback;
import com.gardanex.facepose.HWFacePoseLib;
import com.gardanex.facepose.OUserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.http.RequestParams;
import org.xutils.x;

import zz.cn.appimb.application.ImbApplication;
import zz.cn.appimb.entity.User;
import zz.cn.appimb.utils.Config;
import zz.cn.appimb.utils.JSONParser;
import zz.cn.appimb.utils.LocationService;
import zz.cn.appimb.utils.ProgressDialog;
import zz.cn.appimb.utils.SP;
import zz.cn.appimb.utils.TispToastFactory;
import zz.cn.appimb.utils.Util;

public class FacePoseActivity1 extends Activity implements IResultCallback
{
	/**
	 * Capture size passed to both onInitSDK and onReInitSDK.
	 */
	private static int PIXEL_WIDTH = 640;
	private static int PIXEL_HEIGHT = 480;
	
	private Button btn_detect_result = null;
	private HWFaceDetectShowView detectview = null;
	
	private FrameLayout rl_show_view = null;
	private TextView tv_order_show = null;		// 屏幕提示
	private TextView tv_result_show = null;
	private ProgressBar PB_OrderProgress = null;
	private Bitmap avatar = null;
	private TextView tv_detect_state = null;
	private Context mContext = null;	// 上下文对象
    private int nID = 0;					// 命令ID
	/**
	 * Camera id chosen in onCreate and reused for SDK init, re-init and preview.
	 */
	private int cameraStyle = 0;	// 摄像头编号
	
	/**
	 * Current countdown; each startLiveDetect replaces it, and stopLiveDetect cancels it and sets
	 * it to null.
	 */
	private OrderStartTimer Timer_OrderStart = null;	// 计时器
	private String strBase64photo;
	private OUserInfo objUserInfo;
	/**
	 * Progress bar maximum applied in onCreate; startLiveDetect and stopLiveDetect set the literal
	 * 4 instead.
	 */
	int max = 4;
	
	//获取的用户GPS信息
	private double gps_x;
	/**
	 * gps_x holds longitude and gps_y latitude; the location listener fills both before _checkGps
	 * sends them.
	 */
	private double gps_y;
	
	//资源文件部分
	String fileResourceName = "Resource.irf";
	String filePath = "";
	/**
	 * Photo file name, empty until the Handler sets a timestamp name; the SDK init, re-init and
	 * preview calls receive whatever value it holds at that moment.
	 */
	private String name = "";
	//进度条
	private ProgressDialog dialog = null;
	/**
	 * Taken from the application object in checkGps; the listener stops it after the first
	 * accepted fix.
	 */
	private LocationService locationService;
	//地址
	private String location;
	private String time;
	
	private SP sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_face_pose1);
		sp = new SP(FacePoseActivity1.this);
		mContext = this.getApplicationContext();
		Camera.CameraInfo info = new Camera.CameraInfo();
		// With a single camera the back-facing id is used; otherwise the front-facing one.
		if (Camera.getNumberOfCameras() == 1) {
			cameraStyle = Camera.CameraInfo.CAMERA_FACING_BACK;
			Camera.getCameraInfo(cameraStyle, info);
		} else {
			cameraStyle = Camera.CameraInfo.CAMERA_FACING_FRONT;
			Camera.getCameraInfo(cameraStyle, info);	
		}

		btn_detect_result = (Button)findViewById(R.id.btn_detect_result);
		btn_detect_result.setOnClickListener(clickListener);
		rl_show_view = (FrameLayout)findViewById(R.id.frm_show_view);
		tv_order_show = (TextView)findViewById(R.id.tvwShow);
		PB_OrderProgress = (ProgressBar)findViewById(R.id.progressBar1);
		tv_detect_state = (TextView)findViewById(R.id.tv_detect_state);
	    tv_order_show.setVisibility(View.VISIBLE);
	    PB_OrderProgress.setVisibility(View.VISIBLE);
	    PB_OrderProgress.setMax(max);
	    PB_OrderProgress.setProgress(0);
		detectview = (HWFaceDetectShowView) findViewById(R.id.detect_show_view);
		// The SDK is initialised before the SurfaceView and the callback are attached, and name is
		// still empty at this point.
		detectview.onInitSDK(PIXEL_WIDTH, PIXEL_HEIGHT, cameraStyle, mContext,name);
		detectview.setSurfaceView((SurfaceView) findViewById(R.id.surface_view));
	    detectview.onResultCallback(this);
	    
	    // 资源文件不存在时从assets复制
	    filePath = getFilesDir().getPath() + "/" + fileResourceName;
        File file=new File(filePath);
        // The resource file is copied from assets only when it is missing, so a copy from an
        // earlier run is reused; on IOException the stack trace is printed and onCreate carries
        // on.
        if (!file.exists()) {
            AssetManager assetManager = getAssets();
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(filePath);
	            InputStream is = assetManager.open(fileResourceName);
	            int len = 0;
	            byte[] buffer = new byte[1024];
	            // Copies in 1024-byte chunks until read returns -1 at end of stream.
	            while ((len = is.read(buffer)) != -1) {
	                fos.write(buffer, 0, len);
	            }
	            fos.flush();
	            fos.close();
	            is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        
        
	    // Detection starts during onCreate, before onResume starts the preview.
	    startLiveDetect();
	}
	
	   /**
     * 验证当前GPS信息
     */
    public boolean checkGps() {
    	// This dialog is cancelled only in the HTTP callback's onFinished, so it stays up until a
    	// location is accepted and the request ends.
    	dialog = Util.initProgressDialog(this, "验证位置信息，请稍后...");
		dialog.show();
    	locationService = ((ImbApplication) getApplication()).locationService;
        //注册监听
        locationService.registerListener(mListener);
        locationService.setLocationOption(locationService.getDefaultLocationClientOption());
        locationService.start();
        return true;
    }
    
    /**
     * 返回定位的地址信息:
     */
    private BDLocationListener mListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Null fixes and TypeServerError fixes are ignored and the service keeps running; the
            // first other fix is sent to the server and the service is stopped.
            if (null != location && location.getLocType() != BDLocation.TypeServerError) {
            	gps_x = location.getLongitude();
            	gps_y = location.getLatitude();
            	_checkGps();
            	locationService.stop();
            }
        }
    };
    /**
     * 验证GPS
     */
    private void _checkGps() {
    	// Sends the stored user name as certNumber, plus longitude and latitude as decimal
    	// strings.
    	RequestParams params = new RequestParams(Config.SERVER_IP + "/ValidateGPS");
        params.addBodyParameter("certNumber", sp.getUserName(""));
        params.addBodyParameter("GPS_X", gps_x+"");
        params.addBodyParameter("GPS_Y", gps_y+"");
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
				success(result);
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
            	// Closes the dialog opened in checkGps, whether the request succeeded, failed or
            	// was cancelled.
            	dialog.cancel();
            }
        });

    }

	private void success(String value) {
		JSONParser parser = new JSONParser(value);
        JSONObject jsonObject = parser.getJSONObject();
        try {
        	// Only the exact string "1" in the result field enables the start button, and any
        	// other value disables it. A missing field or unparsable reply is only printed,
        	// leaving the button unchanged.
        	String state = jsonObject.getString("result");
        	if("1".equals(state)){
        		btn_detect_result.setEnabled(true);
        		TispToastFactory.showToast(this, "位置验证通过");
        	}else{
        		btn_detect_result.setEnabled(false);
        		TispToastFactory.showToast(this, "请在学校内进行考勤");
        	}
        }catch (Exception e){
        	e.printStackTrace();
        }
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// Switches on the button label: "开始" starts detection and relabels the button "关闭",
			// "关闭" stops it and relabels it back, and any other label does nothing.
			if (((Button)v).getText().equals("开始"))
			{// 停止 --> 开始
				startLiveDetect();
				btn_detect_result.setText("关闭");
			} else if(((Button)v).getText().equals("关闭"))
			{// 开启 --> 停止
				stopLiveDetect();
				btn_detect_result.setText("开始");
			}
		}
	};
	

	/**
	 * 开启实时人脸检测
	 */
	private void startLiveDetect(){
	    if (detectview != null) {
	    	// The SDK is re-initialised on every start, so a view stopped by stopLiveDetect can
	    	// run again.
	    	detectview.onReInitSDK(PIXEL_WIDTH, PIXEL_HEIGHT, cameraStyle,
					mContext,name);
	    }
	    // A 3000 ms countdown that ticks every 500 ms; bStartRec is set only when it finishes.
	    Timer_OrderStart = new OrderStartTimer(3000, 500);
	    Timer_OrderStart.start();
	    // Resets the progress bar that resultCallback type 0 advances.
	    PB_OrderProgress.setMax(4);
		PB_OrderProgress.setProgress(0);
	}
	
// -- 停止实时人脸检测
	private void stopLiveDetect(){
	    if (detectview != null) {
	        detectview.onStopDetect();
	    }
		// Cancelling the countdown keeps its onFinish from setting bStartRec after a stop.
		if (Timer_OrderStart != null) {
			Timer_OrderStart.cancel();
			Timer_OrderStart = null;
		}
		PB_OrderProgress.setMax(4);
		PB_OrderProgress.setProgress(0);
	}

	// -- 按键监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		// Back finishes the activity, and true is returned for every key, so all other keys are
		// consumed with no action.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			this.finish();
		}
		return true;
    }
    
    @Override protected void onResume() 
    {
        super.onResume();
        // The preview restarts on every resume, using the current camera id and photo name.
        detectview.onStartPreview(mContext, cameraStyle,name);
    }
    // -- 结果回调
    @Override
    public void resultCallback(int nResultType, int progress, String strLog) {
		// Type 0 moves the progress bar and shows the message, type 1 only shows it, and type 2
		// maps codes 1 to 6 to a pose prompt; any other type leaves the screen unchanged.
		switch (nResultType) {
		case 0: {// -- 人脸验证
			PB_OrderProgress.setProgress(progress);
			tv_order_show.setText(strLog);
			//人脸活检成功
			if("活体验证成功".equals(strLog)){
				handler.sendMessage(handler.obtainMessage(0));
			}
			break;
		}
		case 1: {
			tv_order_show.setText(strLog);
			break;
		}
		case 2: {// -- 姿态提醒
			// Pose codes outside 1 to 6 are ignored.
			if (progress > 0 && progress < 7) {
				String strSpeaks;// 提示内容
				if (progress == 1) {// -- 正对摄像头
					strSpeaks = "请正视摄像头";// 提示内容
					tv_order_show.setText("姿态提醒..." + strSpeaks);
				} else if (progress == 2) {// -- 向左转动
					strSpeaks = "请将头向左转动";// 提示内容
					tv_order_show.setText("姿态提醒..." + strSpeaks);
				} else if (progress == 3) {// -- 向右转动
					strSpeaks = "请将头向右转动";// 提示内容
					tv_order_show.setText("姿态提醒..." + strSpeaks);
				} else if (progress == 4) {// -- 抬头
					strSpeaks = "请抬头";// 提示内容
					tv_order_show.setText("姿态提醒..." + strSpeaks);
				} else if (progress == 5) {
					strSpeaks = "请眨眼";// 提示内容
					tv_order_show.setText("姿态提醒..." + strSpeaks);
				} else if (progress == 6) {
					strSpeaks = "请张嘴";// 提示内容
					tv_order_show.setText("姿态提醒..." + strSpeaks);
				}
			}
			break;
		}
		}
	}
	// -- 界面销毁
    @Override protected void onDestroy() {
		super.onDestroy();
		// The view's SDK is released before the engine, and the engine is released even when
		// detectview is null.
		if (detectview != null) {
			detectview.onReleaseSDK();
		}
		HWFacePoseLib.ReleaseFaceEngine();
		if (avatar != null) {
			avatar.recycle();
			avatar = null;
		}
    }

    // -- 命令开始执行计时器
	class OrderStartTimer extends CountDownTimer{

		public OrderStartTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onFinish() {
			// Recording is enabled only here, once the full countdown has run.
			detectview.bStartRec = true;
			Timer_OrderStart.cancel();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Adds one to the truncated seconds, so 2400 ms left shows 3.
			tv_order_show.setText( "提示：请在(" + (millisUntilFinished /1000 + 1) + ")秒后开始检测");
		}
	}
	
	// -- 考勤倒计时器
	class OrderStartWork extends CountDownTimer{

		public OrderStartWork(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
		}

		/**
		 * Shows truncated seconds with no added one, so 2400 ms left shows 2; onFinish does
		 * nothing.
		 */
		@Override
		public void onTick(long millisUntilFinished)
		{
			// -- 剩余时间
			tv_order_show.setText("提示：请在(" + (millisUntilFinished /1000) + ")秒内进行考勤");
		}
		
	}
	
	/**
	 * Message 0 takes the picture and schedules message 1 three seconds later; message 1 records
	 * the photo path and hands over to the comparison screen.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 拍照，3秒后处理结果
		        name = System.currentTimeMillis()+".jpg";
				// The dialog and the follow-up message are set up only when takePicture returns
				// true; otherwise this success leads to nothing more.
				if(detectview.takePicture(Config.path, name)){
					dialog = Util.initProgressDialog(FacePoseActivity1.this, "处理图片，请稍后...");
			    	dialog.show();
					// Delays message 1 by 3000 ms after the capture request.
					handler.postDelayed(new Runnable() {
						@Override public void run()
				        {
				        	handler.sendMessage(handler.obtainMessage(1));
				        }
				    }, 3000);
				}
				break;
			case 1:
				// 更新用户模板路径
				DbManager db = x.getDb(Util.daoConfig);
		        User u = null;
				try {
					// Finds the user whose userName matches the stored name; templatePath becomes
					// Config.path plus the photo name only when that row exists.
					u = db.selector(User.class).where("userName", "=", sp.getUserName("")).findFirst();
					if(u != null){
						db.update(User.class, WhereBuilder.b("userName", "=", sp.getUserName("")), new KeyValue("templatePath", Config.path + name));
					}
					db.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Cancelled before the null check, so the dialog closes both when the user is
				// missing and when the screen moves on.
				dialog.cancel();
				if (u == null) {
					TispToastFactory.showToast(FacePoseActivity1.this, "没有当前用户信息，请核实后再试");
					break;
				}
				// Passes the local photo location (path and name) with the user's network template
				// path and address to the comparison activity.
				Intent resultIntent = new Intent(FacePoseActivity1.this, com.gardanex.comparephotos.MainActivity.class);
				resultIntent.putExtra("path", Config.path);
				resultIntent.putExtra("name", name);
				resultIntent.putExtra("namenet", u.getTemplatePathNet());
				resultIntent.putExtra("address", u.getAddress());
				Bundle bundle = new Bundle();
				// The Attendance record carries the user name as certNumber, the stored operation
				// type with "0" as default, and the noticeId from the intent that launched this
				// activity.
				Attendance a = new Attendance();
				a.setCertNumber(u.getUserName());
				a.setOperationType(sp.getOperationType("0"));
				a.setNoticeId(getIntent().getStringExtra("noticeId"));
				bundle.putSerializable("attendance", a);
				resultIntent.putExtra("bundle", bundle);
				startActivity(resultIntent);
				// Finishing leads to onDestroy, which releases the SDK and the face engine.
				finish();
				break;
			}
		}
	} ;	
}
