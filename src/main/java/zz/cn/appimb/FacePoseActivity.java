/*
 * Runs a face liveness check on the device camera and then hands the attendance record to a
 * photo-comparison screen. onCreate reads the attendance record and address from the launching
 * intent, sizes and starts the detection view, and opens detection through startLiveDetect. The
 * detection SDK reports back through resultCallback: step numbers trigger spoken and written pose
 * prompts, success posts a handler message that opens the comparison activity, and failure opens
 * the result activity. An optional location path (checkGps, the location listener, _checkGps,
 * success) posts the coordinates to the server and restarts detection only when the server answers
 * with result "1".
 */
package zz.cn.appimb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import zz.cn.appimb.entity.Attendance;
import com.gardanex.comparephotos.ResultActivity;
import com.gardanex.facepose.HWFaceDetectShowView;
import com.gardanex.facepos.IResultCallback;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import zz.cn.appimb.application.ImbApplication;
import zz.cn.appimb.entity.EntityUtils;
import zz.cn.appimb.utils.ActivityManager;
import zz.cn.appimb.utils.Config;
import zz.cn.appimb.utils.JSONParser;
import zz.cn.appimb.utils.LocationService;
import zz.cn.appimb.utils.ProgressDialog;
import zz.cn.appimb.utils.SP;
import zz.cn.appimb.utils.TispToastFactory;
import zz.cn.appimb.utils.Util;
import zz.cn.appimb.utils.ViewSizeManager;

public class FacePoseActivity extends Activity implements IResultCallback {
	/**
	 * Capture size passed to the SDK; the ratio of the two also sets the preview height.
	 */
	private static int PIXEL_WIDTH = 640;
	private static int PIXEL_HEIGHT = 480;

	private HWFaceDetectShowView detectview;
	private FrameLayout rl_show_view;
	private TextView tv_order_show, tv_result_show;
	private Button btn_detect_result;
	private ProgressBar PB_OrderProgress;
	private int cameraStyle;
	private Context mContext;
	private Bitmap avatar = null;
	private boolean isReady = false;
	private OrderStartTimer Timer_OrderStart;
	private int mProgress = 0;
	/**
	 * Progress bar maximum; with 1, one setProgress(1) or setProgress(max) fills the bar.
	 */
	int max = 1;
	private String name = "";
	private String netName = "";
	private ProgressDialog dialog = null;
	private AssetManager assetManager = null;
	AssetFileDescriptor fileDesc = null;
	MediaPlayer mediaPlayer = null;
	private Attendance attendance = null;
	private String address = null;
	private SP sp;
	private double gps_x;
	private double gps_y;
	/**
	 * GPS位置
	 **/
	private LocationService locationService;

	/**
	 * Ignores server-error fixes; the first other fix stores longitude in gps_x and latitude in
	 * gps_y and starts server validation. The listener is then unregistered and the service
	 * stopped, so only one fix is validated per checkGps call.
	 */
	private BDLocationListener mListener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				if (location.getLocType() == BDLocation.TypeServerError) {
					return;
				}
				gps_x = location.getLongitude();
				gps_y = location.getLatitude();
				_checkGps();
				locationService.unregisterListener(mListener); // 注销掉监听
				locationService.stop(); // 停止定位服务
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		ActivityManager.getActivityManager().pushActivity(FacePoseActivity.this);
		setWindowBrightness(255);
		sp = new SP(this);
		// Throws if the intent carries no "bundle" extra; the keys match those this activity
		// itself writes when it forwards the record.
		attendance = (Attendance) getIntent().getBundleExtra("bundle").getSerializable("attendance");
		this.address = getIntent().getStringExtra("address");
		if (TextUtils.isEmpty(this.address)) {
			this.address = sp.getAddress("获取地址信息失败");
		}
		ImbApplication.isRefresh = false;
		assetManager = getAssets();
		mediaPlayer = new MediaPlayer();
		mContext = getApplicationContext();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraNum = Camera.getNumberOfCameras();
		// Exactly one camera selects index 0; any other count, zero included, selects index 1.
		if (cameraNum == 1) { // 手机只有一个摄像头
			cameraStyle = 0;
			Camera.getCameraInfo(cameraStyle, cameraInfo);
		} else {// 手机有两个摄像头,使用前置
			cameraStyle = 1;
			Camera.getCameraInfo(cameraStyle, cameraInfo);
		}
		rl_show_view = (FrameLayout) findViewById(R.id.frm_show_view);
		int width = ViewSizeManager.getScreenWidth(this);
		ViewSizeManager.getScreenHeight(this);
		tv_order_show = (TextView) findViewById(R.id.tvwShow);
		PB_OrderProgress = (ProgressBar) findViewById(R.id.progressBar1);
		tv_order_show.setVisibility(View.VISIBLE);
		PB_OrderProgress.setVisibility(View.VISIBLE);
		PB_OrderProgress.setMax(max);
		PB_OrderProgress.setProgress(0);
		// Local capture file is "l" plus the user name plus ".jpg"; the server-side file is the
		// user name plus ".bmp". Both are later joined to Config.path.
		name = "l" + sp.getUserName("") + ".jpg";
		netName = sp.getUserName("") + ".bmp";
		detectview = (HWFaceDetectShowView) findViewById(R.id.detect_show_view);
		detectview.onInitSDK(PIXEL_WIDTH, PIXEL_HEIGHT, cameraStyle, mContext, name);

		detectview.setSurfaceView((SurfaceView) findViewById(R.id.surface_view));
		detectview.onResultCallback(this);
		ViewGroup.LayoutParams params = detectview.getLayoutParams();
		// Preview takes three quarters of the screen width and the height follows the capture
		// ratio, e.g. width 1080 gives 1080/4*3 = 810 and 810*640/480 = 1080.
		params.width = width / 4 * 3;
		params.height = params.width * PIXEL_WIDTH / PIXEL_HEIGHT;
		startLiveDetect();
		// 设置完成监听回调
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mediaPlayer.release();
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the file name if it was cleared, then restarts the camera preview on every
		// resume with the chosen camera index.
		if (TextUtils.isEmpty(name)) {
			name = "l" + sp.getUserName("");
		}
		detectview.onStartPreview(mContext, cameraStyle, name);
	}

	/**
	 * Re-initialises the SDK and starts the pre-detection timer. With a zero duration,
	 * CountDownTimer calls onFinish at once, so recognition is enabled immediately.
	 */
	private void startLiveDetect() {
		if (detectview != null) {
			detectview.onReInitSDK(PIXEL_WIDTH, PIXEL_HEIGHT, cameraStyle, mContext, name);
		}
		Timer_OrderStart = new OrderStartTimer(0, 500);
		Timer_OrderStart.start();
		PB_OrderProgress.setMax(max);
		PB_OrderProgress.setProgress(0);
	}

	@Override
	public void resultCallback(int nResultType, int progress, String strLog) {
		switch (nResultType) {
		case 0:
			PB_OrderProgress.setProgress(1);
			// Only the exact success log text schedules handler message 0, which opens the
			// comparison screen about 10 ms later.
			if ("活体验证成功".equals(strLog)) {
				handler.sendMessageDelayed(handler.obtainMessage(0), 10);
			}
			break;
		case 1:
			// Failure marks the record with EntityUtils.error_msg_0 and forwards it and the
			// address under the same keys onCreate reads.
			Bundle bundle = new Bundle();
			Intent intent = new Intent(FacePoseActivity.this, ResultActivity.class);
			attendance.setErrorMsg(EntityUtils.error_msg_0);
			bundle.putSerializable("attendance", attendance);// 往Bundle中put数据
			intent.putExtra("bundle", bundle);
			intent.putExtra("address", this.address);
			startActivity(intent);
			tv_order_show.setText(strLog);
			finish();
			break;
		case 2:// progress 代表 进入的第几步
			// isReady is true only on the first report of a new step. Repeated reports of the same
			// step update the text but replay no sound, e.g. 2, 2, 3 plays two prompts.
			if (mProgress != progress) {
				isReady = true;
				mProgress = progress;
			} else {
				isReady = false;
			}
			// Steps 1 to 6 each map to a sound resource and text; steps 1 and 5 share the eye
			// sound. Other values play nothing.
			if (progress > 0 && progress < 7) {
				if (progress == 1) {
					String strSpeaks = "请眨眨眼";
					tispSpeaks(true, R.raw.eye, strSpeaks);
				} else if (progress == 2) {
					String strSpeaks = "请将头向左转动";
					tispSpeaks(true, R.raw.turn_left, strSpeaks);
				} else if (progress == 3) {
					String strSpeaks = "请将头向右转动";
					tispSpeaks(true, R.raw.turn_right, strSpeaks);
				} else if (progress == 4) {
					String strSpeaks = "请抬头";
					tispSpeaks(true, R.raw.up, strSpeaks);
				} else if (progress == 5) {
					String strSpeaks = "请眨眼";
					tispSpeaks(true, R.raw.eye, strSpeaks);
				} else if (progress == 6) {
					String strSpeaks = "请张嘴";
					tispSpeaks(true, R.raw.open, strSpeaks);

				}
			}
			break;
		case 111:// 没有检测到人脸
			tv_order_show.setText("请将人脸置于框内");
			break;
		default:
			break;
		}
	}

	/**
	 * Plays a sound only when isReady and speak are both true, but always shows the text.
	 */
	private void tispSpeaks(boolean speak, int id, String strSpeaks) {
		if (isReady) {
			boolean canPlay = false;
			if (speak) {
				if (mediaPlayer != null) {
					// A playing player is stopped first; either way the current player is released
					// before a new one is created for this prompt.
					canPlay = !mediaPlayer.isPlaying();
					if (!canPlay) {
						mediaPlayer.stop();
					}
					// A fresh player is created per prompt, so the old one is always released
					// first.
					mediaPlayer.release();
				}
				// A failing create or start is caught and logged, so a missing sound does not stop
				// detection.
				try {
					mediaPlayer = MediaPlayer.create(this, id);
					mediaPlayer.start();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		tv_order_show.setText("姿态提醒..." + strSpeaks);
	}

	class OrderStartTimer extends CountDownTimer {
		public OrderStartTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Lets the detection view begin recognising the pose steps.
			detectview.bStartRec = true;
			Timer_OrderStart.cancel();

		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds rounded up, e.g. 2500 ms left gives 2 + 1 = 3.
			tv_order_show.setText("提示：请在(" + (millisUntilFinished / 1000 + 1) + ")秒后开始检测");

		}
	}

	class OrderStartWork extends CountDownTimer {
		public OrderStartWork(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds rounded down, e.g. 2500 ms gives 2.
			tv_order_show.setText("提示：请在(" + (millisUntilFinished / 1000) + ")秒内进行");

		}
	}

	Handler handler = new Handler() {
		@SuppressWarnings("static-access")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Detection is stopped before leaving, and the bar is then set full, after
				// stopLiveDetect has reset it to 0.
				stopLiveDetect();
				PB_OrderProgress.setProgress(max);
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				
				// Passes the record and address on, plus the folder, the capture name and full
				// local and server file paths for comparison.
				Intent intent = new Intent(FacePoseActivity.this, com.gardanex.comparephotos.MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("attendance", attendance);// 往Bundle中put数据
				intent.putExtra("bundle", bundle);
				intent.putExtra("address", address);
				intent.putExtra("path", Config.path);
				intent.putExtra("name", name);
				intent.putExtra("namelocal", Config.path + name);
				intent.putExtra("namenet", Config.path + netName);
				startActivity(intent);
				finish();
				break;
			}
		}
	};

	/**
	 * The timer is cancelled and nulled, so a second stop is harmless.
	 */
	private void stopLiveDetect() {
		if (detectview != null)
			detectview.onStopDetect();
		if (Timer_OrderStart != null) {
			Timer_OrderStart.cancel();
			Timer_OrderStart = null;
		}
		PB_OrderProgress.setMax(max);
		PB_OrderProgress.setProgress(0);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回
			// Back closes the activity, and the key is still passed to the default handling.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the SDK, any bitmap and the current player when the activity is destroyed.
		if (detectview != null)
			detectview.onReleaseSDK();
		if (avatar != null) {
			avatar.recycle();
			avatar = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	private void setWindowBrightness(int brightness) {
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Maps 0–255 onto 0.0–1.0; 255 gives full brightness.
		lp.screenBrightness = brightness / 255.0f;
		window.setAttributes(lp);
	}

	/**
	 * Shows the waiting dialog and starts the shared location service. The answer arrives later
	 * through mListener, so the true return only means the request began.
	 */
	public boolean checkGps() {
		dialog = Util.initProgressDialog(this, "验证位置信息，请稍后...");
		dialog.show();
		locationService = ((ImbApplication) getApplication()).locationService;
		locationService.registerListener(mListener);
		locationService.setLocationOption(locationService.getDefaultLocationClientOption());
		locationService.start();
		return true;
	}

	/**
	 * Logs the view's screen position and bounds, and returns left, right, top and bottom in that
	 * order.
	 */
	private int[] getViewParams(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		Log.d("test", "Window--->" + location[0] + "  Window--->" + location[1]);
		Log.d("test", "left:" + view.getLeft());
		Log.d("test", "right:" + view.getRight());
		Log.d("test", "Top:" + view.getTop());
		Log.d("test", "Bottom:" + view.getBottom());
		Log.d("test", "Width:" + view.getWidth());
		Log.d("test", "Height:" + view.getHeight());
		return new int[] { view.getLeft(), view.getRight(), view.getTop(), view.getBottom() };
	}

	/** 验证gps **/
	private void _checkGps() {
		// Without a network the dialog is closed and no request is sent, so detection is not
		// restarted.
		if (!Util.isNetAvailable(FacePoseActivity.this)) {
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
			}
		} else {
			RequestParams params = new RequestParams(Config.SERVER_IP + "/ValidateGPS");
			params.addBodyParameter("certNumber", sp.getUserName(""));
			// Coordinates are sent as decimal strings together with the user name as the
			// certificate number.
			params.addBodyParameter("GPS_X", "" + gps_x);
			params.addBodyParameter("GPS_Y", "" + gps_y);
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
					// Runs after success, error or cancel, so the dialog closes in each case.
					dialog.cancel();
				}

			});
		}

	}

	private void success(String value) {
		JSONParser parser = new JSONParser(value);
		JSONObject jsonObject = parser.getJSONObject();
		try {
			String state = jsonObject.getString("result");
			// A result of "1" restarts detection; any other value closes the activity and shows a
			// toast. A parse failure is only logged, and the activity stays open.
			if ("1".equals(state)) {
				startLiveDetect();
			} else {
				finish();
				TispToastFactory.showToast(FacePoseActivity.this, "请在学校内进行");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
