/*
 * Builds the login screen. It sets up a Facebook login button that asks for email and birthday
 * read permissions, and a wide Google sign-in button whose clicks go to the shared
 * ProfileActivity.SELF instance.
 */
package hu.renrivik.westend;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.widget.LoginButton;
import com.google.android.gms.common.SignInButton;

import java.util.Arrays;

public class ProfileLoginFragment extends Fragment   {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View fragmentView = inflater.inflate(R.layout.activity_profile_login, container, false);

		LoginButton loginButton = (LoginButton) fragmentView.findViewById(R.id.face_login_button);
		loginButton.setReadPermissions(Arrays.asList("email","user_birthday"));
		
		SignInButton signInButton = (SignInButton) fragmentView.findViewById(R.id.sign_in_button);
		signInButton.setSize(SignInButton.SIZE_WIDE);
		// ProfileActivity.SELF must be set and must implement View.OnClickListener before this
		// view is created, or this cast fails.
		signInButton.setOnClickListener((View.OnClickListener) ProfileActivity.SELF);
	
		return fragmentView;
	}
	
}
