/*
 * Hosts the three main tabs after login and runs two network checks. On create, when the network
 * is up and the face client's key code is non-zero, a background thread connects the face client
 * and reports the result through a Handler; a failed connect sends the user back to login. On
 * every resume the installed version is compared with the server's package info, and a mismatch
 * opens an update dialog. A back press needs a second press within five seconds to go to the home
 * screen.
 */
package zz.cn.appimb;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import com.gardanex.faceRec.HWFaceClient;

import sellerel.utils.SpUtils;

import java.util.List;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import zz.cn.appimb.fragment.FragmentOne;
import zz.cn.appimb.fragment.FragmentThree;
import zz.cn.appimb.fragment.FragmentTwo;
import zz.cn.appimb.ui_tab.IndicatorFragmentActivity;
import zz.cn.appimb.utils.AESOperator;
import zz.cn.appimb.utils.ActivityManager;
import zz.cn.appimb.utils.Config;
import zz.cn.appimb.utils.Dialog;
import zz.cn.appimb.utils.JSONParser;
import zz.cn.appimb.utils.TispToastFactory;
import zz.cn.appimb.utils.Util;

public class MainActivity extends IndicatorFragmentActivity {
    public final static int tab_1 = 0;// 菜单1
    public final static int tab_2 = tab_1 + 1;// 菜单2
    public final static int tab_3 = tab_1 + 2;
    public static int times = 0;
    private boolean boolExit = false;  //退出应用

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getActivityManager().pushActivity(MainActivity.this);
        if (Util.isNetAvailable(this)) {
            if (HWFaceClient.GetKeyCode() != 0) {
                joinServerThread();
            }
        }
    }

    @Override
    protected int supplyTabs(List<TabInfo> tabs) {
        tabs.add(new TabInfo(
                tab_1, getString(R.string.tab_1),
                R.drawable.icon_attendance_yes,
                FragmentOne.class
        ));
        tabs.add(new TabInfo(
                tab_2, getString(R.string.tab_2),
                R.drawable.icon_find_no,
                FragmentTwo.class
        ));
        tabs.add(new TabInfo(
                tab_3, getString(R.string.tab_3),
                R.drawable.icon_system_no,
                FragmentThree.class
        ));
        return tab_1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        //判断是否有更新app包，有新包时弹出提示框
        isUpdateApp();
    }

    /**
     * 在MainActivity中连按两次back键返回桌面
     */
    public void onBackPressed() {

        // The first press sets boolExit and starts a thread that clears it after 5000 ms; a second
        // press inside that window opens the home screen without finishing this activity.
        if (boolExit) {
            boolExit = false;
            Intent appIntent = new Intent(Intent.ACTION_MAIN);
            appIntent.addCategory(Intent.CATEGORY_HOME);
            startActivity(appIntent);
        } else {
            boolExit = true;
            TispToastFactory.showToast(this, "再按一次返回桌面");
            new Thread(new Runnable(){
                public void run()
                {
                    SystemClock.sleep(5000);
                    boolExit = false;
                }
            }).start();
        }
    }

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Only 404 is acted on; the 400 sent after a successful connect is ignored.
            if (msg.what == 404) {
                Toast.makeText(MainActivity.this, "网络忙，请再试一次", Toast.LENGTH_SHORT).show();
                finish();
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
            }
        }
    };

    private void joinServerThread() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                // The connect runs off the main thread, where -1 means no connection; the result
                // goes back through handler so the toast and navigation run on the main thread.
                if (HWFaceClient.InitFaceClient("203.0.113.37", 8888, MainActivity.this) == -1) {  //未连接到服务器
                    handler.sendEmptyMessage(404);
                } else {
                    handler.sendEmptyMessage(400);
                }
            }
        }).start();
    }

    public void isUpdateApp() {
        RequestParams params = new RequestParams(Config.SERVER_IP + "/GetPackageInfo");
        params.addBodyParameter("Key", AESOperator.getInstance().encrypt());
        params.addBodyParameter("schoolId", SpUtils.getString(this,"schoolId"));//学校ID
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {

                try {
                    JSONParser parser = new JSONParser(result);
                    JSONObject obj = parser.getJSONObject();
                    final String url = obj.getString("packageUrl");
                    final String ver = obj.getString("packageVersion");
                    // Any difference from versionName counts as an update, not only a higher one:
                    // server "1.3" against installed "1.2" shows "v1.3".
                    if (!ver.equals(Util.getPackageInfo(MainActivity.this).versionName)) {//有更新
                        showUpdateDailog(url, "v" + ver);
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

            }
        });
    }

    public void showUpdateDailog(final String url, String version){
        final Dialog dialog = new Dialog(this);
        dialog.setTitle2(version + "版本更新啦！");
        dialog.setTitleTextColor(getResources().getColor(android.R.color.black));
        dialog.setMessage("检查到新版本，请更新...");
        dialog.setCanceledOnTouchOutside(false);
        // The dialog is made non-cancelable, leaving the update button as its only action.
        dialog.setCancelable(false);
        dialog.setPositiveButton("立即更新", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                startActivity(intent);
                // After handing the link to a viewer, all tracked activities are closed.
                ActivityManager.getActivityManager().popAllActivitys();//退出整个项目
            }
        }, getResources().getColor(R.color.red));

        dialog.show();
    }
}
