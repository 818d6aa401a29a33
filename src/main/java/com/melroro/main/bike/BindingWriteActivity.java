/*
 * Lets the user type or correct a device number, prefilled from the "Scanimei" intent extra, and
 * saves it under the "imei" preference key. The commit button is enabled when the extra is
 * non-empty. After that it is enabled only while the text is exactly 15 characters. Committing
 * shows a success HUD for one second and then closes the screen through a delayed Handler post.
 */
package com.melroro.main.bike;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flsmart.jinxkebike.R;
import com.melroro.base.BaseActivity;
import com.melroro.util.SharedPreferencesUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.simple.alan.svprogresshud.SVProgressHUD;

public class BindingWriteActivity extends BaseActivity {
	@ViewInject(R.id.binding_write_btn)
	Button					mCommitBtn;
	@ViewInject(R.id.binding_write_title)
	RelativeLayout			mTitleRL;
	@ViewInject(R.id.binding_write_edit)
	EditText				mNumEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binding_write);
		// Injection has to follow setContentView so the annotated views exist before initView uses
		// them.
		ViewUtils.inject(BindingWriteActivity.this);
		initView();
	}

	private void initView() {
		mTitleRL.setBackgroundColor(Color.BLACK);
		TextView titleTV=mTitleRL.findViewById(R.id.part_titlebar_center_text);
		titleTV.setText(R.string.binding_zxing_write);
		ImageButton mBackBtn=mTitleRL.findViewById(R.id.part_titlebar_left_imagebtn);
		mBackBtn.setBackgroundResource(R.drawable.all_back);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		String num=this.getIntent().getStringExtra("Scanimei");
		// A non-empty extra enables commit without checking its length. An empty or absent one
		// leaves the field blank and the button in its layout state.
		if (!TextUtils.isEmpty(num)) {
			mNumEdit.setText(num);
			mCommitBtn.setEnabled(true);
		}
		mNumEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int len=s.length();
				// Example: typing the 15th character enables commit, while deleting one (14) or
				// adding a 16th disables it again. Only the length is checked, not the characters.
				if (len == 15) {
					mCommitBtn.setEnabled(true);
				}
				else {
					mCommitBtn.setEnabled(false);
				}
			}
		});

	}

	@OnClick(R.id.binding_write_btn)
	void OnClick(View v) {
		switch (v.getId()) {
		case R.id.binding_write_btn:
			// The text is stored with no further check; MapActivity only polls for a stored value
			// that is 15 characters and not all zeros.
			SharedPreferencesUtils.putString(mContext, "imei", mNumEdit.getText().toString());
			SVProgressHUD.showSuccessWithStatus(mContext, getString(R.string.binding_suc), 1000);
			// The finish waits the same 1000 ms as the HUD so the success message is seen before
			// the screen closes.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					finish();
				}
			}, 1000);
			break;

		default:
			break;
		}
	}
}
