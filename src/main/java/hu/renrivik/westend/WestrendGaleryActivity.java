/*
 * Shows one item of a subcategory as a large image with its name and a "position / total" counter,
 * and lets the user step to neighbouring items. The item list comes from
 * GlobalVars.GetFashionAndTrendsMap, keyed by the subcategory id passed in the intent, which also
 * carries the start index and item id. prevClick and nextClick move mCurrindex and the current
 * fields, then setDatas redraws the screen from those fields. onAddWhislist checks login and
 * connectivity, then an AsyncTask downloads the wishlist reply into mResult, and
 * processSaveWishResult turns that reply into a dialog. onPause finishes the activity.
 */
package hu.renrivik.westend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hu.renrivik.common.task.ImageFetcher;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import renrivik.common.net.Connectivity;

public class WestrendGaleryActivity extends TabActivitySample {

	/**
	 * Item id sent with the wishlist request. onCreate takes it from the intent extra, not from
	 * the list entry, and prevClick and nextClick overwrite it.
	 */
	private String mItemId = "1";
	/**
	 * Zero-based position in mCategoryData; the counter shows it plus one.
	 */
	private int mCurrindex = 0;
	private String mSubcatId = "1";
	/**
	 * Denominator of the counter; 0 when the subcategory has no list.
	 */
	private int mOsszes = 0;
	private int mSorszam = 0;
	private JSONArray mCategoryData;
	private String mTitleText = "";
	private String mImageUrl="";
	/**
	 * Raw server reply, written on the background thread and read on the UI thread after
	 * onPostExecute; null means the download failed.
	 */
	private String mResult = "";
	String mBaseUrl = GlobalVars.BASEURLV2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_westrend_galery);
		
		// Set header title
		final TextView TextTitle = (TextView) findViewById(R.id.titletext);
		TextTitle.setText("< VISSZA");
		TextTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });		
		
		Intent passed = getIntent();
		if (passed != null)
		{
			mItemId = passed.getStringExtra("itemid");
			// The caller must pass "currindex" as a decimal string, because this parse sits
			// outside any try.
			mCurrindex = Integer.valueOf(passed.getStringExtra("currindex"));
			mSubcatId = passed.getStringExtra("subcatid");
		}
		
		// Getting the subcategory members list from category 
		mCategoryData = GlobalVars.GetFashionAndTrendsMap.get(mSubcatId);
		
		// Getting the default (passed) item data; a subcategory missing from the map has no items
		mOsszes = mCategoryData == null ? 0 : mCategoryData.length();
		// An index past the end (or no list) throws inside the try, leaving the title, counter and
		// image unset.
		try {
			JSONObject entry = mCategoryData.getJSONObject(mCurrindex);
			mImageUrl = entry.getString("imageUrl");
			mTitleText = entry.getString("name");
			setDatas();
		} catch (Exception e) { }
		
	}

	public void prevClick(View itemv)
	{
		if ( mCategoryData != null )
		{
			try {
				// At index 0 this asks for -1; JSONArray throws a JSONException, which is caught,
				// so nothing changes at the first item.
				JSONObject szomszed = mCategoryData.getJSONObject(mCurrindex-1);
				if (szomszed != null && szomszed.has("name"))
				{
					ImageFetcher.ManageTasks(ImageFetcher.CANCEL, null);
					// Entries need "id", "name" and "imageUrl". A missing "imageUrl" throws after
					// the id, title and index have already moved, and setDatas is skipped.
					mItemId = szomszed.getString("id");
					mTitleText = szomszed.getString("name");
					mCurrindex = mCurrindex-1;
					mImageUrl = szomszed.getString("imageUrl");
					setDatas();
				}
			} catch (Exception e) { }
		}
	}

	public void nextClick(View itemv)
	{
		if ( mCategoryData != null )
		{
			try {
				// At the last item, mCurrindex+1 equals the length, so the lookup throws and is
				// caught, and the screen stays as it is.
				JSONObject szomszed = mCategoryData.getJSONObject(mCurrindex+1);
				if (szomszed != null && szomszed.has("name"))
				{
					ImageFetcher.ManageTasks(ImageFetcher.CANCEL, null);
					mItemId = szomszed.getString("id");
					mTitleText = szomszed.getString("name");
					mCurrindex = mCurrindex+1;
					mImageUrl = szomszed.getString("imageUrl");
					setDatas();
				}
			} catch (Exception e) { }
		}
	}

	/**
	 * Redraws all three views from the current fields. For example, mCurrindex 2 with mOsszes 7
	 * shows "3 / 7". Each call builds a new ImageFetcher for the image.
	 */
	public void setDatas()
	{
		// Set title 
		TextView nameView = (TextView) findViewById(R.id.westrend_galery_name);
		nameView.setText(mTitleText);
		
		// Set counter
		final TextView counterView = (TextView) findViewById(R.id.westrend_galery_counter);
		counterView.setText(String.valueOf((mCurrindex + 1)) + " / " + String.valueOf(mOsszes));
		
		// Get big image and display
		ImageView iv = (ImageView) findViewById(R.id.westrend_galery_image);
		ImageFetcher imageFetcher = new ImageFetcher(getBaseContext(), "westrend_galery");
		imageFetcher.setImage(iv, mImageUrl, 0 );
	}
	
	/**
	 * The checks run in order: login flag, then connectivity, then the background request. Failing
	 * either check shows a dialog and sends nothing.
	 */
	public void onAddWhislist(View item) {
		
		final SharedPreferences settings = getSharedPreferences("WestendPreferences", MODE_PRIVATE);
		
		// Check if user logged in...
		if ( !settings.getBoolean("userLoggedIn", false) )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Átlépjünk a belépés oldalra?")
			       .setPositiveButton("Igen", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			   		   	 	// Opening ProfileActivity pauses this screen, and onPause then
			   		   	 	// finishes it.
			   		   	 	Intent logIntent = new Intent(getBaseContext(), ProfileActivity.class);
			   		   	 	startActivity(logIntent);
			           }
			       })
			       .setNegativeButton("Mégsem", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       })
			       .setTitle("Belépés szükséges:")
			       .setIcon(android.R.drawable.ic_dialog_info)
			       .create()
			       .show();		
			return;			
		}
		
		// Check connectivity first
		boolean isOnline = Connectivity.isConnected(this) > 0;
		if ( !isOnline )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("A rögzítéshez internetkapcsolat szükséges!")
			       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   return;
			           }
			       })
			       .setTitle("Hiba kapcsolódáskor:")
			       .setIcon(android.R.drawable.ic_dialog_alert)
			       .create()
			       .show();			
			return;
		}		
		
		// Background task saving the wish
		AsyncTask<Void, Integer, Void> saveWishTask = new AsyncTask<Void, Integer, Void>() {
			protected Void doInBackground(Void... params) {
				Thread.currentThread().setName("AsyncTask: save a wish");
				// Create the url and send request to server
				String wishUrl = mBaseUrl+"cmd=AddItemToWishlist&userId="+settings.getString("userId", "")+"&itemId="+mItemId;
				// Reset first so that a failed download, which only prints the stack trace, leaves
				// null rather than an earlier reply.
				mResult = null;
				try {
					mResult = Connectivity.downloadUrl(wishUrl);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				// The gallery finishes when paused; a closed screen shows no dialog
				if (!isFinishing()) processSaveWishResult();
			}
		};

		// start the request task
		saveWishTask.execute();
		
	}
	
	// process the add wish result
	private void processSaveWishResult() {
		// A null reply becomes "", which JSONObject rejects with a JSONException. A failed
		// download and a reply with no "status" therefore both end in the parse-error dialog.
		try {
			// Parsing the result; a failed download is treated as an unparsable answer
			JSONObject jo = new JSONObject(mResult == null ? "" : mResult);
			int status = jo.getInt("status");
			
			// Only status 100 counts as success; any other value, such as 101, shows the failure
			// dialog that asks whether the item is already listed.
			if ( status == 100 )
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("A termék felkerült a kedvencei listájára.")
				       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   return;
				           }
				       })
				       .setTitle("Sikeres hozzáadás!")
				       .setIcon(android.R.drawable.ic_dialog_info)
				       .create()
				       .show();
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Hozzáadás sikertelen!\nSzerepel már a kedvencei között?")
				       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   return;
				           }
				       })
				       .setTitle("Hiba rögzítéskor:")
				       .setIcon(android.R.drawable.ic_dialog_alert)
				       .create()
				       .show();
				return;
			}
			
		} catch (JSONException e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("A válasz feldolgozása sikertelen!")
			       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   return;
			           }
			       })
			       .setTitle("Hiba rögzítéskor:")
			       .setIcon(android.R.drawable.ic_dialog_alert)
			       .create()
			       .show();
			return;			
		}

	}
	
	
	public void onResume()
	{
		GlobalVars.selectedTab = R.id.menu_info;
	    super.onResume();
	    GlobalVars.selectedTab = 0;
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i("westend", "Menu opened!!!");		
		return false; // don't display anything on the panel
	}

	@Override
	public void onPause() {		
		super.onPause();
		// The gallery closes whenever it leaves the foreground. Leaving for the login screen or
		// being covered by another activity discards it, and the user returns to the previous
		// screen.
		finish();
	}
	
}
