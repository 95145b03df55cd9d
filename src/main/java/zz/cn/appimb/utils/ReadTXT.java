/*
 * Reads a whole text stream on a new thread and hands the text to a listener through mHandler.
 * read or read(charset) starts a thread that runs run, which decodes the stream line by line with
 * strCharsetName (UTF-8 unless read(charset) replaced it) and posts the buffer as a message.
 * handleMessage then turns the buffer into a String for onCompleted. A null content means the
 * charset was unsupported or reading failed.
 */
package zz.cn.appimb.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class ReadTXT implements Runnable {
	
	public static final String US_ASCII = "US-ASCII";
	
	public static final String UTF_16 = "UTF-16";
	
	public static final String GBK = "gbk";
	
	public static final String UTF_8 = "UTF-8";
	
	private OnCompletionListener mListener = null;
	
	private Context mContext = null;
	
	private InputStream mStream = null;
	
	private String strCharsetName = UTF_8;
	public ReadTXT (Context context, int resid, OnCompletionListener l) {
		super ();
		this.mContext = context;
		this.mStream = context.getResources().openRawResource(resid);
		this.mListener = l;
	}
	
	public ReadTXT (Context context, InputStream inputstream, OnCompletionListener l) {
		super ();
		this.mContext = context;
		this.mStream = inputstream;
		this.mListener = l;
	}
	
	public void run () {
		StringBuffer mBuffer = readBuffer(strCharsetName);
		Message msg = new Message();
		msg.obj = mBuffer;
		mHandler.sendMessage(msg);
	}


	private final Handler mHandler = new Handler ((Activity) mContext) {
		@Override
		public void handleMessage (Message msg) {
			if (mListener != null) {
				mListener.onCompleted(msg.obj == null ? null : msg.obj.toString());
			}
		}
	};
	
	public void read () {
		new Thread (this).start();
	}

	public void read (String charsetName) {
		// Stored before the thread starts so that run sees it; it also stays in effect for later
		// read() calls.
		strCharsetName = charsetName;
		new Thread (this).start();
	}
	
	/**
	 * Synchronized so that overlapping reads on one instance take turns on the shared stream.
	 */
	private synchronized StringBuffer readBuffer (String charsetName) {
		InputStreamReader inputStreamReader;

		try {
			inputStreamReader = new InputStreamReader(mStream, charsetName);
		} catch (UnsupportedEncodingException e1) {
			// This null reaches the listener as null content.
			return null;
		}
	
		BufferedReader reader = new BufferedReader(inputStreamReader);
		StringBuffer buffer = new StringBuffer("");
		String line;
	
		try {
			while((line = reader.readLine()) != null) {
				buffer.append(line);
				// Every line gets "\n" appended, so "a\r\nb" becomes "a\nb\n".
				buffer.append("\n");
			}
			reader.close();
		} catch (IOException e) {
			return null;
		}
		
		return buffer;
	}
	
	public interface OnCompletionListener
	{
		public void onCompleted (String content);
    }
}
