/*
 * Caches the application context and the default display's pixel size in static fields at startup,
 * so any class can show a toast or read the screen size without its own context.
 */
package com.gardanex.comparephotos;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * 
 * 类名称：MyApplication
 * 
 */
public class MyApplication extends Application {

	public static Context mContext;
	/**
	 * Read once in onCreate, so these keep the size for the orientation at launch.
	 */
	public static int screenWidth;
	public static int screenHeight;


	@Override
	public void onCreate() {
		super.onCreate();

		mContext = getApplicationContext();
		WindowManager windowMg = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		windowMg.getDefaultDisplay().getMetrics(dm);
		MyApplication.screenWidth = dm.widthPixels;
		MyApplication.screenHeight = dm.heightPixels;
		
	}

	
	
	/**
	 * Relies on onCreate having set mContext.
	 */
	public static void displayStr(String str) {
		Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
	}
}
