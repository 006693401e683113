/*
 * Lists the weekly tip popups held in the shared GlobalVars.GetAllPopups array, fetching it
 * through SimpleDataLoader the first time it is found null. Each popup's "title" becomes a row
 * whose click opens PopupDialog with the flag "popFromList" and the popup's array index as
 * "popNr". menuSelected navigates between tabs and skips the tab that is already current.
 */
package hu.renrivik.westend;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import hu.renrivik.common.adapters.ExpandableAdapter;
import hu.renrivik.common.task.SimpleDataLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class PopupListActivity extends TabActivitySample {
    Context mContext;
	PopupListActivity mListener;
    PopupWindow mPopupWindow;
    String mResult;
	ProgressDialog pd;
	String mBaseUrl = GlobalVars.BASEURLV2;
	Boolean mPopIsUp = false;

    WebView mWebView = null;
    LinearLayout mContainer = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_list);
        mContext = this;
        mListener = this;

        ((TextView)findViewById(R.id.titletext)).setText("Heti tipp");

        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Get popups
        if(GlobalVars.GetAllPopups == null) {
			try {
				// The array is fetched only while the shared copy is null, so later visits reuse
				// it. Any failure is swallowed and leaves it null, which gives an empty list.
				GlobalVars.GetAllPopups = (new SimpleDataLoader(mContext)).
						parseDataFromFile(mBaseUrl+"cmd=GetAllPopups", "GetAllPopups").getJSONArray("popups"); 
			} catch (Exception e) {
			}
        }

        ShowPopupList();
    }

    public void ShowPopupList() {
        ArrayList<HashMap<String, Object>> objects = new ArrayList<HashMap<String, Object>>();
    	if(GlobalVars.GetAllPopups != null) { 
	        // Rows keep the array's order, so a row's position equals the index passed as "popNr".
	        for(int i=0; i < GlobalVars.GetAllPopups.length(); i++) {
	            try {
	            	String ptitle = GlobalVars.GetAllPopups.getJSONObject(i).getString("title");
	            	HashMap<String, Object> menu = new HashMap<String, Object>();
	            	menu.put("name", ptitle);
	            	// Copies the loop index into a final local so each row's listener captures its
	            	// own index, not the loop variable.
	            	final int nr = i;
	        		View.OnClickListener popupListener = new View.OnClickListener() {
	        		    public void onClick(View arg0) {
	        		        Intent popIntent = new Intent(PopupListActivity.this, PopupDialog.class);
	        		        popIntent.putExtra("popFromList", true);
	        		        popIntent.putExtra("popNr", nr);
	        		        PopupListActivity.this.startActivity(popIntent);
	        		    }
	        		};
	        		// These rows carry a click listener under "ocl_override" and have no "content"
	        		// entry.
	        		menu.put("ocl_override", popupListener);
	            	objects.add(menu);
	            } catch (JSONException e) {
	            }
	        }
    	}
        
        ExpandableAdapter adapter = new ExpandableAdapter(this, R.layout.popup_list_item, objects);
        ListView lv = (ListView) findViewById(R.id.list);
        lv.setAdapter(adapter);
    }
    
    
    @Override
    public void onResume() {
        GlobalVars.selectedTab = R.id.menu_info;
        super.onResume();
        mContext = this;
        // The view with the info tab's id must exist in this layout, because it is marked selected
        // before selectedTab is reset to 0.
        findViewById(GlobalVars.selectedTab).setSelected(true);
        GlobalVars.selectedTab = 0;
        mPopIsUp = false;
    }
        
    @Override
    public void onPause() {
    	super.onPause();
    	// The popup window is dismissed only while mPopIsUp is set; onResume clears that flag.
    	if(mPopIsUp) {
            mPopupWindow.dismiss();
    	}
    }
    
	@Override
	public boolean menuSelected(View item) {
		switch(item.getId()) {
			case R.id.menu_news:
				// Each case starts its target only when selectedTab is not already that tab.
				if(GlobalVars.selectedTab != R.id.menu_news) {
		    		startActivity(new Intent(this, MainActivity.class));
				}
				break;
	
			case R.id.menu_shopfinder:
				if(GlobalVars.selectedTab != R.id.menu_shopfinder) {
		    		startActivity(new Intent(this, ShopFinderActivity.class));
				}
				break;
				
			case R.id.menu_parking:
				if(GlobalVars.selectedTab != R.id.menu_parking) {
		    		startActivity(new Intent(this, WebParkActivity.class));
				}
				break;
				
			case R.id.menu_profil:
				if(GlobalVars.selectedTab != R.id.menu_profil) {
					startActivity(new Intent(this, ProfileActivity.class));
				}
				break;
	
			case R.id.menu_info:
				if(GlobalVars.selectedTab != R.id.menu_info) {
		    		startActivity(new Intent(this, MoreTabActivity.class));
				}
				break;
		}
		return false;
	}
}
