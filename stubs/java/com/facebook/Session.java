/*
 * Stand-in for the Facebook SDK 3.x: com.facebook.Session, the user's Facebook log-in.
 *
 * There is no Facebook here: opening a session signs in the user the run names in the system property
 * westend.facebook.user, read when the log-in starts, in the form "id;firstName;lastName;email"
 * (the email may be left out). With no user named the log-in fails (CLOSED_LOGIN_FAILED), as a
 * cancelled or refused Facebook log-in does. State changes reach the callbacks on the main looper.
 */
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {

	public static final String USER_PROPERTY = "westend.facebook.user";

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	// callbacks of the resumed UiLifecycleHelpers, which follow the active session
	private static final List<UiLifecycleHelper> watchers = new ArrayList<UiLifecycleHelper>();

	private final Context appContext;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	// what the Graph API tells of the signed-in user ("me"), with the fields the permissions allow
	Map<String, Object> me;

	public Session(Context context) {
		appContext = context.getApplicationContext();
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		if (activeSession == session) {
			return;
		}
		if (activeSession != null) {
			for (UiLifecycleHelper helper : watchers) {
				activeSession.callbacks.remove(helper.callback);
			}
		}
		activeSession = session;
		if (session != null) {
			for (UiLifecycleHelper helper : new ArrayList<UiLifecycleHelper>(watchers)) {
				if (session.belongsTo(helper.activity)) {
					session.addCallback(helper.callback);
				} else {
					// left over from another application instance (another process)
					watchers.remove(helper);
				}
			}
		}
	}

	static void watchActiveSession(UiLifecycleHelper helper, boolean watch) {
		if (watch) {
			if (!watchers.contains(helper)) {
				watchers.add(helper);
			}
			if (activeSession != null) {
				activeSession.addCallback(helper.callback);
			}
		} else {
			watchers.remove(helper);
			if (activeSession != null) {
				activeSession.callbacks.remove(helper.callback);
			}
		}
	}

	boolean belongsTo(Context context) {
		return appContext == context.getApplicationContext();
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	/* Log-in with read permissions (the real SDK takes an OpenRequest and shows Facebook's log-in screen). */
	public void openForRead(List<String> permissions) {
		if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
			throw new UnsupportedOperationException("Session: an attempt was made to open an already opened or closed session.");
		}
		String[] user = userFields(System.getProperty(USER_PROPERTY));
		changeState(SessionState.OPENING, null);
		if (user == null) {
			changeState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt failed: no Facebook user named in " + USER_PROPERTY));
			return;
		}
		me = new HashMap<String, Object>();
		me.put("id", user[0]);
		me.put("first_name", user[1]);
		me.put("last_name", user[2]);
		me.put("name", (user[1] + " " + user[2]).trim());
		if (user[3].length() > 0 && permissions != null && permissions.contains("email")) {
			me.put("email", user[3]);
		}
		changeState(SessionState.OPENED, null);
	}

	public void closeAndClearTokenInformation() {
		me = null;
		if (state.isClosed()) {
			return;
		}
		changeState(state == SessionState.CREATED || state == SessionState.OPENING ? SessionState.CLOSED_LOGIN_FAILED : SessionState.CLOSED, null);
	}

	private void changeState(final SessionState newState, final Exception exception) {
		state = newState;
		Handler main = new Handler(Looper.getMainLooper());
		for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			main.post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, newState, exception);
				}
			});
		}
	}

	// "id;firstName;lastName;email" -> 4 fields (missing ones empty), or null when no user is named
	private static String[] userFields(String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		String[] parts = value.split(";", -1);
		String[] fields = new String[4];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = i < parts.length ? parts[i].trim() : "";
		}
		return fields;
	}
}
