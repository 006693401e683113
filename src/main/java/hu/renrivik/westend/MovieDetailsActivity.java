/*
 * Shows one movie's details beneath a rotating banner, looking the movie up by the integer movieId
 * extra in the shared GlobalVars.MovieDB. onCreate rebuilds the global banner path and link lists
 * from the Banner cursor, downloading each image as it goes. It then sizes the top ImageView to
 * the first banner and fills the title, attributes, creators, description and poster from the
 * stored JSON. onResume starts a timer that every five seconds posts topAnimator to the UI thread,
 * and onPause cancels it. The banner Bitmap field is recycled before each new decode so only one
 * slide is held at a time.
 */
package hu.renrivik.westend;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.renrivik.common.animation.Rotate3dAnimation;
import hu.renrivik.common.task.ImageFetcher;
import hu.renrivik.westend.model.Banner;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovieDetailsActivity extends TabActivitySample {
	
	private ImageView ti;
	private static Integer mImageWidth;
	private static DisplayMetrics mMetrics;
	
    Bitmap banner;
    Timer mLogoTimer;
    TimerTask mLogoTimerTask;
    String mResult;

    JSONObject details;
    
    /**
     * Advances the shared banner index, which wraps to 0 past the last image, and spins the view
     * 360 degrees around its centre for 1000 ms. The new image is decoded and set only after a
     * background pause, so the swap lands during the spin rather than before it.
     */
    private void topAnimator() {
        GlobalVars.MAIN_TOP_IDX++;
        if (GlobalVars.MAIN_TOP_IDX >= GlobalVars.MAIN_TOP_IMG.size()) GlobalVars.MAIN_TOP_IDX = 0;
        
        Animation flip = new Rotate3dAnimation(0, 360, ti.getWidth()/2, ti.getHeight()/2, 0, false);
        flip.setDuration(1000);
        ti.startAnimation(flip);

        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... unused) {
                Thread.currentThread().setName("AsyncTask: Rotate slider - MovieDetails");
                
                // 480 ms is just under half of the 1000 ms flip, so the image changes while the
                // view is turned edge-on.
                try {Thread.sleep(480);} catch(InterruptedException e) {}
                return(null);
            }

            protected void onPostExecute(Void unused) {
        		// The lists and index are global and can be rebuilt by another activity's
        		// onCreate, so the index is checked against the list again before use.
        		if(GlobalVars.MAIN_TOP_IMG.size() > GlobalVars.MAIN_TOP_IDX) {
	        		File bannerFile = new File(GlobalVars.MAIN_TOP_IMG.get(GlobalVars.MAIN_TOP_IDX));
	        		if(bannerFile.exists() && bannerFile.canRead()) {
	        			// The previous slide's pixels are freed before the next decode, so at most
	        			// one banner bitmap stays alive here.
	        			if(banner != null && !banner.isRecycled()) {
	        				banner.recycle();
	        			}
	        			
	            		BitmapFactory.Options bounds			= new BitmapFactory.Options();
	                	BitmapFactory.Options opts				= new BitmapFactory.Options();
	            		// A bounds-only decode reads the image's width and height without
	            		// allocating pixel memory.
	            		bounds.inJustDecodeBounds = true;
	            		
	            	    BitmapFactory.decodeFile(GlobalVars.MAIN_TOP_IMG.get(GlobalVars.MAIN_TOP_IDX), bounds);

	            	    Log.v("images", bounds.outWidth+"/"+mImageWidth);

	            		// Example: a 1440-pixel-wide file on a 480-pixel screen gives 1440/480 =
	            		// 3, so scalex is 3 and inSampleSize becomes 4. A file no wider than about
	            		// twice the screen keeps inSampleSize 1.
	            		int scalex = (int) Math.ceil(bounds.outWidth/mImageWidth);
	            		opts.inSampleSize = 1;
	            		if(scalex > 1) opts.inSampleSize = scalex + 1;
	            		
	            		banner = BitmapFactory.decodeFile(GlobalVars.MAIN_TOP_IMG.get(GlobalVars.MAIN_TOP_IDX), opts);
	            		
	            		ti.setImageBitmap(banner);
	        		}
        		}
            }
        }.execute();
    }
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String movieId 								= null;

		Intent passed = getIntent();
		if(passed != null) {
			// A missing extra yields -1, which leaves movieId null so the details block further
			// down is skipped.
			int movieIdint = passed.getIntExtra("movieId", -1);
			if(movieIdint > -1) movieId	= Integer.toString(movieIdint);
		}
		
        setContentView(R.layout.activity_movie_details);

        mMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		// Stored in the static field that topAnimator divides by when choosing the sample size.
		mImageWidth = mMetrics.widthPixels;

		Display display = getWindowManager().getDefaultDisplay(); 
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		Banner bnr = new Banner(this);
		bnr.open();
		Cursor bc = bnr.getAll();
		// The global lists are replaced only when the table has rows; an empty table leaves
		// whatever lists were there before.
		if (bc.moveToFirst()) {
			GlobalVars.MAIN_TOP_IMG  	= new ArrayList<String>();
			GlobalVars.MAIN_TOP_URL  	= new ArrayList<String>();
		    do {
		    	// A row whose download throws is skipped before either list is appended, so that
		    	// row gets neither an image path nor a link.
		    	try {
			    	File bannerimg = ImageFetcher.downloadBitmap(this, bc.getString(bc.getColumnIndex("kepurl")), "banner");
			    	GlobalVars.MAIN_TOP_IMG.add(bannerimg.getAbsolutePath());
			    	GlobalVars.MAIN_TOP_URL.add(bc.getString(bc.getColumnIndex("link")));
		    	} catch(Exception e) {}
		    } while (bc.moveToNext());
		}
		bc.close();

		ti = (ImageView) findViewById(R.id.topImage);
		
		if(GlobalVars.MAIN_TOP_IMG != null && GlobalVars.MAIN_TOP_IMG.size() > 0) {
    		File bannerFile = new File(GlobalVars.MAIN_TOP_IMG.get(0));
    		if(bannerFile.exists() && bannerFile.canRead()) {
    			if(banner != null && !banner.isRecycled()) banner.recycle();
            	
            	banner = BitmapFactory.decodeFile(GlobalVars.MAIN_TOP_IMG.get(0));

    			if(banner != null) {
		    		int iw = banner.getWidth(), ih = banner.getHeight();
					// Scales the height so the banner fills the screen width at its own aspect
					// ratio. Example: a 720-pixel screen and a 1440x480 image give 720 / 1440 *
					// 480 = 240.
					int h = Math.round(metrics.widthPixels / (float) iw * ih);
					LinearLayout.LayoutParams til = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, h);
					
					ti.setLayoutParams(til);
					ti.setImageBitmap(banner);
    			}
    		}
		}

		ti.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Opens the link that belongs to whichever banner is currently shown, using the
				// same global index the slider advances.
				i.setData(Uri.parse(GlobalVars.MAIN_TOP_URL.get(GlobalVars.MAIN_TOP_IDX)));
				startActivity(i);
			}
			
		});

		// MovieDB is keyed by the movie id as a string and is filled by
		// MovieListActivity.ShowCinemaList.
		if(movieId != null && GlobalVars.MovieDB.containsKey(movieId)) {
			details							= GlobalVars.MovieDB.get(movieId);
			
			try {
				String title				= details.getString("title");
				String attributes			= details.getString("attributes");
				String creators				= "";
				String imageURL				= details.getString("imageUrl");
				String description			= details.getString("description");
				
				// Each creator entry becomes one HTML line, for example a position with names A
				// and B gives "<b>position:</b> A, B<br/>", rendered bold by Html.fromHtml.
				JSONArray creatorArray		= details.getJSONArray("creators");
				for(int n=0; n < creatorArray.length(); n++) {
					JSONObject current		= creatorArray.getJSONObject(n);
					creators				= creators + "<b>" + current.getString("position") + ":</b> ";
					
					JSONArray names			= current.getJSONArray("names");
					
					boolean first = true;
					for(int k=0; k < names.length(); k++) {
						creators			= creators+(first?"":", ")+names.getString(k);
						first = false;
					}
					
					creators = creators + "<br/>";
				}
				
				// All JSON reads happen before any view is set, so a missing key throws into the
				// empty catch and leaves every field blank rather than half filled.
				TextView titleView = (TextView) findViewById(R.id.movie_title);
				titleView.setText(title);
				
				TextView attribsView = (TextView) findViewById(R.id.movie_attribs);
				attribsView.setText(attributes);

				TextView creatorsView = (TextView) findViewById(R.id.movie_creators);
				creatorsView.setText(Html.fromHtml(creators));
				
				TextView descView = (TextView) findViewById(R.id.movie_desc);
				descView.setText(description);

				ImageView picture = (ImageView) findViewById(R.id.movie_image);
		        ImageFetcher imgf = new ImageFetcher(this, "westrend");
		        imgf.setImage(picture, imageURL, 0);
				
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * finish closes this screen and returns to the activity below it.
	 */
	public void onMovieBackClick(View item) {
		finish();
	}
	
    public void onResume() {
    	// selectedTab holds R.id.menu_info only while super.onResume runs, then goes back to 0.
    	GlobalVars.selectedTab = R.id.menu_info;
        super.onResume();
        
    	GlobalVars.selectedTab = 0;
    	
        mMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		mImageWidth = mMetrics.widthPixels;

        // A cancelled java.util.Timer cannot be scheduled again, so each resume creates a fresh
        // timer and task.
        mLogoTimer = new Timer("Slider-MovieDetails-Timer");
        mLogoTimerTask = new TimerTask() {
            public void run() {
                if(ti != null) {
	                // TimerTask runs on the timer's own thread, so the animation is posted to the
	                // view to run on the UI thread.
	                ti.post(new Runnable() {
	                    public void run() {
	                    	topAnimator();
	                    }
	                });
                }
            }
        };

        // The first flip comes 5000 ms after resume, then one every 5000 ms.
        mLogoTimer.schedule(mLogoTimerTask, 5000, 5000);
    }

    public void onPause() {
        super.onPause();
        // Stops the slider while paused so no flips or decodes run against a hidden screen.
        mLogoTimer.cancel();
        mLogoTimerTask.cancel();
        mLogoTimer.purge();
    }
}
