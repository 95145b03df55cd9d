/*
 * Compares the locally captured photo with the stored template image. Each image is loaded,
 * converted to grayscale, and run through FaceCoreHelper face detection and feature extraction
 * using HWFaceClient.pHandle, and the two feature buffers are then scored against each other. A
 * score above 0.7 opens the success screen and any other score opens the failure screen; both
 * receive the attendance record, address, percentage score and both image names. If extraction
 * fails, control returns to the login screen.
 */
package com.gardanex.livingdetect.presenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.gardanex.faceRec.FaceCoreHelper;
import com.gardanex.faceRec.HWFaceClient;
import com.gardanex.faceRec.HWFaceLib;
import com.gardanex.livingdetect.view.LivingActivity;
import com.gardanex.livingdetect.view.ResultNoActivity;
import com.gardanex.livingdetect.view.ResultYesActivity;
import com.gardanex.livingdetect.view.inter.ILivingActivity;
import com.gardanex.utils.StringUtil;

import zz.cn.appimb.LoginActivity;
import zz.cn.appimb.entity.Attendance;
import zz.cn.appimb.entity.EntityUtils;
import zz.cn.appimb.utils.SP;

/**
 * 对比提交部分
 */
public class LivingPresenter {

	private SP sp = null;
	String name, netName;//拍照保存的图片名称, 后台模板照片本地存储名称
	private ILivingActivity iLivingActivity;
	private byte[] pRefFeature1;//后台模版照片检测后的结果
	private byte[] pRefFeature2;//拍照照片检测后的结果
	public LivingPresenter(ILivingActivity iLivingActivity) {
		this.iLivingActivity = iLivingActivity;
		sp = new SP((LivingActivity)iLivingActivity);
		// For user name "abc" the captured photo is "labc.jpg" and the template is "abc.bmp".
		name = "l" + sp.getUserName("") + ".jpg";
		netName = sp.getUserName("") + ".bmp";
	}
	
	/**
	 * 初步比较方法,获取后台的图片并对其中的人脸,脸部等进行检测,存储到pRefFeature1中
	 * 检测拍照的照片并将检测结果存储在pRefFeature2中
	 */
	public void compare() {
		/*初始化结果,0成功*/
		int initResult = 0;
		if (initResult == 0) {
			// A single-element out-parameter that HwCompareFeature fills with the similarity
			// score.
			float[] frvalue = new float[1];
			//获取后台后台模版图片信息并检测
			pRefFeature1 = getBitmapFeature(netName);
			//检测本地拍照的相片
			pRefFeature2 = getBitmapFeature(name);
			
			if(pRefFeature1 != null && pRefFeature2 != null) {
				//HwCompareFeature 对比两个图片的面部特征信息,返回feature相似值
				FaceCoreHelper.HwCompareFeature(HWFaceClient.pHandle,pRefFeature1,pRefFeature2,frvalue);
				//对照片两两对比之后获取相对准确的照片的最终结果
				mStartActivity(frvalue);
			} else {
				iLivingActivity.mShowToast("提取图片特征码失败，请重试或更新模版图片。");
				// Returns to the login screen instead of showing a result.
				mStartActivity();
			}
		} else {
			iLivingActivity.mShowToast("初始化对比核心失败，请打开WIFI后重试");
			((LivingActivity)iLivingActivity).finish();
		}
		
		
	}
	public void mStartActivity(float[] frvalue) {
		// The launching intent must carry a "bundle" extra holding a serializable "attendance"; if
		// either is missing this line throws.
		Attendance attendance = (Attendance)((LivingActivity)iLivingActivity).getIntent().getBundleExtra("bundle").getSerializable("attendance");
		String address = ((LivingActivity)iLivingActivity).getIntent().getStringExtra("address");
		Intent intent = new Intent();
		// The threshold is strict, so a score of exactly 0.7 goes to the failure screen.
		if(frvalue[0] > 0.7f) {
			attendance.setNoticeResult("1");
			intent.setClass( (LivingActivity)iLivingActivity,ResultYesActivity.class);
		} else {
			attendance.setNoticeResult("0");
			attendance.setErrorMsg(EntityUtils.error_msg_1);
			intent.setClass( (LivingActivity)iLivingActivity,ResultNoActivity.class);
		}
		intent.putExtra("attendance", attendance);
		intent.putExtra("address", address);
		//向下一个页面传递的参数值
		intent.putExtra("frvalue", "" + (int) (frvalue[0] * 100));
		intent.putExtra("namenet", netName);
		intent.putExtra("namelocal", name);
		iLivingActivity.mStartActivity(intent);
	}
	
	public void mStartActivity() {
		iLivingActivity.mStartActivity(new Intent((LivingActivity)iLivingActivity,LoginActivity.class ));
	}
	
	/**
	 * ****************************************************************
	 * **********************函数名称：getBitmapFeature
	 * **********************函数说明：读取本地存储的图片，提取特征码
	 * **********************输入参数：name，图片名称
	 * **********************返回值  ：特征码，失败时返回null
	 * *****************************************************************
	 */
	private byte[] getBitmapFeature(String name) {
		// Returns null when the bitmap cannot be loaded, with no toast, or when detection fails,
		// with a toast.
		byte[] pRefFeature = null;
		int nHeight01, nWidth01;
		int[] pixels01;
		/*根据图片名称,返回压缩后的Bitmap对象*/
		Bitmap bitmap = StringUtil.getSmallBitmap((Context)iLivingActivity,name);

		if (bitmap != null) {
			nWidth01 = bitmap.getWidth();
			nHeight01 = bitmap.getHeight();
			/*灰度图数据*/
			byte[] referenceFeature = new byte[nWidth01 * nHeight01];
			pixels01 = new int[nWidth01 * nHeight01];
			/*从此位图中读取指定位置的像素，并将它们放入像素*/
			bitmap.getPixels(pixels01, 0, nWidth01, 0, 0, nWidth01, nHeight01);
			StringUtil.getGrayDataFromRgb32(pixels01, nWidth01, nHeight01, referenceFeature);
			// Starts at 1, which sizes facePos for one face; it is passed as an array so the
			// detector can write to it.
			int[] detectNum = new int[1];
			detectNum[0] = 1;
			int[] facePos = new int[detectNum[0] * HWFaceLib.HW_FACEPOS_LEN * HWFaceLib.HW_FACEINFO_LEN];
			//HwDetectMultiFaceAndEyeEx 核心结果参数检测
			int nResult = FaceCoreHelper.HwDetectMultiFaceAndEyeEx(HWFaceClient.pHandle, referenceFeature, nWidth01,nHeight01, facePos, detectNum);
			if (nResult == HWFaceLib.HW_OK) {
				int[] featureNum = new int[1];
				// The feature buffer is sized by the engine's reported feature length, so it
				// matches what HwGetFaceFeatureEx writes.
				FaceCoreHelper.HwGetFeatureSize(HWFaceClient.pHandle, featureNum);
				int featureSize = featureNum[0];
				pRefFeature = new byte[featureSize];
				FaceCoreHelper.HwGetFaceFeatureEx(HWFaceClient.pHandle, referenceFeature, nWidth01, nHeight01, facePos,
						pRefFeature);
			} else {
				iLivingActivity.mShowToast("无法识别图像信息，请稍后重试！");   	
			}
		}
		return pRefFeature;
	}
		
	
}
