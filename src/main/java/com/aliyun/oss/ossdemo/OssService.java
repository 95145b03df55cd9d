/*
 * Wraps an OSS client and one bucket to move images between the device and object storage without
 * blocking the caller. Uploads build a PutObjectRequest from a key and a local path and pass it to
 * the client's async call. An optional Handler turns the outcome into message 1 or 2. Downloads
 * fetch an object and stream it into a file under Utils.IMG_DIR. Both paths only log failures, so
 * a caller that passes no Handler learns nothing of the result.
 */
package com.aliyun.oss.ossdemo;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * OSS图片上传下载服务
 */
public class OssService {

    private static final String TAG = "OssService";
    /**
     * Client and bucket are fixed at construction and shared by every request this instance
     * builds.
     */
    private OSS oss;
    private String bucket;

    public OssService(OSS oss, String bucket) {
        this.oss = oss;
        this.bucket = bucket;
    }

    /**
     * 异步上传本地文件
     */
    public void asyncPutImage(String object, String localFile) {
        mAsyncPutImage(object, localFile, null);
    }

    /**
     * 异步上传 Utils.IMG_DIR 下的文件
     */
    public void asyncPutImage(Context context, String object, String localFileName) {
        // Plain concatenation, so localFileName must not start with a separator; IMG_DIR already
        // ends in one.
        asyncPutImage(object, Utils.IMG_DIR + localFileName);
    }

    /**
     * 异步上传本地文件，成功向handler发送1，失败发送2
     */
    public void mAsyncPutImage(String object, String localFile, final Handler handler) {
        // The request names a local path, so the file must still exist when the SDK reads it; this
        // call returns before the upload finishes.
        PutObjectRequest put = new PutObjectRequest(bucket, object, localFile);
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d(TAG, "上传成功：" + request.getObjectKey());
                // With a null handler the result is only logged; the messages carry no payload
                // beyond their what code.
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Logs whichever exception the SDK supplied, preferring the client-side one.
                Log.e(TAG, "上传失败：" + request.getObjectKey(), clientException != null ? clientException : serviceException);
                if (handler != null) {
                    handler.sendEmptyMessage(2);
                }
            }
        });
    }

    /**
     * 异步下载到 Utils.IMG_DIR 下的 localFileName
     */
    public void asyncGetImage(Context context, String object, String localFileName) {
        final File file = new File(Utils.IMG_DIR, localFileName);
        GetObjectRequest get = new GetObjectRequest(bucket, object);
        oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                // Creates the target directory first; opening the output stream would otherwise
                // throw FileNotFoundException.
                file.getParentFile().mkdirs();
                // Both streams close even when copying throws; an existing file is overwritten,
                // copied in 8 KB chunks until read returns -1.
                try (InputStream in = result.getObjectContent(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "保存失败：" + file, e);
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                Log.e(TAG, "下载失败：" + request.getObjectKey(), clientException != null ? clientException : serviceException);
            }
        });
    }
}
