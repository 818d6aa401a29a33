/*
 * Reads QR codes from the camera and, when a result is exactly 15 characters long, opens
 * BindingWriteActivity with it as the "Scanimei" extra and closes itself. The camera starts in
 * onStart and stops in onStop, which also resets the flashlight flag and icon. After each result
 * the view is told to keep spotting, so codes of other lengths are ignored and scanning goes on. A
 * second button opens BindingWriteActivity without a scanned value.
 */
package com.melroro.main.bike;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.flsmart.jinxkebike.R;
import com.melroro.base.BaseActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**  
 * @Desc: 二维码识别类
 */
public class ScanZxingActivity extends BaseActivity implements QRCodeView.Delegate{
	
	private QRCodeView mQRCodeView;
	
	/**
	 * Tracks whether the flashlight was turned on by the light button; onStop resets it with the
	 * icon.
	 */
	private boolean isOpen = false;
	
	@ViewInject(R.id.zxing_title)
	private RelativeLayout mTitleRL;
	@ViewInject(R.id.zxing_light_iv)
	private ImageView mLightIv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanzxing);
		ViewUtils.inject(this);
		initView();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mQRCodeView.startCamera();
		mQRCodeView.showScanRect();
	}
	
	@Override
	protected void onStop() {
		mQRCodeView.stopCamera();
		isOpen = false;
		mLightIv.setBackgroundResource(R.drawable.activity_zxing_nolight);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		mQRCodeView.onDestroy();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/***
	 * @Desc 初始化controls
	 */
	private void initView(){
		mTitleRL.setBackgroundColor(Color.BLACK);
		((TextView)mTitleRL.findViewById(R.id.part_titlebar_center_text)).setText(R.string.binding_zxing_title);
		ImageButton mBackBtn = mTitleRL.findViewById(R.id.part_titlebar_left_imagebtn);
		mBackBtn.setBackgroundResource(R.drawable.all_back);
		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mQRCodeView = findViewById(R.id.zxingview);
		mQRCodeView.setDelegate(this);
		// Starts recognition; each decoded code is delivered to onScanQRCodeSuccess through the
		// delegate set above.
		mQRCodeView.startSpot();
	}
	
	/***点击事件**/
	@OnClick(value = { R.id.zxing_write_LL,R.id.zxing_light_LL})
	void OnClick(View v) {
		switch (v.getId()) {
		case R.id.zxing_light_LL:
			// Toggles the flashlight and swaps the icon so it matches isOpen.
			if(isOpen){
				mQRCodeView.closeFlashlight();
				isOpen = false;
				mLightIv.setBackgroundResource(R.drawable.activity_zxing_nolight);
			}else{
				mQRCodeView.openFlashlight();
				isOpen = true;
				mLightIv.setBackgroundResource(R.drawable.activity_zxing_light);
			}
			break;
		case R.id.zxing_write_LL:
			startActivity(BindingWriteActivity.class);
			finish();
			break;
		}
	}
	
	/***
	 * @Desc 震动提示
	 */
	private void vibrate() { 
        Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);  
        // Vibrates for 200 ms as feedback for each decoded code.
        vibrator.vibrate(200);  
    } 
    
    @Override
	public void onScanQRCodeSuccess(String result) {
    	vibrate(); 
    	// Spotting is restarted before the length check so that an invalid result keeps the
    	// scanner running.
    	mQRCodeView.startSpot();	
    	// Empty results and strings of any other length are ignored without feedback beyond the
    	// vibration.
    	if (!TextUtils.isEmpty(result) && result.length() == 15) {///15位的字符串才是有效
    		Intent intent = new Intent(mContext, BindingWriteActivity.class);
    		intent.putExtra("Scanimei", result);
    		startActivity(intent);
    		finish();
		}
	}
    
	@Override
	public void onScanQRCodeOpenCameraError() {
		
	}
}
