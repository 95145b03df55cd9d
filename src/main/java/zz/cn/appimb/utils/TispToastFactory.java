package zz.cn.appimb.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import zz.cn.appimb.R;

/**
 * Toast辅助工厂，不用编写Toast.show可直接提示
 */
public class TispToastFactory {
	
	/**
	 * One shared toast and text view, made with the application context. The layout inflated
	 * first is reused for every later message.
	 */
	protected static Toast toast = null;
	private static String oldMsg;
	private static long oneTime =0;
	private static long twoTime =0;
	private static TextView textView = null;
	
	public static void showToast (Context context, String msg)
    {
		if(toast == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
			View view = inflater.inflate(R.layout.ctools_widget_toast, null);
			toast = new Toast(context.getApplicationContext());
			textView = (TextView)view.findViewById(R.id.ctools_tv_toast_message);
			textView.setText(msg);
			toast.setView(view);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
			oldMsg = msg;
			oneTime=System.currentTimeMillis();
		}else
		{
			twoTime=System.currentTimeMillis();
			// A repeated message is shown again only after the long toast's 3.5 s. A different
			// message replaces the text and shows at once.
			if(msg.equals(oldMsg))
			{
				if(twoTime-oneTime>3500)
				{
					toast.show();
				}
			}
			else
			{
				oldMsg = msg;
				textView.setText(msg);
				toast.show();
			}
			oneTime=twoTime;
		}
    }
	
	public static void showToast (Context context,int msgID)
    {
		String msg=context.getString(msgID);
		showToast(context,msg);
    }
}
