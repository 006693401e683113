/*
 * Loads a JSON object by file name. It prefers a fresh download when the device was online at
 * construction, then the file cache, then a bundled asset of the same name. parseData downloads
 * into the "json" file cache and always reads back from that cache, falling back to assets when
 * the cached file is missing or cannot be parsed. Errors are logged or swallowed and show up only
 * as a null result.
 */
package hu.renrivik.common.task;

import android.content.Context;
import android.util.Log;

import hu.renrivik.common.utils.FileCache;
import hu.renrivik.common.utils.Filetools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

import renrivik.common.net.Connectivity;

public class SimpleDataLoader {

	private boolean isOnline = false;
	private Context mContext;

	public SimpleDataLoader(Context c) {
		mContext = c;
		// Connectivity is checked once here, and every later call on this instance reuses the
		// value.
		isOnline = Connectivity.isConnected(mContext) > 0;
	}

	public JSONObject parseDataFromFile(String url, String fname) {
		JSONObject res = null;
		try {
			FileCache fc = new FileCache(mContext, "json");
			Log.i("DataLoader", "Loading from FILE: " + fname);
			String loaded = Filetools.getStringFromFile(fc.retrieve(fname));
			res = new JSONObject(loaded);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (res == null) {
			res = parseDataFromAsset(url, fname);
		}
		return res;
	}

	private JSONObject parseDataFromAsset(String url, String filename) {
		JSONObject res = null;
		try {
			Log.i("westend-splash", "Opening from assets: " + filename);
			InputStream is;
			is = mContext.getAssets().open(filename);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 16);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				Log.i("westend-splash", "--> line: " + line);
				sb.append(line + "\n");
			}
			is.close();
			String json = sb.toString();
			res = new JSONObject(json);
		} catch (Exception e) {
			Log.e("westend-splash", "Opening from assets FAIL: ");
			e.printStackTrace();
		}
		return res;
	}

	private JSONObject loadData(String url, String fname) {
		JSONObject res = null;
		try {
			// A failed cache write is ignored and the string is still parsed, while a failed
			// download or parse leaves the result null. parseData ignores this return value and
			// reads the cache instead.
			String loaded = Connectivity.downloadUrl(url);
			FileCache cache = new FileCache(mContext, "json");
			try {
				Filetools.putStringToFile(cache.getCacheFileForStoring(fname), loaded);
			} catch (IOException e) {
			}
			Log.i("DataLoader", "Loaded : " + loaded);
			res = new JSONObject(loaded);
		} catch (Exception ex) {
		}
		return res;
	}

	public JSONObject parseData(String url, String fname) {
		JSONObject data = null;
		// the downloaded data is stored in the file cache, which is read back below
		if (isOnline) {
			loadData(url, fname);
		}
		data = parseDataFromFile(url, fname);
		return data;
	}

}
