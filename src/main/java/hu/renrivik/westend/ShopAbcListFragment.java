package hu.renrivik.westend;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import hu.renrivik.common.adapters.ShopListAdapter;
import hu.renrivik.common.task.ImageFetcher;
import hu.renrivik.westend.model.Shop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Alphabetical shop list with a search box; the list refilters on every text change and loads
 * logos only for rows on screen.
 */
public class ShopAbcListFragment extends Fragment
{
    //Stores the state of listview scrool, 0 when idle
    public static int scrollState=-1; 
    //ListView adapter
    private ShopListAdapter adapter;
    //Stores the ids of the shops shown on th elist that will be referenced based on the position on the list
    private ArrayList<Integer> objects;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View res;
		
		res = inflater.inflate(R.layout.shopfinder_abc,container,false);
	
		//This array will storre the shop id's of the shops
		objects = new ArrayList<Integer>();
		
		// The cursor's column 0 is the shop id and column 1 the name; the name must be non-empty,
		// or substring(0, 1) throws.
		Shop shop=new Shop(getActivity());
		shop.open();
		Cursor c;
		if (GlobalVars.onlyCoupon)
		{
		 c=shop.getAllCoupons();
		}
		else
			c=shop.getAll();
		
		//Stores the indeces of the list items relative to the alphabet to generate the alphabet index on the side of the list
		final HashMap<String, Integer> indices = new HashMap<String, Integer>();

		//Read all the shops from database into the array of shop id's used by listview
		int idx=0;
		if (c.moveToFirst())
		{
			do
			{
				objects.add(c.getInt(0));
				String first = c.getString(1).substring(0, 1).toUpperCase(Locale.getDefault());
				// Stores only the first position of each upper-cased initial, e.g. names "Adidas",
				// "Apple", "Bershka" give A→0 and B→2.
				if(!indices.containsKey(first))
				{ 
					indices.put(first, idx);
				} 
				idx++;
			}while(c.moveToNext());
		}
		else
			Log.i("westend","Nincs shop :(");
		c.close();
		
		//EditText where the user can tetype the search string
		final EditText searchField=(EditText)res.findViewById(R.id.search_str);
		searchField.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				//On click the placeholder text disappears
				
				if (searchField.getText().toString().equals("Keres\u00e9s..."))
				{
			         searchField.setText("");
		        }					
				
			}
		});
		//When the string in the textbox changes, we need to refilter te list and obviously get the new index on the side as well
        searchField.addTextChangedListener(new TextWatcher()
        {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
					
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				String find=s.toString();
				
					// Strips the placeholder when typing is added to it; setText re-enters this
					// watcher, but the second call no longer contains the placeholder.
					if(s.toString().contains("Keres\u00E9s..."))
			        {
					 find = s.toString().replace("Keres\u00E9s...","");
			         searchField.setText(find);
			         searchField.setSelection(searchField.getText().length());
			        }
					// Enter inserts a newline, so it is removed here and treated as "hide the
					// keyboard".
					if(s.toString().contains("\n"))
			        {
						Log.i("westend","Gotta hide soft input!");
						 find = s.toString().replace("\n","");
				         searchField.setText(find);
				         searchField.setSelection(searchField.getText().length());
				         
				         InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				        	      Context.INPUT_METHOD_SERVICE);
				        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
			        
			        }
			
	
				Shop shop=new Shop(getActivity());
			
				shop.open();
				Cursor c=shop.findLike(find);
				// This local map shadows the outer indices; a fresh one is built for each search
				// and handed to the adapter.
				final HashMap<String, Integer> indices = new HashMap<String, Integer>();
				int idx=0;
				// The objects list is cleared in place because the adapter was built over this
				// same list.
				objects.clear();
				indices.clear();
				if (c.moveToFirst())
				{
					do
					{
						// In coupon-only mode the search keeps to coupon shops (column 14).
						if (GlobalVars.onlyCoupon && c.getInt(14) != 1)
							continue;
						objects.add(c.getInt(0));
						String first = c.getString(1).substring(0, 1).toUpperCase(Locale.getDefault());
						if(!indices.containsKey(first))
						{ 
							indices.put(first, idx);
						} 
						idx++;
					}while(c.moveToNext());
				}
				else
					Log.i("westend","Nincs shop :(");
				// adapter is assigned further down in onCreateView; this runs only on text changes
				// after the view exists, so adapter is already set.
				adapter.setObjects(objects);
		
				 adapter.setAlphaIndices(indices); 
				
	
				
				c.close();
			}
        });

		adapter = new ShopListAdapter(getActivity(),R.layout.expandable_list_item,objects);
        
         adapter.setAlphaIndices(indices); 
		final ListView lv=(ListView) res.findViewById(R.id.list);
		lv.setAdapter(adapter);
		lv.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			
			@Override
			public void onScrollStateChanged(AbsListView view, int newState)
			{
				scrollState=newState;
				// Logos load only when scrolling stops, so rows are not fetched while flinging.
				if (scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					for(int i=lv.getFirstVisiblePosition();i<=lv.getLastVisiblePosition();i++)
					{
						loadImagesFor(i,view);
					}
				}
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				
				
			}
		});
		
		// Before layout, the first and last visible positions may not cover real rows;
		// loadImagesFor then finds no child and skips them.
		for(int i=lv.getFirstVisiblePosition();i<=lv.getLastVisiblePosition();i++)
		{
			loadImagesFor(i,lv);
		}
		
		
		return res;
	}
	private void loadImagesFor(int i, AbsListView lv)
	{
		if (((ShopListAdapter)lv.getAdapter()).mData!=null)
		{
			// Positions map to shop ids through the adapter data; ids of 0 or below are ignored.
			int shopid=((ShopListAdapter)lv.getAdapter()).mData.get(i);
			if (shopid>0)
			{
				Shop s=new Shop(getActivity());
				s.open();
				Cursor c=s.get(shopid);
				
				
				if (c.moveToFirst())
				{
					
					// getChildAt takes an index relative to the first visible row, e.g. position
					// 12 with first visible 10 is child 2.
					int idx=i-lv.getFirstVisiblePosition();
					View child=lv.getChildAt(idx);
					
					
					if (child!=null)
					{
						ImageView logo = (ImageView) child.findViewById(R.id.shop_ikon);
						if (logo!=null)
						{
							// Column 2 holds the logo URL; null, the literal string "null" and
							// empty mean there is no logo.
							if (c.getString(2)!=null && !c.getString(2).equals("null") && !c.getString(2).equals(""))
							{
								ImageFetcher imgf = new ImageFetcher(getActivity(), "shopfragment");
								imgf.setImage(logo, c.getString(2), 0);
	
							}
						}
					}
				}
				c.close();
	
			}
		}
	}
}
