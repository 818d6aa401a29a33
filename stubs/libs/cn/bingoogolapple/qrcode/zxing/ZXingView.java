// Stand-in for the zxing scanning view (library BGAQRCode): decodes the preview frames as QR codes with zxing core.
package cn.bingoogolapple.qrcode.zxing;

import android.content.Context;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class ZXingView extends QRCodeView {
	/**
	 * Reads QR codes only, where the library's view uses zxing's multi-format reader.
	 */
	private final QRCodeReader reader = new QRCodeReader();

	public ZXingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String processData(byte[] data, int width, int height) {
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		}
		catch (Exception e) {
			return null;
		}
		finally {
			reader.reset();
		}
	}
}
