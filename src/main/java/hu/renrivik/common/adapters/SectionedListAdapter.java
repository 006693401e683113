/*
 * Builds a fast-scroll index for a string array. Each first letter, upper-cased in the default
 * locale, maps to the index of the first string starting with it, and the sorted letters are the
 * sections. The index lives in static fields, so every instance answers from the one built last.
 */
package hu.renrivik.common.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class SectionedListAdapter extends ArrayAdapter<String> implements
		SectionIndexer {

	private static HashMap<String, Integer> sAlphaIndices;
	private static String[] sSections;

	public SectionedListAdapter(Context context, int resource,
			int textViewResourceId, String[] objects) {
		super(context, resource, textViewResourceId, objects);

		sAlphaIndices = new HashMap<String, Integer>();
		final int count = objects.length;
		for (int i = 0; i < count; i++) {
			// Every string must be non-empty, because substring(0, 1) throws on "". For {"alma",
			// "Banán", "barack"} the map is A→0, B→1, and only the first index for each letter is
			// kept.
			String s = objects[i].substring(0, 1).toUpperCase(
					Locale.getDefault());
			if (!sAlphaIndices.containsKey(s)) {
				sAlphaIndices.put(s, i);
			}
		}

		Set<String> sectionLetters = sAlphaIndices.keySet();
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		// Sorting is by character code, not by locale, so "Á" comes after "Z".
		Collections.sort(sectionList);
		sSections = new String[sectionList.size()];
		sectionList.toArray(sSections);

	}

	@Override
	public int getPositionForSection(int section) {
		return sAlphaIndices.get(sSections[section]);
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
