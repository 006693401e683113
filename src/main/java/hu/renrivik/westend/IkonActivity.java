/*
 * Shows a set of pages as a horizontally sliding list of WebViews, each loading a local HTML file,
 * plus a thumbnail strip that can jump to any page. The directory comes from the "path" intent
 * extra. onCreate reads a JSON metadata file from that directory into pageCount and page_meta.
 * Both adapters read those two fields each time the views ask for a count or a row, so they
 * reflect whatever parsing managed to store. Four bottom buttons move one page forward or back,
 * close the activity, or show and hide the thumbnail strip.
 */
package hu.renrivik.westend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.renrivik.common.ui.HorizontalListView;
import hu.renrivik.common.utils.Filetools;
import hu.renrivik.fivekft.dimagpremium.ui.DH5Slider;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class IkonActivity extends Activity
{
	DH5Slider slider;
	/**
	 * Default page count, used until the metadata's page_count is parsed.
	 */
	int pageCount = 20;
	String path = "";
	/**
	 * Maps a 0-based page index to its "page_file" and "thumbnail" names; pages missing from the
	 * JSON have no entry.
	 */
	private HashMap< Integer, HashMap<String,String>> page_meta = new HashMap< Integer, HashMap<String,String> > ();
	
	@Override
	public void onDestroy()
	{
		super.onDestroy ();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ikon);
        
        slider = (DH5Slider) findViewById(R.id.listview);
        // The adapters are attached before the metadata is read, so they see the parsed values
        // only on later calls to getCount and getView.
        slider.setAdapter(mAdapter);
        slider.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("dh5", "Selected item:"+position);
            }
        });
        HorizontalListView thumbs = (HorizontalListView)findViewById(R.id.thumbscroller);
        thumbs.setAdapter(thumbAdapter);
        thumbs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("dh5", "Selected item:"+position);
                // The thumbnail position equals the page index, so it can be passed straight to
                // the slider.
                slider.jumpToPage(position);
            }
        });
        LinearLayout tovabb = (LinearLayout) findViewById(R.id.ikon_tovabb);
        tovabb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Pages count from 0, like the thumbnails' positions, so the last page is pageCount-1.
				slider.jumpToPage( Math.min( slider.currentPage+1, pageCount-1 )  );
			}
		});        
        LinearLayout vissza = (LinearLayout) findViewById(R.id.ikon_backbtn);
        vissza.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Stops at the first page, 0.
				slider.jumpToPage( Math.max( slider.currentPage-1, 0 )  );
			}
		});        
        // finish() closes this viewer and returns to whatever activity is beneath it on the back
        // stack.
        LinearLayout attekinto = (LinearLayout) findViewById(R.id.ikon_attekinto);
        attekinto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
        LinearLayout tartalom = (LinearLayout)findViewById(R.id.ikon_tartalom);
        tartalom.setOnClickListener(new View.OnClickListener(){
        	
			@Override
			public void onClick(View v) 
			{
				HorizontalListView ths = (HorizontalListView)IkonActivity.this.findViewById(R.id.thumbscroller);
				
				// Only GONE and VISIBLE are toggled; a strip set to INVISIBLE stays unchanged.
				if (ths.getVisibility() == View.GONE)
				{
					ths.setVisibility(View.VISIBLE);
				}
				else if (ths.getVisibility() == View.VISIBLE)
				{
					ths.setVisibility(View.GONE);
				}
			}
        	
        });
        
        Intent passed = getIntent();
        // If the extra is missing, path is null and the file path below becomes
        // "null/seat_bros_meta.json".
        this.path = passed.getStringExtra("path");
        
        File metaf = new File( this.path + "/seat_bros_meta.json" );
        // json stays empty when the file is missing or unreadable; new JSONObject("") then throws
        // a JSONException, which the catch below handles.
        String json = "";
        if (metaf.exists())
        {
        	try 
        	{
				json = Filetools.getStringFromFile(metaf);
			}
            catch (Exception e) 
            {
				e.printStackTrace();
			} 
        }			
        else
        {
        	Log.e("westend", "File not found! " + this.path + "/seat_bros_meat.json");
        }
        
        try 
        {
        	Log.i("westend", "Parsing json: "+ json);
        	
			JSONObject meta = new JSONObject(json);
        	// pageCount is replaced only if parsing reaches this line; on a missing file or bad
        	// JSON the default of 20 stays and both adapters report 20 pages with no metadata.
        	this.pageCount = meta.getInt("page_count");
        	// Expected shape: {"page_count": n, "pages": {"1": {"page_file": ..., "thumbnail":
        	// ...}, ...}}.
        	JSONObject pages = meta.getJSONObject("pages");
        	Iterator<?> keys = pages.keys();
        	
        	// Page keys are 1-based, page_meta is indexed from 0
        	while( keys.hasNext() )
        	{
        		String key = (String)keys.next();
            	JSONObject item = pages.getJSONObject( key );
            	
            	if ( item instanceof JSONObject )
            	{
            		HashMap< String, String> tmp = new HashMap< String, String>();
            		// getString throws if a field is missing, which ends the loop; pages added
            		// before that, and pageCount, stay set. For example, key "3" is stored at
            		// index 2.
            		tmp.put("page_file", item.getString("page_file"));
            		tmp.put("thumbnail", item.getString("thumbnail"));
            		this.page_meta.put( Integer.parseInt(key)-1, tmp );
            		Log.i("westend", "Adding meta "+ item.getString("page_file") + " as "+ (Integer.parseInt(key)-1) );
            	}
        	}
        } 
        catch( JSONException e ) 
        {
			e.printStackTrace();
		}
        
	}     
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
		Log.i("westend", "Menu opened!!!");
	    // Returning false means no options menu is shown.
	    return false;
    }
    
    /**
     * Starts the activity that matches the tapped view's id and leaves this one on the back stack;
     * any other id does nothing. It always returns false.
     */
    public boolean menuSelected( View item ) 
    {
    	Intent i;
    	switch (item.getId()) 
    	{
    		case R.id.menu_news:
    			i = new Intent(IkonActivity.this, MainActivity.class);
    			startActivity(i);
    			break;
    		case R.id.menu_shopfinder:
    			i = new Intent(IkonActivity.this, ShopFinderActivity.class);
    			startActivity(i);
    			break;
    		case R.id.menu_parking:
    			i = new Intent(IkonActivity.this, WebParkActivity.class);
    			startActivity(i);
    			break;
    		case R.id.menu_profil:
    			i = new Intent(IkonActivity.this, ProfileActivity.class);
    			startActivity(i);
    			break;
    		case R.id.menu_info:
    			i = new Intent(IkonActivity.this, MoreTabActivity.class);
    			startActivity(i);
    			break;
    	}
	    return false;
    }
    
    /**
     * Builds the full-size pages: one reusable WebView row per page index, 0 to pageCount-1.
     */
    private BaseAdapter mAdapter = new BaseAdapter() 
    {
         
        @Override
        public int getCount() {
            return pageCount;
        }
 
        @Override
        public Object getItem(int position) {
            return null;
        }
 
        @Override
        public long getItemId(int position) {
            return 0;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	View retval = convertView;
             
            if (convertView == null) {
            	retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.webviewitem, null);
            }
            
            WebView mWebView = (WebView)retval.findViewById(R.id.webView1);
            
            // Clears the recycled WebView first, so a page without metadata shows blank rather
            // than the previous page.
            mWebView.clearView();

            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
            
	        mWebView.setWebViewClient(new PageWebViewClient());
	        
        	mWebView.setPadding(0, 0, 0, 0);
            mWebView.setInitialScale(0);
            
            // Uses external storage as the base only when no path was passed; the thumbnail
            // adapter has no such fallback.
            String base=Environment.getExternalStorageDirectory().getAbsolutePath();
            if (path != null) base = path;
           
            HashMap< String, String> tmp = page_meta.get( position );
            
            Log.i("westend", "meta("+ position +") is. "+ (tmp == null ? "null" : "not null" ) );
            
            if ( tmp != null )
            {
                String fname = tmp.get("page_file");
            	Log.i("westend", "trying to open file://"+base+"/"+fname);
            	
                mWebView.loadUrl("file://"+base+"/"+fname);
            }
            
           return retval;
        }
    };
    
    /**
     * Builds the thumbnail strip rows: an image decoded from the page's thumbnail file plus a
     * "page / total" label.
     */
    private BaseAdapter thumbAdapter = new BaseAdapter()
    {
    	@Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }
		
        @Override
        public long getItemId(int position) {
            return 0;
        }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
            View retval = convertView;
        	
            if (convertView == null) {
            	retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_ikonthumb, null);
            }			
            
            ImageView th = (ImageView)retval.findViewById(R.id.ikon_thumb);
            HashMap< String, String> meta = page_meta.get(position);
            if (meta != null)
            {
            	String thumbname = meta.get("thumbnail");
            	// The bitmap is set only when a non-empty name points to an existing, readable
            	// file.
            	if (thumbname != null && !thumbname.equals("") )
            	{
            		File thumbf = new File( IkonActivity.this.path + "/" + thumbname);
            		if (thumbf.exists() && thumbf.canRead())
            		{
            			Bitmap thumb = BitmapFactory.decodeFile(thumbf.getAbsolutePath(), new BitmapFactory.Options());
            			th.setImageBitmap(thumb);
            		}
            	}
            }

            TextView pn = (TextView) retval.findViewById(R.id.ikon_thumb_pagenum);
            // Shows 1-based numbers, for example position 0 of 20 pages reads "1 / 20".
            pn.setText( (position+1) +" / "+ pageCount );
			return retval;
		}
    };
    
    private class PageWebViewClient extends WebViewClient {
    	
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load tapped links itself instead of handing them to
            // another app.
            return false;
        }
        
    }    
}
