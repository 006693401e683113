/*
 * Loads the app's JSON feeds on a background task during the splash screen, fills local database
 * tables and a few global and preference values from them, then opens the next screen. load checks
 * connectivity once. When online, each URL is downloaded, parsed and cached to a file; when
 * offline, each is read from that file cache and, failing that, from a bundled asset. Each object
 * that parses is handed to processData, which rebuilds every section it recognises. Progress is
 * published per URL, and when all URLs are done onPostExecute starts MainActivity or
 * CouponsActivity and finishes the splash context.
 */
package hu.renrivik.common.task;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import hu.renrivik.common.utils.FileCache;
import hu.renrivik.common.utils.Filetools;
import hu.renrivik.westend.CouponsActivity;
import hu.renrivik.westend.GlobalVars;
import hu.renrivik.westend.MainActivity;
import hu.renrivik.westend.SplashActivity;
import hu.renrivik.westend.model.Bankkartya;
import hu.renrivik.westend.model.Banner;
import hu.renrivik.westend.model.Esemeny;
import hu.renrivik.westend.model.Hir;
import hu.renrivik.westend.model.Ikon;
import hu.renrivik.westend.model.Info;
import hu.renrivik.westend.model.Kategoria;
import hu.renrivik.westend.model.Kulcsszo;
import hu.renrivik.westend.model.Kupon;
import hu.renrivik.westend.model.Marka;
import hu.renrivik.westend.model.Shop;
import hu.renrivik.westend.model.ShopBankkartya;
import hu.renrivik.westend.model.ShopKategoria;
import hu.renrivik.westend.model.ShopKulcsszo;
import hu.renrivik.westend.model.ShopMarka;
import hu.renrivik.westend.model.Uzletprofil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import renrivik.common.net.Connectivity;

public class DataLoader {
	/**
	 * Decided once in load before the task starts, so every URL in one run takes the same path,
	 * either all from the network or all from local copies.
	 */
	private boolean isOnline = false;
	private Context mContext;
	private ProgressBar mProgressBar;
	
	SharedPreferences settings;
	SharedPreferences.Editor prefEditor;
	
	/**
	 * processData, parseDataFromFile and loadData read this field, while load only keeps its own
	 * ctx locally, so setContext must be called before load for the database helpers and file
	 * cache to get a context.
	 */
	public void setContext(Context ctx) {
		this.mContext = ctx;
	}
	
	/**
	 * URLs are processed in array order, and each section that is present in a feed is truncated
	 * and rebuilt, so a later feed with the same section replaces an earlier one. With an empty
	 * array no progress is published and the next screen opens straight away.
	 */
	public void load(Context ctx, final String[] mUrls, final ProgressBar progressBar) {
		final Context mContext = ctx;
		this.mProgressBar = progressBar; 
		
		settings = ctx.getSharedPreferences("WestendPreferences", Context.MODE_PRIVATE);
		prefEditor = settings.edit();
		
		ConnectivityManager connMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        connMgr.getActiveNetworkInfo();
        // Any positive result from Connectivity.isConnected counts as online; zero or less sends
        // the task down the offline path.
        isOnline = Connectivity.isConnected(ctx) > 0;
		
		AsyncTask<Void, Integer, Void> mLoadData = new AsyncTask<Void, Integer, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				// Names the worker thread so its log lines and stack traces can be told apart from
				// other tasks.
				Thread.currentThread().setName("AsyncTask: DataLoader");
				if (isOnline) {
					loadFromNW();
				} else {
					loadFromAsset();
				}

				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				Log.e("westend", "onPostExecute");
				Intent mainScreenIntent;
				// With no coupons loaded, whether the value is null or empty, the user lands on
				// MainActivity; otherwise the coupon screen opens first.
				if (GlobalVars.GetCoupons == null || GlobalVars.GetCoupons.length() == 0) {
					mainScreenIntent = new Intent(mContext, MainActivity.class);
				} else {
					mainScreenIntent = new Intent(mContext, CouponsActivity.class);
				}
				// The cast on the next line requires the context passed to load to be a
				// SplashActivity; any other context would fail with a ClassCastException after the
				// new activity has already been started.
				mContext.startActivity(mainScreenIntent);
				((SplashActivity) mContext).finish();
			}
			@Override
			protected void onProgressUpdate(Integer... values) {
				// load accepts a null progress bar, so updates are simply dropped in that case.
				if (mProgressBar != null) { 
					mProgressBar.setProgress(values[0]);
				}
			}
			
			// A URL whose download or parse fails still advances the bar, so the bar reaches 100
			// even if feeds are missing. Integer division gives, for 3 URLs, the steps 33, 66 and
			// 100.
			private void loadFromNW() {
				for (int i=0;i<mUrls.length;i++) {
					
					JSONObject data = loadData(mUrls[i], i);
					if (data == null) {
						publishProgress((i + 1) * 100/mUrls.length);
						continue;
					}
					
					processData(data);
					
					publishProgress((i + 1) * 100/mUrls.length);
				}
			}
			
			// Tries the JSON file cached by an earlier online run first, then an asset bundled
			// with the app whose name matches the URL's file name.
			private void loadFromAsset() {
				for (int i=0;i<mUrls.length;i++) {
					
					JSONObject data = null;
					try {
						data = parseDataFromFile(mUrls[i]);
					} catch (Exception e) {
					}
					
					if (data == null) {
						try {
	
							// The asset name is the last path segment with any query cut off, so a
							// URL ending in /feed.json?v=2 opens feed.json. Unlike
							// parseDataFromFile, the cmd query parameter is not consulted here.
							String[] urlparts = mUrls[i].split("/");
							String filename = urlparts[ urlparts.length - 1 ];
							String[] nameparts = filename.split("\\?");
							if (nameparts != null && nameparts.length > 0) {
								filename = nameparts[0];
							}
							Log.i("westend-splash", "Opening from assets: " + filename);
							InputStream is = mContext.getAssets().open(filename);
							BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 16);
							StringBuilder sb = new StringBuilder();
							String line = null;
							while ((line = reader.readLine()) != null) {
								Log.i("westend-splash", "--> line: " + line);
								sb.append(line + "\n");
							}
							is.close();
							String json = sb.toString();
							
							data = new JSONObject(json);
							// Any failure while opening, reading or parsing the asset is caught
							// below, so one missing asset skips only that URL.
							processData(data);
	
							
						} catch (Exception e) {
							Log.e("westend-splash", "Opening from assets FAIL: ");
							e.printStackTrace();
						}
						// Progress advances whether or not the asset could be loaded.
						publishProgress((i + 1) * 100/mUrls.length);
						continue;
					}

					processData(data);
					
					publishProgress((i + 1) * 100/mUrls.length);
				}
			}
			
		};
		
		mLoadData.execute();
		
	}
	
	
	/**
	 * Each section of the feed sits in its own try block. A missing key makes getJSONArray or
	 * getJSONObject throw JSONException, which ends that section only, and the finally block
	 * closes its helper. The null checks after those getters never fire, since org.json throws
	 * rather than returning null.
	 */
	private void processData(JSONObject data) {
    	Kategoria kat 				= new Kategoria(mContext);
    	Uzletprofil up 				= new Uzletprofil(mContext);
    	Kupon kupon					= new Kupon(mContext);
    	Esemeny esemeny				= new Esemeny(mContext);
    	Hir hir						= new Hir(mContext);
    	Kulcsszo kulcsszo			= new Kulcsszo(mContext);
    	Marka marka					= new Marka(mContext);
    	Bankkartya kartya			= new Bankkartya(mContext);
    	Shop shop					= new Shop(mContext);
    	ShopBankkartya shopb		= new ShopBankkartya(mContext);
    	ShopKategoria shopk			= new ShopKategoria(mContext);
    	ShopKulcsszo shopksz		= new ShopKulcsszo(mContext);
    	ShopMarka shopm				= new ShopMarka(mContext);
    	Info info					= new Info(mContext);
    	Ikon ikon					= new Ikon(mContext);
    	Banner banner				= new Banner(mContext);
    	
    	
    	// A separate editor from the field set in load; all date keys and the cover image below
    	// are committed through this one.
    	SharedPreferences prefs = mContext.getSharedPreferences("WestendPreferences", Context.MODE_PRIVATE);
    	SharedPreferences.Editor prefEditor = prefs.edit();
    	
    	// IKON -------
		try {
			// The brochure table is emptied and refilled whenever the key is present, with no date
			// check.
			JSONArray lapok = data.getJSONArray("brochure");
			if (lapok != null) {

				ikon.open();
				ikon.truncate();
				ikon.beginTransaction("ikon");
				
		    	for (int i =0;i < lapok.length();i++) {
		    		JSONObject item =  lapok.getJSONObject(i);
		    		if (item instanceof JSONObject) {
		    			ikon.insert(	item.getString("identifier"),
		    							item.getString("title"),
		    							item.getString("lead"),
		    							item.getString("data"),
		    							item.getString("data_length"),
		    							item.getString("date"),
		    							item.getString("content")
		    			);
		    		}
		    	}
			}
			
		} catch (JSONException e) {
    		//do nothing
		} finally {
			ikon.endTransaction("ikon");
			ikon.close();
		}
		
		
		// map images
		try {
			// Both keys must be present: if either is missing, getString throws and both globals
			// keep their previous values.
			String map = data.getString("map");
			String mapdate = data.getString("mapdate");
			if (map != null && mapdate != null) {
				GlobalVars.MAP 		= map;
				GlobalVars.MAPDATE 	= mapdate;
			}
		} catch (JSONException e) {
			// do nothing
		}
    	
		// Banners -> ImageStorage
		try {
			banner.open();
			// The old banners are removed only after "forgo" is found, so a feed without it leaves
			// them in place. Each entry is stored with its link, and its picture is fetched
			// through ImageFetcher under the "banner" name.
			JSONObject pics = data.getJSONObject("forgo");
			if (pics != null) {
				banner.truncate();
				Iterator<?> keys = pics.keys();
				while(keys.hasNext() ) {
				    String key = (String)keys.next();
					JSONObject item = pics.getJSONObject(key);
					banner.insert(	item.getString("pics"),
									item.getString("picsurl")
		    		);
					ImageFetcher.downloadBitmap(mContext, item.getString("pics"), "banner");
				}
			}
		} catch (JSONException e) {
		} finally {
			banner.close();
		}


		// ikon-top-image
		try {
			JSONObject prom = data.getJSONObject("promotion");
			if (prom != null && prom instanceof JSONObject) {
				GlobalVars.IKON_TOP_IMG = prom.getString("cover");
				// Stored in preferences as well as the global, so the cover value is still
				// available on a later start without this feed.
				prefEditor.putString("ikon_top_img", prom.getString("cover"));
				prefEditor.commit();
			}
		} catch (JSONException e) {
			// do nothing
		}
    	
		
		// INFO ------------
		try {
			info.open();
			// Rows are inserted in the order JSONObject.keys returns them, which org.json does not
			// tie to the order in the source text.
			JSONObject txt = data.getJSONObject("txt");
			if (txt != null) {
				
				info.truncate();
				info.beginTransaction("info");
				Iterator<?> keys = txt.keys();
				while(keys.hasNext() ) {
				    String key = (String)keys.next();
					JSONObject item = txt.getJSONObject(key);
					if (item instanceof JSONObject) {
						info.insert(	item.getInt("id"),
										item.getString("cim"),
										item.getString("bevezeto"),
										item.getString("szoveg")
						);
					}
				}
				
			}
		} catch (JSONException e) {
		} finally {
			info.endTransaction("info");
			info.close();
		}
		
		// KATEGORIAK ------
    	try {
			kat.open();
			up.open();
			// Top-level categories go to kat with fixed "0" and "" for the last two fields, and
			// their subcategories go to up with the parent's id as a string. A category without
			// "subcat" makes getJSONObject throw, which ends the whole category section at that
			// point.
			JSONObject kategoriak = data.getJSONObject("kategorialista");
			if (kategoriak != null) {
				
				kat.truncate();
				kat.beginTransaction("kat");
				
				up.truncate();
				Iterator<?> keys = kategoriak.keys();
				while(keys.hasNext() ) {
				    String key = (String)keys.next();
					JSONObject item = kategoriak.getJSONObject(key);
					if (item instanceof JSONObject) {
						kat.insert(item.getInt("id"), 
								item.getString("nev"),
								"0",
								""
	    		    	);
						JSONObject subcat = item.getJSONObject("subcat");
						if (subcat instanceof JSONObject && subcat != null) {
				    		Iterator<?> sk = subcat.keys();
				    		while(sk.hasNext() ) {
				    		    String skey = (String)sk.next();
				    			JSONObject subc = subcat.getJSONObject(skey);
				    			if (subc instanceof JSONObject && subc != null) {
		    		    			up.insert(subc.getInt("id"),
		    		    						subc.getString("nev"),
		    		    						item.getString("id")
		    		    			);
		    		    		}
					    	}
				    	}
					}
				}
				
			}
		} catch (JSONException e) {
		} finally {
			kat.endTransaction("kat");
			kat.close();
			up.close();
		}
    	
		

    	// esemenyek -----
		try {
			esemeny.open();
			String date;
			JSONObject esemenyek = data.getJSONObject("esemenyek");
			if (esemenyek != null) {
				// From here on, each section is rebuilt only when the feed's top-level "date"
				// differs from the value stored under the section's own preference key (eventdate,
				// newsdate, kwdate, mdate, bcdate, shopdate).
				date = data.getString("date");
				if (!prefs.getString("eventdate", "").equals(date)) {

					esemeny.truncate();
					esemeny.beginTransaction("esemeny");
					Iterator<?> keys = esemenyek.keys();
					while(keys.hasNext() ) {
					    String key = (String)keys.next();
						JSONObject item = esemenyek.getJSONObject(key);
						if (item instanceof JSONObject) {
							esemeny.insert(item.getInt("id"), 
											item.getString("cim"),
											item.getString("kep"),
											item.getString("bevezeto"),
											item.getString("szoveg"),
											item.getString("kezdo_datum"),
											item.getString("veg_datum"),
											item.getString("helyszin"),
											item.getString("speakingURL")
							);
						}
					}
					
					// The date is committed only after every insert has succeeded, so a section
					// that threw part way keeps its old stored date and is rebuilt on the next
					// run.
					prefEditor.putString("eventdate", date);
					prefEditor.commit();
				}
			}
			
		} catch (JSONException e) {
		} finally {
			esemeny.endTransaction("esemeny");
			esemeny.close();
		}

    	// hirek ----
		try {
			hir.open();
			String date;
			JSONObject hirek = data.getJSONObject("hirek");
			if (hirek != null) {
				date = data.getString("date");
				if (!prefs.getString("newsdate", "").equals(date)) {

					hir.truncate();
					hir.beginTransaction("hir");
					Iterator<?> keys = hirek.keys();
					while(keys.hasNext() ) {
					    String key = (String)keys.next();
						JSONObject item = hirek.getJSONObject(key);
						if (item instanceof JSONObject) {
							hir.insert(item.getInt("id"), 
											item.getString("cim"),
											item.getString("kep"),
											item.getString("bevezeto"),
											item.getString("szoveg"),
											item.getString("datum"),
											item.getInt("kategoria"),
											item.getString("speakingURL")
							);
						}
					}
					
					// Same rule as for events: the news date is saved only after the whole loop
					// has completed.
					prefEditor.putString("newsdate", date);
					prefEditor.commit();
					
				}
			}
			
		} catch (JSONException e) {
		} finally {
			hir.endTransaction("hir");
			hir.close();
		}
    	
    	
    	// kulcsszavak --------
		try {
			kulcsszo.open();
			JSONObject kulcsszavak = data.getJSONObject("kulcsszo");
			if (kulcsszavak != null) {
				String date = data.getString("date");
				if (!prefs.getString("kwdate", "").equals(date)) {

					kulcsszo.truncate();
					kulcsszo.beginTransaction("kulcsszo");
		    		Iterator<?> keys = kulcsszavak.keys();
		    		while(keys.hasNext() ) {
		    		    String key = (String)keys.next();
		    			JSONObject item = kulcsszavak.getJSONObject(key);
		    			if (item instanceof JSONObject) {
		    				kulcsszo.insert(item.getInt("id"),
		    								item.getString("nev")
		    					);
		    			}
			    	}
					
					prefEditor.putString("kwdate", date);
					prefEditor.commit();
					
				}
			}
		} catch (JSONException e) {
		} finally {
			kulcsszo.endTransaction("kulcsszo");
			kulcsszo.close();
		}
    	
    	
    	// marka -----
		try {
			marka.open();
			JSONObject markak = data.getJSONObject("marka");
			if (markak != null) {
				String date = data.getString("date");
				if (!prefs.getString("mdate", "").equals(date)) {

					marka.truncate();
					marka.beginTransaction("marka");
		    		Iterator<?> keys = markak.keys();
		    		while(keys.hasNext() ) {
		    		    String key = (String)keys.next();
		    			JSONObject item = markak.getJSONObject(key);
		    			if (item instanceof JSONObject) {
		    				marka.insert(item.getInt("id"),
		    					 item.getString("nev")
		    					);
		    			}
			    	}
					
					prefEditor.putString("mdate", date);
					prefEditor.commit();
				}
			}
		} catch (JSONException e) {
		} finally {
			marka.endTransaction("marka");
			marka.close();
		}
		

    	// bankkartya
		try {
			kartya.open();
			JSONObject bankkartyak = data.getJSONObject("bankkartya");
			if (bankkartyak != null) {
				String date = data.getString("date");
				if (!prefs.getString("bcdate", "").equals(date)) {

					kartya.truncate();
					kartya.beginTransaction("kartya");
		    		Iterator<?> keys = bankkartyak.keys();
		    		while(keys.hasNext() ) {
		    		    String key = (String)keys.next();
		    			JSONObject item = bankkartyak.getJSONObject(key);
		    			if (item instanceof JSONObject) {
		    				kartya.insert(item.getInt("id"),
		    					 item.getString("nev")
		    					);
		    			}
			    	}
					
					prefEditor.putString("bcdate", date);
					prefEditor.commit();
				}
			}
		} catch (JSONException e) {
		} finally {
			kartya.endTransaction("kartya");
			kartya.close();
		}
		
		
    	// UZLETEK ---------
		try {
			shop.open();
	    	// The four link tables are opened on the same database handle as shop, so their
	    	// inserts and truncates run on that one handle alongside the "shop" transaction.
	    	shopb.open(shop.getDbref());
	    	shopk.open(shop.getDbref());
	    	shopksz.open(shop.getDbref());
	    	shopm.open(shop.getDbref());
	    	
			JSONObject uzletek = data.getJSONObject("uzletek");
			if (uzletek != null) {
				String date = data.getString("date");
				Log.i("westend-splash", "Checking shops " + prefs.getString("shopdate", "---") + " against " + date);
				
				// All five tables are cleared together, so the links never point at shops from an
				// older feed.
				if (!prefs.getString("shopdate", "").equals(date)) {

					shop.truncate();
					shopb.truncate();
					shopk.truncate();
					shopksz.truncate();
					shopm.truncate();
					
					shop.beginTransaction("shop");
					Iterator<?> keys = uzletek.keys();
					while(keys.hasNext() ) {
						String key = (String) keys.next();
						JSONObject item = uzletek.getJSONObject(key);
						if (item instanceof JSONObject) {
							shop.insert(item.getInt("id"), 
									item.getString("nev"), 
									item.getString("logo"), 
									item.getString("lead_kep"), 
									item.getInt("kategoria"), 
									item.getString("cim"), 
									item.getString("nyitvatartas"), 
									item.getString("speakingURL"),
									item.getString("telefonszam"),
									item.getString("company_name"),
									item.getString("url"),
									item.getString("desc"),
									item.getString("note"),
									item.getString("szektor")
							);
							
							// Each shop's id is paired with every id in its arrays. For shop 7
							// with kategoria 3 and uzletprofil [12, 15], shopk gets (12, 7), (15,
							// 7) and then (3, 7) from the line after the loop. A shop lacking any
							// of these arrays throws and ends the shop section there.
							JSONArray sks = item.getJSONArray("bankkartya");
							for (int sksi = 0;sksi < sks.length();sksi++) {
								shopb.insert(sks.getInt(sksi), item.getInt("id"));
							}
							
							JSONArray skats = item.getJSONArray("uzletprofil");
							for (int skatsi = 0;skatsi < skats.length();skatsi++) {
								shopk.insert( skats.getInt(skatsi), item.getInt("id"));
							}
							
							shopk.insert( item.getInt("kategoria"), item.getInt("id"));
								
							JSONArray skszs = item.getJSONArray("kulcsszo");
							for (int skszsi = 0;skszsi < skszs.length();skszsi++) {
								shopksz.insert( skszs.getInt(skszsi), item.getInt("id"));
							}
								
							JSONArray sms = item.getJSONArray("marka");
							for (int smsi = 0;smsi < sms.length();smsi++) {
								shopm.insert( sms.getInt(smsi), item.getInt("id"));
							}
						}
					}
					
					prefEditor.putString("shopdate", date);
					prefEditor.commit();
					
				}
	    	}
		} catch (JSONException e) {
		} finally {
			shop.endTransaction("shop");
			shop.close();			
		}
    	
		
		
		// shop updates
		try {
			// Runs whenever "shops" is present, with no date check. The shop–keyword links are
			// emptied and rebuilt from each entry's "keywords" list, so they replace whatever the
			// "uzletek" section wrote.
			if (data.has("shops")) {
				JSONArray boltok = data.getJSONArray("shops");
				if (boltok != null) {
	    
					shopksz.open();
					// Here the roles are reversed: shopksz opens the database and shop reuses its
					// handle for the flag updates.
					shop.open(shopksz.getDbref());
					shopksz.truncate();
					shopksz.beginTransaction("kulcsszo");
					for (int bi = 0;bi < boltok.length();bi++) {
						JSONObject bolt = boltok.getJSONObject(bi);
						
						int shopid = bolt.getInt("id");
						if (bolt.has("isCoupon")) {
							int isCoupon = bolt.getInt("isCoupon");
							// Only a value of 1 is written, so a 0 in the feed does not clear a
							// flag set earlier.
							if (isCoupon == 1) {
								shop.updateCoupon(shopid, isCoupon);
							}
						}
						if (bolt.has("isCreditCard")) {
							int isCreditCard = bolt.getInt("isCreditCard");
							if (isCreditCard == 1) {
								shop.updateCard(shopid, isCreditCard);
							}
						}
						
						if (bolt.has("keywords")) {
							JSONArray keywords = bolt.getJSONArray("keywords");
							if (keywords != null) {
								for (int ki = 0;ki < keywords.length();ki++) {
									JSONObject thisItem = keywords.getJSONObject(ki);
									shopksz.insert(thisItem.getInt("id"), shopid);
								}
							}
						}
						
					}
					Log.v("SQL", "problem?");
				}
			}
		} catch (JSONException e) {
			// do nothing
		} finally {
			shopksz.endTransaction("kulcsszo");
			shopksz.close();
		}
	}
	

	// ===============================================================================================
	private JSONObject parseDataFromFile(String url) {
		JSONObject res = null;
		
		Uri myUri = Uri.parse(url);
		String newApiFile = myUri.getQueryParameter("cmd");
		
		
		String fname;
		if (newApiFile == null) {

			String[] urlparts = url.split("/");
			fname = urlparts[ urlparts.length - 1 ];
			String[] nameparts = fname.split("\\?");
			if (nameparts != null && nameparts.length > 0) {
				fname = nameparts[0];
			}
		} else {
			fname = newApiFile;	
		}
		
		FileCache fc = new FileCache(mContext, "json");
		try {
			
			Log.i("DataLoader", "Loading from FILE: " + fname);
			// Any failure, such as a missing file or text that is not valid JSON, is caught below
			// and the method returns null, which makes loadFromAsset fall back to the bundled
			// asset.
			String loaded = Filetools.getStringFromFile(fc.retrieve(fname));
			res = new JSONObject(loaded);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		return res;
	}


	/**
	 * Returns null when the download or parse fails. The dataType argument is not read. The file
	 * name rule must stay in step with parseDataFromFile, since that method reads back what this
	 * one stores.
	 */
	private JSONObject loadData(String url, int dataType) {
		JSONObject res = null;
		
		Uri myUri = Uri.parse(url);
		String newApiFile = myUri.getQueryParameter("cmd");

		try {
			String loaded = Connectivity.downloadUrl(url);
			String fname;
			if (newApiFile == null) {

				String[] urlparts = url.split("/");
				fname = urlparts[ urlparts.length - 1 ];
				String[] nameparts = fname.split("\\?");
				if (nameparts != null && nameparts.length > 0) {
					fname = nameparts[0];
				}
			} else {
				fname = newApiFile;
			}
			
			// The text is parsed before it is cached, so a body that is not valid JSON leaves
			// the cached copy of an earlier run in place.
			res = new JSONObject(loaded);
			FileCache cache = new FileCache(mContext, "json");
			try {
				// A failed cache write is ignored; the parsed object is still returned and
				// processed, and only later offline runs miss this copy.
				Filetools.putStringToFile(cache.getCacheFileForStoring(fname), loaded);
			} catch (IOException e) {
			}
		} catch (Exception e) {
		}
		
		return res;
	}

}
