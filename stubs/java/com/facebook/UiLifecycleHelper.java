/*
 * Stand-in for the Facebook SDK 3.x: com.facebook.UiLifecycleHelper, which ties the active Session to an
 * activity's lifecycle: while the activity is resumed, its status callback hears the active session.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	final Activity activity;
	final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		Session session = Session.getActiveSession();
		if (session == null || !session.belongsTo(activity)) {
			Session.setActiveSession(new Session(activity));
		}
	}

	public void onResume() {
		Session.watchActiveSession(this, true);
	}

	// The stand-in's log-in shows no screen of its own, so no result comes back here for the session.
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	// The active session is kept in memory for the whole process; there is nothing to save.
	public void onSaveInstanceState(Bundle outState) {
	}

	public void onPause() {
		Session.watchActiveSession(this, false);
	}

	public void onDestroy() {
	}
}
