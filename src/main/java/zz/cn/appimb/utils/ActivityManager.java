/*
 * Process-wide singleton stack of Activities that callers push; activities leave it only through
 * the two pop methods, which finish them, and they are held by strong references until then.
 */
package zz.cn.appimb.utils;

import android.app.Activity;

import java.util.Iterator;
import java.util.Stack;

/**
 * 打开的Activity栈
 */
public class ActivityManager {
    private static ActivityManager instance = null;
    private final Stack<Activity> activityStack = new Stack<Activity>();

    public static synchronized ActivityManager getActivityManager() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    public void pushActivity(Activity activity) {
        activityStack.push(activity);
    }

    public void popAllActivitys() {
        while (!activityStack.isEmpty()) {
            // Finishes from the most recently pushed down and leaves the stack empty.
            activityStack.pop().finish();
        }
    }

    public void popAllActivitysExceptOne(Class<?> cls) {
        Iterator<Activity> it = activityStack.iterator();
        while (it.hasNext()) {
            Activity activity = it.next();
            // Exact class match, so subclasses of cls are finished too, while every instance of
            // cls stays.
            if (!activity.getClass().equals(cls)) {
                activity.finish();
                it.remove();
            }
        }
    }
}
