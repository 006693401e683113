/*
 * Stand-in for the Facebook SDK 3.x: com.facebook.Response, the outcome of a Graph API request.
 */
package com.facebook;

public class Response {

	private final String error;

	Response(String error) {
		this.error = error;
	}

	@Override
	public String toString() {
		return "{Response: " + (error == null ? "ok" : "error: " + error) + "}";
	}
}
