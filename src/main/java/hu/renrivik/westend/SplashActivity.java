/*
 * Splash screen that fills the static fields of GlobalVars with mall data before the rest of the
 * app runs, and registers the device for push messages. onCreate decides whether a full refresh is
 * needed. It forces one on first run, when more than a day has passed while online, or when the
 * server answers "yes". It then calls doLoad, whose background task fetches every API command
 * either from the network or from the loader's stored copies, depending on force_refresh. When
 * that task ends, startDataLoader passes a list of URLs to DataLoader with the progress bar and
 * records the refresh time. Alongside this, onCreate checks Play Services and starts GCM
 * registration, which posts the id to the push server and stores it with the app version code.
 */
package hu.renrivik.westend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.Menu;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import hu.renrivik.common.task.DataLoader;
import hu.renrivik.common.task.SimpleDataLoader;
import hu.renrivik.common.utils.Filetools;
import hu.renrivik.westend.model.SimpleWebContent;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import renrivik.common.net.Connectivity;

public class SplashActivity extends Activity {
	private ProgressBar progressBar;
	Context context;
	GoogleCloudMessaging gcm;
	private DisplayMetrics metrics;
	/**
	 * When true, doLoad fetches from the network and startDataLoader loads the full seven-URL list
	 * and saves lastrefresh. When false, stored copies are parsed and only three URLs are loaded.
	 * onCreate and its force_refresh task set it before doLoad's task reads it.
	 */
	private boolean force_refresh = false;
	// Set when a page's content failed to load, so the refresh is not recorded and the next start tries again
	private boolean load_failed = false;

	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Commands are appended as "cmd=..." with no separator added, so this base must already end
	 * where a query parameter can follow.
	 */
	private String mBaseUrl = GlobalVars.BASEURLV2;

	String SENDER_ID = GlobalVars.GOOGLE_API_ID;

	static final String TAG = "GCM log";

	String regid;

	AtomicInteger msgId = new AtomicInteger();

	/**
	 * Static, so these values outlive the activity; mUrls is replaced by each startDataLoader call
	 * with seven or three entries.
	 */
	private static DisplayMetrics mMetrics;
	private static String imageWidth;
	public static String[] mUrls;

	/**
	 * The URL of the map data: the contents of the override file if it has any, otherwise the
	 * default built below.
	 */
	private String mapUrl;
	private static final String mOverrideFileName = "map.url";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		progressBar = (ProgressBar) findViewById(R.id.splash_progress);
		context = getApplicationContext();

		mMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		// Width for four images across, with 40 pixels taken off first; a 1080-pixel-wide screen
		// gives (1080 - 40) / 4 = 260, stored as "260".
		imageWidth = String.valueOf((mMetrics.widthPixels - 40) / 4);
		Log.v("Utils", "Max Mem in MB:" + (Runtime.getRuntime().maxMemory() / 1024 / 1024));

		// The memory class is only logged; nothing below depends on it.
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = am.getMemoryClass();
		Log.v("onCreate", "memoryClass:" + Integer.toString(memoryClass));

		// A readable file in the app's files dir may override the map data URL
		mapUrl = null;
		File filesDir = Filetools.getFilesDir(this);
		File map_url_override = new File(filesDir, mOverrideFileName);
		Log.i("westend", "map_override chk from " + map_url_override.getAbsolutePath());
		if (map_url_override.exists() && map_url_override.canRead()) {
			try {
				// A read error leaves mapUrl null, which the check below treats like an empty file
				// and replaces with the default.
				mapUrl = Filetools.getStringFromFile(map_url_override);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		if ((mapUrl == null) || (mapUrl.equals(""))) {
			mapUrl = GlobalVars.BASEURL + "appok/pics_newand210.php";
		}

		SharedPreferences settings = getSharedPreferences("WestendPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();
		long now = System.currentTimeMillis();
		// Defaults to 0 when no refresh was ever recorded, so the day check below is then always
		// true.
		long lastrefresh = settings.getLong("lastrefresh", 0);
		// A missing flag means first run. It is committed at once, so even a failed load counts as
		// the first run being done.
		if (settings.getBoolean("firstrun150214", true)) {
			// First run...
			force_refresh = true;
			prefEditor.putBoolean("firstrun150214", false);
			prefEditor.commit();
		}

		Display display = getWindowManager().getDefaultDisplay();
		metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// Counted as online only when the connectivity check returns a positive value.
		boolean isOnline = Connectivity.isConnected(this) > 0;

		// Refresh at most once a day, unless the server asks for it
		if (now > lastrefresh + DateUtils.DAY_IN_MILLIS) {
			if (isOnline) {
				force_refresh = true;
			}
			doLoad();
		} else {
			// Within a day of the last refresh the server decides. Only the exact reply "yes"
			// forces a refresh, and an IOException leaves the flag as it was. doLoad runs from
			// onPostExecute, so the flag is settled before doLoad's own task reads it.
			AsyncTask<Void, Integer, Void> mLoadData = new AsyncTask<Void, Integer, Void>() {
				protected Void doInBackground(Void... params) {
					Thread.currentThread().setName("AsyncTask: Get force_refresh.php");
					if (isOnline) {
						try {
							String res = Connectivity.downloadUrl(GlobalVars.BASEURL + "appok/force_refresh.php");
							if (res.equals("yes")) {
								force_refresh = true;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					return null;
				}

				protected void onPostExecute(Void result) {
					doLoad();
				}
			};
			mLoadData.execute();
		}

		// Uses the value read at start, so a refresh made during this launch shows only on the
		// next one. With no stored value it formats time zero.
		Date date = new Date(lastrefresh);
		DateFormat dateformat = android.text.format.DateFormat.getDateFormat(this);
		DateFormat timeformat = android.text.format.DateFormat.getTimeFormat(this);
		GlobalVars.lastRefresh = dateformat.format(date) + " " + timeformat.format(date);

		// Check device for Play Services APK. If check succeeds, proceed with
		// GCM registration.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			// The stored id is loaded, but registerInBackground is called either way and replaces
			// regid with the id it registers.
			regid = getRegistrationId(context);

			registerInBackground();
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}

	private void doLoad() {
		// Asks for a collection before the memory-heavy loading that follows.
		System.gc();

		// Captured so the anonymous task can pass the activity to each SimpleDataLoader.
		final SplashActivity activity = this;

		AsyncTask<Void, Integer, Void> mLoadData = new AsyncTask<Void, Integer, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				Thread.currentThread().setName("AsyncTask: Get datas from new api");

				// Network branch. Every fetch has its own try, so one failure never stops the
				// rest. The seven page contents set load_failed on failure, while a failed list
				// fetch silently keeps the previous GlobalVars value.
				if (force_refresh) {
					try {
						JSONObject data = new SimpleDataLoader(activity).parseData(mBaseUrl + "cmd=GetInfo", "GetInfo")
							.getJSONObject("data");
						GlobalVars.infoHtml = new SimpleWebContent(data.getString("title"), data.getString("html"));
					} catch (Exception e) {
						load_failed = true;
					}

					try {
						JSONObject data = new SimpleDataLoader(activity).parseData(mBaseUrl + "cmd=GetOpeningHours",
							"GetOpeningHours").getJSONObject("data");
						GlobalVars.openingHoursHtml = new SimpleWebContent(data.getString("title"), data
							.getString("html"));
					} catch (Exception e) {
						load_failed = true;
					}

					try {
						JSONObject data = new SimpleDataLoader(activity).parseData(mBaseUrl + "cmd=GetContact",
							"GetContact").getJSONObject("data");
						GlobalVars.contactHtml = new SimpleWebContent(data.getString("title"), data
							.getString("html"));
					} catch (Exception e) {
						load_failed = true;
					}

					try {
						JSONObject data = new SimpleDataLoader(activity).parseData(mBaseUrl + "cmd=GetLocation",
							"GetLocation").getJSONObject("data");
						GlobalVars.locationHtml = new SimpleWebContent(data.getString("title"), data
							.getString("html"));
					} catch (Exception e) {
						load_failed = true;
					}

					try {
						JSONObject data = new SimpleDataLoader(activity).parseData(mBaseUrl + "cmd=GetParking",
							"GetParking").getJSONObject("data");
						GlobalVars.parkingHtml = new SimpleWebContent(data.getString("title"), data
							.getString("html"));
					} catch (Exception e) {
						load_failed = true;
					}

					try {
						JSONObject data = new SimpleDataLoader(activity).parseData(mBaseUrl + "cmd=GetVoucher",
							"GetVoucher").getJSONObject("data");
						GlobalVars.voucherHtml = new SimpleWebContent(data.getString("title"), data
							.getString("html"));
					} catch (Exception e) {
						load_failed = true;
					}

					try {
						JSONObject data = new SimpleDataLoader(activity).parseData(mBaseUrl + "cmd=GetRules",
							"GetRules").getJSONObject("data");
						GlobalVars.rulesHtml = new SimpleWebContent(data.getString("title"), data.getString("html"));
					} catch (Exception e) {
						load_failed = true;
					}

					try {
						JSONArray GetAllNewsletter = new SimpleDataLoader(activity).parseData(
							mBaseUrl + "cmd=GetAllNewsletter", "GetAllNewsletter").getJSONArray("newsletters");
						GlobalVars.GetAllNewsletter = GetAllNewsletter;
					} catch (Exception e) {
					}

					// Reads the list from GlobalVars, so a failed fetch above uses whatever list
					// it held before. Newsletters are walked from last to first, each fetched by
					// id under the cache name "Newsletter" plus the id, and its html stored in
					// NewsletterMap.
					for (int i = GlobalVars.GetAllNewsletter.length() - 1; 0 <= i; i--) {
						try {
							JSONObject obj = GlobalVars.GetAllNewsletter.getJSONObject(i);
							String id = obj.getString("id");
							JSONObject data = new SimpleDataLoader(activity).parseData(mBaseUrl + "cmd=GetNewsletter&id=" + id, "Newsletter" + id).getJSONObject("data");
							GlobalVars.NewsletterMap.put(id, data.getString("html"));
						} catch (Exception e) {
						}
					}

					try {
						JSONArray GetChildMenu = new SimpleDataLoader(activity).parseData(
							mBaseUrl + "cmd=getChildMenu", "getChildMenu").getJSONArray("datas");
						GlobalVars.GetChildMenu = GetChildMenu;
					} catch (Exception e) {
					}


					try {
						JSONArray categories = new SimpleDataLoader(activity).parseData(
							mBaseUrl + "cmd=GetFashionAndTrends", "GetFashionAndTrends").getJSONArray("categories");
						GlobalVars.GetFashionAndTrends = categories;
					} catch (Exception e) {
					}

					// For each category, its subcategory array is stored under the integer
					// category id. Then each subcategory's items are fetched and stored under the
					// id as a string. For subcategory id 12 the URL ends
					// "cmd=GetFashionAndTrends&categoryId=12", the cache name is "GetFTCategory12"
					// and the map key is "12".
					for (int i = 0; i < GlobalVars.GetFashionAndTrends.length(); i++) {
						try {
							JSONObject category = GlobalVars.GetFashionAndTrends.getJSONObject(i);
							JSONArray subcategories = category.getJSONArray("subcategories");
							GlobalVars.subcategories.put(category.getInt("id"), subcategories);

							for (int j = 0; j < subcategories.length(); j++) {
								// a failed subcategory skips only itself
								try {
									JSONObject subcategory = subcategories.getJSONObject(j);
									Integer categoryId = subcategory.getInt("id");
									JSONArray items = new SimpleDataLoader(activity).parseData(mBaseUrl +
										"cmd=GetFashionAndTrends&categoryId=" + categoryId, "GetFTCategory"
										+ categoryId).getJSONArray("items");
									GlobalVars.GetFashionAndTrendsMap.put(String.valueOf(categoryId), items);
								} catch (Exception e) {
								}
							}

						} catch (Exception e) {
						}
					}

					try {
						JSONArray GetAllArea = new SimpleDataLoader(activity).parseData(mBaseUrl + "cmd=GetAllArea",
							"GetAllArea").getJSONArray("areas");
						GlobalVars.GetAllArea = GetAllArea;
					} catch (Exception e) {
					}

					try {
						JSONArray GetAllWay = new SimpleDataLoader(activity).parseData(mBaseUrl + "cmd=GetAllWay",
							"GetAllWay").getJSONArray("ways");
						GlobalVars.GetAllWay = GetAllWay;
					} catch (Exception e) {
					}

					try {
						JSONArray GetAllNode = new SimpleDataLoader(activity).parseData(mBaseUrl + "cmd=GetAllNode",
							"GetAllNode").getJSONArray("nodes");
						GlobalVars.GetAllNode = GetAllNode;
					} catch (Exception e) {
					}

					try {
						JSONArray pois = new SimpleDataLoader(activity).parseData(mBaseUrl + "cmd=GetAllPOI",
							"GetAllPOI").getJSONArray("pois");
						GlobalVars.GetAllPOI = pois;
					} catch (Exception e) {
					}

					try {
						JSONArray poisTypes = new SimpleDataLoader(activity).parseData(mBaseUrl + "cmd=GetAllPOIType",
							"GetAllPOIType").getJSONArray("pois");
						GlobalVars.GetAllPOIType = poisTypes;
					} catch (Exception e) {
					}
				}
				else{
					try {
						JSONObject data = new SimpleDataLoader(activity).parseDataFromFile(mBaseUrl + "cmd=GetInfo", "GetInfo")
							.getJSONObject("data");
						GlobalVars.infoHtml = new SimpleWebContent(data.getString("title"), data.getString("html"));
					} catch (Exception e) {
					}

					try {
						JSONObject data = new SimpleDataLoader(activity).parseDataFromFile(mBaseUrl + "cmd=GetOpeningHours",
							"GetOpeningHours").getJSONObject("data");
						GlobalVars.openingHoursHtml = new SimpleWebContent(data.getString("title"), data.getString("html"));
					} catch (Exception e) {
					}

					try {
						JSONObject data = new SimpleDataLoader(activity).parseDataFromFile(mBaseUrl + "cmd=GetContact",
							"GetContact").getJSONObject("data");
						GlobalVars.contactHtml = new SimpleWebContent(data.getString("title"), data.getString("html"));
					} catch (Exception e) {
					}

					try {
						JSONObject data = new SimpleDataLoader(activity).parseDataFromFile(mBaseUrl + "cmd=GetLocation",
							"GetLocation").getJSONObject("data");
						GlobalVars.locationHtml = new SimpleWebContent(data.getString("title"), data.getString("html"));
					} catch (Exception e) {
					}

					try {
						JSONObject data = new SimpleDataLoader(activity).parseDataFromFile(mBaseUrl + "cmd=GetParking",
							"GetParking").getJSONObject("data");
						GlobalVars.parkingHtml = new SimpleWebContent(data.getString("title"), data.getString("html"));
					} catch (Exception e) {
					}

					try {
						JSONObject data = new SimpleDataLoader(activity).parseDataFromFile(mBaseUrl + "cmd=GetVoucher",
							"GetVoucher").getJSONObject("data");
						GlobalVars.voucherHtml = new SimpleWebContent(data.getString("title"), data.getString("html"));
					} catch (Exception e) {
					}

					try {
						JSONObject data = new SimpleDataLoader(activity).parseDataFromFile(mBaseUrl + "cmd=GetRules",
							"GetRules").getJSONObject("data");
						GlobalVars.rulesHtml = new SimpleWebContent(data.getString("title"), data.getString("html"));
					} catch (Exception e) {
					}

					try {
						JSONArray GetAllNewsletter = new SimpleDataLoader(activity).parseDataFromFile(
							mBaseUrl + "cmd=GetAllNewsletter", "GetAllNewsletter").getJSONArray("newsletters");
						GlobalVars.GetAllNewsletter = GetAllNewsletter;
					} catch (Exception e) {
					}

					for (int i = GlobalVars.GetAllNewsletter.length() - 1; 0 <= i; i--) {
						try {
							JSONObject obj = GlobalVars.GetAllNewsletter.getJSONObject(i);
							String id = obj.getString("id");
							JSONObject data = new SimpleDataLoader(activity).parseDataFromFile(mBaseUrl + "cmd=GetNewsletter&id=" + id, "Newsletter" + id).getJSONObject("data");
							GlobalVars.NewsletterMap.put(id, data.getString("html"));
						} catch (Exception e) {
						}
					}

					try {
						JSONArray GetChildMenu = new SimpleDataLoader(activity).parseDataFromFile(
							mBaseUrl + "cmd=getChildMenu", "getChildMenu").getJSONArray("datas");
						GlobalVars.GetChildMenu = GetChildMenu;
					} catch (Exception e) {
					}


					try {
						JSONArray categories = new SimpleDataLoader(activity).parseDataFromFile(
							mBaseUrl + "cmd=GetFashionAndTrends", "GetFashionAndTrends").getJSONArray("categories");
						GlobalVars.GetFashionAndTrends = categories;
					} catch (Exception e) {
					}

					for (int i = 0; i < GlobalVars.GetFashionAndTrends.length(); i++) {
						try {
							JSONObject category = GlobalVars.GetFashionAndTrends.getJSONObject(i);
							JSONArray subcategories = category.getJSONArray("subcategories");
							GlobalVars.subcategories.put(category.getInt("id"), subcategories);

							// This loop has no inner try, so a failure on one subcategory ends the
							// remaining subcategories of that category, caught by the outer
							// handler.
							for (int j = 0; j < subcategories.length(); j++) {
								JSONObject subcategory = subcategories.getJSONObject(j);
								Integer categoryId = subcategory.getInt("id");
								JSONArray items = new SimpleDataLoader(activity).parseDataFromFile(mBaseUrl +
									"cmd=GetFashionAndTrends&categoryId=" + categoryId, "GetFTCategory"
									+ categoryId).getJSONArray("items");
								GlobalVars.GetFashionAndTrendsMap.put(String.valueOf(categoryId), items);
							}

						} catch (Exception e) {
						}
					}

					try {
						JSONArray GetAllArea = new SimpleDataLoader(activity).parseDataFromFile(mBaseUrl + "cmd=GetAllArea",
							"GetAllArea").getJSONArray("areas");
						GlobalVars.GetAllArea = GetAllArea;
					} catch (Exception e) {
					}

					try {
						JSONArray GetAllWay = new SimpleDataLoader(activity).parseDataFromFile(mBaseUrl + "cmd=GetAllWay",
							"GetAllWay").getJSONArray("ways");
						GlobalVars.GetAllWay = GetAllWay;
					} catch (Exception e) {
					}

					try {
						JSONArray GetAllNode = new SimpleDataLoader(activity).parseDataFromFile(mBaseUrl + "cmd=GetAllNode",
							"GetAllNode").getJSONArray("nodes");
						GlobalVars.GetAllNode = GetAllNode;
					} catch (Exception e) {
					}

					try {
						JSONArray pois = new SimpleDataLoader(activity).parseDataFromFile(mBaseUrl + "cmd=GetAllPOI",
							"GetAllPOI").getJSONArray("pois");
						GlobalVars.GetAllPOI = pois;
					} catch (Exception e) {
					}

					try {
						JSONArray poisTypes = new SimpleDataLoader(activity).parseDataFromFile(mBaseUrl + "cmd=GetAllPOIType",
							"GetAllPOIType").getJSONArray("pois");
						GlobalVars.GetAllPOIType = poisTypes;
					} catch (Exception e) {
					}

				}

				// Coupons, showtimes and popups are fetched from the network in both branches. The
				// width sent is the screen width minus 60, so a 720-pixel screen sends w=660.
				try {
					JSONArray coupons = new SimpleDataLoader(activity).parseData(
							mBaseUrl + "cmd=GetCoupons&w=" + (metrics.widthPixels - 60), "GetCoupons")
							.getJSONArray("coupons");
					GlobalVars.GetCoupons = coupons;
				} catch (Exception e) {
				}

				try {
					JSONObject days = new SimpleDataLoader(activity).parseData(
							mBaseUrl + "cmd=GetShowtimesInCinemaCity", "GetShowtimesInCinemaCity")
							.getJSONObject("days");
					GlobalVars.GetShowtimesInCinemaCity = days;
				} catch (Exception e) {
				}

				try {
					JSONArray data = new SimpleDataLoader(activity).parseData(mBaseUrl + "cmd=GetAllPopups",
							"GetAllPopups").getJSONArray("popups");
					GlobalVars.GetAllPopups = data;
				} catch (Exception e) {
				}

				SharedPreferences settings = getSharedPreferences("WestendPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = settings.edit();
				long lastpopup = settings.getLong("lastpopup", 0);
				long now = System.currentTimeMillis();
				// The popup is fetched at most once a week
				if (now > lastpopup + DateUtils.WEEK_IN_MILLIS) {
					try {
						String cmd = "cmd=GetPopup";
						if (settings.getBoolean("userLoggedIn", false)) {
							String getUid = settings.getString("userId", "");
							cmd += "&userId=" + getUid;
						}

						JSONArray data = new SimpleDataLoader(activity).parseData(mBaseUrl + cmd, "GetPopup")
								.getJSONArray("data");
						GlobalVars.GetPopup = data;
						GlobalVars.ShowPopup = true;

						prefEditor.putLong("lastpopup", now);
						prefEditor.commit();
					} catch (Exception e) {
					}
				}

				return null;
			}

			// Runs on the UI thread after every fetch above has ended, so startDataLoader sees the
			// final values of force_refresh and load_failed.
			protected void onPostExecute(Void result) {
				startDataLoader();
			}
		};
		mLoadData.execute();
	}

	/**
	 * Chooses the URL list from force_refresh, starts DataLoader with the progress bar, and on a
	 * forced refresh stores the new refresh time.
	 */
	private void startDataLoader() {
		SharedPreferences settings = getSharedPreferences("WestendPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();
		long now = System.currentTimeMillis();
		long lastrefresh = settings.getLong("lastrefresh", 0);

		if (force_refresh) {
			Log.i("westend-splash", "WHAM! Refreshing...");
			// The full list puts mapUrl at index 5 and the API shop list last, while the short
			// list below carries mapUrl at index 1.
			mUrls = new String[7];
			mUrls[0] = GlobalVars.BASEURL + "appok/events210.php";
			mUrls[1] = GlobalVars.BASEURL + "appok/news210.php?width=" + (metrics.widthPixels - 60);
			mUrls[2] = GlobalVars.BASEURL + "appok/shops.php";
			mUrls[3] = GlobalVars.BASEURL + "appok/kategoria.php";
			mUrls[4] = "http://catalog.example/iconCatalogAndroid.php";
			mUrls[5] = mapUrl;
			mUrls[6] = mBaseUrl + "cmd=GetShops";

			DataLoader loader = new DataLoader();
			loader.setContext(this);
			loader.load(this, mUrls, progressBar);

			// A failed content load keeps the earlier refresh time, so the next start loads again
			prefEditor.putLong("lastrefresh", load_failed ? lastrefresh : now);
			prefEditor.commit();
		} else {
			// Without a forced refresh, only the icon catalog, map data and news are loaded again
			// on every launch.
			mUrls = new String[3];
			mUrls[0] = "http://catalog.example/iconCatalogAndroid.php";
			mUrls[1] = mapUrl;
			mUrls[2] = GlobalVars.BASEURL + "appok/news210.php?width=" + (metrics.widthPixels - 60);

			DataLoader loader = new DataLoader();
			loader.setContext(this);
			loader.load(this, mUrls, progressBar);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen for any reason finishes the activity, so the splash never stays in
		// the back stack.
		finish();
	}

	/**
	 * Returns false both when a recoverable error dialog is shown and when the device is
	 * unsupported, so GCM setup is skipped for this launch either way.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
					PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("Play servicies check", "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Stores the id together with the current version code, which getRegistrationId compares
	 * against later.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Creates the GCM instance if needed, registers with SENDER_ID, posts the id to the push
	 * server, then stores it. Only IOException is caught, and the result message is not used by
	 * onPostExecute.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;

					sendRegistrationIdToBackend();

					// Persist the regID - no need to register again.
					storeRegistrationId(context, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
	}

	/**
	 * Reads versionCode of this app's own package; a NameNotFoundException is turned into an
	 * unchecked exception.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private SharedPreferences getGcmPreferences(Context context) {
		// The preferences file is named after MainActivity's simple class name, so these keys
		// share a file with any other code using that name.
		return getSharedPreferences(MainActivity.class.getSimpleName(),
			Context.MODE_PRIVATE);
	}

	/**
	 * Takes the last account whose name matches the email pattern and posts it with regid and the
	 * push key as a form. For a name of the form user@domain, the "name" field is the part before
	 * "@". With no match, name is empty and email is null. Protocol and IO errors are ignored.
	 */
	private void sendRegistrationIdToBackend() {
		Log.i(TAG, "send gcm id to server");
		String possibleEmail = null;
		Pattern emailPattern = android.util.Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(context).getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				possibleEmail = account.name;
			}
		}

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(GlobalVars.PUSH_URL);

		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("name", possibleEmail == null ? "" : possibleEmail.split("@")[0]));
			nameValuePairs.add(new BasicNameValuePair("email", possibleEmail));
			nameValuePairs.add(new BasicNameValuePair("regId", regid));
			nameValuePairs.add(new BasicNameValuePair("appId", GlobalVars.PUSH_KEY));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			httpclient.execute(httppost);

		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		}
	}

}
