/*
 * Wraps an InputStream and forwards single-byte reads, counting each byte delivered and calling
 * the OSS progress callback about once per hundredth of the expected total and again at the exact
 * total. The constructor fixes the reporting step from totalSize, read() advances the counter and
 * reports, and close() closes the wrapped stream.
 */
package com.aliyun.oss.ossdemo;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;

import java.io.IOException;
import java.io.InputStream;

/**
 * 输入流(代理流实现进度回调)
 *
 */
public class ProgressInputStream extends InputStream {
	
	/**
	 * 构造函数
	 * 
	 * @param stream
	 * @param progressCallback
	 * @param totalSize
	 */
	public ProgressInputStream(InputStream stream, OSSProgressCallback progressCallback, long totalSize) {
		this.stream = stream;
		this.progressCallback = progressCallback;
		this.totalSize = totalSize;
		
		// For totals of 100 or less the step stays 1, so every byte reports; for example,
		// totalSize 2500 gives step 25, reporting at 25, 50 and so on up to 2500.
		if (totalSize > 100) {
			step = totalSize / 100;
		}
	}

	/**
	 * 仅转发，并修改计数器
	 */
	@Override
	public int read() throws IOException {
		int ret = stream.read();
		if (ret == -1) {
			return ret;
		}
		
		// Counts every byte read; the end of stream is not counted.
		currentSize++;
		//在能被整除的情况下，汇报进度
		if (currentSize % step == 0 || currentSize == totalSize) {
			// The request argument is passed as null, so callbacks get only the byte counts.
			progressCallback.onProgress(null, currentSize, totalSize);
		}
		
		return ret;
	}

	@Override
	public void close() throws IOException {
		stream.close();
	}
	
	private InputStream stream;
	private OSSProgressCallback progressCallback;
	private long totalSize;
	
	private long currentSize = 0;
	private long step = 1;

}
