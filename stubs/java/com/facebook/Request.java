/*
 * Stand-in for the Facebook SDK 3.x: com.facebook.Request, a Graph API request.
 * The "me" request answers with the user the session signed in (see Session), on the main looper;
 * on a session that is not open the user is null.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (session != null && session.isOpened() && session.me != null) {
					callback.onCompleted(new GraphUser(new HashMap<String, Object>(session.me)), new Response(null));
				} else {
					callback.onCompleted(null, new Response("the session is not open"));
				}
			}
		});
	}
}
