package com.gardanex.livingdetect.view.inter;

import android.content.Intent;

/**
 * Lets other code open an activity and show a toast through the implementing view.
 */
public interface ILivingActivity {
	
	/**
	 * 打开activity
	 * @param intent
	 */
	public void mStartActivity(Intent intent) ;
	
	/**
	 * 显示吐司
	 * @param content
	 */
	public void mShowToast(String content);
	
}
