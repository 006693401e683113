/*
 * Stand-in for Google Play services: com.google.android.gms.common.SignInButton, the Google sign-in button.
 * Its clicks go to the listener the app sets.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

	public static final int SIZE_STANDARD = 0;
	public static final int SIZE_WIDE = 1;

	private final boolean ownText;

	public SignInButton(Context context) {
		this(context, null);
	}

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		ownText = getText().length() > 0;
		setSize(SIZE_STANDARD);
	}

	// the size picks the button's own caption, unless the layout gave one
	public void setSize(int buttonSize) {
		if (!ownText) {
			setText(buttonSize == SIZE_WIDE ? "Sign in with Google" : "Sign in");
		}
	}
}
