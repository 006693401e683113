/*
 * Loads a set of JSON feeds at startup and copies their contents into local tables, then opens
 * MainActivity. load captures whether the device is connected and starts an AsyncTask; its
 * doInBackground either downloads every URL or, offline, reads each feed from the "json" file
 * cache and then from the bundled assets. Each feed becomes one JSONObject that processData splits
 * into sections, one table per section. Dated sections are rebuilt only when the feed's "date"
 * differs from a stamp kept in the "WestendPreferences" SharedPreferences. loadData writes each
 * downloaded feed to the cache, and parseDataFromFile reads it back on the offline path.
 */
package hu.renrivik.common.task;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import hu.renrivik.common.utils.FileCache;
import hu.renrivik.common.utils.Filetools;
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

public class CopyOfDataLoader {

	/**
	 * Used by processData, parseDataFromFile and loadData for tables, preferences and the file
	 * cache; it is set only through setContext, never by load.
	 */
	private Context mContext;
	/**
	 * May be null; onProgressUpdate checks for that before updating.
	 */
	private ProgressBar mProgressBar;
	
	public void setContext(Context c) {
		mContext = c;
	}
	
	/**
	 * Filled by load. processData opens its own editor on the same preferences file and does not
	 * use these.
	 */
	SharedPreferences settings = null;
	SharedPreferences.Editor prefEditor = null;
	/**
	 * Read once on the calling thread before the task starts, so one run uses either the network
	 * path or the offline path for every URL, never a mix.
	 */
	private boolean isOnline = false;
	
	/**
	 * ctx must be a SplashActivity, because onPostExecute casts it to finish it. setContext must
	 * already have been called, because processData and the file cache use mContext and not ctx.
	 */
	public void load(final Context ctx, final String[] mUrls, ProgressBar mPb) {
		mProgressBar=mPb;
		settings = ctx.getSharedPreferences("WestendPreferences", Context.MODE_PRIVATE);
        prefEditor = settings.edit();
    	ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);        
		connMgr.getActiveNetworkInfo();
		// Connectivity.isConnected returns an int; any value above zero counts as online.
		isOnline = Connectivity.isConnected(ctx) > 0;
		AsyncTask<Void, Integer, Void> mLoadData = new AsyncTask<Void, Integer, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				// Gives the worker thread a fixed name so its log lines and thread dumps can be
				// told apart.
				Thread.currentThread().setName("AsyncTask: CopyOfDataLoader");
				if (isOnline) {
					loadFromNW();
				}
				else {
					loadFromAsset();
				}
				return null;
			}//doInBackground
			
			@Override
			protected void onPostExecute(Void result) {
				Log.e("westend", "onPostExecute");
				// Runs on the UI thread after every URL has been tried, whether or not any of them
				// loaded.
				Intent mainScreenIntent = new Intent(ctx, MainActivity.class);
				ctx.startActivity(mainScreenIntent);
				((SplashActivity)ctx).finish();
			}//onPostExecute	
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				if (mProgressBar!=null) {
					// values[0] is the percentage of URLs finished, from 0 to 100.
					mProgressBar.setProgress(values[0]);
				}
			}//onProgressUpdate
			
			private void loadFromNW() {
				for (int i=0;i<mUrls.length;i++) {
					JSONObject data = loadData(mUrls[i], i);
					// A failed download skips this URL with no cache or asset fallback, but
					// progress still advances so the bar can reach 100. With 3 URLs the steps are
					// 1*100/3=33, 200/3=66 and 300/3=100.
					if (data == null) {
						publishProgress(new Integer[]{((i+1)*100/mUrls.length)});
						continue;
					}
					processData(data);
					publishProgress(new Integer[]{(((i+1))*100/mUrls.length)});
				}
			}
			
			// Tries the cached copy of each feed first and falls back to the asset with the same
			// file name.
			private void loadFromAsset() {
				for (int i=0;i<mUrls.length;i++) {
					JSONObject data = null;
					try {
						data = parseDataFromFile(mUrls[i]);
					} catch (Exception e) {
					}
					// A null result means the cache file was missing or did not parse.
					if (data == null) {
						try {
							//No data in Cache, get from Assets
							String[] urlparts = mUrls[i].split("/");
							String filename = urlparts[urlparts.length-1];
							String[] nameparts = filename.split("\\?");
							if (nameparts!=null && nameparts.length>0) {
								filename = nameparts[0];
							}
							Log.i("westend-splash", "Opening from assets: " + filename);
							InputStream is = ctx.getAssets().open(filename);
							// Decodes the asset as UTF-8 through a 16-character buffer.
							BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 16);
							StringBuilder sb = new StringBuilder();
							String line = null;
						    while ((line = reader.readLine()) != null) {
						    	Log.i("westend-splash","--> line: "+line);
						        // readLine drops line terminators, so a newline is appended to
						        // keep the text intact for the JSON parser.
						        sb.append(line + "\n");
						    }
						    is.close();
						    String json = sb.toString();
						    data = new JSONObject(json);
						    
							// processData runs inside this try, so a missing asset or bad JSON is
							// logged and the loop continues with the next URL.
							processData(data);
						} catch (Exception e01) {
							Log.e("westend-splash", "Opening from assets FAIL: ");
							e01.printStackTrace();
						}
						// Progress advances whether the asset loaded or failed.
						publishProgress(new Integer[]{((i+1)*100/mUrls.length)});
						continue;
					}
					processData(data);
					publishProgress(new Integer[]{(((i+1))*100/mUrls.length)});
				}//loop
			}
			
		};
		// Under AsyncTask's rules, load must be called on the UI thread.
		mLoadData.execute();
	}//execute task
	
	
	
	/**
	 * Handles each section in its own try/catch, so a JSONException from a missing key ends only
	 * the section it is in, and later sections still run. Any rows inserted before the exception
	 * stay, and the finally block ends that section's transaction and closes its table.
	 */
	private void processData(JSONObject data) {

		Kategoria kat = new Kategoria(mContext);
    	Uzletprofil up = new Uzletprofil(mContext);
    	Kupon kupon = new Kupon(mContext);
    	Esemeny esemeny = new Esemeny(mContext);
    	Hir hir = new Hir(mContext);
    	Kulcsszo kulcsszo = new Kulcsszo(mContext);
    	Marka marka = new Marka(mContext);
    	Bankkartya kartya = new Bankkartya(mContext);
    	Shop shop = new Shop(mContext);
    	ShopBankkartya shopb = new ShopBankkartya(mContext);
    	ShopKategoria shopk = new ShopKategoria(mContext);
    	ShopKulcsszo shopksz = new ShopKulcsszo(mContext);
    	ShopMarka shopm = new ShopMarka(mContext);
    	Info info = new Info(mContext);
    	Ikon ikon = new Ikon(mContext);
    	Banner banner = new Banner(mContext);

    	// Separate from the fields set in load; every stamp and the cover image are written
    	// through this editor.
    	SharedPreferences prefs = mContext.getSharedPreferences("WestendPreferences", Context.MODE_PRIVATE);
    	SharedPreferences.Editor prefEditor = prefs.edit();
 
    	JSONArray lapok;
    	try {
    		// A missing "brochure" key throws before truncate, so the existing ikon rows are kept.
    		lapok = data.getJSONArray("brochure");
    		if (lapok!=null) {
    			ikon.open();
    			// Clears the table before inserting so it holds only this feed's entries.
    			// Brochure, banner, info and category data are rebuilt on every call, with no date
    			// check.
    			ikon.truncate();
    			ikon.beginTransaction("ikon");
    			for (int i = 0; i < lapok.length(); i++) {
    				JSONObject item = lapok.getJSONObject(i);
    				if (item instanceof JSONObject) {
    					ikon.insert(item.getString("identifier"), 
    							item.getString("title"), 
    							item.getString("lead"), 
    							item.getString("data"),
    							item.getString("data_length"), 
    							item.getString("date"), 
    							item.getString("content"));
    				}
    				
    			}
    		}
    	} catch (JSONException e) {
    		
    	} finally {
    		ikon.endTransaction("ikon");
    		ikon.close();
    	}
    	
    	String map;
    	String mapdate;
		try {
			// Both values must be present. If "mapdate" is missing, the exception is thrown before
			// either GlobalVars field is assigned, so both keep their earlier values.
			map = data.getString("map");
			mapdate = data.getString("mapdate");
    		if (map!=null && mapdate!=null) {
    			GlobalVars.MAP = map;
    			GlobalVars.MAPDATE = mapdate;
    		}
    	} catch (JSONException e) {
    		
    	}
		
		JSONObject pics;
    	try {
    		banner.open();
    		// "forgo" is an object keyed by arbitrary names. Each entry becomes one banner row,
    		// and its "pics" value is passed to ImageFetcher with the "banner" label. Unlike most
    		// other sections, banner inserts run outside any transaction.
    		pics = data.getJSONObject("forgo");
    		if (pics!=null) {
    			JSONObject item;
    			banner.truncate();
    			for (Iterator<?> iterator = pics.keys(); iterator.hasNext();) {
    			  String key = (String) iterator.next();
    			  item = pics.getJSONObject(key);
    			  banner.insert(item.getString("pics"), item.getString("picsurl"));
    			  ImageFetcher.downloadBitmap(mContext, item.getString("pics"), "banner");
    			}
    		}
    	} catch (JSONException e) {
    	} finally {
    		banner.close();
    	}
		
    	JSONObject prom;
    	try {
    		prom = data.getJSONObject("promotion");
    		if( prom != null && prom instanceof JSONObject) {
    			// The cover is kept both in GlobalVars for the current run and in preferences
    			// under "ikon_top_img" for later launches.
    			GlobalVars.IKON_TOP_IMG = prom.getString("cover");
    			prefEditor.putString("ikon_top_img", prom.getString("cover"));
    			prefEditor.commit();
    		}
    	} catch (JSONException e) {
    		
    	}
    	
    	//info
    	JSONObject txt;
    	try {
    		info.open();
    		txt = data.getJSONObject("txt");
    		if (txt!=null) {
    			JSONObject infoJson;
    			info.truncate();
    			info.beginTransaction("info");
    			for (Iterator<?> iterator = txt.keys(); iterator.hasNext();) {
    			  String key = (String) iterator.next();
    			  infoJson = txt.getJSONObject(key);
    	    		if(infoJson instanceof JSONObject) {
    					info.insert(infoJson.getInt("id"), 
    							infoJson.getString("cim"), 
    							infoJson.getString("bevezeto"), 
    							infoJson.getString("szoveg"));
    	    		}
    			}
    		}
    	} catch (JSONException e) {
    		
    	} finally {
    		info.endTransaction("info");
    		info.close();
    	}
    	
    	JSONObject subcat;
    	JSONObject kategoriak;
    	try {
    		kat.open();
    		up.open();
    		// Categories and their subcategories (up) are rebuilt together. Both tables are
    		// truncated, but only kat's inserts are wrapped in the "kat" transaction.
    		kategoriak = data.getJSONObject("kategorialista");
    		if (kategoriak!=null) {
    			JSONObject kategoria;
    			kat.truncate();
    			kat.beginTransaction("kat");
    			up.truncate();
        		for (Iterator<?> kategoriakIterator = kategoriak.keys(); kategoriakIterator.hasNext();) {
          	    	 String k1 = (String) kategoriakIterator.next();
          	    	 kategoria = kategoriak.getJSONObject(k1);
          	    	 JSONObject subc;
          	    	 if(kategoria instanceof JSONObject) {
          	    		kat.insert(kategoria.getInt("id"), kategoria.getString("nev"), "0", "");
          	    		// A category without a "subcat" object throws here and ends the whole
          	    		// category section, with the rows inserted up to that point already in
          	    		// place.
          	    		subcat = kategoria.getJSONObject("subcat");
          	    		if(subcat instanceof JSONObject && subcat!=null) {
          	    			for (Iterator<?> upIterator = subcat.keys(); upIterator.hasNext();) {
          	    				String k2 = (String) upIterator.next();
          	    				subc = subcat.getJSONObject(k2);
          	    				if(subc instanceof JSONObject && subc !=null) {
          	    					// Each subcategory row stores its parent category id, read
          	    					// here as a string.
          	    					up.insert(subc.getInt("id"), subc.getString("nev"), kategoria.getString("id"));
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
    	
    	JSONObject kuponok;
    	String kdate;
    	try {
    		kupon.open();
    		kuponok = data.getJSONObject("kuponok");
    		if (kuponok!=null) {
    			JSONObject kk;
    			// The coupon table is rebuilt only when the feed's "date" differs from the stored
    			// "kupondate". The default "" makes the first run always rebuild; if the stored
    			// and feed values are the same, the table is left untouched.
    			String date = data.getString("date");
    			kdate = prefs.getString("kupondate", "");
    			if( !kdate.equals(date) ) {
    				kupon.truncate();
    				kupon.beginTransaction("kupon");
    				for (Iterator<?> iterator = kuponok.keys(); iterator.hasNext();) {
    					String key = (String) iterator.next();
    					kk = kuponok.getJSONObject(key);
    		    		if(kk instanceof JSONObject) {
    						kupon.insert(kk.getInt("id"), 
    								kk.getString("cim"), 
    								kk.getString("logo"), 
    								kk.getString("kep"),
    								kk.getString("kep2"),
    								kk.getString("kezdo_datum"), 
    								kk.getString("veg_datum"), 
    								kk.getString("speakingURL"));
    		    		}
    				}
    				// The stamp is written only after every coupon was inserted. A JSONException
    				// partway through skips this line, so the next run sees a different date and
    				// rebuilds the table.
    				prefEditor.putString("kupondate", date);
    				prefEditor.commit();
    			}
    		}
    	} catch (JSONException e) {
    		
    	} finally {
    		kupon.endTransaction("kupon");
    		kupon.close();
    	}
    	
    	JSONObject esemenyek;
    	try {
    		esemeny.open();
    		esemenyek = data.getJSONObject("esemenyek");
    		if (esemenyek!=null) {
    			JSONObject e;
    			String date = data.getString("date");
    			// Same date gate as the coupons, using its own "eventdate" stamp so each section
    			// tracks its state separately.
    			if( !prefs.getString("eventdate", "").equals(date) ) {
    				esemeny.truncate();
    				esemeny.beginTransaction("esemeny");
    				for (Iterator<?> iterator = esemenyek.keys(); iterator.hasNext();) {
    					String key = (String) iterator.next();
    					e = esemenyek.getJSONObject(key);
    		    		if(e instanceof JSONObject) {
    						esemeny.insert(e.getInt("id"), 
    								e.getString("cim"), 
    								e.getString("kep"), 
    								e.getString("bevezeto"),
    								e.getString("szoveg"),
    								e.getString("kezdo_datum"),
    								e.getString("veg_datum"),
    								e.getString("helyszin"),
    								e.getString("speakingURL"));
    		    		}
    				}
    				prefEditor.putString("eventdate", date);
    				prefEditor.commit();
    			}
    		}
    	} catch (JSONException e) {
    		
    	} finally {
    		esemeny.endTransaction("esemeny");
    		esemeny.close();
    	}
    	
    	JSONObject hirek;
    	try {
    		hir.open();
    		hirek = data.getJSONObject("hirek");
    		if (hirek!=null) {
    			JSONObject h;
    			String date = data.getString("date");
    			// Date gate on "newsdate"; each news item also stores an integer "kategoria".
    			if( !prefs.getString("newsdate", "").equals(date) ) {
    				hir.truncate();
    				hir.beginTransaction("hir");
    				for (Iterator<?> iterator = hirek.keys(); iterator.hasNext();) {
    					String key = (String) iterator.next();
    					h = hirek.getJSONObject(key);
    		    		if(h instanceof JSONObject) {
    						hir.insert(h.getInt("id"), 
    								h.getString("cim"), 
    								h.getString("kep"), 
    								h.getString("bevezeto"),
    								h.getString("szoveg"),
    								h.getString("datum"),
    								h.getInt("kategoria"),
    								h.getString("speakingURL"));
    		    		}
    				}
    				prefEditor.putString("newsdate", date);
    				prefEditor.commit();
    			}
    		}
    	} catch (JSONException e) {
    	} finally {
    		hir.endTransaction("hir");
    		hir.close();
    	}
    	
    	JSONObject kulcsszavak;
    	try {
    		kulcsszo.open();
    		kulcsszavak = data.getJSONObject("kulcsszo");
    		if (kulcsszavak!=null) {
    			JSONObject kw;
    			String date = data.getString("date");
    			// Date gate on "kwdate".
    			if( !prefs.getString("kwdate", "").equals(date) ) {
    				kulcsszo.truncate();
    				kulcsszo.beginTransaction("kulcsszo");
    				for (Iterator<?> iterator = kulcsszavak.keys(); iterator.hasNext();) {
    					String key = (String) iterator.next();
    					kw = kulcsszavak.getJSONObject(key);
    		    		if(kw instanceof JSONObject) {
    		    			kulcsszo.insert(kw.getInt("id"), 
    								kw.getString("nev"));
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
    	
    	JSONObject markak;
    	try {
    		marka.open();
    		markak = data.getJSONObject("marka");
    		if (markak!=null) {
    			JSONObject m;
    			String date = data.getString("date");
    			// Date gate on "mdate".
    			if( !prefs.getString("mdate", "").equals(date) ) {
    				marka.truncate();
    				marka.beginTransaction("marka");
    				for (Iterator<?> iterator = markak.keys(); iterator.hasNext();) {
    					String key = (String) iterator.next();
    					m = markak.getJSONObject(key);
    		    		if(m instanceof JSONObject) {
    		    			marka.insert(m.getInt("id"), 
    								m.getString("nev"));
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
    	
    	JSONObject kartyak;
    	try {
    		kartya.open();
    		kartyak = data.getJSONObject("bankkartya");
    		if (kartyak!=null) {
    			JSONObject c;
    			String date = data.getString("date");
    			// Date gate on "bcdate".
    			if( !prefs.getString("bcdate", "").equals(date) ) {
    				kartya.truncate();
    				kartya.beginTransaction("kartya");
    				for (Iterator<?> iterator = kartyak.keys(); iterator.hasNext();) {
    					String key = (String) iterator.next();
    					c = kartyak.getJSONObject(key);
    		    		if(c instanceof JSONObject) {
    		    			kartya.insert(c.getInt("id"), c.getString("nev"));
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
    	
    	JSONObject uzletek;
    	try {
    		shop.open();
    		// The four join tables are opened on shop's database reference so their rows are
    		// written through the same database as the shop rows.
    		shopb.open(shop.getDbref());
    		shopk.open(shop.getDbref());
    		shopksz.open(shop.getDbref());
    		shopm.open(shop.getDbref());
    		uzletek = data.getJSONObject("uzletek");
    		if (uzletek!=null) {
    			JSONObject u;
    			JSONArray sks;
    			JSONArray skats;
    			JSONArray skszs;
    			JSONArray sms;
    			String date = data.getString("date");
    			// "---" only marks an unset stamp in this log line; the comparison below uses ""
    			// as its default.
    			Log.i("westend-splash", "Checking shops " + prefs.getString("shopdate", "---") +" against " + date);
    			if( !prefs.getString("shopdate", "").equals(date) ) {
    				// The shops and all four join tables are cleared together, so no join row is
    				// left pointing at a shop from an older feed.
    				shop.truncate();
    				shopb.truncate();
    				shopk.truncate();
    				shopksz.truncate();
    				shopm.truncate();
    				shop.beginTransaction("shop");
    				for (Iterator<?> iterator = uzletek.keys(); iterator.hasNext();) {
    					String key = (String) iterator.next();
    					u = uzletek.getJSONObject(key);
    		    		if(u instanceof JSONObject) {
    	    				shop.insert(u.getInt("id"), 
    	    						u.getString("nev"),
    	    						u.getString("logo"),
    	    						u.getString("lead_kep"),
    	    						u.getInt("kategoria"),
    	    						u.getString("cim"),
    	    						u.getString("nyitvatartas"),
    	    						u.getString("speakingURL"),
    	    						u.getString("telefonszam"),
    	    						u.getString("company_name"), 
    	    						u.getString("url"), 
    	    						u.getString("desc"), 
    	    						u.getString("note"),
    	    						u.getString("szektor"));
    	    				// Each join array lists ids, and every id becomes one row paired with
    	    				// this shop's id. A missing array throws and ends the shop section
    	    				// before "shopdate" is written.
    	    				sks = u.getJSONArray("bankkartya");
    	    				for (int sksi = 0;sksi < sks.length();sksi++ ) {
    	    					shopb.insert(sks.getInt(sksi), u.getInt("id"));
    	    				}
    	    				skats = u.getJSONArray("uzletprofil");
    	    				for (int skatsi = 0;skatsi < skats.length();skatsi++) {
    	    					shopk.insert(skats.getInt(skatsi), u.getInt("id"));
    	    				}
    	    				// The shop's main "kategoria" is added to the same join table as its
    	    				// "uzletprofil" ids, so lookups through shopk find it under both.
    	    				shopk.insert(u.getInt("kategoria"), u.getInt("id"));
    	    				skszs = u.getJSONArray("kulcsszo");
    	    				for (int skszsi = 0;skszsi < skszs.length();skszsi++) {
    	    					shopksz.insert(skszs.getInt(skszsi), u.getInt("id"));
    	    				}
    	    				sms = u.getJSONArray("marka");
    	    				for (int smsi = 0;smsi < sms.length();smsi++) {
    	    					shopm.insert(sms.getInt(smsi), u.getInt("id"));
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
	}
	
	/**
	 * Returns the cached copy of a feed, or null when the file is missing, unreadable or not valid
	 * JSON; loadFromAsset treats null as a signal to fall back to the assets.
	 */
	private JSONObject parseDataFromFile(String url) {
		JSONObject res = null;
		
		String[] urlparts = url.split("/");
		String fname = urlparts[urlparts.length-1];
		String[] nameparts = fname.split("\\?");
		if (nameparts!=null && nameparts.length>0) {
			fname = nameparts[0];
		}
					
		// Same "json" cache and file-name rule as loadData, so this reads the file that loadData
		// wrote.
		FileCache fc = new FileCache(mContext, "json");
		try {
			Log.i("DataLoader", "Loading from FILE: " + fname);
			String loaded = Filetools.getStringFromFile(fc.retrieve(fname));
			res = new JSONObject(loaded);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	
	/**
	 * datatype is not used. The raw response is parsed before it is cached, so invalid JSON
	 * leaves the cached copy of an earlier run in place. Any download or parse failure returns
	 * null.
	 */
	private JSONObject loadData(String url, int datatype) {
		JSONObject res = null;
		try {
			// Any download failure goes to the outer catch and returns null without touching the
			// cache.
			String loaded = Connectivity.downloadUrl(url);
			
			String[] urlparts = url.split("/");
			String fname = urlparts[urlparts.length-1];
			String[] nameparts = fname.split("\\?");
			if (nameparts!=null && nameparts.length>0) {
				fname = nameparts[0];
			}
			
			// new JSONObject throws on invalid text before anything is written.
			res = new JSONObject(loaded);
			FileCache fc = new FileCache(mContext, "json");
			try {
				// A failed cache write is ignored, and the parsed object is still returned and
				// processed.
				Filetools.putStringToFile(fc.getCacheFileForStoring(fname), loaded);
			} catch (IOException e) {
			}
		} catch (Exception e01) {
		}
		return res;
	}

}
