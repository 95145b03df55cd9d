/*
 * Runs a camera preview on this surface, looks for a face in every second preview frame, draws
 * corner brackets around it on a separate overlay surface, and steps a liveness check through pose
 * instructions, reporting each stage through IResultCallback. onInitSDK or onStartPreview fixes
 * the frame size and camera index and opens the camera; the later surfaceChanged event calls
 * RestartCamera, which sets display orientation, registers this object as preview callback and
 * starts the preview. onPreviewFrame rotates each frame to the display orientation, runs
 * detection, draws the box (which also updates the isInside flag), and, once bStartRec is true,
 * moves the check through its stages using shared counters and flags. setSurfaceView has to be
 * called before the camera is opened, because getSurfaceHolder reads the overlay view.
 */
package com.gardanex.facepose;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gardanex.faceRec.FacePoseCoreHelper;
import com.gardanex.faceRec.HWFaceClient;
import com.gardanex.facepos.IResultCallback;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class HWFaceDetectShowView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private final String TAG = "HWFaceDetectShowView";
    private Context mContext;

    // SDK是否初始化
    private boolean mbInited = false;
    // 相机是否正常打开
    private boolean bPreviewing = false;
    /**
     * Set by setCameraPreviewOrientation: true for ROTATION_0 and ROTATION_270, false for 90 and
     * 180; while true, the left and right pose instructions are swapped before verification.
     */
    private boolean bSreenMirror = true;
    private Camera mCamera = null;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Holder of the overlay view; every box and clear in onPreviewFrame is drawn here, not on the
     * preview surface.
     */
    private SurfaceHolder mface_surfaceHolder;
    private int cameraStyle;
    /**
     * Display orientation in degrees from setCameraPreviewOrientation; chooses how onPreviewFrame
     * rotates frame data and which way initCamera sizes showUserInfo.
     */
    private int mRotation = 0;
    // 注册指令样本
    private OUserInfo showUserInfo = null;
    // 回调接口，显示相关备注信息
    private IResultCallback mResultCallback = null;
    /**
     * These three are static, so every instance of the view shares them; nShowOrder counts overlay
     * frames while mbRegisterDetect is set and gates when a verified pose is counted.
     */
    private static int nShowOrder = 0;
    private static int nFalseCount = 0;
    private static boolean nShowState = false;
    /**
     * Counts frames whose overlay canvas could be locked; only even counts run detection.
     */
    private int numfarme = 0;
    private int intFaceNum = 1;

    // 像素宽度
    private static int PIXEL_WIDTH = 640;
    // 像素高度
    private static int PIXEL_HEIGHT = 480;

    public boolean bStartRec = false;
    public boolean isNeedDet = true;

    private boolean mbRegisterDetect = false;

    // 注册指令验证成功一次，此变量相应递增
    private int nLiveSuccessFrmCount = 0;

    /**
     * Number of poses that must pass for success; it matches the single element of iPoseOrder and
     * also scales the showUserInfo image buffer.
     */
    private int TEMPLATE_SIZE = 1;
    // 允许失败的总次数
    private int FALSENUM_TOTAL = 10;
    private int POSECOUNT = 6;
    private  String name = null;
    /**
     * Written by canvasDrawLine after each drawn box; both stages of the check in onPreviewFrame
     * run only while it is true.
     */
    private boolean isInside = false;


    /**
     * Pose codes in the order they are asked for, read at index nLiveSuccessFrmCount and mapped by
     * GetRroOrder; onInitSDK sets the only entry to 1, the front pose.
     */
    private  static  int[] iPoseOrder=new int[]{
             0
    };


    public HWFaceDetectShowView(Context context) {
        super(context);
        mContext = context;
    }

    public HWFaceDetectShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Must be set through setSurfaceView before initCamera runs, since getSurfaceHolder reads its
     * holder.
     */
    private SurfaceView face_surfaceView;

    public void setSurfaceView(SurfaceView mSurfaceView) {
        face_surfaceView = mSurfaceView;
    }

    // 根据序号获取姿态规则
    private void GetRroOrder(int RroOrder, HWFaceClient.eRrofileRule[] RroRule) {
        if (RroRule == null) {
            return;
        }

        RroRule[0] = null;

        switch (RroOrder) {
            case 1:
                RroRule[0] = HWFaceClient.eRrofileRule.Rrofile_Front;
                break;
            case 2:
                RroRule[0] = HWFaceClient.eRrofileRule.Rrofile_Left;
                break;
            case 3:
                RroRule[0] = HWFaceClient.eRrofileRule.Rrofile_Right;
                break;
            case 4:
                // 张嘴
                RroRule[0] = HWFaceClient.eRrofileRule.Rrofile_Mouth_Open;
                break;
            case 5:
                // 闭眼
                RroRule[0] = HWFaceClient.eRrofileRule.Rrofile_Eye_Close;
                break;
            default:
                break;
        }
    }

    /**
     * 初始化SDK
     */
    public void onInitSDK(int nImgWidth, int nImgHeihgt, int nOpenedCamera, Context mContext, String name) {
        // The Context argument shadows the field and is not stored; the field keeps the
        // constructor's context.
        this.name = name;
        PIXEL_WIDTH = nImgWidth;
        PIXEL_HEIGHT = nImgHeihgt;
        cameraStyle = nOpenedCamera;
        iPoseOrder[0]=1;

        mbInited = true;
    }

    /**
     * 重新激活SDK
     */
    public void onReInitSDK(int nImgWidth, int nImgHeihgt, int nOpenedCamera, Context mContext, String name) {
        // Only the name and the flag change; frame size, camera index and pose order stay as the
        // earlier onInitSDK left them.
        this.name = name;
        mbInited = true;
    }

    /**
     * 停止识别
     */
    public void onStopDetect() {
        // Resets every counter and flag of the check so the next start begins at the first pose;
        // clearing mbInited makes the next onStartPreview run onInitSDK again. The camera keeps
        // running.
        bStartRec = false;
        nShowState = false;
        nShowOrder = 0;
        nFalseCount = 0;
        numfarme = 0;
        mbRegisterDetect = false;
        nLiveSuccessFrmCount = 0;// 活体验证成功的次数
        mbInited = false;
    }

    /**
     * 释放SDK
     */
    public void onReleaseSDK() {
        // The camera is released before the image buffer is dropped, so no further frame can
        // arrive for this session.
        resetCamera();
        if (showUserInfo != null) showUserInfo.pbImageArray = null;
        mbInited = false;
    }

    private void resetCamera() {
        // The camera is released whether or not its preview started.
        if (null != mCamera) {
            // Removing this holder callback means later surface changes no longer call
            // RestartCamera.
            mSurfaceHolder.removeCallback(this);
            // The frame callback is cleared before stopPreview and release so no frame reaches
            // onPreviewFrame for a camera being released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            bPreviewing = false;
        }
    }


    // ////注册过程中的相机预览相关方法////////
    /**
     * 相机激活
     */
    public void onStartPreview(Context mContext, int nOpenedCamera, String name) {
        // When not yet initialised, the current static frame size is passed back in, so the size
        // is kept.
        if (!mbInited) {
            onInitSDK(PIXEL_WIDTH, PIXEL_HEIGHT, nOpenedCamera, mContext, name);
        }

        // An IOException from setPreviewDisplay is only logged; the preview itself starts later,
        // when surfaceChanged calls RestartCamera.
        try {
            // 打开相机及相关设置
            initCamera();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers this view for its own surface events, so surfaceChanged drives RestartCamera; the
     * overlay is put on top and made translucent so the preview stays visible beneath the drawn
     * box.
     */
    private void getSurfaceHolder() {
        mSurfaceHolder = this.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mface_surfaceHolder = face_surfaceView.getHolder();
        face_surfaceView.setZOrderOnTop(true);
        mface_surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
    }

    /**
     * 打开相机并设置相关参数
     *
     * @throws IOException
     */
    private void initCamera() throws IOException {
        // 获取SurfaceView句柄信息
        getSurfaceHolder();

        mface_surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);

        Log.i(TAG, "start-initCamera return:" + Boolean.toString(bPreviewing));
        // A camera is opened only when no preview runs: index 0 for cameraStyle 0, index 1 for any
        // other value.
        if (!bPreviewing) {
            mCamera = Camera.open((cameraStyle == 0 ? 0 : 1));
        }
        // Parameters and buffers are set only for a camera opened just above.
        if (!(mCamera == null) && !bPreviewing) {
            // 设置相关参数
            Parameters parameter = mCamera.getParameters();
            // 设置输出图像格式为JPG
            parameter.setPictureFormat(ImageFormat.JPEG);
            // 预览图像大小
            if (PIXEL_WIDTH > 0 && PIXEL_HEIGHT > 0) {
                // A size of zero or less keeps the camera's default sizes.
                parameter.setPictureSize(PIXEL_WIDTH, PIXEL_HEIGHT);
                parameter.setPreviewSize(PIXEL_WIDTH, PIXEL_HEIGHT);
            }

            // preview frame rate
            parameter.setPreviewFrameRate(16);
            //jpg quality
            parameter.setJpegQuality(97);

            // 50hz antibanding and auto white balance below are set only when the camera lists
            // them, so setParameters gets no unsupported value.
            List<String> list = parameter.getSupportedAntibanding();
            if (null != list) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).equals("50hz"))
                        parameter.setAntibanding("50hz");
                }
            }

            //白平衡
            List<String> whiteList = parameter.getSupportedWhiteBalance();
            if ((null != whiteList) && (whiteList.size() > 0)) {
                for (int i = 0; i < whiteList.size(); i++) {
                    if (whiteList.get(i).equals("auto"))
                        parameter.setWhiteBalance("auto");
                }
            }

            //填入参数
            mCamera.setParameters(parameter);

            // 相机预览相关方法设置
            mCamera.setPreviewDisplay(mSurfaceHolder);

            // A new OUserInfo per opened camera; at 640x480 its image buffer is 640*480*2*1 =
            // 614400 bytes and its face array holds 192 ints.
            showUserInfo = new OUserInfo();

            // mRotation here still holds the value from the last orientation call, 0 on the first
            // open, since RestartCamera sets orientation after initCamera. At 90 or 270 a 640x480
            // frame is recorded as width 480, height 640.
            switch (mRotation) {
                case 0:
                case 180:
                    showUserInfo.nHeight = PIXEL_HEIGHT;
                    showUserInfo.nWidth = PIXEL_WIDTH;
                    break;
                case 90:
                case 270:
                default:
                    showUserInfo.nHeight = PIXEL_WIDTH;
                    showUserInfo.nWidth = PIXEL_HEIGHT;
                    break;
            }

            // 注册指令信息设置
            showUserInfo.pbImageArray = new byte[PIXEL_WIDTH * PIXEL_HEIGHT * 2 * TEMPLATE_SIZE];
            showUserInfo.pFacePos = new int[192];
        }


    }


    // 此方法中对于相机进行了相关方向设置
    private void setCameraPreviewOrientation(Activity activity, int cameraIndex, Camera camera) {
        // Turns the screen rotation and the camera's mounted orientation into a display angle.
        // Front camera mounted at 270 with ROTATION_0: (270+0)%360 = 270, then (360-270)%360 = 90.
        // Back camera mounted at 90 with ROTATION_90: (90-90+360)%360 = 0.
        int degrees = 0;
        int result = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, info);

        // 获取屏幕旋转角度
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                bSreenMirror = true;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                bSreenMirror = false;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                bSreenMirror = false;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                bSreenMirror = true;
                break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
        // 设置旋转角度
        mRotation = result;

    }

    /**
     * A running preview is stopped, then set up and started again. A closed camera is opened and
     * gets the preview callback and orientation before its preview starts.
     */
    public void RestartCamera() {
        // When a preview runs it is stopped, and the recursive call then finds a non-null,
        // non-previewing camera and takes the reconfigure branch.
        if (bPreviewing && (mCamera != null)) {
            mCamera.stopPreview();
            bPreviewing = false;
            RestartCamera();
        } else {
            // With no camera, initCamera opens it and sets the preview display; orientation and
            // frame callback are set before startPreview.
            if (mCamera == null) {
                try {
                    initCamera();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                setCameraPreviewOrientation((Activity) this.mContext, this.cameraStyle, mCamera);
                mCamera.setPreviewCallback(this);
                mCamera.startPreview();
                bPreviewing = true;
            } else {
                // For an open camera the frame size is applied again before restarting, skipped
                // when either dimension is zero.
                Parameters params = mCamera.getParameters();
                if (PIXEL_WIDTH != 0 && PIXEL_HEIGHT != 0) {
                    params.setPreviewSize(PIXEL_WIDTH, PIXEL_HEIGHT);
                    params.setPictureSize(PIXEL_WIDTH, PIXEL_HEIGHT);
                }
                mCamera.setParameters(params);
                try {
                    setCameraPreviewOrientation((Activity) this.mContext, this.cameraStyle, mCamera);
                    mCamera.setPreviewDisplay(mSurfaceHolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mCamera.setPreviewCallback(this);
                mCamera.startPreview();
                bPreviewing = true;
            }
        }
    }

    /**
     * Surface变化时重启相机预览
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Each surface change, including the first after creation, stops and restarts the preview.
        RestartCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * 摧毁处执行 的相关清理工作
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera without removing the holder callback, so the next surfaceChanged
        // reopens it through RestartCamera's null branch; mirroring goes back to its default of
        // true.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
        }
        mCamera = null;
        bPreviewing = false;
        bSreenMirror = true;
    }

    /**
     * 回调接口，用于显示相关提示信息
     */
    public void onResultCallback(IResultCallback mResultCallback) {
        this.mResultCallback = mResultCallback;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A null canvas skips the whole frame, including the frame counter and every counter of
        // the check.
        Canvas canvas = mface_surfaceHolder.lockCanvas(null);
        if (null != canvas) {
            numfarme++;

            // Odd frames skip detection but still run the nShowState and nShowOrder steps below.
            if (numfarme % 2 == 0) {
                int[] faceNum = new int[1];
                faceNum[0] = intFaceNum = 1;
                int width = PIXEL_WIDTH;
                int height = PIXEL_HEIGHT;
                // Same length as the input frame, which for NV21 at 640x480 is 640*480*3/2 =
                // 460800 bytes.
                byte[] rotateData = new byte[data.length];
                // The helper's output buffer holds 228 ints per face; canvasDrawLine reads its
                // first four as the box.
                int[] pFacePos = new int[intFaceNum * 228];

                int result = 0;

                // The codes passed to rotateYuvData are 1 for 90, 2 for 180 and 0 for 270; for 90
                // and 270 width and height are swapped, so 640x480 becomes 480x640.
                switch (mRotation) {
                    case 0:
                        width = PIXEL_WIDTH;
                        height = PIXEL_HEIGHT;
                        System.arraycopy(data, 0, rotateData, 0, data.length);
                        break;
                    case 90:
                        width = PIXEL_HEIGHT;
                        height = PIXEL_WIDTH;
                        UtilFunc.rotateYuvData(rotateData, data, PIXEL_WIDTH, PIXEL_HEIGHT, 1);
                        break;
                    case 180:
                        width = PIXEL_WIDTH;
                        height = PIXEL_HEIGHT;
                        UtilFunc.rotateYuvData(rotateData, data, PIXEL_WIDTH, PIXEL_HEIGHT, 2);
                        break;
                    case 270:
                        width = PIXEL_HEIGHT;
                        height = PIXEL_WIDTH;
                        UtilFunc.rotateYuvData(rotateData, data, PIXEL_WIDTH, PIXEL_HEIGHT, 0);
                        break;
                    default:
                        break;
                }
                // 人脸检测
                result = FacePoseCoreHelper.HwDetectMultiFaceAndEyeEx(rotateData, width, height,
                        pFacePos, faceNum);


                // The box is drawn whatever the result; canvasDrawLine draws only when pFacePos[0]
                // is positive.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvasDrawLine(canvas, width, height, pFacePos);
                // On any other result faceNum keeps what the helper wrote.
                if (0 == result) {
                    // 当且仅当检测到人脸时，标示为有1张人脸
                    faceNum[0] = 1;
                }

                // Before recognition starts only the box is shown; the frame is posted and the
                // check is not run.
                if (!bStartRec) {
                    //录入前先清空canvas画布
                    if (canvas != null)
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    if (result == 0)
                        canvasDrawLine(canvas, width, height, pFacePos);
                    mface_surfaceHolder.unlockCanvasAndPost(canvas);
                    return;
                }
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                //开始检测注册人脸是否可用
                if (nLiveSuccessFrmCount == 0 && !mbRegisterDetect && isInside == true) {
                    if (result != 0 || faceNum[0] <= 0) {
                        nFalseCount++;

                        // Equality means the failure callback fires once, at the 11th failure;
                        // later failures only keep counting.
                        if (nFalseCount == (FALSENUM_TOTAL + 1)) {
                            if (mResultCallback != null) mResultCallback.resultCallback(1, nFalseCount, "活体识别失败");
                            mface_surfaceHolder.unlockCanvasAndPost(canvas);
                            return;
                        }
                    } else {
                        // A detected face sends a pose prompt (code 2) for the first pose and,
                        // when that pose is the front one, saves the raw frame as a photo;
                        // mbRegisterDetect moves the check to the second stage.
                        if (mResultCallback != null) {
                            mResultCallback.resultCallback(2, iPoseOrder[nLiveSuccessFrmCount], "姿态提示");
                            //保存照片
                            if (iPoseOrder[nLiveSuccessFrmCount] == 1) {

                                // The file path is this directory followed directly by name.
                                String savePath = zz.cn.appimb.utils.Config.path;
                                savePicture(data, savePath, name);
                            }
                        }
                        mbRegisterDetect = true;
                        nFalseCount = 0;
                    }
                } else {
                    // Second stage: poses remain, the first prompt has been sent and the face is
                    // inside the guide area.
                    if (nLiveSuccessFrmCount < TEMPLATE_SIZE && mbRegisterDetect && isInside == true) {
                        canvasDrawLine(canvas, width, height, pFacePos);
                        if (result == 0 && faceNum[0] > 0) {
                            // 根据融合的顺序，对人脸指令进行处理
                            HWFaceClient.eRrofileRule[] eTempRroRule = new HWFaceClient.eRrofileRule[1];
                            GetRroOrder(iPoseOrder[nLiveSuccessFrmCount], eTempRroRule);
                            // The first pose was prompted in the first stage, so only later poses
                            // are prompted here, once per frame with a face; with one template
                            // this never runs.
                            if (nLiveSuccessFrmCount > 0) {
                                if (mResultCallback != null) {
                                    mResultCallback.resultCallback(2, iPoseOrder[nLiveSuccessFrmCount], "姿态提示");
                                    //保存照片
                                    if (iPoseOrder[nLiveSuccessFrmCount] == 1) {

                                        String savePath = zz.cn.appimb.utils.Config.path;
                                        savePicture(data, savePath, name);
                                    }

                                }

                            }
                            // A null rule skips verification, so neither success nor failure is
                            // counted.
                            if (null != eTempRroRule[0]) {
                                int iInstruction = 0;
                                if (eTempRroRule[0] == HWFaceClient.eRrofileRule.Rrofile_Mouth_Open) {
                                    // Mouth open and eye close use fixed codes 5 and 8; other
                                    // rules use their enum ordinal, and while mirrored, Right is
                                    // sent as 1 and Left as 2.
                                    iInstruction = 5;   // Enter Lips
                                } else if (eTempRroRule[0] == HWFaceClient.eRrofileRule.Rrofile_Eye_Close) {
                                    iInstruction = 8;   // Enter Eye
                                } else {
                                    iInstruction = eTempRroRule[0].ordinal();

                                    // 镜像显示时左右指令互换
                                    if (bSreenMirror) {
                                        if (eTempRroRule[0] == HWFaceClient.eRrofileRule.Rrofile_Right) {
                                            iInstruction = 1;
                                        } else if (eTempRroRule[0] == HWFaceClient.eRrofileRule.Rrofile_Left) {
                                            iInstruction = 2;
                                        }
                                    }
                                }

                                // Receives an extra result from the helper alongside the return
                                // value.
                                int[] piRetPose = new int[1];

                                // 人脸指令检测
                                int iRet = FacePoseCoreHelper.HwVerifyFaceInstruction(rotateData, width, height, pFacePos, iInstruction, piRetPose);
                                // 指令验证成功
                                if (1 == iRet) {
                                    if (bSreenMirror) {
                                        if (eTempRroRule[0] == HWFaceClient.eRrofileRule.Rrofile_Right) {
                                            eTempRroRule[0] = HWFaceClient.eRrofileRule.Rrofile_Left;
                                        } else if (eTempRroRule[0] == HWFaceClient.eRrofileRule.Rrofile_Left) {
                                            eTempRroRule[0] = HWFaceClient.eRrofileRule.Rrofile_Right;
                                        }
                                    }


                                    // Marks the pose as verified; it is counted by the nShowState
                                    // step below.
                                    nShowState = true;
                                } else {
                                    nFalseCount++;
                                }

                                // On the 11th failure the canvas is posted here and the method
                                // returns, so it is not posted twice; recognition stops and the
                                // check goes back to the first stage.
                                if (nFalseCount == (FALSENUM_TOTAL + 1)) {
                                    mface_surfaceHolder.unlockCanvasAndPost(canvas);
                                    mResultCallback.resultCallback(1, nFalseCount, "活体识别失败");
                                    bStartRec = false;
                                    mbRegisterDetect = false;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            // 如果当前指令有正确验证过，则进入判断
            if (nShowState) {
                // 验证成功后需经过一定帧数再计入
                if (nShowOrder > 15) {
                    // A verified pose is counted only once nShowOrder is above 15. nShowOrder
                    // counts from the first stage's success, so a pose verified when it already
                    // reads 20 is counted on that same frame.
                    nShowState = false;
                    nShowOrder = 0;
                    nFalseCount = 0;
                    // 验证成功一次的人脸数加1
                    nLiveSuccessFrmCount++;
                    if (mResultCallback != null) {
                        // 判断注册样本中的样本是否均已验证完成，如果是则标示注册信息注册成功
                        if (nLiveSuccessFrmCount >= TEMPLATE_SIZE) {
                            mResultCallback.resultCallback(0, (nLiveSuccessFrmCount), "活体验证成功");
                        } else {
                            mResultCallback.resultCallback(0, (nLiveSuccessFrmCount), "姿态正确");
                        }
                    }
                }
            }

            // Incremented on every locked frame, odd ones included, while the second stage is
            // active.
            if (mbRegisterDetect) {
                nShowOrder++;
            }
            if (canvas != null) {
                mface_surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }


    /**
     * 画矩形框
     *
     * @param canvas
     */
    private void canvasDrawLine(Canvas canvas, int iWidth, int iHeight, int[] lrcPos) {
        // Reads the face box as lrcPos[0] top, [1] bottom, [2] left, [3] right, and draws only
        // when the top is positive. For the front camera x is mirrored, so startX ends up right of
        // stopX and the horizontal ticks point the other way. Coordinates are scaled from frame
        // size to overlay size, and each corner tick is one sixth of the box height long. Any
        // exception is swallowed, so a failed draw leaves isInside unchanged.
        try {

            Paint mPaint = new Paint();
            mPaint.setColor(Color.CYAN);
            mPaint.setStrokeWidth(2);
            mPaint.setTextSize(16.f);
            int startX;
            int startY;
            int stopX;
            int stopY;

            if (lrcPos[0] > 0) {
                startX = lrcPos[2];
                startY = lrcPos[0];
                stopX = lrcPos[3];
                stopY = lrcPos[1];

                if (this.cameraStyle == 1) {
                    // 前摄像头这里需要调整X轴坐标
                    startX = iWidth - startX;
                    stopX = iWidth - stopX;
                }

                //针对不同屏幕，只需获取当前屏幕高度即可
                int heightf = mface_surfaceHolder.getSurfaceFrame().height();
                int widthf = mface_surfaceHolder.getSurfaceFrame().width();

                float hratio = (float) heightf / iHeight;
                float wratio = (float) widthf / iWidth;

                //进行X、Y轴坐标转换
                startX *= wratio;
                startY *= hratio;
                stopX *= wratio;
                stopY *= hratio;

                // A scaled box 600 high gives ticks of 100 pixels.
                int iPaintSize = (stopY - startY) / 6;

                if (this.cameraStyle == 1) {
                    // 前摄像头一格标示
                    // 画的是外围的边线
                    canvas.drawLine(startX, startY, startX - iPaintSize, startY, mPaint);
                    canvas.drawLine(stopX + iPaintSize, startY, stopX, startY, mPaint);
                    canvas.drawLine(startX, startY, startX, startY + iPaintSize, mPaint);
                    canvas.drawLine(startX, stopY - iPaintSize, startX, stopY, mPaint);
                    canvas.drawLine(stopX, stopY, stopX, stopY - iPaintSize, mPaint);
                    canvas.drawLine(stopX, startY + iPaintSize, stopX, startY, mPaint);
                    canvas.drawLine(stopX, stopY, stopX + iPaintSize, stopY, mPaint);
                    canvas.drawLine(startX - iPaintSize, stopY, startX, stopY, mPaint);

                } else {
                    // 后摄像头一格标示
                    canvas.drawLine(startX, startY, startX + iPaintSize, startY, mPaint);
                    canvas.drawLine(stopX - iPaintSize, startY, stopX, startY, mPaint);
                    canvas.drawLine(startX, startY, startX, startY + iPaintSize, mPaint);
                    canvas.drawLine(startX, stopY - iPaintSize, startX, stopY, mPaint);
                    canvas.drawLine(stopX, stopY, stopX, stopY - iPaintSize, mPaint);
                    canvas.drawLine(stopX, startY + iPaintSize, stopX, startY, mPaint);
                    canvas.drawLine(stopX, stopY, stopX - iPaintSize, stopY, mPaint);
                    canvas.drawLine(startX + iPaintSize, stopY, startX, stopY, mPaint);
                }

                // left and right are put in order before the test, since front camera mirroring
                // swaps them; code 111 is sent on every frame the face is outside.
                if (isInside(canvas, new int[]{Math.min(startX, stopX), startY, Math.max(startX, stopX), stopY}) != 1) {

                    if (this.mResultCallback != null) this.mResultCallback.resultCallback(111, nFalseCount, "请将人脸置于框内");
                    isInside = false;

                } else {
                    isInside = true; //人脸在框内
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * Encodes the NV21 frame at the camera's current preview size to JPEG quality 80, decodes it,
     * turns it 270 degrees in portrait or copies it unchanged otherwise, and writes it at JPEG
     * quality 100. The file path is save_dir and fileName joined with no separator added, so
     * save_dir must end with one. Errors after encoding are only logged.
     */
    private void savePicture(byte[] data, String save_dir, String fileName) {
        File dir = new File(save_dir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Size size = this.mCamera.getParameters().getPreviewSize(); //获取预览大小
        int iWidth = size.width;
        int iHeight = size.height;
        final YuvImage yuvimage = new YuvImage(
                data,
                ImageFormat.NV21,
                iWidth,
                iHeight,
                null);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Rect rect = new Rect(0, 0, iWidth, iHeight);
        yuvimage.compressToJpeg(rect, 80, baos);
        byte[] bs = baos.toByteArray();

        try {
            Bitmap bMap = BitmapFactory.decodeByteArray(bs, 0, bs.length);
            android.content.res.Configuration config = this.getResources().getConfiguration();
            if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
                Matrix matrix = new Matrix();
                // 竖屏时将图片旋转270度
                matrix.reset();
                matrix.postRotate(270);
                bMap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(),
                        bMap.getHeight(), matrix, true);
            }else {
                Matrix matrix = new Matrix();
                matrix.reset();
                bMap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(),
                        bMap.getHeight(), matrix, true);
            }
            File file = new File(save_dir + fileName);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            bMap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 1 when the box lies wholly in a guide area covering the middle two thirds of this
     * view's width and the band from one quarter to three quarters of its height, otherwise 0. For
     * a view at 0,0,1080,1440 the area is x 180 to 900 and y 360 to 1080. The area uses getLeft
     * and getTop, which are in parent coordinates, while the box is in overlay coordinates.
     */
    private int isInside(Canvas canvas, int[] lrcPos) {
        int result = 0;
        int widthCanvas = getRight() - getLeft();
        int heightCanvas = getBottom() - getTop();
        int left = getLeft() + widthCanvas / 6;
        int right = getRight() - widthCanvas / 6;
        int top = getTop() + heightCanvas / 4;
        // Integer division runs first: 1440/4 = 360, times 3 gives 1080.
        int bottom = getTop() + heightCanvas / 4 * 3;

        Paint mPaint = new Paint();
        mPaint.setColor(Color.RED);
        mPaint.setStrokeWidth(2);
        mPaint.setTextSize(50.f);
        int startX = left;
        int startY = top;
        int stopX = right;
        int stopY = bottom;
        if (startX <= lrcPos[0] && startY <= lrcPos[1] && stopX >= lrcPos[2] && stopY >= lrcPos[3]) {
            result = 1;
        }

        return result;
    }

}
