/*
 * Lists the cinema's showtimes day by day in an expandable ListView, topped by the same rotating
 * banner the details screen uses. onCreate rebuilds the global banner lists, then either refetches
 * the showtimes JSON on a background task or reuses what is already loaded, depending on the time
 * saved in preferences. ShowCinemaList turns each day into a header entry plus a panel of tappable
 * movie blocks, and records each movie's JSON in GlobalVars.MovieDB for MovieDetailsActivity to
 * read. onResume and onPause start and stop the five-second banner timer. The slider index, image
 * lists and showtimes are all static state in GlobalVars shared across activities.
 */
package hu.renrivik.westend;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hu.renrivik.common.adapters.ExpandableAdapter;
import hu.renrivik.common.animation.Rotate3dAnimation;
import hu.renrivik.common.task.ImageFetcher;
import hu.renrivik.common.task.SimpleDataLoader;
import hu.renrivik.westend.model.Banner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieListActivity extends TabActivitySample {
    LayoutInflater mLayoutInflater;
    Context mContext;
    ProgressDialog pd;
	private ImageView ti;
	private static Integer mImageWidth;
	private static DisplayMetrics mMetrics;
	
    Bitmap banner;
    Timer mLogoTimer;
    TimerTask mLogoTimerTask;
    String mResult;

    /**
     * Moves to the next banner, wrapping to 0, and starts a one-second spin about the view's
     * centre. A background task waits just under half of that before decoding and showing the new
     * image, so the swap happens mid-spin.
     */
    private void topAnimator() {
        GlobalVars.MAIN_TOP_IDX++;
        if (GlobalVars.MAIN_TOP_IDX >= GlobalVars.MAIN_TOP_IMG.size()) GlobalVars.MAIN_TOP_IDX = 0;
        
        Animation flip = new Rotate3dAnimation(0, 360, ti.getWidth()/2, ti.getHeight()/2, 0, false);
        flip.setDuration(1000);
        ti.startAnimation(flip);

        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... unused) {
                Thread.currentThread().setName("AsyncTask: Rotate slider - MovieList");
                
                try {Thread.sleep(480);} catch(InterruptedException e) {}
                return(null);
            }

            protected void onPostExecute(Void unused) {
        		// The banner lists are global and may have been rebuilt since the index was
        		// advanced, so the index is checked against the size again.
        		if(GlobalVars.MAIN_TOP_IMG.size() > GlobalVars.MAIN_TOP_IDX) {
	        		File bannerFile = new File(GlobalVars.MAIN_TOP_IMG.get(GlobalVars.MAIN_TOP_IDX));
	        		if(bannerFile.exists() && bannerFile.canRead()) {
	        			if(banner != null && !banner.isRecycled()) {
	        				banner.recycle();
	        			}
	        			
	            		BitmapFactory.Options bounds			= new BitmapFactory.Options();
	                	BitmapFactory.Options opts				= new BitmapFactory.Options();
	            		// Only the dimensions are read here; no pixel buffer is allocated.
	            		bounds.inJustDecodeBounds = true;
	            		
	            	    BitmapFactory.decodeFile(GlobalVars.MAIN_TOP_IMG.get(GlobalVars.MAIN_TOP_IDX), bounds);

	            	    Log.v("images", bounds.outWidth+"/"+mImageWidth);
	            	    
	            		// Example: a 2160-pixel-wide image on a 720-pixel screen gives 2160/720 =
	            		// 3, so inSampleSize is 4 and the image decodes at a quarter of its width.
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

		setContentView(R.layout.activity_movie_list);

        mMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		// topAnimator reads this static width when picking a sample size, so it has to be set
		// before the first timer tick.
		mImageWidth = mMetrics.widthPixels;

		// Kept as a field so the AsyncTask's background code can hand the activity to
		// SimpleDataLoader.
		mContext = this;

		Display display = getWindowManager().getDefaultDisplay(); 
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		Banner bnr = new Banner(this);
		bnr.open();
		Cursor bc = bnr.getAll();
		// With no rows the global lists keep their previous contents; with rows they are rebuilt
		// from scratch.
		if (bc.moveToFirst()) {
			GlobalVars.MAIN_TOP_IMG  	= new ArrayList<String>();
			GlobalVars.MAIN_TOP_URL  	= new ArrayList<String>();
		    do {
		    	// If the download throws, the row is dropped before either list grows.
		    	try {
			    	File bannerimg = ImageFetcher.downloadBitmap(this, bc.getString(bc.getColumnIndex("kepurl")), "banner");
			    	GlobalVars.MAIN_TOP_IMG.add(bannerimg.getAbsolutePath());
			    	GlobalVars.MAIN_TOP_URL.add(bc.getString(bc.getColumnIndex("link")));
		    	} catch(Exception e) {}
		    } while (bc.moveToNext());
		}
		bc.close();

		// Built in code rather than found in the layout because it becomes the first ListView
		// header in ShowCinemaList, which is why AbsListView.LayoutParams is used below.
		ti = new ImageView(this);
		if(GlobalVars.MAIN_TOP_IMG != null && GlobalVars.MAIN_TOP_IMG.size() > 0) {
    		File bannerFile = new File(GlobalVars.MAIN_TOP_IMG.get(0));
    		if(bannerFile.exists() && bannerFile.canRead()) {
    			if(banner != null && !banner.isRecycled()) banner.recycle();
            	
            	banner = BitmapFactory.decodeFile(GlobalVars.MAIN_TOP_IMG.get(0));

    			if(banner != null) {
		    		int iw = banner.getWidth(), ih = banner.getHeight();
					// Height that keeps the banner's aspect ratio at full screen width. Example: a
					// 1080-pixel screen and a 1200x400 image give 1080 / 1200 * 400 = 360.
					int h = Math.round(metrics.widthPixels / (float) iw * ih);
					AbsListView.LayoutParams til = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, h);
					
					ti.setLayoutParams(til);
					ti.setImageBitmap(banner);
    			}
    		}
		}

		ti.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Opens the link paired with the banner currently on screen.
				i.setData(Uri.parse(GlobalVars.MAIN_TOP_URL.get(GlobalVars.MAIN_TOP_IDX)));
				startActivity(i);
			}
			
		});

        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        SharedPreferences settings  = getSharedPreferences("WestendPreferences", MODE_PRIVATE);
    	// Defaults to 0 when never saved, so the first launch always takes the network branch.
    	long lastMovieCheck				= settings.getLong("lastmoviecheck", 0);
    	
    	// Captured before the task starts, so the saved check time is the moment this decision was
    	// made.
    	long ct						= System.currentTimeMillis();
    	
    	// Reload showtimes from the server at most every 15 minutes, otherwise use the cache
    	if(ct > (lastMovieCheck+60*15*1000)) {
	        AsyncTask<Void, Integer, Void> mLoadData = new AsyncTask<Void, Integer, Void>() {
				@Override
				protected void onPreExecute() {
					// Modal progress dialog, shown on the UI thread before the download begins and
					// dismissed in onPostExecute.
					pd = ProgressDialog.show(MovieListActivity.this, "", "Kérem várjon", false);
				}
	
				@Override
				protected Void doInBackground(Void... params) {
			        Thread.currentThread().setName("AsyncTask: Get movies hourly");
			        
					try {
						SharedPreferences settings    	= getSharedPreferences("WestendPreferences", MODE_PRIVATE);
				    	SharedPreferences.Editor prefEditor = settings.edit();
	
						// The "days" object holds one entry per day, keyed by its index as a
						// string.
						GlobalVars.GetShowtimesInCinemaCity	=
								new SimpleDataLoader(mContext).parseData(
										GlobalVars.BASEURLV2+"cmd=GetShowtimesInCinemaCity",
										"GetShowtimesInCinemaCity").getJSONObject("days");
	
				    	// Reached only if parsing succeeded, so a failed fetch leaves the old
				    	// timestamp and the next onCreate tries again.
				    	prefEditor.putLong("lastmoviecheck", ct);
				        prefEditor.commit();
			    	} catch(Exception e) {}
					
					return null;
				}
				
				@Override
				protected void onPostExecute(Void v) {
					pd.dismiss();
					// Runs on the UI thread once the fetch ends, whether or not it succeeded; on
					// failure the list is built from whatever showtimes were already loaded.
					ShowCinemaList();
				}
	        };

	        mLoadData.execute();
    	} else {
    		// Within the 15-minute window the in-memory copy is reused; parseDataFromFile is
    		// consulted only when nothing is loaded yet, for example after the process restarted.
    		if(GlobalVars.GetShowtimesInCinemaCity == null) {
				try {
					GlobalVars.GetShowtimesInCinemaCity	=
							 new SimpleDataLoader(mContext).parseDataFromFile(
									 GlobalVars.BASEURLV2+"cmd=GetShowtimesInCinemaCity",
									 "GetShowtimesInCinemaCity").getJSONObject("days");
				} catch (Exception e) {
				}
    		}
    		
    		ShowCinemaList();
    	}
	}
	
	/**
	 * Rebuilds MovieDB and the whole list from GlobalVars.GetShowtimesInCinemaCity. Each adapter
	 * entry is a map with "name" holding the day's date and "content" holding a panel of movie
	 * blocks for that day.
	 */
	public void ShowCinemaList() {
		GlobalVars.MovieDB.clear();
        ArrayList<HashMap<String, Object>> objects = new ArrayList<HashMap<String, Object>>();
        if(GlobalVars.GetShowtimesInCinemaCity != null) {
			for(int i=0; i<=GlobalVars.GetShowtimesInCinemaCity.length()+1; i++) {
				try {
	            	HashMap<String, Object> menu = new HashMap<String, Object>();
					// Days are looked up by their string index, "0", "1" and so on; a missing key
					// or malformed day throws JSONException, and that day is left out of the list.
					JSONObject day = GlobalVars.GetShowtimesInCinemaCity.getJSONObject(Integer.toString(i));
					String dateText = day.getString("date");
					
					JSONArray programs				= day.getJSONArray("programs");
					
	            	menu.put("name", dateText);
	
	            	FrameLayout menuContent = (FrameLayout) mLayoutInflater.inflate(R.layout.list_content_movies, null);
	            	LinearLayout movieHolder		= (LinearLayout) menuContent.findViewById(R.id.movie_holder);
	            	
	            	for(int j=0; j<programs.length(); j++) {
	            		JSONObject details			= programs.getJSONObject(j);
	            		String movieId				= details.getString("id");
	            		
	            		// A movie shown on several days is stored once, keeping the first day's
	            		// JSON.
	            		if(!GlobalVars.MovieDB.containsKey(movieId)) GlobalVars.MovieDB.put(movieId, details);
	            		
	
	            		String title 				= details.getString("title");
	            		String attributes			= details.getString("attributes");
	            		String timetable			= "";
	            		
	                    boolean first = true;
	            		// Joins the show times with commas, for example ["14:00", "17:30"] becomes
	            		// "14:00, 17:30".
	            		for(int n=0; n < details.getJSONArray("timetable").length(); n++) {
	            			timetable				= timetable+(first?"":", ")+
	            					details.getJSONArray("timetable").getString(n);
	                    	first = false;
	            		}
	
	                    View movieElem 				= mLayoutInflater.inflate(R.layout.list_content_movieblokk, null);
	                    
	                    LinearLayout movieBlokk		= (LinearLayout) movieElem.findViewById(R.id.movie_blokk);
	                    
	                    View.OnClickListener movieOcl = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent movieDetailsIntent = new Intent(MovieListActivity.this, MovieDetailsActivity.class);  
								// The tag holds the movie id as a string; it is turned into an
								// Integer so MovieDetailsActivity can read it with getIntExtra.
								movieDetailsIntent.putExtra("movieId", Integer.valueOf(v.getTag().toString()));
								  
								startActivity(movieDetailsIntent);  
							}
	                    };
	                    movieBlokk.setOnClickListener(movieOcl);
	                    movieBlokk.setTag(movieId);
	                    
	                    TextView cim			= (TextView) movieElem.findViewById(R.id.movie_cim);
	                    cim.setText(title);
	                    
	                    TextView att			= (TextView) movieElem.findViewById(R.id.movie_attribs);
	                    att.setText(attributes);
	                    
	                    TextView tim			= (TextView) movieElem.findViewById(R.id.movie_timetable);
	                    tim.setText(timetable);
	                    
	                    movieHolder.addView(movieElem);
	                    
	            	}
	            	
	            	menu.put("content", menuContent);
	            	
	            	objects.add(menu);
				} catch (JSONException e) {
				}
	        }
        }
        
        ExpandableAdapter adapter 		= new ExpandableAdapter(this, R.layout.list_item_movie, objects);
        ListView lv 					= (ListView) findViewById(R.id.list);

        // The banner header goes in first and the title header second, both before setAdapter,
        // which older Android versions require for header views.
        lv.addHeaderView(ti);

        LinearLayout titleHeader		= (LinearLayout) mLayoutInflater.inflate(R.layout.title_movie_list, null);
        lv.addHeaderView(titleHeader);

        lv.setAdapter(adapter);
        adapter.setListView(lv);
	}
	
    public void onResume() {
    	// selectedTab is R.id.menu_info only for the duration of super.onResume and is reset to 0
    	// right after.
    	GlobalVars.selectedTab = R.id.menu_info;
        super.onResume();
        
    	GlobalVars.selectedTab = 0;
    	
    	mContext = this;
    	
        mMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		mImageWidth = mMetrics.widthPixels;

        // Each resume needs a new Timer, because the one cancelled in onPause cannot be reused.
        mLogoTimer = new Timer("Slider-MovieList-Timer");
        mLogoTimerTask = new TimerTask() {
            public void run() {
                if(ti != null) {
	                // The timer thread must not touch views, so topAnimator is posted to run on
	                // the UI thread.
	                ti.post(new Runnable() {
	                    public void run() {
	                    	topAnimator();
	                    }
	                });
                }
            }
        };

        // First tick after 5000 ms, then every 5000 ms until onPause.
        mLogoTimer.schedule(mLogoTimerTask, 5000, 5000);
    }

    public void onPause() {
        super.onPause();
        // Cancelling both the timer and the task, then purging, stops all further slides while the
        // activity is not visible.
        mLogoTimer.cancel();
        mLogoTimerTask.cancel();
        mLogoTimer.purge();
    }
}
