/*
 * Shows the shop finder screen, which holds either the alphabetical list fragment or the category
 * list fragment in fragment_container. The abc and kat buttons switch between the two lists, and
 * the terkep button opens MapActivity. The "mode" extra picks the starting view; food_and_drink is
 * turned into kat and sets GlobalVars.isFoodAndDrink. onResume reads the current intent again, and
 * onNewIntent replaces that intent, so a relaunch with new extras can swap the fragment or toggle
 * the coupon-only mode kept in GlobalVars.onlyCoupon.
 */
package hu.renrivik.westend;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class ShopFinderActivity extends TabFragmentActivitySample {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // mode holds a view id and defaults to abc. It is later passed to findViewById, so after
        // food_and_drink is mapped to kat it has to name one of the three buttons.
        int mode = R.id.abc;
        if (i!=null) {
            mode = i.getIntExtra("mode", R.id.abc);
        }
        if (mode==R.id.food_and_drink) {
            GlobalVars.isFoodAndDrink = true;
            mode = R.id.kat;
        }
        
        // In terkep mode MapActivity is launched and this activity is finished at once.
        if (mode==R.id.terkep) {
            Intent mapScreenIntent = new Intent(ShopFinderActivity.this,
                MapActivity.class);
            startActivity(mapScreenIntent);
            this.finish();
        }
        setContentView(R.layout.activity_shop_finder);
        
	TextView t = (TextView) findViewById(R.id.titletext);
	t.setText("\u00dcZLETKERES\u0150");

	// Highlights the button whose id equals the mode.
	ImageButton modeButton = (ImageButton) findViewById(mode);
	modeButton.setSelected(true);
        
        final ImageButton abc = (ImageButton) findViewById(R.id.abc);
        final ImageButton kat = (ImageButton) findViewById(R.id.kat);
        ImageButton terkep = (ImageButton) findViewById(R.id.terkep);        
        
        terkep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mapScreenIntent = new Intent(ShopFinderActivity.this,
                        MapActivity.class);
                startActivity(mapScreenIntent);
            }
        });
        
        abc.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// Clicking the button that is already selected does nothing, so the shown fragment is not
		// replaced by a fresh copy. Selecting one button clears the other, so the two stay
		// mutually exclusive.
		if (!v.isSelected()) {
		    ShopAbcListFragment firstFragment = new ShopAbcListFragment();
		    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		    transaction.replace(R.id.fragment_container, firstFragment);
		    transaction.commit();
	    	    v.setSelected(true);
		    kat.setSelected(false);
		}
	    }
	});
	
        kat.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		if (!v.isSelected()) {
		    ShopCategoryListFragment firstFragment = new ShopCategoryListFragment();
		    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		    transaction.replace(R.id.fragment_container, firstFragment);
		    transaction.commit();
	    	    v.setSelected(true);
		    abc.setSelected(false);
		}
	    }
	});
        
        // If the layout has no fragment container, no initial fragment is added.
        if (findViewById(R.id.fragment_container) == null) {
            return;
        }

        // After recreation the fragment manager restores the previous fragment, so adding one here
        // would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        // Add the initial fragment for the selected mode
        if (mode==R.id.abc) {
            ShopAbcListFragment firstFragment = new ShopAbcListFragment();
            getSupportFragmentManager().beginTransaction()
            .add(R.id.fragment_container, firstFragment).commit();
        } else if (mode==R.id.kat) {
            ShopCategoryListFragment firstFragment = new ShopCategoryListFragment();
            getSupportFragmentManager().beginTransaction()
            .add(R.id.fragment_container, firstFragment).commit();
        }
    }

    @Override
    public void onResume() {
        // selectedTab has to be set before super.onResume, because the base class selects the view
        // with that id.
        GlobalVars.selectedTab = R.id.menu_shopfinder;
        super.onResume();
        
        // In coupon-only mode the tab is cleared to 0 afterwards, so the shop finder tab does not
        // count as the current one.
        if (GlobalVars.onlyCoupon) {
            GlobalVars.selectedTab = 0;
        }
        
        // The intent is read again here because onNewIntent may have replaced it since onCreate.
        Intent i = getIntent();
        int mode = R.id.abc;
        if (i!=null) {
            mode = i.getIntExtra("mode", R.id.abc);
        }
	
	// A food_and_drink intent that arrives later forces the category view, clears coupon-only mode
	// and replaces the current fragment.
	if (mode==R.id.food_and_drink) {
	    GlobalVars.isFoodAndDrink = true;
            mode = R.id.kat;
	    ImageButton abc = (ImageButton) findViewById(R.id.abc);
	    ImageButton kat = (ImageButton) findViewById(R.id.kat);
	    abc.setSelected(false);
	    kat.setSelected(true);
	    
	    GlobalVars.onlyCoupon = false;
	    
	    ShopCategoryListFragment firstFragment = new ShopCategoryListFragment();
	    getSupportFragmentManager().beginTransaction()
	    	.replace(R.id.fragment_container, firstFragment).commit();
	}
	
	// shouldResetFragment becomes true only when the onlyCoupons extra flips the coupon flag. For
	// example, with the flag false and the extra equal to R.id.onlyCoupons, the flag turns true
	// and the list for the current mode is reloaded; if the flag does not change, the fragment is
	// left alone.
	boolean shouldResetFragment = false;
	int onlyCoupons = i.getIntExtra("onlyCoupons", 0);
	if (onlyCoupons == R.id.onlyCoupons) {
	    TextView t = (TextView) findViewById(R.id.titletext);
	    t.setText("UTALV\u00c1NY ELFOGAD\u00d3 \u00dcZLETEK ");
	    if (!GlobalVars.onlyCoupon) {
        	GlobalVars.onlyCoupon = true;
        	shouldResetFragment = true;
	    }
	} else {
	    TextView t = (TextView) findViewById(R.id.titletext);
	    t.setText("\u00dcZLETKERES\u0150");
	    if (GlobalVars.onlyCoupon) {
		GlobalVars.onlyCoupon = false;
		shouldResetFragment = true;
	    }
	}
        // Only abc and kat have list fragments, so any other mode skips the reload.
        if (shouldResetFragment && mode==R.id.abc) {
            ShopAbcListFragment firstFragment = new ShopAbcListFragment();
            getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, firstFragment).commit();
        }
        if (shouldResetFragment && mode==R.id.kat) {
            ShopCategoryListFragment firstFragment = new ShopCategoryListFragment();
            getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, firstFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// Returning false means no options menu is shown.
	Log.i("westend", "Menu opened!!!");
	return false;
    }
    
    @Override
    protected void onNewIntent (Intent intent) {
	super.onNewIntent(intent);
	setIntent(intent);
    }
}
