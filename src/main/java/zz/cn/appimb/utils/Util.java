/*
 * Grab bag of app helpers: network and device queries, the shared xUtils database config, update
 * checks against the server, simple dialogs and toasts, bitmap scaling, and decoding of
 * two-character notice status codes into labels, backgrounds and icons. Both update checks share
 * getPackageVersion, where a null ProgressDialog marks the automatic check that stays silent when
 * the app is up to date.
 */
package zz.cn.appimb.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import sellerel.utils.SpUtils;
import zz.cn.appimb.R;

public class Util {

    /**
     * One shared config, so every DbManager opened from it uses the same database file and schema
     * version.
     */
    public static DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
            .setDbName("appimb.db")
            .setDbVersion(1);

    public static boolean isNetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False when there is no active network at all, which getActiveNetworkInfo reports as
        // null.
        return info != null && info.isConnected();
    }

    /**
     * 带提示文字的进度框，由调用者show
     */
    public static ProgressDialog initProgressDialog(Context context, String msg) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        return dialog;
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            // Returns null if the package lookup fails.
            return null;
        }
    }

    public static String getWifiMac(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // Empty string when there is no connection info; the WifiManager is taken from the
        // application context.
        return info == null ? "" : info.getMacAddress();
    }

    /**
     * 有新版本时弹出更新提示框
     */
    public static void isUpdateApp(Activity activity) {
        getPackageVersion(activity, null);
    }

    /**
     * 手动检查更新：结束时关闭dialog，已是最新版本时提示
     */
    public static void checkUpdateApp(Activity activity, ProgressDialog dialog) {
        getPackageVersion(activity, dialog);
    }

    private static void getPackageVersion(final Activity activity, final ProgressDialog dialog) {
        // POST form fields: Key is a fresh encrypted timestamp from AESOperator, and schoolId
        // comes from SpUtils and is empty when it was never saved.
        RequestParams params = new RequestParams(Config.SERVER_IP + "/GetPackageInfo");
        params.addBodyParameter("Key", AESOperator.getInstance().encrypt());
        params.addBodyParameter("schoolId", SpUtils.getString(activity, "schoolId"));//学校ID
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONParser parser = new JSONParser(result);
                    JSONObject obj = parser.getJSONObject();
                    String url = obj.getString("packageUrl");
                    String ver = obj.getString("packageVersion");
                    // Any textual difference counts as an update, whatever the ordering; for
                    // example, server 1.2 against an installed 1.3 still prompts.
                    if (!ver.equals(getPackageInfo(activity).versionName)) {//有更新
                        showUpdateDailog(activity, url, "v" + ver);
                    } else if (dialog != null) {
                        TispToastFactory.showToast(activity, "当前已是最新版本");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });
    }

    private static void showUpdateDailog(final Activity activity, final String url, String version) {
        final Dialog dialog = new Dialog(activity);
        dialog.setTitle2(version + "版本更新啦！");
        dialog.setTitleTextColor(activity.getResources().getColor(android.R.color.black));
        dialog.setMessage("检查到新版本，请更新...");
        // Neither an outside tap nor back dismisses it, so the only way out is the update button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setPositiveButton("立即更新", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // Opens the download URL in whatever app handles ACTION_VIEW, then finishes every
                // Activity pushed to ActivityManager.
                activity.startActivity(intent);
                ActivityManager.getActivityManager().popAllActivitys();//退出整个项目
            }
        }, activity.getResources().getColor(R.color.red));
        dialog.show();
    }

    /**
     * 媒体音量为0时提示，语音提示需要声音
     */
    public static void checkVoice(Activity activity) {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Only STREAM_MUSIC is checked; ring and alarm volumes are ignored.
        if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            TispToastFactory.showToast(activity, "当前媒体音量为0，请调高音量以便听到语音提示");
        }
    }

    public static void showDailog(Activity activity, String title, String message) {
        final Dialog dialog = new Dialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * 把jpeg数据等比缩放到 width x height 以内
     */
    public static Bitmap equalRatioScale(byte[] jpeg, int width, int height, Context context) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
        int sample = 1;
        // Doubles the sample size while halving again keeps both sides at or above the target.
        // Example: 4000x3000 into 640x480 accepts 2 (2000x1500) and 4 (1000x750), stops before 8
        // (500 < 640), decodes at 4, then scales by 0.64 to 640x480.
        while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // An image already within bounds is returned unscaled, so images are never enlarged.
        if (scale >= 1) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * 按百分比缩放（保持宽高比，滤波）
     */
    public static Bitmap losslessScale(Bitmap bitmap, int percent) {
        // Integer math with a floor of 1 pixel: 200x100 at 50 gives 100x50, and at 0 gives 1x1.
        int w = Math.max(1, bitmap.getWidth() * percent / 100);
        int h = Math.max(1, bitmap.getHeight() * percent / 100);
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * 状态码两位：第一位通知状态（0进行中 1已结束），第二位本人状态（0未抽查 1已通过 2未通过）
     * 返回 0 进行中未抽查，1 已通过，2 未通过，3 已结束
     */
    private static int statusKind(String status) {
        // The status string needs at least two characters, or charAt throws
        // StringIndexOutOfBoundsException.
        char user = status.charAt(1);
        if (user == '1' || user == '2') {
            // A decided personal result outranks the notice state: "12" gives 2, "10" gives 3, and
            // "00" gives 0.
            return user - '0';
        }
        return status.charAt(0) == '0' ? 0 : 3;
    }

    public static String getStatus(String status) {
        // Any second character other than 1 or 2 reads as not yet checked.
        switch (status.charAt(1)) {
            case '1':
                return "已通过";
            case '2':
                return "未通过";
            default:
                return "未抽查";
        }
    }

    public static String getStatus2(String status) {
        // Only 0 means in progress; any other first character reads as ended.
        return status.charAt(0) == '0' ? "进行中" : "已结束";
    }

    public static int getStatusBg(String status) {
        int[] bg = {R.drawable.status_bg_open, R.drawable.status_bg_done,
                R.drawable.status_bg_fail, R.drawable.status_bg_end};
        // The array order must follow statusKind's codes 0 to 3: open, done, fail, end.
        return bg[statusKind(status)];
    }

    public static int getStatusIcon(String status) {
        int[] icon = {R.drawable.status_icon_open, R.drawable.status_icon_done,
                R.drawable.status_icon_fail, R.drawable.status_icon_end};
        return icon[statusKind(status)];
    }
}
