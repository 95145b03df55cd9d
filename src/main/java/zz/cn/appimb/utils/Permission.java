/*
 * Checks six runtime permissions (camera, coarse and fine location, external storage write and
 * read, phone state) and either asks for the missing ones or names them as readable labels.
 * requestPermissions clears ImbApplication.isRefresh and starts the system request with request
 * code YES, or, when nothing is missing, sends a message with what NO to the given handler
 * instead. checkPermissions runs the same six checks in the same order but only builds a
 * comma-separated label string. requestPermissions needs an Activity because
 * ActivityCompat.requestPermissions takes one.
 */
package zz.cn.appimb.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.ArrayList;

import zz.cn.appimb.application.ImbApplication;

/**
 * 运行时权限的申请与检查
 */
public class Permission {

	/**
	 * Sent to the handler only when every one of the six permissions is already granted.
	 */
	public static final int NO = 11;
	/**
	 * 权限获取返回码
	 */
	public static  int YES = 10;

	/**
	 * 直接获取权限
	 * @param mContext
     * @param mHandler
     */
	public static void requestPermissions(Activity mContext,Handler mHandler) {
		/** 没有获取权限的权限列表 **/
		ArrayList<String> stringList = new ArrayList<String>();
		// Each failed check appends its permission, so the request array keeps this fixed order.
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			stringList.add(Manifest.permission.CAMERA);
		}
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			stringList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			stringList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			stringList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			stringList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			stringList.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (stringList.size() > 0) {
			// 执行到此处，表示有未获取权限的选项
			String[] stringArry = new String[stringList.size()];
			// Cleared only on the path that shows the permission prompt; the all-granted path
			// leaves it unchanged.
			ImbApplication.isRefresh = false;
			for (int i = 0; i < stringList.size(); i++) {
				stringArry[i] = stringList.get(i);
			}
			// The grant result comes back to the activity's permission callback under request code
			// YES (10), not through mHandler.
			ActivityCompat.requestPermissions(mContext, stringArry, YES);
		} else {
			// 执行到此处，表示已经获取应用需要的所有权限
			mHandler.sendMessage(mHandler.obtainMessage(NO));
		}
	}

	/**
	 * 检查
	 * @param mContext
     * @param mHandler
     * @return
     */
	public static String checkPermissions(Activity mContext, Handler mHandler) {
		/** 没有获取权限的权限列表 **/
		ArrayList<String> stringList = new ArrayList<String>();
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			stringList.add(Manifest.permission.CAMERA);
		}
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			stringList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			stringList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			stringList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			stringList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			stringList.add(Manifest.permission.READ_PHONE_STATE);
		}
		// permissions accumulates the labels; message holds the label of the current loop pass.
		String permissions = "";
		String permission = "";
		String message="";
		for (int i = 0; i < stringList.size(); i++) {
			permission = stringList.get(i);
			// Paired permissions share one label, e.g. coarse and fine location both map to 位置.
			switch (permission) {
				case Manifest.permission.CAMERA:
					message = "相机";
					break;
				case Manifest.permission.ACCESS_COARSE_LOCATION:
				case Manifest.permission.ACCESS_FINE_LOCATION:
					message="位置";
					break;
				case Manifest.permission.WRITE_EXTERNAL_STORAGE:
				case Manifest.permission.READ_EXTERNAL_STORAGE:
					message = "SD卡";
					break;
				case Manifest.permission.READ_PHONE_STATE:
					message = "手机状态";
					break;
				default:
					break;
			}
			// Appends each label only once: with camera, coarse and fine location missing, the
			// result is 相机,位置. An empty string means nothing is missing.
			if(TextUtils.isEmpty(permissions))
				permissions+=message;
			else if(!permissions.contains(message))
				permissions+=","+message;
		}
		return permissions;
	}
}
