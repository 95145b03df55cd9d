/*
 * Initialises xUtils before any x.http() or database call and creates one LocationService bound to
 * the application context.
 */
package zz.cn.appimb.application;

import android.app.Application;

import org.xutils.x;

import zz.cn.appimb.utils.LocationService;

public class ImbApplication extends Application {
    /** 抽检通知列表需要刷新 */
    public static boolean isRefresh;
    /** 当前登录用户的证件号 */
    public static String certNumber;

    /**
     * Created once in onCreate with the application context, so it outlives any Activity.
     */
    public LocationService locationService;

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
        locationService = new LocationService(getApplicationContext());
    }
}
