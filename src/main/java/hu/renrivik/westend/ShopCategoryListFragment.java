/*
 * Builds an expandable list of shop categories for ExpandableAdapter. For each category row it
 * makes a map of display values (name, normal and selected icons, colours) plus an inflated panel
 * of that category's subcategories. Tapping a subcategory opens ShopTilesActivity for it. The
 * one-shot GlobalVars.isFoodAndDrink flag opens one category in advance and scrolls the list to
 * it.
 */
package hu.renrivik.westend;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hu.renrivik.common.adapters.ExpandableAdapter;
import hu.renrivik.westend.model.Kategoria;
import hu.renrivik.westend.model.Uzletprofil;

import java.util.ArrayList;
import java.util.HashMap;

public class ShopCategoryListFragment extends Fragment
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View res;
		res = inflater.inflate(R.layout.shopfinder_kat,container,false);
	
		// selectedPosition stays 0 unless the flagged category is found, so in that case the list
		// starts at the top.
		int selectedPosition=0;
		int position=0;
		ArrayList<HashMap<String,Object>> objects=new ArrayList<HashMap<String,Object>>();
		
		Kategoria kat=new Kategoria(getActivity());
		kat.open();
		
		Uzletprofil uzletprofil=new Uzletprofil(getActivity());
		uzletprofil.open();
		Cursor c=kat.getAll();
		if (c.moveToFirst())
		{
			do
			{
				Log.i("westend","FRAGMENT---Kategória betöltése: "+c.getString(1));
				HashMap<String,Object> katitem=new HashMap<String,Object>();
				katitem.put("name", c.getString(1));
				katitem.put("ocl_override", null);
				// Icons are looked up by a name built from the category id in column 0; for
				// example, id 3 gives "ikon_kat_3_fekete". Every category needs both this drawable
				// and the "_feher" one, because getIdentifier returns 0 when nothing matches and
				// getDrawable then throws Resources.NotFoundException.
				int ikon=this.getResources().getIdentifier("ikon_kat_"+c.getInt(0)+"_fekete", "drawable", getActivity().getPackageName());
				Drawable kat_icon=this.getResources().getDrawable(ikon);
				katitem.put("icon", kat_icon);
				katitem.put("bgcolor", Color.WHITE);
				katitem.put("labelcolor", Color.BLACK);
				
				ikon=this.getResources().getIdentifier("ikon_kat_"+c.getInt(0)+"_feher", "drawable", getActivity().getPackageName());
				kat_icon=this.getResources().getDrawable(ikon);
				
				katitem.put("selectedicon", kat_icon);
				katitem.put("selectedcolor", Color.WHITE);
				katitem.put("selectedbg",Color.BLACK);
				
				// The flag is cleared on the first match, so only one category opens. Later
				// inflations of this fragment start collapsed unless the flag is set again.
				if (GlobalVars.isFoodAndDrink && c.getString(1).equals("Vendéglátás, élelmiszer"))
				{
					katitem.put("isopen",1);
					GlobalVars.isFoodAndDrink=false;
					selectedPosition=position;
				}
				// position counts every category row, so it equals that row's index in objects;
				// for example, a match on the third row records 2.
				position++;
	            ViewGroup content;
	            
	            content = (ViewGroup) inflater.inflate(R.layout.list_content_subcats, container, false);
	            LinearLayout layout=(LinearLayout) content.findViewById(R.id.subcats);
	            Cursor uc=uzletprofil.getForParent(c.getInt(0));
	            if (uc.moveToFirst())
	            {
	            	do
	            	{
	            		View subcat=inflater.inflate(R.layout.list_content_subcat, container, false);
	            		ImageView scikon=(ImageView) subcat.findViewById(R.id.subcat_ikon);
	            		// Column 1 of a subcategory row is its id, used both for the icon name and
	            		// for the "kat" extra. Column 2 is its label.
	            		int kisikon=this.getResources().getIdentifier("ikon_alkat_"+uc.getInt(1)+"_fekete", "drawable", getActivity().getPackageName());
	            		Log.i("westend","Trying alikon: ikon_alkat_"+uc.getInt(0)+"_fekete");
	            		scikon.setImageResource(kisikon);
	            		TextView scl=(TextView) subcat.findViewById(R.id.subcat_label);
	            		scl.setText(uc.getString(2));
	            		// Copied into a final local so that each click listener keeps its own
	            		// subcategory id.
	            		final int kid=uc.getInt(1);
	            		subcat.setOnClickListener(new View.OnClickListener()
						{
							
							

							@Override
							public void onClick(View v)
							{
								  Intent shopsIntent = new Intent(getActivity(), ShopTilesActivity.class);
								  shopsIntent.putExtra("kat", kid);
				                  getActivity().startActivity(shopsIntent);
							}
							
						});
	            	
	            		content.addView(subcat);
	            		
	            	}while(uc.moveToNext());
	            }
	            uc.close();
	            
	            katitem.put("content", content);
	            katitem.put("labelcolor",Color.BLACK);
	            objects.add(katitem);
	            	
			}while(c.moveToNext());
		}
		else
			Log.i("westend","Nincs shop :(");
		c.close();
		

		ExpandableAdapter adapter = new ExpandableAdapter(getActivity(),R.layout.expandable_list_item,objects);
        
		ListView lv=(ListView) res.findViewById(R.id.list);
		lv.setAdapter(adapter);
	
		// Scrolls the recorded category to the top of the list.
		lv.setSelectionFromTop(selectedPosition, 0);
		return res;
	}

}
