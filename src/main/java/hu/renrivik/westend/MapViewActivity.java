/*
 * Shows a map page inside a WebView and drives route finding on it between a start point and a
 * target shop. The start point is picked either from a shop list dialog or by scanning a QR code.
 * Either way it ends in the target shop list, whose click runs the page's StoreWayFind function
 * with the start id and the target shop id. The page can call back through a JavaScript bridge to
 * open a shop's details. After a page load it can also highlight one shop once, using the static
 * selectedShopFlash value.
 */
package hu.renrivik.westend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarConstants;
import com.dm.zbar.android.scanner.ZBarScannerActivity;

import hu.renrivik.common.adapters.SectionedListAdapter;
import hu.renrivik.common.utils.FileCache;
import hu.renrivik.westend.model.Shop;

import net.sourceforge.zbar.Symbol;

import java.io.IOException;

@SuppressLint("NewApi")
public class MapViewActivity extends Activity {
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult, so
	 * scanner results can be told apart from other results.
	 */
	private static final int ZBAR_QR_SCANNER_REQUEST = 100;
	private static String NAV_FROM_TEXT = "Indulási hely";
	private static String NAV_TO_TEXT = "Cél";
	private static String kepcim = null;
	/**
	 * Shop id to highlight after the next page load; values above 0 trigger showstore once and are
	 * then reset to 0 in onPageFinished.
	 */
	public static int selectedShopFlash = 0;
	private static SectionedListAdapter sShopAdapter = null;
	private WebView mWebView;
	/**
	 * Start point for route finding: a shop id as text when chosen from the list, or the raw
	 * scanned text when read from a QR code.
	 */
	private String mMyLocationId = null;
	
	/**
	 * Last shop list dialog shown; while it is still null, showShopListDialog loads the shop names
	 * from the database first.
	 */
	private Dialog mShopListDialog = null;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_view);
		
		mWebView = (WebView) findViewById(R.id.webView1);
		mWebView.clearView();
		 
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setJavaScriptEnabled(true);//engedélyezem a javascriptet
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.setPadding(0, 0, 0, 0);

		mWebView.setWebViewClient(new HelloWebViewClient());
		// A scale of 0 leaves scaling to the WebView, so with overview mode and a wide viewport
		// the page is fitted to the screen width.
		mWebView.setInitialScale(0);
		mWebView.setWebChromeClient(new WebChromeClient());
		// The page reaches the inner bridge object as window.westendapp.
		mWebView.addJavascriptInterface(new JavaScriptInterface(), "westendapp");

		// This setting exists only from Jelly Bean (API 16) on, so it is set only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {            
          mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
      }
		
		Intent intent = this.getIntent();
		String path = "";
		if(intent != null && intent.getStringExtra("path") != null ) {
			path = intent.getStringExtra("path");
		}		
		
		if(path == null || path.equals("")) {
			FileCache cache = new FileCache(this, "map");
			try {
				path = cache.getCacheFileForStoring("map.htm").getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		Log.i("westend-map", "Displaying map from: "+path);


		if(intent != null){
			// A missing extra reads as 0, so the scanner starts only when the caller passed
			// exactly 1.
			int qr = intent.getIntExtra("startQr", 0);
			Log.v("QR", String.valueOf(qr));
			// Létező Intentek hordozzák az extráikat...
			intent.removeExtra("startQr");
			// launchQRScanner does not read its argument, so null is passed; the scan result comes
			// back later through onActivityResult.
			if(qr == 1)
				launchQRScanner(null);
		}
		mWebView.loadUrl("file://"+path);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menu_settings:
			Toast.makeText(this, "Kiválasztva", Toast.LENGTH_SHORT).show();
			break;
		case R.id.menu_qrscan:
			launchQRScanner(item);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * Scans only QR codes; the result is handled in onActivityResult under
	 * ZBAR_QR_SCANNER_REQUEST.
	 */
	public void launchQRScanner(MenuItem item) {
		if (isCameraAvailable()) {
			Intent intent = new Intent(this, ZBarScannerActivity.class);
			intent.putExtra(ZBarConstants.SCAN_MODES, new int[] { Symbol.QRCODE });
			startActivityForResult(intent, ZBAR_QR_SCANNER_REQUEST);
		} else {
			Toast.makeText(this, R.string.error_no_rear_camera, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Last step of navigation: maps the clicked shop name to its id and starts route finding from
	 * mMyLocationId to that shop.
	 */
	private AdapterView.OnItemClickListener mTargetShopClickListener = new AdapterView.OnItemClickListener() {
		
		@SuppressLint("DefaultLocale")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String shopName = String.valueOf(parent.getItemAtPosition(position));
			Shop shop = new Shop(MapViewActivity.this);
			shop.open();
			// The shop id is read from column 0 of the cursor returned for the clicked name.
			Cursor cur = shop.getByName(shopName);
			int shopId = cur.getInt(0);
			
			cur.close();
			shop.close();
			
			mShopListDialog.dismiss();
			
			// The location id may come from a scanned QR code, so it is escaped for the JavaScript string literal
			String locationId = mMyLocationId == null ? null
					: mMyLocationId.replace("\\", "\\\\").replace("'", "\\'");
			// Example: start "A'1" and shop id 5 give the script StoreWayFind('A\'1', 5).
			String url = String.format("javascript:(function() { StoreWayFind('%s', %d) } )();", locationId,shopId);
			mWebView.loadUrl(url);
		}
	};
	
	/**
	 * First step when the start is picked from the list: stores the chosen shop's id as the start,
	 * then opens the target list.
	 */
	private AdapterView.OnItemClickListener mStartShopClickListener = new AdapterView.OnItemClickListener() {

		@SuppressLint("DefaultLocale")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String shopName = String.valueOf(parent.getItemAtPosition(position));
			Shop shop = new Shop(MapViewActivity.this);
			shop.open();
			Cursor cur = shop.getByName(shopName);
			int shopId = cur.getInt(0);
			// Stored as text so the same field can also hold the raw text of a scanned QR code.
			mMyLocationId = String.valueOf(shopId);
			cur.close();
			shop.close();
			
			mShopListDialog.dismiss();
			showShopListDialog(mTargetShopClickListener, NAV_TO_TEXT);
		}
	};
	
	/**
	 * Builds a fresh dialog on every call, but fills the static adapter with shop names only while
	 * no dialog has been created yet.
	 */
	public void showShopListDialog(AdapterView.OnItemClickListener itemClickListener, String title) {
		if(mShopListDialog == null) {
			Shop shop = new Shop(getApplicationContext());
			shop.open();
			Cursor cur = shop.getAll();
			// If the table is empty, nothing is shown and mShopListDialog stays null, so the next
			// call queries the database again.
			if(cur.moveToFirst()) {
				// The array is sized from the row count, and the loop reads one name per row until
				// the cursor is past the last row.
				String[] shopNames = new String[cur.getCount()];
				int nameColumn = cur.getColumnIndex("nev");
				int i = 0;
				while(cur.isAfterLast() == false) {
					shopNames[i++] = cur.getString(nameColumn);
					cur.moveToNext();
				}
				cur.close();
				shop.close();
				// The adapter is static, so a later instance of this activity reuses names that an
				// earlier one loaded, as long as sShopAdapter stays set.
				sShopAdapter = new SectionedListAdapter(
						this, android.R.layout.simple_list_item_1, android.R.id.text1, shopNames);
			} else {
				cur.close();
				shop.close();
				Log.i("westend", "Nincs shop :(");
				return;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ListView shopList = new ListView(this);
		shopList.setBackgroundColor(Color.WHITE);
		shopList.setCacheColorHint(Color.WHITE);
		shopList.setOnItemClickListener(itemClickListener);
		shopList.setFastScrollEnabled(true);
		shopList.setAdapter(sShopAdapter);
	
		builder.setView(shopList);
		// Replaces the field each time, so the click listeners always dismiss the dialog that is
		// currently open.
		mShopListDialog = builder.create();
		mShopListDialog.setTitle(title);
		mShopListDialog.show();
	}
	
	/**
	 * Lets the user choose how to set the start point: the shop list goes through
	 * mStartShopClickListener, and a scan goes through onActivityResult.
	 */
	public void onSelectStartShop(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(NAV_FROM_TEXT);
		builder.setMessage("Kérjük, hogy válassza ki az indulási hely megadásának módját.");
		builder.setPositiveButton("Boltok listája", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showShopListDialog(mStartShopClickListener, NAV_FROM_TEXT);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("QR-kód beolvasása", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				launchQRScanner(null);
				dialog.dismiss();
			}
		});
		Dialog startSelector = builder.create();
		startSelector.show();
	}
	
	public void onBackClick(View view) {
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ZBAR_QR_SCANNER_REQUEST:
			// On success the scanned text becomes the start point as is, and the target shop list
			// opens next.
			if (resultCode == Activity.RESULT_OK) {
				String result = data.getStringExtra(ZBarConstants.SCAN_RESULT);
				mMyLocationId = result;
				showShopListDialog(mTargetShopClickListener, "Végcél");
			} else if (resultCode == Activity.RESULT_CANCELED && data != null) {
				String error = data.getStringExtra(ZBarConstants.ERROR_INFO);
				if (!TextUtils.isEmpty(error)) {
					Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}

	/**
	 * Checks only the FEATURE_CAMERA system feature, which covers a back-facing camera.
	 */
	private boolean isCameraAvailable() {
		PackageManager pm = getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	/**
	 * Keeps every link inside this WebView and runs the one-time shop highlight when a page
	 * finishes loading.
	 */
	private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	Log.i("westend", "Loading url: "+url);
            // Loading the URL here and returning true keeps navigation in the WebView instead of
            // handing it to another app.
            view.loadUrl(url);
            return true;
        }

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i("westend", "Finished loading "+url);
			if(selectedShopFlash > 0) {
				final String jurl = "javascript:(function() { showstore(" + selectedShopFlash
						+ "); })()";
				// Reset before the script load, so later page finishes do not highlight the same
				// shop again.
				selectedShopFlash = 0;
				mWebView.loadUrl(jurl);
			}
		}        
    }
	
	public class JavaScriptInterface {

		/** Opens the details of the given shop from the web page */
		@JavascriptInterface
		public void jumpToShop(int id) {
			Log.i("westend", "JavaScript interface call " + id);
			Intent shopsIntent = new Intent(MapViewActivity.this, ShopDetailsActivity.class);
			// The id from the page is passed on unchanged as the "shopid" extra.
			shopsIntent.putExtra("shopid", id);

			MapViewActivity.this.startActivity(shopsIntent);
		}
	}
	
}
