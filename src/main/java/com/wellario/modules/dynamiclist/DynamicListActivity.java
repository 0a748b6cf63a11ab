/*
 * Reads the bundled list file once in onCreate into a style per name, the items in file order each
 * with its section number, and the section titles with the item position where each starts. It
 * hands all of them to DynamicListAdapter and turns on fast scroll. Any read or parse failure
 * leaves an empty list rather than a partial one.
 */
package com.wellario.modules.dynamiclist;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Shows the bundled list file, dynamiclist.json in the app's assets, as a sectioned list with fast
 * scroll. Each type 0 item opens a section named by its text.
 */
public class DynamicListActivity extends ListActivity {
	private static final String TAG = "DynamicListActivity";
	private static final String LIST_FILE = "dynamiclist.json";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<DynamicListItem> items = new ArrayList<DynamicListItem>();
		List<String> sections = new ArrayList<String>();
		SparseIntArray sectionPositions = new SparseIntArray();
		HashMap<String, DynamicItemStyle> styles = new HashMap<String, DynamicItemStyle>();
		try (InputStream in = getAssets().open(LIST_FILE)) {
			JSONObject list = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			JSONObject styleObjects = list.optJSONObject("styles");
			if (styleObjects != null) {
				for (Iterator<String> names = styleObjects.keys(); names.hasNext();) {
					String name = names.next();
					styles.put(name, new DynamicItemStyle(styleObjects.getJSONObject(name)));
				}
			}
			JSONArray itemObjects = list.getJSONArray("items");
			for (int i = 0; i < itemObjects.length(); i++) {
				JSONObject itemObject = itemObjects.getJSONObject(i);
				// A left-out type counts as 0, so such an item also opens a section; with headers
				// at items 0 and 6 the map becomes {0: 0, 1: 6}.
				if (itemObject.optInt("type") == 0) {
					sectionPositions.put(sections.size(), i);
					sections.add(itemObject.optString("text"));
				}
				// A header is added to sections first, so it carries its own section number; items
				// before any header get -1 raised to 0.
				items.add(new DynamicListItem(itemObject, Math.max(sections.size() - 1, 0)));
			}
		} catch (IOException | JSONException e) {
			Log.e(TAG, "Cannot read " + LIST_FILE, e);
			// Styles read before the failure stay in the map; only the item data is emptied.
			items.clear();
			sections.clear();
			sectionPositions.clear();
		}
		getListView().setFastScrollEnabled(true);
		setListAdapter(new DynamicListAdapter(this, items, sections.toArray(new String[0]), sectionPositions, styles));
	}
}
