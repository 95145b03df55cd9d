/*
 * Downloads an image URL with an HTTP GET on a new thread, decodes the bytes into a bitmap and
 * posts to mHandler. The handler then calls the listener's onGetBytes and onGetBitmap, in that
 * order. The listener is dereferenced in the handler without a null check, so it must be given
 * through the constructor or setOnGetImageListener before load. Any download exception is
 * swallowed, and then no message is posted and the listener is never called. It can also write raw
 * bytes or a bitmap, as PNG, to a file.
 */
package zz.cn.appimb.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoaderBase implements Runnable {
	private Context mContext = null;

	private String strImageUrl = null;

	private OnGetImageListener mOnGetImageListener = null;

	private byte[] byteResult = null;

	private Bitmap bitmapResult = null;

	public ImageLoaderBase(Context mContext, String strImageUrl) {
		this.mContext = mContext;

		this.strImageUrl = strImageUrl;
	}

	public ImageLoaderBase(Context mContext, String strImageUrl,
			OnGetImageListener mOnGetImageListener) {
		this.mContext = mContext;

		this.strImageUrl = strImageUrl;

		this.mOnGetImageListener = mOnGetImageListener;
	}

	public void setOnGetImageListener(OnGetImageListener mOnGetImageListener) {
		this.mOnGetImageListener = mOnGetImageListener;
	}

	@Override
	public void run() {
		// getBytes turns any exception into null, which skips decoding and posting.
		byteResult = getBytes();

		if (null != byteResult) {
			// Decoding data that is not an image gives null, and that null is still delivered to
			// onGetBitmap.
			bitmapResult = BitmapFactory.decodeByteArray(byteResult, 0,
					byteResult.length);

			mHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Clears the previous results, then runs this object's run() on a new thread; the results live
	 * in fields shared with mHandler.
	 */
	public void load() {
		byteResult = null;

		bitmapResult = null;

		new Thread(this).start();
	}

	/**
	 * Writes the whole array to the file, replacing any existing content; exceptions are only
	 * printed.
	 */
	public void saveToFile(File mFile, byte[] byteContent) {
		try {
			FileOutputStream out = new FileOutputStream(mFile);

			out.write(byteContent);

			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveToFile(File mFile, Bitmap mBitmap) {
		ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();

		// PNG is lossless, so the quality value 100 has no effect on the output.
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, mByteArrayOutputStream);

		saveToFile(mFile, mByteArrayOutputStream.toByteArray());
	}

	private byte[] getBytes() {
		try {
			return getBytesByThrowingException(strImageUrl);
		} catch (Exception e) {
			return null;
		}
	}

	private byte[] getBytesByThrowingException(String strUrl)
			throws IOException {

		URL url = new URL(strUrl);

		HttpURLConnection httpUrlCon = (HttpURLConnection) (url
				.openConnection());

		httpUrlCon.setRequestMethod("GET");

		// Copies the response in 1 KB chunks until read returns -1 at end of stream.
		byte[] buf = new byte[1024];

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int len = 0;

		while ((len = httpUrlCon.getInputStream().read(buf)) >= 0) {
			out.write(buf, 0, len);
		}

		out.close();
		httpUrlCon.getInputStream().close();
		httpUrlCon.disconnect();

		return out.toByteArray();
	}

	/**
	 * Calls both listener methods with the results stored by run().
	 */
	private final Handler mHandler = new Handler((Activity) mContext) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			mOnGetImageListener.onGetBytes(byteResult);

			mOnGetImageListener.onGetBitmap(bitmapResult);
		}
	};

	public interface OnGetImageListener {
		public void onGetBytes(byte[] bytes);

		public void onGetBitmap(Bitmap bitmap);
	}
}
