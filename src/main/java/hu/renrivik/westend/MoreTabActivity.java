/*
 * Shows a fixed list of menu entries and starts a different screen or external link for each one.
 * initializeData builds the entries in display order, each with a type, a drawable reference and a
 * label, and wraps them in a MoreTabListAdapter. moreSelected reads the entry's type from the
 * clicked view's tag and picks the Intent to start. onResume marks this tab as selected in
 * GlobalVars before the base class resumes.
 */
package hu.renrivik.westend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import hu.renrivik.common.adapters.MoreTabListAdapter;
import hu.renrivik.westend.model.MoreTabItem;
import hu.renrivik.westend.model.MoreTabItem.MoreTabType;

import java.util.ArrayList;
import java.util.List;

public class MoreTabActivity extends TabActivitySample  {

	Context m_Context;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        
        ListView listView = (ListView) findViewById(R.id.moreListView);
        listView.setAdapter(initializeData());
    }
    
	@Override
	public void onResume() {
		// Set before super.onResume so the base class already sees this tab as selected.
		GlobalVars.selectedTab = R.id.menu_info;
	    super.onResume();
	    m_Context = this.getApplicationContext();
	}

    /**
     * The order of the add calls is the display order; there are 21 entries, one for each case in
     * moreSelected.
     */
    private MoreTabListAdapter initializeData()
    {
    	List<MoreTabItem> moreTabItemList = new ArrayList<MoreTabItem>();
    	
    	moreTabItemList.add(new MoreTabItem(MoreTabType.Information, "@drawable/tovabb_01_info", "INFÓ"));
    	moreTabItemList.add(new MoreTabItem(MoreTabType.OpeningHours, "@drawable/tovabb_02_nyitva_tartas", "NYITVA TARTÁS"));
    	moreTabItemList.add(new MoreTabItem(MoreTabType.Access, "@drawable/tovabb_03_megkozelites", "MEGKÖZELTÉS"));
    	moreTabItemList.add(new MoreTabItem(MoreTabType.Connection, "@drawable/tovabb_04_kapcsolat", "KAPCSOLAT"));
    	moreTabItemList.add(new MoreTabItem(MoreTabType.Parking, "@drawable/tovabb_05_parkolas", "PARKOLÁS"));
    	moreTabItemList.add(new MoreTabItem(MoreTabType.FashionAndTrends, "@drawable/tovabb_06_fashion", "WESTREND"));
    	moreTabItemList.add(new MoreTabItem(MoreTabType.Favorites, "@drawable/tovabb_07_kedvencek", "KÍVÁNSÁGLISTA"));
    	moreTabItemList.add(new MoreTabItem(MoreTabType.CinemaProgram, "@drawable/tovabb_08_mozimusor", "MOZIMŰSOR"));
    	moreTabItemList.add(new MoreTabItem(MoreTabType.Feedback, "@drawable/tovabb_09_feedback", "FEEDBACK"));
    	moreTabItemList.add(new MoreTabItem(MoreTabType.Facebook, "@drawable/tovabb_10_facebook", "FACEBOOK"));
    	moreTabItemList.add(new MoreTabItem(MoreTabType.YouTube, "@drawable/tovabb_11_youtube", "YOUTUBE"));
    	moreTabItemList.add(new MoreTabItem(MoreTabType.Pinterest, "@drawable/tovabb_12_printerest", "PINTEREST"));
    	moreTabItemList.add(new MoreTabItem(MoreTabType.Child, "@drawable/tovabb_13_gyermek", "GYERMEK"));
    	moreTabItemList.add(new MoreTabItem(MoreTabType.WeeklyTip, "@drawable/tovabb_14_heti_tipp", "HETI TIPP"));
    	moreTabItemList.add(new MoreTabItem(MoreTabType.NewsLetter, "@drawable/tovabb_15_hirlevel", "HÍRLEVÉL"));
    	moreTabItemList.add(new MoreTabItem(MoreTabType.Music, "@drawable/tovabb_16_zene", "ZENE"));
    	moreTabItemList.add(new MoreTabItem(MoreTabType.QRCodeReader, "@drawable/tovabb_17_qr_kod_olvaso", "QR KÓD OLVASÓ"));
    	moreTabItemList.add(new MoreTabItem(MoreTabType.Voucher, "@drawable/tovabb_18_vasarlasi_utalvany", "VÁSÁRLÁSI UTALVÁNY"));
    	moreTabItemList.add(new MoreTabItem(MoreTabType.ProductFinder, "@drawable/tovabb_19_termekkereso", "TERMÉKKERESŐ"));
    	moreTabItemList.add(new MoreTabItem(MoreTabType.FoodAndDrink, "@drawable/tovabb_20_etel_ital", "ÉTEL-ITAL"));
    	moreTabItemList.add(new MoreTabItem(MoreTabType.Events, "@drawable/tovabb_21_esemenyek", "ESEMÉNYEK"));
    	
        MoreTabListAdapter moreTabListAdapter = 
        		new MoreTabListAdapter(this, R.layout.activity_more_listview_item, moreTabItemList);
        
        return moreTabListAdapter;
    	
    }
    
    /**
     * The clicked view's tag must hold a MoreTabType; a null tag makes the enum switch throw a
     * NullPointerException.
     */
    public void moreSelected(View item)
    {
    	MoreTabItem.MoreTabType type = (MoreTabItem.MoreTabType)item.getTag();
    	Intent browserIntentF, browserIntentY, browserIntentP;
    	switch(type) {
    	
    	case Information:
    		startActivity(new Intent(this, WebInfoActivity.class));
    		break;
    		
    	case OpeningHours:
    		startActivity(new Intent(this, WebOpeningHoursActivity.class));
    		break;
    		
    	case Access:
    		startActivity(new Intent(this, WebLocationActivity.class));
    		break;
    	
    	case Connection:
    		startActivity(new Intent(this, WebContactActivity.class));
    		break;
    	
    	case Parking:
    		startActivity(new Intent(this, WebParkActivity.class));
    		break;
    	
    	case FashionAndTrends:
    		startActivity(new Intent(this, WestrendMainActivity.class));
    		break;
    	
    	case Favorites:
    		startActivity(new Intent(this, WishlistActivity.class));
    		break;
    		
    	case CinemaProgram:
    		startActivity(new Intent(this, MovieListActivity.class));
    		break;
    		
    	case Feedback:
    		startActivity(new Intent(this, FeedbackActivity.class));
    		break;
    		
    	case Facebook:
    		// The social entries open their pages through ACTION_VIEW, so the system picks which
    		// app handles the link.
    		browserIntentF = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplecenter"));
    		startActivity(browserIntentF);
    		break;
    		
    	case YouTube:
    		browserIntentY = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/ExampleCenter"));
    		startActivity(browserIntentY);
    		break;
    		
    	case Pinterest:
    		browserIntentP = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.pinterest.com/examplecenter/"));
    		startActivity(browserIntentP);
    		break;
    		
    	case Child:
    		startActivity(new Intent(this, ChildrenActivity.class));
    		break;
    		
    	case WeeklyTip:
    		startActivity(new Intent(this, PopupListActivity.class));
    		break;
    		
    	case NewsLetter:
    		// Both newsletter flags come from the private "WestendPreferences" store.
    		SharedPreferences settings = getSharedPreferences("WestendPreferences", Context.MODE_PRIVATE);
    		// The archive opens only when the subscription flag is not "0" and the user is logged
    		// in; for example, flag "1" with userLoggedIn false still opens the subscription
    		// screen.
    		if(settings.getString("userIsSubscribedToNewsletter", "0").equals("0") || !settings.getBoolean("userLoggedIn", false))
    		{
    			startActivity(new Intent(this, NewsletterSubsActivity.class));
    		}
    		else
    		{
    			startActivity(new Intent(this, NewsletterArchActivity.class));
    		}
    		
    		
    		break;
    		
    	case Music:
    		// Launch the music app if installed, otherwise open its store page
    		PackageManager packageManager = getPackageManager();
    	    try
    	    {
    	      // getLaunchIntentForPackage returns null when the package is not installed.
    	      Intent i = packageManager.getLaunchIntentForPackage("com.noispot.android");
    	      if (i == null)
    	        throw new android.content.pm.PackageManager.NameNotFoundException();
    	      i.addCategory(Intent.CATEGORY_LAUNCHER);
    	      startActivity(i);
    	    }
    	    catch(android.content.pm.PackageManager.NameNotFoundException e)
    	    {
    	    	Intent browserIntentZ = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.noispot.android"));
    	    	startActivity(browserIntentZ);
    	    }
    		break;
    		
    	case QRCodeReader:
    		// Passes startQr = 1, the same extra key that MapViewActivity reads to start the QR
    		// scanner at once.
    		Intent QrIntent = new Intent(this, MapActivity.class);
    		QrIntent.putExtra("startQr", 1);
    		startActivity(QrIntent);
    		break;
    		
    	case Voucher:
    		startActivity(new Intent(this, WebVoucherActivity.class));
    		break;
    		
    	case ProductFinder:
    		startActivity(new Intent(this, ProductFinderActivity.class));
    		break;
    	case FoodAndDrink:
    		Intent foodAndDrinkIntent = new Intent(this, ShopFinderActivity.class);
    		// A resource id is used as the "mode" value that tells the finder screen what to show.
    		foodAndDrinkIntent.putExtra("mode", R.id.food_and_drink);
    		startActivity(foodAndDrinkIntent);
    		break;
    	case Events:
    		Intent mainScreenIntent = new Intent(this, MainActivity.class);
    		// The event_show resource id is passed in the "eventShow" extra for the main screen.
    		mainScreenIntent.putExtra("eventShow", R.id.event_show);
    		startActivity(mainScreenIntent);
    		break;
    	
    	}
    }
}
