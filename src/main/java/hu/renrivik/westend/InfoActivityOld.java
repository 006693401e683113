/*
 * Shows an expandable list of info entries read from the Info database table. For each row, column
 * 1 becomes the "name" heading, and column 3 is rendered from HTML into an inflated TextView with
 * clickable links, stored under "content". ExpandableAdapter receives these name/content maps in
 * cursor order. Bottom menu taps open the other sections, and onResume marks the parking menu
 * button as selected.
 */
package hu.renrivik.westend;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import hu.renrivik.common.adapters.ExpandableAdapter;
import hu.renrivik.westend.model.Info;

import java.util.ArrayList;
import java.util.HashMap;

public class InfoActivityOld extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		
		TextView lastRefreshText = (TextView) findViewById(R.id.lastRefresh);
		// GlobalVars.lastRefresh is placed into the label as is, with no formatting.
		lastRefreshText.setText("Utolsó frissítés: "+GlobalVars.lastRefresh);

		
        // Each map has a String under "name" and a ready-made View under "content", so all content
        // views are built up front, one per row.
        ArrayList<HashMap<String, Object>> objects = new ArrayList<HashMap<String, Object>>();
        
        Info info = new Info(this);
        try {
	        info.open();
	        Cursor c = info.getAll();
	         // An empty cursor leaves the list empty, and no inflater is created.
	         if ( c.moveToFirst() ) {
	        	 LayoutInflater mLayoutInflater = (LayoutInflater)this.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
	        	 	         	 
	        	 do
	        	 {
	        		 HashMap<String, Object> item = new HashMap<String, Object>();
	        		 
	        		 item.put("name", c.getString(1) );
	        		 
	        		 // The content is rendered from HTML into its own view
	        		 View content = mLayoutInflater.inflate(R.layout.list_content_info, null);
	        		 TextView szoveg = (TextView)content.findViewById( R.id.infotext );
	        		 szoveg.setText(Html.fromHtml( c.getString(3) ));
	        		 // Without this movement method, links in the HTML would show but could not be
	        		 // tapped.
	        		 szoveg.setMovementMethod(LinkMovementMethod.getInstance());
	        		 
	        		 item.put("content", content);
	        		 
	        		 objects.add(item);

	        	 }
	        	 while (c.moveToNext());
	         } 
	         c.close();
		} catch (Exception ex) {
			Log.e("westend", "Info list failed - " + ex);
		} finally {
			// Runs even when reading fails; any exception above is logged and the list shows
			// whatever items were built before it.
			info.close();
		}        

        
        ExpandableAdapter adapter = new ExpandableAdapter( this, R.layout.expandable_list_item, objects );

        ListView lv = (ListView) findViewById(R.id.list);

        lv.setAdapter(adapter);

	}
	
	/**
	 * Runs on every return to this screen, so the parking menu button shows as selected each time.
	 */
	@Override
	public void onResume() {
		super.onResume();
		View menuButton = findViewById(R.id.menu_parking);
		menuButton.setSelected(true);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		Log.i("westend", "Menu opened!!!");
	    return false;
    }
    
    /**
     * Opens the section that matches the tapped view's id; menu_parking and any other id have no
     * case here and do nothing. It always returns false.
     */
    public boolean menuSelected( View item ) {
    	Intent i;
    	switch (item.getId()) {
    		case R.id.menu_news:
    			i = new Intent(InfoActivityOld.this, MainActivity.class);
    			startActivity(i);
    			break;
    		case R.id.menu_shopfinder:
    			i = new Intent(InfoActivityOld.this, ShopFinderActivity.class);
    			startActivity(i);
    			break;
    		case R.id.menu_profil:
    			i = new Intent(InfoActivityOld.this, ProfileActivity.class);
    			startActivity(i);
    			break;
    		case R.id.menu_info:
    			i = new Intent(InfoActivityOld.this, MoreTabActivity.class);
    			startActivity(i);
    			break;
    	} 
	    return false;
    }
}
