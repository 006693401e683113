/*
 * Stand-in for Google Play services: com.google.android.gms.common.ConnectionResult, the outcome of a
 * client's connection attempt.
 *
 * SIGN_IN_REQUIRED has a resolution, the account chooser: it picks the Google account the run names in
 * the system property westend.gplus.user (see PlusClient), read when the chooser opens, and comes back to
 * the activity as RESULT_OK; with no account named the user backs out (RESULT_CANCELED). The result
 * reaches the activity's onActivityResult on the main looper, as the chooser's result would.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.plus.PlusClient;

import java.lang.reflect.Method;

public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean hasResolution() {
		return errorCode == SIGN_IN_REQUIRED;
	}

	public void startResolutionForResult(final Activity activity, final int requestCode) throws IntentSender.SendIntentException {
		if (!hasResolution()) {
			return;
		}
		final Method onActivityResult;
		try {
			onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			onActivityResult.setAccessible(true);
		} catch (Exception e) {
			throw new IntentSender.SendIntentException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				int resultCode = PlusClient.namedAccount() != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
				try {
					onActivityResult.invoke(activity, requestCode, resultCode, null);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + errorCode + "}";
	}
}
