/*
 * Profile edit form. onCreateView picks one of three layouts from GlobalVars.comUserType.
 * onActivityCreated fills the fields from the "WestendPreferences" shared preferences and ticks
 * the interest boxes found in the stored interest string. It also loads the profile picture
 * through ImageFetcher and publishes the image view in the static ProfileActivity.mImageView.
 */
package hu.renrivik.westend;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import hu.renrivik.common.task.ImageFetcher;

public class ProfileEditFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View fragmentView;
    	// The type string is parsed as an int: 1 and 2 pick their own layouts, and null or any other
    	// number picks the default one. A non-numeric value throws NumberFormatException.
    	Integer whichLayout = GlobalVars.comUserType != null ? Integer.valueOf(GlobalVars.comUserType) : null;
    	if(whichLayout == null) {
    		whichLayout = 0;
    	}
    	switch(whichLayout) {
    	default:
    		fragmentView = inflater.inflate(R.layout.activity_profile_edit, container, false);
    		break;
    	case 1:
    		fragmentView = inflater.inflate(R.layout.activity_profile_edit_facebook, container, false);
			break;
    	case 2:
    		fragmentView = inflater.inflate(R.layout.activity_profile_edit_gplus, container, false);
			break;
    	}
        return fragmentView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The image view is looked up through the activity rather than getView() and stored
		// statically for ProfileActivity.
		ProfileActivity.mImageView = (ImageView)getActivity().findViewById(R.id.profileImage);

		SharedPreferences settings = getActivity().getSharedPreferences("WestendPreferences", Context.MODE_PRIVATE);
		TextView nick = (TextView)getView().findViewById(R.id.profileEditUser);
		// Missing preference keys default to "", so a new user sees empty fields.
		nick.setText(settings.getString("userNick", ""));
		EditText firstName = (EditText)getView().findViewById(R.id.profileEditFirstName);
		firstName.setText(settings.getString("userFirstName", ""));
		EditText lastName = (EditText)getView().findViewById(R.id.profileEditSecondName);
		lastName.setText(settings.getString("userLastName", ""));
		EditText email = (EditText)getView().findViewById(R.id.profileEditMail);
		email.setText(settings.getString("userEmail", ""));
		String interest = settings.getString("userInterest", "");
		CheckBox divat = (CheckBox)getView().findViewById(R.id.profileEditFashion);
		// Interests are matched by substring, so one stored string can tick several boxes. Boxes
		// are never unticked here and otherwise keep their layout default.
		if(interest.contains(getString(R.string.erdeklodesDivat))) {
			divat.setChecked(true);
		}
		CheckBox szepseg = (CheckBox)getView().findViewById(R.id.profileEditBeauty);
		if(interest.contains(getString(R.string.erdeklodesSzepseg))) {
			szepseg.setChecked(true);
		}
		CheckBox szorakozas = (CheckBox)getView().findViewById(R.id.profileEditFun);
		if(interest.contains(getString(R.string.erdeklodesSzorakozas))) {
			szorakozas.setChecked(true);
		}

		// Setup user image
		String profilImageUrl = settings.getString("userImageUrl", "");
		ImageView imageView = (ImageView) getView().findViewById(R.id.profileImage);
		// An empty URL skips the fetch. Any exception from the fetcher is swallowed, leaving the
		// layout's default image.
		if(profilImageUrl.length()>0) {
			try {
				new ImageFetcher(getView().getContext(), "profil").setImage(imageView, profilImageUrl, 0);
			} catch (Exception ex) {
			}
		}
	}
}
