/*
 * Relays the system's screen-on and screen-off broadcasts to one ScreenStateListener. The receiver
 * is registered on the application context, so it is not tied to any activity's lifetime.
 * registerListener stores the callback before it registers the receiver, so the listener field is
 * already set when the first broadcast arrives.
 */
package com.melroro.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听屏幕灭/亮
 */
public class ScreenBroadcastListener {
    private final Context mContext;
    private ScreenStateListener mListener;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                mListener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                mListener.onScreenOff();
            }
        }
    };

    public ScreenBroadcastListener(Context context) {
        mContext = context.getApplicationContext();
    }

    public void registerListener(ScreenStateListener listener) {
        mListener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        mContext.registerReceiver(mReceiver, filter);
    }

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();
    }
}
