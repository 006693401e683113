/*
 * Decides whether the map must be downloaded before it is shown. When online, it compares the map
 * date from GlobalVars with the one saved in preferences and checks the cached map.htm. A changed
 * date, a missing cache file, or one under 100 bytes starts a download of GlobalVars.MAP;
 * otherwise MapViewActivity is started with an empty path and this activity finishes. Offline, it
 * shows a message and opens the map view directly. The startQr request is passed on to the map
 * view.
 */
package hu.renrivik.westend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import hu.renrivik.common.utils.FileCache;

import java.io.File;
import java.io.IOException;

import renrivik.common.net.Connectivity;

public class MapActivityOld extends Activity {

	/**
	 * Set to the last entry of SplashActivity.mUrls when that array is non-empty; otherwise it
	 * keeps its earlier value.
	 */
	private static String MAP_JSON_URL;

	/**
	 * Static, so it is reset on every onCreate. It records whether displayMap should forward
	 * startQr.
	 */
	private static boolean qrCamera = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		if (SplashActivity.mUrls != null && SplashActivity.mUrls.length > 0) {
			MAP_JSON_URL = SplashActivity.mUrls[SplashActivity.mUrls.length - 1];
		}

		Intent intent = getIntent(); // gets the previously created intent

		if (null != intent && intent.getIntExtra("startQr", 0) == 1)
			qrCamera = true;
		else
			qrCamera = false;

		boolean changed = false;

		// Any result above 0 counts as connected.
		int conn = Connectivity.isConnected(this);

		String fileUrl = "";
		if (conn > 0) {
			String mapdate = GlobalVars.MAPDATE;
			// With no known map date, changed stays false, so only the cache checks can force a
			// download.
			if (mapdate != null) {
				SharedPreferences settings = getSharedPreferences(
						"WestendPreferences", MODE_PRIVATE);

				if (!settings.getString("mapdate", "").equals(mapdate)) {
					changed = true;
				}

				Log.i("westend-map",
						"Refresh check: "
								+ settings.getString("mapdate", "") + " vs. "
								+ mapdate);

			}

			// Try to load map
			FileCache fileCache = new FileCache(MapActivityOld.this, "map");
			File target = null;

			try {
				target = fileCache.getCacheFileForStoring("map.htm");
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, "Nem találom a térképfájlt!",
						Toast.LENGTH_LONG).show();
			}

			// Refresh map if needed
			if (changed || target == null || target.length() < 100) {
				Log.i("westend", "Downloading map from: " + GlobalVars.MAP);
				downloadMap(GlobalVars.MAP, mapdate);
			} else {
				// Do not refresh it!
				displayMap(fileUrl);
			}
		} else {
			Toast.makeText(this,
					"Kérjük csatlakozzon az Internetre, hogy letölthessük a térképet!",
					Toast.LENGTH_LONG).show();
			displayMap(fileUrl);
		}

	}

	void displayMap(String fileUrl) {
		Intent mapScreenIntent = new Intent(MapActivityOld.this,
				MapViewActivity.class);

		mapScreenIntent.putExtra("path", fileUrl);
		if (qrCamera) {
			mapScreenIntent.putExtra("startQr", 1);
		}
		startActivity(mapScreenIntent);
		MapActivityOld.this.finish();
	}

	/**
	 * Downloads to map.zip in the "map" cache. The map URL and date are saved to preferences as
	 * soon as the task is started, before it finishes; a failed download forgets the date again.
	 */
	private void downloadMap(String mapUrl, String mapdate) {
		FileCache fileCache = new FileCache(MapActivityOld.this, "map");
		File target = null;

		try {
			target = fileCache.getCacheFileForStoring("map.zip");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Configured as a cancelable horizontal progress bar and handed to the downloader, which
		// owns showing it.
		ProgressDialog pd = new ProgressDialog(MapActivityOld.this);
		pd.setMessage("Térképfájl letöltése");
		pd.setIndeterminate(false);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setCancelable(true);

		MapDownloader md = new MapDownloader();
		md.setTarget(target);
		md.setPd(pd);
		md.setContext(this);
		md.execute(mapUrl);

		SharedPreferences settings = this.getSharedPreferences(
				"WestendPreferences", MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putString("map", mapUrl);
		prefEditor.putString("mapdate", mapdate);
		prefEditor.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

}
