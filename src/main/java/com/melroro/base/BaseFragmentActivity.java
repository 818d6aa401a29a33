/*
 * Same base as the plain base activity, but extends the support FragmentActivity so it can host
 * support fragments such as BaseFragment. onCreate locks the screen to portrait and caches this
 * instance, the context and the application singleton. Those cached values back the intent
 * helpers, the toast and the keyboard hiding.
 */
package com.melroro.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class BaseFragmentActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * This class never assigns these fields.
     */
    public String token, userid;
    public Activity mActivity;
    public Context mContext;
    public MelroRoApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call runs in the base onCreate, so every subclass is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mActivity = this;
        mContext = this;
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
        // The Intent is built from mContext, so this overload works only after onCreate has run.
        Intent tonew = new Intent(mContext, clazz);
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
     * This is a no-op until a subclass overrides it.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * 关闭软件盘
     */
    public void closekey() {
        // If the decor view has not been created yet, this returns null and nothing is hidden.
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // A flags value of 0 hides the keyboard no matter how it was opened.
            inputmanager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
