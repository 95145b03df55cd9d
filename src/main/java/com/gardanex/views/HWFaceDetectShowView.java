/*
 * Opens an Android camera into this surface, checks each preview frame for one well-placed,
 * well-lit face, and then runs liveness checks on the frames it collects. Results and on-screen
 * hints go back through IRegisterCallback. The setup order is onInitSDK, onRegisterResultCallback,
 * setSurfaceView, initRect and initWH, then onStartPreview. onPreviewFrame is the producer: it
 * pushes FaceLocation frames onto the static mGrayDataStack. Two worker threads consume that
 * stack: LivingThread runs jiance for the mouth or eye action, and LivingThread2 runs jiance2 for
 * silent liveness. Both share flags and counters with the preview thread until onReleaseSDK clears
 * mIsXunHuan.
 */
package com.gardanex.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.aliyun.oss.ossdemo.Utils;
import com.gardanex.faceRec.FaceCoreHelper;
import com.gardanex.faceRec.FaceLocation;
import com.gardanex.faceRec.FacePoseCoreHelper;
import com.gardanex.faceRec.HWFaceClient;
import com.gardanex.faceRec.HWFaceLib;
import com.gardanex.utils.YuvDataUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Stack;

public class HWFaceDetectShowView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Context mContext;
    private int mRotation = 0;//摄像头图像的旋转角度
    private int cameraStyle = 0;//标识前置或后置摄像头
    public boolean bPreviewing;
    /**
     * Static, so every instance shares the frame size; onInitSDK overwrites it, and both the
     * camera setup and savePicture read it.
     */
    private static int PIXEL_WIDTH = 640;//图片的宽度
    private static int PIXEL_HEIGHT = 480;//图片的高度

    public boolean isStartLiving = false;//是否开始活体算法检测
    public int livingOrder = -1;//活体挑选的命令类型

    private Camera mCamera;
    private SurfaceHolder mSurfaceHolder;
    private SurfaceHolder mface_surfaceHolder;
    private int mScreenW;
    private int mScreenH;

    public boolean motioned = false;//转动手机拍摄的辅助判断变量
    public boolean isLightOk = false;//光线环境判断过关标志
    public boolean isVertivcalOk = false;//手机竖直人脸正视摄像头标志

    /**
     * The three handles are passed to the worker loops and released together in onReleaseSDK.
     */
    public static byte[] mPHandle = new byte[4];
    public static byte[] mPHandle1 = new byte[4];
    public static byte[] mPHandle2 = new byte[4];
    /**
     * Holds FaceLocation frames. onPreviewFrame pushes them and keeps at most 15. Both worker
     * threads pop from the top, so they always take the newest frame.
     */
    public static Stack mGrayDataStack = new Stack();//存储的多帧图像数据

    private int defaultExposure;//默认曝光值

    public SurfaceView face_surfaceView;
    /**
     * Serves only as a monitor, so the two workers' empty check and pop act as one step.
     */
    private Lock lock = new Lock();
    /**
     * When true, the first surfaceChanged after onStartPreview does not restart the camera;
     * RestartCamera sets it to false so later surface changes reinitialise.
     */
    private boolean isFirst = true;

    //活体检测结果
    //value:1-活体判断成功 value:0-活体命令未走完 value:-1-活体检测失败
    public static int[] frameDetectResult = new int[1];

    public boolean isFrontFaceOK = false;//前置命令是否已执行
    public int nMouthState = 0;//张嘴状态
    public int nEyeState = 0;//眨眼状态

    public boolean mIsHaveFace = true;// 是否显示框内提示语
    /**
     * Guide box in screen pixels; onPreviewFrame scales it into preview coordinates with mScreenW
     * and mScreenH.
     */
    private int[] mRect = new int[4];// 起始框矩形[0]上边界[1]下边界[2]左边界[3]右边界
    private int[] mPreviewRect = new int[4];
    private int[] mFeatureLength = new int[1];

    public boolean isFirstFlag = true;
    private IRegisterCallback mRegisterCallback;

    /**
     * Until this is true, jiance2 records verdicts but sends no callback.
     */
    public static boolean faceInteractResult = false;//载入清晰人脸模板后返回的结果bool值

    /**
     * Loop condition for both worker threads; onReleaseSDK sets it false to end them.
     */
    public boolean mIsXunHuan = true;// 活体检测多帧循环标志
    /**
     * The workers are started only while this is below 1, and it is incremented once they start,
     * so one pair runs at a time.
     */
    public int mCountThread;
    public boolean mFirstLivingFlag = true;
    public boolean isPushData = true;
    public int mFailCount;//失败计数


    public HWFaceDetectShowView(Context context) {
        super(context);
        mContext = context;
    }

    public HWFaceDetectShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Resets per-session verdicts, counters, flags and the frame stack so a new detection starts
     * from the 3-frame warm-up. It does not touch mCountThread, mFirstLivingFlag, nMouthState or
     * nEyeState.
     */
    public void initData() {
        for (int i = 0; i < frameDetectResult.length; i++) {
            frameDetectResult[i] = 0;
        }
        livingSuccCount = 0;
        livingFailCount = 0;
        livingDetectCount = 0;
        faceInteractResult = false;
        isStartThread = false;
        locatSuccCount = 0;
        mGrayDataStack.clear();
        leaveDetectFlag = false;
        isDistanceHint = false;
        isInteractFlag = false;
        interactSucc = false;
    }

    /**
     * Must be called before onStartPreview, because getSurfaceHolder reads face_surfaceView.
     * Z-order on top keeps the transparent overlay above the camera preview.
     */
    public void setSurfaceView(SurfaceView surfaceview) {
        this.face_surfaceView = surfaceview;
        this.face_surfaceView.setZOrderOnTop(true);
    }

    //设置活体注册的回调
    public void onRegisterResultCallback(IRegisterCallback resultCallback) {
        mRegisterCallback = resultCallback;
    }

    //初始化人脸算法库
    public int onInitSDK(int nImgWidth, int nImgHeihgt, int nOpenedCamera, Context context) {
        PIXEL_WIDTH = nImgWidth;
        PIXEL_HEIGHT = nImgHeihgt;
        cameraStyle = nOpenedCamera;
        int rc = -1;
        if (HWFaceClient.GetKeyCode() == 0) {
            if (HWFaceClient.bpKeyCode != null) {
                rc = FacePoseCoreHelper.HwInitFace(HWFaceClient.bpKeyCode,context);
            }
        }
        if (rc == 0) {
            return 0;
        } else {
            return -1;
        }
    }

    //截图保存用的文件名
    String name;

    //初始化人脸算法库(同时初始化FaceCoreHelper)
    public int onInitSDK(int nImgWidth, int nImgHeihgt, int nOpenedCamera, Context context, String name) {
        PIXEL_WIDTH = nImgWidth;
        PIXEL_HEIGHT = nImgHeihgt;
        cameraStyle = nOpenedCamera;
        this.name = name;

        int rc = -1;
        if (HWFaceClient.GetKeyCode() == 0) {
            if (HWFaceClient.bpKeyCode != null) {
                rc = FacePoseCoreHelper.HwInitFace(HWFaceClient.bpKeyCode,context);
                if (rc == 0) {
                    if (HWFaceClient.GetKeyCode() == 0) {
                        rc = FaceCoreHelper.HwInitFace(HWFaceClient.pHandle, HWFaceClient.bpKeyCode,context);
                    }
                }
            }
        }
        if (rc == 0) {
            return 0;
        } else {
            return -1;
        }
    }

    // 关闭
    public void onReleaseSDK() {
        // Ends the two liveness worker loops; startLiving sets the flag again.
        mIsXunHuan = false;
        // The camera is stopped first so no preview callback pushes frames while the stack is
        // cleared and the engines are freed.
        releaseCamera();
        mGrayDataStack.clear();
        // 释放人脸引擎
        HWFaceLib.getInstance().ReleaseFaceEngine(mPHandle);
        HWFaceLib.getInstance().ReleaseFaceEngine(mPHandle1);
        HWFaceLib.getInstance().ReleaseFaceEngine(mPHandle2);
    }

    public void releaseCamera() {
        // Acts whether or not the preview started. The callback is removed before stopping, so a
        // later surface change cannot restart the camera, and the preview callback is cleared so
        // no frame arrives after release.
        if (mCamera != null) {
            mSurfaceHolder.removeCallback(this);// 把Surface变化的监听器清除掉
            mCamera.setPreviewCallback(null);// 停止获取预览帧数据
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            bPreviewing = false;
        }
    }

    /**
     * The camera index comes from the field set by onInitSDK; the parameter is not read.
     * IOException is only printed, while other failures are reported inside initCamera.
     */
    public void onStartPreview(int cameraStyle) {
        try {
            initCamera();
        } catch (IOException e) {
            e.printStackTrace();
        }
        isFirst = true;
    }

    /**
     * Registers this view for surface events on each call and makes the overlay transparent.
     */
    private void getSurfaceHolder() {
        mSurfaceHolder = this.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mface_surfaceHolder = face_surfaceView.getHolder();
        mface_surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
    }

    //初始化相机
    private void initCamera() throws IOException {
        getSurfaceHolder();
        try {
            if (!bPreviewing) {
                if (mCamera != null) mCamera.release();

                mCamera = Camera.open(cameraStyle);

            }

            if (mCamera != null && !bPreviewing) {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setPictureFormat(PixelFormat.JPEG);
                // The size is applied only when both dimensions are positive; otherwise the camera
                // keeps its default size, which then has to match the frame size that
                // onPreviewFrame assumes.
                if (PIXEL_WIDTH > 0 && PIXEL_HEIGHT > 0) {
                    parameters.setPictureSize(PIXEL_WIDTH, PIXEL_HEIGHT);
                    parameters.setPreviewSize(PIXEL_WIDTH, PIXEL_HEIGHT);
                }
                parameters.setJpegQuality(97);// 设置照片质量

                // The 50hz antibanding mode is applied only when the camera lists it as supported.
                List<String> list = parameters.getSupportedAntibanding();
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).equals("50hz")) {// 顺便设置频闪
                            parameters.setAntibanding("50hz");
                        }
                    }
                }
                // Auto white balance is likewise set only when the camera lists it.
                List<String> listWb = parameters.getSupportedWhiteBalance();
                if (listWb != null && listWb.size() > 0) {
                    for (int i = 0; i < listWb.size(); i++) {
                        if (listWb.get(i).equals("auto")) {// 尝试设置自动白平衡
                            parameters.setWhiteBalance("auto");
                        }
                    }
                }
                // Reads the current exposure compensation and writes the same value back, so the
                // exposure stays as the camera reported it.
                defaultExposure = parameters.getExposureCompensation();//获取当前曝光值
                parameters.setExposureCompensation(defaultExposure);//手动设置一次曝光值

                mCamera.setParameters(parameters);
                // mContext must be an Activity, because the display rotation is read from its
                // window manager.
                setCameraPreviewOrientation((Activity) mContext, cameraStyle, mCamera);// 自动配置角度
                mCamera.setPreviewDisplay(mSurfaceHolder);
                // The callback is registered before startPreview so that the first frame already
                // reaches onPreviewFrame.
                mCamera.setPreviewCallback(this);
                mCamera.startPreview();
                bPreviewing = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mRegisterCallback != null) {
                mRegisterCallback.registerCallback(-6, 0, "打开前置摄像头失败,请重新打开后再试");
            }
        }
    }

    /**
     * Derives the display rotation from the sensor orientation and the screen rotation. Example: a
     * front camera at 270 with the screen at 0 gives (270+0)%360 = 270, and the mirror step gives
     * (360-270)%360 = 90. A back camera at 90 with the screen at 90 gives (90-90+360)%360 = 0.
     */
    private void setCameraPreviewOrientation(Activity activity, int cameraId, Camera mCamera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);// 获取相机硬件信息
        // 获取屏幕旋转角度
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // 计算图像所要旋转的角度
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {// 前置摄像头
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(result);
        // Stores the raw sensor orientation, not the display result; onPreviewFrame only checks
        // whether it is non-zero to decide whether to rotate frames.
        mRotation = info.orientation;
    }

    //相机重新启动
    public void RestartCamera() {
        isFirst = false;
        if (mCamera == null) {
            try {
                initCamera();
                mCamera.startPreview();
                bPreviewing = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                if (PIXEL_WIDTH != 0 && PIXEL_HEIGHT != 0) {
                    parameters.setPreviewSize(PIXEL_WIDTH, PIXEL_HEIGHT);
                    parameters.setPictureSize(PIXEL_WIDTH, PIXEL_HEIGHT);
                }
                mCamera.setParameters(parameters);
                mCamera.setPreviewDisplay(mSurfaceHolder);
                mCamera.setPreviewCallback(this);
                mCamera.startPreview();
                bPreviewing = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
        // Skipped on the first change after onStartPreview, since initCamera has just started the
        // preview.
        if (!isFirst) {
            RestartCamera();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
    }

    /**
     * Releases the camera but leaves this view registered as the holder callback, so a later
     * surfaceChanged, with isFirst false, can reopen it through RestartCamera.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        try {
            if (mCamera != null) {
                mCamera.setPreviewCallback(null);// 停止获取预览帧数据
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
            bPreviewing = false;
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    //初始化框的大小
    public void initRect(int top, int bottom, int left, int right) {
        mRect[0] = top;
        mRect[1] = bottom;
        mRect[2] = left;
        mRect[3] = right;
    }

    //初始化传递进来的页面宽度和高度
    public void initWH(int width, int height) {
        mScreenW = width;
        mScreenH = height;
    }

    private int width;
    private int height;

    //实时获取摄像头的数据
    private byte[] rotateData;

    /**
     * Runs on each camera frame. It rotates the frame, projects the guide box, detects faces, then
     * filters by position, face count, quality and light. After 3 passing frames it feeds the
     * worker stack and issues the distance hint. mRegisterCallback is called without a null check,
     * so it must be set before the preview starts.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (isVertivcalOk == false) {//当手机未垂直时，不采集图像数据
            return;
        }
        int[] faceNum = new int[1];
        // faceNum goes in as the capacity of two faces, at 228 ints each, and the detector writes
        // the real count back.
        faceNum[0] = 2;
        int[] mpnBigFacePos = new int[faceNum[0] * 228];// 返回参数，人脸检测结果

        // 若是预览数据强制旋转，这就是预览图的长和宽
        width = PIXEL_WIDTH;
        height = PIXEL_HEIGHT;

        // 初始化旋转数据
        rotateData = new byte[data.length];
        // A non-zero sensor orientation means the NV21 frame is rotated, so width and height swap;
        // for example, 640x480 becomes 480 wide by 640 high.
        if (mRotation != 0) {
            width = PIXEL_HEIGHT;
            height = PIXEL_WIDTH;
            if (rotateData != null)
                YuvDataUtil.rotateYuvData(rotateData, data, PIXEL_WIDTH, PIXEL_HEIGHT, 1);
        } else {
            width = PIXEL_WIDTH;
            height = PIXEL_HEIGHT;
            if (rotateData != null) System.arraycopy(data, 0, rotateData, 0, data.length);
        }

        // 需要将起始框的位置，投影到原始预览图的位置上
        float ratehigh = (float) height / (float) mScreenH;//原尺寸和目标尺寸的长宽比例
        float ratewidth = (float) width / (float) mScreenW;
        mPreviewRect[0] = (int) (mRect[0] * ratehigh);// 上
        mPreviewRect[1] = (int) (mRect[1] * ratehigh);// 下
        mPreviewRect[2] = (int) (mRect[2] * ratewidth);// 左
        mPreviewRect[3] = (int) (mRect[3] * ratewidth);// 右

        int[] rst = new int[1];
        rst[0] = -1;

        rst[0] = FacePoseCoreHelper.HwDetectMultiFaceAndEyeEx(rotateData, width, height, mPreviewRect, mpnBigFacePos, faceNum);

        // Any failed detection resets the warm-up count, so the 3 passing frames must be
        // consecutive.
        if (rst[0] != 0) {// 人脸检测不成功的情况下，无后续操作
            mRegisterCallback.registerCallback(-8, 0, "请将人脸置于人脸框内！");
            locatSuccCount = 0;//不置0，有可能导致概率性失败
            // lastLocatSuccTime only advances on frames that pass every check, so "person left"
            // fires after 1100 ms with no passing frame, and only once a face has been seen.
            if (leaveDetectFlag) {
                // lastLocatSuccTime only advances on frames that pass every check, so "person left"
                // fires after 1100 ms with no passing frame, and only once a face has been seen.
                if ((System.currentTimeMillis() - lastLocatSuccTime) >= 1100) {
                    isPushData = false;
                    mGrayDataStack.clear();
                    mRegisterCallback.registerCallback(2, 0, "原因：被检测人离开！");
                }
            }
            return;
        }

        // The first face must lie inside a centred 350x350 window. For 480x640 that means rows 145
        // to 495 and columns 65 to 415, with mpnBigFacePos[0..3] as top, bottom, left and right.
        int landMinY = (height - 350) / 2;
        int landMaxY = landMinY + 350;
        int landMinX = (width - 350) / 2;
        int landMaxX = landMinX + 350;
        int rectTop = mpnBigFacePos[0];
        int rectBottom = mpnBigFacePos[1];
        int rectLeft = mpnBigFacePos[2];
        int rectRight = mpnBigFacePos[3];
        if ((rectTop < landMinY) || (rectBottom > landMaxY) || (rectLeft < landMinX)
                || (rectRight > landMaxX)) {
            mRegisterCallback.registerCallback(-8, 0, "请将人脸置于人脸框内！");
            return;
        }
        if (faceNum[0] == 2) {//大于1张人脸
            mRegisterCallback.registerCallback(2, 0, "原因：检测到两个人脸");
            return;
        }
        // The first width*height bytes of an NV21 frame are its luma plane, which serves as the
        // grey image.
        byte[] grayData = new byte[width * height];
        System.arraycopy(rotateData, 0, grayData, 0, grayData.length);
        float[] nFaceGap = new float[1];
        float[] nFaceValue = new float[1];
        FacePoseCoreHelper.HWJudgeFaceScore(grayData, height, width, mpnBigFacePos, nFaceGap, nFaceValue);
        // Frames scoring at or below 0.025 are dropped with no hint and no effect on the counters.
        if(nFaceValue[0]<=0.025){
            return;
        }
        float gray=  nFaceGap[0];
        if(gray<=0.35){//0.15左右偏暗，0.35是正常光线，0.16--0.34也是偏暗
            mRegisterCallback.registerCallback(-8, 0, "光线太暗，请换个环境！");
            return;
        }
        // Only frames that reach this point count as the person being present.
        lastLocatSuccTime = System.currentTimeMillis();
        leaveDetectFlag = true;
        // Three passing frames must come before liveness starts; the third also turns on the
        // distance hint.
        if (!isStartThread) {// 前3张不用判断
            locatSuccCount++;
            if (locatSuccCount >= 3) {
                locatSuccCount = 0;
                isStartThread = true;
                isDistanceHint = true;
            }
            return;
        }

        if (isStartThread) {// 活体检测开始
            if (isPushData) {
                // remove(0) drops the oldest frame at the bottom of the stack, while push adds the
                // newest on top.
                if (mGrayDataStack.size() >= 15) {//最多保留15帧
                    mGrayDataStack.remove(0);
                }
                mGrayDataStack.push(new FaceLocation(rotateData, mpnBigFacePos, width, height));
                // Both worker threads are started once, when the first frame is queued.
                if (mCountThread < 1) {
                    if (!mGrayDataStack.isEmpty()) {
                        new LivingThread().start();
                        new LivingThread2().start();
                        mCountThread++;
                    }
                }
            }
            if (isDistanceHint) {
                // Area of the detected box. Example: a 200x200 face gives 40000, which is above
                // 0.65 × 40000 = 26000, so the user is asked to step back.
                int areaNew = (mpnBigFacePos[1] - mpnBigFacePos[0]) * (mpnBigFacePos[3] - mpnBigFacePos[2]);
                if (this.isStartThread) {
                    if (areaNew > (int) ((double) this.area * 0.65)) {
                        mRegisterCallback.registerCallback(-8, 0, "请稍微离远一点！");
                        return;
                    }
                    // Once the face is small enough, the hint is cleared for good. isInteractFlag
                    // lets LivingThread start calling jiance, and the unrotated frame is saved as
                    // a screenshot.
                    isDistanceHint = false;
                    mRegisterCallback.registerCallback(-8, 0, "即将开始检测，请保持...");
                    isInteractFlag = true;
                    savePicture(data, name);//保存截图
                }
            }
        }
    }

    /**
     * Reference area for the distance check; faces above 65% of it are treated as too close.
     */
    private int area = 40000;//保存初始框的大小

    /**
     * Runs the mouth or eye action check on the newest queued frame. The stack is checked and
     * popped under lock so the two workers never pop the same frame. When it is empty, the call
     * sleeps 10 ms and returns, and LivingThread calls it again.
     */
    private void jiance(byte[] pHandle) {
        FaceLocation candidate = null;
        synchronized (lock) {
            if (mGrayDataStack.isEmpty()) {
                SystemClock.sleep(10);
                return;
            } else {
                try {
                    candidate = (FaceLocation) mGrayDataStack.pop();
                } catch (Exception ex) {
                    candidate = null;
                    Log.e("Error-HWFace..ShowView",ex.toString());
                }

            }
        }

        if (candidate != null) {
            byte[] data = candidate.data;
            int[] faceBox = candidate.faceData;
            int width = candidate.width;
            int height = candidate.height;
            int[] rst = new int[1];
            rst[0] = 1;

            if (data != null) {
                int[] retPose = new int[1];
                // Instruction 0 must return 1 once before any action is checked; until then each
                // frame only asks the user to face the camera.
                if (isFrontFace == false) {
                    int nResult = FacePoseCoreHelper.HwVerifyFaceInstruction(data, width, height, faceBox, 0, retPose);
                    if (nResult == 1) {
                        isFrontFace = true;
                    } else {
                        mRegisterCallback.registerCallback(-8, 0, "请正视摄像头！");
                        return;
                    }
                }
                if (mFirstLivingFlag) {
                    mFirstLivingFlag = false;
                    mRegisterCallback.registerCallback(0, 0, "开始活体判断");
                }

                int nAction = livingOrder;
                // Mouth action in two steps: instruction 6 must return 1 to set nMouthState, then
                // instruction 5 on later frames must return 1. Success sets interactSucc and
                // clears isInteractFlag, so LivingThread stops calling jiance.
                if (nAction == 5) {// 张嘴闭嘴
                    if (nMouthState == 0) {
                        int nResult = FacePoseCoreHelper.HwVerifyFaceInstruction(data, width, height,
                                faceBox, 6, retPose);
                        if (nResult == 1) {
                            nMouthState = 1;
                        }else if(nResult==0){//张嘴活体失败
                            return;
                        }

                    } else {
                        int nResult = FacePoseCoreHelper.HwVerifyFaceInstruction(data, width, height,
                                faceBox, nAction, retPose);
                        if (nResult == 1) {
                            interactSucc = true;
                            isInteractFlag = false;
                            mRegisterCallback.registerCallback(0, 0, "继续活体判断");
                        }
                    }
                }

                nAction = livingOrder;
                // Eye action follows the same two-step pattern, with instruction 7 first and then
                // instruction 8. A non-1 result in the second step leaves the state unchanged, so
                // the next frame tries again.
                if (nAction == 8) {// 睁眼闭眼
                    if (nEyeState == 0) {
                        int nResult = FacePoseCoreHelper.HwVerifyFaceInstruction(data, width, height, faceBox,
                                7, retPose);
                        if (nResult == 1) {
                            nEyeState = 1;
                        }
                    } else {
                        int nResult = FacePoseCoreHelper.HwVerifyFaceInstruction(data, width, height,
                                faceBox, nAction, retPose);
                        if (nResult == 1) {
                            interactSucc = true;
                        } else {
                            return;
                        }
                        isInteractFlag = false;
                        mRegisterCallback.registerCallback(0, 0, "继续活体判断");
                    }
                }
            }
        }
    }

    private int livingSuccCount = 0;
    private int livingFailCount = 0;
    public static final int FRAME_DETECT_FAILED = -1;// 活体检测失败
    public static final int FRAME_DETECT_SUCCESS = 1;// 活体检测成功

    /**
     * Silent liveness check on the newest queued frame. It builds a grey copy and a
     * 3-byte-per-pixel colour image from the 180-degree-flipped NV21 data, then passes both to
     * JudgeLivenessint. An empty stack makes it sleep 100 ms before returning.
     */
    private void jiance2(byte[] pHandle) {
        FaceLocation candidate = null;
        synchronized (lock) {
            if (mGrayDataStack.isEmpty()) {
                SystemClock.sleep(100);
                return;
            } else {
                try {
                    candidate = (FaceLocation) mGrayDataStack.pop();
                } catch (Exception ex) {
                    candidate = null;
                    Log.e("Error-HWFace..ShowView",ex.toString());
                }
            }
        }
        if (candidate != null) {
            byte[] data = candidate.data;
            int[] faceBox = candidate.faceData;
            int width = candidate.width;
            int height = candidate.height;
            int[] nDirect = new int[1];
            nDirect[0] = 1;

            // 开始活体判断
            if (data != null) {
                byte[] grayData = new byte[width * height];
                System.arraycopy(data, 0, grayData, 0, grayData.length);

                // 将data翻转180度并输出BGR格式
                byte[] colorData = new byte[width * height * 3];
                byte[] rotatedData = new byte[data.length];
                YuvDataUtil.rotateYUV240SP_FlipY180(data, rotatedData, width,
                        height);
                FacePoseCoreHelper.NV21ToRGB(width, height,rotatedData, colorData);

                int[] colorResult = new int[1];
                int[] diffuResult = new int[1];
                int[] grayResult = new int[1];
                // JudgeLiveness
                // 彩色图翻转180旋转0,获取灰度图数据

                int result = FacePoseCoreHelper.JudgeLivenessint(colorData, 0, width, height,
                        grayData, faceBox, colorResult, diffuResult, grayResult);//包括两个阶段的活体 colorResult=辨别阶段  diffuResult=离焦  grayResult=灰度图
                // Verdicts need two consecutive frames. Example: pass, pass sets 1. Fail, fail,
                // where colour and defocus are both 0, sets -1. Pass, mixed, pass resets the
                // counters and sets nothing. A non-zero result leaves the counters unchanged.
                if (result == 0) {
                    if (colorResult[0] == 1 && diffuResult[0] == 1
                            && grayResult[0] == 1) {
                        livingSuccCount++;
                        livingFailCount = 0;
                        if (livingSuccCount >= 2) {
                            if (frameDetectResult[0] == 0) {
                                frameDetectResult[0] = FRAME_DETECT_SUCCESS;// 连续两帧成功即判定为活体
                            }
                        }

                    } else if (colorResult[0] == 0 && diffuResult[0] == 0) {
                        livingFailCount++;
                        livingSuccCount = 0;
                        if (livingFailCount >= 2) {
                            if (frameDetectResult[0] == 0) {
                                frameDetectResult[0] = FRAME_DETECT_FAILED;// 活体检测失败
                            }
                        }
                    } else {
                        livingSuccCount = 0;
                        livingFailCount = 0;
                    }
                }

                // This counter grows on every processed frame, including those before
                // faceInteractResult is true, and is cleared only when a report is made here or by
                // initData.
                livingDetectCount++;
                if (faceInteractResult == true) {
                    if (frameDetectResult[0] != 0) {
                        livingDetectCount = 0;
                        mRegisterCallback.registerCallback(0, 0, "继续活体判断");
                    } else if (livingDetectCount >= 15) {
                        livingDetectCount = 0;
                        mRegisterCallback.registerCallback(2, 0, "原因：静默活体15帧未果");
                        return;
                    } else {
                        mRegisterCallback.registerCallback(0, 0, "继续活体判断");
                    }
                }
            }
        }
    }

    class LivingThread2 extends Thread {
        @Override
        public void run() {
            // jiance2 sleeps on an empty stack, so this loop waits while no frames are queued.
            while (mIsXunHuan) {
                jiance2(mPHandle);
            }
        }
    }

    private int livingDetectCount = 0;

    class LivingThread extends Thread {
        @Override
        public void run() {
            // Polls isInteractFlag with no sleep between checks; jiance runs only while the flag
            // is true.
            while (mIsXunHuan) {
                if (isInteractFlag) jiance(mPHandle2);
            }
        }
    }


    /**
     * 初始化模块部分
     */
    private boolean isStartThread = false;
    /**
     * Warm-up counter; onPreviewFrame resets it at 3 and whenever a detection fails.
     */
    private int locatSuccCount = 0;
    private boolean leaveDetectFlag = false;
    private long lastLocatSuccTime = 0;//人离开检测标志
    private boolean isDistanceHint = false;//二次提示位置
    /**
     * Gate for the front-facing check in jiance: while false, each frame is tested with
     * instruction 0.
     */
    private boolean isFrontFace = true;//是否正视摄像头,true-正视,false-未正视

    class Lock {
    }

    //活体时交交互用的标志变量(控制什么时候开始交互和停止触发callback使得弹出哪个对话框)
    public boolean isInteractFlag = false;
    public boolean interactSucc = false;//交互活体是否成功

    /**
     * In the shown calls, code -8 is an on-screen hint, -6 means the camera failed to open, 0 is
     * progress and 2 is a failure with a reason. The second argument is always 0.
     */
    public interface IRegisterCallback {
        void registerCallback(int code, int futeno, String message);
    }

    //图片保存到指定目录
    private void savePicture(byte[] data, String sdcardPath, String mFileName) {
        File fileFolder = null;
        // 保存图片的文件夹目录
        fileFolder = new File(sdcardPath);
        if (!fileFolder.exists()) { // 如果目录不存在，则创建一个目录
            fileFolder.mkdirs();
        }
        // data must be an unrotated NV21 frame of PIXEL_WIDTH x PIXEL_HEIGHT; the preview frame
        // passed from onPreviewFrame is one.
        int iWidth = PIXEL_WIDTH;
        int iHeight = PIXEL_HEIGHT;
        YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, iWidth,
                iHeight, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvimage.compressToJpeg(new Rect(0, 0, iWidth, iHeight), 80, baos);
        byte[] jdata = baos.toByteArray();
        try {
            Bitmap bMap = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);
            Configuration config = this.getResources().getConfiguration();
            Bitmap bMapRotate;
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
                Matrix matrix = new Matrix();
                matrix.reset();
                matrix.postRotate(270);
                bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(),
                        bMap.getHeight(), matrix, true);
            } else {
                Matrix matrix = new Matrix();
                matrix.reset();
                bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(),
                        bMap.getHeight(), matrix, true);
            }

            File picFile = new File(sdcardPath + mFileName);
            BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(picFile));
            bMapRotate.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            // 写数据到文件
            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //图片保存
    private void savePicture(byte[] data, String mFileName) {
        int iWidth = PIXEL_WIDTH;
        int iHeight = PIXEL_HEIGHT;
        YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, iWidth,
                iHeight, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvimage.compressToJpeg(new Rect(0, 0, iWidth, iHeight), 80, baos);
        byte[] jdata = baos.toByteArray();
        try {
            Bitmap bMap = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);
            Configuration config = this.getResources().getConfiguration();
            Bitmap bMapRotate;
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
                Matrix matrix = new Matrix();
                matrix.reset();
                matrix.postRotate(270);
                bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(),
                        bMap.getHeight(), matrix, true);
            } else {
                Matrix matrix = new Matrix();
                matrix.reset();
                bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(),
                        bMap.getHeight(), matrix, true);
            }
            Utils.saveImage(mFileName, bMapRotate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
