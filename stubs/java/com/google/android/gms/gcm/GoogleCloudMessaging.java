/*
 * Stand-in for Google Play services: com.google.android.gms.gcm.GoogleCloudMessaging, push registration.
 * register() hands out a registration id made from the app's package, the sender ids and a running number.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class GoogleCloudMessaging {

	private static final AtomicInteger registrations = new AtomicInteger();

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		return context.getPackageName() + ":" + String.join(",", senderIds) + ":" + registrations.incrementAndGet();
	}
}
