/*
 * Captures two camera photos for the user and uploads them as a template. Tapping an image slot
 * records its suffix, _01 or _02, in imgIndex and launches the camera to write a file under
 * Config.path named from the stored user name plus that suffix; onActivityResult then compresses
 * and shows that file. The upload button checks that both files exist and uploads them one after
 * another through OssService, whose completion messages drive mHandler. The first success starts
 * the second upload, and the second success calls submitTemplate. A successful submit deletes both
 * local files, records the status and closes the screen.
 */
package zz.cn.appimb;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.oss.ossdemo.OssService;

import sellerel.utils.SpUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import zz.cn.appimb.utils.AESOperator;
import zz.cn.appimb.utils.ActivityManager;
import zz.cn.appimb.utils.BitmapUtil;
import zz.cn.appimb.utils.Config;
import zz.cn.appimb.utils.JSONParser;
import zz.cn.appimb.utils.Oss;
import zz.cn.appimb.utils.ProgressDialog;
import zz.cn.appimb.utils.SP;
import zz.cn.appimb.utils.TispToastFactory;
import zz.cn.appimb.utils.Util;

@ContentView(R.layout.activity_collection)
public class CollectionActivity extends AppCompatActivity implements View.OnClickListener {
    private Uri imageUri;
    @ViewInject(R.id.toolbar)
    public Toolbar toolbar;
    @ViewInject(R.id.toolbar_title)
    public TextView tvTitle;
    @ViewInject(R.id.toolbar_goback)
    public ImageView ivBack;

    @ViewInject(R.id.coll_img_01)
    public ImageView ivImag01;
    @ViewInject(R.id.coll_img_02)
    public ImageView ivImag02;

    @ViewInject(R.id.upload_commit)
    public TextView tvUpload;

    private SP sp = null;
    private final int PHOTO_REQUEST_CAREMA = 1;

    /**
     * Holds the suffix of the photo being taken. onActivityResult relies on it still holding the
     * value set before the camera was launched, because the result carries no file name.
     */
    private String imgIndex = "";

    private ProgressDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        x.view().inject(CollectionActivity.this);
        ActivityManager.getActivityManager().pushActivity(this);

        sp = new SP(this);

        this.toolbar.setTitle("");
        tvTitle.setText("模板采集");
        ivBack.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        ivBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CollectionActivity.this.finish();
            }
        });

        ivImag01.setOnClickListener(this);
        ivImag02.setOnClickListener(this);
        tvUpload.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.coll_img_01:
                imgIndex = "_01";
                openCamera(imgIndex);
                break;
            case R.id.coll_img_02:
                imgIndex = "_02";
                openCamera(imgIndex);
                break;
            case R.id.upload_commit:
                uploadCommit();
                break;
            default:
                break;
        }
    }

    /**
     * Counts the uploads finished in the current commit. uploadCommit resets it to 0 so that
     * mHandler can tell the first success (1) from the second (2).
     */
    public int curIndex = 0;
    public void uploadCommit() {
        curIndex = 0;
        String path01 = Config.path + sp.getUserName("") +"_01" +".bmp";
        String path02 = Config.path + sp.getUserName("") +"_02" +".bmp";
        File file01 = new File(path01);
        File file02 = new File(path02);
        // Both files must exist. For example, with only the _01 file on disk, the toast asks for
        // two photos and nothing is uploaded.
        if (!file01.exists() || !file02.exists()) {
            TispToastFactory.showToast(this, "请拍摄两张照片，上传！");
        } else {
            dialog = Util.initProgressDialog(CollectionActivity.this, "正在上传照片，请稍后...");
            dialog.show();
            // Only the first file is sent here; the second follows from mHandler.
            upload(sp.getUserName("") +"_01" +".bmp");
        }
    }

    public void upload(String fileName) {
        // The local file and the remote object share fileName, and the remote path is prefixed
        // with weixintemplate and the stored schoolId. For example, school 7 and file a_01.bmp
        // give weixintemplate/7/a_01.bmp.
        OssService ossService = Oss.initOSS(this, "http://oss-cn-beijing.aliyuncs.com", "rlsb");
        String ossUrl = "weixintemplate/" + SpUtils.getString(this, "schoolId") + "/" + fileName;
        String localUrl = Config.path + fileName;
        // This call returns at once, and the outcome arrives later as a message to mHandler.
        ossService.mAsyncPutImage(ossUrl, localUrl, mHandler);
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 1: upload succeeded, 2: upload failed
            switch (msg.what) {
                // Each success advances curIndex. When it reaches 1 the _02 file is uploaded, and
                // any later value submits the template.
                case 1: {
                    curIndex ++;
                    if (curIndex == 1) {
                        upload(sp.getUserName("") +"_02" +".bmp");
                    } else {
                        submitTemplate();
                    }
                    break;
                }
                // A failed upload ends the chain, and curIndex keeps its value until the next
                // commit resets it.
                case 2: {
                    dialog.cancel();
                    TispToastFactory.showToast(CollectionActivity.this, "上传照片失败啦");
                    break;
                }
            }
        }
    };

    public void submitTemplate() {
       // Posts the key, the user name and the schoolId once both photos are stored remotely.
       RequestParams params = new RequestParams(Config.SERVER_IP + "/submitTemplate");

        params.addBodyParameter("Key", AESOperator.getInstance().encrypt());
        params.addBodyParameter("certNumber", new SP(this).getUserName(""));
        params.addBodyParameter("schoolId", SpUtils.getString(this, "schoolId"));
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONParser parser = new JSONParser(result);
                JSONObject jsonObject = parser.getJSONObject();

                try {
                    String state = jsonObject.getString("result");
                    if ("1".equals(state)) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        File deleFile = new File(Config.path+ sp.getUserName("") +"_01" +".bmp");
                        // Both photos are deleted now, so a later commit asks for new ones.
                        deleFile.delete();
                        deleFile = new File(Config.path+  sp.getUserName("") +"_02" +".bmp");
                        deleFile.delete();

                        ivImag01.setImageBitmap(null);
                        ivImag02.setImageBitmap(null);

                        // Status "3" is written only after the server reports "1".
                        sp.setTempStatus("3");
                        TispToastFactory.showToast(CollectionActivity.this, "模板上传成功");

                        CollectionActivity.this.finish();
                    } else {
                        // On any other result both photos stay on disk, so the user can commit
                        // again without retaking them.
                        TispToastFactory.showToast(CollectionActivity.this, "模板提交失败，请稍后重试。");
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    TispToastFactory.showToast(CollectionActivity.this, "模板提交失败，请稍后重试。");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(x.app(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinished() {
                // This runs whatever the outcome, so the dialog from uploadCommit is cancelled
                // even when onSuccess already cancelled it.
                dialog.cancel();
            }
        });
    }

    public void openCamera(String index) {
        // mkdir creates only the last folder, so the parent of Config.path must already exist.
        File camera = new File(Config.path);
        if (!camera.exists()) {
            camera.mkdir();
        }
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Without mounted external storage no output Uri is set, so the camera is still launched,
        // but onActivityResult will not find a file at the expected path.
        if (hasSdcard()) {
            File tempFile = new File(Config.path, sp.getUserName("") +index +".bmp");
            // Below API 24 a file Uri is passed directly. From API 24 on, a FileProvider content
            // Uri is used, because the platform rejects file Uris shared with other apps there.
            if (currentapiVersion < 24) {
                imageUri = Uri.fromFile(tempFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            } else {
                // If either permission is missing, a toast is shown and the method returns without
                // launching the camera; no permission is requested here.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "请开启存储权限", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "请开启相机权限", Toast.LENGTH_SHORT).show();
                    return;
                }
                imageUri = FileProvider.getUriForFile(this, "zz.cn.appimb.provider", tempFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                intent.putExtra("imgUrl", tempFile.getAbsolutePath());
            }
        }
        startActivityForResult(intent, PHOTO_REQUEST_CAREMA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PHOTO_REQUEST_CAREMA && resultCode == RESULT_OK) {

            // The path is rebuilt from the user name and imgIndex, so it names the same file that
            // openCamera gave the camera.
            String  path  = Config.path + sp.getUserName("") + imgIndex  + ".bmp";
            BitmapUtil.compressImage(path);
            if (imgIndex.equals("_01")) {
                ivImag01.setImageBitmap(BitmapFactory.decodeFile(path));
            } else if (imgIndex.equals("_02")) {
                ivImag02.setImageBitmap(BitmapFactory.decodeFile(path));
            }
        }
    }

    public boolean hasSdcard() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Maps the EXIF orientation tag to degrees: ROTATE_90 gives 90, ROTATE_180 gives 180 and
     * ROTATE_270 gives 270. Normal, flipped or unreadable files give 0.
     */
    public int getDegree(String srcPath) {
        int digree = 0;
        try {
            ExifInterface exif = new ExifInterface(srcPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    digree = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    digree = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    digree = 270;
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return digree;
    }

    /**
     * Returns the input unchanged for 0 degrees or a null bitmap. Otherwise it builds a filtered
     * rotated copy and recycles the source, so callers must not use the passed bitmap afterwards;
     * with 90, a 400x300 bitmap becomes 300x400.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotate) {
        if (rotate == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.setRotate(rotate);
        Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        if (bitmap != null) {
            bitmap.recycle();
        }
        return bmp;
    }

    /**
     * Writes the bitmap as JPEG at quality 100, replacing any file at path, whatever its
     * extension. Errors are only logged.
     */
    public void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
