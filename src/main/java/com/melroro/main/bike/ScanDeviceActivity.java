/*
 * Lists nearby Bluetooth LE devices and connects to the one the user taps, after asking for a
 * six-digit password. Scanning starts on resume, or after the system enable-Bluetooth dialog
 * returns OK, and a Timer stops it after SCAN_PERIOD; the scan callback adds named devices to the
 * adapter on the UI thread. The connection is handed to the main activity's bleDeviceAction, and
 * its outcome comes back as broadcasts that MyBroadcast turns into progress HUD messages through
 * mHandler's what codes. A connect-success broadcast schedules finish() one second later, while
 * short-lived failure flags keep a following disconnect from showing its own error.
 */
package com.melroro.main.bike;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flsmart.jinxkebike.R;
import com.melroro.base.BaseActivity;
import com.melroro.main.MainActivity;
import com.melroro.model.BluetoothDeviceAndRssi;
import com.melroro.view.Dialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.simple.alan.svprogresshud.SVProgressHUD;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**  
 * @Desc: ble扫描与连接的界面
 */
@SuppressLint("HandlerLeak")
public class ScanDeviceActivity extends BaseActivity{

	// 通用常量
	public static final int DeviceInfo = 0x21;
	public static final int IsCancle = 0x16;
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Scan length in milliseconds: 10000 ms is 10 s, the delay StopTask is scheduled with.
	 */
	private static final long SCAN_PERIOD = 10000;

	// 自定义变量
	private MainActivity mMainActivity;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * True from startLeScan until StopTask runs; the list item click reads it to stop an active
	 * scan before asking for the password.
	 */
	private boolean mScanning;
	private LeDeviceListAdapter mDeviceListAdapter;
	/**
	 * Non-null while a scan is scheduled to stop; startscananim only starts a scan when this is
	 * null, so every restart path first stops the scan, cancels the timer and nulls it.
	 */
	private Timer mScanTimer;
	private String filtername = "MELRORO";
	private BroadcastReceiver receiver; 
	
	/**
	 * Each flag is set when its failure broadcast arrives and cleared after the matching HUD
	 * duration; while any of the six is set, a disconnect broadcast shows no error.
	 */
	boolean isPwdFail = false;
	boolean isConnectFail = false;
	boolean isConnectTimeout = false;
	
	boolean isRePwdFail = false;
	boolean isReConnectFail = false;
	boolean isReConnectTimeout = false;
	
	
	/**
	 * HUD display times in milliseconds, also reused as the delays after which the failure flags
	 * are cleared, so a flag lives exactly as long as its message.
	 */
	long successshow = 1000;
	long connectfailshow = 2000;
	long timeoutshow = 2000;
	long pwdfailshow = 2000;
	long disconnectshow = 1000;
	long lengthwrongshow = 1000;
	
	// 控件
	@ViewInject(R.id.part_titlebar_center_text)
	private TextView mTitleTv;
	@ViewInject(R.id.part_titlebar_left_imagebtn)
	private ImageButton mBackBtn;
	@ViewInject(R.id.part_titlebar_right_text)
	private TextView mScanTv;
	@ViewInject(R.id.scanblue_listview)
	private ListView mDeviceLv;
	@ViewInject(R.id.scanblue_null_LL)
	private LinearLayout mNullLL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanblue);
		// Must run before initview, because it fills the @ViewInject fields that initview uses.
		ViewUtils.inject(this);
		initdata();
		initview();
	}

	/***
	 * @Desc 初始化view
	 */
	public void initview() {
		mTitleTv.setText(getString(R.string.LSEBike_SearchEbike));
		mScanTv.setTextColor(getResources().getColor(R.color.white_normal));
		mScanTv.setVisibility(View.VISIBLE);
		mScanTv.setText(R.string.LSBLE_BLE_Search);
		mBackBtn.setBackgroundResource(R.drawable.all_back);
		setclick();
		mDeviceListAdapter = new LeDeviceListAdapter();
		mDeviceLv.setAdapter(mDeviceListAdapter);
		mDeviceLv.setEmptyView(mNullLL);
	}

	/***
	 * @Desc 初始化data
	 */
	public void initdata() {
		mMainActivity = (MainActivity) mApplication.mForBase;
		receiver = new MyBroadcast();
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, getString(R.string.LSBLE_BLE_NotSupport), Toast.LENGTH_SHORT).show();
			finish();
		}
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, getString(R.string.LSBLE_BLE_NotSupport), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.part_titlebar_left_imagebtn:
			finish();
			break;
		case R.id.part_titlebar_right_text:
			requestBLEenable();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Declining the enable dialog closes the screen; accepting restarts the scan the same way
		// requestBLEenable does when Bluetooth is already on.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			finish();
			return;
		} else if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
			// Stops any scan still running and drops its timer so startscananim is allowed to
			// start a fresh one.
			if (mScanTimer != null) {
				mScanning = false;
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				mScanTimer.cancel();
				mScanTimer = null;
			}
			startscananim();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver();
		requestBLEenable();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The receiver is unregistered here, so connection broadcasts sent while paused are not
		// seen; the list is emptied and onResume scans again.
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		if (mDeviceListAdapter != null) {
			mDeviceListAdapter.clear();
		}
		unregisterRecevier() ;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both timers keep a live thread until they are cancelled.
		if (mScanTimer != null) {
			mScanTimer.cancel();
		}
		if (finishtimer != null) {
			finishtimer.cancel();
		}
	}

	/***
	 * @Desc 搜索回调，将搜索到的有名称的设备加入列表
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,byte[] scanRecord) {
			ScanDeviceActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Devices with a null or empty name are skipped, so the list only ever holds
					// named devices.
					if (!TextUtils.isEmpty(device.getName())){
						BluetoothDeviceAndRssi BLEdevice = new BluetoothDeviceAndRssi();
						BLEdevice.setBle(device);
						BLEdevice.setRssi(rssi);
						mDeviceListAdapter.addDevice(BLEdevice);
						mDeviceListAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	/***
	 * @Desc 停止搜索并刷新列表
	 */
	class StopTask extends TimerTask {
		/**
		 * Runs on the Timer's own thread, so the list refresh is sent as message 16 to be handled
		 * on the handler's thread.
		 */
		public void run() {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mHandler.sendEmptyMessage(16);
		}
	}

	/***
	 * @Desc 判断蓝牙设备是否打开，未打开的话提示开启蓝牙
	 */
	private void requestBLEenable() {
		// When Bluetooth is off the system dialog is shown and the answer arrives in
		// onActivityResult under REQUEST_ENABLE_BT.
		if (!mBluetoothAdapter.isEnabled()) {
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		} else {
			if (mScanTimer != null) {
				mScanning = false;
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				mScanTimer.cancel();
				mScanTimer = null;
			}
			startscananim();
		}
	}

	/***
	 * @Desc 开启蓝牙后开始搜索
	 */
	private void startscananim() {
		// 在搜索之前将重复的设备清除，保证不会有同一设备
		if (mDeviceListAdapter != null) {
			// Clearing also empties the name list, so devices seen in an earlier scan can be added
			// again.
			mDeviceListAdapter.clear();
			mDeviceListAdapter.notifyDataSetChanged();
		}

		// 搜索的倒计时，10s后自动停止搜索
		if (mScanTimer == null) {
			mScanTimer = new Timer();
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			mScanTimer.schedule(new StopTask(), SCAN_PERIOD);
		}
	}

	/***
	 * @Desc 设置监听函数
	 */
	public void setclick() {
		mBackBtn.setOnClickListener(this);
		mScanTv.setOnClickListener(this);
		mDeviceLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				// The position indexes mLeDevices directly, since the adapter uses the position as
				// the item id.
				final BluetoothDevice device = mDeviceListAdapter.getDevice(position).getBle();
				if (device == null)
					return;

				// Scanning is stopped while the user enters the password.
				if (mScanning) {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
				
				// The digit string and the length 6 passed here match the six-character check in
				// confirm.
				Dialog.showInputDialog(mContext, getString(R.string.LSBLE_BLE_EnterPwd), "0123456789", 6, getString(R.string.LSBLE_BLE_EnterPwd), new Dialog.DialogInputClickListener() {
					
					@Override
					public void confirm(String input) {
						// Only a six-character input connects: the HUD is shown, the previous
						// device is reset and the password set before connect is called with the
						// MAC address; anything else shows message 7.
						if(input.length() == 6){
							mHandler.sendEmptyMessage(1);
							mMainActivity.bleDeviceAction.setDeviceNull();
							mMainActivity.bleDeviceAction.setpwd(input);
							mMainActivity.bleDeviceAction.connect(device.getAddress());
						}else {
							mHandler.sendEmptyMessage(7);
						}
					}
					
					@Override
					public void cancel() {
					}
				});
			}
		});
	}

	/***
	 * @Desc 设置信号图标
	 */
	private int setrssi(int rssi) {
		// Maps RSSI in dBm to one of six icons; for example -55 fails the -40 and -50 tests and
		// matches the -60 test, giving rssi_3, while -95 gives rssi_0. The branches cover every
		// int, so the initial 0 is never returned.
		int draw = 0;
		if (rssi >= -40) {
			draw = R.drawable.ble_scan_rssi_5;
		} else if (rssi >= -50 && rssi < -40) {
			draw = R.drawable.ble_scan_rssi_4;
		} else if (rssi >= -60 && rssi < -50) {
			draw = R.drawable.ble_scan_rssi_3;
		} else if (rssi >= -70 && rssi < -60) {
			draw = R.drawable.ble_scan_rssi_2;
		} else if (rssi >= -90 && rssi < -70) {
			draw = R.drawable.ble_scan_rssi_1;
		} else if (rssi < -90) {
			draw = R.drawable.ble_scan_rssi_0;
		}
		return draw;
	}

	/**
	 * Pending one-second finish after a successful connect; a disconnect broadcast cancels it and
	 * sets it back to null.
	 */
	Timer finishtimer;
	/***
	 * @Desc 更新ui
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case 16:
				mDeviceListAdapter.notifyDataSetChanged();
				break;
			case 1:
				SVProgressHUD.show(mContext);
				break;
			case 2:
				SVProgressHUD.dismiss(mContext);
				break;
			case 3:
				SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.LSBLE_BikeHasBeenDisconnected),disconnectshow);
				break;
			case 4:
				SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.LSBLE_ConnectPasswordError),pwdfailshow);
				break;
			case 5:
				SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.LSBLE_ConnectTimeOut),timeoutshow);
				break;
			case 6:
				SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.LSBLE_ConnectFail),connectfailshow);
				break;
			case 7:
				SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.LSBLE_BLE_PwdTip),lengthwrongshow);
				break;
			default:
				break;
			}
		};
	};

	

	/**
	 * @Desc: 搜索列表的adapter
	 */
	private class LeDeviceListAdapter extends BaseAdapter {
		/**
		 * mLeDevices and mDeviceNameList are kept in step: addDevice and clear always change both.
		 */
		private ArrayList<BluetoothDeviceAndRssi> mLeDevices;
		private LayoutInflater mInflator;
		private ArrayList<String> mDeviceNameList;

		public LeDeviceListAdapter() {
			super();
			mLeDevices = new ArrayList<BluetoothDeviceAndRssi>();
			mDeviceNameList = new ArrayList<String>();
			mInflator = ScanDeviceActivity.this.getLayoutInflater();
		}

		// 添加搜索的设备到列表中，记得要去除重复的
		public void addDevice(BluetoothDeviceAndRssi device) {
			// Duplicates are found by name, not address: two devices sharing a name show as one
			// row, and the first one seen keeps its RSSI since later results are not merged.
			if (!mDeviceNameList.contains(device.getBle().getName())) {
				mLeDevices.add(device);
				mDeviceNameList.add(device.getBle().getName());
			}
		}

		public BluetoothDeviceAndRssi getDevice(int position) {
			return mLeDevices.get(position);
		}

		public void clear() {
			mLeDevices.clear();
			mDeviceNameList.clear();
		}

		@Override
		public int getCount() {
			return mLeDevices.size();
		}

		@Override
		public Object getItem(int i) {
			return mLeDevices.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The id is simply the position, which the item click relies on.
			return i;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// General ListView optimization code.
			if (view == null) {
				view = mInflator.inflate(R.layout.part_listitem_device, null);
				viewHolder = new ViewHolder();
				viewHolder.deviceName = view.findViewById(R.id.device_name);
				viewHolder.deviceRSSI = view.findViewById(R.id.device_rssi);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			BluetoothDeviceAndRssi device = mLeDevices.get(i);
			final String deviceName = device.getBle().getName();
			// The scan callback already filters out empty names, so this guard does not skip any
			// listed device.
			if (deviceName != null && deviceName.length() > 0){
				viewHolder.deviceName.setText(deviceName);
			}
			viewHolder.deviceRSSI.setBackgroundResource(setrssi(device.getRssi()));

			return view;
		}
	}

	static class ViewHolder {
		TextView deviceName;
		ImageView deviceRSSI;
	}
	
	/***
	 * @Desc 蓝牙状态的广播接收器
	 */
	private class MyBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
	        // Success shows the HUD for successshow ms and finishes one second later; the null
	        // check makes repeated success broadcasts schedule only one finish.
	        if ("Melroro.android.ble.broadaction.action.ACTION_Connect_Success".equals(action)) {///连接成功
	        	SVProgressHUD.showSuccessWithStatus(mContext, getString(R.string.LSBLE_ConnectSuccessful),successshow);
	        	if(finishtimer==null){
	        		finishtimer = new Timer();
	        		finishtimer.schedule(new TimerTask() {
						@Override
						public void run() {
							finish();
						}
					}, 1000);
	        	}
			} else if ("Melroro.android.ble.broadaction.action.ACTION_Connect_Fail".equals(action)){///连接失败
				// Example: a connect failure followed 500 ms later by a disconnect finds
				// isConnectFail still true (it clears at 2000 ms), so only the failure message is
				// shown.
				isConnectFail = true;
				mHandler.sendEmptyMessage(6);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isConnectFail = false;
					}
				}, connectfailshow);
			} else if ("Melroro.android.ble.broadaction.action.ACTION_Connect_Timeout".equals(action)){///连接超时
				isConnectTimeout = true;
				mHandler.sendEmptyMessage(5);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isConnectTimeout = false;
					}
				}, timeoutshow);
			} else if ("Melroro.android.ble.broadaction.action.ACTION_Pwd_Fail".equals(action)){///密码错误
				isPwdFail = true;
				mHandler.sendEmptyMessage(4);
				
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isPwdFail = false;
					}
				}, pwdfailshow);
			} else if ("Melroro.android.ble.broadaction.action.ACTION_ReConnect_Fail".equals(action)){
				// The reconnect variants show no HUD; they only set flags for the same durations
				// to hold back the disconnect message.
				isReConnectFail = true;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isReConnectFail = false;
					}
				}, connectfailshow);
			} else if ("Melroro.android.ble.broadaction.action.ACTION_ReConnect_Timeout".equals(action)){
				isReConnectTimeout = true;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isReConnectTimeout = false;
					}
				}, timeoutshow);
			} else if ("Melroro.android.ble.broadaction.action.ACTION_RePwd_Fail".equals(action)){
				isRePwdFail = true;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isRePwdFail = false;
					}
				}, pwdfailshow);
			} else if ("Melroro.android.ble.broadaction.action.ACTION_Disconnect".equals(action)) {//断开
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A disconnect with no failure flag active also cancels a pending finish,
						// so a disconnect shortly after success keeps the screen open and shows
						// message 3.
						if(!isConnectFail&&!isPwdFail&&!isConnectTimeout&&!isReConnectFail&&!isRePwdFail&&!isReConnectTimeout){
							if(finishtimer!=null){
								finishtimer.cancel();
				        		finishtimer = null;
							}
							mHandler.sendEmptyMessage(3);
						}
					}
				});
			}
		}
	}

	/***
	 * @Desc 注册接收器
	 */
	private void registerReceiver() {
		// Every action handled in MyBroadcast must be listed here; registered in onResume and
		// unregistered in onPause.
		IntentFilter filter = new IntentFilter();
        filter.addAction("Melroro.android.ble.broadaction.action.ACTION_Connect_Success");
        filter.addAction("Melroro.android.ble.broadaction.action.ACTION_Connect_Fail");
        filter.addAction("Melroro.android.ble.broadaction.action.ACTION_Connect_Timeout");
        filter.addAction("Melroro.android.ble.broadaction.action.ACTION_Disconnect");
        filter.addAction("Melroro.android.ble.broadaction.action.ACTION_Pwd_Fail");
        filter.addAction("Melroro.android.ble.broadaction.action.ACTION_ReConnect_Fail");
        filter.addAction("Melroro.android.ble.broadaction.action.ACTION_ReConnect_Timeout");
        filter.addAction("Melroro.android.ble.broadaction.action.ACTION_RePwd_Fail");
     	registerReceiver(receiver, filter);
	}
	/***
	 * @Desc 注销接收器
	 */
    private void unregisterRecevier() {
    	// Any exception, such as when the receiver was never registered, is ignored.
    	try{
    		unregisterReceiver(receiver);
        }catch(Exception e){
        }
	}
}
