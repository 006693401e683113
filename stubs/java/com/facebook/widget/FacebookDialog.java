/*
 * Stand-in for the Facebook SDK 3.x: com.facebook.widget.FacebookDialog, only its result callback types
 * (the app declares a callback but opens no dialog).
 */
package com.facebook.widget;

import android.os.Bundle;

public class FacebookDialog {

	private FacebookDialog() {
	}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall {
	}
}
