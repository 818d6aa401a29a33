/*
 * Splash screen that shows its layout and uses a Timer to open MainActivity after a delay, then
 * finishes itself. onDestroy cancels the timer, so a screen destroyed before the delay ends
 * launches nothing.
 */
package com.melroro.main;

import android.os.Bundle;

import com.flsmart.jinxkebike.R;
import com.melroro.base.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class GuideActivity extends BaseActivity {
    private Timer mDelayTimer;
    /**
     * The delay is in milliseconds: 3000 means 3 seconds.
     */
    private long showDelayTime = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        //延时后进入主界面
        if (mDelayTimer == null) {
            mDelayTimer = new Timer();
            // TimerTask runs on the Timer's background thread, not the UI thread.
            mDelayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    startActivity(MainActivity.class);
                    // Finishing removes the splash screen from the back stack, so pressing back in
                    // MainActivity does not return here.
                    finish();
                }
            }, showDelayTime);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling discards the pending task when the screen is destroyed early.
        if (mDelayTimer != null) {
            mDelayTimer.cancel();
            mDelayTimer = null;
        }
    }

}
