// Stand-in for the ZXing camera scanner: no camera here, so it answers at once with a scan only a test queued.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.ConcurrentLinkedQueue;

public class CaptureActivity extends Activity {
	/** Texts the next scans read, as if a QR code holding them were held to the camera. */
	public static final ConcurrentLinkedQueue<String> SCANS = new ConcurrentLinkedQueue<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = SCANS.poll();
		if (text == null) {
			setResult(RESULT_CANCELED);
		} else {
			// Always QR_CODE here; the ZXing scanner reports whichever format it actually decoded.
			setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		}
		finish();
	}
}
