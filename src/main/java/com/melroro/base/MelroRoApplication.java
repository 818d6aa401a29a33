/*
 * Process-wide singleton. onCreate publishes the instance in static fields, installs itself as the
 * default uncaught-exception handler, starts crash reporting and creates one shared HttpUtils
 * client. The base activities and fragments read it through getInstance.
 */
package com.melroro.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.melroro.util.LogUtils;
import com.lidroid.xutils.HttpUtils;
import com.tencent.bugly.crashreport.CrashReport;

public class MelroRoApplication extends Application implements Thread.UncaughtExceptionHandler {
    /**
     * Set only in onCreate; it stays null if read before the application is created.
     */
    public static MelroRoApplication instance;
    public static Context MelroroContext;
    public String correntpwd;
    public HttpUtils http;
    public Activity mForBase;


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MelroroContext = instance;
        // This replaces any default handler installed earlier, so every uncaught exception now
        // reaches uncaughtException below.
        Thread.setDefaultUncaughtExceptionHandler(this);
        //调用异常日志的包集成
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        http = new HttpUtils();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtils.i("uncaughtException");
        // After logging a fixed message, the process is ended at once.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static MelroRoApplication getInstance() {
        return instance;
    }

}
