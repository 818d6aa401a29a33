/*
 * Holds the callback interface for the bike connection. It covers link events (connect,
 * disconnect, timeouts and password failure, each with a separate reconnect variant) and decoded
 * replies such as action results, raw state bytes and detail values.
 */
package com.melroro.main.bike.ble;

public class BLEInterfaceUtil {
	/**
	 * What BLEDeviceAction reports about the link and the bike's replies.
	 */
	public interface DeviceActionCallBack {
		void pwdfail();

		void disconnect();

		void connectsuccess();

		void connectfail();

		void connecttimeout();

		void actionResult(int order, int state);

		void actionsuccess();

		void actionfail();

		void stateResult(byte[] data);

		void detailResult(int order, int state);

		void detailResult(int order, int data, int data2);

		void nullorder();

		void reconnectfail();

		void reconnecttimeout();

		void reconnectpwdfail();

		void getImei();

		void restoreSuccess();

		void clearMileSuccess();

		void reNameSuccess();

		void reNameFail();

		void setUnitSuccess();

		void setLanguageSuccess();
	}
}
