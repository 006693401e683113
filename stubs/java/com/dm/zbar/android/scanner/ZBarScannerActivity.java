/*
 * Stand-in for the ZBar scanner library: com.dm.zbar.android.scanner.ZBarScannerActivity, the camera
 * screen that reads a code. There is no camera here: the code "seen" is what the host hands over, the
 * SCAN_RESULT extra of the start intent, else the system property westend.scan.result. It finishes at once
 * with RESULT_OK, SCAN_RESULT and SCAN_RESULT_TYPE (the first mode asked for in SCAN_MODES, else QR code),
 * or with RESULT_CANCELED when nothing was handed over (the user backed out).
 */
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.sourceforge.zbar.Symbol;

public class ZBarScannerActivity extends Activity {

	public static final String RESULT_PROPERTY = "westend.scan.result";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = getIntent().getStringExtra(ZBarConstants.SCAN_RESULT);
		if (text == null) {
			text = System.getProperty(RESULT_PROPERTY);
		}
		if (text == null || text.length() == 0) {
			setResult(RESULT_CANCELED);
		} else {
			int[] modes = getIntent().getIntArrayExtra(ZBarConstants.SCAN_MODES);
			Intent result = new Intent();
			result.putExtra(ZBarConstants.SCAN_RESULT, text);
			result.putExtra(ZBarConstants.SCAN_RESULT_TYPE, modes != null && modes.length > 0 ? modes[0] : Symbol.QRCODE);
			setResult(RESULT_OK, result);
		}
		finish();
	}
}
