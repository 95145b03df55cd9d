/*
 * Posts to the main Looper whichever thread constructs it, holding the Activity only weakly so
 * queued messages do not keep it alive.
 */
package zz.cn.appimb.utils;

import android.app.Activity;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * 主线程Handler，弱引用持有Activity（可为null）
 */
public class Handler extends android.os.Handler {
    private final WeakReference<Activity> activity;

    public Handler(Activity activity) {
        super(Looper.getMainLooper());
        this.activity = new WeakReference<Activity>(activity);
    }
}
