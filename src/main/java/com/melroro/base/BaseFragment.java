/*
 * Base for support-library fragments that gives them the same helpers as the base activities.
 * onCreate caches the host activity, the context and the application singleton. startActivity,
 * showToast and closekey all work through the host.
 */
package com.melroro.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class BaseFragment extends Fragment implements View.OnClickListener {

    public Activity mActivity;
    public Context mContext;
    public String token;
    public String userid;
    public MelroRoApplication mApplication;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs after the fragment is attached, so getActivity() is non-null here; both
        // fields keep this host reference for later calls.
        mActivity = getActivity();
        mContext = getActivity();
        mApplication = MelroRoApplication.getInstance();
    }

    /**
     * @Function: startActivity
     * @Description: 启动指定Activity
     */
    public <T> void startActivity(Class<T> clazz) {
        // Builds the Intent from the cached host context and starts it through
        // Fragment.startActivity, which hands it to the host activity.
        startActivity(new Intent(mContext, clazz));
    }

    /**
     * @Function: startActivity
     * @Description: 启动指定Activity
     */
    public <T> void startActivity(Class<T> clazz, String key, String value) {
        // A single string extra is stored under key for the started activity to read.
        Intent tonew = new Intent(mContext, clazz);
        tonew.putExtra(key, value);
        startActivity(tonew);
    }

    /**
     * @Function: showToast
     * @Description: 显示Toast信息
     */
    public void showToast(String str) {
        Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
    }


    /**
     * Empty by default; a subclass overrides this to handle clicks for views that use the fragment
     * as their listener.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * 关闭软键盘
     */
    public void closekey() {
        // Calls getActivity() directly rather than mActivity, so this is only valid while the
        // fragment is attached.
        View view = this.getActivity().getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
