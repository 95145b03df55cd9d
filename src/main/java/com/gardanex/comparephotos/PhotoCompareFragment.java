/*
 * Compares two face photos whose file paths arrive in the host activity's intent, then opens a
 * success or a failure result screen. onCreateView loads the local capture into pRefFeature2 and
 * the network template into pRefFeature1. Each goes through photoManage or photoManage2, which
 * turn the bitmap into one gray byte per pixel, detect a face with the native library and extract
 * a feature vector. comparePhote then scores the two vectors. All of this runs synchronously, so
 * the comparison sees both features as soon as the view is built. A separate chain, getTemplate →
 * success → downloadTemplate → mHandler, fetches the template URL from the server, downloads the
 * file, records the URL on the stored User and redraws the template image.
 */
package com.gardanex.comparephotos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.gardanex.faceRec.FaceCoreHelper;
import com.gardanex.faceRec.HWFaceLib;
import com.gardanex.utils.StringUtil;

import java.io.File;

import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.http.RequestParams;
import org.xutils.x;

import zz.cn.appimb.R;
import zz.cn.appimb.entity.Attendance;
import zz.cn.appimb.entity.EntityUtils;
import zz.cn.appimb.entity.User;
import zz.cn.appimb.utils.Config;
import zz.cn.appimb.utils.ImageLoader;
import zz.cn.appimb.utils.JSONParser;
import zz.cn.appimb.utils.ProgressDialog;
import zz.cn.appimb.utils.SP;
import zz.cn.appimb.utils.TispToastFactory;
import zz.cn.appimb.utils.Util;

public class PhotoCompareFragment extends Fragment {
    private ImageView img1, img2;
    /**
     * Feature vectors for the template (1) and the local capture (2). Each is null when no face
     * was found or the bitmap failed to load, and then comparePhote scores zero.
     */
    private byte[] pRefFeature1, pRefFeature2;
    private Bitmap bmpImage1, bmpImage2;
    /**
     * Static, so every instance shares it; it is passed unchanged as the first argument of each
     * FaceCoreHelper call.
     */
    public static byte[] pHandle = new byte[4];
    Attendance attendance = null;
    String address;
    /**
     * Set by success from the server reply and read by downloadTemplate; it keeps any earlier
     * value if a later reply fails to parse.
     */
    String templateUrl = null;
    private ProgressDialog dialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_photo_compare, null);
        img1 = (ImageView) view.findViewById(R.id.img_photo1);
        img2 = (ImageView) view.findViewById(R.id.img_photo2);

        Intent intent = getActivity().getIntent();
        address = intent.getStringExtra("address");
        Bundle bundle = intent.getBundleExtra("bundle");
        // The host intent must carry a "bundle" extra holding an Attendance; getBundleExtra
        // returns null otherwise and this line throws.
        attendance = (Attendance) bundle.getSerializable("attendance");

        // Both features must be filled before comparePhote runs, because it reads them at once and
        // does not wait.
        setLocalImage();

        setNetImage();

        comparePhote();

        return view;
    }

    public void comparePhote() {
        // Stays 0 unless both features exist, so a missing face on either side falls into the
        // failure branch.
        float[] frvalue = new float[1];
        if (pRefFeature1 != null && pRefFeature2 != null) {
            FaceCoreHelper.HwCompareFeature(pHandle, pRefFeature1, pRefFeature2, frvalue);
        }

        // The score is compared with 0.68. For example, 0.8734 passes and is sent on as the string
        // "87" after scaling by 100 and truncating to int.
        if (frvalue[0] > 0.68F) {
            Intent intent = new Intent(getActivity(), Result2Activity.class);
            attendance.setNoticeResult("1");
            Bundle bundle = new Bundle();
            bundle.putSerializable("attendance", attendance);
            intent.putExtra("bundle", bundle);
            intent.putExtra("address", address);
            intent.putExtra("frvalue", "" + (int) (frvalue[0] * 100));
            intent.putExtra("namenet", getActivity().getIntent().getStringExtra("namenet"));
            // The local photo path is rebuilt the same way setLocalImage builds it, from the
            // "path" and "name" extras.
            intent.putExtra("namelocal", getActivity().getIntent().getStringExtra("path") + getActivity().getIntent().getStringExtra("name"));
            startActivity(intent);
            // The host activity is finished on both branches, so the compare screen closes
            // whatever the outcome.
            getActivity().finish();
        } else {
            Intent intent = new Intent(getActivity(), ResultActivity.class);
            attendance.setNoticeResult("0");
            attendance.setErrorMsg(EntityUtils.error_msg_1);
            Bundle bundle = new Bundle();
            bundle.putSerializable("attendance", attendance);
            intent.putExtra("bundle", bundle);
            intent.putExtra("frvalue", "" + (int) (frvalue[0] * 100));
            intent.putExtra("address", address);
            startActivity(intent);
            getActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Runs after downloadTemplate posts message 0; the message content is ignored. It checks that
     * the "namenet" path exists before decoding it, then repeats photoManage so that pRefFeature1
     * is refreshed.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String imgPath = getActivity().getIntent().getStringExtra("namenet");
            if (isFileExists(imgPath)) {
                bmpImage1 = StringUtil.getSmallBitmap(imgPath);
                if (bmpImage1 == null) {
                    android.widget.Toast.makeText(getActivity(), "图像获取出错，请重新登录", Toast.LENGTH_LONG).show();
                } else {
                    photoManage(img1, bmpImage1);
                }
            } else {
                TispToastFactory.showToast(getActivity(), "图像获取出错，请重新登录");
            }
        }
    };

    /**
     * 设置网络模板
     */
    private void setNetImage() {
        String imgPath = getActivity().getIntent().getStringExtra("namenet");
        // Decodes the path in "namenet"; unlike the handler, it does not first check that the file
        // exists.
        bmpImage1 = StringUtil.getSmallBitmap(imgPath);
        if (bmpImage1 == null) {
            android.widget.Toast.makeText(getActivity(), "图像获取出错，请重新登录", Toast.LENGTH_SHORT).show();
        } else
            photoManage(img1, bmpImage1);

    }

    private boolean isFileExists(String path) {
        // path must not be null, because the File constructor throws NullPointerException for
        // null.
        File file = new File(path);
        return file.exists();
    }

    public void getTemplate() {
        // Kept in a field because success and downloadTemplate reuse and cancel the same dialog.
        dialog = Util.initProgressDialog(getActivity(), "获取模板中，请稍后...");
        dialog.show();
        RequestParams params = new RequestParams(Config.SERVER_IP + "/GetTemplate");
        // The stored user name is sent as the certificate number.
        params.addBodyParameter("certNumber", new SP(getActivity()).getUserName(""));
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                PhotoCompareFragment.this.success(result);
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
                // onFinished runs after onSuccess, onError or onCancelled, so the dialog is
                // dismissed on every outcome.
                dialog.cancel();
            }
        });
    }

    private void success(String value) {
        JSONParser parser = new JSONParser(value);
        JSONObject obj = parser.getJSONObject();
        try {
            // Both keys must be present. getString throws on a missing key, the catch below
            // swallows it, and templateUrl stays unchanged.
            String state = obj.getString("result");
            String errorMsg = obj.getString("errorMsg");
            if ("1".equals(state)) {
                JSONParser parser1 = new JSONParser(obj.getString("resultData"));
                JSONObject[] obj1 = parser1.getJSONObjectArray();
                if (obj1 != null && obj1.length > 0) {
                    // Only the first element of resultData is used; any further entries are
                    // ignored.
                    templateUrl = obj1[0].getString("templateUrl");
                } else {
                    TispToastFactory.showToast(getActivity(), "图像获取出错，请重新登录");
                }
            } else {
                TispToastFactory.showToast(getActivity(), errorMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The download starts only when a URL is known, including one left over from an earlier
        // call.
        if (!TextUtils.isEmpty(templateUrl)) {
            dialog.setMessage("下载模板中，请稍后...");
            dialog.show();
            downloadTemplate();
        }
    }

    public void downloadTemplate() {
        // A millisecond timestamp gives each downloaded file its own name under Config.path.
        final String name = System.currentTimeMillis() + ".bmp";

        ImageLoader load = new ImageLoader(getActivity(), "http://203.0.113.1/" + templateUrl,
                new ImageLoader.ImageLoadCompletion() {

                    @Override
                    public void onCompleted(String path, Bitmap bitmap) {
                        //保存路径
                        DbManager db = x.getDb(Util.daoConfig);
                        //查询数据
                        String certNumber = new SP(getActivity()).getUserName("");
                        try {
                            // The update runs only when a User row with this name already exists;
                            // no row is inserted otherwise.
                            User u = db.selector(User.class).where("userName", "=", certNumber).findFirst();
                            if (u != null) {
                                db.update(User.class, WhereBuilder.b("userName", "=", certNumber), new KeyValue("templatePathNet", templateUrl));
                            }
                            db.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.cancel();
                        // Hands off to mHandler, which decodes the template image again and
                        // redraws it.
                        mHandler.sendMessage(mHandler.obtainMessage(0));
                    }
                });
        load.load(Config.path, name);
    }

    /**
     * 图片显示
     */
    private void setLocalImage() {
        Intent intent = getActivity().getIntent();

        // The two extras are joined directly, so "path" must end with a separator.
        String imgPath = intent.getStringExtra("path") + intent.getStringExtra("name");
        bmpImage2 = StringUtil.getSmallBitmap(imgPath);

        if (bmpImage2 == null) {
            Toast.makeText(getActivity(), "图像获取出错", Toast.LENGTH_LONG).show();
        } else {
            photoManage2(img2, bmpImage2);
        }
    }

    /**
     * 图片处理
     */
    private void photoManage(ImageView img, Bitmap bmp) {
        int nWidth01 = bmp.getWidth();
        int nHeight01 = bmp.getHeight();

        // One gray byte per pixel: a 480 by 640 bitmap gives 307200 bytes, next to an int array of
        // the same length for the ARGB pixels.
        byte[] referenceFeature = new byte[nWidth01 * nHeight01];
        int[] pixels01 = new int[nWidth01 * nHeight01];

        // The stride equals the width, so rows are packed with no padding.
        bmp.getPixels(pixels01, 0, nWidth01, 0, 0, nWidth01, nHeight01);
        StringUtil.getGrayDataFromRgb32(pixels01, nWidth01, nHeight01, referenceFeature);

        int detectResult;
        int[] detectNum = new int[]{1};
        // Room for one face's position data, since detectNum starts at 1.
        int[] facePos = new int[detectNum[0] * HWFaceLib.HW_FACEPOS_LEN * HWFaceLib.HW_FACEINFO_LEN];
        detectResult = FaceCoreHelper.HwDetectMultiFaceAndEyeEx(pHandle, referenceFeature, nWidth01, nHeight01, facePos, detectNum);

        // On success, the feature is extracted from the same gray buffer and face position.
        // Otherwise a placeholder image is shown and the old feature is cleared, so a stale
        // template cannot be compared.
        if (detectResult == HWFaceLib.HW_OK) {
            getLocalPicFeature(referenceFeature, nWidth01, nHeight01, facePos);
            img.setImageBitmap(bmp);
        } else {
            img.setImageResource(R.drawable.icon_addpic_unfocused);
            android.widget.Toast.makeText(getActivity(), "模板不合格，请重新采集！", Toast.LENGTH_SHORT).show();
            pRefFeature1 = null;
        }
    }

    /**
     * Same pipeline as photoManage, but it writes pRefFeature2 and shows its own error message.
     */
    private void photoManage2(ImageView img, Bitmap bmp) {
        int nWidth01 = bmp.getWidth();
        int nHeight01 = bmp.getHeight();

        byte[] referenceFeature = new byte[nWidth01 * nHeight01];
        int[] pixels01 = new int[nWidth01 * nHeight01];

        bmp.getPixels(pixels01, 0, nWidth01, 0, 0, nWidth01, nHeight01);
        StringUtil.getGrayDataFromRgb32(pixels01, nWidth01, nHeight01, referenceFeature);

        int detectResult;
        int[] detectNum = new int[]{1};
        int[] facePos = new int[detectNum[0] * HWFaceLib.HW_FACEPOS_LEN * HWFaceLib.HW_FACEINFO_LEN];
        detectResult = FaceCoreHelper.HwDetectMultiFaceAndEyeEx(pHandle, referenceFeature, nWidth01, nHeight01, facePos, detectNum);

        if (detectResult == HWFaceLib.HW_OK) {
            getLocalPicFeature2(referenceFeature, nWidth01, nHeight01, facePos);
            img.setImageBitmap(bmp);
        } else {
            img.setImageResource(R.drawable.icon_addpic_unfocused);
            android.widget.Toast.makeText(getActivity(), "无法识别图像信息，请稍后重试！", Toast.LENGTH_LONG).show();
            pRefFeature2 = null;
        }
    }

    /**
     * 获取脸部特征值
     */
    private void getLocalPicFeature(byte[] referenceFeature, int width, int height, int[] facePos) {
        int pFeatureLength[] = new int[1];
        // The library reports the feature length, so the buffer is sized to whatever it returns
        // rather than to a fixed constant.
        FaceCoreHelper.HwGetFeatureSize(pHandle, pFeatureLength);
        int featureSize = pFeatureLength[0];
        pRefFeature1 = new byte[featureSize];
        FaceCoreHelper.HwGetFaceFeatureEx(pHandle, referenceFeature, width, height, facePos, pRefFeature1);
    }

    /**
     * Identical to getLocalPicFeature except that the result goes to pRefFeature2.
     */
    private void getLocalPicFeature2(byte[] referenceFeature, int width, int height, int[] facePos) {
        int pFeatureLength[] = new int[1];
        FaceCoreHelper.HwGetFeatureSize(pHandle, pFeatureLength);
        int featureSize = pFeatureLength[0];
        pRefFeature2 = new byte[featureSize];
        FaceCoreHelper.HwGetFaceFeatureEx(pHandle, referenceFeature, width, height, facePos, pRefFeature2);
    }

}
