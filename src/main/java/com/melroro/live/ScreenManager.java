/*
 * Process-wide holder that opens SinglePixelActivity and later closes it. startActivity launches
 * it from the application context, which needs FLAG_ACTIVITY_NEW_TASK. The activity then reports
 * itself through setActivity, and finishActivity finishes it through a weak reference, so the
 * manager does not keep a destroyed activity alive.
 */
package com.melroro.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * 灭屏时启动一像素Activity保活, 亮屏时关闭
 */
public class ScreenManager {
    private static ScreenManager sInstance;
    private Context mContext;
    private WeakReference<Activity> mActivityRef;

    public static ScreenManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ScreenManager();
        }
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    public void setActivity(Activity activity) {
        mActivityRef = new WeakReference<>(activity);
    }

    public void startActivity() {
        Intent intent = new Intent(mContext, SinglePixelActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void finishActivity() {
        if (mActivityRef != null) {
            Activity activity = mActivityRef.get();
            if (activity != null) {
                activity.finish();
            }
            // Cleared so that a second call does nothing.
            mActivityRef = null;
        }
    }
}
