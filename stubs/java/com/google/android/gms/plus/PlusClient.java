/*
 * Stand-in for Google Play services (old client API): com.google.android.gms.plus.PlusClient, Google+ sign-in.
 *
 * The Google account on this "device" is the one the run names in the system property westend.gplus.user,
 * in the form "id;givenName;familyName;email[;imageUrl]" (the email is the account name; an empty id means
 * an account without a Google+ profile, so getCurrentPerson() gives null; the image address defaults to
 * http://plus.google.com/s2/photos/profile/<id>). connect() reads it each time: with an account named the
 * client connects (onConnected), else it fails with SIGN_IN_REQUIRED (onConnectionFailed), whose
 * resolution is the account chooser (see ConnectionResult). The callbacks come on the main looper.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient implements GooglePlayServicesClient {

	public static final String USER_PROPERTY = "westend.gplus.user";

	public interface OnAccessRevokedListener {
		void onAccessRevoked(ConnectionResult status);
	}

	public static class Builder {
		private final ConnectionCallbacks callbacks;
		private final OnConnectionFailedListener failedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		// every scope and app activity type asked for is granted
		public Builder setScopes(String... scopes) {
			return this;
		}

		public Builder setActions(String... actions) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(callbacks, failedListener);
		}
	}

	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean connecting;
	private boolean connected;
	private String accountName;
	private Person person;

	private PlusClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	/* The account the run names: "id;givenName;familyName;email;imageUrl" as 5 fields, or null. */
	public static String[] namedAccount() {
		String value = System.getProperty(USER_PROPERTY);
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		String[] parts = value.split(";", -1);
		String[] fields = new String[5];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = i < parts.length ? parts[i].trim() : "";
		}
		if (fields[4].length() == 0) {
			fields[4] = "http://plus.google.com/s2/photos/profile/" + fields[0];
		}
		return fields;
	}

	@Override
	public void connect() {
		final String[] account = namedAccount();
		connecting = true;
		main.post(new Runnable() {
			@Override
			public void run() {
				if (!connecting) {
					// disconnected meanwhile
					return;
				}
				connecting = false;
				if (account == null) {
					connected = false;
					failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
					return;
				}
				accountName = account[3];
				person = account[0].length() == 0 ? null
						: new Person(account[0], new Person.Name(account[1], account[2]), new Person.Image(account[4]));
				connected = true;
				callbacks.onConnected(null);
			}
		});
	}

	@Override
	public void disconnect() {
		connecting = false;
		connected = false;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	// signs the user out of this app: the account and profile are forgotten until the next connect()
	public void clearDefaultAccount() {
		accountName = null;
		person = null;
	}

	public Person getCurrentPerson() {
		return person;
	}

	public String getAccountName() {
		return accountName;
	}

	public void revokeAccessAndDisconnect(final OnAccessRevokedListener listener) {
		main.post(new Runnable() {
			@Override
			public void run() {
				clearDefaultAccount();
				disconnect();
				listener.onAccessRevoked(new ConnectionResult(ConnectionResult.SUCCESS));
			}
		});
	}
}
