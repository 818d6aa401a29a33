/*
 * Runs one Bluetooth LE link to a bike controller: it connects by MAC address, finds the write,
 * notify and rename characteristics, logs in with a password, then sends framed commands and
 * decodes framed replies into calls on a DeviceActionCallBack. Outgoing commands go through
 * sendCommand, which adds a CRC16 and trailer and queues them for WriterTask to write one at a
 * time on a Timer thread. Notifications are appended to alldata and parsed by receiveDataCallBack,
 * which consumes one whole frame and keeps any surplus bytes for the next notification.
 * Reconnection goes through mhandler message 3, which uses the MAC and password saved in
 * SharedPreferences after a successful login. Message 1 sends a clock sync every minute and
 * message 2 requests the IMEI.
 */
package com.melroro.main.bike.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.melroro.util.CRC16;
import com.melroro.util.LogUtils;
import com.melroro.util.SharedPreferencesUtils;
import com.melroro.util.ToolUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.ByteArrayBuffer;

/**
 * mhandler is created with the no-argument Handler constructor while the object is built, so it is
 * bound to the Looper of the constructing thread; that thread must have a Looper, and the
 * handler's timed messages and posted runnables run there.
 */
@SuppressLint("HandlerLeak")
public class BLEDeviceAction {
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;

	private Context context;
	/**
	 * Set true as soon as GATT reports connected, before services are found or the password is
	 * checked; it gates the minute clock sync (message 1) and the IMEI requests (message 2).
	 */
	public boolean isConnect = false;// 是否连接成功
	/**
	 * Stays true until the device accepts the password; the connect timeout acts only while it is
	 * true, and close sets it back to true for the next attempt.
	 */
	public boolean isTimeout;// 是否连接连接超时
	private boolean isConnecting;// 标记是否连接中
	private boolean isDestory = false;// 标记是否已反注册

	/**
	 * True while a connect was started by message 3; it picks the reconnect variants of the
	 * timeout and failure callbacks.
	 */
	public boolean isReconnect = false;// 标记是否进入重连
	/**
	 * Enables automatic reconnection in message 3; it is set only after a successful login and
	 * cleared by a password failure, another login error or setDeviceNull.
	 */
	public boolean isToReconnect = false;// 标记是否值回
	public String blepwd;// 蓝牙密码
	/**
	 * MAC of the last connect attempt, written to SharedPreferences only after the password is
	 * accepted.
	 */
	private String reconnectDevice;// 重连设备
	/**
	 * Milliseconds from connectGatt until the attempt counts as timed out.
	 */
	private long connectTimeOut = 27000;// 设置连接超时
	/**
	 * Milliseconds between a close and the reconnect attempt of message 3.
	 */
	private long reconnectDelay = 3000;// 设置重连时间
	/**
	 * Milliseconds between rename write retries.
	 */
	private long renameDelay = 10;// 修改蓝牙设备名的延迟时间

	/**
	 * Quiet time in ms that must pass after the last notification before WriterTask sends the next
	 * write.
	 */
	private long lastDelay = 10;
	/**
	 * Delay in ms before the first WriterTask tick.
	 */
	private long orderStartDelay = 50;// 重复指令
	/**
	 * Period in ms between WriterTask ticks.
	 */
	private long orderDelay = 10;// 重复指令
	/**
	 * Time of the last received notification, read by WriterTask to hold writes while replies are
	 * still arriving.
	 */
	private long callbackTime;// 接收时间记录

	/**
	 * Number of IMEI requests still allowed; set to 3 on login and reduced by each message 2.
	 */
	private int imeiTime;//获取imei时间
	private String imei;//imei

	private Timer mTimeOutTimer;// 设置连接超时
	private Timer mWriteTimer;// 重复发送指令

	/**
	 * Outgoing frame layout: 55 A1, command, body, two CRC bytes, A1 55.
	 */
	private byte mSendHead1 = 0x55;// 发送指令头1
	private byte mSendHead2 = (byte) 0xA1;// 发送指令头2
	private byte mSendEnd1 = (byte) 0xA1;// 发送指令尾1
	private byte mSendEnd2 = 0x55;// 发送指令尾2

	/**
	 * Every reply frame must start with 66 B1.
	 */
	private byte mReciveHead1 = 0x66;// 接收指令头1
	private byte mReciveHead2 = (byte) 0xB1;// 接收指令头2

	/**
	 * Filled in by onServicesDiscovered: command writes, reply notifications and the device name.
	 */
	private BluetoothGattCharacteristic mRWCharacteristic;
	private BluetoothGattCharacteristic mNCharacteristic;
	private BluetoothGattCharacteristic mRNameCharacteristic;

	/**
	 * Outgoing frames waiting to be written; mOrderIndex points at the next one. Both are only
	 * touched while holding the lock on mOrderList.
	 */
	private ArrayList<byte[]> mOrderList = new ArrayList<byte[]>();
	private int mOrderIndex = 0;

	public BLEInterfaceUtil.DeviceActionCallBack mCallBack;
	/**
	 * Name last requested by renameBLE; onCharacteristicRead compares the read-back value with it.
	 */
	private String mBleName;

	/**
	 * Loads the saved reconnect MAC. isTimeout starts true so a fresh attempt can time out.
	 */
	public BLEDeviceAction(Context context, BLEInterfaceUtil.DeviceActionCallBack mActionCallBack) {
		this.context = context;
		mCallBack = mActionCallBack;
		final BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		isTimeout = true;
		isConnecting = false;
		reconnectDevice = SharedPreferencesUtils.getString(context,
				"ReconnectDevice", "");
	}

	/**
	 * The password must be set before connecting: after service discovery it is sent for
	 * verification, and an empty one makes the link drop.
	 */
	public void setpwd(String pwd) {
		blepwd = pwd;
	}

	/**
	 * When true, service discovery disconnects and message 3 no longer reconnects.
	 */
	public void setdestory(boolean Destory) {
		isDestory = Destory;
	}

	/**
	 * 连接
	 */
	public void connect(final String deviceAddress) {
		// With Bluetooth off during a reconnect, no GATT is opened; a further reconnect is
		// scheduled, so retries continue every reconnectDelay ms while the saved device is valid.
		if (!isBLEEnabled() && isReconnect) {
			LogUtils.e("蓝牙不可用");
			// 蓝牙不可用,开始重连
			mhandler.post(new Runnable() {

				@Override
				public void run() {
					reconnect();
				}
			});
			return;
		}
		// Prevents overlapping attempts. The flag is cleared on disconnect, on timeout, on a
		// successful login, or when an earlier gatt is still open.
		if (isConnecting) {
			LogUtils.e("蓝牙连接中...");
			return;
		}
		// Set before connectGatt so a second connect arriving before the callbacks run is ignored.
		isConnecting = true;
		BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(deviceAddress);
		reconnectDevice = deviceAddress;
		if (mBluetoothGatt == null) {
			// autoConnect is false, so this is a direct connection attempt that the stack ends
			// with a state change if it fails.
			mBluetoothGatt = device.connectGatt(this.context, false,
					mGattCallback);
			LogUtils.i("开始连接蓝牙...Mac:" + deviceAddress);

			// 设置连接超时 如果连接时间超过timeout没有连接成功 则为连接超时
			mTimeOutTimer = new Timer();
			// Fires once after connectTimeOut ms. The timer is not cancelled on success; after a
			// login, isTimeout is false and the task does nothing.
			mTimeOutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (isTimeout) {// 为超时
						isConnecting = false;
						isConnect = false;
						if (isReconnect) {
							mCallBack.reconnecttimeout();
							LogUtils.e("重连timeout");
						} else {
							mCallBack.connecttimeout();
							LogUtils.e("连接timeout");
						}
						// close also schedules message 3, which only reconnects when isToReconnect
						// is set.
						close();
					}
				}
			}, connectTimeOut);
		} else {
			// A GATT object from an earlier link still exists; the attempt is reported as failed
			// and close releases that GATT, so a later connect can open a new one.
			LogUtils.e("connect:Gatt != null");
			isConnecting = false;
			mCallBack.connectfail();
			close();
		}
	}

	/**
	 * 断开
	 */
	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		LogUtils.i("Disconnect");
		// Only requests the disconnect; the cleanup (close, flags, callback) happens when
		// onConnectionStateChange reports STATE_DISCONNECTED.
		mBluetoothGatt.disconnect();
	}

	/**
	 * 关闭
	 */
	public void close() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		LogUtils.i("Close");
		// Reset so that the next connect can time out again.
		isTimeout = true;
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		// Partial reply bytes from this link must not be parsed together with replies from the
		// next link.
		alldata.clear();
		// Every close schedules a reconnect attempt; message 3 decides whether it actually
		// connects.
		reconnect();
	}

	/**
	 * 重连
	 */
	public void reconnect() {
		// Removing the pending message first leaves at most one reconnect queued, so repeated
		// closes do not start several connects.
		mhandler.removeMessages(3);
		mhandler.sendEmptyMessageDelayed(3, reconnectDelay);
	}

	/**
	 * 判断蓝牙是否可用
	 * 
	 * @return
	 */
	private boolean isBLEEnabled() {
		return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
	}

	public String getImei(){
		return imei;
	}
	
	/**
	 * Clears the saved MAC and password and stops auto reconnect; it is triggered by a 0x81/0x34
	 * reply.
	 */
	public void setDeviceNull(){
		reconnectDevice = "";
		blepwd = "";
		isReconnect = false;
		isToReconnect = false;
		SharedPreferencesUtils.putString(context, "ReconnectDevice",
				reconnectDevice);
		SharedPreferencesUtils.putString(context, "ReconnectDevicePwd", blepwd);
	}
	
// >>>获取数据指令>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	/**
	 * 发送读取数据指令
	 * 
	 * @param info
	 */
	public void readOrder(int info) {
		// For readOrder(0x25) the body is 55 A1 40 25, sent as 8 bytes after the CRC and trailer
		// are added.
		ByteArrayBuffer data = new ByteArrayBuffer(4);
		data.append(mSendHead1);
		data.append(mSendHead2);
		data.append(0x40);
		// ByteArrayBuffer.append(int) stores only the low 8 bits, so info must fit in one byte.
		data.append(info);
		sendCommand(data.toByteArray());
	}
// <<<获取数据指令<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

// >>>设置部分指令>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	/**
	 * 设置开关机，电量刹，智能锁开关，语音开关，锁车声音开关，灯控信号， 助力灵敏度 信号， 助力极限速度，调速模式，电池休眠电流，喇叭开关, c6
	 * 开锁设置
	 * 
	 * @param info
	 * @param order
	 */
	public void setOrder(int info, int order) {
		// For setOrder(0x01, 0x10) the body is 55 A1 81 10 01: the register byte comes before the
		// value.
		ByteArrayBuffer data = new ByteArrayBuffer(5);
		data.append(mSendHead1);
		data.append(mSendHead2);
		data.append(0x81);
		data.append(order);
		data.append(info & 0xFF);
		sendCommand(data.toByteArray());
	}

	/**
	 * 设置助力极限速度
	 * 
	 * @param info
	 * @param info2
	 * @param order
	 */
	public void setOrder(int info, int info2, int order) {
		// Two-value variant, command 0x82; the body is 55 A1 82 order info info2, matching the
		// 10-byte 0x82 replies parsed below.
		ByteArrayBuffer data = new ByteArrayBuffer(6);
		data.append(mSendHead1);
		data.append(mSendHead2);
		data.append(0x82);
		data.append(order);
		data.append(info & 0xFF);
		data.append(info2 & 0xFF);
		sendCommand(data.toByteArray());
	}

	/**
	 * 设置时间（校准时间） c2
	 */
	public void setTimeOrder() {
		// At 14:05 local time the body is 55 A1 C2 FE 0E 05, with the hour in 24-hour form.
		ByteArrayBuffer data = new ByteArrayBuffer(6);
		data.append(mSendHead1);
		data.append(mSendHead2);
		data.append(0xC2);
		data.append(0xFE);// 时分校准
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		data.append(hour);
		data.append(minute);
		sendCommand(data.toByteArray());
	}

	/**
	 * 恢复出厂设置 c0 ff
	 */
	public void setRestoreOrder() {
		// Body 55 A1 C0 FF; the device replies with a 0xC1 frame whose sub-code FF is handled as
		// restoreSuccess.
		ByteArrayBuffer data = new ByteArrayBuffer(4);
		data.append(mSendHead1);
		data.append(mSendHead2);
		data.append(0xc0);
		data.append(0xff);
		sendCommand(data.toByteArray());
	}

	/**
	 * 清除当前里程 c0 fd
	 */
	public void clearMileOrder() {
		// Body 55 A1 C0 FD; its 0xC1/FD reply calls clearMileSuccess.
		ByteArrayBuffer data = new ByteArrayBuffer(4);
		data.append(mSendHead1);
		data.append(mSendHead2);
		data.append(0xc0);
		data.append(0xfd);
		sendCommand(data.toByteArray());
	}
// <<<设置部分指令<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

// >>>密码指令>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	/**
	 * 发送验证密码
	 * 
	 * @param verify
	 */
	public void setVerifyOrder(byte[] verify) {
		ByteArrayBuffer data = new ByteArrayBuffer(10);
		data.append(mSendHead1);
		data.append(mSendHead2);
		// Sub-code 01 means verify; the device answers with a 0xC1/01 frame that decides whether
		// the login succeeded.
		data.append(0x06);
		data.append(0x01);
		for (int i = 0; i < verify.length; i++) {
			data.append(verify[i]);
		}
		sendCommand(data.toByteArray());
	}

	/**
	 * 设置密码
	 * 
	 * @param pwd
	 */
	public void setPwdOrder(byte[] pwd) {
		ByteArrayBuffer data = new ByteArrayBuffer(10);
		data.append(mSendHead1);
		data.append(mSendHead2);
		data.append(0x06);
		// Sub-code 00 sets a new password instead of verifying one.
		data.append(0x00);
		for (int i = 0; i < pwd.length; i++) {
			data.append(pwd[i]);
		}
		sendCommand(data.toByteArray());
	}
// <<<密码指令<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

// >>>IMEI>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	/**
	 * 获取IMEI 16
	 */
	public void getImeiOrder() {
		// Same frame as readOrder(0x16); the device answers with a 0x4F frame that carries the
		// IMEI.
		ByteArrayBuffer data = new ByteArrayBuffer(4);
		data.append(mSendHead1);
		data.append(mSendHead2);
		data.append(0x40);
		data.append(0x16);
		sendCommand(data.toByteArray());
	}
	//>>>仪表盘语言
	 public void changeBoradLanguageOrder(int info) {
	        // Same as setOrder(info, 0x31); a 0xC1/31 reply reports the result.
	        ByteArrayBuffer data = new ByteArrayBuffer(5);
	        data.append(mSendHead1);
	        data.append(mSendHead2);
	        data.append(0x81);
	        data.append(0x31);
	        data.append(info & 0xFF);
	        sendCommand(data.toByteArray());
	    }
	    //>>>里程单位
	    public void setUnitOrder(int info) {
	        // Same as setOrder(info, 0x32); a 0xC1/32 reply reports the result.
	        ByteArrayBuffer data = new ByteArrayBuffer(5);
	        data.append(mSendHead1);
	        data.append(mSendHead2);
	        data.append(0x81);
	        data.append(0x32);
	        data.append(info & 0xFF);
	        sendCommand(data.toByteArray());
	    }

//<<<IMEI<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

// >>>重命名蓝牙>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	/**
	 * 重命名蓝牙
	 * 
	 * @param name
	 */
	public void renameBLE(final String name) {
		mBleName = name;
		// The name is written as a string to the rename characteristic; it needs a connected GATT
		// whose services have been discovered.
		mRNameCharacteristic.setValue(name);
		// If the write is refused, for example while another GATT operation is in progress, it is
		// retried every renameDelay ms while the link is open. On success the name is read back to
		// confirm it.
		if (mBluetoothGatt.writeCharacteristic(mRNameCharacteristic)) {
			getBLEName();
		} else {
			mhandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mBluetoothGatt != null)
						renameBLE(name);
				}
			}, renameDelay);
		}
	}

	/**
	 * 获取蓝牙名称
	 */
	public void getBLEName() {
		// The read is retried every 200 ms until the stack accepts it or the link is closed.
		// onCharacteristicRead compares the result with mBleName.
		if (!mBluetoothGatt.readCharacteristic(mRNameCharacteristic)) {
			mhandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mBluetoothGatt != null)
						getBLEName();
				}
			}, 200);
		}
	}
// <<<重命名蓝牙<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

// >>>处理指令发送>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	/**
	 * 发送指令
	 * 
	 * @param halfData
	 */
	private void sendCommand(byte[] halfData) {
		if (halfData != null) {
			try {
				if (!isBLEEnabled()) {
					LogUtils.e("发指令:蓝牙不可用");
					return;
				}
				if (mBluetoothGatt == null || mRWCharacteristic == null) {
					LogUtils.e("发指令:蓝牙对象或特征值为空");
					return;
				}
				// Four extra bytes for the two CRC bytes and the two trailer bytes.
				ByteArrayBuffer data = new ByteArrayBuffer(halfData.length + 4);
				if (halfData != null)
					data.append(halfData, 0, halfData.length);
				// The CRC covers only the head, command and body, not the trailer.
				byte crc[] = CRC16.toByteArray(CRC16.calcCrc16(halfData), 2);
				data.append(crc[0]);
				data.append(crc[1]);
				data.append(mSendEnd1);
				data.append(mSendEnd2);
				byte[] data_byte = data.toByteArray();

				// Writes are not sent here. WriterTask drains the queue one write at a time, every
				// orderDelay ms. The timer is created only when none is running. The queue is
				// locked, since WriterTask empties it on its timer thread.
				synchronized (mOrderList) {
					mOrderList.add(data_byte);
					if (mWriteTimer == null) {
						mWriteTimer = new Timer();
						mWriteTimer.schedule(new WriterTask(), orderStartDelay,
								orderDelay);
					}
				}
			} catch (Exception e) {
				LogUtils.e(e.toString());
			}
		} else {
			LogUtils.e("halfData为null");
		}
	}
// <<<处理指令发送<<<<<<<<<<<<<<<<<<<<<<<<<<<<

// >>>处理指令接收>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	ByteArrayBuffer alldata = new ByteArrayBuffer(256);

	/**
	 * 设备BLE回调处理
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		// Runs on a Binder thread of the Bluetooth stack, not on mhandler's thread.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			LogUtils.e("onConnectionStateChange:" + status + " ;newstats"
					+ newState);
			if (newState == BluetoothProfile.STATE_CONNECTED
					&& status == BluetoothGatt.GATT_SUCCESS) {
				LogUtils.i("Device connected");
				// Service discovery continues in onServicesDiscovered; isConnect is true from
				// here, even though the login has not happened yet.
				mBluetoothGatt.discoverServices();// 搜索服务
				isConnect = true;

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Any disconnect, whether requested or dropped by the device, ends in close and so
				// schedules a reconnect.
				mCallBack.disconnect();
				if (mTimeOutTimer != null)
					mTimeOutTimer.cancel();
				isConnect = false;
				isConnecting = false;
				close();

			} else {
				// Covers a connect with a non-success status and other states; disconnect() leads
				// to the STATE_DISCONNECTED branch for cleanup.
				isConnecting = false;
				isConnect = false;
				LogUtils.e("状态错误");
				disconnect();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			LogUtils.e("onServicesDiscovered..." + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> services = gatt.getServices();
				// The write and notify characteristics are required; the rename characteristic is
				// optional and is used only by renameBLE.
				for (BluetoothGattService service : services) {

					if (service.getUuid().equals(
							BLEConstants.WriteServiceUUID)) {
						mRWCharacteristic = service
								.getCharacteristic(BLEConstants.WriteCharacteristicUUID);
					}

					if (service.getUuid().equals(
							BLEConstants.NotifyServiceUUID)) {
						mNCharacteristic = service
								.getCharacteristic(BLEConstants.NotifyCharacteristicUUID);
						// Turns on notification delivery for replies, which arrive in
						// onCharacteristicChanged.
						if ((mNCharacteristic != null)
								&& (mBluetoothGatt != null))
							mBluetoothGatt.setCharacteristicNotification(
									mNCharacteristic, true);
					}

					if (service.getUuid().equals(
							BLEConstants.RNameServiceUUID)) {
						mRNameCharacteristic = service
								.getCharacteristic(BLEConstants.RNameCharacteristicUUID);
					}
				}
				// 得到指令特征值才为正确的连接
				if (mRWCharacteristic == null || mNCharacteristic == null
						|| mBluetoothGatt == null || isDestory) {
					LogUtils.i("ServiceDiscover:UUID Wrong");
					disconnect();
				} else {
					// Login is required: without a password the link is dropped right away.
					if (!TextUtils.isEmpty(blepwd)) {
						// 发送密码
						mhandler.post(new Runnable() {

							@Override
							public void run() {
								// The queue is reset before verifying so that leftover commands
								// from an earlier link are not written ahead of the password. It is
								// locked like the other users of the queue, since WriterTask may be
								// emptying it on its timer thread.
								mhandler.removeMessages(1);
								mhandler.removeMessages(2);
								synchronized (mOrderList) {
									mOrderIndex = 0;
									mOrderList.clear();
									if (mWriteTimer != null) {
										mWriteTimer.cancel();
										mWriteTimer = null;
									}
								}
								// Verification is the first command of a link; all other traffic
								// is expected after the 0xC1/01 success reply.
								setVerifyOrder(ToolUtils.passwdToByte(blepwd));
							}
						});

					} else {
						LogUtils.i("ServiceDiscover:Null Pwd");
						disconnect();
					}
				}
			} else {
				// Reports the failure, and the resulting disconnect calls close, which schedules a
				// reconnect check.
				LogUtils.i("ServiceDiscover:Device Fail");
				mCallBack.connectfail();
				disconnect();
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Any read on this link reaches this method, and it is used only to confirm a rename;
			// the value is compared as ASCII text.
			byte[] result = characteristic.getValue();
			if (!TextUtils.isEmpty(mBleName)) {
				try {
					if (mBleName.equals(new String(result, "ASCII"))) {
						mCallBack.reNameSuccess();
					} else {
						mCallBack.reNameFail();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);

		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			byte[] result = characteristic.getValue();
			// An empty notification is treated as a broken link and ends the connection.
			if ((result != null) && (result.length > 0)) {
				receiveDataCallBack(result);
			} else {
				mCallBack.connectfail();
				LogUtils.e("返回值为null");
				disconnect();
			}
		}
	};

	/**
	 * 接收数据处理
	 * 
	 * @param data
	 */
	private void receiveDataCallBack(byte[] data) {
		LogUtils.i("---收到的数据:" + ToolUtils.byte2Hex(data));
		// Holds back WriterTask for lastDelay ms after each notification.
		callbackTime = System.currentTimeMillis();

		// Notifications may split or join frames, so bytes are collected in alldata until a whole
		// frame is present.
		alldata.append(data, 0, data.length);
		byte[] myAllData = alldata.toByteArray();
		// 头数据不对或不足最小长度时丢弃缓存
		if (myAllData.length < 9 || (myAllData[0] != mReciveHead1)
				|| (myAllData[1] != mReciveHead2)) {
			// Everything collected so far is dropped when it holds fewer than 9 bytes or does not
			// start with 66 B1.
			alldata.clear();
			return;
		}

		// The byte is sign-extended before comparison, so 0x81 reads as -127, which equals
		// 0xFFFFFF81; the later (byte) casts on 0xFD and 0xFF work the same way.
		if (myAllData[2] == 0xFFFFFF81) {
			if (myAllData[3] == 0x10) {// 开关机状态 ：ff
				// The value byte is passed signed here, so a reply of ff arrives as -1.
				mCallBack.actionResult(0x10, myAllData[4]);
			} else if (myAllData[3] == 0x11) {// 电池低电量保护模式：ff
				mCallBack.actionResult(0x11, myAllData[4]);
			} else if (myAllData[3] == 0x12) {// 智能解锁模式 ：ff
				mCallBack.actionResult(0x12, myAllData[4]);
			} else if (myAllData[3] == 0x13) {// 是否打开蜂鸣器：ff
				mCallBack.actionResult(0x13, myAllData[4]);
			} else if (myAllData[3] == 0x14) {// 开锁声音开关
				mCallBack.actionResult(0x14, myAllData[4]);
			} else if (myAllData[3] == 0x15) {// 开锁设置：ff
				mCallBack.actionResult(0x15, myAllData[4]);

			} else if (myAllData[3] == 0x20 || myAllData[3] == 0x21
					|| myAllData[3] == 0x22
					|| myAllData[3] == 0x24
					|| myAllData[3] == 0x25
					|| myAllData[3] == 0x26
					|| myAllData[3] == 0x27
					|| myAllData[3] == 0x28
					|| myAllData[3] == 0x2a
					|| myAllData[3] == 0x2b
					|| myAllData[3] == 0x2c
					|| myAllData[3] == 0x2d
					|| myAllData[3] == 0x2e
					|| myAllData[3] == 0x32) {
				LogUtils.i("---detailResult:" + ToolUtils.byte2Hex(data));

				// Detail values are passed unsigned: a byte 0xC8 arrives as 200.
				mCallBack.detailResult(myAllData[3] & 0xFF,
						myAllData[4] & 0xFF);
			} else if (myAllData[3] == 0x34) {
				// Register 0x34 makes the app forget the saved device and stop reconnecting.
				setDeviceNull();
			}
			// A 0x81 frame is 9 bytes: head 2, command, register, value, CRC 2, trailer 2. Any
			// bytes after it stay buffered for the next frame.
			alldata.clear();
			if (myAllData.length > 9) {
				alldata.append(myAllData, 9, (myAllData.length - 9));
			}
		} else if (myAllData[2] == 0xFFFFFF82) {

			if (myAllData[3] == 0x23 || myAllData[3] == 0x29) {

				// Two-value registers: both values are passed unsigned.
				mCallBack.detailResult(myAllData[3],
						myAllData[4] & 0xFF,
						myAllData[5] & 0xFF);
			}
			alldata.clear();
			// A 0x82 frame carries one more value byte, so it is 10 bytes long.
			if (myAllData.length > 10) {
				alldata.append(myAllData, 10, (myAllData.length - 10));
			}
		} else if (myAllData[2] == 0xFFFFFFc1) {
			/**
			 * 0xc1 返回结果 00 指令执行成功 01 指令执行失败 02 不支持的指令 03 密码错误 04 空指令
			 */
			LogUtils.i("111111");
			// Sub-code 01 is the reply to setVerifyOrder; value 0 means the password was accepted.
			if (myAllData[3] == 0x01) {
				LogUtils.i("222222");
				if (myAllData[4] == 0) {// 密码校验
					LogUtils.i("333333");
					// Clearing isTimeout makes the pending connect timeout do nothing; clearing
					// isConnecting allows later connects.
					isTimeout = false;
					isReconnect = false;
					isConnecting = false;
					// Starts the clock sync, which repeats every minute while isConnect holds.
					mhandler.sendEmptyMessage(1);
					// Allows up to 3 IMEI requests; message 2 sends the first one now.
					imeiTime = 3;
					mhandler.sendEmptyMessage(2);// 发送获取IMEI
					isToReconnect = true;
					// Saved only after a successful login, so message 3 reconnects only to a
					// device whose password was accepted.
					SharedPreferencesUtils.putString(context,
							"ReconnectDevice", reconnectDevice);
					SharedPreferencesUtils.putString(context,
							"ReconnectDevicePwd", blepwd);
					mCallBack.connectsuccess();
					mhandler.post(new Runnable() {

						@Override
						public void run() {
							readOrder(0x25);// 获取电池ＳＯＣ
							readOrder(0x26);// 获取电池温度
							readOrder(0x2d);// 获取开锁ＳＴＡＴＵＳ
							readOrder(0x32);
							// The first commands after login: four reads and register 0x10 set to
							// 01, queued in this order.
							setOrder(0x01, 0x10);
						}
					});

				} else if (myAllData[4] == 0x03) {
					LogUtils.e("密码错误:" + ToolUtils.byte2Hex(data));
					if (isReconnect) {
						mCallBack.reconnectpwdfail();
					} else {
						mCallBack.pwdfail();
					}
					// Clearing isToReconnect makes the reconnect scheduled by the following close
					// do nothing, so a wrong password is not retried.
					isToReconnect = false;
					isReconnect = false;
					disconnect();
				} else {
					LogUtils.e("!!!!!!!!!!!!!!密码校验其他错误:" + ToolUtils.byte2Hex(data));
					if (isReconnect) {
						mCallBack.reconnectfail();
					} else {
						mCallBack.connectfail();
					}

					isToReconnect = false;
					isReconnect = false;
					disconnect();
				}
			} else if (myAllData[3] == 0x00) {
				// Generic result: value 0 is success, anything else is failure.
				if (myAllData[4] == 0x00) {
					mCallBack.actionsuccess();
				} else {
					mCallBack.actionfail();
				}
			} else if (myAllData[3] == 0x20
					|| myAllData[3] == 0x21
					|| myAllData[3] == 0x22
					|| myAllData[3] == 0x23
					|| myAllData[3] == 0x24
					|| myAllData[3] == 0x25
					|| myAllData[3] == 0x26
					|| myAllData[3] == 0x27
					|| myAllData[3] == 0x28
					|| myAllData[3] == 0x29
					|| myAllData[3] == 0x2a
					|| myAllData[3] == 0x2b
					|| myAllData[3] == 0x2c
					|| myAllData[3] == 0x2d
					|| myAllData[3] == 0x2e
			) {
				// Value 04 is reported as nullorder, any other non-zero value as actionfail.
				if (myAllData[4] == 0x00) {
					mCallBack.actionsuccess();
				} else if (myAllData[4] == 0x04) {
					mCallBack.nullorder();
				} else {
					mCallBack.actionfail();
				}
			} else if (myAllData[3] == (byte) 0xFD) {
				if (myAllData[4] == 0x00) {
					mCallBack.clearMileSuccess();
				} else if (myAllData[4] == 0x04) {
					mCallBack.nullorder();
				} else {
					mCallBack.actionfail();
				}

			} else if (myAllData[3] == (byte) 0xFF) {
				if (myAllData[4] == 0x00) {
					mCallBack.restoreSuccess();
				} else if (myAllData[4] == 0x04) {
					mCallBack.nullorder();
				} else {
					mCallBack.actionfail();
				}
			} else if (myAllData[3] == 0x31) {
	            if (myAllData[4] == 0x00) {
	                mCallBack.setLanguageSuccess();
	            } else if (myAllData[4] == 0x04) {
	                mCallBack.nullorder();
	            } else {
	                mCallBack.actionfail();
	            }
	        } else if (myAllData[3] == 0x32) {
	            if (myAllData[4] == 0x00) {
	                mCallBack.setUnitSuccess();
	            } else if (myAllData[4] == 0x04) {
	                mCallBack.nullorder();
	            } else {
	                mCallBack.actionfail();
	            }
	        }else {
				LogUtils.e("!!!未知错误---" + ToolUtils.byte2Hex(myAllData));

			}
			alldata.clear();
			// A 0xC1 result frame is 9 bytes, like a 0x81 frame.
			if (myAllData.length > 9) {
				alldata.append(myAllData, 9, (myAllData.length - 9));
			}
		} else if (myAllData[2] == 0x13) {
			// 状态回调
			if (myAllData.length < 26)
				return;
			// A status frame is 26 bytes. If fewer have arrived, the early return keeps alldata,
			// so the next notification completes the frame.
			byte[] showdata = new byte[26];
			for (int i = 0; i < showdata.length; i++) {
				showdata[i] = myAllData[i];
			}
			// The whole 26-byte frame, header included, goes to the callback.
			mCallBack.stateResult(showdata);
			alldata.clear();
			if (myAllData.length > 26) {// 剩余数据处理
				alldata.append(myAllData, 26, (myAllData.length - 26));
			}
		} else if (myAllData[2] == 0x4F) { 
			//IMEI收到后循环3次都为空清除imei 
			if (myAllData.length < 23) 
				return;
			 // The IMEI is the 15 ASCII bytes at offsets 4 to 18 of a 23-byte frame.
			 byte[] imeidata = new byte[15];
			 for (int i = 0; i < imeidata.length; i++) {
			 if (i + 4 <= myAllData.length)
				 imeidata[i] = myAllData[i + 4]; 
			 }
			try {
				imei = new String(imeidata, "ASCII");
				LogUtils.i("---imei:" + imei);
				// With imeiTime 3 at login: message 2 sends request 1 (imeiTime 2). Each all-zero
				// reply sends another request, until request 3 leaves imeiTime at 0. A later
				// all-zero reply then only reports an empty imei. A non-zero reply sets imeiTime
				// to 0 at once.
				if (!imei.equals("000000000000000") && imeiTime > 0) {
						imeiTime = 0;
				}else if(imei.equals("000000000000000")){
					LogUtils.i("---imei置空");
					imei = "";
					mhandler.sendEmptyMessage(2);
				}
				// Saved on every IMEI frame, so an all-zero reply stores an empty string.
				SharedPreferencesUtils.putString(context,
						"imei", imei);
					// The callback fires once the IMEI is known or the requests are used up; it
					// reads the value with getImei().
					if(imeiTime == 0)
						mCallBack.getImei();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			alldata.clear();
			if (myAllData.length > 23) {// 剩余数据处理
				// A 0x4F frame is 23 bytes; any bytes after it stay buffered.
				alldata.append(myAllData, 23, (myAllData.length - 23));
				LogUtils.i("alldata:"
						+ ToolUtils.byte2Hex(alldata.toByteArray()));
			}
		} else {
			// An unknown command: the buffer is dropped, so later replies are not appended behind it.
			alldata.clear();
		}
	}

	// 发送指令
	class WriterTask extends TimerTask {

		/**
		 * Runs on the Timer thread every orderDelay ms. Holding the mOrderList lock keeps
		 * sendCommand and the reset in onServicesDiscovered from changing the queue mid-tick.
		 */
		@Override
		public void run() {
			synchronized (mOrderList) {
				if (!isBLEEnabled() || mBluetoothGatt == null
						|| mRWCharacteristic == null) {
					// Returns without touching the queue, so pending commands are sent once the
					// link is usable again.
					return;
				}

				// Only one write is sent per tick, and only when no notification arrived in the last
				// lastDelay ms. A failed write keeps mOrderIndex, so the same command is retried on
				// the next tick.
				if (mOrderIndex < mOrderList.size()) {
					if (System.currentTimeMillis() - callbackTime > lastDelay) {
						mRWCharacteristic
								.setValue(mOrderList.get(mOrderIndex));
						// writeCharacteristic returns false while an earlier GATT operation is
						// still pending, so each command waits for a tick on which the stack
						// accepts it.
						if (mBluetoothGatt
								.writeCharacteristic(mRWCharacteristic)) {
							LogUtils.i("发送成功,指令:"
									+ ToolUtils.byte2Hex(mOrderList
											.get(mOrderIndex)));
							mOrderIndex++;
						} else {
							LogUtils.i("发送失败,指令:"
									+ ToolUtils.byte2Hex(mOrderList
											.get(mOrderIndex)));
						}
					}

				} else if (mOrderIndex >= mOrderList.size()) {
					// Once all queued commands are written, the list is emptied and the timer is
					// stopped and set to null; sendCommand then starts a new timer for the next
					// command.
					mOrderIndex = 0;
					mOrderList.clear();
					mWriteTimer.cancel();
					mWriteTimer = null;
				}
			}
		}

	}
// <<<处理指令接收<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

	Handler mhandler = new Handler() {

		// Runs on the thread that built this object, so the commands sent here are queued from
		// that thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 定时更新当前时间
				if (isConnect) {
					LogUtils.i("定时指令");
					setTimeOrder();
					// Reschedules itself every 60000 ms; after the link drops, isConnect is false
					// and the chain stops.
					mhandler.sendEmptyMessageDelayed(1, 1000 * 60);
				}
				break;

			case 2://连接成功后发送获取imei指令
				// Sends nothing after disconnect or once the three allowed IMEI requests are used
				// up.
				if(!isConnect || imeiTime <= 0){
					return;
				}
				LogUtils.i("time:"+imeiTime);
					getImeiOrder();
				imeiTime--;
				break;

			case 3:
				// Reads the saved values rather than the fields, so only a device whose login
				// succeeded is reconnected.
				String device = SharedPreferencesUtils.getString(context,
						"ReconnectDevice", "");// 需重连的设备
				String devicepwd = SharedPreferencesUtils.getString(context,
						"ReconnectDevicePwd", "");
				// No reconnect without a saved MAC and password, after setdestory(true), or when
				// isToReconnect has been cleared.
				if (TextUtils.isEmpty(device) || isDestory
						|| TextUtils.isEmpty(devicepwd) || !isToReconnect)
					return;
				LogUtils.i("ReConnect");
				// Marks the attempt as a reconnect so its timeout and failure use the reconnect
				// callbacks, and loads the saved password for verification.
				isReconnect = true;
				blepwd = devicepwd;
				connect(device);
				break;
			}
		}
	};

}
