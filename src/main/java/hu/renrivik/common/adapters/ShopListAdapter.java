/*
 * Binds shop ids to expandable list rows and supplies alphabetical section jumps for fast
 * scrolling. For each row it loads the shop's fields from the Shop model by id and fills a
 * list_content_shop view inside the row's content container. The ids live in mData, which
 * setObjects replaces. Section data lives in static fields that setAlphaIndices fills, and that
 * getSections and getPositionForSection expect to have been filled first.
 */
package hu.renrivik.common.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import hu.renrivik.common.task.ImageFetcher;
import hu.renrivik.westend.MapActivity;
import hu.renrivik.westend.R;
import hu.renrivik.westend.ShopAbcListFragment;
import hu.renrivik.westend.model.Shop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ShopListAdapter extends ArrayAdapter<Integer> implements SectionIndexer {
	/**
	 * Own copy of the shop ids. getCount and getView read only this list, not the list handed to
	 * the ArrayAdapter superclass.
	 */
	public ArrayList<Integer> mData = new ArrayList<Integer>();
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * Static, so a call to setAlphaIndices on any instance changes the sections seen by every
	 * instance.
	 */
	private static HashMap<String, Integer> sAlphaIndices = null;
	private static String[] sSections;
	
	public ShopListAdapter(Context context, int textViewResourceId, ArrayList<Integer> objects) {
		super(context, textViewResourceId, objects);
		this.mData.addAll(objects);
		mContext = context;
		mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public int getCount() {
		return this.mData.size();
	}
	/**
	 * Swaps in a fresh copy of the ids, so later edits to the caller's list do not reach the
	 * adapter, then asks the list to redraw.
	 */
	public void setObjects(ArrayList<Integer> objects){
		this.mData = new ArrayList<Integer>();
		this.mData.addAll(objects);
        this.notifyDataSetChanged();
	}

	/**
	 * A recycled row keeps its outer layout, but its content container is emptied and refilled, so
	 * a previous shop's view never stays behind. Two cursors are opened per call and both are
	 * closed before returning.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final int shopid = this.mData.get(position);
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.expandable_list_item, null);
		}
		if (position < this.getCount()) {
			LinearLayout opener = (LinearLayout)convertView.findViewById(R.id.opener);
			opener.setVisibility(View.GONE);
			Shop s = new Shop(this.mContext);
			s.open();
			Cursor c = s.get(shopid);
			c.moveToFirst();

			ViewGroup ctnr = (ViewGroup)convertView.findViewById(R.id.content);
			ctnr.removeAllViews();
			View content = mLayoutInflater.inflate(R.layout.list_content_shop, ctnr, false);

			// kategória ikon, szöveg, térkép gomb
			Cursor ck = s.getKatInfo(shopid);
			int kategoriaid = 0;
			int subkategoriaid = 0;
			String kategorianev = "";
			String subkategorianev = "";
			// With no category row the ids stay 0 and the names stay empty, so the lookups below
			// ask for ikon_kat_0_feher and ikon_alkat_0_feher.
			if (ck.moveToFirst()) {
				subkategoriaid = ck.getInt(1);
				subkategorianev = ck.getString(2);
				kategoriaid = ck.getInt(3);
				kategorianev = ck.getString(4);
			}

			ImageView kat_ikon = (ImageView)content.findViewById(R.id.kategoria_ikon);
			// The drawable is found by name at run time; for kategoriaid 3 the name is
			// ikon_kat_3_feher.
			int ikon = mContext.getResources().getIdentifier("ikon_kat_"+kategoriaid+"_feher", "drawable", mContext.getPackageName());
			kat_ikon.setImageResource(ikon);
			TextView kat_label = (TextView)content.findViewById(R.id.shop_cat);
			kat_label.setText(kategorianev);

			ImageView skat_ikon = (ImageView)content.findViewById(R.id.alkategoria_ikon);
			int sikon = mContext.getResources().getIdentifier("ikon_alkat_"+subkategoriaid+"_feher", "drawable", mContext.getPackageName());
			skat_ikon.setImageResource(sikon);
			TextView skat_label = (TextView)content.findViewById(R.id.shop_alcat);
			skat_label.setText(subkategorianev);

			ImageButton mapbtn = (ImageButton)content.findViewById(R.id.terkepgomb);
			if (mapbtn != null) {
				mapbtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {					
						// The shop id reaches MapActivity through its static field, set before the
						// activity is started, not through an Intent extra.
						MapActivity.selectedShopFlash = shopid;
			            Intent mapScreenIntent = new Intent(mContext, MapActivity.class);
		                
			            mContext.startActivity(mapScreenIntent);
					}
				});
			}
			// Logos and lead images are fetched unless the list is flinging, so rows bound during
			// a fling show text without images.
			if (ShopAbcListFragment.scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				ImageView logo = (ImageView)content.findViewById(R.id.shop_ikon);
				// Column 2 is skipped when it is null, the literal text null, or empty.
				if (logo != null && c.getString(2) != null && !c.getString(2).equals("null") && !c.getString(2).equals("")) {
					ImageFetcher imgf = new ImageFetcher(mContext, "shopfragment");				
					imgf.setImage(logo, c.getString(2), 0);
				}
				
				ImageView lead = (ImageView)content.findViewById(R.id.shop_leadkep);
				// Column 3 is skipped only when it is null or the literal text null.
				if (lead != null && c.getString(3) != null && !c.getString(3).equals("null")) {
					ImageFetcher leadImgf = new ImageFetcher(mContext, "shopfragment");	
					leadImgf.setImage(lead, c.getString(3), 0);
				}
			}			
			
			// <Shop Cím>
			TextView cim = (TextView)content.findViewById(R.id.shop_cim);
			// Column 1 is parsed as HTML, so markup in it is rendered rather than shown.
			cim.setText(Html.fromHtml(c.getString(1)));
            // </Shop Cím>

            // <Shop Leírás html>
            WebView szovegHtml = (WebView)content.findViewById(R.id.shop_desc_html);
            // Column 10 is inserted as is into a small page whose style rule sets every element's
            // margin and padding to 0.
            String szovegStr = c.getString(10);
            szovegHtml.getSettings().setDefaultTextEncodingName("utf-8");
            szovegHtml.getSettings().setDefaultFontSize(14);
            // Every API level uses loadDataWithBaseURL, as loadData would read a % or # in the
            // page as part of a data URL.
            szovegHtml.loadDataWithBaseURL(null, "<html><body><head><style>*{ margin:0; padding:0; }</style></head>" + szovegStr + "</body></html>", "text/html", "utf-8", null);
            // </Shop Leírás>

            // <Shop Telefonszám>
            TextView tel = (TextView)content.findViewById(R.id.shop_telszam);
            tel.setText(c.getString(7));
            // </Shop Telefonszám>

            // <Shop Nyitva>
            TextView nyitva = (TextView)content.findViewById(R.id.shop_nyitva);
            nyitva.setText(c.getString(6));
            // </Shop Nyitva>

            // <Shop BKártya>
            TextView bk = (TextView)content.findViewById(R.id.shop_bkartya);
            // Shows igen when the column equals 1, and an empty string for any other value; column
            // 14 below follows the same rule.
            bk.setText((c.getInt(15) == 1)?"igen":"");
            // </Shop BKártya>

            // <Shop Címe>
            TextView addr = (TextView)content.findViewById(R.id.shop_addr);
            addr.setText(c.getString(5));
            // </Shop Címe>

            // <Shop Coupon>
            TextView coupon = (TextView)content.findViewById(R.id.shop_coupon);
            coupon.setText((c.getInt(14) == 1)?"igen":"");
            // </Shop Coupon>

            // <Shop Link>
            TextView web = (TextView)content.findViewById(R.id.shop_link);
            web.setText(c.getString(9));
            // </Shop Link>

			
            // setting the ListItem and the Controller
			ctnr.addView(content);
			ctnr.setVisibility(View.VISIBLE);
            c.close();
            ck.close();
		}

		return convertView;
	}
	
	/**
	 * Section titles are the map's keys sorted as strings; for {B=5, A=0, C=12}, sSections becomes
	 * [A, B, C].
	 */
	public void setAlphaIndices(HashMap<String, Integer> alphaIndices) {
		sAlphaIndices = alphaIndices;
		ArrayList<String> sectionList = new ArrayList<String>(alphaIndices.keySet());
		Collections.sort(sectionList);
		sSections = new String[sectionList.size()];
		sectionList.toArray(sSections);
    }
	@Override
	public int getPositionForSection(int section) {
		// Returns the first position stored for the section's title. With the example above,
		// section 1 gives 5, and section 3, past the end, gives 0.
		return section < sSections.length ? sAlphaIndices.get(sSections[section]) : 0;
	}
	@Override
	public int getSectionForPosition(int position) {
		return 1;
	}
	@Override
	public Object[] getSections() {
		return sSections;
	}
}
