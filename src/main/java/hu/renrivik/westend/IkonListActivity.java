/*
 * Shows the list of magazine issues in a horizontal list. Each row's id is the first column of
 * every record returned by the Ikon model, and the rows are built by IkonListAdapter. A header
 * image is fetched by ImageFetcher if the layout has one. The display metrics are stored in a
 * public static field, and bottom menu taps open the other sections.
 */
package hu.renrivik.westend;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import hu.renrivik.common.adapters.IkonListAdapter;
import hu.renrivik.common.task.ImageFetcher;
import hu.renrivik.common.ui.HorizontalListView;
import hu.renrivik.westend.model.Ikon;

import java.util.ArrayList;

public class IkonListActivity extends Activity
{	
	/**
	 * Public and static so other code can read the screen metrics; it is overwritten on each
	 * onCreate.
	 */
	static public DisplayMetrics metrics;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ikon_list);
        
        Display display = getWindowManager().getDefaultDisplay(); 
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        ImageView top = (ImageView)findViewById(R.id.ikon_top_img);
        // The header image is loaded only when the layout has it.
        if (top != null)
        {
	        ImageFetcher imgf = new ImageFetcher(this, "ikon");
	        imgf.setImage( top, GlobalVars.IKON_TOP_IMG, 0);
        }
        
        ArrayList<String> ikonIds = new ArrayList<String>();
        
        Ikon ikon = new Ikon(this);
        ikon.open();
        Cursor c = ikon.getAll();
        
        if ( c.moveToFirst() ) {
        	do
        	{
        		// Column 0 of each row is taken as the issue id string, in cursor order.
        		ikonIds.add( c.getString(0) );
        	}
        	while ( c.moveToNext() );
        }
        else 
        {
        	// With no rows the adapter below gets an empty list.
        	Log.i("westend", "Nincs lapszám :(");
        }
        c.close();
         
        IkonListAdapter adapter = new IkonListAdapter(this, R.layout.list_content_ikon, ikonIds);
        HorizontalListView hlistview = (HorizontalListView) findViewById(R.id.listview);
        hlistview.setAdapter(adapter);
         
	}    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		Log.i("westend", "Menu opened!!!");
	    return false;
	}
	
    /**
     * Opens the section that matches the tapped menu view's id; ids not listed do nothing, and it
     * always returns false.
     */
    public boolean menuSelected( View item ) {
    	Intent i;
    	
    	switch (item.getId()) 
    	{
    		case R.id.menu_news:
    			i = new Intent(IkonListActivity.this, MainActivity.class);
    			startActivity(i);
    			break;
    		case R.id.menu_shopfinder:
    			i = new Intent(IkonListActivity.this, ShopFinderActivity.class);
    			startActivity(i);
    			break;
    		case R.id.menu_parking:
    			i = new Intent(IkonListActivity.this, WebParkActivity.class);
    			startActivity(i);
    			break;
    		case R.id.menu_profil:
    			i = new Intent(IkonListActivity.this, ProfileActivity.class);
    			startActivity(i);
    			break;
    		case R.id.menu_info:
    			i = new Intent(IkonListActivity.this, MoreTabActivity.class);
    			startActivity(i);
    			break;
    	}
	    return false;
    }
}
