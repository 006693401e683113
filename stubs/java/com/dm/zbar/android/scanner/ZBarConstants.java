/*
 * Stand-in for the ZBar scanner library: com.dm.zbar.android.scanner.ZBarConstants, the extras of the
 * scanner activity's start intent and result.
 */
package com.dm.zbar.android.scanner;

public interface ZBarConstants {
	String SCAN_MODES = "SCAN_MODES";
	String SCAN_RESULT = "SCAN_RESULT";
	String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
	String ERROR_INFO = "ERROR_INFO";
}
