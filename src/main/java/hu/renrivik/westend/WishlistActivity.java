/*
 * Shows the logged-in user's wishlist and acts on the row the user selects. onResume clears the
 * selection and calls updateList, which either asks a logged-out user to log in or fetches the
 * list on a background task and hands it to ProcessData. ProcessData builds the rows, adding shop
 * names from the local Shop store, and shows the price total. A row click stores its index in the
 * static mPosition. The trash and walk buttons read the selected entry from mWishList, so they
 * depend on that fetch having finished. Deleting goes through a confirmation dialog, a
 * connectivity check and a background request, then reloads the list on success.
 */
package hu.renrivik.westend;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import hu.renrivik.common.adapters.ExpandableAdapter;
import hu.renrivik.common.task.SimpleDataLoader;
import hu.renrivik.dh5.Dh5Pack;
import hu.renrivik.westend.model.Shop;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import renrivik.common.net.Connectivity;

public class WishlistActivity extends TabActivitySample {

	String mBaseUrl = GlobalVars.BASEURLV2;
	String mResult;
	ExpandableAdapter mAdapter;
  	JSONArray mWishList;
  	ProgressDialog pd;
  	/**
  	 * Static index of the selected wishlist entry, null when nothing is selected; shared by every
  	 * instance and cleared on each resume.
  	 */
  	static Integer mPosition = null;
  	final Context mContext = this;
  	String mUserId = "";
  	String mNick = "";
	static final int REQUEST_IMAGE_CAPTURE = 1;
	/**
	 * Id of the entry being deleted; onTrash sets it before onTrashSure's background task reads
	 * it.
	 */
	String mWishId = "";
	String mShopId = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wishlist);

	    TextView title=(TextView)findViewById(R.id.titletext);
	    title.setText("Kívánságlista");

	    LayoutInflater inflater = (LayoutInflater)
	            this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public static void SetSelectedItem(int pos){
		mPosition = pos;
	}
	
  	/**
  	 * Must run on the UI thread because it replaces the list adapter and sets the sum text;
  	 * updateList calls it from onPostExecute.
  	 */
  	public void ProcessData(){
        ArrayList<HashMap<String, Object>> objects = new ArrayList<HashMap<String, Object>>();
        int sum=0;
        Locale locale = new Locale("hu","HU");
        NumberFormat formatter = NumberFormat.getInstance(locale);
        if (mWishList!=null){
            Shop s = new Shop(mContext);
            s.open();
        	for (int i=0; i < mWishList.length(); i++){
        		try {
        			HashMap<String, Object> menu = new HashMap<String, Object>();
        			JSONObject item = mWishList.getJSONObject(i);
        			int itemId = item.getInt("id");
        			String imageUrl = item.getString("imageUrl");
        			String name = item.getString("name");
        			int shopid = item.getInt("shop");
        			// optInt gives 0 for an entry without a price. Example: prices 1500 and 2300
        			// give a sum of 3800, printed with Hungarian digit grouping followed by FT.
        			sum += item.optInt("price");
        			String shopName = "";
        			Cursor c = s.get(shopid);
		        	// If the shop id has no row in the local store, the shop name stays empty and
		        	// the row shows only the product name.
		        	if (c.moveToFirst()){
		        		shopName = c.getString(1);
		        	};
		        	c.close();
        			menu.put("name", (shopName+"\n"+name).toUpperCase());
        			// The icon keys are set only for a non-empty image URL, so rows without one
        			// get no icon entries.
        			if (imageUrl.length()>0){
        				menu.put("iconurl", imageUrl);
        				menu.put("iconwidth", "200");
        			}
        			final int position = i;
        			View.OnClickListener oclo = new View.OnClickListener() {
						
						public void onClick(View arg0) {
							// The listener marks the row checked in the list and records the same
							// index as the selection that the trash and walk buttons use.
							mAdapter.getListView().setItemChecked(position, true);
							SetSelectedItem(position);
						}
					};
	
					menu.put("ocl_override", oclo);
        			objects.add(menu);
					
				} catch (JSONException e1) {
				}
        	}
        }
        
    	mAdapter = new ExpandableAdapter(this,R.layout.wishlist_list_item,objects);
        ListView lv = (ListView) findViewById(R.id.list);
        lv.setAdapter(mAdapter);
        mAdapter.setListView(lv);
        TextView sumView=(TextView)findViewById(R.id.whish_sum);
        sumView.setText(formatter.format(sum)+" FT");
  	}

	  @Override
	  public void onResume() {
	   // selectedTab holds menu_info only during the superclass's onResume, then is reset to 0.
	   GlobalVars.selectedTab = R.id.menu_info;
	   super.onResume();
	   GlobalVars.selectedTab = 0;
	   // Both selections are cleared before reloading, so no action uses an index from an older
	   // list.
	   mShopId = null;
	   mPosition = null;
	   updateList();
	  }

	/**
	 * Login state, user id and nick come from the WestendPreferences shared preferences.
	 */
	public void updateList() {
		
        SharedPreferences settings = this.getSharedPreferences("WestendPreferences", MODE_PRIVATE);
	    mUserId = settings.getString("userId", "");
	    mNick = settings.getString("userNick", "");
        boolean loggedIn = settings.getBoolean("userLoggedIn", false);
	    if (!loggedIn){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
				.setMessage("Átlépjünk a belépés oldalra?")
				.setPositiveButton("Igen",new DialogInterface.OnClickListener()
	    	  {
	    	    public void onClick(DialogInterface dialog, int id) 
	    	    {    
    		      Intent intent = new Intent(getBaseContext(),ProfileActivity.class);
    		      startActivity(intent);
	    	    }
	    	  })
				.setNegativeButton("Mégsem",new DialogInterface.OnClickListener(){
	    	    public void onClick(DialogInterface dialog,int id) {
	    	      dialog.cancel();
	    	      finish();
	    	    }
	    	  })
			  .setTitle("Belépés szükséges:")
			  .setIcon(android.R.drawable.ic_dialog_alert)
			  .setCancelable(false)
			  .create().show();
	    	return;
		}

		AsyncTask<Void, Integer, Void> mLoadData = new 
		AsyncTask<Void, Integer, Void>()
		{
			@Override
			protected void onPreExecute() {
				// The progress dialog is not cancelable, so the screen stays blocked until
				// onPostExecute dismisses it.
				pd = ProgressDialog.show(WishlistActivity.this, "","Kérem várjon",false);
			}
			@Override
			protected Void doInBackground(Void... params) {
		        Thread.currentThread().setName("AsyncTask: Get wishlist");
				try {
					SimpleDataLoader sdl = new SimpleDataLoader(mContext);
					JSONObject jObject = sdl.parseData(mBaseUrl+"cmd=GetWishlist&userId="+settings.getString("userId", ""),"GetWishlist");
			        mWishList = jObject.getJSONArray("items");
		        } catch (Exception e) {
		        	// Any load or parse failure leaves mWishList null, which ProcessData shows as
		        	// an empty list with a sum of 0.
		        	mWishList = null;
		        }
				return null;
			}
			@Override
			protected void onPostExecute(Void v) {
				pd.dismiss();
				ProcessData();
			}
		};
		mLoadData.execute();
	}

	public void onTakePhoto(View item) {
   		int numberOfCameras = Camera.getNumberOfCameras();
		// The own-item screen opens only if the device reports at least one camera.
		if (numberOfCameras>0){
			// Open the screen for photographing an own item
	    	Intent intent = new Intent(this, WishlistOwnItemActivity.class);
	    	startActivity(intent);
		}else{
	        // Let user know they don't have a camera
	        AlertDialog.Builder altDialog = new AlertDialog.Builder(this);
	        altDialog.setMessage("Nem található kamera a készülékben!")
	                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				     { 							    	    
					    public void onClick(DialogInterface dialog, int id) {  }
				     }) 
	                 .setTitle("Hiba fényképezéskor:")
	                 .setIcon(android.R.drawable.ic_dialog_alert).create().show();
		}
	}

    public void onShare(View item) {
    	// The shared link ends in the SHA-256 hash of user id plus nick; the whole link is
    	// URL-encoded and passed to Facebook's sharer page in a viewer intent.
    	String hash = Dh5Pack.sha256(mUserId+mNick);
	    Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
	    		"https://www.facebook.com/sharer/sharer.php?u="+URLEncoder.encode(GlobalVars.faceShareWishUrl+hash)));
	    startActivity(shareIntent);
    }
    
	public void onTrash(View item) {
		// Nothing happens beyond a prompt until a row has been clicked.
		if (mPosition==null){
	        AlertDialog.Builder altDialog = new AlertDialog.Builder(this);
	        altDialog.setMessage("Válassza ki a törlendő terméket!")
	                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				     { 							    	    
					    public void onClick(DialogInterface dialog, int id) {  }
				     }) 
	                 .setTitle("Hiba törléskor:")
	                 .setIcon(android.R.drawable.ic_dialog_alert).create().show();
	        return;
		}

		String itemName = "";
		try {
			// If the lookup fails, mWishId keeps its previous value and the dialog shows an empty
			// name.
			mWishId = mWishList.getJSONObject(mPosition).getString("id");
			itemName = mWishList.getJSONObject(mPosition).getString("name"); 
		} catch (Exception e1) {
		}
			
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setMessage(itemName)
			.setPositiveButton("Igen",new DialogInterface.OnClickListener()
    	  {
    	    public void onClick(DialogInterface dialog, int id) 
    	    {    onTrashSure();
    	    }
    	  })
			.setNegativeButton("Nem",new DialogInterface.OnClickListener(){
    	    public void onClick(DialogInterface dialog,int id) {
    	    }
    	  })
		  .setTitle("Biztosan törölni szeretné?")
		  .setIcon(android.R.drawable.ic_dialog_alert)
		  .create().show();
	}

    public void onTrashSure(){
		// A connectivity result of zero or less is treated as offline and only shows an error.
		if (Connectivity.isConnected(this)<=0){
	        AlertDialog.Builder altDialog = new AlertDialog.Builder(this);
	        altDialog.setMessage("A törléshez internetkapcsolat szükséges!")
	                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				     { 							    	    
					    public void onClick(DialogInterface dialog, int id) {  }
				     }) 
	                 .setTitle("Hiba kapcsolódáskor:")
	                 .setIcon(android.R.drawable.ic_dialog_alert).create().show();
		}else{
			AsyncTask<Void, Integer, Void> mTrashData = new 
			AsyncTask<Void, Integer, Void>()
			{
				@Override
				protected void onPreExecute() {
					pd = ProgressDialog.show(WishlistActivity.this, "","Kérem várjon",false);
				}
				@Override
				protected Void doInBackground(Void... params) {
			        Thread.currentThread().setName("AsyncTask: clear wishlist");
			        // The request carries the user id and the wishlist entry id that onTrash
			        // stored in mWishId.
			        String wishUrl = mBaseUrl+"cmd=RemoveItemFromWishlist&userId="+mUserId+"&wishlistId="+mWishId;
			        mResult=null;
		        	try {
		        		// An IOException leaves mResult null, which processTrashResult reports as
		        		// an unparseable reply.
		        		mResult = Connectivity.downloadUrl(wishUrl);
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void v) {
					pd.dismiss();
					processTrashResult();
				}
			};
			mTrashData.execute();
		}
	}
	
	private void processTrashResult() {
		try {
	        // A failed download leaves no response; treat it as unparseable
	        JSONObject trashResult = new JSONObject(mResult == null ? "" : mResult);
	        // A status of 100 counts as success: the selection is cleared and the list is fetched
	        // again. Any other status shows a failure dialog, and a reply without a status goes to
	        // the parse-error dialog.
	        if (trashResult.getInt("status")==100 ){
	    		mPosition = null;
    			updateList();
	        }else{
			AlertDialog.Builder altDialog = new AlertDialog.Builder(this);
	        altDialog.setMessage("Sikertelen törlés!")
	                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				     { 							    	    
					    public void onClick(DialogInterface dialog, int id) {  }
				     }) 
	                 .setTitle("Hiba tölréskor:")
	                 .setIcon(android.R.drawable.ic_dialog_alert).create().show();
	        }
		} catch (JSONException e1) {
        	AlertDialog.Builder altDialog = new AlertDialog.Builder(this);
	        altDialog.setMessage("A válasz feldolgozása sikertelen!")
	                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				     { 							    	    
					    public void onClick(DialogInterface dialog, int id) {  }
				     }) 
	                 .setTitle("Hiba törléskor:")
	                 .setIcon(android.R.drawable.ic_dialog_alert).create().show();
		}
	}

    public void onWalk(View item) {
    	// Reset first, so a failed lookup below cannot reuse a shop from an earlier walk.
    	mShopId  = null;
		if (mPosition==null){
	        AlertDialog.Builder altDialog = new AlertDialog.Builder(this);
	        altDialog.setMessage("Válassza ki a terméket!")
	                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				     { 							    	    
					    public void onClick(DialogInterface dialog, int id) {  }
				     }) 
	                 .setTitle("Hiba útvonaltervezéskor:")
	                 .setIcon(android.R.drawable.ic_dialog_alert).create().show();
	        return;
		}

		try {
			// getString also returns a numeric shop id as text.
			mShopId = mWishList.getJSONObject(mPosition).getString("shop");
		} catch (Exception e1) {
		}
			
		if (mShopId==null){
	        AlertDialog.Builder altDialog = new AlertDialog.Builder(this);
	        altDialog.setMessage("Az üzlet nem azonosítható!")
	                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				     { 							    	    
					    public void onClick(DialogInterface dialog, int id) {  }
				     }) 
	                 .setTitle("Hiba útvonaltervezéskor:")
	                 .setIcon(android.R.drawable.ic_dialog_alert).create().show();
		}else{
			// MapActivity reads these static fields, so they are set before the map screen starts.
			MapActivity.mTargetShopId=mShopId;
			MapActivity.AskForStart=true;
			Intent mapScreenIntent = new Intent(this, MapActivity.class);
	  	    startActivity(mapScreenIntent);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
