/*
 * Shows one shop's details for the id passed in the "shopid" intent extra. It reads the shop row
 * and its category row from the Shop model, then fills icons, labels, a WebView description and a
 * map button. When no row matches, it starts ErrorActivity with a message instead. The
 * menuSelected handler starts the app's other screens based on the clicked view's id.
 */
package hu.renrivik.westend;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import hu.renrivik.common.task.ImageFetcher;
import hu.renrivik.westend.model.Shop;

public class ShopDetailsActivity extends Activity
{
	private int shopid=0;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_content_shop);
		Intent passed=getIntent();
		if (passed!=null)
		{
			// A missing extra, or a missing intent, leaves the id at 0, and 0 is passed to the
			// query like any other id.
			shopid=passed.getIntExtra("shopid",0);
		}
		
		Shop s=new Shop(ShopDetailsActivity.this);
		s.open();
		Log.i("westend","Opening shop with id: "+shopid);
		Cursor c=s.get(shopid);
		c.moveToFirst();
		if (c.getCount()>0)
		{
			Cursor ck=s.getKatInfo(shopid);
			
			int kategoriaid=0;
			int subkategoriaid=0;
			String kategorianev = "";
			String subkategorianev = "";
			// Columns 1 and 2 hold the subcategory id and name, and columns 3 and 4 the category
			// id and name. With no category row, the ids stay 0 and the names stay empty, so the
			// icon lookups use "ikon_kat_0_feher" and "ikon_alkat_0_feher".
			if (ck.moveToFirst())
			{
				subkategoriaid=ck.getInt(1);
				subkategorianev=ck.getString(2);
				kategoriaid=ck.getInt(3);
				kategorianev=ck.getString(4);
			}
			ck.close();
			

			ImageView kat_ikon=(ImageView) findViewById(R.id.kategoria_ikon);
			int ikon=this.getResources().getIdentifier("ikon_kat_"+kategoriaid+"_feher", "drawable", getPackageName());
			kat_ikon.setImageResource(ikon);
			
			TextView kat_label=(TextView) findViewById(R.id.shop_cat);
			kat_label.setText(kategorianev);
			
			ImageView skat_ikon=(ImageView) findViewById(R.id.alkategoria_ikon);
			int sikon=this.getResources().getIdentifier("ikon_alkat_"+subkategoriaid+"_feher", "drawable", getPackageName());
			skat_ikon.setImageResource(sikon);
			
			TextView skat_label=(TextView) findViewById(R.id.shop_alcat);
			skat_label.setText(subkategorianev);
			
			
			ImageButton mapbtn=(ImageButton) findViewById(R.id.terkepgomb);
			
			if (mapbtn!=null)
			{
				mapbtn.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						// The shop id is handed over through MapActivity's static field rather
						// than an intent extra, so it must be set before that activity starts.
						MapActivity.selectedShopFlash=shopid;
						Intent mapScreenIntent = new Intent(ShopDetailsActivity.this, MapActivity.class);
	                      
	                   	ShopDetailsActivity.this.startActivity(mapScreenIntent);
						
					}
				});
			}
			
			ImageView logo = (ImageView) findViewById(R.id.shop_ikon);
			// The logo URL in column 2 is fetched only when it is present and is not the literal
			// string "null"; otherwise the logo view is left untouched.
			if (c.getString(2)!=null && !c.getString(2).equals("null"))
			{
	        	ImageFetcher imgf=new ImageFetcher(this,"shopfragment");
	        	imgf.setImage(logo,c.getString(2),0);	
			}
			
			
			
		
			TextView cim=(TextView) findViewById(R.id.shop_cim);
			// Column 1 may contain HTML markup, which Html.fromHtml turns into styled text.
			cim.setText(Html.fromHtml(c.getString(1)));

			WebView szovegHtml=(WebView) findViewById(R.id.shop_desc_html);
			// Column 10 holds the description HTML. It is wrapped in a page whose style rule sets
			// every element's margin and padding to zero.
			String szovegStr=c.getString(10);
	        szovegHtml.getSettings().setDefaultTextEncodingName("utf-8");
	        szovegHtml.getSettings().setDefaultFontSize(14);
			
	        // Every API level renders the UTF-8 description with loadDataWithBaseURL, so a '#' or
	        // '%' in it stays text (loadData would read the HTML as a URL).
	        szovegHtml.loadDataWithBaseURL(null, "<html><body><head><style>*{ margin:0; padding:0; }</style></head>"+szovegStr+"</body></html>", "text/html", "utf-8", null);
			
			TextView tel=(TextView) findViewById(R.id.shop_telszam);
			tel.setText(c.getString(7));
			
			TextView nyitva=(TextView) findViewById(R.id.shop_nyitva);
			nyitva.setText(c.getString(6));
			
			TextView bk=(TextView) findViewById(R.id.shop_bkartya);
			// Column 15 here, and column 14 for the coupon field below, are flags: only the value
			// 1 shows "igen", and any other value leaves the field empty.
			bk.setText(c.getInt(15)==1?"igen":"");
			
			TextView addr=(TextView) findViewById(R.id.shop_addr);
			addr.setText(c.getString(5));
			
			TextView coupon=(TextView) findViewById(R.id.shop_coupon);
			coupon.setText(c.getInt(14)==1?"igen":"");
			
			TextView web=(TextView) findViewById(R.id.shop_link);
			web.setText(c.getString(9 ));
			
			// The cursor is closed only after every column has been read.
			c.close();
		}
		else
		{
			
			Intent errorIntent = new Intent(this, ErrorActivity.class);
			errorIntent.putExtra("msg", "A megadott üzlet nem található!");
            startActivity(errorIntent);
            c.close();
			this.finish();
		}
		
	}
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu)
	    {
	    	Log.i("westend","Menu opened!!!");
			
			// Returning false keeps the options menu from being shown.
			return false;
	    }
	    /**
	     * Starts the screen matching the clicked view's id without finishing this one, so it stays
	     * on the back stack. An id not listed in the switch does nothing, and the method always
	     * returns false.
	     */
	    public boolean menuSelected(View item)
	    {
			switch (item.getId())
	        {
	            case R.id.menu_news:
	            	startActivity(new Intent(this, MainActivity.class));
	            	
	                break;
	            case R.id.menu_shopfinder:
	            	startActivity(new Intent(this, ShopFinderActivity.class));
	            	
	                break;
	            case R.id.menu_parking:
	            	startActivity(new Intent(this, IkonListActivity.class));
	            	
	                break;
	            case R.id.menu_profil:
	            	
	            	startActivity(new Intent(this, CouponsActivity.class));
	            
	            	
	                break;
	            case R.id.menu_info:
	            	
	            	startActivity(new Intent(this, InfoActivityOld.class));
	            
	            	
	                break;
		    	
	        }
			return false;
	    }
	    
}
