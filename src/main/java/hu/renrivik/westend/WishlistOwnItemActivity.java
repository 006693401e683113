/*
 * Lets a signed-in user add an item of their own to a wishlist. The camera takes a photo, which is
 * scaled down and rewritten in place, and the user picks a shop from the local shop table. The
 * name, a fixed price, the shop id, the user id and the image are then posted as one multipart
 * request. onTakePhoto sets fileUri, onActivityResult turns it into mImagePath, and the shop click
 * listener sets mShopId; httpPost checks all of these before starting a background upload whose
 * text answer lands in mResult. processResponse runs on the UI thread after the upload and reads
 * the JSON status to either finish the screen or show an error.
 */
package hu.renrivik.westend;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hu.renrivik.common.adapters.SectionedListAdapter;
import hu.renrivik.westend.model.Shop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import renrivik.common.net.Connectivity;

public class WishlistOwnItemActivity extends TabActivitySample  {

	/**
	 * Matched in onActivityResult so that only the camera's answer is handled.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	/**
	 * onActivityResult reads the photo location from here, not from the returned Intent, so it is
	 * also saved in onSaveInstanceState.
	 */
	private Uri fileUri; // file url to store image
	private ImageView mImageView;	
	/**
	 * Non-null while a shop dialog is held; the click listener clears it after a pick, so the next
	 * ShowShopListDialog call reloads the shop names from the database.
	 */
	private Dialog mShopListDialog = null;
	/**
	 * Written by the background task and read by processResponse on the UI thread after the task
	 * ends; null means no usable answer.
	 */
	private String mResult;
	/**
	 * Static, so it is shared by every instance of this screen; it is reused only while
	 * mShopListDialog is non-null, for example after the dialog was closed without a pick.
	 */
	private static SectionedListAdapter sShopAdapter = null;
	/**
	 * Shown in onPreExecute and dismissed in onPostExecute of the upload task.
	 */
	ProgressDialog pd;

	private String mBaseUrl = GlobalVars.BASEURLV2;	
	private String mUserId = null;
	/**
	 * Path of the scaled photo; null until a capture succeeds, and httpPost refuses to send while
	 * it is null.
	 */
	private String mImagePath = null;		
	private String mItemName = null; 		
	/**
	 * httpPost sets this to "1" each time before validating.
	 */
	private String mPrice = null;					
	/**
	 * Shop table id as text, set by the shop click listener.
	 */
	private String mShopId = null;
	
	/**
	 * The only type getOutputMediaFile accepts; any other value yields null.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	
	final Context mContext = this;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whislist_ownitem);
		
		TextView title = (TextView) findViewById(R.id.titletext);
		title.setText("< VISSZA");	    
		
	    title.setOnClickListener(new View.OnClickListener() {	    	
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	  
        mImageView = (ImageView) findViewById(R.id.OwnItemImg);
        
        SharedPreferences settings = getSharedPreferences("WestendPreferences", MODE_PRIVATE);
        // May be null; String.valueOf later sends it as the text "null".
        mUserId = settings.getString("userId", null);        
        // The camera opens as soon as the screen is first created, so the user starts by taking a
        // photo. A recreated screen keeps its photo and chosen shop instead.
        if (savedInstanceState == null) {
        	onTakePhoto(null);
        } else {
        	fileUri = savedInstanceState.getParcelable("fileUri");
        	mImagePath = savedInstanceState.getString("imagePath");
        	mShopId = savedInstanceState.getString("shopId");
        	if (mImagePath != null) {
        		// Decodes the stored file as is; it was already scaled by setPic when captured.
        		mImageView.setImageBitmap(BitmapFactory.decodeFile(mImagePath));
        	}
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("fileUri", fileUri);
        outState.putString("imagePath", mImagePath);
        outState.putString("shopId", mShopId);
    }
	
	/**
	 * Takes a View so it can serve as a layout click handler; the argument is not used.
	 */
	public void ShowShopListDialog(View item) {
		// Build the shop name adapter on first use
		if (null == mShopListDialog) {

			Shop shop = new Shop(this.getApplicationContext());
			shop.open();
			Cursor cur = shop.getAll();

			// With an empty shop table it logs and returns without a dialog, leaving
			// mShopListDialog null so the next call tries again.
			if (!cur.moveToFirst()) {
				cur.close();
				shop.close();
				Log.i("westend", "Nincs shop :(");
				return;
			}
			
			// Sized from the row count and filled in cursor order, one name per row.
			String[] shopNames = new String[cur.getCount()];
			int nameColumn = cur.getColumnIndex("nev");
			int i = 0;

			while (!cur.isAfterLast()) {
				shopNames[i] = cur.getString(nameColumn);
				i++;
				cur.moveToNext();
			}
			
			cur.close();
			shop.close();
			
			sShopAdapter = new SectionedListAdapter(this,
					android.R.layout.simple_list_item_1, android.R.id.text1,
					shopNames);
		}

		// Build the dialog and initialize it
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ListView shopList = new ListView(this);
		shopList.setBackgroundColor(0xffffffff);
		shopList.setCacheColorHint(0xffffffff);
		shopList.setOnItemClickListener(mShopClickListener);
		shopList.setFastScrollEnabled(true);
		shopList.setAdapter(sShopAdapter);
		builder.setView(shopList);
		// A new dialog is built on every call, even when the adapter is reused.
		mShopListDialog = builder.create();
		mShopListDialog.setTitle("Válassza ki a bolt nevét:");
		mShopListDialog.show();
	}

	@Override
    public void onResume() {

		// The tab value is in effect only while the superclass onResume runs, then reset to 0.
		GlobalVars.selectedTab = R.id.menu_info;
    	
		super.onResume();
        GlobalVars.selectedTab = 0;

        // Looked up again so the field points at the current layout's view.
        mImageView = (ImageView) findViewById(R.id.OwnItemImg);
	}
    
	private AdapterView.OnItemClickListener mShopClickListener = new AdapterView.OnItemClickListener() {

		@Override
		@SuppressLint("DefaultLocale")
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// The adapter holds only names, so the id is found below by looking the shown name up
			// again.
			String shopName = String.valueOf(parent.getItemAtPosition(pos));

			// fetching shop id
			Shop shop = new Shop(WishlistOwnItemActivity.this);
			shop.open();
			Cursor cur = shop.getByName(shopName);

			// Get boltid from our data
			int shopId = cur.getInt(0);
			mShopId = String.valueOf(shopId);

			cur.close();
			shop.close();

			// Dropping the reference makes the next ShowShopListDialog rebuild the adapter from
			// the database.
			mShopListDialog.dismiss();
			mShopListDialog = null;

			EditText boltname = (EditText) findViewById(R.id.OwnItemShop);
			boltname.setText(shopName);
		}
	};
    
	/** Start the camera, storing the photo in a new file */
	public void onTakePhoto(View item) {
	    // With EXTRA_OUTPUT set, the camera writes the full-size photo to fileUri.
	    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);			
	    fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
	    // Null means the picture directory could not be made; the capture is not started.
	    if (fileUri == null) {
	        new AlertDialog.Builder(this)
	            .setMessage("A küldő tároló/SD kártya nem elérhető. " +
	            		"Ellenőrizze, nincs-e csatolva az eszköze számítógépéhez USB tároló eszközként!")
	            .setPositiveButton(android.R.string.ok, null)
	            .setTitle("Hiba fényképezéskor:")
	            .setIcon(android.R.drawable.ic_dialog_alert).create().show();
	        return;
	    }

	    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

	    // The result arrives in onActivityResult with this request code.
	    startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}
	/** Create a file Uri for saving an image */
	   private static Uri getOutputMediaFileUri(int type){
	       File mediaFile = getOutputMediaFile(type);
	       // A null file passes through as a null Uri.
	       return mediaFile == null ? null : Uri.fromFile(mediaFile);
	   }


	   private static File getOutputMediaFile(int type){
	       // To be safe, you should check that the SDCard is mounted
	       // using Environment.getExternalStorageState() before doing this.
	   	

	       File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	                 Environment.DIRECTORY_PICTURES), "WestEndPictures");

	       File mediaFile;
	       // Create the storage directory if it does not exist
	       if (! mediaStorageDir.exists()){
	           if (! mediaStorageDir.mkdirs()){
	               Log.d("WestEndPictures", "failed to create directory");
	               // This returns null when the directory cannot be made; the caller then gives
	               // no Uri and onTakePhoto reports it.
	               return null;
	           }
	       }

	       // Create a media file name
	       String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	       if (type == MEDIA_TYPE_IMAGE){
	           mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	           "IMG_"+ timeStamp + ".jpg");
	       } else {
	           return null;
	       }

	       return mediaFile;
	   }   
	   
	   /**
	    * Shrinks the photo by a whole-number sampling factor, shows it, and overwrites the file at
	    * mImagePath with a JPEG copy; its only caller passes mImagePath as currentPhotoPath, so
	    * the file read is the file rewritten.
	    */
	   private void setPic(String currentPhotoPath, ImageView imageView) {
		    // Target dimensions of the scaled photo
		    int targetW = 640;
		    int targetH = 480;

		    // Get the dimensions of the bitmap
		    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		    // This first pass reads only the width and height, without allocating pixels.
		    bmOptions.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
		    int photoW = bmOptions.outWidth;
		    int photoH = bmOptions.outHeight;

		    // Determine how much to scale down the image
		    int scaleFactor = Math.max(photoW/targetW, photoH/targetH);

		    // Decode the image file into a Bitmap sized to fill the view
		    bmOptions.inJustDecodeBounds = false;
		    bmOptions.inSampleSize = scaleFactor;
		    bmOptions.inPurgeable = true;

		    Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
		    try { // Overwrite the photo file with the scaled-down image
		        File imageFile = new File(mImagePath); 

		        OutputStream fOut = null;  
		        fOut = new FileOutputStream(imageFile);

		        // Quality 75 makes the uploaded file this re-encoded, smaller JPEG, not the camera
		        // original.
		        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fOut); //bm is the bitmap object   
		        fOut.flush();  
		        fOut.close();
		        		        
		        imageView.setImageBitmap(bitmap);
		    }
		    catch(Exception e) {
		    	
		    }		    
		}
		   
		@Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
	        // Other request codes and cancelled captures are ignored, so an earlier mImagePath
	        // stays in place.
	        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
	            if (resultCode == RESULT_OK) { 
	                try {              
		            	// The path comes from the Uri set in onTakePhoto.
		            	mImagePath = fileUri.getPath();
		                setPic(mImagePath, mImageView);                
	                }
	                	catch (Exception ex) {
	                }                            
	            }
	        }		    	
		}
		
		public void httpPost(View item) {
	
			// The price is fixed here, so the length check below always passes for it.
			mPrice = "1";
			
			EditText tname = (EditText) findViewById(R.id.OwnItemName);
			mItemName = tname.getText().toString();				
			
			// Connectivity.isConnected returns an int, and zero or below counts as offline.
			if (0 >= Connectivity.isConnected(this)) {
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);            
	            builder.setMessage("A rögzítéshez internetkapcsolat szükséges!")
	                .setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog,	int id) {
	                            // User clicked OK button                          
	                            }
	                    	}
	                ).setTitle("Hiba kapcsolódáskor:")
					.setIcon(android.R.drawable.ic_dialog_alert).create()
					.show();
	            return;
			}
	
			// An empty item name, no photo or no chosen shop blocks the upload with a dialog.
			if (mImagePath == null || mItemName.length() < 1 || mShopId == null || mPrice.length() < 1)	{
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);            
	            builder.setMessage("Minden adat kitöltése és kép készítése szükséges!")
	                .setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog,	int id) {
	                            // User clicked OK button
	                            }
	                    	}
	                ).setTitle("Hiba rögzítéskor:")
					.setIcon(android.R.drawable.ic_dialog_alert).create()
					.show();	            
	            return;
			}
			
	
	        // Network work runs in doInBackground off the UI thread; the dialog and
	        // processResponse run on the UI thread before and after it.
	        AsyncTask<Void, Integer, Void> mWishData = new AsyncTask<Void, Integer, Void>() {
	        		
	                protected void onPreExecute() {
	                        // Blocks the screen until onPostExecute dismisses it.
	                        pd = ProgressDialog.show(WishlistOwnItemActivity.this, "",	"Kérem várjon", false);                
	                }
	
	                
	                @Override
	                protected Void doInBackground(Void... params) {
	
	                	Thread.currentThread().setName("AsyncTask: add to whislist");
	                	
	                	HttpClient httpclient = new DefaultHttpClient();
	                	HttpPost httppost = new HttpPost(mBaseUrl + "cmd=AddOwnItemToWishlist");
	                	// Reset first so a failure leaves null, not an earlier attempt's answer
	                	mResult = null;
	                	try {                      	
	                    	MultipartEntity entity = new MultipartEntity();                		
	                		// Each form value is sent as its own text part; only the name sets
	                		// UTF-8 explicitly.
	                		entity.addPart("userId", new StringBody(String.valueOf(mUserId)));
	                		entity.addPart("name", new StringBody(mItemName,Charset.forName("UTF-8")));
		                    entity.addPart("price", new StringBody(String.valueOf(mPrice)));
		                    entity.addPart("shopId", new StringBody(String.valueOf(mShopId)));
	                	
		                    // The image part is the scaled JPEG written by setPic.
		                    File imageFile = new File(mImagePath);
		                    FileBody fileBody = new FileBody(imageFile);          
		                    entity.addPart("image", fileBody); 
		                    
		                    httppost.setEntity(entity);
		                   
	                        // Execute HTTP Post Request
	                        HttpResponse response = httpclient.execute(httppost);
	                        ResponseHandler<String> responseHandler = new BasicResponseHandler();
	                        // BasicResponseHandler throws on a status of 300 or above. The
	                        // exception is caught below, so mResult stays null.
	                        mResult = responseHandler.handleResponse(response);
	
	                        response.getStatusLine().getStatusCode();
	                        
	                    } catch (Exception e) {
	                    	e.printStackTrace();
	                    }
					return null;
	                }
	                
	                protected void onPostExecute(Void result) {
						// The progress dialog is closed before any result dialog appears.
						pd.dismiss();
						processResponse();	
					}
	        };
	
	        // Each tap that passes validation starts a new task.
	        mWishData.execute();       	        
	    }


		/**
		 * Only the status value "100" counts as success; pressing OK then finishes the screen.
		 */
		public void processResponse() {
			try {
				// A missing response is reported like an unparsable one
				JSONObject jsonObj = new JSONObject(mResult == null ? "" : mResult);    			
				// A JSON body without a status key throws and reaches the catch below.
				String status = jsonObj.getString("status");				

    			if (status.equals("100")) {
    				AlertDialog.Builder builder = new AlertDialog.Builder(this);										    							
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int id) {
									finish();
								}
							})
							.setTitle("Sikeres rögzítés")
							.setIcon(android.R.drawable.ic_dialog_info)
							.create()
							.show();
    				
    			} else
   				{
   					// Any other status shows an error and keeps the form, so the user can correct
   					// it and send again.
   					new AlertDialog.Builder(this)
   					.setMessage("Nem megfelelő adatok!")
   					.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {    	                    
                        }                   
   					})
   					.setTitle("Hiba rögzítéskor:")
   					.setIcon(android.R.drawable.ic_dialog_alert)
   					.create()
   					.show();
    			}          
			}
			catch (JSONException e1) {
				// Reached for an empty, non-JSON or status-less answer, including a failed
				// request.
				new AlertDialog.Builder(this)
				.setMessage("A válasz feldolgozása sikertelen!")
				.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {    	                    
					}                   
				})
				.setTitle("Hiba rögzítéskor:")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.create()
				.show();	  	
			}                        
		}
		
	    /**
	     * Adds nothing beyond the superclass behaviour.
	     */
	    @Override
	    public void onPause() {
	            super.onPause();
	    }
	    
}
