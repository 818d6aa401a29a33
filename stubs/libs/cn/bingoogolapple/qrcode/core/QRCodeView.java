// Stand-in for the QR scanning view (library BGAQRCode): camera preview whose frames go to the decoder of the subclass.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

public abstract class QRCodeView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {
	public interface Delegate {
		void onScanQRCodeSuccess(String result);

		void onScanQRCodeOpenCameraError();
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final SurfaceView surfaceView;
	private final View scanRect;
	private Delegate delegate;
	private Camera camera;
	private boolean surfaceReady;
	private volatile boolean spotting;

	public QRCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		surfaceView = new SurfaceView(context);
		surfaceView.getHolder().addCallback(this);
		addView(surfaceView);
		scanRect = new View(context) {
			private final Paint paint = new Paint();

			@Override
			protected void onDraw(Canvas canvas) {
				int side = Math.min(getWidth(), getHeight()) * 2 / 3, l = (getWidth() - side) / 2, t = (getHeight() - side) / 2;
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(4);
				paint.setColor(Color.GREEN);
				canvas.drawRect(l, t, l + side, t + side, paint);
			}
		};
		scanRect.setVisibility(GONE);
		addView(scanRect);
	}

	/** Decodes one NV21 frame; null when it holds no code. */
	protected abstract String processData(byte[] data, int width, int height);

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	public void startCamera() {
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
		}
		catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			if (delegate != null) {
				delegate.onScanQRCodeOpenCameraError();
			}
			return;
		}
		camera.setDisplayOrientation(90);
		camera.setPreviewCallback(this);
		if (surfaceReady) {
			startPreview();
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceView.getHolder());
			camera.startPreview();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void showScanRect() {
		scanRect.setVisibility(VISIBLE);
	}

	public void startSpot() {
		spotting = true;
	}

	public void openFlashlight() {
		setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	}

	public void closeFlashlight() {
		setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	}

	private void setFlashMode(String mode) {
		if (camera != null) {
			try {
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFlashMode(mode);
				camera.setParameters(parameters);
			}
			catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	public void onDestroy() {
		stopCamera();
		delegate = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (!spotting || data == null || cam == null) {
			return;
		}
		// Decodes on the thread that delivers the frame, unlike the library, which decodes in a
		// background task. Only the result is passed to the main looper.
		Camera.Size size = cam.getParameters().getPreviewSize();
		final String result = processData(data, size.width, size.height);
		if (result == null || !spotting) {
			return;
		}
		spotting = false;
		Runnable report = new Runnable() {
			@Override
			public void run() {
				if (delegate != null) {
					delegate.onScanQRCodeSuccess(result);
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			report.run();
		}
		else {
			mainHandler.post(report);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		if (camera != null) {
			camera.stopPreview();
		}
	}
}
