/*
 * FragmentActivity version of TabActivitySample, with the same tab highlight, keyboard hiding and
 * tab navigation. Only the shop finder tab behaves differently: coupon-only mode counts as a
 * different screen. In that mode a tap on the shop finder tab opens ShopFinderActivity even when
 * it is the selected tab, after finishing this activity and clearing GlobalVars.onlyCoupon.
 */
package hu.renrivik.westend;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class TabFragmentActivitySample extends FragmentActivity {

    @Override
    public void onResume() {
	super.onResume();
        // selectedTab must be a view id in the current layout when onResume runs.
        View sv = findViewById(GlobalVars.selectedTab);
        sv.setSelected(true);
    }

    public boolean menuSelected(View v) {
    	switch(v.getId()) {
    	case R.id.menu_news:
    	    if (GlobalVars.selectedTab!=R.id.menu_news) {
    		Intent mainScreenIntent = new Intent(TabFragmentActivitySample.this, MainActivity.class);
    		startActivity(mainScreenIntent);
    	    }
    	    break;
    	case R.id.menu_shopfinder:
    	    // Example: on ShopFinderActivity in coupon-only mode, selectedTab is 0 and onlyCoupon
    	    // is true. The tap finishes that screen, clears the flag and starts a plain shop
    	    // finder.
    	    if ((GlobalVars.onlyCoupon || GlobalVars.selectedTab!=R.id.menu_shopfinder)) {
    		if (GlobalVars.onlyCoupon) {
		    // finish does not end this method, so the new activity is still started below.
		    finish();
		    GlobalVars.onlyCoupon = false;
    		}
    		Intent shopScreenIntent = new Intent(TabFragmentActivitySample.this, ShopFinderActivity.class);
    		startActivity(shopScreenIntent);
    	    }
    	    break;
    	case R.id.menu_parking:
    	    if (GlobalVars.selectedTab != R.id.menu_parking) {
    		Intent parkScreenIntent = new Intent(TabFragmentActivitySample.this, WebParkActivity.class);
    		startActivity(parkScreenIntent);
    	    }
    	    break;
    	case R.id.menu_profil:
    	    if (GlobalVars.selectedTab != R.id.menu_profil) {
    		Intent proScreenIntent = new Intent(TabFragmentActivitySample.this, ProfileActivity.class);
    		startActivity(proScreenIntent);
    	    }
    	    break;
    	case R.id.menu_info:
    	    if (GlobalVars.selectedTab != R.id.menu_info) {
    		Intent infoScreenIntent = new Intent(TabFragmentActivitySample.this, MoreTabActivity.class);
    		startActivity(infoScreenIntent);
    	    }
    	    break;
	}

	// Always false; the tap has its effect only through the switch.
	return false;
    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent ev ) {
        // hide the soft keyboard on any touch while a text field has focus
        if (getCurrentFocus() instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
  	    // Uses the decor view's window token, so the keyboard hides whichever EditText holds
  	    // focus.
  	    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
        
	// The touch is always dispatched afterwards, so it still reaches its view.
	return super.dispatchTouchEvent( ev );
    }
}
