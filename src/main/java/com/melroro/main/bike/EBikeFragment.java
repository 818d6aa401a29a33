/*
 * Drives the e-bike dashboard screen, turning Bluetooth status frames, location fixes, compass
 * readings and a weather lookup into view updates. Views are bound by annotation injection in
 * onCreateView, and initview then sets up location, the compass sensor, fonts and the battery
 * ring, and leaves the screen in its disconnected layout. Callers feed device data through
 * showstate and showalldata, which post their view changes through the shared handler; the handler
 * also renders weather once httpgetweath has stored its results in fields. restoreView and
 * bleconnectview switch between the disconnected and connected layouts, and the visibility of
 * mScanTv is what later code checks to tell them apart.
 */
package com.melroro.main.bike;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flsmart.jinxkebike.R;
import com.melroro.base.BaseFragment;
import com.melroro.main.MainActivity;
import com.melroro.model.MainTempModel;
import com.melroro.model.WeatherModel;
import com.melroro.uebikysmart.view.DashboardView;
import com.melroro.uebikysmart.view.HighlightCR;
import com.melroro.uebikysmart.view.MainDrawA;
import com.melroro.uebikysmart.view.RoundProgressBar;
import com.melroro.util.GsonUtils;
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

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class EBikeFragment extends BaseFragment {
    @ViewInject(R.id.part_titlebar_left_text)
    public TextView mLeftTv;             //断开连接
    @ViewInject(R.id.part_titlebar_center_image)
    private ImageView mCenterIv;         //中间图片
    @ViewInject(R.id.part_titlebar_right_imagebtn)
    public ImageButton mRightBtn;        //连接辅助界面
    @ViewInject(R.id.fragment_bottom_scan_tv)
    public TextView mScanTv;             //未连接状态

    //天气
    @ViewInject(R.id.fragment_connect_weather_RL)
    private RelativeLayout mWeatherRL;       //天气布局
    @ViewInject(R.id.fragment_connect_weather_iv)
    private ImageView mWeatherIv;            //天气icon
    @ViewInject(R.id.fragment_connect_weather_temp_tv)
    private TextView mWeatherTempTv;            //温度
    @ViewInject(R.id.fragment_connect_weather_type_tv)
    private TextView mWeatherTypeTv;            //天气情况
    @ViewInject(R.id.fragment_connect_location_altitude_tip_tv)
    private TextView mAltitudeTipTv;            //海拔
    @ViewInject(R.id.fragment_connect_location_altitude_tv)
    private TextView mAltitudeTv;            //海拔数据

    @ViewInject(R.id.fragment_connect_gps)
    private TextView mGPS;
    @ViewInject(R.id.fragment_connect_compass)
    private ImageView mCompassIv;
    @ViewInject(R.id.fragment_connect_signal_iv)
    private ImageView mSignalIv;         //连接信号

    //rpb
    @ViewInject(R.id.fragment_connect_roundProgressBar)
    private RoundProgressBar mRPB;        //圆环进度

    //仪表盘
    @ViewInject(R.id.fragment_connect_dashboard)
    private DashboardView mSpeedDB;      //仪表盘
    @ViewInject(R.id.fragment_connect_speed)
    public TextView mSpeedTv;            //速度
    @ViewInject(R.id.fragment_connect_speed_unit_tv)
    public TextView mSpeedUnitTv;        //单位
    @ViewInject(R.id.fragment_connect_lowpower_tip)
    private TextView mTipTv;             //电量过低提示

    //里程
    @ViewInject(R.id.fragment_connect_mile)
    public TextView mMileTv;            //里程
    @ViewInject(R.id.fragment_connect_mile_unit_tv)
    public TextView mAllMileUnitTv;        //单位
    @ViewInject(R.id.fragment_connect_cal)
    private TextView mCalTv;               //大卡
    @ViewInject(R.id.fragment_connect_battery)
    private TextView mBatteryTv;           //电量百分比
    @ViewInject(R.id.fragment_connect_trouble)
    private TextView mTrouble;             //故障

    //锁车、大灯、喇叭
    @ViewInject(R.id.fragment_connect_lock_btn)
    public Button mLockBtn;              //锁车按钮
    @ViewInject(R.id.fragment_connect_light_btn)
    public Button mLightBtn;             //大灯按钮
    @ViewInject(R.id.fragment_connect_horn_btn)
    public Button mHornBtn;              //喇叭按钮

    //档位
    @ViewInject(R.id.fragment_connect_stall_RL)
    private RelativeLayout mGearRL;
    @ViewInject(R.id.fragment_connect_stall_LL)
    public LinearLayout mGearLL;
    @ViewInject(R.id.fragment_connect_stall_add_btn)
    public Button mAddGearBtn;                 //添加档位
    @ViewInject(R.id.fragment_connect_stall_reduce_btn)
    public Button mReduceGearBtn;              //减少档位
    @ViewInject(R.id.fragment_connect_stall_tv)
    public TextView mGearTv;                  //档位数字

    /**
     * Root view from onCreateView; onViewCreated passes this field, not its own argument, to
     * initview.
     */
    private View v;
    /**
     * Tap counter for the title image; together with lastclicktime it detects five quick taps in a
     * row.
     */
    private int clicktime = 0;
    long lastclicktime = 0;

    private LocationManager locationManager;
    private String locationProvider;
    private SensorManager manager;
    double latitude = 0.0;
    double longitude = 0.0;
    double altitude = 0.0;
    private String weatherid;
    private String weathermain;
    private int drawint = 0;
    private String tempmin;
    private String tempmax;
    /**
     * Last compass heading, used as the start angle of the next rotation so the needle turns on
     * from where it stopped.
     */
    private float predegree = 0f;
    Animation operatingAnim;
    /**
     * Set once the low-battery blink has been posted and cleared by clearMyAnim, so repeated
     * frames do not restart the animation.
     */
    private boolean isTipStartAnim;
    /**
     * Speed that fills the dashboard highlight, in the same units as the displayed speed.
     */
    public double maxspeed = 50;
    /**
     * Unit factor applied to device speed and mileage: 1 shows kilometres, 0.6214 converts them to
     * miles.
     */
    public double unitNum = 1;
    MainActivity mMainActivity;
    private MainDrawA paint = new MainDrawA();
    /**
     * Single-entry list handed to the dashboard; it is cleared and refilled on each frame rather
     * than replaced.
     */
    ArrayList<HighlightCR> DbHight = new ArrayList<>();
    int DataStateFlag;
    int DataGears;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_bike, container, false);
        // Fills the @ViewInject fields from the inflated layout before any of them is read.
        ViewUtils.inject(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be bound before initview, and setclick needs mCenterIv, mGPS and mWeatherRL,
        // so both calls wait for onViewCreated.
        initview(v);
        setclick();
    }

    /**
     * 初始化
     */
    public void initview(View v) {
        // Kept to reach bleDeviceAction for the connection state in onResume and the disconnect in
        // onDestroyView.
        mMainActivity = (MainActivity) mApplication.mForBase;
        mCenterIv.setBackgroundResource(R.drawable.melroro);
        // The same animation instance is reused by startMyAnim for the low-power tip.
        operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.right_in);
        operatingAnim.setInterpolator(new LinearInterpolator());
        initLocation();
        initCompass();
        initTextTF();
        drawRound();
        // Starts in the disconnected layout with zeroed readings until bleconnectview and the data
        // calls take over.
        restoreView();
    }

    /**
     * 指南针
     */
    private void initCompass() {
        manager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * 开启Gps
     */
    private void initLocation() {
        // 获取系统的位置服务
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are listed; the network provider is preferred, with GPS as the
        // fallback.
        List<String> providers = locationManager.getProviders(true);
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            this.locationProvider = LocationManager.NETWORK_PROVIDER;// 网络定位
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            this.locationProvider = LocationManager.GPS_PROVIDER;
        } else {
            // With no enabled provider the location settings screen opens and no listener is
            // registered, so no location or automatic weather update arrives.
            Intent i = new Intent();
            i.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(i);// 打开定位服务设置界面
            return;
        }

        // Updates arrive at most every 3000 ms and only after a movement of at least 1 metre.
        locationManager.requestLocationUpdates(locationProvider, 3000, 1,
                locationListener);

    }

    LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            // Coordinates are stored in fields because httpgetweath reads them when it builds its
            // query, and the weather handler reads altitude.
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            altitude = location.getAltitude();
            // Weather is fetched only while the fragment is visible, so fixes that arrive in the
            // background just update the stored position.
            if (isVisible()) {
                httpgetweath();
            }
        }
    };
    private SensorEventListener listener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // 给方向赋值
            float degree = event.values[0];
            // Rotates the compass image about its centre from the previous heading to the new one
            // over 200 ms; without predegree each turn would restart from zero.
            RotateAnimation animation = new RotateAnimation(predegree, degree,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(200);
            mCompassIv.startAnimation(animation);
            predegree = degree;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

    };

    @Override
    public void onResume() {
        super.onResume();
        // The sensor listener runs from onResume until onStop, so the compass stops animating
        // while the fragment is not shown.
        manager.registerListener(listener,
                manager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_FASTEST);
        // The unit factor follows the device language only while disconnected; during a connection
        // the current unitNum is kept.
        if (!mMainActivity.bleDeviceAction.isConnect) {
            unitNum = multipleFromLanguage();
        }
        // Labels follow unitNum, so any factor other than exactly 1 shows the mile labels.
        if (unitNum == 1) {
            mSpeedUnitTv.setText("km/h");
            mAllMileUnitTv.setText("(km)");
        } else {
            mSpeedUnitTv.setText("mPh");
            mAllMileUnitTv.setText("(miles)");
        }
    }

    @Override
    public void onStop() {
        manager.unregisterListener(listener);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearMyAnim(mTipTv);
        // Location updates live as long as the view, and destroying the view also marks the
        // Bluetooth action as destroyed and disconnects it.
        locationManager.removeUpdates(locationListener);
        mMainActivity.bleDeviceAction.setdestory(true);
        mMainActivity.bleDeviceAction.disconnect();
    }

    /**
     * 设置字体
     */
    private void initTextTF() {
        // Loads a custom font from assets for the numeric readouts.
        Typeface fontFace = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/DINCond-Medium.otf");
        mSpeedTv.setTypeface(fontFace);
        mMileTv.setTypeface(fontFace);
        mCalTv.setTypeface(fontFace);
        mBatteryTv.setTypeface(fontFace);
        mGearTv.setTypeface(fontFace);
    }

    /**
     * 刷新锁车、大灯、喇叭状态
     */
    public void showstate(int order, final int state) {
        // Order codes: 0x10 lock, 0x11 light, 0x12 horn, 0x15 gear. Each update is posted to the
        // handler so the view change runs on that handler's thread instead of the caller's.
        if (order == 0x10) {
            handler.post(new Runnable() {
                public void run() {
                    // The lock button is selected when state is 0, while light and horn are
                    // selected when state is 1.
                    mLockBtn.setSelected(state == 0 ? true : false);
                }
            });
        } else if (order == 0x11) {
            handler.post(new Runnable() {
                public void run() {
                    mLightBtn.setSelected(state == 1 ? true : false);
                }
            });
        } else if (order == 0x12) {
            handler.post(new Runnable() {
                public void run() {
                    mHornBtn.setSelected(state == 1 ? true : false);
                }
            });
        } else if (order == 0x15) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A gear of zero or below is shown as 1.
                    if (state <= 0) {
                        mGearTv.setText("1");
                    } else {
                        mGearTv.setText(state + "");
                    }
                }
            });
        }
    }

    /**
     * 刷新所有数据
     */
    public void showalldata(final byte[] data) {
        // Only 26-byte frames are handled; any other length is ignored without a change to the
        // view.
        if (data.length == 26) {
            handler.post(new Runnable() {
                public void run() {
                    // 锁车、大灯和喇叭的状态
                    mLockBtn.setSelected(data[3] == 0x00 ? true : false);
                    // Byte 3 drives the lock button (selected when 0x00), byte 4 the light and
                    // byte 5 the horn (each selected when 0x01).
                    mLightBtn.setSelected(data[4] == 0x01 ? true : false);
                    mHornBtn.setSelected(data[5] == 0x01 ? true : false);

                    // Byte 8 is the gear, shown as 1 when zero or negative, as in showstate.
                    if (data[8] <= 0) {
                        mGearTv.setText("1");
                    } else {
                        mGearTv.setText(data[8] + "");
                    }

                    //电机故障显示
                    titlelist = new ArrayList<>();
                    // The three lists are rebuilt on every frame from the bits of byte 9: bit 3
                    // motor, bit 1 brake, bit 0 turn, bit 2 control. A value of 0x0A, for example,
                    // adds the motor and brake entries in that order.
                    tipslist = new ArrayList<>();
                    srclist = new ArrayList<>();
                    //电机故障
                    if (((data[9] >> 3) & 0x01) == 1) {
                        errorsrc = R.drawable.uebiky_error_motor;
                        titlelist.add(getString(R.string.LSEBike_Trouble3));
                        tipslist.add(getString(R.string.LSEBike_TroubleTips));
                        srclist.add(errorsrc);
                    }
                    //刹车
                    if (((data[9] >> 1) & 0x01) == 1) {
                        errorsrc = R.drawable.uebiky_error_brake;
                        titlelist.add(getString(R.string.LSEBike_Trouble2));
                        tipslist.add(getString(R.string.LSEBike_TroubleTips));
                        srclist.add(errorsrc);
                    }
                    //转向
                    if (((data[9] >> 0) & 0x01) == 1) {
                        errorsrc = R.drawable.uebiky_error_turn;
                        titlelist.add(getString(R.string.LSEBike_Trouble4));
                        tipslist.add(getString(R.string.LSEBike_TroubleTips));
                        srclist.add(errorsrc);
                    }
                    //控制
                    if (((data[9] >> 2) & 0x01) == 1) {
                        errorsrc = R.drawable.uebiky_error_control;
                        titlelist.add(getString(R.string.LSEBike_Trouble5));
                        tipslist.add(getString(R.string.LSEBike_TroubleTips));
                        srclist.add(errorsrc);
                    }
                    // Empty lists show the trouble-free label in white; one or more faults show
                    // the trouble label in red.
                    if (titlelist.size() == 0) {
                        mTrouble.setText(R.string.LSEBike_trouble_free);
                        mTrouble.setTextColor(getResources().getColor(R.color.white_normal));
                    } else {
                        mTrouble.setText(R.string.LSEBike_Trouble);
                        mTrouble.setTextColor(getResources().getColor(R.color.red_normal));
                    }
                    // The listener is set again on each frame and reads the list fields when
                    // clicked, so the dialog shows the lists from the latest frame. A click does
                    // nothing while the trouble-free text is shown.
                    mTrouble.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!mTrouble.getText().toString().equals(getString(R.string.LSEBike_trouble_free))) {
                                Dialog.showVPDialog(mContext, titlelist, tipslist, srclist, new Dialog.DialogClickListener() {
                                    @Override
                                    public void confirm() {

                                    }

                                    @Override
                                    public void cancel() {

                                    }
                                });
                            }
                        }
                    });

                    //电池电量百分比
                    int batterydata = Integer.parseInt(
                            String.format("%02X", data[11]), 16);
                    // %02X prints a byte as unsigned hex, so byte 11 parses to 0..255; for example
                    // 0xC8 gives 200, which is clamped to 100, and 0 is raised to 1.
                    if (batterydata > 100) {
                        batterydata = 100;
                    } else if (batterydata <= 0) {
                        batterydata = 1;
                    }

                    // Because of the clamp, every reading of 20 or less reaches the low-battery
                    // branch and starts the blinking tip.
                    if (batterydata <= 20 && batterydata >= 1) {
                        startMyAnim(mTipTv);
                    } else {
                        clearMyAnim(mTipTv);
                        mTipTv.setVisibility(View.GONE);
                    }
                    mBatteryTv.setText(batterydata + "%");
                    // The ring's maximum is 100 (set in drawRound), so the percentage can be used
                    // as progress directly.
                    mRPB.setProgress(batterydata);

                    //仪表盘
                    float speeddata = (float) (Integer.parseInt(String.format("%02X",
                            data[13]) + String.format("%02X", data[12]), 16) * 0.1 * unitNum);
                    // Speed is a 16-bit value with byte 13 high and byte 12 low, in tenths: bytes
                    // 0x01 and 0x2C give 0x012C = 300, so 30.0 km/h, or 18.642 with unitNum
                    // 0.6214.
                    BigDecimal speedBigDecimal = new BigDecimal(speeddata);
                    // The speed is truncated to a whole number: 30.97 is shown as 30.
                    mSpeedTv.setText("" + speedBigDecimal.setScale(0, BigDecimal.ROUND_DOWN));
                    if (DbHight != null) {
                        DbHight.clear();
                    }
                    // The second argument scales speed against maxspeed onto 0..180: 30 of 50
                    // gives floor(5400 / 50) = 108. Speeds above maxspeed give values over 180.
                    DbHight.add(new HighlightCR(180, (int) (Math.floor((180 * speeddata) / maxspeed)), getResources().getColor(R.color.white_normal)));
                    mSpeedDB.setStripeHighlightColorAndRange(DbHight);

                    //里程
                    float allmiledata = (float) ((Integer.parseInt(String.format("%02X",
                            data[17]) + String.format("%02X", data[16]), 16)
                            + Integer.parseInt(String.format("%02X", data[20]), 16) * 0.01) * unitNum);
                    // Mileage is bytes 17 (high) and 16 (low) as a whole part plus byte 20 in
                    // hundredths: 0x00 0x7B with 0x2D gives 123 + 0.45 = 123.45, then times
                    // unitNum.
                    mMileTv.setText(String.format(
                            getString(R.string.LSEBike_AllMileDate),
                            allmiledata));
                    // Calories are derived as mileage times 15, so 123.45 gives 1851.75 before
                    // formatting.
                    mCalTv.setText(String.format(
                            getString(R.string.LSEBike_Cal),
                            allmiledata * 15));
                }
            });
        }
    }

    /**
     * 判断语言
     */
    private double multipleFromLanguage() {
        // Returns 1 for kilometre display or 0.6214, the kilometre-to-mile factor, for every other
        // language.
        double multiple;
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // The check matches a language code ending in "zh", such as "zh" itself.
        if (language.endsWith("zh")) {
            multiple = 1;
        } else {
            multiple = 0.6214;
        }
        return multiple;
    }

    /**
     * 提示动画
     */
    private void startMyAnim(final View v) {
        // The animation is started only once until clearMyAnim resets the flag, and the flag is
        // set inside the posted runnable.
        if (operatingAnim != null && !isTipStartAnim) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    v.startAnimation(operatingAnim);
                    // Only the low-power tip is made visible here; other views just get the
                    // animation.
                    if (v.getId() == R.id.fragment_connect_lowpower_tip) {
                        mTipTv.setVisibility(View.VISIBLE);
                    }
                    isTipStartAnim = true;
                }
            });
        }
    }

    /**
     * 清除提示动画
     */
    private void clearMyAnim(final View v) {
        // Clears the animation and the flag but not visibility; callers hide the tip themselves
        // where needed.
        v.clearAnimation();
        isTipStartAnim = false;
    }

    /**
     * 圆形进度条设置
     */
    private void drawRound() {
        // Three colours are added to the painter used by the battery ring, whose range is 0..100
        // to match the percentage in showalldata.
        paint.getColorArray().add(getResources().getColor(R.color.black_title));
        paint.getColorArray().add(getResources().getColor(R.color.blue_normal));
        paint.getColorArray().add(getResources().getColor(R.color.green_normal));
        paint.setProgress(0);
        paint.setMax(100);
        mRPB.maindraw(paint);
    }

    /**
     * 还原界面
     */
    public void restoreView() {
        // Disconnected layout: the scan text is shown, gear controls and title buttons are hidden,
        // and every reading is reset. Visible mScanTv is what onClick reads as not connected.
        mScanTv.setVisibility(View.VISIBLE);
        mGearRL.setVisibility(View.GONE);
        mLeftTv.setVisibility(View.GONE);
        mRightBtn.setVisibility(View.GONE);

        mMileTv.setText("0.00");
        mSpeedTv.setText("0");
        mGearTv.setText("0");
        mBatteryTv.setText("0%");
        mCalTv.setText("0.00");
        mTrouble.setText(R.string.LSEBike_trouble_free);
        mTrouble.setTextColor(getResources().getColor(R.color.white_normal));
        // Passing the emptied list clears the dashboard highlight.
        if (DbHight != null) {
            DbHight.clear();
            mSpeedDB.setStripeHighlightColorAndRange(DbHight);
        }
        mSignalIv.setBackgroundResource(R.drawable.ble_connect_0);
        mRPB.setProgress(0);

        clearMyAnim(mTipTv);
        mTipTv.setVisibility(View.GONE);
    }

    /**
     * 设置布局
     */
    public void bleconnectview() {
        // Connected layout: hiding mScanTv is the condition that lets the five-tap admin entry in
        // onClick proceed.
        mScanTv.setVisibility(View.GONE);
        mGearRL.setVisibility(View.VISIBLE);
        mLeftTv.setText(R.string.LSEBike_Disconnect);
        mRightBtn.setBackgroundResource(R.drawable.bike_set);
        mLeftTv.setVisibility(View.VISIBLE);
        mRightBtn.setVisibility(View.VISIBLE);

        mSignalIv.setBackgroundResource(R.drawable.ble_connect_1);
    }

    /**
     * 设置监听
     */
    public void setclick() {
        // The fragment itself handles these clicks in onClick; other buttons are wired elsewhere.
        mGPS.setOnClickListener(this);
        mCenterIv.setOnClickListener(this);
        mWeatherRL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A manual refresh shows the progress HUD, which handler message 1 or 2 dismisses or
            // replaces after the request ends.
            case R.id.fragment_connect_weather_RL:
                SVProgressHUD.show(mContext);
                httpgetweath();
                break;
            case R.id.fragment_connect_gps:
                startActivity(MapActivity.class);
                break;
            case R.id.part_titlebar_center_image:
                // A tap more than 800 ms after the previous one restarts the count at 1, and a
                // quicker tap adds one. The count is not reset at 5, so a sixth quick tap reaches
                // 6 and the dialog opens only once per run.
                long currentclicktime = System.currentTimeMillis();
                if (lastclicktime == 0) {
                    lastclicktime = currentclicktime;
                    clicktime = 1;
                } else {
                    if ((currentclicktime - lastclicktime) > 800) {
                        lastclicktime = currentclicktime;
                        clicktime = 1;
                    } else {
                        lastclicktime = currentclicktime;
                        clicktime++;
                    }
                }
                // The admin entry needs five quick taps while connected and the lock button not
                // selected; when the lock button is selected, an info message is shown instead.
                if (clicktime == 5 && mScanTv.getVisibility() == View.GONE) {
                    if (!mLockBtn.isSelected()) {
                        // The dialog accepts only digits, up to six of them.
                        Dialog.showInputDialog(mContext, "请输入管理员密码", "0123456789", 6, "请输入密码", new Dialog.DialogInputClickListener() {
                            @Override
                            public void confirm(String string) {
                                // The input must equal a fixed string, and connection is checked
                                // again before the settings screen opens with the admin setting
                                // type.
                                if (string.equals("123456")) {
                                    if (mScanTv.getVisibility() == View.GONE) {
                                        startActivity(BLESettingActivity.class, "TypeSetting", "AdminSet");
                                    }
                                } else {
                                    SVProgressHUD.showErrorWithStatus(mContext, "密码不正确", 1000L);
                                }
                            }

                            @Override
                            public void cancel() {

                            }
                        });
                    } else {
                        SVProgressHUD.showInfoWithStatus(mContext, getString(R.string.LSBLE_BLE_UnLock));
                    }
                }
                break;
        }
    }

    /**
     * Converts a Kelvin string to rounded Celsius: "293.65" gives 20.5, which rounds to 21. A
     * non-numeric string throws NumberFormatException.
     */
    private String gettemp(String temp) {
        return "" + Math.round(Double.valueOf(temp) - 273.15);
    }

    /**
     * Both patterns print a rounded whole number with no decimals, so 123.6 gives "124" and 5.4
     * gives "5".
     */
    private String getaltitude(double altitude) {
        DecimalFormat decimalFormat;
        if (altitude >= 10.0 || altitude <= -10.0) {
            decimalFormat = new DecimalFormat("00");
        } else {
            decimalFormat = new DecimalFormat("0");
        }
        return decimalFormat.format(altitude);
    }

    /**
     * Sets drawint and weathermain as side effects and returns drawint. Ids not listed, and the
     * ids in the final group, leave both fields as they were, so a result is non-zero whenever an
     * earlier id matched.
     */
    private int getweather(String id) {
        switch (id) {
            case "200":
            case "201":
            case "202":
            case "210":
            case "211":
            case "212":
            case "221":
            case "230":
            case "231":
            case "232":
                drawint = R.drawable.weather_thunderstorm;
                weathermain = getString(R.string.LSWeather_Thunderstorm);
                break;
            case "300":
            case "301":
            case "302":
            case "311":
            case "312":
            case "313":
            case "314":
            case "321":
                drawint = R.drawable.weather_light_rain;
                weathermain = getString(R.string.LSWeather_LightRain);
                break;
            case "500":
                drawint = R.drawable.weather_light_rain;
                weathermain = getString(R.string.LSWeather_LightRain);
                break;
            case "501":
                drawint = R.drawable.weather_moderate_rain;
                weathermain = getString(R.string.LSWeather_ModerateRain);
                break;
            case "502":
            case "503":
            case "504":
            case "511":
            case "520":
            case "521":
            case "522":
            case "531":
                drawint = R.drawable.weather_heavy_rain;
                weathermain = getString(R.string.LSWeather_HeavyRain);
                break;
            case "600":
            case "601":
            case "602":
            case "611":
            case "612":
            case "615":
            case "616":
            case "620":
            case "621":
            case "622":
                drawint = R.drawable.weather_snow;
                weathermain = getString(R.string.LSWeather_Snow);
                break;
            case "701":
            case "711":
            case "721":
            case "731":
            case "741":
            case "751":
            case "761":
            case "762":
            case "771":
            case "781":
                drawint = R.drawable.weather_overcast;
                weathermain = getString(R.string.LSWeather_Overcast);
                break;
            case "800":
                drawint = R.drawable.weather_sunny;
                weathermain = getString(R.string.LSWeather_Sunny);
                break;
            case "801":
            case "802":
            case "803":
            case "804":
                drawint = R.drawable.weather_cloudy;
                weathermain = getString(R.string.LSWeather_Cloudy);
                break;
            // These ids change nothing, and the previous icon and label stay in place.
            case "900":
            case "901":
            case "902":
            case "903":
            case "904":
            case "905":
            case "906":
            case "951":
            case "952":
            case "953":
            case "954":
            case "955":
            case "956":
            case "957":
            case "958":
            case "959":
            case "960":
            case "961":
            case "962":
                break;
        }
        // Stays 0 only until the first listed id is seen; the handler skips the icon and label
        // update while it is 0.
        return drawint;
    }

    /**
     * Message 1 dismisses the HUD, 2 reports a network error, and 16 renders the weather and
     * altitude fields stored by httpgetweath and the location listener.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    SVProgressHUD.dismiss(mContext);
                    break;
                case 2:
                    SVProgressHUD.showErrorWithStatus(mContext,
                            getString(R.string.LSCommon_NetworkAnomalies));
                    break;
                case 16:
                    // A null weatherid would throw in the switch, so message 16 is only sent after
                    // a successful parse has set it.
                    if (getweather(weatherid) != 0) {
                        mWeatherIv.setBackgroundResource(drawint);
                        mWeatherTypeTv.setText(weathermain);
                    }
                    // Builds "min℃ ~ max℃", leaving out either part whose value is empty.
                    mWeatherTempTv.setText((TextUtils.isEmpty(tempmin) ? "" : gettemp(tempmin) + "℃ ~ ")
                            + (TextUtils.isEmpty(tempmax) ? "" : gettemp(tempmax) + "℃"));
                    // The altitude comes from the last location fix, or 0.0 if none has arrived.
                    mAltitudeTv.setText(TextUtils.isEmpty(getaltitude(altitude)) ? "" : getaltitude(altitude) + "m");
                    mAltitudeTipTv.setText(getString(R.string.LSLocation_Altitude));
                    break;
            }
        }
    };

    /**
     * Requests the current weather for the stored latitude and longitude; both start at 0.0, so a
     * request before any fix queries coordinates 0,0.
     */
    private void httpgetweath() {
        RequestParams param = new RequestParams();
        param.addQueryStringParameter("APPID",
                "YOUR_OPENWEATHERMAP_APP_ID");
        param.addQueryStringParameter("lat", latitude + "");
        param.addQueryStringParameter("lon", longitude + "");
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET,
                "http://api.openweathermap.org/data/2.5/weather", param,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> result) {
                        JSONObject jsobject;
                        try {
                            // Reads the first element of the "weather" array for its id and the
                            // "main" object for its minimum and maximum temperature.
                            jsobject = new JSONObject(result.result);
                            WeatherModel weather = GsonUtils.json2Bean(
                                    jsobject.getJSONArray("weather").get(0)
                                            .toString(), WeatherModel.class);
                            weatherid = weather.getId();
                            MainTempModel temp = GsonUtils
                                    .json2Bean(jsobject.getJSONObject("main")
                                            .toString(), MainTempModel.class);
                            tempmin = temp.getTemp_min();
                            tempmax = temp.getTemp_max();
                            // Message 1 is queued before 16, so the HUD is dismissed before the
                            // weather fields are drawn.
                            handler.sendEmptyMessage(1);
                            handler.sendEmptyMessage(16);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(2);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        handler.sendEmptyMessage(2);
                    }
                });
    }

    /**
     * Fault lists shared between showalldata, which rebuilds them per frame, and the trouble click
     * listener, which passes them to the dialog.
     */
    ArrayList<String> tipslist;
    ArrayList<String> titlelist;
    ArrayList<Integer> srclist;
    int errorsrc = 0;
}
