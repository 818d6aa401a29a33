/*
 * Shared base for this app's plain activities: onCreate locks the screen to portrait and caches
 * this activity and the application singleton in public fields. The helper methods are built on
 * those cached values. The startActivity overloads wrap a target class in an explicit Intent,
 * showToast shows a short toast, and closekey hides the soft keyboard.
 */
package com.melroro.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * @类名: BaseActivity
 * @功能描述: 基类
 */
public class BaseActivity extends Activity implements View.OnClickListener {
    /**
     * Nothing in this class assigns these fields, so they stay null unless a subclass sets them.
     */
    public String token, userid;
    public Activity mActivty;
    public Context mContext;
    public MelroRoApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any subclass calls setContentView, so every subclass that calls
        // super.onCreate first is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mActivty = this;
        mContext = this;
        // Application.onCreate runs before any activity is created, so the static instance is
        // already set at this point.
        mApplication = MelroRoApplication.getInstance();
    }

    /**
     * @Function: startActivity
     * @Description: 启动指定Activity
     */
    public <T> void startActivity(Class<T> clazz) {
        startActivity(new Intent(this, clazz));
    }

    /**
     * @Function: startActivity
     * @Description: 启动指定Activity
     */
    public <T> void startActivity(Class<T> clazz, String key, String value) {
        // Uses mContext, which is only set in onCreate, so this overload must not be called before
        // then.
        Intent tonew = new Intent(mContext, clazz);
        // Adds a single string extra; the started activity reads it with getStringExtra(key).
        tonew.putExtra(key, value);
        startActivity(tonew);
    }

    /**
     * @Function: showToast
     * @Description: 显示Toast
     */
    public void showToast(String str) {
        Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Empty by default, so any view that uses this activity as its listener does nothing until a
     * subclass overrides onClick.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * 关闭软件盘
     */
    public void closekey() {
        // peekDecorView returns null when the window has no decor view yet, and in that case the
        // method does nothing.
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
