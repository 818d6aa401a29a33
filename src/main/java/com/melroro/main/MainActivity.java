/*
 * Runs the e-bike screen: it shows one fragment, connects that fragment's controls to a BLE action
 * object that sends numbered orders to the bike, and turns the bike's replies into view updates
 * and app-wide broadcasts through a private callback class. Alongside this, a one-minute timer
 * drives a position monitor. MonitorTask posts message 17, the handler fetches the bike's position
 * from a GPS web service, and after a successful response message 16 checks whether that position
 * lies 50 m or more from a stored reference point, raising a notification if so. The
 * preference-backed misMonitor flag gates the monitor: a successful connection turns it off, and a
 * disconnect turns it on and refreshes the reference point. Fields such as currentGear, maxGear
 * and isWaitLock are written by the callbacks and read by the button listeners set in onResume.
 */
package com.melroro.main;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.flsmart.jinxkebike.R;
import com.melroro.base.BaseFragmentActivity;
import com.melroro.live.ScreenBroadcastListener;
import com.melroro.live.ScreenManager;
import com.melroro.main.bike.BLESettingActivity;
import com.melroro.main.bike.DeviceLastInfo;
import com.melroro.main.bike.EBikeFragment;
import com.melroro.main.bike.ScanDeviceActivity;
import com.melroro.main.bike.ble.BLEDeviceAction;
import com.melroro.main.bike.ble.BLEInterfaceUtil;
import com.melroro.util.GsonUtils;
import com.melroro.util.LogUtils;
import com.melroro.util.SharedPreferencesUtils;
import com.melroro.view.Dialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.simple.alan.svprogresshud.SVProgressHUD;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The anonymous Handler assigned to the handler field below is what this lint suppression covers.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends BaseFragmentActivity {
	@ViewInject(R.id.main_melroro)
	private ImageView mBikeIv;
	@ViewInject(R.id.main_melroro_text)
	private TextView mBikeTv;

	/**
	 * The only fragment shown here. onResume reads its public views directly, so they must already
	 * exist by the time onResume runs.
	 */
	public EBikeFragment mBikeFragment;

	/**
	 * Created in initData with the callback below. Every bike command goes through setOrder(value,
	 * order).
	 */
	public BLEDeviceAction bleDeviceAction;
	private BLEInterfaceUtil.DeviceActionCallBack callback;

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Arms the double-press exit: true for exitTime (2000 ms) after the first back press.
	 */
	private boolean mIsExit = false;
	private long exitTime = 2000L;
	/**
	 * Set by detailResult for order 38. It is applied to the fragment's gear views in onResume and
	 * again when that reply arrives.
	 */
	private boolean isGearShown = true;
	/**
	 * Stays 0 until an order-45 reply sets it to 3, 5 or 9. While it is 0, neither gear button's
	 * range check can pass, so they send nothing.
	 */
	private int maxGear;
	/**
	 * Updated from byte 8 of stateResult data and from order-21 replies. The gear buttons only
	 * step it within 1..maxGear.
	 */
	private int currentGear = 0;
	private String MyMainActivityName = "com.melroro.main.MainActivity";
	/**
	 * Set when the lock order is sent and cleared by any order-16 reply. While it is true, the
	 * light, horn and gear controls refuse to act.
	 */
	public boolean isWaitLock = false;

	private Timer mMonitorTimer;
	/**
	 * Period of the monitor timer, 60 000 ms.
	 */
	private long monitorTime = 60 * 1000L;
	/**
	 * Latest polled position, already converted from Baidu coordinates by httpgetdevice.
	 */
	private LatLng mDeviceNew;
	/**
	 * Reference point the distance check compares against. It is restored at start-up and
	 * refreshed on disconnect.
	 */
	private LatLng mDeviceLast;
	/**
	 * Mirror of the "isMonitor" preference. Write it through setMisMonitor so the stored value
	 * stays in step.
	 */
	private boolean misMonitor;
	private String mImei;
	/**
	 * These three flags are each raised for delayTime (2000 ms) after the matching reconnect
	 * failure. While any is raised, the disconnect callback skips its error HUD.
	 */
	private boolean isRePwdFail = false;
	private boolean isReConnectFail = false;
	private boolean isReConnectTimeout = false;
	private long delayTime = 2000L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ViewUtils.inject(this);

		// initData must run first, because initView may post a reconnect that uses
		// bleDeviceAction.
		initData();
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops MonitorTask from posting to the handler once the activity is
		// gone.
		if (mMonitorTimer != null) {
			mMonitorTimer.cancel();
			mMonitorTimer = null;
		}
	}

	public void initData() {
		mApplication.mForBase = mActivity;

		// The callback has to exist before BLEDeviceAction is built, since it is passed into the
		// constructor.
		callback = new deviceActionCallBack();
		bleDeviceAction = new BLEDeviceAction(mContext, callback);
		mBikeFragment = new EBikeFragment();
		// Uses mBikeIv and mBikeTv, which ViewUtils.inject filled in onCreate.
		setFragment();

		mImei = SharedPreferencesUtils.getString(mContext, "imei", "");
		// Null when no position is stored, which keeps MonitorTask idle until a disconnect stores
		// one.
		mDeviceLast = getlastdevice();
		misMonitor = SharedPreferencesUtils.getBoolean(mContext, "isMonitor",
				true);
		// A zero delay runs the first check at once. MonitorTask runs on the timer's thread and
		// only posts message 17, so the HTTP call is started from the handler's thread.
		if (mMonitorTimer == null) {
			mMonitorTimer = new Timer();
			mMonitorTimer.schedule(new MonitorTask(), 0, monitorTime);
		}
		// Screen off starts the ScreenManager activity and screen on finishes it.
		final ScreenManager screenManager = ScreenManager.getInstance(this);
		ScreenBroadcastListener listener = new ScreenBroadcastListener(this);
		listener.registerListener(new ScreenBroadcastListener.ScreenStateListener() {

			@Override
			public void onScreenOn() {
				screenManager.finishActivity();
			}

			@Override
			public void onScreenOff() {
				screenManager.startActivity();
			}
		});
	}

	public void initView() {
		// The saved device is only logged here; isEnableToReconnect reads it again.
		String device = SharedPreferencesUtils.getString(mContext,
				"ReconnectDevice", "");
		LogUtils.i("device:" + device);

		isEnableToReconnect();
	}

	/**
	 * Returns silently when the phone lacks BLE, has no adapter, or has Bluetooth turned off. It
	 * reconnects only when both a saved device and a saved password are non-empty.
	 */
	private void isEnableToReconnect() {

		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			return;
		}
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return;
		}
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			if (mBluetoothAdapter.isEnabled()) {
				String device = SharedPreferencesUtils.getString(mContext,
						"ReconnectDevice", "");
				String devicepwd = SharedPreferencesUtils.getString(mContext,
						"ReconnectDevicePwd", "");
				if (!TextUtils.isEmpty(device) && !TextUtils.isEmpty(devicepwd)) {
					// Posting runs the reconnect on a later pass of the main loop, after onCreate
					// has returned.
					handler.post(new Runnable() {
						@Override
						public void run() {
							bleDeviceAction.isToReconnect = true;
							bleDeviceAction.reconnect();
						}
					});
				}
			}

		}
	}

	/**
	 * Marks the bike tab as selected and adds the fragment to the container.
	 */
	private void setFragment() {
		mBikeIv.setSelected(true);
		mBikeTv.setTextColor(getResources().getColor(R.color.blue_normal));
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.main_fragment_LL, mBikeFragment);
		transaction.show(mBikeFragment);
		transaction.commit();
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * The first back press shows a toast and arms mIsExit for exitTime; a second press while it is
	 * armed finishes the activity. For example, presses at 0 s and 1.5 s exit, but a second press
	 * at 2.5 s finds the flag cleared and only shows the toast again. Back is always consumed;
	 * other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mIsExit) {
				finish();
			} else {
				Toast.makeText(this, getString(R.string.exit_tip),
						Toast.LENGTH_SHORT).show();
				mIsExit = true;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mIsExit = false;
					}
				}, exitTime);
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Persisting the value lets initData restore it on the next start, defaulting to true.
	 */
	public void setMisMonitor(boolean misMonitor) {
		this.misMonitor = misMonitor;
		SharedPreferencesUtils.putBoolean(mContext, "isMonitor", misMonitor);
	}

	/**
	 * The stored strings are raw Baidu coordinates and are converted on every read. The method
	 * returns null when either string is empty.
	 */
	private LatLng getlastdevice() {
		String lastlatstr = SharedPreferencesUtils.getString(mContext,
				"LastLat", "");
		String lastlngstr = SharedPreferencesUtils.getString(mContext,
				"LastLng", "");
		LatLng lng = null;
		if (!TextUtils.isEmpty(lastlatstr) && !TextUtils.isEmpty(lastlngstr)) {
			double lastlat = Double.valueOf(lastlatstr);
			double lastlng = Double.valueOf(lastlngstr);

			CoordinateConverter converter = new CoordinateConverter(mContext);
			converter.from(CoordinateConverter.CoordType.BAIDU);
			converter.coord(new LatLng(lastlat, lastlng));
			lng = converter.convert();
		}

		return lng;
	}

	/**
	 * Sends the IMEI as a body parameter. On a success response whose RunStatus is not "9", it
	 * parses the body into DeviceLastInfo and converts BLat/BLng into mDeviceNew. A failure sends
	 * no message, so no distance check follows.
	 */
	private void httpgetdevice() {
		LogUtils.i("---获取设备位置");
		RequestParams param = new RequestParams();
		param.addBodyParameter("imei", mImei);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				"http://gps-service.example/gps/gpsgetlastinfo", param,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> result) {
						if(TextUtils.isEmpty(result.result)){
							LogUtils.i("---map:null");
						}else{
							try {
								JSONObject jsonObject = new JSONObject(
										result.result);
								String status = jsonObject.optString("RunStatus");
								if (!"9".equals(status)) {
									if ("3".equals(status)) {
									}

									DeviceLastInfo devicelstinfo = GsonUtils
											.json2Bean(result.result,
													DeviceLastInfo.class);
									CoordinateConverter converter = new CoordinateConverter(
											mContext);
									converter.from(CoordinateConverter.CoordType.BAIDU);
									converter.coord(new LatLng(devicelstinfo
											.getBLat(), devicelstinfo.getBLng()));
									mDeviceNew = converter.convert();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Sent for every success response, including an empty body or status "9".
						// In those cases the check uses whatever mDeviceNew already holds.
						handler.sendEmptyMessage(16);
					}

					@Override
					public void onFailure(HttpException exception, String error) {

					}
		});
	}

	/**
	 * Refreshes the reference point from the same endpoint, passing the IMEI as a query parameter.
	 * An empty body clears the stored strings but leaves mDeviceLast unchanged.
	 */
	private void httpgetlastdevice() {
		RequestParams param = new RequestParams();
		param.addQueryStringParameter("imei", mImei);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				"http://gps-service.example/gps/gpsgetlastinfo", param,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> result) {
						if(TextUtils.isEmpty(result.result)){
							LogUtils.i("---map:null");
							SharedPreferencesUtils.putString(mContext, "LastLat", "");
							SharedPreferencesUtils.putString(mContext, "LastLng", "");
						}else{
							try {
								JSONObject jsonObject = new JSONObject(
										result.result);
								String status = jsonObject.optString("RunStatus");
								if (!"9".equals(status)) {
									if ("3".equals(status)) {
									}

									DeviceLastInfo devicelstinfo = GsonUtils
											.json2Bean(result.result,
													DeviceLastInfo.class);

									CoordinateConverter converter = new CoordinateConverter(
											mContext);
									converter.from(CoordinateConverter.CoordType.BAIDU);
									converter.coord(new LatLng(devicelstinfo
											.getBLat(), devicelstinfo.getBLng()));
									mDeviceLast = converter.convert();
									// Raw Baidu values are stored rather than the converted ones,
									// because getlastdevice converts on read; storing converted
									// values would convert them twice.
									SharedPreferencesUtils.putString(mContext,
											"LastLat", devicelstinfo.getBLat() + "");
									SharedPreferencesUtils.putString(mContext,
											"LastLng", devicelstinfo.getBLng() + "");
									// Re-reads the preference, which the disconnect callback set
									// to true just before calling this method.
									misMonitor = SharedPreferencesUtils.getBoolean(mContext,
											"isMonitor", true);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(HttpException exception, String error) {

					}
		});
	}

	@SuppressWarnings("deprecation")
	private void showNotifycation() {
		LogUtils.i("通知声音地址:" + "android.resource://"
				+ getPackageName() + "/" + R.raw.circle_notify);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String title = getString(R.string.circle_tip1);
		String content = getString(R.string.circle_tip2);
		Notification n = new Notification(R.drawable.app_icon,
				getString(R.string.circle_tip1), System.currentTimeMillis());

		final Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		n = new Notification.Builder(this).setSmallIcon(n.icon).setTicker(n.tickerText).setWhen(n.when)
				.setContentTitle(title).setContentText(content).setContentIntent(pi).build();
		n.sound = Uri.parse("android.resource://" + getPackageName() + "/"
				+ R.raw.circle_notify);
		nm.notify(1, n);
	}

	@Override
	protected void onResume() {
		// Listeners are reattached on every resume. Each setter replaces the earlier listener, so
		// handlers are never stacked.
		super.onResume();
		mBikeFragment.mScanTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getVisibility() == View.VISIBLE) {
					startActivity(ScanDeviceActivity.class);
				}
			}
		});
		mBikeFragment.mLeftTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Dialog.showSelectDialog(mContext,
						getString(R.string.LSBLE_ToDisconnect),
						getString(R.string.cancel),
						getString(R.string.LSBLE_DisconnectSelect),
						new Dialog.DialogClickListener() {
							@Override
							public void confirm() {
								bleDeviceAction.setDeviceNull();
								bleDeviceAction.disconnect();
							}

							@Override
							public void cancel() {
							}
						});
			}
		});
		mBikeFragment.mLockBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// When the lock button is selected it sends value 1 of order 16. Otherwise locking
				// is offered only when the speed text reads "0".
				if (mBikeFragment.mLockBtn.isSelected()) {
					bleDeviceAction.setOrder(1, 16);
				} else {
					if (mBikeFragment.mSpeedTv.getText().toString()
							.equals("0")) {
						Dialog.showSelectDialog(mContext,
								getString(R.string.LSCommon_PromptLock),
								new Dialog.DialogClickListener() {
									@Override
									public void confirm() {
										// The speed is checked again on confirm because it can
										// change while the dialog is open.
										if (mBikeFragment.mSpeedTv.getText()
												.toString().equals("0")) {
											isWaitLock = true;
											bleDeviceAction.setOrder(0, 16);
										} else {
											SVProgressHUD.showInfoWithStatus(
													mContext,
													getString(R.string.lock_tip),
													1000L);
										}
									}

									@Override
									public void cancel() {

									}
								});
					} else {
						SVProgressHUD
								.showInfoWithStatus(mContext,
										getString(R.string.lock_tip), 1000L);
					}
				}
			}
		});

		mBikeFragment.mLightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mBikeFragment.mLockBtn.isSelected() || isWaitLock) {
					SVProgressHUD.showInfoWithStatus(mContext,
							getString(R.string.LSBLE_BLE_UnLock));
					return;
				}
				// Sends the opposite of the current selection: a selected light sends 0 and an
				// unselected one sends 1.
				if (mBikeFragment.mLightBtn.isSelected()) {
					bleDeviceAction.setOrder(0, 17);
				} else {
					bleDeviceAction.setOrder(1, 17);
				}
			}
		});
		// Order 18 carries 1 on press and 0 on release, so the value is 1 only while the button is
		// held. Returning true consumes every event, which keeps ACTION_UP coming to this
		// listener.
		mBikeFragment.mHornBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (mBikeFragment.mLockBtn.isSelected() || isWaitLock) {
						SVProgressHUD.showInfoWithStatus(mContext,
								getString(R.string.LSBLE_BLE_UnLock));
						return true;
					}
					bleDeviceAction.setOrder(1, 18);
					break;
				case MotionEvent.ACTION_UP:
					if (mBikeFragment.mLockBtn.isSelected() || isWaitLock) {
						SVProgressHUD.showInfoWithStatus(mContext,
								getString(R.string.LSBLE_BLE_UnLock));
						return true;
					}
					bleDeviceAction.setOrder(0, 18);
					break;
				default:
					break;
				}
				return true;
			}
		});
		mBikeFragment.mAddGearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mBikeFragment.mLockBtn.isSelected() || isWaitLock) {
					SVProgressHUD.showInfoWithStatus(mContext,
							getString(R.string.LSBLE_BLE_UnLock));
					return;
				}
				// Example: with maxGear 5, gear 2 becomes 3 and 3 is sent, while gear 5 does
				// nothing. The local value changes before the bike replies, and an order-21 reply
				// then overwrites it with the bike's value.
				if (currentGear < maxGear && currentGear >= 1) {
					currentGear++;
					bleDeviceAction.setOrder(currentGear, 21);
				}
			}
		});
		mBikeFragment.mReduceGearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mBikeFragment.mLockBtn.isSelected() || isWaitLock) {
					SVProgressHUD.showInfoWithStatus(mContext,
							getString(R.string.LSBLE_BLE_UnLock));
					return;
				}
				// Mirrors the add button: gear 1 or anything above maxGear sends nothing.
				if (currentGear > 1 && currentGear <= maxGear) {
					currentGear--;
					bleDeviceAction.setOrder(currentGear, 21);
				}
			}
		});

		mBikeFragment.mRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!mBikeFragment.mLockBtn.isSelected()) {
					startActivity(BLESettingActivity.class, "TypeSetting",
							"UserSet");
				} else {
					SVProgressHUD.showInfoWithStatus(mContext,
							getString(R.string.LSBLE_BLE_UnLock));
				}
			}
		});

		// Reapplies the stored visibility, since an order-38 reply may have arrived while the
		// fragment was not visible.
		if (isGearShown) {
			if (mBikeFragment.isVisible()) {
				mBikeFragment.mGearLL.setVisibility(View.VISIBLE);
				mBikeFragment.mAddGearBtn.setVisibility(View.VISIBLE);
				mBikeFragment.mReduceGearBtn.setVisibility(View.VISIBLE);
			}
		} else {
			if (mBikeFragment.isVisible()) {
				mBikeFragment.mGearLL.setVisibility(View.INVISIBLE);
				mBikeFragment.mAddGearBtn.setVisibility(View.GONE);
				mBikeFragment.mReduceGearBtn.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Receives results from BLEDeviceAction. Several methods switch to the main thread with
	 * runOnUiThread or handler.post before touching views or fields; the others send broadcasts
	 * from whichever thread calls them.
	 */
	private class deviceActionCallBack implements
			BLEInterfaceUtil.DeviceActionCallBack {
		@Override
		public void pwdfail() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(
							"Melroro.android.ble.broadaction.action.ACTION_Pwd_Fail");
					mContext.sendBroadcast(intent);
				}
			});
		}

		@Override
		public void disconnect() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Intent intent = new Intent(
							"Melroro.android.ble.broadaction.action.ACTION_Disconnect");
					mContext.sendBroadcast(intent);
					// The error HUD appears only when this activity is on top and no reconnect
					// failure has been reported in the last delayTime.
					if (isTopActivity() && !isReConnectFail && !isRePwdFail && !isReConnectTimeout) {
						SVProgressHUD.showErrorWithStatus(mContext,getString(R.string.LSBLE_BikeHasBeenDisconnected),1000L);
					}
					if (mBikeFragment.isAdded()) {
						mBikeFragment.restoreView();
					}
					// A disconnect turns monitoring on and then refreshes the reference point, so
					// MonitorTask has a point to compare against.
					setMisMonitor(true);
					LogUtils.i("断开连接监控:" + misMonitor);
					mImei = SharedPreferencesUtils.getString(mContext, "imei", "");
					// Without a 15-character IMEI, the stored position is cleared instead, and no
					// fetch is made.
					if (TextUtils.isEmpty(mImei) || mImei.length() != 15) {
						SharedPreferencesUtils.putString(mContext,"LastLat", "");
						SharedPreferencesUtils.putString(mContext,"LastLng", "");
						return;
					}
					httpgetlastdevice();
				}
			});
		}

		@Override
		public void connectsuccess() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent("Melroro.android.ble.broadaction.action.ACTION_Connect_Success");
					mContext.sendBroadcast(intent);
					if (mBikeFragment.isVisible()) {
						mBikeFragment.bleconnectview();
					}
					// Monitoring is off while connected, which makes MonitorTask skip its polls.
					setMisMonitor(false);
					LogUtils.i("连接成功监控:" + misMonitor);
				}
			});
		}

		@Override
		public void connectfail() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent("Melroro.android.ble.broadaction.action.ACTION_Connect_Fail");
					mContext.sendBroadcast(intent);
				}
			});
		}

		@Override
		public void connecttimeout() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent("Melroro.android.ble.broadaction.action.ACTION_Connect_Timeout");
					mContext.sendBroadcast(intent);
				}
			});
		}

		@Override
		public void actionResult(final int order, final int state) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mBikeFragment.isVisible()) {
						mBikeFragment.showstate(order, state);
					}
					// Any order-16 reply ends the lock wait, whatever its state.
					if (order == 16) {
						isWaitLock = false;
					}
					if (order == 21) {
						currentGear = state;
					}
				}
			});
		}

		@Override
		public void actionsuccess() {
			Intent intent = new Intent("Melroro.android.ble.broadaction.action.ACTION_Settting_Success");
			mContext.sendBroadcast(intent);
		}

		@Override
		public void actionfail() {
			Intent intent = new Intent("Melroro.android.ble.broadaction.action.ACTION_Settting_Fail");
			mContext.sendBroadcast(intent);
		}

		@Override
		public void stateResult(byte[] data) {
			if (mBikeFragment.isVisible()) {
				mBikeFragment.showalldata(data);
			}
			currentGear = data[8];
		}

		@Override
		public void detailResult(final int order, int state) {
			LogUtils.i("---order:" + order + ";state:" + state);
			if (order == 37) {
				if (state > 0) {
					mBikeFragment.maxspeed = state;
				} else {
					mBikeFragment.maxspeed = 50.0;
				}
			}
			if (order == 45) {
				if (state == 0) {
					maxGear = 3;
				} else if (state == 1) {
					maxGear = 5;
				} else if (state == 2) {
					maxGear = 9;
				}
			}
			if (order == 38) {
				if (state == 1) {
					isGearShown = false;
					if (mBikeFragment.isVisible()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								mBikeFragment.mGearLL
										.setVisibility(View.INVISIBLE);
								mBikeFragment.mAddGearBtn
										.setVisibility(View.GONE);
								mBikeFragment.mReduceGearBtn
										.setVisibility(View.GONE);
							}
						});
					}
				} else {
					isGearShown = true;
					if (mBikeFragment.isVisible()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								mBikeFragment.mGearLL
										.setVisibility(View.VISIBLE);
								mBikeFragment.mAddGearBtn
										.setVisibility(View.VISIBLE);
								mBikeFragment.mReduceGearBtn
										.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			}
			if (order == 50) {
				if (state == 0) {
					mBikeFragment.unitNum = 1.0;
					if (mBikeFragment.isVisible()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								mBikeFragment.mSpeedUnitTv.setText("km/h");
								mBikeFragment.mAllMileUnitTv.setText("(km)");
							}
						});
					}
				} else if (state == 1) {
					// 0.6214 converts kilometres to miles, matching the labels set below.
					mBikeFragment.unitNum = 0.6214;
					if (mBikeFragment.isVisible()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								mBikeFragment.mSpeedUnitTv.setText("mPh");
								mBikeFragment.mAllMileUnitTv.setText("(miles)");
							}
						});
					}
				}
			}
			Intent intent = new Intent(
					"Melroro.android.ble.broadaction.action.ACTION_Detail_Settting");
			intent.putExtra("TypeBleTo", order);
			intent.putExtra("TypeBleData", state);
			mContext.sendBroadcast(intent);
		}

		@Override
		public void detailResult(int order, int data, int data2) {
			Intent intent = new Intent("Melroro.android.ble.broadaction.action.ACTION_Detail_Settting");
			intent.putExtra("TypeBleTo", order);
			intent.putExtra("TypeBleData", data);
			intent.putExtra("TypeBleData2", data2);
			mContext.sendBroadcast(intent);
		}

		@Override
		public void nullorder() {
			Intent intent = new Intent("Melroro.android.ble.broadaction.action.ACTION_Order_Null");
			mContext.sendBroadcast(intent);
		}

		@Override
		public void reconnectfail() {
			Intent intent = new Intent("Melroro.android.ble.broadaction.action.ACTION_ReConnect_Fail");
			mContext.sendBroadcast(intent);
			// Raised for delayTime so a disconnect reported right after this failure shows no HUD;
			// the same pattern follows for timeout and password failure.
			isReConnectFail = true;
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					isReConnectFail = false;
				}
			}, delayTime);
		}

		@Override
		public void reconnecttimeout() {
			Intent intent = new Intent(
					"Melroro.android.ble.broadaction.action.ACTION_ReConnect_Timeout");
			mContext.sendBroadcast(intent);
			isReConnectTimeout = true;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					isReConnectTimeout = false;
				}
			}, delayTime);
		}

		@Override
		public void reconnectpwdfail() {
			Intent intent = new Intent(
					"Melroro.android.ble.broadaction.action.ACTION_RePwd_Fail");
			mContext.sendBroadcast(intent);
			isRePwdFail = true;
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					isRePwdFail = false;
				}
			}, delayTime);
		}

		@Override
		public void getImei() {
			mImei = SharedPreferencesUtils.getString(mContext, "imei", "");
			// Re-reads the stored IMEI and shows it in a dialog after a delay of 3000 ms.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Dialog.showRadioDialog(mContext, "imei:" + mImei,
							new Dialog.DialogClickListener() {

								@Override
								public void confirm() {

								}

								@Override
								public void cancel() {

								}
							});
				}
			}, 3000L);
		}

		@Override
		public void restoreSuccess() {
			Intent intent = new Intent("Melroro.android.ble.broadaction.action.ACTION_Restore_Success");
			mContext.sendBroadcast(intent);
		}

		@Override
		public void clearMileSuccess() {
			Intent intent = new Intent("Melroro.android.ble.broadaction.action.ACTION_Clear_Mile_Success");
			mContext.sendBroadcast(intent);
		}

		@Override
		public void reNameSuccess() {
			Intent intent = new Intent("Melroro.android.ble.broadaction.action.ACTION_ReName_Success");
			mContext.sendBroadcast(intent);
		}

		@Override
		public void reNameFail() {
			Intent intent = new Intent("Melroro.android.ble.broadaction.action.ACTION_ReName_Fail");
			mContext.sendBroadcast(intent);
		}

		@Override
		public void setUnitSuccess() {
			Intent intent = new Intent("Melroro.android.ble.broadaction.action.ACTION_SetUnit_Success");
			mContext.sendBroadcast(intent);
		}

		@Override
		public void setLanguageSuccess() {
			Intent intent = new Intent(
					"Melroro.android.ble.broadaction.action.ACTION_SetLanguage_Success");
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * Takes the top activity of the most recent task and checks whether its class name contains
	 * this activity's name.
	 */
	private boolean isTopActivity() {
		boolean isTop = false;
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		if (cn.getClassName().contains(MyMainActivityName)) {
			isTop = true;
		}
		return isTop;
	}

	/**
	 * Created on the main thread as a field, so messages and posts run there. Message 17 comes
	 * from MonitorTask and starts a fetch; message 16 follows each successful fetch response.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 16:
				LogUtils.i("开始判断监控:" + misMonitor + ";main:" + mContext);
				if (misMonitor) {
					// Notify when the bike has moved 50 m or more from its last known position
					float distance = AMapUtils.calculateLineDistance(
							mDeviceNew, mDeviceLast);
					LogUtils.i("距离:" + distance);
					if (distance >= 50.0F) {
						showNotifycation();
					}
				}
				break;
			case 17:
				httpgetdevice();
				break;
			}
		}
	};

	/**
	 * Skips the poll when there is no reference point, no IMEI, or monitoring is off.
	 */
	class MonitorTask extends TimerTask {
		@Override
		public void run() {
			if (mDeviceLast == null || TextUtils.isEmpty(mImei) || !misMonitor) {
				return;
			}
			LogUtils.i("imei:" + mImei);
			handler.sendEmptyMessage(17);
		}
	}
}
