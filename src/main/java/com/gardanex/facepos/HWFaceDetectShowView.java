/*
 * Shows a camera preview on this view and draws a face box on a second, transparent overlay view,
 * which must be supplied through setSurfaceView. onStartPreview (or onInitSDK) sets the frame size
 * and camera, and initCamera opens and configures that camera. surfaceChanged then calls
 * RestartCamera, which sets the display orientation and starts the preview with this view as the
 * frame callback. onPreviewFrame runs face detection on every fifth frame, after rotating the NV21
 * frame to match mRotation. While bStartRec is set, it steps through the pose codes in iPoseOrder
 * and reports to IResultCallback with code 2 for a prompt, 0 for a correct pose or final success,
 * and 1 for failure. The frame size, the display counters and the pose order are static, so all
 * instances share them.
 */
package com.gardanex.facepos;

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
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gardanex.faceRec.FaceCoreHelper;
import com.gardanex.facepose.FacePos;
import com.gardanex.facepose.HWFacePoseLib;
import com.gardanex.facepose.OUserInfo;
import com.gardanex.facepose.UtilFunc;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 人脸跟踪 SurfaceView控件
 */
public class HWFaceDetectShowView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback  {

	private final String TAG = "HWFaceDetectShowView";
	/** 图像大小 宽*/ 
	private static int PIXEL_WIDTH = 640;
	/** 图像大小 高*/ 
	private static int PIXEL_HEIGHT = 480;

	/**
	 * Counts overlay frames while mbRegisterDetect is set; a matched pose is only counted as done
	 * once this exceeds 15.
	 */
	private static int nShowOrder = 0;
	/**
	 * Counts detection frames with no face or a wrong pose; more than FALSENUM_TOTAL (10) ends the
	 * attempt with result code 1.
	 */
	private static int nFalseCount = 0;
	/**
	 * Set when the expected pose matched; cleared, together with the counters, when the step is
	 * counted.
	 */
	private static boolean nShowState = false;

	/**
	 * Pose code for each step, indexed by nLiveSuccessFrmCount: 1 front, 2 left, 3 right, 4 up, 5
	 * eyes closed, 6 mouth open, per the Get*Order mappings; TEMPLATE_SIZE must not exceed its
	 * length.
	 */
	private static int[] iPoseOrder = new int[] { 0 };

	/**
	 * 0 opens camera id 0; any other value opens camera id 1.
	 */
	private int cameraStyle;//前置或后置摄像头的标志

	/**
	 * onStartPreview calls onInitSDK first when this is false; onStopDetect and onReleaseSDK clear
	 * it.
	 */
	private boolean mbInited = false;//TRUE,初始化ok；FALSE,未初始化

	/**
	 * Decides whether initCamera opens and configures a camera and whether RestartCamera stops the
	 * preview first.
	 */
	private boolean bPreviewing = false;//TRUE,预览中；FALSE,未预览

	/** 图像是否是屏幕镜像 */
	private boolean bSreenMirror = true;

	boolean success = true; // 判断快照拍照是否成功
	/**
	 * Holder of this view itself; the camera preview is drawn here, while face boxes go to
	 * mface_surfaceHolder.
	 */
	private SurfaceHolder mSurfaceHolder;//相机预览父界面
	private SurfaceView face_surfaceView;//画检测框的父界面
	private SurfaceHolder mface_surfaceHolder;
	private Camera mCamera = null;

	/**
	 * Display orientation in degrees (0, 90, 180 or 270) from setCameraPreviewOrientation; it
	 * selects the frame rotation before detection and the box scaling.
	 */
	private int mRotation = 0;//旋转角度

	/**
	 * Rebuilt on every configuring initCamera call, with width and height swapped for 90/270
	 * rotations.
	 */
	private OUserInfo showUserInfo = null;//用户信息（用户头像）

	private Context mContext;//界面实例
	private IResultCallback mResultCallback = null;//结果回调


	/** 预览帧计数 */
	private int numfarme = 0;
	/**
	 * Face count used to size the position arrays: 12 ints per face for jFacepos and 228 for
	 * pFacePos.
	 */
	private int intFaceNum = 1;
	/**
	 * While false, frames only get the tracking box and the liveness steps are not run.
	 */
	public boolean bStartRec = false;
	/** 执行实时人脸跟踪标志位*/
	public boolean isNeedDet = true;

	/** 执行实时活体验证标志位*/
	private boolean mbRegisterDetect = false;
	/** 执行活体验证成功的总帧数*/
	private int nLiveSuccessFrmCount = 0;
	/** 执行活体验证成功的总帧数(参看开始活体记录)*/
	private int TEMPLATE_SIZE = 1;
	/** 允许的失败次数上限*/
	private int FALSENUM_TOTAL = 10;
	/** 活体检测的姿态次数*/
	private int POSECOUNT = 6;

	/** 保存图片的文件名*/
	private String name;

	/**
	 * Call before onStartPreview, because getSurfaceHolder reads this view's holder.
	 */
	public void setSurfaceView(SurfaceView surfaceview) {
		face_surfaceView = surfaceview;
	}

	/**
	 * 构造函数
	 */
	public HWFaceDetectShowView(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * 构造函数
	 */
	public HWFaceDetectShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}


	 /**
     * 得到姿态顺序
     */
	private void GetRroOrder(int RroOrder, HWFacePoseLib.eRrofileRule[] RroRule) {
		// Only codes 1-4 set a rule; any other code leaves RroRule[0] null, so onPreviewFrame
		// skips judging for that frame.
		if (RroRule == null) {
		} 
		else {
			RroRule[0] = null;
			switch (RroOrder) {
			case 1:
				RroRule[0] = HWFacePoseLib.eRrofileRule.Rrofile_Front;
				break;
			case 2:
				RroRule[0] = HWFacePoseLib.eRrofileRule.Rrofile_Left;
				break;
			case 3:
				RroRule[0] = HWFacePoseLib.eRrofileRule.Rrofile_Right;
				break;
			case 4:
				RroRule[0] = HWFacePoseLib.eRrofileRule.Rrofile_Up;
				break;
			default:
				break;
			}
		}
	}


	/**
	 * 得到眨眼顺序
	 */
	private void GetEyeOrder(int EyeOrder, HWFacePoseLib.eEyeStatusRule[] EyeRule) {
		// Code 5 gives EyeStatus_Close and any other code gives EyeStatus_Open; onPreviewFrame
		// only calls this with 5.
		if (EyeRule == null) {
		} else {
			EyeRule[0] = null;
			switch (EyeOrder) {
			case 5:
				EyeRule[0] = HWFacePoseLib.eEyeStatusRule.EyeStatus_Close;
				break;
			default:
				EyeRule[0] = HWFacePoseLib.eEyeStatusRule.EyeStatus_Open;
				break;
			}
		}
	}

	/**
	 * 得到张嘴顺序
	 */
	private void GetMouthOrder(int MouthOrder, HWFacePoseLib.eMouthStatusRule[] MouthRule) {
		// Code 6 gives MouthStatus_Open and any other code gives MouthStatus_Close; onPreviewFrame
		// only calls this with 6.
		if (MouthRule == null) {
		} else {
			MouthRule[0] = null;
			switch (MouthOrder) {
			case 6:
				MouthRule[0] = HWFacePoseLib.eMouthStatusRule.MouthStatus_Open;
				break;
			default:
				MouthRule[0] = HWFacePoseLib.eMouthStatusRule.MouthStatus_Close;
				break;
			}
		}
	}


	/**
	 * 初始化SDK算法
	 * 
	 * @param nImgWidth
	 *            视频流宽
	 * @param nImgHeihgt
	 *            视频流高
	 * @param nOpenedCamera
	 *            前置或后置摄像头的标志
	 */
	public void onInitSDK(int nImgWidth, int nImgHeihgt, int nOpenedCamera, Context mContext,String name) {
		this.name = name;
		// Written to the static fields, so the sizes apply to all instances from here on.
		PIXEL_WIDTH = nImgWidth;
		PIXEL_HEIGHT = nImgHeihgt;
		cameraStyle = nOpenedCamera;

		Log.i(TAG,"start--InitFaceEngine");
		// The engine return value is only logged; initialisation is marked done whatever it
		// returns.
		int nTempRst = HWFacePoseLib.InitFaceEngine();
		Log.i(TAG,"end--InitFaceEngine return:"+Integer.toString(nTempRst));

		// The first step is the front pose (code 1), which also makes onPreviewFrame save a
		// snapshot under this name.
		iPoseOrder[0] = 1;//正脸
		mbInited = true;
	}

	/**
	 * 下次开始活体验证前调用的函数
	 * 
	 * @param nImgWidth
	 *            视频流宽
	 * @param nImgHeihgt
	 *            视频流高
	 * @param nOpenedCamera
	 *            前置或后置摄像头的标志
	 */
	public void onReInitSDK(int nImgWidth, int nImgHeihgt, int nOpenedCamera, Context mContext, String name) {
		// The size and camera arguments are ignored here, so the previous frame size and
		// cameraStyle stay in effect.
		this.name = name;
		mbInited = true;
	}

	/**
	 * SDK算法暂停
	 */
	public void onStopDetect() {
		// Resets the liveness state so the next run starts again at step 0 through the first-entry
		// branch of onPreviewFrame; the camera keeps running.
		bStartRec = false;
		nShowState = false;
		nShowOrder = 0;
		nFalseCount = 0;
		numfarme = 0;
		mbRegisterDetect = false;//执行实时人脸跟踪标志位
		nLiveSuccessFrmCount = 0;//执行活体验证成功的总帧数
		mbInited = false;
	}

	/**
	 * 释放SDK算法
	 */
	public void onReleaseSDK() {
		// Releases the camera and drops the frame buffer; onStartPreview must run again before
		// frames arrive.
		resetCamera();
		if (showUserInfo != null) showUserInfo.pbImageArray = null;
		mbInited = false;
	}

	/**
	 * 停止预览
	 */
	private void resetCamera() {
		// The camera is released whether or not its preview started.
		if (null != mCamera) {
			// The holder callback is removed first, so a later surfaceChanged cannot reopen the
			// camera through RestartCamera.
			mSurfaceHolder.removeCallback(this);
			// The preview callback is cleared before stopping, so onPreviewFrame is not called on
			// a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			bPreviewing = false;
		}
	}

	/**
	 * 开始预览
	 * 
	 * @param nOpenedCamera
	 *            前置或后置摄像头的标志
	 */
	public void onStartPreview(Context mContext, int nOpenedCamera,String name) {

		if (!mbInited) {
			// The current static size is passed, so a first call uses 640x480 unless a size was
			// set earlier.
			onInitSDK(PIXEL_WIDTH, PIXEL_HEIGHT, nOpenedCamera, mContext,name);
		}

		try {
			// An IOException from setting the preview display is only printed, and the view is
			// left with whatever camera state was reached.
			initCamera();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	 /**
     * 获取SurfaceHolder类的引用，并注册回调
     */
    private void getSurfaceHolder() {
 	   // Each call registers this view as a holder callback again.
 	   mSurfaceHolder = this.getHolder();
 	   mSurfaceHolder.addCallback(this);
 	   mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
 	   //画检测框的父界面
 	   mface_surfaceHolder = face_surfaceView.getHolder();
 	   // Placing the overlay on top with a translucent format lets the preview show through around
 	   // the drawn box.
 	   face_surfaceView.setZOrderOnTop(true);
 	   mface_surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
    }
	
	/**
	 * 初始化相机
	 * @throws IOException 
	 */
	  private void initCamera() throws IOException
      {
          getSurfaceHolder();
          mface_surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
          
			Log.i(TAG,"start-initCamera return:"+Boolean.toString(bPreviewing));
		
         // A camera is opened and configured only when no preview is running.
         if (bPreviewing == false) {
				//打开指定摄像头
				mCamera = Camera.open(cameraStyle == 0 ? 0 : 1);
         }
         
		 if (mCamera != null && bPreviewing == false) {
	    	// 设置相机参数  
			Camera.Parameters parameter = mCamera.getParameters();  
			parameter.getSupportedPreviewSizes();
			// 设置拍照图片格式为JPEG
			parameter.setPictureFormat(ImageFormat.JPEG);
			// 设置图片与预览尺寸
			if (PIXEL_WIDTH > 0 && PIXEL_HEIGHT > 0) {
                // The preview size must equal the frame size, because onPreviewFrame reads each
                // frame as PIXEL_WIDTH x PIXEL_HEIGHT NV21 data.
                parameter.setPictureSize(PIXEL_WIDTH, PIXEL_HEIGHT);
                parameter.setPreviewSize(PIXEL_WIDTH, PIXEL_HEIGHT);
			}
			// 设置预览时的帧率
			parameter.setPreviewFrameRate(16);
			// 设置照片质量
			parameter.setJpegQuality(97);
			// 获取相机的所有支持的防闪烁模式
			List<String> list = parameter.getSupportedAntibanding();
            // 50 Hz antibanding is set only when the camera lists it; otherwise the camera default
            // stays.
            if(list != null){
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).equals(Camera.Parameters.ANTIBANDING_50HZ)) {
                        parameter.setAntibanding(Camera.Parameters.ANTIBANDING_50HZ);
                    }
                }
            }
			// 系统支持白平衡
			List<String> list1 = parameter.getSupportedWhiteBalance();
			if (list1 != null && list1.size() > 0) {
				for (int i = 0; i < list1.size(); i++) {
					if (list1.get(i).equals(Camera.Parameters.WHITE_BALANCE_AUTO)) {
						parameter.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
					}
				}
			}
			// All settings are applied in one call before the preview display is attached.
			mCamera.setParameters(parameter);
			mCamera.setPreviewDisplay(mSurfaceHolder);

			showUserInfo = new OUserInfo();
			// With a 90 or 270 degree rotation the frame is upright only after a swap, so 640x480
			// is stored as width 480 and height 640.
			switch (mRotation) {
			case 0:
			case 180:
				showUserInfo.nHeight = PIXEL_HEIGHT;
				showUserInfo.nWidth  = PIXEL_WIDTH;
				break;
			default:
				showUserInfo.nHeight = PIXEL_WIDTH;
				showUserInfo.nWidth  = PIXEL_HEIGHT;
				break;
			}
				Log.i(TAG,"start--showUserInfo.pbImageArray");
				// Two bytes per pixel for each template, for example 640*480*2*1 = 614400 bytes.
				showUserInfo.pbImageArray = new byte[PIXEL_WIDTH * PIXEL_HEIGHT * 2 * TEMPLATE_SIZE];
				Log.i(TAG,"end--showUserInfo.pbImageArray");

			showUserInfo.pFacePos = new int[192];
		}
	}

	/**
	 * 拍照
	 * 
	 * @param path
	 *            图片保存路径
	 * @param fileName
	 *            图片名称
	 */
	public boolean takePicture(final String path, final String fileName) {
		// The value is returned right away; the JPEG is written later in jpegCallback, after this
		// method has returned.
		success = true;
		Camera.ShutterCallback shutter = new Camera.ShutterCallback() {
			@Override
			public void onShutter() {
			}
		};

		Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				try {
					// The file name is appended to path as is, so path must end with a separator.
					new File(path).mkdirs();
					FileOutputStream out = new FileOutputStream(path + fileName);
					out.write(data);
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};

		if (mCamera != null) {
			mCamera.takePicture(shutter, null, null, jpegCallback);
		}
		return success;
	}

	/**
	 * 保存图片
	 * 
	 * @param rawYuv
	 *            图片数据
	 * @param path
	 *            图片保存路径
	 * @param fileName
	 *            图片名称
	 */
	private void savePicture(byte[] rawYuv, String path, String fileName) {
		// rawYuv must be an NV21 preview frame, and mCamera must be open, because the preview size
		// is read from it.
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		int iWidth = size.width;
		int iHeigth = size.height;
		YuvImage yuvI = new YuvImage(rawYuv, ImageFormat.NV21, iWidth, iHeigth,
				null);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 将rawImage转换成bitmap
		Rect rect = new Rect(0, 0, iWidth, iHeigth);
		// Compresses the frame to JPEG at quality 80, decodes it to a Bitmap so it can be rotated,
		// then writes it again at quality 100.
		yuvI.compressToJpeg(rect, 80, baos);
		byte[] jdata = baos.toByteArray();
		Bitmap bmp = null;
		File file = null;
		BufferedOutputStream outStream = null;
		try {
			bmp = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);
			Configuration cf = getResources().getConfiguration();
			// In portrait the bitmap is turned 270 degrees, so a 640x480 frame is saved as
			// 480x640.
			if (cf.orientation == Configuration.ORIENTATION_PORTRAIT) {// 竖屏
				Matrix matrix = new Matrix(); // 这里旋转操作直接调用Matrix的方法进行旋转操作
				matrix.reset();
				matrix.postRotate(270);// 旋转角度
				Bitmap bmp2 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
						bmp.getHeight(), matrix, true);// 创建旋转后的图片
				bmp = bmp2; // 把旋转后的图片赋值
			}
			file = new File(path + fileName);
			outStream = new BufferedOutputStream(new FileOutputStream(file));
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			outStream.flush();
			outStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the display rotation from the screen rotation and the camera mounting angle, and
	 * records the mirror flag used for box and left/right handling.
	 */
	private void setCameraPreviewOrientation(Activity activity, int cameraId, Camera mCamera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		int degree = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degree = 0;
			bSreenMirror = true;
			break;
		case Surface.ROTATION_90:
			degree = 90;
			bSreenMirror = false;
			break;
		case Surface.ROTATION_180:
			degree = 180;
			bSreenMirror = false;
			break;
		case Surface.ROTATION_270:
			degree = 270;
			bSreenMirror = true;
			break;
		}
		int result;
		// Front camera with mounting angle 270 at ROTATION_0: (270+0)%360 = 270, then
		// (360-270)%360 = 90. Back camera with angle 90 at ROTATION_0: (90-0+360)%360 = 90.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degree) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degree + 360) % 360;
		}
		mCamera.setDisplayOrientation(result);
		// onPreviewFrame and canvasDrawLine read this value to rotate frames and scale the box.
		mRotation = result;
	}

	public void RestartCamera() {
		// While previewing, the preview is stopped, then set up and started again.
		if (bPreviewing && mCamera != null) {
			mCamera.stopPreview();
			bPreviewing = false;
			RestartCamera();
		} 
		else{  //打开摄像机进行预览  
            // With no camera, initCamera opens one before orientation and callback are set;
            // mContext must be an Activity because of the cast.
            if (mCamera == null) {  
                try {
					initCamera();
				} catch (IOException e) {
					e.printStackTrace();
				}  
                setCameraPreviewOrientation((Activity) mContext, cameraStyle, mCamera);
                mCamera.setPreviewCallback(this);
                mCamera.startPreview();  
                bPreviewing = true;  
            } else {   
                // 拿出 Camera 参数对象  
                Camera.Parameters params = mCamera.getParameters();  
                
                // The sizes are applied again so they follow any change to PIXEL_WIDTH and
                // PIXEL_HEIGHT since the camera was opened.
                if(PIXEL_WIDTH != 0 && PIXEL_HEIGHT != 0){
                    params.setPreviewSize( PIXEL_WIDTH,  PIXEL_HEIGHT);  
                    params.setPictureSize( PIXEL_WIDTH,  PIXEL_HEIGHT);  
                }  

                // 应用相机参数  
                mCamera.setParameters( params );  
                Log.i(TAG, "surfaceChanged");
                try {
					setCameraPreviewOrientation((Activity) mContext, cameraStyle,mCamera);
	                mCamera.setPreviewDisplay( mSurfaceHolder );
    			    } catch (IOException e) {
    					e.printStackTrace();
    				}  
                mCamera.setPreviewCallback(this); 
                // 让相机开始预览  
                mCamera.startPreview();  
                bPreviewing = true;
            }  
        }
	}

	/**
	 * Every size or format change of the preview surface restarts the preview.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		RestartCamera();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			// 把相机预览帧的回调函数置为空，从而使onPreviewFrame函数不再被调用
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
		}
		mCamera = null;
		bPreviewing = false;
		// The mirror flag goes back to true until setCameraPreviewOrientation runs again.
		bSreenMirror = true;
	}

	/**
	 * 设置结果回调函数
	 */
    public void onResultCallback(IResultCallback callback) {
        // The callback gets (0, step count, text) for a correct pose or success, (1, miss count,
        // text) for failure and (2, pose code, text) for a pose prompt.
        mResultCallback = callback;
    }
 
	/**
	 * If the overlay canvas cannot be locked, the whole frame is skipped: no detection and no
	 * counter changes.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		
		 Canvas canvas = mface_surfaceHolder.lockCanvas(null);
		 if(canvas!=null)
	     {
			/** 人脸跟踪 */
			numfarme++;
			// Detection runs on every fifth frame; at the requested 16 fps that is about three
			// detections per second.
			if (numfarme % 5 == 0) {
				int[] nFaceNum = new int[1];
				intFaceNum = 1;
				int[] jFacepos = new int[intFaceNum * 12];//FacePosition
				int nImgWidth;
				int nImgHeight;
				byte[] jImgData = new byte[data.length];
				int[] pFacePos = new int[intFaceNum * 228];
				// Rotates the frame upright for detection; for 90 and 270 the sizes swap, so a
				// 640x480 frame is judged as 480x640.
				switch (mRotation) {
				case 0:
					nImgWidth = PIXEL_WIDTH;
					nImgHeight = PIXEL_HEIGHT;
					System.arraycopy(data, 0, jImgData, 0, data.length);
					break;
				case 90:
					nImgWidth = PIXEL_HEIGHT;
					nImgHeight = PIXEL_WIDTH;
					UtilFunc.rotateYuvData(jImgData, data, PIXEL_WIDTH,
							PIXEL_HEIGHT, 1);
					break;
				case 180:
					nImgWidth = PIXEL_WIDTH;
					nImgHeight = PIXEL_HEIGHT;
					UtilFunc.rotateYuvData(jImgData, data, PIXEL_WIDTH,
							PIXEL_HEIGHT, 2);
					break;
				case 270:
					nImgWidth = PIXEL_HEIGHT;
					nImgHeight = PIXEL_WIDTH;
					UtilFunc.rotateYuvData(jImgData, data, PIXEL_WIDTH,
							PIXEL_HEIGHT, 0);
					break;
				default:
					nImgWidth = PIXEL_WIDTH;
					nImgHeight = PIXEL_HEIGHT;
					break;
				}
				// nDetectResult为1时,表示有检测到人脸
				int nDetectResult = HWFacePoseLib.FaceDetection(jImgData, nImgWidth,
						nImgHeight, jFacepos);
				// nFaceNum is set from the FaceDetection result and is then passed on to
				// HwDetectMultiFaceAndEyeEx.
				if (nDetectResult == 1) {
					nFaceNum[0] = 1;
				}

				// Outside a liveness run, or with no face, the overlay is cleared, the box is
				// drawn if a face was found, and the frame ends; nShowOrder does not advance on
				// this path.
				if (!bStartRec || nFaceNum[0] <= 0) {
					if(canvas != null)
					{
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					}
					if (nDetectResult == 1) {
						canvasDrawLine(canvas, jFacepos);
					}
					mface_surfaceHolder.unlockCanvasAndPost(canvas);
					return;
				}


				/** 1结束人脸跟踪 */

				/** 人脸重检测 && 实时活体验证 */
				int iResult = FaceCoreHelper.HwDetectMultiFaceAndEyeEx(jImgData, nImgWidth,
						nImgHeight, pFacePos, nFaceNum);

				// The value in iResult is used again below: the mouth step runs its check only
				// when this detection result is 0.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

				// First entry of a run: the first face found sends the step 0 prompt, saves a
				// snapshot for the front pose and arms mbRegisterDetect; until then each empty
				// frame counts as a miss.
				if (nLiveSuccessFrmCount == 0 && !mbRegisterDetect) {//the first time in,nLiveSuccessFrmCount == 0

					if (nDetectResult == 1 && nFaceNum[0] > 0) {
						if (mResultCallback != null) {
							mResultCallback.resultCallback(2, iPoseOrder[nLiveSuccessFrmCount], "姿态提示");
							if(iPoseOrder[nLiveSuccessFrmCount] == 1){
								savePicture(data, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "zizhutong" + File.separator, name);
							}
						}
						mbRegisterDetect = true;
						nFalseCount = 0;
					} 
					else {
						nFalseCount++;
						if (nFalseCount > FALSENUM_TOTAL) {
							mResultCallback.resultCallback(1, nFalseCount, "活体识别失败");
							mface_surfaceHolder.unlockCanvasAndPost(canvas);
							bStartRec = false;
							return;
						}

					}// nLiveSuccessFrmCount == 0; nFalseCount++;
				}
				else {
					// Only acts while steps remain and registration is armed; once
					// nLiveSuccessFrmCount reaches TEMPLATE_SIZE no further judging happens.
					if (!(nLiveSuccessFrmCount < TEMPLATE_SIZE && mbRegisterDetect)) {
					
					} 
					else {
						// The eye coordinates are read before canvasDrawLine, which may rewrite
						// jFacepos in place when the screen is mirrored.
						FacePos facePos = HWFacePoseLib.GetFacePos(jFacepos, 0);
						canvasDrawLine(canvas, jFacepos);
						if (nDetectResult == 1 && nFaceNum[0] > 0) {
							HWFacePoseLib.eRrofileRule[] eTempRroRule = new HWFacePoseLib.eRrofileRule[1];
							HWFacePoseLib.eEyeStatusRule[] eTempEyeRule = new HWFacePoseLib.eEyeStatusRule[1];
							HWFacePoseLib.eMouthStatusRule[] eTempMouthRule = new HWFacePoseLib.eMouthStatusRule[1];
							// The pose code picks the eye, mouth or profile rule; only that rule's
							// array is filled.
							if (iPoseOrder[nLiveSuccessFrmCount] == 5) {
								GetEyeOrder(iPoseOrder[nLiveSuccessFrmCount],eTempEyeRule);
							} 
							else if (iPoseOrder[nLiveSuccessFrmCount] == 6) {
								GetMouthOrder(iPoseOrder[nLiveSuccessFrmCount],eTempMouthRule);
							} 
							else {
								GetRroOrder(iPoseOrder[nLiveSuccessFrmCount],eTempRroRule);
							}
							// The prompt for step 0 was already sent on first entry, so only later
							// steps are prompted here.
							if (nLiveSuccessFrmCount > 0 && mResultCallback != null) {
								mResultCallback.resultCallback(2, iPoseOrder[nLiveSuccessFrmCount],"姿态提示");
								if(iPoseOrder[nLiveSuccessFrmCount] == 1){
									savePicture(data, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "zizhutong" + File.separator, name);
								}
							}
							// Judging runs only when a rule was set; a code with no rule leaves
							// the frame uncounted.
							if (eTempRroRule[0] != null || eTempEyeRule[0] != null || eTempMouthRule[0] != null) {
								HWFacePoseLib.eRrofileRule[] pnRst = new HWFacePoseLib.eRrofileRule[1];
								HWFacePoseLib.eEyeStatusRule[] pnEyeRst = new HWFacePoseLib.eEyeStatusRule[1];
								HWFacePoseLib.eMouthStatusRule[] pnMouthRst = new HWFacePoseLib.eMouthStatusRule[1];
								// Results start as None, so a judge that leaves them unchanged
								// counts as a miss.
								pnRst[0] = HWFacePoseLib.eRrofileRule.Rrofile_None;
								pnEyeRst[0] = HWFacePoseLib.eEyeStatusRule.EyeStatus_None;
								pnMouthRst[0] = HWFacePoseLib.eMouthStatusRule.MouthStatus_None;
								if (iPoseOrder[nLiveSuccessFrmCount] == 5) {
									iResult = HWFacePoseLib.JudgeEyeStatus(jImgData, nImgWidth, nImgHeight, facePos.leftx,
											facePos.lefty,facePos.rightx,facePos.righty, pnEyeRst);
								} 
								else if (iPoseOrder[nLiveSuccessFrmCount] == 6 && iResult == 0) {
									// Mouth-open is taken as found only when this check returns 1;
									// any other value clears the mouth result.
									iResult = FaceCoreHelper.HwVerifyFaceInstruction(jImgData,nImgWidth, nImgHeight,pFacePos,5);
									if (iResult == 1) {
										pnMouthRst[0] = HWFacePoseLib.eMouthStatusRule.MouthStatus_Open;
										iResult = 1;
									} 
									else {
										pnMouthRst[0] = HWFacePoseLib.eMouthStatusRule.MouthStatus_None;
										iResult = 0;
									}
								} 
								else {
									iResult = HWFacePoseLib.JudgeFacePose(jImgData,nImgWidth, nImgHeight, facePos.leftx,
											facePos.lefty,facePos.rightx,facePos.righty,1, pnRst);
								}
								// A miss when every result is None or the judge did not return 1.
								if ((pnRst[0] == HWFacePoseLib.eRrofileRule.Rrofile_None && pnEyeRst[0] == HWFacePoseLib.eEyeStatusRule.EyeStatus_None && pnMouthRst[0] == HWFacePoseLib.eMouthStatusRule.MouthStatus_None) || (iResult != 1)) 
								{
									nFalseCount++;
								} 
								else {
									// On a mirrored screen, left and right results are swapped
									// before they are compared with the expected rule.
									if (bSreenMirror) {
										if (pnRst[0] == HWFacePoseLib.eRrofileRule.Rrofile_Right) {
											pnRst[0] = HWFacePoseLib.eRrofileRule.Rrofile_Left;
										} else if (pnRst[0] == HWFacePoseLib.eRrofileRule.Rrofile_Left) {
											pnRst[0] = HWFacePoseLib.eRrofileRule.Rrofile_Right;
										}
									}
									if (iPoseOrder[nLiveSuccessFrmCount] == 5) {
										if (pnEyeRst[0] == eTempEyeRule[0]) {
											// A match only sets nShowState; the step is counted
											// later, in the nShowState block, once nShowOrder has
											// passed 15.
											nShowState = true;
										} else {
											nFalseCount++;
										}
									} else if (iPoseOrder[nLiveSuccessFrmCount] == 6) {
										if (pnMouthRst[0] == eTempMouthRule[0]) {
											nShowState = true;
										} else {
											nFalseCount++;
										}
									} else {
										if (pnRst[0] == eTempRroRule[0]) {
											nShowState = true;
										} else {
											nFalseCount++;
										}
									}

									// The canvas is posted before returning, because the post at
									// the end of the method is skipped on this path.
									if (nFalseCount > FALSENUM_TOTAL) {
										mface_surfaceHolder.unlockCanvasAndPost(canvas);
										mResultCallback.resultCallback(1, nFalseCount, "活体识别失败");
										bStartRec = false;
										mbRegisterDetect = false;//mbRegisterDetect is false
										return;
									}
								}

								// Covers misses counted by the none/failed branch above, which
								// does not reach the check inside that branch.
								if (nFalseCount > FALSENUM_TOTAL) {
									mface_surfaceHolder.unlockCanvasAndPost(canvas);
									mResultCallback.resultCallback(1, nFalseCount, "活体识别失败");
									bStartRec = false;
									mbRegisterDetect = false;//mbRegisterDetect is false
									return;
								}
							}
						}// if (nDetectResult == 1 && nFaceNum[0] > 0)
					}// else
				}// else
			}// if (numfarme % 5 == 0)

			// nShowOrder is not reset when a match happens, so if more than 15 frames have already
			// passed since arming, the step completes in the same frame.
			if (nShowState) {
				if (nShowOrder > 15) {
					nShowState = false;
					nShowOrder = 0;
					nFalseCount = 0;
					// With TEMPLATE_SIZE 1, the first counted step gives 1 >= 1 and reports
					// success with code 0.
					nLiveSuccessFrmCount++;
					if (mResultCallback != null) {
						if(nLiveSuccessFrmCount >= TEMPLATE_SIZE)
						{
							mResultCallback.resultCallback(0, nLiveSuccessFrmCount, "活体验证成功");
						}
						else
						{
							mResultCallback.resultCallback(0, nLiveSuccessFrmCount, "姿态正确");
						}
					}
				}
			}
		
			// This counts every locked frame, not only detection frames, once registration is
			// armed.
			if(mbRegisterDetect)
			{
				nShowOrder++;
			}	
			
			if(canvas != null)
			{
				mface_surfaceHolder.unlockCanvasAndPost(canvas);
			}
	     }    
	}

	
	void canvasDrawLine(Canvas canvas, int[] jFacepos){
		// Any exception while reading positions or drawing is ignored, so frame processing goes on
		// without a box.
		try{
			// Entries 1, 5 and 7 of each 12-int face block become PIXEL_HEIGHT minus their value,
			// for example 100 becomes 380 at height 480; this changes the caller's array.
			if (bSreenMirror) {
	             if (bSreenMirror) 
		         {
		            for (int f = 0; f < intFaceNum; f++) 
		            {
		                jFacepos[f * 12 + 1] = PIXEL_HEIGHT -jFacepos[f * 12 + 1];
		                jFacepos[f * 12 + 5] = PIXEL_HEIGHT -jFacepos[f * 12 + 5];
		                jFacepos[f * 12 + 7] = PIXEL_HEIGHT -jFacepos[f * 12 + 7];
		           }
		        }
		        else 
		        {
		              for (int f = 0; f < intFaceNum; f++) 
		              {
		                 jFacepos[f * 12 + 1] = PIXEL_WIDTH  - jFacepos[f * 12 + 1];
		                 jFacepos[f * 12 + 5] = PIXEL_WIDTH  - jFacepos[f * 12 + 5];
		                 jFacepos[f * 12 + 7] = PIXEL_WIDTH  - jFacepos[f * 12 + 7];
		              }
	             }
	         }
			
	    	// 画框
			FacePos FacePosition = HWFacePoseLib.GetFacePos(jFacepos, 0);
			// dw holds the surface height and dh its width; each is divided by the matching frame
			// side to give a scale factor.
			int dw = mface_surfaceHolder.getSurfaceFrame().height();
			int dh = mface_surfaceHolder.getSurfaceFrame().width();
	
			float imgheight = dw / (float) PIXEL_HEIGHT;
			float imgWidth = dh / (float) PIXEL_WIDTH;
			// For 90/270 the frame sides swap; for example a 1080-wide surface over a 480-wide
			// rotated frame gives a horizontal scale of 2.25.
			switch (mRotation) {
			case 0:
			case 180:
				imgheight = dw / (float) PIXEL_HEIGHT;
				imgWidth = dh / (float) PIXEL_WIDTH;
				break;
			default:
				imgheight = dw / (float) PIXEL_WIDTH;
				imgWidth = dh / (float) PIXEL_HEIGHT;
				break;
			}
	
			{
				// The box edges come from the face centre (nCol, nRow) and half of its size, in
				// frame pixels.
				int left1 = FacePosition.nCol - (FacePosition.nWidth / 2);
				int top1 = FacePosition.nRow - (FacePosition.nHeight / 2);
				int right1 = FacePosition.nCol + (FacePosition.nWidth / 2);
				int bottom1 = FacePosition.nRow + (FacePosition.nHeight / 2);
				Paint mPaint = new Paint();
				mPaint.setColor(Color.GREEN);
				mPaint.setStrokeWidth(2);
				mPaint.setTextSize(50);
				
				// If any edge is exactly 0, nothing is drawn for this face.
				if (left1 == 0 || top1 == 0 || right1 == 0 || bottom1 == 0) {
					return;
				}
				
				left1 = (int) (left1 * imgWidth);
				top1 = (int) (top1 * imgheight);
				right1 = (int) (right1 * imgWidth);
				bottom1 = (int) (bottom1 * imgheight);
				// Draws only the corners: two 30-pixel strokes at each of the four corners, in
				// screen pixels after scaling.
				canvas.drawLine(left1, top1, left1 + 30, top1, mPaint);
				canvas.drawLine(right1 - 30, top1, right1, top1, mPaint);
				canvas.drawLine(left1, top1, left1, top1 + 30, mPaint);
				canvas.drawLine(left1, bottom1 - 30, left1, bottom1, mPaint);
				canvas.drawLine(right1, bottom1, right1, bottom1 - 30, mPaint);
				canvas.drawLine(right1, top1 + 30, right1, top1, mPaint);
				canvas.drawLine(right1, bottom1, right1 - 30, bottom1, mPaint);
				canvas.drawLine(left1 + 30, bottom1, left1, bottom1, mPaint);
			}
		
		} 
		catch (Exception e) {

		}
	}
}
