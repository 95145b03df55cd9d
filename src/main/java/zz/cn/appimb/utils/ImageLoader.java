/*
 * Loads a bitmap from a URL and delivers it to a completion callback if one was given, otherwise
 * to an ImageView; the constructor used decides the target. load() always downloads through
 * ImageLoaderBase. load(dir, name) treats dir + name as a disk cache. If the file exists, it is
 * decoded on a new thread and delivered through mHandler. If not, the image is downloaded,
 * delivered, and then saved there as PNG.
 */
package zz.cn.appimb.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.widget.ImageView;

import java.io.File;

public class ImageLoader {
    private Context mContext = null;

    private ImageView mImageView = null;

    private ImageLoadCompletion mImageLoadCompletion = null;

    private String strImageUrl = null;

    private Bitmap bitmapFromFile = null;

    /**
     * Use this form to have the loaded bitmap placed directly into the view.
     */
    public ImageLoader(Context mContext, String strImageUrl,
                       ImageView mImageView) {
        this.mContext = mContext;

        this.strImageUrl = strImageUrl;

        this.mImageView = mImageView;
    }

    /**
     * Use this form to receive the bitmap in a callback; the callback takes precedence over an
     * ImageView.
     */
    public ImageLoader(Context mContext, String strImageUrl,
                       ImageLoadCompletion mImageLoadCompletion) {
        this.mContext = mContext;

        this.strImageUrl = strImageUrl;

        this.mImageLoadCompletion = mImageLoadCompletion;
    }

    public void load() {
        ImageLoaderBase mImageLoaderBase = new ImageLoaderBase(mContext,
                strImageUrl, new ImageLoaderBase.OnGetImageListener() {
            public void onGetBytes(byte[] bytes) {

            }

            // A null bitmap is ignored, so a failed download produces no callback at all.
            public void onGetBitmap(Bitmap bitmap) {
                if (null != bitmap) {
                    if (null != mImageLoadCompletion) {
                        mImageLoadCompletion.onCompleted(strImageUrl,
                                bitmap);
                    } else if (null != mImageView) {
                        mImageView.setImageBitmap(bitmap);
                    }
                }
            }
        });

        mImageLoaderBase.load();
    }

    public void load(final String strDir, final String strImageName) {
        // The directory and name are joined without a separator, so strDir must end with one, e.g.
        // "/sdcard/app/" + "a.png".
        File mFile = new File(strDir + strImageName);

        if (mFile.exists()) {
            // Cleared before the worker thread runs; the thread sets it and mHandler reads it.
            bitmapFromFile = null;

            new Thread(new Runnable() {
                public void run() {
                    bitmapFromFile = BitmapFactory
                            .decodeFile(strDir + strImageName,
                                    new BitmapFactory.Options());

                    if (bitmapFromFile != null) {

                        // Posts only when decoding produced a bitmap, so an unreadable cache file
                        // gives no callback.
                        mHandler.sendEmptyMessage(0);
                    }
                }
            }).start();
        } else {
            final ImageLoaderBase mImageLoaderBase = new ImageLoaderBase(
                    mContext, strImageUrl);

            mImageLoaderBase
                    .setOnGetImageListener(new ImageLoaderBase.OnGetImageListener() {
                        public void onGetBytes(byte[] bytes) {

                        }

                        public void onGetBitmap(Bitmap bitmap) {
                            if (null != bitmap) {
                                if (null != mImageLoadCompletion) {
                                    mImageLoadCompletion.onCompleted(
                                            strImageUrl, bitmap);
                                } else if (null != mImageView) {
                                    mImageView.setImageBitmap(bitmap);
                                }

                                // The cache directory is created only after a successful download,
                                // then the bitmap is written to dir + name.
                                File fDir = new File(strDir);

                                if (!fDir.exists()) {
                                    fDir.mkdirs();
                                }

                                mImageLoaderBase.saveToFile(mFile,
                                        bitmap);
                            }
                        }
                    });

            mImageLoaderBase.load();
        }
    }

    /**
     * Receives the worker thread's message and hands bitmapFromFile to the callback or the view,
     * with the same precedence as the download path.
     */
    private final Handler mHandler = new Handler((Activity) mContext) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (null != mImageLoadCompletion) {
                mImageLoadCompletion.onCompleted(strImageUrl,
                        bitmapFromFile);
            } else if (null != mImageView) {
                mImageView.setImageBitmap(bitmapFromFile);
            }
        }
    };

    /**
     * Receives the URL the loader was built with, together with its decoded bitmap.
     */
    public interface ImageLoadCompletion {
        public void onCompleted(String strUrl, Bitmap bitmap);
    }
}
