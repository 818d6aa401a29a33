/*
 * Shows the user's location and a bound device's last reported location on an AMap map, and can
 * draw a walking route between them. On each resume, initData reads the saved "imei"; if it is 15
 * characters and not all zeros, a Timer polls the server through httpgetdevice. The reply is
 * parsed, converted from Baidu to map coordinates, and message 16 is posted to handler so the
 * marker is drawn on the main thread. onMyLocationChange keeps mDeviceMy current, and the seek
 * button alternates between requesting a route from mDeviceMy to mDeviceGaode and clearing it. A
 * saved last position together with the "isMonitor" flag controls a 50 m circle.
 */
package com.melroro.main.bike;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.flsmart.jinxkebike.R;
import com.melroro.base.BaseActivity;
import com.melroro.main.MainActivity;
import com.melroro.util.GsonUtils;
import com.melroro.util.LogUtils;
import com.melroro.util.SharedPreferencesUtils;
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

@SuppressLint("HandlerLeak")
public class MapActivity extends BaseActivity implements AMap.OnMyLocationChangeListener, RouteSearch.OnRouteSearchListener {
	@ViewInject(R.id.map_map)
	private MapView						mapView;
	@ViewInject(R.id.map_title)
	private RelativeLayout				mTitleRL;
	@ViewInject(R.id.part_titlebar_center_text)
	private TextView					mTitleTv;
	@ViewInject(R.id.part_titlebar_left_imagebtn)
	private ImageView					mBackBtn;
	@ViewInject(R.id.part_titlebar_right_text)
	private TextView					mBindTv;
	@ViewInject(R.id.map_location_seek)
	private ImageView					mSeekIv;
	@ViewInject(R.id.map_location_revoke)
	private ImageView					mRevokeIv;
	@ViewInject(R.id.map_location_car)
	private ImageView					mCarIv;
	@ViewInject(R.id.map_location_user)
	private ImageView					mUserIv;
	private UiSettings					mUiSettings;
	private AMap						aMap;
	/**
	 * Created on the first device fix, then only moved, shown or hidden, so one marker is reused
	 * across polls.
	 */
	private Marker						mDeviceMarker;
	private double						mDeviceLat;
	private double						mDeviceLng;
	private String						mDeviceDistrict;
	private String						mDeviceDetail;
	/**
	 * The user's own position; it stays null until the first location callback, and while it is
	 * null the seek button only clears.
	 */
	private LatLng						mDeviceMy;
	/**
	 * Reset to null in initData, so no route can be searched until a fresh poll has answered.
	 */
	private LatLng						mDeviceGaode;
	private LatLng						mDeviceLast;
	/**
	 * At most one circle exists: addCircleToMap does nothing while it is set, and removeCircle
	 * clears it.
	 */
	private Circle						circle;
	private RouteSearch					mRouteSearch;
	private RouteSearch.FromAndTo		fromAndTo;
	private WalkRouteResult				mWalkRouteResult;
	private WalkRouteOverlay			walkRouteOverlay;
	private MyLocationStyle				myLocationStyle;
	private MainActivity				mMainActivity;
	/**
	 * Set in setUpMap and cleared by the first location callback, so the camera centres on the
	 * user only once.
	 */
	private boolean						isFirst				= false;
	/**
	 * Reset on each resume so the status 9 and 3 warnings from timer polls show at most once per
	 * visit to the screen.
	 */
	private boolean						checkIsFirst		= false;
	/**
	 * Created on the main thread, so messages sent from the Timer or HTTP callbacks do their UI
	 * work there: 3 is a network error, 16 draws the marker, 32 reports no bound device.
	 */
	Handler								handler				= new Handler() {
																@Override
																public void handleMessage(Message msg) {
																	switch (msg.what) {
																	case 3:// fail
																		SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.LSCommon_NetworkAnomalies));
																		break;
																	case 16:// marker
																		addMarkersToMap();
																		break;
																	case 32:
																		SVProgressHUD.dismiss(mContext);
																		SVProgressHUD.showErrorWithStatus(mContext,
																				getString(R.string.LSEBike_GPS_Null),
																				1000);
																		break;

																	default:
																		break;
																	}
																}
															};
	Timer								mGPSTimer;
	private String						imei;
	/**
	 * The poll starts 1 s after scheduling and then repeats every 50 s.
	 */
	long								DelayTime			= 1000;
	long								PeriodTime			= 50000;
	/**
	 * True once a route has been requested; the next seek tap clears the route instead of
	 * searching again.
	 */
	private boolean						isSeek				= false;
	private String						gpsUrl				= "http://ebike-gps.example/gps/gpsgetlastinfo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		ViewUtils.inject(this);
		// The MapView needs each lifecycle call forwarded, here and in onResume, onPause,
		// onSaveInstanceState and onDestroy.
		mapView.onCreate(savedInstanceState);
		initView();
		setclick();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		checkIsFirst=false;
		// Runs on every resume rather than once, so a number saved by BindingWriteActivity is
		// picked up when the user returns.
		initData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		if (mGPSTimer != null) {
			// Stops polling in the background; onResume builds a new Timer because a cancelled
			// java.util.Timer cannot be scheduled again.
			mGPSTimer.cancel();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending error messages are dropped so no HUD is shown after the activity is destroyed.
		handler.removeMessages(3);
		handler.removeMessages(32);
		mapView.onDestroy();
	}

	public void initData() {
		imei=SharedPreferencesUtils.getString(mContext, "imei", "");
		// Clearing the position, marker and route keeps data from an earlier number off the map
		// until the next successful poll.
		mDeviceGaode=null;
		if (mDeviceMarker != null) {
			mDeviceMarker.setVisible(false);
		}
		if (walkRouteOverlay != null) {
			walkRouteOverlay.removeFromMap();
		}
		walkRouteOverlay=null;
		// Example: "", "12345" or fifteen zeros all take the else branch; any other 15-character
		// value starts polling after 1 s.
		if (!TextUtils.isEmpty(imei) && imei.length() == 15 && !imei.equals("000000000000000")) {
			mBindTv.setText(getString(R.string.bind_2));
			mGPSTimer=new Timer();
			mGPSTimer.schedule(new TimerTask() {
				public void run() {
					if (!TextUtils.isEmpty(imei) && imei.length() == 15) {
						httpgetdevice(false);
					}
				}
			}, DelayTime, PeriodTime);
		}
		else {
			mBindTv.setText(getString(R.string.bind_1));
			// After one second, message 32 dismisses any HUD and shows the no-device error.
			handler.sendEmptyMessageDelayed(32, 1000);
		}
		// 读取上次保存的位置，按监控状态绘制圆圈
		runOnUiThread(new Runnable() {
			public void run() {
				double lastlat=0;
				double lastlng=0;
				String lastlatstr=SharedPreferencesUtils.getString(mContext, "LastLat", "");
				String lastlngstr=SharedPreferencesUtils.getString(mContext, "LastLng", "");
				// The saved strings are treated as Baidu coordinates and converted the same way as
				// polled ones; the result is used only as the circle centre.
				if (!TextUtils.isEmpty(lastlatstr) && !TextUtils.isEmpty(lastlngstr)) {
					lastlat=Double.valueOf(lastlatstr);
					lastlng=Double.valueOf(lastlngstr);
					CoordinateConverter converter=new CoordinateConverter(mContext);
					converter.from(CoordinateConverter.CoordType.BAIDU);
					converter.coord(new LatLng(lastlat, lastlng)); // sourceLatLng得到高德坐标
					mDeviceLast=converter.convert();
					// Without a saved position, or with monitoring off, the revoke button is
					// hidden. With monitoring on, the circle is drawn and the button keeps its
					// layout visibility.
					boolean isCircle=SharedPreferencesUtils.getBoolean(mContext, "isMonitor", false);
					if (isCircle) {
						addCircleToMap();
					}
					else {
						mRevokeIv.setVisibility(View.GONE);
					}
				}
				else {
					mRevokeIv.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * 1.初始化地图 2.设置地图属性 3.初始化服务
	 * */
	public void initView() {
		// Revoke later calls setMisMonitor on this instance, so the cast must succeed.
		mMainActivity=(MainActivity) mApplication.mForBase;
		mTitleRL.setBackgroundColor(getResources().getColor(R.color.black_title));
		mTitleTv.setTextColor(getResources().getColor(R.color.white_normal));
		mTitleTv.setText(R.string.find_car);
		mBackBtn.setBackgroundResource(R.drawable.all_back);
		// The map is fetched and styled only once, so its zoom and location style are not applied
		// again.
		if (aMap == null) {
			aMap=mapView.getMap();
			mUiSettings=aMap.getUiSettings();
			setUpMap();
		}
		aMap.setOnMyLocationChangeListener(this);
		mRouteSearch=new RouteSearch(this);
		mRouteSearch.setRouteSearchListener(this);

	}

	/**
	 * 设置地图属性
	 */
	private void setUpMap() {
		mUiSettings.setZoomControlsEnabled(false);// 缩放按钮
		myLocationStyle=new MyLocationStyle();// 自定义定位蓝点图标
		// The style is passed to the map again after each change; the final call carries the icon,
		// colours, interval and type set in between.
		aMap.setMyLocationStyle(myLocationStyle);
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.seek_me));
		myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(1.0f);// 设置圆形的边框粗细
		aMap.moveCamera(CameraUpdateFactory.zoomTo(17));// 设置放大
		myLocationStyle.interval(2000);// 设置连续定位模式下的定位间隔，只在连续定位模式下生效，单次定位模式下不会生效。单位为毫秒。
		aMap.setMyLocationStyle(myLocationStyle.myLocationType(6));// 设置定位的类型为跟随模式，不移动到中心点
		// Lets the first location fix centre the camera once, since the chosen type does not move
		// to the centre itself.
		isFirst=true;
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		// Enabling location starts the callbacks to onMyLocationChange.
		aMap.setMyLocationEnabled(true);
	}

	/**
	 * 在地图上添加或移动设备位置标记，并将镜头移到该位置
	 */
	private void addMarkersToMap() {// 添加图片
		// Title and snippet are set only when the marker is created, so later polls move the
		// marker but keep the first district and detail text.
		if (mDeviceMarker == null) {
			mDeviceMarker=aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(mDeviceGaode).title(mDeviceDistrict).snippet(mDeviceDetail)
					.draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.seek_ebike)));
		}
		else {
			mDeviceMarker.setPosition(mDeviceGaode);
		}
		mDeviceMarker.setVisible(true);
		aMap.moveCamera(CameraUpdateFactory.changeLatLng(mDeviceGaode));
	}

	private void addCircleToMap() {// 添加圆圈
		// 绘制一个圆形
		if (circle == null) {
			// The radius is 50 metres around mDeviceLast; an existing circle is kept as it is,
			// even if the saved position has changed.
			circle=aMap.addCircle(new CircleOptions().center(mDeviceLast).radius(50).strokeColor(Color.argb(50, 1, 1, 1)).fillColor(Color.argb(50, 255, 118, 62))
					.strokeWidth(3));
		}
	}

	private void removeCircle() {
		if (circle != null) {
			circle.remove();
			circle=null;
		}
	}

	public void setclick() {
		// Every listener is this activity; onClick dispatches on the view id.
		mBackBtn.setOnClickListener(this);
		mUserIv.setOnClickListener(this);
		mCarIv.setOnClickListener(this);
		mSeekIv.setOnClickListener(this);
		mRevokeIv.setOnClickListener(this);
		mBindTv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.map_location_revoke:
			if (!TextUtils.isEmpty(imei) && (imei.length() == 15 && !imei.equals("000000000000000"))) {
				// Revoking clears the monitor flag through MainActivity, removes the circle and
				// hides the button; it needs a valid bound number.
				mMainActivity.setMisMonitor(false);
				removeCircle();
				mRevokeIv.setVisibility(View.GONE);
			}
			else {
				SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.LSEBike_GPS_Null), 1000);
			}
			break;
		case R.id.map_location_seek:
			if (!TextUtils.isEmpty(imei) && (imei.length() == 15 && !imei.equals("000000000000000"))) {
				// Example: with both positions known, the first tap searches and sets isSeek. The
				// second tap lands here, clears isSeek and removes the route. A missing position
				// also just clears.
				if ((mDeviceGaode == null) || isSeek || mDeviceMy == null) {
					isSeek=false;
					if (walkRouteOverlay != null) {
						walkRouteOverlay.removeFromMap();
					}
					walkRouteOverlay=null;
					return;
				}
				fromAndTo=new RouteSearch.FromAndTo(AMapUtil.convertToLatLonPoint(mDeviceMy), AMapUtil.convertToLatLonPoint(mDeviceGaode));
				if (fromAndTo != null) {
					// This progress HUD is dismissed in onWalkRouteSearched.
					SVProgressHUD.show(mContext);
					RouteSearch.WalkRouteQuery query=new RouteSearch.WalkRouteQuery(fromAndTo, 0);
					mRouteSearch.calculateWalkRouteAsyn(query);
					// isSeek is set before the result arrives, so a tap before the callback clears
					// the route instead of starting another search.
					isSeek=true;
				}
			}
			else {
				SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.LSEBike_GPS_Null), 1000);
			}
			break;
		case R.id.map_location_car:
			if (!TextUtils.isEmpty(imei) && (imei.length() == 15 && !imei.equals("000000000000000"))) {
				// With isClick true, status 9 warns on every tap, not just once per visit.
				httpgetdevice(true);
			}
			else {
				SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.LSEBike_GPS_Null), 1000);
			}
			break;
		case R.id.map_location_user:
			aMap.moveCamera(CameraUpdateFactory.changeLatLng(mDeviceMy));
			break;
		case R.id.part_titlebar_left_imagebtn:
			finish();
			break;
		case R.id.part_titlebar_right_text:
			// 检查是否有闪光灯
			if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				Camera camera;
				try {
					camera=Camera.open();
					Camera.Parameters parameter=camera.getParameters();
					parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(parameter);
					camera.release();
					startActivity(ScanZxingActivity.class);
				}
				catch (Exception e) {
					LogUtils.e("e:" + e.toString());
					SVProgressHUD.showInfoWithStatus(mContext, "请先关闭闪光灯或照相机", 1000);
				}
			}
			break;

		default:
			break;
		}
	}

	private void httpgetdevice(final boolean isClick) {
		RequestParams param=new RequestParams();
		// The number is sent as a form field. Every outcome is reported back through handler, so
		// this can run from the Timer thread or a click.
		param.addBodyParameter("imei", imei);
		HttpUtils http=new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, gpsUrl, param, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> result) {
				// An empty body is handled like a network failure (message 3).
				if (TextUtils.isEmpty(result.result)) {
					LogUtils.i("---map:" + "null");
					handler.sendEmptyMessage(3);
				}
				else {
					try {
						// With status "9" nothing is parsed and the marker is not updated. With
						// "3" a one-time warning is shown, and the position is still parsed and
						// drawn.
						String status=new JSONObject(result.result).optString("RunStatus");
						LogUtils.i("---mapData:" + result.result );
						if ("9".equals(status)) {
							// On the first poll after resume with isClick true, both branches run
							// and the warning is shown twice.
							if (!checkIsFirst) {
								SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.binding_error_9), 1000);
								checkIsFirst=true;
							}
							if (isClick) {
								SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.binding_error_9), 1000);
							}

						}
						else {
							if ("3".equals(status) && !checkIsFirst) {
								SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.binding_error_3), 1000);
								checkIsFirst=true;
							}
							DeviceLastInfo devicelstinfo=GsonUtils.json2Bean(result.result, DeviceLastInfo.class);
							mDeviceLat=devicelstinfo.getBLat();
							mDeviceLng=devicelstinfo.getBLng();
							mDeviceDistrict=devicelstinfo.getAddr().getDistrict();
							mDeviceDetail=devicelstinfo.getAddr().getDetail();
							CoordinateConverter converter=new CoordinateConverter(mContext);
							converter.from(CoordinateConverter.CoordType.BAIDU);
							converter.coord(new LatLng(mDeviceLat, mDeviceLng)); // sourceLatLng得到高德坐标
							mDeviceGaode=converter.convert();
							// Marker drawing is posted to handler so it runs on the main thread.
							handler.sendEmptyMessage(16);
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(3);
					}
				}
			}

			@Override
			public void onFailure(HttpException exception, String error) {
				handler.sendEmptyMessage(3);
			}
		});
	}

	@Override
	public void onBusRouteSearched(BusRouteResult arg0, int arg1) {
	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult arg0, int arg1) {
	}

	@Override
	public void onRideRouteSearched(RideRouteResult arg0, int arg1) {
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
		SVProgressHUD.dismiss(mContext);
		// 1000 is the route search success code. A failure, null paths or an empty path list all
		// show the same no-data toast.
		if (errorCode == 1000) {
			if (result != null && result.getPaths() != null) {
				if (result.getPaths().size() > 0) {
					mWalkRouteResult=result;
					// Only the first returned path is drawn.
					WalkPath walkPath=mWalkRouteResult.getPaths().get(0);
					// 步行线路的图
					walkRouteOverlay=new WalkRouteOverlay(this, aMap, walkPath, mWalkRouteResult.getStartPos(), mWalkRouteResult.getTargetPos());
					walkRouteOverlay.removeFromMap();
					walkRouteOverlay.addToMap();
				}
				else {
					showToast("对不起，没有搜索到相关数据！");
				}

			}
			else {
				showToast("对不起，没有搜索到相关数据！");
			}
		}
		else {
			showToast("对不起，没有搜索到相关数据！");
		}
	}

	@Override
	public void onMyLocationChange(Location location) {
		// A null location keeps the previous mDeviceMy.
		if (location != null) {
			mDeviceMy=new LatLng(location.getLatitude(), location.getLongitude());
		}
		if (isFirst) { // 由于执行了多次该位置所以要进行逻辑判断，防止多次执行该函数
			isFirst=false;
			aMap.moveCamera(CameraUpdateFactory.changeLatLng(mDeviceMy));
		}
	}
}
