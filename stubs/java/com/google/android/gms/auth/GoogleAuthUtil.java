/*
 * Stand-in for Google Play services: com.google.android.gms.auth.GoogleAuthUtil, OAuth2 tokens for a
 * Google account. It grants a token for the account the run names (westend.gplus.user, see PlusClient),
 * made from the account and the scope, and refuses any other account.
 */
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.plus.PlusClient;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope) throws IOException {
		String[] named = PlusClient.namedAccount();
		if (accountName == null || named == null || !accountName.equals(named[3])) {
			throw new IOException("Unknown account: " + accountName);
		}
		return UUID.nameUUIDFromBytes((accountName + " " + scope).getBytes("UTF-8")).toString();
	}
}
