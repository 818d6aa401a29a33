/*
 * Lets the user view and change one numbered bike setting over BLE, chosen by the byte extra
 * "TypeBLE". onCreate reads the setting type, asks the main activity's bleDeviceAction for the
 * current value, and sets the input field's allowed digits, length and range for that type. While
 * the activity is resumed, replies and results arrive as broadcasts. MyBroadcast stores the reply
 * fields and posts a numbered message to handler, which shows a status popup or the value. The
 * finish button writes the typed value back, and a success broadcast triggers a fresh read so the
 * shown value follows the device.
 */
package com.melroro.main.bike;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flsmart.jinxkebike.R;
import com.melroro.base.BaseActivity;
import com.melroro.main.MainActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.simple.alan.svprogresshud.SVProgressHUD;

public class BLEDetailSettingActivity extends BaseActivity {

	//region instantiated object

	/**
	 * define view object
	 */
	@ViewInject(R.id.part_titlebar_center_text) private TextView mTitleTv;
	@ViewInject(R.id.part_titlebar_left_imagebtn) private ImageButton mBackBtn;

	@ViewInject(R.id.detail_setting_data) private TextView mDataTv;
	@ViewInject(R.id.detail_setting_edit) private EditText mEdit;
	@ViewInject(R.id.detail_setting_tip) private TextView mTipTv;

	@ViewInject(R.id.detail_setting_refresh) private Button mRefreshBtn;
	@ViewInject(R.id.detail_setting_btn) private Button mFinishBtn;

	/**
	 * Broadcast Receiver
	 */
	private BroadcastReceiver receiver;
	/**
	 * Supplies bleDeviceAction, through which every read and write in this screen is sent; it is
	 * set in initdata before the first read.
	 */
	private MainActivity mMainActivity;


	/**
	 * Definition handler
	 */
	Handler handler = new Handler(){
		// Each message number matches one broadcast handled in MyBroadcast: 1 setting succeeded, 2
		// setting failed, 3 bike disconnected, 4 a value reply is ready in order, data and data2,
		// and 5 the command does not exist.
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

				case 1:
					SVProgressHUD.showSuccessWithStatus(mContext, getString(R.string.set_success), 1000);
					break;

				case 2:
					SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.set_fail), 1000);
					break;

				case 3:
					SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.LSBLE_BikeHasBeenDisconnected), 1000);
					break;
				case 4:

					// A reply is shown only when its reported type equals the type this screen
					// edits, so replies for other settings are ignored.
					if (typeble == order) {
						if (typeble == 0x20) {//背光
							mDataTv.setText(String.format(getString(R.string.LS_Detail_ShowDate),data));
						}else if (typeble == 0x21) {//自动关机
							mDataTv.setText(String.format(getString(R.string.LS_Detail_ShowDate),data));
						}else if (typeble == 0x22) {//电池电压
							mDataTv.setText(String.format(getString(R.string.LS_Detail_ShowDate),data));
						}else if (typeble == 0x23) {//轮径
							// Two-byte values are rebuilt from a low byte in data and a high byte
							// in data2. For example, data 5 and data2 1 give "05" and "1", joined
							// as hex "105", which is 261.
							String low = padToTwoDigits(Integer.toHexString(data & 0xFF));
							String allhex = Integer.toHexString(data2 & 0xFF) + low;
							mDataTv.setText(String.format(getString(R.string.LS_Detail_ShowDate), Integer.valueOf(allhex,16)));
						}else if (typeble == 0x24) {
							mDataTv.setText(String.format(getString(R.string.LS_Detail_ShowDate),data));
						}else if (typeble == 0x25) {
							// For this type the edit field is cut back to two characters again
							// each time a reply arrives.
							mEdit.setFilters(new InputFilter[]{
									new InputFilter.LengthFilter(2)
							});//最大长度设置为2
							mDataTv.setText(String.format(getString(R.string.LS_Detail_ShowDate),data));
						}
						else if (typeble == 0x26) {
							mDataTv.setText(String.format(getString(R.string.LS_Detail_ShowDate),data));
						}
						else if (typeble == 0x27) {
							mDataTv.setText(String.format(getString(R.string.LS_Detail_ShowDate),data));
						}
						else if (typeble == 0x28) {
							mDataTv.setText(String.format(getString(R.string.LS_Detail_ShowDate),data));
						}
						else if (typeble == 0x29) {
							String low = padToTwoDigits(Integer.toHexString(data & 0xFF));
							String allhex = Integer.toHexString(data2 & 0xFF) + low;
							mDataTv.setText(String.format(getString(R.string.LS_Detail_ShowDate), Integer.valueOf(allhex,16)));
						}
						else if (typeble == 0x2A) {
							mDataTv.setText(String.format(getString(R.string.LS_Detail_ShowDate),data));
						}
						else if (typeble == 0x2B) {
							mDataTv.setText(String.format(getString(R.string.LS_Detail_ShowDate),data));
						}
						else if (typeble == 0x2C) {
							mDataTv.setText(String.format(getString(R.string.LS_Detail_ShowDate),data));
						}
						else if (typeble == 0x2D) {
							mDataTv.setText(String.format(getString(R.string.LS_Detail_ShowDate),data));
							// After showing this type's value, a further write is sent through
							// setOrder with the fixed arguments 1 and 21.
							mMainActivity.bleDeviceAction.setOrder(1,21);
						}
						else if (typeble == 0x2E) {
							mDataTv.setText(String.format(getString(R.string.LS_Detail_ShowDate),data));
						}
						else if (typeble == 0x2F) {
							mDataTv.setText(String.format(getString(R.string.LS_Detail_ShowDate),data));
						}
						else if (typeble == 0x30) {
							mDataTv.setText(String.format(getString(R.string.LS_Detail_ShowDate),data));
						}
					}

					break;

				case 5:
					SVProgressHUD.showErrorWithStatus(mContext, "指令不存在", 1000);
					break;

				default:
					break;
			}
		}
	};
	private Toast myToast;
	/**
	 * The setting type read from the launching intent; it selects the tip, input rules, read and
	 * write commands, and which replies are shown.
	 */
	private byte typeble;
	/**
	 * order, data and data2 are written by the receiver just before it posts message 4, and are
	 * read by handler when that message runs.
	 */
	private int order;
	private int data;
	private int data2;

	/**
	 * Delay in milliseconds after which showMyToast cancels its toast, shortening the long toast
	 * duration.
	 */
	long toastShowTime = 1500L;

	//endregion

	//region instantiated method

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble_detail_setting);
		ViewUtils.inject(this);
		// initdata must run before initview and setclick, because both use typeble, and readdata
		// needs mMainActivity.
		initdata();
		initview();
		setclick();
	}

	public void initdata() {

		receiver = new MyBroadcast();
		mMainActivity = (MainActivity) mApplication.mForBase;

		// If the extra is missing, typeble stays 0, no input rules are set, and onClick skips
		// refresh and set.
		typeble = getIntent().getByteExtra("TypeBLE",(byte)0);
		readdata();
	}

	public void initview() {

		mTitleTv.setText(getIntent().getStringExtra("TypeName"));
		mBackBtn.setBackgroundResource(R.drawable.all_back);
		// Each branch sets the tip text, the accepted digit characters, a maximum length and a
		// numeric range. The finish button is enabled only while the typed value passes all of
		// them.
		if(typeble == 0x20) {
//			00（0）表示关闭背光，01-09（1-9）表示亮度1-9（1最暗，9最亮）
			mTipTv.setText("0~9，0=关闭背光，9=最亮");
			mEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			mEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
			addwatcher(mEdit,0,9,mFinishBtn);

		}else if(typeble == 0x21){
			mTipTv.setText("0~60，锁屏下延时自动关机，0=不关机，单位s");
			mEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			mEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
			addwatcher(mEdit,0,60,mFinishBtn);

		}else if(typeble == 0x22){
			mTipTv.setText("0~3，0=24V，1=36V，2=48V，3=60V");
			mEdit.setKeyListener(DigitsKeyListener.getInstance("0123"));
			mEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
			addwatcher(mEdit,0,3,mFinishBtn);

		}else if(typeble == 0x23) {
			mTipTv.setText("50~500，单位 0.1 inch");
			mEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			mEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
			addwatcher(mEdit,50,500,mFinishBtn);

		}else if(typeble == 0x24){
			mTipTv.setText("1~100");
			mEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			mEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
			addwatcher(mEdit,1,100,mFinishBtn);

		}else if(typeble == 0x25){
			mTipTv.setText("0~50，单位 km/h，0=不限速");
			mEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			mEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
			addwatcher(mEdit,0,50,mFinishBtn);

		}else if (typeble == 0x26) {
			mTipTv.setText("0~2，0=纯助力，1=纯电动，2=混合");
			mEdit.setKeyListener(DigitsKeyListener.getInstance("012"));
			mEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
			addwatcher(mEdit,0,2,mFinishBtn);

		}else if(typeble == 0x27){
			mTipTv.setText("0~1，0=零起动，1=非零起动");
			mEdit.setKeyListener(DigitsKeyListener.getInstance("01"));
			mEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
			addwatcher(mEdit,0,1,mFinishBtn);

		}else if(typeble == 0x28){
			mTipTv.setText("0~255，0=不限，单位A");
			mEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			mEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
			addwatcher(mEdit,0,255,mFinishBtn);

		}else if(typeble == 0x29){
			mTipTv.setText("0~600，单位 0.1V");
			mEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			mEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
			addwatcher(mEdit,0,600,mFinishBtn);

		}else if (typeble == 0x2A) {
			mTipTv.setText("3~24");
			mEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			mEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
			addwatcher(mEdit,3,24,mFinishBtn);

		}else if (typeble == 0x2B) {
			mTipTv.setText("0~5，0最弱，5最强");
			mEdit.setKeyListener(DigitsKeyListener.getInstance("012345"));
			mEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
			addwatcher(mEdit,0,5,mFinishBtn);

		}else if (typeble == 0x2C) {
			mTipTv.setText("5,8,12，5=5 磁钢，8=8 磁钢，12=12 磁钢");
			// The allowed digits are 1, 2, 5 and 8; the watcher lets only 5, 8 and 12 through.
			mEdit.setKeyListener(DigitsKeyListener.getInstance("1258"));
			mEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
			addwatcher(mEdit,5,12,mFinishBtn);

		}else if (typeble == 0x2D) {
			mTipTv.setText("0~2，0=3档，1=5档，2=9档");
			mEdit.setKeyListener(DigitsKeyListener.getInstance("012"));
			mEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
			addwatcher(mEdit,0,2,mFinishBtn);
		
		}else if (typeble == 0x2E) {
			mTipTv.setText("0~1，0=正常转把，1=助力推行转把");
			mEdit.setKeyListener(DigitsKeyListener.getInstance("01"));
			mEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
			addwatcher(mEdit,0,1,mFinishBtn);
		
		}else if (typeble == 0x2F) {
			mTipTv.setText("0~1，0=不分档，1=分档，控制器的转把速度受仪表发送的PWM控制");
			mEdit.setKeyListener(DigitsKeyListener.getInstance("01"));
			mEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
			addwatcher(mEdit,0,1,mFinishBtn);

		}else if (typeble == 0x30) {
			mTipTv.setText("0~3，0=无缓启效果，1、2、3表示缓启参数，参数越大缓启效果越明显");
			mEdit.setKeyListener(DigitsKeyListener.getInstance("0123"));
			mEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
			addwatcher(mEdit,0,3,mFinishBtn);
		}

	}

	/**
	 * Returns a two-character hex string unchanged and prefixes one character with "0". Any other
	 * length, such as an empty string, yields "0".
	 */
	private String padToTwoDigits(String hex) {
		String padded = "";
		if (hex.length() == 2) {
			padded = hex;
		}else if (hex.length() == 1){
			padded = "0" + hex;
		}else {
			padded = "0";
		}
		return padded;
	}

	/**
	 * Attaches a watcher that re-checks the whole text after every edit and enables btn only when
	 * the value lies in min..max inclusive.
	 */
	private void addwatcher (final EditText ed, final int min,final int max, final Button btn) {

		ed.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
					// Empty text counts as out of range, so the finish button cannot send an empty
					// value.
					if(TextUtils.isEmpty(s.toString())){
						showMyToast("不在取值范围", toastShowTime);
						btn.setEnabled(false);
					}else {
						// The key listeners accept digits only and the length filters allow at
						// most three, so this parse stays within int range.
						int value = Integer.valueOf(s.toString());
						// Type 0x2C accepts only the listed values. For example, 10 is within
						// 5..12 but is still rejected.
						if (value >= min && value <= max
								&& (typeble != 0x2C || value == 5 || value == 8 || value == 12)) {
							cancleMyToast();
							btn.setEnabled(true);
						} else {
							showMyToast("不在取值范围", toastShowTime);
							btn.setEnabled(false);
						}
					}
			}
		});
	}

	/**
	 * Any earlier toast is cancelled before a new one is built, so repeated invalid edits show one
	 * message rather than a queue.
	 */
	private void showMyToast(String message,long time) {
		if (myToast != null) {
			myToast.cancel();
			myToast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
		}else {
			myToast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
		}
		myToast.show();
		Runnable runnable = new Runnable() {//关闭提示
			@Override
			public void run() {
				cancleMyToast();
			}
		};
		// The delayed cancel runs on handler's thread after time milliseconds.
		handler.postDelayed(runnable, time);
	}

	private void cancleMyToast() {
		if(myToast != null){
			myToast.cancel();
		}
	}

	/**
	 * Only sends the read request. The value arrives later as an ACTION_Detail_Settting broadcast
	 * and is displayed through message 4.
	 */
	private void readdata() {
		mMainActivity.bleDeviceAction.readOrder(typeble);
	}

	private void setdata() {

		// These types send the typed number as a single value together with the type.
		if (typeble == 0x20 || typeble == 0x21 || typeble == 0x22
				|| typeble == 0x24 || typeble == 0x25 || typeble == 0x26
				|| typeble == 0x27 || typeble == 0x28 || typeble == 0x2A
				|| typeble == 0x2B || typeble == 0x2C || typeble == 0x2D
				|| typeble == 0x2E || typeble == 0x2F || typeble == 0x30) {
			mMainActivity.bleDeviceAction.setOrder(Integer.valueOf(mEdit.getText().toString()), typeble);
		}

		if (typeble == 0x23 || typeble == 0x29) {
			int value = Integer.valueOf(mEdit.getText().toString());
			// Two-byte types split the value into low and high bytes. For example, 261 is sent as
			// 5 and 1, the reverse of how handler rebuilds it.
			mMainActivity.bleDeviceAction.setOrder(value&0xFF, value>>8,typeble);
		}
	}


	public void setclick() {

		mBackBtn.setOnClickListener(this);

		mRefreshBtn.setOnClickListener(this);

		mFinishBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.part_titlebar_left_imagebtn:
				finish();
				break;

			case R.id.detail_setting_refresh:
				// Type 0 means no setting was chosen, so no command is sent.
				if (typeble != 0x00) {
					readdata();
				}
				break;

			case R.id.detail_setting_btn:
				if (typeble != 0x00) {
					setdata();
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only while the activity is in the foreground. Broadcasts sent
		// while it is paused are not received here.
		registerReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterRecevier();
	}

	private void registerReceiver (){
		IntentFilter filter = new IntentFilter();
		filter.addAction("Melroro.android.ble.broadaction.action.ACTION_Settting_Success");
		filter.addAction("Melroro.android.ble.broadaction.action.ACTION_Settting_Fail");
		filter.addAction("Melroro.android.ble.broadaction.action.ACTION_Disconnect");
		filter.addAction("Melroro.android.ble.broadaction.action.ACTION_Detail_Settting");
		filter.addAction("Melroro.android.ble.broadaction.action.ACTION_Order_Null");
		registerReceiver(receiver, filter);
	}

	private void unregisterRecevier (){
		// unregisterReceiver throws if the receiver is not registered. The exception is swallowed
		// so onPause cannot fail.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
			//already unregistered
		}
	}

	private class MyBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("Melroro.android.ble.broadaction.action.ACTION_Settting_Success".equals(action)) {
				handler.sendEmptyMessage(1);
				// After a successful write the value is read again, so the displayed value comes
				// from the device rather than from the typed text.
				readdata();

			} else if ("Melroro.android.ble.broadaction.action.ACTION_Settting_Fail".equals(action)) {
				handler.sendEmptyMessage(2);

			}else if("Melroro.android.ble.broadaction.action.ACTION_Order_Null".equals(action)){
				handler.sendEmptyMessage(5);

			} else if ("Melroro.android.ble.broadaction.action.ACTION_Detail_Settting".equals(action)) {
				// The extras are copied into fields before message 4 is posted. If data extras are
				// missing they default to -1, whose low byte is 0xFF.
				order = intent.getIntExtra("TypeBleTo",0);
				data = intent.getIntExtra("TypeBleData",-1);
				data2 = intent.getIntExtra("TypeBleData2",-1);

				handler.sendEmptyMessage(4);

			} else if ("Melroro.android.ble.broadaction.action.ACTION_Disconnect".equals(action)) {
				handler.sendEmptyMessage(3);
				// The disconnect message is shown first. One second later the screen opens
				// MainActivity and closes itself.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startActivity(MainActivity.class);
						BLEDetailSettingActivity.this.finish();
					}
				}, 1000);

			}
		}
	}

	//endregion
}
