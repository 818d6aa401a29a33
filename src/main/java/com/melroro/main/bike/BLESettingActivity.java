/*
 * Lets a user send settings commands to a connected bike over BLE and shows whether each one
 * worked. Every command goes through the bleDeviceAction object of the shared MainActivity.
 * Results come back as broadcasts that MyBroadcast turns into Handler messages, and handleMessage
 * then shows a progress-HUD notice or issues a follow-up command. The receiver is registered only
 * between onResume and onPause, so results that arrive while the screen is in the background are
 * not shown. Field set-up must run in onCreate's order: view injection, then initdata, then
 * initview, then setclick.
 */
package com.melroro.main.bike;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flsmart.jinxkebike.R;
import com.melroro.base.BaseActivity;
import com.melroro.main.MainActivity;
import com.melroro.util.LogUtils;
import com.melroro.util.SharedPreferencesUtils;
import com.melroro.util.ToolUtils;
import com.melroro.view.Dialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.simple.alan.svprogresshud.SVProgressHUD;

//蓝牙设置页
@SuppressLint("HandlerLeak")
public class BLESettingActivity extends BaseActivity {
	@ViewInject(R.id.part_titlebar_left_imagebtn)
	private ImageButton mBackBtn; // 返回
	@ViewInject(R.id.part_titlebar_center_text)
	private TextView mTitleTv; // 标题

	/**
	 * Label views found inside each setting row by initview; only the labels of the visible rows
	 * get text.
	 */
	private TextView mTv0, mTv1, mTv2, mTv3, mTv4, mTv5, mTv6, mTv7, mTv8,
			mTv9, mTva, mTvb, mTvc, mTvd, mTve, mTvf, mTv30, mTvClearMile,
			mTvRestore, mTvLanguage, mTv32;
	@ViewInject(R.id.ble_setting_0)
	private RelativeLayout mRL0;
	@ViewInject(R.id.ble_setting_1)
	private RelativeLayout mRL1;
	@ViewInject(R.id.ble_setting_2)
	private RelativeLayout mRL2;
	@ViewInject(R.id.ble_setting_3)
	private RelativeLayout mRL3;
	@ViewInject(R.id.ble_setting_4)
	private RelativeLayout mRL4;
	@ViewInject(R.id.ble_setting_5)
	private RelativeLayout mRL5;
	@ViewInject(R.id.ble_setting_6)
	private RelativeLayout mRL6;
	@ViewInject(R.id.ble_setting_7)
	private RelativeLayout mRL7;
	@ViewInject(R.id.ble_setting_8)
	private RelativeLayout mRL8;
	@ViewInject(R.id.ble_setting_9)
	private RelativeLayout mRL9;
	@ViewInject(R.id.ble_setting_a)
	private RelativeLayout mRLa;
	@ViewInject(R.id.ble_setting_b)
	private RelativeLayout mRLb;
	@ViewInject(R.id.ble_setting_c)
	private RelativeLayout mRLc;
	@ViewInject(R.id.ble_setting_d)
	private RelativeLayout mRLd;
	@ViewInject(R.id.ble_setting_e)
	private RelativeLayout mRLe;
	@ViewInject(R.id.ble_setting_f)
	private RelativeLayout mRLf;
	@ViewInject(R.id.ble_setting_30)
	private RelativeLayout mRL30;
	@ViewInject(R.id.ble_setting_clear_mile)
	private RelativeLayout mRLClearMile;
	@ViewInject(R.id.ble_setting_restore)
	private RelativeLayout mRLRestore;
	@ViewInject(R.id.ble_setting_changelanguage)
	private RelativeLayout mRLLanguage;
	@ViewInject(R.id.ble_setting_32)
	private RelativeLayout mRL32;
	/**
	 * Opens the password dialog; like the rename row, it sits outside mSettingLL, so it stays
	 * available for both setting types.
	 */
	@ViewInject(R.id.ble_setting_pwd_RL)
	private RelativeLayout mPwdRL;
	@ViewInject(R.id.ble_setting_rename_RL)
	private RelativeLayout mRenameRL;
	/**
	 * Container that initview shows for "AdminSet" and hides for "UserSet"; any other type leaves
	 * the layout's default visibility.
	 */
	@ViewInject(R.id.ble_settting_LL)
	private LinearLayout mSettingLL;

	/**
	 * New password held between the confirm dialog and the success broadcast; messages 16 and 17
	 * and the saved preference all read it.
	 */
	private String newpwd;
	/**
	 * Setting type from the "TypeSetting" extra. initview calls equals on it, so the extra must be
	 * present.
	 */
	private String UserType;
	/**
	 * Shared MainActivity taken from the application object; every command is sent through its
	 * bleDeviceAction.
	 */
	private MainActivity mMainActivity;
	private BroadcastReceiver receiver;
	/**
	 * Runs on the main thread, so the broadcast receiver and dialog callbacks post message codes
	 * here instead of touching the UI directly. Codes 1 to 9 show notices, 16 and 17 send password
	 * commands, and 32 closes the screen.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Codes 1 to 4 close the HUD after 1*1000L = 1000 ms. Codes 5 to 9 call the overload
			// without a duration.
			case 1:
				SVProgressHUD.showSuccessWithStatus(mContext,
						getString(R.string.set_success),1*1000L);
				break;
			case 2:
				SVProgressHUD.showErrorWithStatus(mContext,
						getString(R.string.set_fail),1*1000L);
				break;
			case 3:
				SVProgressHUD.showErrorWithStatus(mContext,
						getString(R.string.LSBLE_BikeHasBeenDisconnected),1*1000L);
				break;
			case 4:
				SVProgressHUD.showInfoWithStatus(mContext,
						getString(R.string.LS_Order_Null),1*1000L);
				break;
			case 5:
				SVProgressHUD.showInfoWithStatus(mContext,
						getString(R.string.LSBLE_BLE_PwdTip));
				break;
			case 6:
				SVProgressHUD.showInfoWithStatus(mContext,
						getString(R.string.LS_ModifyBLE_PasswordNew_NotMatch));
				break;
			case 7:
				SVProgressHUD.showInfoWithStatus(mContext,
						getString(R.string.LS_ModifyBLE_PasswordOld_New));
				break;
			case 8:
				SVProgressHUD.showInfoWithStatus(mContext,
						getString(R.string.LS_ModifyBLE_PasswordOld_Old));
				break;
			case 9:
				SVProgressHUD.showInfoWithStatus(mContext,
						getString(R.string.LS_NewNameCannotEmpty));
				break;
			// Sent by the password dialog once the inputs pass its checks; the new password is
			// turned into bytes by ToolUtils.passwdToByte before it is sent as a command.
			case 16:
				mMainActivity.bleDeviceAction.setPwdOrder(ToolUtils
						.passwdToByte(newpwd));
				break;
			// Queued by the receiver right after code 1 on a settings-success broadcast, so the
			// success notice runs before bleDeviceAction records the new password.
			case 17:
				mMainActivity.bleDeviceAction.setpwd(newpwd);
				break;
			case 32:
				finish();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble_setting);
		// Fills the @ViewInject fields; initview reads them, so this must come first.
		ViewUtils.inject(this);
		// initdata must run before initview, which reads UserType and mMainActivity.
		initdata();
		initview();
		setclick();
	}

	public void initdata() {
		receiver = new MyBroadcast();
		// The cast assumes the application's mForBase holds the MainActivity.
		mMainActivity = (MainActivity) mApplication.mForBase;
		UserType = getIntent().getStringExtra("TypeSetting"); // 设置类型
	}

	public void initview() {
		mTitleTv.setText(R.string.LSEBike_Settings);
		mBackBtn.setBackgroundResource(R.drawable.all_back);
		// Each row contains a view with the same id, part_setting_text, so the lookup is scoped to
		// the row rather than to the activity.
		mTv0 = mRL0.findViewById(R.id.part_setting_text);
		mTv1 = mRL1.findViewById(R.id.part_setting_text);
		mTv2 = mRL2.findViewById(R.id.part_setting_text);
		mTv3 = mRL3.findViewById(R.id.part_setting_text);
		mTv4 = mRL4.findViewById(R.id.part_setting_text);
		mTv5 = mRL5.findViewById(R.id.part_setting_text);
		mTv6 = mRL6.findViewById(R.id.part_setting_text);
		mTv7 = mRL7.findViewById(R.id.part_setting_text);
		mTv8 = mRL8.findViewById(R.id.part_setting_text);
		mTv9 = mRL9.findViewById(R.id.part_setting_text);
		mTva = mRLa.findViewById(R.id.part_setting_text);
		mTvb = mRLb.findViewById(R.id.part_setting_text);
		mTvc = mRLc.findViewById(R.id.part_setting_text);
		mTvd = mRLd.findViewById(R.id.part_setting_text);
		mTve = mRLe.findViewById(R.id.part_setting_text);
		mTvf = mRLf.findViewById(R.id.part_setting_text);
		mTv30 = mRL30.findViewById(R.id.part_setting_text);
		mTvClearMile = mRLClearMile
				.findViewById(R.id.part_setting_text);
		mTvRestore = mRLRestore.findViewById(R.id.part_setting_text);
		mTvLanguage = mRLLanguage
				.findViewById(R.id.part_setting_text);
		mTv32 = mRL32.findViewById(R.id.part_setting_text);
		// Labels are set only for the rows left visible: 2 to 6, c, d, mile clearing, restore,
		// language and row 32.
		mTv2.setText(R.string.LS_Detail_Data2);
		mTv3.setText(R.string.LS_Detail_Data3);
		mTv4.setText(R.string.LS_Detail_Data4);
		mTv5.setText(R.string.LS_Detail_Data5);
		mTv6.setText(R.string.LS_Detail_Data6);
		mTvc.setText(R.string.LS_Detail_Datac);
		mTvd.setText(R.string.LS_Detail_Datad);
		mTvClearMile.setText(R.string.LS_Detail_Clear); // 清零里程
		mTvRestore.setText(R.string.LS_Detail_Restore);
		mTvLanguage.setText(R.string.LS_Detail_Data31);
		mTv32.setText(R.string.LS_Detail_Data32);
		// Hides rows 0, 1, 7, 8, 9, a, b, e, f and 30. Their detail-screen cases stay in onClick.
		mRL0.setVisibility(View.GONE);
		mRL1.setVisibility(View.GONE);
		mRL7.setVisibility(View.GONE);
		mRL8.setVisibility(View.GONE);
		mRL9.setVisibility(View.GONE);
		mRLa.setVisibility(View.GONE);
		mRLb.setVisibility(View.GONE);
		mRLe.setVisibility(View.GONE);
		mRLf.setVisibility(View.GONE);
		mRL30.setVisibility(View.GONE);
		if (UserType.equals("AdminSet")) {
			mSettingLL.setVisibility(View.VISIBLE);
		} else if (UserType.equals("UserSet")) {
			mSettingLL.setVisibility(View.GONE);
		}
		// Closes the screen at once if the bike is not connected. The rest of onCreate, including
		// setclick, still runs.
		if (!mMainActivity.bleDeviceAction.isConnect) {
			this.finish();
		}
	}

	public void setclick() {
		// The activity is the listener for every row, so onClick separates them by view id.
		mBackBtn.setOnClickListener(this);
		mPwdRL.setOnClickListener(this);
		mRenameRL.setOnClickListener(this);
		mRL2.setOnClickListener(this);
		mRL3.setOnClickListener(this);
		mRL4.setOnClickListener(this);
		mRL5.setOnClickListener(this);
		mRL6.setOnClickListener(this);
		mRL7.setOnClickListener(this);
		mRL8.setOnClickListener(this);
		mRL9.setOnClickListener(this);
		mRLa.setOnClickListener(this);
		mRLb.setOnClickListener(this);
		mRLc.setOnClickListener(this);
		mRLd.setOnClickListener(this);
		mRLClearMile.setOnClickListener(this);
		mRLRestore.setOnClickListener(this);
		mRLLanguage.setOnClickListener(this);
		mRL32.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.ble_setting_pwd_RL:
			// Opens a three-field dialog (old, new, confirm) that is given the digit string and
			// the length 6. The password command itself is sent from the handler.
			Dialog.showInputconfirmDialog(mContext,
					getString(R.string.LS_ModifyBLEPassword), "0123456789", 6,
					getString(R.string.LS_ModifyBLE_PasswordOld),
					getString(R.string.LS_Passwordlengthis6New),
					getString(R.string.LS_ModifyBLE_PasswordNew_Confirm),
					getString(R.string.cancel), getString(R.string.modify),
					new Dialog.DialogInputconfirmClickListener() {

						@Override
						public void confirm(String oldinput, String input,
								String inputconfirm) {
							// Checks run in order: old length, old value against
							// bleDeviceAction.blepwd, new length, new equal to old, then confirm.
							// Example: old "123456" matching blepwd, new and confirm both
							// "654321", stores newpwd and posts 16. The same old with new "123456"
							// posts 7.
							if (oldinput.length() == 6) { // 输入密码长度为6
								if (oldinput.equals(mMainActivity.bleDeviceAction.blepwd)) { // 判断旧密码
									if (input.length() == 6) {
										if (oldinput.equals(input)) {
											handler.sendEmptyMessage(7);
										} else {
											// The confirm field needs no separate length check,
											// because it must equal the new password, which is
											// already known to be 6 long.
											if (input.equals(inputconfirm)) { // 新密码输入两次一致,才发送修改密码命令
												newpwd = input;
												handler.sendEmptyMessage(16);
											} else {
												handler.sendEmptyMessage(6);
											}
										}
									} else {
										// A wrong-length new password and a wrong-length old one
										// (below) both post code 5.
										handler.sendEmptyMessage(5);
									}
								} else {
									handler.sendEmptyMessage(8);
								}
							} else {
								handler.sendEmptyMessage(5);
							}
						}

						@Override
						public void cancel() {

						}
					});
			break;
		case R.id.ble_setting_rename_RL:
			// Opens the rename dialog with a character string, the number 15 and the default text
			// "123". The reply arrives as ReName_Success or ReName_Fail and shows code 1 or 2.
			Dialog.showInputDialog(this, getString(R.string.LS_ModifyBLEName),
					"qwertyuiopasdfghjklzxcvbnm0123456789QWERTYUIOPASDFGHJKLZXCVBNM`,./;'[]-=*-+\\~!@#$%^&*()",
					15, getString(R.string.LS_ModifyBLEName), "123",
					new Dialog.DialogInputClickListener() {

						@Override
						public void confirm(String input) {
							// Logs the input in hex through the same byte conversion used for
							// passwords; this runs before the empty check, so empty input is
							// logged too.
							LogUtils.i("输入:"
									+ ToolUtils.byte2Hex(ToolUtils
											.passwdToByte(input)));
							if (TextUtils.isEmpty(input)) {
								handler.sendEmptyMessage(9);
							} else {
								// Only non-empty names reach the device; empty input posts code 9
								// instead.
								mMainActivity.bleDeviceAction.renameBLE(input);
							}
						}

						@Override
						public void cancel() {

						}
					});
			break;
		// Each detail row opens BLEDetailSettingActivity with a byte type and its row label; the
		// types run from 32 for row 0 to 48 for row 30, one number per row in order.
		case R.id.ble_setting_0:
			intent = new Intent(mContext, BLEDetailSettingActivity.class);
			intent.putExtra("TypeBLE", (byte) 32);
			intent.putExtra("TypeName", mTv0.getText().toString());
			startActivity(intent);
			break;
		case R.id.ble_setting_1:
			intent = new Intent(mContext, BLEDetailSettingActivity.class);
			intent.putExtra("TypeBLE", (byte) 33);
			intent.putExtra("TypeName", mTv1.getText().toString());
			startActivity(intent);
			break;
		case R.id.ble_setting_2:
			intent = new Intent(mContext, BLEDetailSettingActivity.class);
			intent.putExtra("TypeBLE", (byte) 34);
			intent.putExtra("TypeName", mTv2.getText().toString());
			startActivity(intent);
			break;
		case R.id.ble_setting_3:
			intent = new Intent(mContext, BLEDetailSettingActivity.class);
			intent.putExtra("TypeBLE", (byte) 35);
			intent.putExtra("TypeName", mTv3.getText().toString());
			startActivity(intent);
			break;
		case R.id.ble_setting_4:
			intent = new Intent(mContext, BLEDetailSettingActivity.class);
			intent.putExtra("TypeBLE", (byte) 36);
			intent.putExtra("TypeName", mTv4.getText().toString());
			startActivity(intent);
			break;
		case R.id.ble_setting_5:
			intent = new Intent(mContext, BLEDetailSettingActivity.class);
			intent.putExtra("TypeBLE", (byte) 37);
			intent.putExtra("TypeName", mTv5.getText().toString());
			startActivity(intent);
			break;
		case R.id.ble_setting_6:
			intent = new Intent(mContext, BLEDetailSettingActivity.class);
			intent.putExtra("TypeBLE", (byte) 38);
			intent.putExtra("TypeName", mTv6.getText().toString());
			startActivity(intent);
			break;
		case R.id.ble_setting_7:
			intent = new Intent(mContext, BLEDetailSettingActivity.class);
			intent.putExtra("TypeBLE", (byte) 39);
			intent.putExtra("TypeName", mTv7.getText().toString());
			startActivity(intent);
			break;
		case R.id.ble_setting_8:
			intent = new Intent(mContext, BLEDetailSettingActivity.class);
			intent.putExtra("TypeBLE", (byte) 40);
			intent.putExtra("TypeName", mTv8.getText().toString());
			startActivity(intent);
			break;
		case R.id.ble_setting_9:
			intent = new Intent(mContext, BLEDetailSettingActivity.class);
			intent.putExtra("TypeBLE", (byte) 41);
			intent.putExtra("TypeName", mTv9.getText().toString());
			startActivity(intent);
			break;
		case R.id.ble_setting_a:
			intent = new Intent(mContext, BLEDetailSettingActivity.class);
			intent.putExtra("TypeBLE", (byte) 42);
			intent.putExtra("TypeName", mTva.getText().toString());
			startActivity(intent);
			break;
		case R.id.ble_setting_b:
			intent = new Intent(mContext, BLEDetailSettingActivity.class);
			intent.putExtra("TypeBLE", (byte) 43);
			intent.putExtra("TypeName", mTvb.getText().toString());
			startActivity(intent);
			break;
		case R.id.ble_setting_c:
			intent = new Intent(mContext, BLEDetailSettingActivity.class);
			intent.putExtra("TypeBLE", (byte) 44);
			intent.putExtra("TypeName", mTvc.getText().toString());
			startActivity(intent);
			break;
		case R.id.ble_setting_d:
			intent = new Intent(mContext, BLEDetailSettingActivity.class);
			intent.putExtra("TypeBLE", (byte) 45);
			intent.putExtra("TypeName", mTvd.getText().toString());
			startActivity(intent);
			break;
		case R.id.ble_setting_e:
			intent = new Intent(mContext, BLEDetailSettingActivity.class);
			intent.putExtra("TypeBLE", (byte) 46);
			intent.putExtra("TypeName", mTve.getText().toString());
			startActivity(intent);
			break;
		case R.id.ble_setting_f:
			intent = new Intent(mContext, BLEDetailSettingActivity.class);
			intent.putExtra("TypeBLE", (byte) 47);
			intent.putExtra("TypeName", mTvf.getText().toString());
			startActivity(intent);
			break;
		case R.id.ble_setting_30:
			intent = new Intent(mContext, BLEDetailSettingActivity.class);
			intent.putExtra("TypeBLE", (byte) 48);
			intent.putExtra("TypeName", mTv30.getText().toString());
			startActivity(intent);
			break;
		// Mile clearing, restore, language and unit each ask first in a select dialog. Only a
		// dialog callback sends the command.
		case R.id.ble_setting_clear_mile: // 清零里程
			Dialog.showSelectDialog(mContext,
					getString(R.string.LS_Detail_Clear),
					getString(R.string.no), getString(R.string.yes),
					new Dialog.DialogClickListener() {

						@Override
						public void confirm() {
							// Success arrives as ACTION_Clear_Mile_Success and shows code 1; there
							// is no separate failure case here.
							mMainActivity.bleDeviceAction.clearMileOrder();
						}

						@Override
						public void cancel() {

						}
					});
			break;
		case R.id.ble_setting_restore: // 恢复出厂
			Dialog.showSelectDialog(mContext,
					getString(R.string.LS_Detail_Restore),
					getString(R.string.no), getString(R.string.yes),
					new Dialog.DialogClickListener() {

						@Override
						public void confirm() {
							// On ACTION_Restore_Success the receiver shows a success notice and
							// then re-reads several values from the device.
							mMainActivity.bleDeviceAction.setRestoreOrder();
						}

						@Override
						public void cancel() {

						}
					});
			break;
		case R.id.ble_setting_changelanguage:
			Dialog.showSelectDialog(mContext,
					getString(R.string.LS_Detail_Data31), "English", "中文",
					new Dialog.DialogClickListener() {

						@Override
						public void confirm() {
							// The confirm callback sends language 0 and the cancel callback sends
							// 1, so closing the dialog through cancel also sends a command.
							mMainActivity.bleDeviceAction
									.changeBoradLanguageOrder(0);
						}

						@Override
						public void cancel() { // 中文
							mMainActivity.bleDeviceAction
									.changeBoradLanguageOrder(1);
						}
					});
			break;
		// As with language, confirm sends unit 0 and cancel sends unit 1. Success triggers
		// readOrder(50).
		case R.id.ble_setting_32:
			Dialog.showSelectDialog(mContext,
					getString(R.string.LS_Detail_Data32), "mPh", "km",
					new Dialog.DialogClickListener() {

						@Override
						public void confirm() {
							mMainActivity.bleDeviceAction
									.setUnitOrder(0);
						}

						@Override
						public void cancel() {
							mMainActivity.bleDeviceAction
									.setUnitOrder(1);
						}
					});
			break;
		case R.id.part_titlebar_left_imagebtn: // 返回
			this.finish();
			break;
		}
	}

	// 蓝牙广播
	private class MyBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("Melroro.android.ble.broadaction.action.ACTION_Settting_Success".equals(action)) {
				handler.sendEmptyMessage(1);
				// Code 17 is queued after code 1 on the same handler, so the notice is shown
				// before the password is applied.
				handler.sendEmptyMessage(17);
				// Saves newpwd under "ReconnectDevicePwd" for later reconnects; whatever newpwd
				// holds at that moment is written.
				SharedPreferencesUtils.putString(context, "ReconnectDevicePwd",
						newpwd);
			} else if ("Melroro.android.ble.broadaction.action.ACTION_Restore_Success".equals(action)) {
				handler.sendEmptyMessage(1);
				// After a restore, four values are read back one after another: 37, 38, 45 and 50.
				mMainActivity.bleDeviceAction
						.readOrder(37);
				mMainActivity.bleDeviceAction
						.readOrder(38);
				mMainActivity.bleDeviceAction
						.readOrder(45);
				mMainActivity.bleDeviceAction
						.readOrder(50);
			} else if ("Melroro.android.ble.broadaction.action.ACTION_Clear_Mile_Success".equals(action)) {
				handler.sendEmptyMessage(1);
			} else if ("Melroro.android.ble.broadaction.action.ACTION_SetLanguage_Success".equals(action)) {
				handler.sendEmptyMessage(1);
			} else if ("Melroro.android.ble.broadaction.action.ACTION_SetUnit_Success".equals(action)) {
				handler.sendEmptyMessage(1);
				mMainActivity.bleDeviceAction
						.readOrder(50);
			} else if ("Melroro.android.ble.broadaction.action.ACTION_Settting_Fail".equals(action)) { // 修改失败
				handler.sendEmptyMessage(2);
			} else if ("Melroro.android.ble.broadaction.action.ACTION_Order_Null".equals(action)) { // 没有指令
				handler.sendEmptyMessage(4);
			} else if ("Melroro.android.ble.broadaction.action.ACTION_ReName_Success".equals(action)) { // 重命名成功
				handler.sendEmptyMessage(1);
			} else if ("Melroro.android.ble.broadaction.action.ACTION_ReName_Fail".equals(action)) { // 重命名失败
				handler.sendEmptyMessage(2);
			} else if ("Melroro.android.ble.broadaction.action.ACTION_Disconnect".equals(action)) { // 蓝牙断开
				handler.sendEmptyMessage(3);
				// Shows the disconnect notice, then closes the screen after 1000 ms, the same time
				// the notice stays up.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						finish();

					}
				}, 1000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterRecevier();
	}

	/**
	 * The filter has to list every action that onReceive tests; an action missing here never
	 * reaches the receiver.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("Melroro.android.ble.broadaction.action.ACTION_Settting_Success");
		filter.addAction("Melroro.android.ble.broadaction.action.ACTION_Settting_Fail");
		filter.addAction("Melroro.android.ble.broadaction.action.ACTION_Disconnect");
		filter.addAction("Melroro.android.ble.broadaction.action.ACTION_Order_Null");
		filter.addAction("Melroro.android.ble.broadaction.action.ACTION_ReName_Success");
		filter.addAction("Melroro.android.ble.broadaction.action.ACTION_ReName_Fail");
		filter.addAction("Melroro.android.ble.broadaction.action.ACTION_Restore_Success");
		filter.addAction("Melroro.android.ble.broadaction.action.ACTION_Clear_Mile_Success");
		filter.addAction("Melroro.android.ble.broadaction.action.ACTION_SetLanguage_Success");
		filter.addAction("Melroro.android.ble.broadaction.action.ACTION_SetUnit_Success");
		// From TIRAMISU the registerReceiver overload with RECEIVER_NOT_EXPORTED is used, so
		// broadcasts from other apps are not delivered.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	private void unregisterRecevier() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the catch ignores this and any other exception.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {

		}

	}

}
