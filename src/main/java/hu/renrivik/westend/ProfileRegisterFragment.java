/*
 * Shows a registration form whose layout depends on GlobalVars.comUserType: "1" picks the Facebook
 * layout, "2" the Google+ layout, and anything else the plain one. Once the activity exists, it
 * prefills first name, last name and email from the matching signed-in user held in GlobalVars. It
 * also publishes the profile image view through the static ProfileActivity.mImageView.
 */
package hu.renrivik.westend;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

public class ProfileRegisterFragment extends Fragment
{
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		
		// comUserType is parsed as an integer, so "2" selects the Google+ layout. A non-numeric
		// value makes Integer.valueOf throw NumberFormatException, and null becomes 0 on the next
		// line, which selects the default layout.
		Integer whichLayout = GlobalVars.comUserType != null ? Integer.valueOf(GlobalVars.comUserType) : null;
		if (whichLayout == null) whichLayout = 0;
		View fragmentView;
		switch (whichLayout)
		{
			case 1:
				fragmentView = inflater.inflate(R.layout.activity_profile_register_facebook, container, false);
			    break;
			case 2:
				fragmentView = inflater.inflate(R.layout.activity_profile_register_gplus, container, false);
			    break;
			default:
				fragmentView = inflater.inflate(R.layout.activity_profile_register, container, false);
			    break;
		}

		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{

		super.onActivityCreated(savedInstanceState);
		// These lookups go through the activity, not the fragment's own view, so they need the
		// fragment's layout already attached to the activity.
		ProfileActivity.mImageView = (ImageView) getActivity().findViewById(R.id.profileImage);
		if (GlobalVars.comUserType != null && GlobalVars.comUserType.equals("1"))
		{

			// Any failure here, such as a null user object or no "email" entry in the Facebook
			// user map, is caught and printed, and the remaining fields are left unfilled.
			try
			{

					EditText firstName = (EditText) getActivity().findViewById(R.id.profileRegisterFirstName);
	
					firstName.setText(GlobalVars.faceUser.getFirstName());
	
					EditText lastName = (EditText) getActivity().findViewById(R.id.profileRegisterSecondName);
	
					lastName.setText(GlobalVars.faceUser.getLastName());
	
					EditText email = (EditText) getActivity().findViewById(R.id.profileRegisterMail);
	
					email.setText(GlobalVars.faceUser.asMap().get("email").toString());
				
		
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (GlobalVars.comUserType != null && GlobalVars.comUserType.equals("2"))
		{

			try
			{

					EditText firstName = (EditText) getActivity().findViewById(R.id.profileRegisterFirstName);
					firstName.setText(GlobalVars.gplusUser.getName().getGivenName());
					EditText lastName = (EditText) getActivity().findViewById(R.id.profileRegisterSecondName);
					lastName.setText(GlobalVars.gplusUser.getName().getFamilyName());
					EditText email = (EditText) getActivity().findViewById(R.id.profileRegisterMail);
					email.setText(GlobalVars.gplusMail);
				
		
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
