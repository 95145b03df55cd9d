/*
 * Runs an interactive face liveness check on camera frames. The activity starts the preview of
 * HWFaceDetectShowView on a background HandlerThread, and the view reports progress back through
 * registerCallback. That callback picks a random order of two actions (open mouth, blink) and
 * posts numbered messages to the main handler, which shows tips, animations and voice prompts and
 * starts a 10-second countdown per action. An orientation sensor keeps a flag on the view saying
 * whether the phone is held upright. A matched action leads to LivingPresenter.compare; failure or
 * timeout leads to LivingPresenter.mStartActivity with a negative code.
 */
package com.gardanex.livingdetect.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardanex.faceRec.FaceCoreHelper;
import com.gardanex.faceRec.HWFaceClient;
import com.gardanex.livingdetect.presenter.LivingPresenter;
import com.gardanex.livingdetect.view.inter.ILivingActivity;
import com.gardanex.utils.CommonUtil;
import com.gardanex.utils.HWFaceDialogFactory;
import com.gardanex.views.HWFaceDetectShowView;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import zz.cn.appimb.R;
import zz.cn.appimb.utils.ActivityManager;
import zz.cn.appimb.utils.SP;
import zz.cn.appimb.utils.TispToastFactory;

public class LivingActivity extends Activity implements HWFaceDetectShowView.IRegisterCallback, ILivingActivity {

    private HWFaceDetectShowView detectview;

    /**
     * Frame size passed to onInitSDK, both from onCreate and from message 1200; the height below
     * goes with it.
     */
    private static int PIXEL_WIDTH = 640;// 抓拍图片的宽

    private static int PIXEL_HEIGHT = 480;// 抓拍图片的高

    private HandlerThread detectThread;

    private Handler detectHandler;

    /**
     * Set once in onCreate: the back camera on single-camera devices, otherwise the front one, and
     * used for both SDK init and preview start.
     */
    private int cameraStyle;// 当前镜头方向

    private Context mContext;

    // 动作
    private AnimationDrawable animationDrawable;

    private ImageView img_detect_anim;

    private TextView tv_show_progress_tip;

    private TextView tv_motion_tip;

    private SensorManager sensorManger = null;

    private Sensor sensor = null;

    /**
     * Maps an action index from orders to the action code the handler switches on: index 0 gives 5
     * (open mouth), index 1 gives 8 (blink).
     */
    int[] iPoseOrder = {5, 8};

    /**
     * Filled by registerCallback with the indices 0 and 1 in random order; LinkedHashSet keeps
     * insertion order, so toArray()[fieldIndex] yields the first, then the second action.
     */
    private Set<Integer> orders = new LinkedHashSet<Integer>();

    /**
     * Counts actions already prompted; it runs 0, 1, 2, and a value above 1 means both actions
     * were given, which onFinish treats as a timeout.
     */
    private int fieldIndex = 0;// 已经做过的动作指向

    private RelativeLayout ll_show_view;

    private String localName;

    /**
     * Action code (5 or 8) chosen from iPoseOrder before message 0 is sent; message 0 copies it to
     * detectview.livingOrder.
     */
    private int order;

    /**
     * True until the first successful startLiving, so the first run starts the preview and later
     * runs restart the camera instead.
     */
    private boolean isFirst = true;

    private MyCounterTimer countTimer;

    /**
     * Result of detectview.onInitSDK; -1 until it is called, and only 0 lets startLiving begin
     * detection.
     */
    int isInitSDKOK = -1;

    LivingPresenter livingPresenter;

    /**
     * Set once the attempt has ended (matched, failed or stopped) so a countdown that finishes
     * afterwards does not prompt another action.
     */
    private boolean isLivingSuccess = false;

    /**
     * Main-thread dispatcher: each message code stands for a UI step, and strLog is read from the
     * message bundle, which registerCallback fills for every result type except -1.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            String strLog = msg.getData().getString("strLog");
            switch (msg.what) {
                case -8:
                    tv_show_progress_tip.setText(strLog);
                    break;
                // Action is in progress: restarts the 10-second countdown, hides the animation and
                // asks the user to hold still.
                case 1:
                    countTimer = new MyCounterTimer(10 * 1000, 1000);
                    countTimer.start();
                    if (img_detect_anim != null) {
                        img_detect_anim.setVisibility(View.GONE);
                    }
                    tv_motion_tip.setVisibility(View.VISIBLE);
                    tv_motion_tip.setText("请保持并等待...");
                    break;
                // Prompts the action in order: resets the view's motioned flag, enables
                // interaction, then plays the matching voice clip and frame animation; an order
                // other than 5 or 8 only shows the tip view.
                case 0:
                    countTimer = new MyCounterTimer(10 * 1000, 1000);
                    countTimer.start();
                    detectview.livingOrder = order;
                    if (img_detect_anim != null) {
                        img_detect_anim.setVisibility(View.VISIBLE);
                    }
                    detectview.motioned = false;
                    tv_motion_tip.setVisibility(View.VISIBLE);
                    detectview.isInteractFlag = true;
                    String motionStr;
                    switch (order) {
                        case 5:// 张嘴
                            motionStr = "请张嘴";
                            playVoiceTip(R.raw.live_mouth_open);
                            tv_motion_tip.setText(motionStr);
                            img_detect_anim.setImageResource(R.drawable.anim_mouth_open);
                            animationDrawable = (AnimationDrawable) img_detect_anim.getDrawable();
                            animationDrawable.start();
                            break;
                        case 8:// 眨眼
                            motionStr = "请眨眼";
                            playVoiceTip(R.raw.live_eye_blink);
                            tv_motion_tip.setText(motionStr);
                            img_detect_anim.setImageResource(R.drawable.anim_eye_close_on);
                            animationDrawable = (AnimationDrawable) img_detect_anim.getDrawable();
                            animationDrawable.start();
                            break;
                        default:
                            break;
                    }

                    break;
                // Retries SDK initialisation; the server thread sends this repeatedly while
                // isInitSDKOK is not 0.
                case 1200:
                    isInitSDKOK = detectview.onInitSDK(PIXEL_WIDTH, PIXEL_HEIGHT, cameraStyle, LivingActivity.this,
                            localName);
                    break;
                // Server reachable: a second startLiving call runs here, after the one at the end
                // of onCreate.
                case 400:
                    TispToastFactory.showToast(LivingActivity.this, "服务器连接成功");
                    startLiving();
                    break;
                case 404:
                    TispToastFactory.showToast(LivingActivity.this, "服务器连接失败");
                    break;
                // Action matched; the presenter takes over with the face comparison.
                case 7:
                    livingPresenter.compare();
                    break;
                case -2:
                    tv_show_progress_tip.setText(strLog);
                    break;
                case -7:
                    tv_show_progress_tip.setText(strLog);
                    break;
                // Intent supplied by the presenter through mStartActivity; this activity finishes
                // after launching it.
                case 1101:
                    LivingActivity.this.startActivity((Intent) msg.obj);
                    finish();
                    break;
                case 1102:
                    Toast.makeText(LivingActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                    break;
                // Failure or cancellation: releases the SDK and hands code -2 to the presenter.
                case 9:
                    detectview.onReleaseSDK();
                    livingPresenter.mStartActivity(new float[]{-2});
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_living);
        livingPresenter = new LivingPresenter(this);
        ActivityManager.getActivityManager().pushActivity(this);
        mContext = getApplicationContext();
        // 初始化镜头方向
        if (Camera.getNumberOfCameras() == 1) {
            cameraStyle = CameraInfo.CAMERA_FACING_BACK;
        } else {
            cameraStyle = CameraInfo.CAMERA_FACING_FRONT;
        }
        sensorManger = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // TYPE_ORIENTATION gives pitch in values[1], which sensorListener uses for the upright
        // check; the sensor may be null and initAllDatas then skips registration.
        sensor = sensorManger.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // 初始化所有view
        initViews();
        detectThread = new HandlerThread("detect");
        detectThread.start();
        // Camera preview start and restart run on this looper so they stay off the UI thread.
        detectHandler = new Handler(detectThread.getLooper());
        // Local image name is "l" plus the stored user name plus ".jpg", e.g. user "abc" gives
        // "labc.jpg".
        localName = "l" + new SP(LivingActivity.this).getUserName("") + ".jpg";
        isInitSDKOK = detectview.onInitSDK(PIXEL_WIDTH, PIXEL_HEIGHT, cameraStyle, LivingActivity.this,
                localName);
        // A non-zero key code triggers a connection to the face server on a worker thread, whose
        // result arrives as message 400 or 404.
        if (HWFaceClient.GetKeyCode() != 0) {
            joinServerThread();
        }

        startLiving();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        ll_show_view = (RelativeLayout) findViewById(R.id.ll_show_view);
        tv_show_progress_tip = (TextView) findViewById(R.id.tv_show_progress_tip);
        tv_motion_tip = (TextView) findViewById(R.id.tv_motion_tip);
        img_detect_anim = (ImageView) findViewById(R.id.img_detect_anim);
        img_detect_anim.setImageResource(R.drawable.vertical_tip);
        detectview = (HWFaceDetectShowView) findViewById(R.id.surface_view);
        detectview.setSurfaceView((SurfaceView) findViewById(R.id.surface_cover));
        detectview.onRegisterResultCallback(this);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        // Face view gets the screen width and a 360 dp height; initRect below passes four more dp
        // values converted to pixels for the same device density.
        detectview.initWH(width, CommonUtil.dp2px(mContext, 360));
        detectview.initRect(CommonUtil.dp2px(mContext, 50), CommonUtil.dp2px(mContext, 297),
                CommonUtil.dp2px(mContext, 57), CommonUtil.dp2px(mContext, 303));
    }

    /**
     * 开始活体检测
     */
    private void startLiving() {
        // Without a successful SDK init, the stored key file is deleted and the presenter is told
        // to leave this screen.
        if (isInitSDKOK != 0) {
            TispToastFactory.showToast(this, "核心初始化失败,请打开WIFI后重试");
            File file = new File("/data/data/zz.cn.appimb/files/GardanexFeature/hwKeyCode.dat");
            if (file.exists()) {
                file.delete();
            }
            livingPresenter.mStartActivity();
        } else {
            // Full brightness is requested for the detection session.
            setWindowBrightness(1.0f);
            initAllDatas();
            detectview.initData();
            detectview.isFirstFlag = true;
            detectview.nMouthState = 0;
            detectview.nEyeState = 0;
            detectview.mFailCount = 0;
            detectview.isPushData = true;
            detectview.mIsXunHuan = true;
            detectview.mCountThread = 0;
            detectview.mFirstLivingFlag = true;
            // Camera work is posted to the detect thread; isFirst decides between a fresh preview
            // and a restart.
            if (isFirst) {
                detectHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        detectview.onStartPreview(cameraStyle);
                    }
                });
            } else {
                detectHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        detectview.RestartCamera();
                    }
                });
            }
            isFirst = false;
        }
    }
    /**
     * 启动线程
     */
    private void joinServerThread() {
        // Connection runs on a plain thread and reports only through handler messages, since the
        // UI may be touched only from the main thread.
        new Thread(new Runnable() {
            public void run() {
                if (HWFaceClient.InitFaceClient("203.0.113.10", 8888, LivingActivity.this) == -1) {
                    handler.sendEmptyMessage(404);
                } else {
                    handler.sendEmptyMessage(400);
                    while (isInitSDKOK != 0) {
                        handler.sendMessage(handler.obtainMessage(1200));
                    }
                }
            }
        }).start();
    }

    /**
     * Resets the per-attempt state: action counter, upright and light flags, sensor registration
     * and the chosen action order.
     */
    private void initAllDatas() {
        fieldIndex = 0;
        detectview.isVertivcalOk = false;
        detectview.isStartLiving = false;
        detectview.bPreviewing = false;
        detectview.isLightOk = false;
        img_detect_anim.setImageResource(R.drawable.vertical_tip);
        if (null != sensor)
            sensorManger.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);// 方向感应

        if (orders != null && orders.size() > 0)
            orders.clear();
    }

    @Override
    public void registerCallback(int nResultType, int mProgressName, String strLog) {
        Logger.t("Living-registerCallback").d(nResultType);
        Message msg = new Message();
        Bundle bdl = new Bundle();
        // Bundle is attached only when the result type is not -1.
        if (nResultType != -1) {
            bdl.putString("strLog", strLog);
            msg.setData(bdl);
        }
        switch (nResultType) {
            case 0:
                detectview.isStartLiving = true;
                // Each draw gives 0 or 1 (Math.random() * 2 + 1 lies in [1, 3), cast to 1 or 2,
                // minus 1); the set ignores duplicates, so the loop ends with both indices, e.g.
                // draws 1, 1, 0 give the order [1, 0], blink first.
                while (orders.size() < 2) {
                    int ido = (int) (Math.random() * 2 + 1) - 1;
                    orders.add(ido);
                }
                // interactSucc means an action is being evaluated; frameDetectResult[0] is 1 for a
                // match, -1 for a failure, and otherwise the first pass here switches the UI to
                // the hold-still state.
                if (detectview.interactSucc) {
                    detectview.isInteractFlag = false;
                    // destroyHw runs before the message, so the countdown and audio are already
                    // stopped when the handler starts the comparison.
                    if (detectview.frameDetectResult[0] == 1) {// 动作匹配成功
                        isLivingSuccess = true;
                        destroyHw();
                        handler.sendEmptyMessage(7);// 比对
                    } else if (detectview.frameDetectResult[0] == -1) { // 动作失败
                        isLivingSuccess = true;
                        destroyHw();
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("strLog", "活体检测失败");
                        message.setData(bundle);
                        message.what = 9;
                        handler.sendMessage(message);
                    } else if (detectview.faceInteractResult != true) {// 检测中
                        detectview.faceInteractResult = true;
                        if (countTimer != null) {
                            countTimer.cancel();
                        }
                        handler.sendEmptyMessage(1);
                    }
                } else {// 切换动作检测
                    if (countTimer != null) {
                        countTimer.cancel();
                    }
                    if (fieldIndex != 0) {
                        playVoiceTip(R.raw.good);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Clamp keeps the array index at 0 or 1 even if the counter already reached 2,
                    // so the second action is repeated rather than reading past the two-element
                    // array.
                    fieldIndex = fieldIndex > 1 ? 1 : fieldIndex;
                    int ido = (Integer) orders.toArray()[fieldIndex];
                    fieldIndex += 1;
                    order = iPoseOrder[ido];
                    detectview.isFrontFaceOK = false;
                    detectview.isPushData = true;
                    handler.sendEmptyMessage(0);
                }
                break;
            case -8:
                msg.what = -8;
                handler.sendMessage(msg);
                break;
            // Result type 2 ends the attempt the same way as a failed action, passing strLog in
            // the message bundle.
            case 2:
                isLivingSuccess = true;
                destroyHw();
                msg.what = 9;
                handler.sendMessage(msg);
                break;
            // Dialog shows strLog directly, so this path expects to be called on the UI thread.
            case -6:
                Dialog dialog = HWFaceDialogFactory.getSimpleMsgDialog(this, strLog);
                dialog.show();
                break;
        }
    }

    /**
     * 读秒倒计时
     *
     */
    class MyCounterTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call to
         *                          {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public MyCounterTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Callback fired on regular interval.
         *
         * @param millisUntilFinished The amount of time until finished.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            tv_show_progress_tip.setVisibility(View.VISIBLE);
            // E.g. 9500 ms remaining shows "倒计时: 9秒"; the span below covers the characters from
            // after the colon up to 秒, here " 9".
            String tipStr = "倒计时: " + millisUntilFinished / 1000 + "秒";
            SpannableString spString = new SpannableString(tipStr);
            int start = tipStr.indexOf(":") + 1;
            int end = tipStr.indexOf("秒");
            spString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spString.setSpan(new RelativeSizeSpan(1.6f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spString.setSpan(new ForegroundColorSpan(Color.CYAN), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_show_progress_tip.setText(spString);
            // Only the seconds are digits in this string, so motioned turns true once the display
            // shows 8 or 7 seconds, roughly two to three seconds after the prompt.
            if (tipStr.contains("8") || (tipStr.contains("7"))) {
                detectview.motioned = true;
            }

        }

        /**
         * Callback fired when the time is up.
         */
        @Override
        public void onFinish() {
            // Both actions were already prompted, so the expiry is a timeout: camera and SDK are
            // released and the presenter gets code -1.
            if (fieldIndex > 1) {
                tv_show_progress_tip.setText("");
                detectview.releaseCamera();
                detectview.onReleaseSDK();
                livingPresenter.mStartActivity(new float[]{-1});// 检测超时
            } else {
                if (countTimer != null) {
                    countTimer.cancel();
                }
                if (fieldIndex != 0 && !isLivingSuccess) {
                    playVoiceTip(R.raw.good);

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Same step as the action switch in registerCallback; e.g. fieldIndex 1 reads the
                // second index, becomes 2, and the next expiry hits the timeout branch.
                fieldIndex = fieldIndex > 1 ? 1 : fieldIndex;
                int ido = (Integer) orders.toArray()[fieldIndex];
                fieldIndex += 1;
                order = iPoseOrder[ido];
                detectview.isFrontFaceOK = false;
                detectview.isPushData = true;
                // No new prompt once the attempt has ended, although the counter and order still
                // advance.
                if (!isLivingSuccess)
                    handler.sendEmptyMessage(0);
            }
        }
    }

    private MediaPlayer mediaPlayer = null;

    /**
     * Keeps one player at a time: any previous clip is stopped and released before the new one is
     * created and started.
     */
    private void playVoiceTip(int audioResId) {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(mContext, audioResId);
            mediaPlayer.start();
        } else {
            try {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                mediaPlayer = MediaPlayer.create(mContext, audioResId);
                mediaPlayer.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 方向传感器获取到数据变化
     */
    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            String textStr = getString(R.string.light_environment_tip);
            // Upright is accepted for a pitch between -60 and -120 degrees, e.g. -90 when the
            // phone stands straight; positive pitch values leave the flags unchanged.
            if (event.values[1] < 0) {
                float value = Math.abs(event.values[1]);
                if (value >= 60 && value <= 120) {
                    detectview.isVertivcalOk = true;
                } else {
                    // Tilting resets the prompt UI only before the view reports detection start
                    // (isStartLiving); once an action is running, the orientation is ignored.
                    if (detectview.isStartLiving == false) {
                        detectview.isVertivcalOk = false;
                        if (animationDrawable != null)
                            animationDrawable.stop();
                        textStr = "请竖直握紧手机";
                        tv_show_progress_tip.setText(textStr);
                        img_detect_anim.setImageResource(R.drawable.vertical_tip);
                        if (countTimer != null) {
                            countTimer.cancel();
                        }
                        if (animationDrawable != null)
                            animationDrawable.stop();
                        tv_motion_tip.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * 提示语
     *
     */
    @Override
    public void mShowToast(String value) {
        Logger.t("Living-mShowToast").d(value);
        // Routed through the handler as message 1102 so the toast is shown on the main thread
        // whatever thread the presenter uses.
        handler.sendMessage(handler.obtainMessage(1102, value));
    }

    /**
     * 开启页面
     *
     */
    @Override
    public void mStartActivity(Intent intent) {
        Logger.t("Living-mStartActivity").d(intent);
        // Launch and finish happen on the main thread via message 1101.
        handler.sendMessage(handler.obtainMessage(1101, intent));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground ends the attempt: the flag blocks further prompts, the orientation
        // sensor stops, the SDK and face client are released and the activity finishes.
        isLivingSuccess = true;
        sensorManger.unregisterListener(sensorListener);
        destroyHw();
        FaceCoreHelper.HwReleaseFace(HWFaceClient.pHandle);
        HWFaceClient.ReleaseFaceClient();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely lets camera tasks already queued on the detect thread finish before the
        // looper stops.
        detectThread.quitSafely();
    }

    /**
     * Value in 0..1 overrides the screen brightness for this window only.
     */
    private void setWindowBrightness(float brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = brightness;
        window.setAttributes(lp);
    }

    /**
     * Ends the current action: livingOrder -1 and a cleared faceInteractResult reset the view's
     * interaction, then the animation, countdown and voice player are stopped and the SDK is
     * released.
     */
    public void destroyHw() {
        detectview.livingOrder = -1;
        detectview.faceInteractResult = false;
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
        if (countTimer != null) {
            countTimer.cancel();
        }
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                Logger.t("Exception").d(e);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        detectview.onReleaseSDK();
    }
}
