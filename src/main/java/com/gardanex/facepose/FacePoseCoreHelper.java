package com.gardanex.facepose;

/**
 * Every method here is a direct native call. The class must load before any call, because the
 * static block loads the library.
 */
public class FacePoseCoreHelper {
	static {
		// Runs once, on first use of the class. If the library is missing, that first use throws
		// instead of returning an error code.
		System.loadLibrary("HWFacePoseSDK");
	}

	/*
	 * 人脸引擎初始化
	 */
	public static native int InitFaceEngine();
	
	/*
	 * 人脸引擎反初始化
	 */
	public static native int ReleaseFaceEngine();	
	
	/*
	 * 人脸检测
	 * pbImg: 图像数据; 
	 * iWidth: 数据宽度；
	 * iHeight: 数据高度；
	 * pFacePos: 人脸信息
	 */
	public static native int FaceDetection(byte[] pbImg, int iWidth, int iHeight, int[] pFacePos);
	
	/*
	 * 多人脸检测
	 * pbImg: 图像数据; 
	 * iWidth: 数据宽度；
	 * iHeight: 数据高度；
	 * pFacePos: 人脸信息；
	 * pnFaceRet: 检测到的人脸数目
	 */	
	public static native int FaceMultiDetection(byte[] pbImg, int iWidth, int iHeight, int[] pFacePos, int[] pnFaceRet);
	
	/*
	 * 判断眼睛状态
	 * pbImg: 图像数据; 
	 * iWidth: 数据宽度；
	 * iHeight: 数据高度；
	 * iLeftx / iLefty: 左眼位置；
	 * iRightx / iRighty: 右眼位置；
	 * pnEyeState: 眼睛状态（0：张开，1：闭合）
	 */	
	public static native int JudgeEyeStatus(byte[] pbImg, int iWidth, int iHeight, int iLeftx, int iLefty, int iRightx, int iRighty, int[] pnEyeState);
	
	/*
	 * 判断人脸的姿态状态(正脸/左转/右转/抬头/低头)
	 * pbImg: 图像数据
	 * iWidth: 数据宽度；
	 * iHeight: 数据高度；
	 * iLeftx / iLefty: 左眼位置；
	 * iRightx / iRighty: 右眼位置；
	 * bStrict: 严格判断标志；
	 * pObjRet： 人脸姿态
	 */
	public static native int JudgeFacePose(byte[] pbImg, int iWidth, int iHeight, int iLeftx, int iLefty, int iRightx, int iRighty, int bStrict, int[] pObjRet);	
}
