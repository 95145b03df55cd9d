/*
 * Reads and writes JPEG images in one fixed absolute directory, the same one OssService and
 * StringUtil build their paths from.
 */
package com.aliyun.oss.ossdemo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 检测截图的读写
 */
public class Utils {
    /** 检测截图和人脸模板所在目录（ResultYesActivity 同样使用） */
    public static final String IMG_DIR = "/data/data/zz.cn.appimb/files/img/";

    /**
     * 读取图片，文件不存在时返回null
     */
    public static Bitmap getImage(String fileName) {
        // Also null when the bytes are not a decodable image.
        return BitmapFactory.decodeFile(IMG_DIR + fileName);
    }

    /**
     * 以JPEG格式保存图片
     */
    public static void saveImage(String fileName, Bitmap bitmap) {
        File dir = new File(IMG_DIR);
        // The mkdirs result is ignored; if the directory cannot be made, the FileOutputStream
        // constructor throws and the catch logs it. Always writes JPEG at quality 100, whatever
        // the name's extension.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e("Utils", "保存图片失败：" + fileName, e);
        }
    }
}
