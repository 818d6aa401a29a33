// Stand-in for CrashReport (Bugly, a remote crash-reporting service): reports nothing, only logs; installs no crash handler.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    public static void initCrashReport(Context context, String appId, boolean debug) {
        Log.i("CrashReport", "crash reporting stand-in: app id " + appId + ", debug " + debug + "; nothing is sent");
    }
}
