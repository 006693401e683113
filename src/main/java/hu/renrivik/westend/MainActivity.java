/*
 * Builds a home screen whose list has a rotating banner image as its header and five expandable
 * sections below it. The sections are maps in objects, shown through ExpandableAdapter. onCreate
 * shows the reload layout when the local JSON failed. Otherwise it shows the main layout and runs
 * ShowList, which downloads banner files into the shared GlobalVars lists and fills the news and
 * event sections from their database cursors. onResume starts a timer that posts topAnimator to
 * the UI thread every 5 s to flip the header to the next banner, and onPause cancels it. An
 * "eventShow" intent extra opens the event section and scrolls to it.
 */
package hu.renrivik.westend;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import hu.renrivik.common.adapters.ExpandableAdapter;
import hu.renrivik.common.animation.Rotate3dAnimation;
import hu.renrivik.common.task.ImageFetcher;
import hu.renrivik.westend.model.Banner;
import hu.renrivik.westend.model.Esemeny;
import hu.renrivik.westend.model.Hir;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends TabActivitySample {


	LinearLayout mMainTop;
    PopupWindow mPopupWindow;
    Boolean mPopIsUp=false;
    
    Context mContext;
    WebView  mWebView;
    
    LinearLayout mContainer;
    
    Timer		  mLogoTimer;
    TimerTask	  mLogoTimerTask;

    /**
     * Bitmap now shown in the header; ShowList and topAnimator both recycle it before decoding a
     * replacement.
     */
    Bitmap banner;
    
    private ImageView  mTopImage;
    /**
     * Screen width in pixels, refreshed in onCreate and onResume; used to downsample banners and
     * to size news and event images.
     */
    private Integer mImageWidth;
    /**
     * One map per list section, handed to ExpandableAdapter; ShowList fills it at indexes 0 to 4.
     */
    ArrayList<HashMap<String,Object>> objects = new ArrayList<HashMap<String,Object>>();
    ExpandableAdapter madapter;
    ListView mlv;
    private DisplayMetrics mMetrics;
    /**
     * True when the launching intent asked for the event section; set in onCreate and reset in
     * onResume.
     */
    Boolean mEventShow = false;
    
    /**
     * Advances the shared banner index, starts a one second 3D flip and, after a 500 ms background
     * pause, decodes the banner at the new index into the header.
     */
    private void topAnimator()
    {
        // The index wraps to 0 past the last banner, so with three banners it cycles 1, 2, 0, 1
        // and so on.
        GlobalVars.MAIN_TOP_IDX++;
        if (GlobalVars.MAIN_TOP_IDX >= GlobalVars.MAIN_TOP_IMG.size())
        	GlobalVars.MAIN_TOP_IDX=0;
        

        // Rotates a full 360 degrees about the image centre, so the view ends facing front again
        // while the bitmap is swapped midway.
        final Animation flip = new Rotate3dAnimation(0, 360, mTopImage.getWidth()/2, mTopImage.getHeight()/2, 0, false);
        flip.setDuration(1000);
        mTopImage.startAnimation(flip);
 
    	AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
    		
            @Override
            protected Void doInBackground(Void... params) {
            	Thread.currentThread().setName("AsyncTask: Rotate Slider Main");
                try {
                	// Make time to see the rotation
                	Thread.sleep(500);
				} catch (InterruptedException e) {
				}
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            	// The banner list may have been replaced by a shorter one while the task slept, so
            	// an index that is now out of range skips the update.
            	if( GlobalVars.MAIN_TOP_IMG.size() <= GlobalVars.MAIN_TOP_IDX ) return;
                File bannerFile = new File(GlobalVars.MAIN_TOP_IMG.get(GlobalVars.MAIN_TOP_IDX));
                if(  bannerFile.exists() && bannerFile.canRead() ) {
	                // Frees the previous bitmap before the new decode so two full banners are not
	                // held at once.
	                if (banner != null && !banner.isRecycled()) {
	                	banner.recycle();
	                }
	                BitmapFactory.Options bounds = new BitmapFactory.Options();
	                BitmapFactory.Options opts = new BitmapFactory.Options();
	                // This first pass reads only the image size and allocates no pixels.
	                bounds.inJustDecodeBounds = true;
	                BitmapFactory.decodeFile(GlobalVars.MAIN_TOP_IMG.get(GlobalVars.MAIN_TOP_IDX), bounds);
	                Log.v("images", ""+bounds.outWidth+"/"+mImageWidth);
	                // Both operands are whole numbers, so the factor is their integer quotient: a
	                // 2160 px wide file on a 1080 px screen gives 2, and inSampleSize becomes 3;
	                // files up to twice the screen width decode at full size.
	                int scalex = (int) Math.ceil(bounds.outWidth / mImageWidth);
	                if ( scalex > 1 ) {
	                	opts.inSampleSize = (scalex+1);
	                }
	                banner = BitmapFactory.decodeFile(GlobalVars.MAIN_TOP_IMG.get(GlobalVars.MAIN_TOP_IDX),opts);
	                mTopImage.setImageBitmap( banner );
                }
            }
        };
        at.execute();   	

        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);    	

        mMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        mImageWidth = mMetrics.widthPixels;

        // When the local JSON failed to load, only the reload layout is set. ShowList never runs,
        // so mTopImage, objects and madapter stay empty.
        if (GlobalVars.JSON_FILE_FAIL > 0 ) {
        	// Failure to process/load the local json file
            setContentView(R.layout.please_reload);
        }
        else
        {
	        setContentView(R.layout.activity_main);

	        //----------------------------------------------------------------------------
	        // Say if current tab has to open the event list mode
	        Intent passed = getIntent();
	        mEventShow=false;
	        if (passed!=null) {
	            // The caller marks the event request by passing the event_show view id as the
	            // extra.
	            if (passed.getIntExtra("eventShow", 0) == R.id.event_show) {
	            	mEventShow=true;
	            }
	        }

	        // ShowList runs only on the main layout, because it looks up the list view and header
	        // that layout holds.
	        ShowList();
        }
    }
        
    /**
     * Builds the header image and the five sections, then attaches them to the list; database and
     * download work runs here on the UI thread.
     */
    public void ShowList() {
        Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        Banner bnr = new Banner(this);
        bnr.open();
        Cursor bc = bnr.getAll();
        // New banner lists are made only when the table has rows; with no rows the GlobalVars
        // lists keep what they held before.
        if (bc.moveToFirst()) {
        	GlobalVars.MAIN_TOP_IMG = new ArrayList<String>();
            GlobalVars.MAIN_TOP_URL = new ArrayList<String>();
            do {
            	// /Download the image
            	// /Set url
            	try {
	                // A row whose download throws is skipped before either add, so a failed
	                // download adds neither a path nor a link.
	                File bannerimg = ImageFetcher.downloadBitmap(
	                		MainActivity.this,
	                		bc.getString(bc.getColumnIndex("kepurl")),
	                		"banner");
	                GlobalVars.MAIN_TOP_IMG.add(bannerimg.getAbsolutePath());
	                GlobalVars.MAIN_TOP_URL.add(bc.getString(bc.getColumnIndex("link")));
            	}
            	catch(Exception e)
            	{
            		
            	}
            }
        	while(bc.moveToNext());
        }
        bc.close();
        
        
        mTopImage = new ImageView( this );
        if( GlobalVars.MAIN_TOP_IMG!=null && GlobalVars.MAIN_TOP_IMG.size()>0) {
            // The header shows the first banner, so a tap opens the first link.
            GlobalVars.MAIN_TOP_IDX=0;
            File bannerFile = new File(GlobalVars.MAIN_TOP_IMG.get(0));
            if(  bannerFile.exists() && bannerFile.canRead() ) {
	            if (banner != null && !banner.isRecycled()) {
	            	banner.recycle();
	            }
	            // The first banner is decoded at full size, unlike the sampled decodes in
	            // topAnimator.
	            banner = BitmapFactory.decodeFile(GlobalVars.MAIN_TOP_IMG.get(0));
	            if ( banner != null ) {
	                int iw = banner.getWidth();
	                int ih = banner.getHeight();
	                // The height keeps the image's aspect ratio at full screen width: a 720 by 240
	                // image on a 1080 px screen gets 1.5 times 240, which is 360 px.
	                int h =  Math.round(  ((float)metrics.widthPixels/(float)iw)*ih );
	                AbsListView.LayoutParams til = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, h);
	                mTopImage.setLayoutParams(til);
	                mTopImage.setImageBitmap( banner  );
	            }
            }
        }
        // The link is looked up by the current index when tapped, so after the slider has advanced
        // the tap follows the banner then on screen.
        mTopImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent i = new Intent(Intent.ACTION_VIEW);
            	i.setData(Uri.parse(GlobalVars.MAIN_TOP_URL.get(GlobalVars.MAIN_TOP_IDX)));
            	startActivity(i);
            }
        });


    	//----------------------------------------------------------------------------
        try {
            LayoutInflater mLayoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //----------------------------------------------------------------------------
            // UZLETKERESO
            //----------------------------------------------------------------------------
            HashMap<String,Object> map;
            // Each section map carries a name and an icon, and either a content view or an
            // ocl_override listener.
            map = new HashMap<String,Object>();
            map.put("name", "Üzletkereső");
            
            Drawable uk_icon = getResources().getDrawable(R.drawable.foikon_kereso_p);
            map.put("icon", uk_icon);
            map.put("isopen", "1");

            View uz = mLayoutInflater.inflate(R.layout.list_content_uzletkereso, null);

            View.OnClickListener shopFinderListener = new View.OnClickListener() {
				public void onClick(View v) {
					Intent mainScreenIntent = new Intent(MainActivity.this, ShopFinderActivity.class);
					// The three buttons share one listener; the tapped view's id tells
					// ShopFinderActivity which mode to open.
					mainScreenIntent.putExtra("mode", v.getId());
			 		startActivity(mainScreenIntent);
				}
            };

            ImageButton abc = ((ImageButton) uz.findViewById(R.id.abc));
            abc.setOnClickListener(shopFinderListener);
            ImageButton kat = ((ImageButton) uz.findViewById(R.id.kat));
            kat.setOnClickListener(shopFinderListener);
            ImageButton terkep = ((ImageButton) uz.findViewById(R.id.terkep));
            terkep.setOnClickListener(shopFinderListener);

            map.put("content", uz);
            // The sections go in at fixed positions 0 to 4. onResume reads positions 0 to 3 by
            // index, so a change in this order breaks it.
            objects.add(0,map);

            //----------------------------------------------------------------------------
            // HIREK
            //----------------------------------------------------------------------------
            map = new HashMap<String,Object>();
            map.put("name", "Hírek");
            Drawable h_icon = getResources().getDrawable(R.drawable.foikon_hirek_p);
            map.put("icon", h_icon);

            FrameLayout hirek = (FrameLayout) mLayoutInflater.inflate(R.layout.list_content_hirek, null);
            LinearLayout hirekholder = (LinearLayout) hirek.findViewById(R.id.hirek_holder);

            Hir hir = new Hir(this);
            hir.open();
            Cursor c = hir.getAll();
            // Columns are read by position: 1 fills the title, 3 the lead, 4 the HTML body and 2
            // gives the image address.
            if (c.moveToFirst()) {
                do {
                        View hirelem = mLayoutInflater.inflate(R.layout.list_content_hirblokk, null);
                        TextView cim = (TextView) hirelem.findViewById(R.id.hir_cim);
                		cim.setText("\n"+Html.fromHtml(c.getString(1)));
                		TextView lead = (TextView) hirelem.findViewById(R.id.hir_lead);
                		lead.setText("\n"+Html.fromHtml(c.getString(3)));
                		WebView szovegHtml = (WebView) hirelem.findViewById(R.id.hir_szoveg_html);
                		String szovegStr = c.getString(4);
                		szovegHtml.getSettings().setDefaultTextEncodingName("utf-8");
                		szovegHtml.getSettings().setDefaultFontSize(12);
						// Every API level loads the body with the base URL variant and UTF-8, so a
						// '#' or '%' in it stays text (loadData would read the HTML as a URL).
						szovegHtml.loadDataWithBaseURL(null, "<html><body><head><style>*{ margin:0; padding:0; }</style></head>"+szovegStr+"</body></html>", "text/html", "utf-8", null);
    					ImageView kep = (ImageView)hirelem.findViewById(R.id.hir_kep);
                		ImageFetcher imgf = new ImageFetcher(this, "hirek");
                		// The image is requested 40 px narrower than the screen.
                		imgf.setImage(kep, c.getString(2), mImageWidth-40);

                			// Each row's listener holds its own WebView, so a tap shows or hides
                			// only that row's body and swaps the button between its close and more
                			// icons.
                			ImageView more = (ImageView) hirelem.findViewById(R.id.hir_morebtn);
                			more.setOnClickListener(new View.OnClickListener() {
        						public void onClick(View v) {
        							ImageView iv = (ImageView)v;
        							if( szovegHtml.getVisibility()==View.GONE) {
        								szovegHtml.setVisibility(View.VISIBLE);
        								iv.setImageResource(R.drawable.gomb_bezar_fekete);
        							}
        							else
        							{
        								szovegHtml.setVisibility(View.GONE);
        								iv.setImageResource(R.drawable.gomb_tovabb_fekete);
        							}
        						}
        		            });
                    hirekholder.addView(hirelem);
                } while(c.moveToNext());
            } else {
            	// With no news rows the section is still added, holding an empty container.
            	Log.i("westend", "Nincs hír :(");
            }
            c.close();
            // The cursor is closed before its table helper so no open cursor outlives the helper.
            hir.close();

            map.put("content", hirek);
            objects.add(1,map);

            //----------------------------------------------------------------------------
            // AKCIOK
            //----------------------------------------------------------------------------
            map = new HashMap<String,Object>();
            map.put("name", "Akciók");
            Drawable a_icon = getResources().getDrawable(R.drawable.foikon_akciok_p);
            map.put("icon", a_icon);

            mLayoutInflater.inflate(R.layout.list_content_uzletkereso, null);
            
            View.OnClickListener couponsListener = new View.OnClickListener() {
				public void onClick(View v) {
			 		Intent couponsIntent = new Intent(MainActivity.this, CouponsActivity.class);
			 		startActivity(couponsIntent);
			 		
				}
            };	
            // This section has no content view; the listener stands in for expanding it and opens
            // CouponsActivity.
            map.put("ocl_override", couponsListener);
            
            
            
            objects.add(2,map);
            
            //----------------------------------------------------------------------------
            // ESEMENYEK
            //----------------------------------------------------------------------------
            map = new HashMap<String,Object>();
            map.put("name", "Események");
            Drawable p_icon = getResources().getDrawable(R.drawable.foikon_programok_p);
            map.put("icon", p_icon);
            // When the caller asked for events, this section starts out open.
            if( mEventShow ) map.put("isopen",1);
            FrameLayout programok = (FrameLayout) mLayoutInflater.inflate(R.layout.list_content_hirek, null);
            LinearLayout programokholder =  (LinearLayout)programok.findViewById(R.id.hirek_holder);

            Esemeny esemeny = new Esemeny(this);
            esemeny.open();
            c = esemeny.getAll();
            if (c.moveToFirst()) {
                do {
                	View hirelem = mLayoutInflater.inflate(R.layout.list_content_hirblokk, null);
                    TextView cim = (TextView) hirelem.findViewById(R.id.hir_cim);
            		cim.setText(Html.fromHtml(c.getString(1)));
                    TextView lead = (TextView) hirelem.findViewById(R.id.hir_lead);
                    // Column 7 becomes a first line only when non-empty, and column 5 is the start
                    // with column 6 as the end.
                    String s_kezdes = c.getString(7);
                    if (s_kezdes.equals("")) {
                    	s_kezdes = "";
                    } else
                    	s_kezdes = s_kezdes+"\n";
                    String s_kezd = c.getString(5);
                    String s_veg = c.getString(6);
                    // An end equal to the zero timestamp means there is no end, so only the start
                    // is shown; any other end is appended after " - ".
                    if (s_veg.equals("0000-00-00 00:00:00")) {
                    	s_veg = "";
                    } else
                    	s_veg = " - "+s_veg;
                    // The lead text is the optional first line, then the start and end, a blank
                    // line and the HTML lead from column 3.
                    lead.setText(Html.fromHtml(s_kezdes)+s_kezd+s_veg+"\n\n"+Html.fromHtml(c.getString(3)));
                    
                    WebView szovegHtml = (WebView) hirelem.findViewById(R.id.hir_szoveg_html);
                    String szovegStr = c.getString(4);
                    szovegHtml.getSettings().setDefaultTextEncodingName("utf-8");
                    szovegHtml.getSettings().setDefaultFontSize(12);
					szovegHtml.loadDataWithBaseURL(null, "<html><body><head><style>*{ margin:0; padding:0; }</style></head>"+szovegStr+"</body></html>", "text/html", "utf-8", null);
					ImageView kep = (ImageView)hirelem.findViewById(R.id.hir_kep);
                    ImageFetcher imgf = new ImageFetcher(this, "programok");
                    imgf.setImage(kep, c.getString(2), mImageWidth-40);

                    ImageView more = (ImageView) hirelem.findViewById(R.id.hir_morebtn);
        			more.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							ImageView iv = (ImageView)v;
							if( szovegHtml.getVisibility()==View.GONE) {
								szovegHtml.setVisibility(View.VISIBLE);
								iv.setImageResource(R.drawable.gomb_bezar_fekete);
							}
							else
							{
								szovegHtml.setVisibility(View.GONE);
								iv.setImageResource(R.drawable.gomb_tovabb_fekete);
							}
						}
		            });

                    programokholder.addView(hirelem);
                } while(c.moveToNext());
            }
            else
            {
            	Log.i("westend", "Nincs hír :(");
                // When there are no events, a plain message replaces the row list so the section
                // does not open empty.
                TextView none = new TextView(this);
                none.setText("A közeljövőben nincs új program.");
            	none.setTextColor(Color.BLACK);
            	none.setTextSize(13);
            	programokholder.addView(none);
            }
            c.close();
            esemeny.close();
            
            map.put("content", programok);

            objects.add(3,map);

            //----------------------------------------------------------------------------
            // Ikon Magazin
            //----------------------------------------------------------------------------
            map = new HashMap<String,Object>();
            map.put("name", "Ikon magazin");
            Drawable i_icon = getResources().getDrawable(R.drawable.ikonmag_ikon);
            map.put("icon", i_icon);

            View.OnClickListener ikonListener = new View.OnClickListener() {
				public void onClick(View v) {
			 		Intent ikonIntent = new Intent(MainActivity.this, IkonListActivity.class);
			 		startActivity(ikonIntent);
				}
            };	
            // Like the section at index 2, this one opens another screen instead of expanding.
            map.put("ocl_override", ikonListener);
            objects.add(4,map);
            
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        madapter = new ExpandableAdapter(this,R.layout.expandable_list_item,objects);

        mlv = (ListView) findViewById(R.id.list);
		// The header must be added before setAdapter on older Android versions, and it takes list
		// position 0, so each section sits one position after its index in objects.
		mlv.addHeaderView(mTopImage);
		
        mlv.setAdapter(madapter);

        madapter.setListView(mlv);
        
        // Position 4 is the section at index 3 in objects, the events, because the header takes
        // position 0.
        if( mEventShow ) mlv.setSelectionFromTop(4, 0);
        
    	
        // These are set after the list is built, so an exception thrown above the try block leaves
        // them unset.
        mContext = this;
        mMainTop = (LinearLayout)findViewById(R.id.main_top);
    }

    @Override
    public void onResume()
    {
    	
    	// Records this screen's tab as selected before the base class handles resume.
    	GlobalVars.selectedTab = R.id.menu_news;
    	super.onResume();
    	
        mMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        mImageWidth = mMetrics.widthPixels;
    	
        // A new timer is made on each resume because onPause cancels the old one, and a cancelled
        // Timer cannot schedule again.
        mLogoTimer = new Timer("Slider-Timer");
        mLogoTimerTask = new TimerTask() {
            public void run() {
            	// With the reload layout mTopImage is never created, so the task then does
            	// nothing.
            	if( mTopImage!=null) mTopImage.post(new Runnable() {
	    				public void run() {
	    		            topAnimator();
	    				}
	            	});
            }
        };
        // The slider advances every 5 s. The timer thread only posts to mTopImage, so topAnimator always
        // runs on the UI thread.
        mLogoTimer.schedule(mLogoTimerTask, 5000, 5000);

        Intent passed = getIntent();
        mEventShow=false;
        if (passed!=null) {
            // This indexes objects directly, so it needs the sections that ShowList built: with
            // the reload layout, or when building them failed, the list is left as it is.
            if (passed.getIntExtra("eventShow", 0) == R.id.event_show && objects.size() > 3) {
            	// Collapses the sections at indexes 0 and 2 and opens index 3, then redraws the
            	// list and scrolls to list position 4, which holds index 3.
            	mEventShow=true;
                objects.get(0).put("isopen","0");
                objects.get(2).put("isopen","0");
                objects.get(3).put("isopen","1");
                madapter.notifyDataSetChanged();
                mlv.setSelectionFromTop(4, 0);
                Log.v("EventShow", "Event Should Showing ");
            }
        }
        
        
		View anyView = findViewById(R.id.main_top);
		// Posting to a view defers the check until the view is attached, and the flag is cleared
		// first, so PopupDialog is started once per request.
		anyView.post(new Runnable() {
		    @Override
		    public void run() {
		        if( GlobalVars.ShowPopup) {
		        	GlobalVars.ShowPopup=false;
					Intent popIntent = new Intent(MainActivity.this, PopupDialog.class);
					popIntent.putExtra("popFromList", false);
					popIntent.putExtra("popNr", 0);
					startActivity(popIntent);
		        }
		    }
		});
		
		
    }

    @Override
    public void onPause()
    {	
    	super.onPause();
    	// Stops the slider so topAnimator never runs while the screen is paused; purge drops the
    	// cancelled task from the timer queue.
    	mLogoTimerTask.cancel();
    	mLogoTimer.cancel();
      	mLogoTimer.purge();
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
     	super.onNewIntent(intent);
     	// Replaces the stored intent so onResume, which follows, reads the new eventShow extra
     	// instead of the one that first launched the screen.
     	setIntent(intent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i("westend", "Menu opened!!!");
    	
        // Returning false keeps the options menu from being shown.
        return false;
    }
}
