/*
 * Base activity for the tab-bar screens that are not fragment based. Subclasses set
 * GlobalVars.selectedTab before calling onResume here, and this marks the view with that id as
 * selected. menuSelected starts the activity for the tapped tab unless it is the tab recorded in
 * selectedTab. Every touch first hides the soft keyboard if a text field has focus.
 */
package hu.renrivik.westend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class TabActivitySample extends Activity {

    @Override
    public void onResume() {
	super.onResume();
        // selectedTab must be the id of a view in the current layout when this runs, since the
        // result is used directly.
        View sv = findViewById(GlobalVars.selectedTab);
        sv.setSelected(true);
    }

    /**
     * Always returns false. The id of the tapped view picks the target activity, and an id outside
     * the five tabs does nothing.
     */
    public boolean menuSelected(View v) {
    	switch(v.getId()) {
    	case R.id.menu_news:
    	    if(GlobalVars.selectedTab!=R.id.menu_news) {
    		Intent mainScreenIntent = new Intent(TabActivitySample.this, MainActivity.class);
    		startActivity(mainScreenIntent);
    	    }
    	    break;
    	case R.id.menu_shopfinder:
    	    if(GlobalVars.selectedTab!=R.id.menu_shopfinder) {
	    		Intent shopScreenIntent = new Intent(TabActivitySample.this, ShopFinderActivity.class);
	    		startActivity(shopScreenIntent);
    	    }
    	    break;
    	case R.id.menu_parking:
    	    if (GlobalVars.selectedTab != R.id.menu_parking) {
    		Intent parkScreenIntent = new Intent(TabActivitySample.this, WebParkActivity.class);
    		startActivity(parkScreenIntent);
    	    }
    	    break;
    	case R.id.menu_profil:
    	    if (GlobalVars.selectedTab != R.id.menu_profil) {
    		Intent profileScreenIntent = new Intent(TabActivitySample.this, ProfileActivity.class);
    		startActivity(profileScreenIntent);
    	    }
    	    break;
    	case R.id.menu_info:
    	    if (GlobalVars.selectedTab != R.id.menu_info) {
    		Intent infoScreenIntent = new Intent(TabActivitySample.this, MoreTabActivity.class);
    		startActivity(infoScreenIntent);
    	    }
    	    break;
	}

	return false;
    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent ev ) {
        // hide the soft keyboard on any touch while a text field has focus
        if (getCurrentFocus() instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
  	    // Hides the keyboard through the decor view's window token, so it works whichever field
  	    // holds focus.
  	    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
        
	// The event is always passed on, so the touch still reaches its view after the keyboard is
	// hidden.
	return super.dispatchTouchEvent( ev );
    }
}
