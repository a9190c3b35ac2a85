/*
 * Shows the user's stored favorites as one list by joining them with two remote catalogs, one of
 * novels and one of grouped fanfics. onCreate starts both fetches, and each callback stores its
 * raw JSON under the shared locker before calling proc. proc returns early until both strings are
 * set, so the list is only built after both have arrived, in either order. It indexes every
 * catalog entry by the url form used as favorite keys, keeps the favorites that match, and hands
 * the pairs to FavoritesAdapter, which picks a novel or fanfic row from a flag proc wrote into
 * each JSON object.
 */
package com.norlaren.codex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.norlaren.codex.db.Database;
import com.norlaren.codex.db.FavoriteEntry;
import com.norlaren.codex.exception.OfflineException;
import com.norlaren.codex.fragments.FanficListFragment;
import com.norlaren.codex.fragments.NovelListFragment;
import com.norlaren.codex.web.JSONFetcher;
import com.norlaren.codex.web.JSONListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesActivity extends ActionBarActivity {
	/**
	 * Keys that proc adds to every catalog object; FANFIC_KEY is read back by the adapter to
	 * choose the row type and layout.
	 */
	public static final String FAVORITES_KEY = "favorites";
	public static final String FANFIC_KEY = "fanfic";
	
	/**
	 * Raw responses of the two fetches; null means not yet arrived. Reads and writes go through
	 * locker.
	 */
	private String novels_json = null;
	private String fanfics_json = null;
	private Object locker = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites);
		// An OfflineException from either fetch is reported through Tools.Error; proc then never
		// sees both results, so the activity_favorites layout stays on screen.
		try {
			JSONFetcher.FetchNoticeType notice =  JSONFetcher.FetchNoticeType.NONE;
			JSONFetcher fetcher = new JSONFetcher(FavoritesActivity.this, notice, null);
			String url = "http://novels.example/wp-json/reader";
			fetcher.fetch(url, new JSONListener() {

				@Override
				public void OnFetched(String result) {
					// Stored under locker so proc's null check sees this result; proc runs outside
					// the lock and re-checks both fields itself.
					synchronized (locker) {
						novels_json = result;
					}
					proc();
				}
				
			});
			fetcher = new JSONFetcher(FavoritesActivity.this, notice, null);
			url = "http://novels.example/wp-json/reader/fanfic";
			fetcher.fetch(url, new JSONListener() {

				@Override
				public void OnFetched(String result) {
					synchronized (locker) {
						fanfics_json = result;
					}
					proc();
				}
				
			});
		} catch (OfflineException e) {
			Tools.Error(this, e);
		}
	}
	
	/**
	 * Called from each fetch callback, so it runs twice in total and builds the list only on the
	 * call that finds both results present.
	 */
	public void proc() {
		// Wait until both lists have been fetched
		synchronized (locker) {
			if (novels_json == null || fanfics_json == null) {
				return;
			}
		}
		
		// A malformed response, or an entry without an id or novels field, throws JSONException,
		// which is reported and leaves the current content view in place.
		try {
			Database db = Database.get(this);
			HashMap<String, FavoriteEntry> favorites = db.getFavorites();
			HashMap<String, JSONObject> existing = new HashMap<String, JSONObject>();
			JSONArray novels = new JSONArray(novels_json);
			JSONArray fanfics = new JSONArray(fanfics_json);
			
			for (int i = 0; i < novels.length(); i++) {
				JSONObject novel = novels.getJSONObject(i);
				// Keys follow the url form of the favorites table: a novel with id 42 gets the
				// reader path ending in /42, while a fanfic with id 42 ends in /fanfic/42, so
				// equal ids from the two catalogs do not collide.
				String url = "http://novels.example/wp-json/reader/"
						+ novel.getInt("id");
				novel.put(FAVORITES_KEY, true);
				novel.put(FANFIC_KEY, false);
				existing.put(url, novel);
			}
			
			// The fanfic catalog is grouped: each element holds a novels array, and only those
			// inner objects become entries.
			for (int i = 0; i < fanfics.length(); i++) {
				JSONObject fanfic_type = fanfics.getJSONObject(i);
				JSONArray fanfic_novels = fanfic_type.getJSONArray("novels");
				for (int j = 0; j < fanfic_novels.length(); j++) {
					JSONObject fanfic_novel = fanfic_novels.getJSONObject(j);
					fanfic_novel.put(FAVORITES_KEY,  true);
					fanfic_novel.put(FANFIC_KEY,  true);
					String url = "http://novels.example/wp-json/reader/fanfic/"
							+ fanfic_novel.getInt("id");
					existing.put(url, fanfic_novel);
				}
			}
			
			// Favorites whose url matches no catalog entry are skipped; the resulting order
			// follows HashMap iteration, which is unspecified.
			List<CombinedEntry> combined = new ArrayList<CombinedEntry>(favorites.size());
			for (Map.Entry<String, FavoriteEntry> entry : favorites.entrySet()) {
				JSONObject json = existing.get(entry.getKey());
				if (json == null) {
					continue;
				}
				FavoriteEntry fav = entry.getValue();
				combined.add(new CombinedEntry(fav, json));
			}
			
			// A new ListView replaces the whole activity_favorites layout as the content view.
			ListView lv = new ListView(this);
			FavoritesAdapter favoritesAdapter = new FavoritesAdapter(combined);
			favoritesAdapter.notifyDataSetInvalidated();
			lv.setAdapter(favoritesAdapter);
			
			setContentView(lv);
			
		} catch (JSONException e) {
			Tools.Error(this, e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.favorites, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Pairs a stored favorite with its catalog JSON: the favorite supplies the url, the JSON
	 * supplies display data and the fanfic flag.
	 */
	private class CombinedEntry {
		private FavoriteEntry favoriteEntry;
		private JSONObject jsonObject;
		
		public CombinedEntry(FavoriteEntry favoriteEntry, JSONObject jsonObject) {
			super();
			this.favoriteEntry = favoriteEntry;
			this.jsonObject = jsonObject;
		}

		public FavoriteEntry getFavoriteEntry() {
			return favoriteEntry;
		}

		public JSONObject getJSONObject() {
			return jsonObject;
		}
	}
	
	@SuppressWarnings("unused")
	private class FavoritesAdapter extends BaseAdapter {
		private List<CombinedEntry> list;
		/**
		 * Two view types make ListView recycle a fanfic row only into another fanfic row;
		 * getViewTypeCount must return this count.
		 */
		private static final int TYPE_NOVEL = 0;
		private static final int TYPE_FANFIC = 1;

	    public FavoritesAdapter(List<CombinedEntry> list) {
			this.list = list;
		}
	    
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			CombinedEntry entry = (CombinedEntry)getItem(position);
			// Falls back to TYPE_NOVEL, after reporting, when the fanfic flag cannot be read as a
			// boolean.
			int result = TYPE_NOVEL;
			try {
				boolean isFanfic = entry.getJSONObject().getBoolean(FavoritesActivity.FANFIC_KEY);
				result = isFanfic ? TYPE_FANFIC : TYPE_NOVEL;
			} catch (JSONException e) {
				Tools.Error(getApplicationContext(), e);
			}
			return result;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final Context context = FavoritesActivity.this;
			CombinedEntry entry = (CombinedEntry)getItem(position);
			String url = entry.getFavoriteEntry().getUrl();
			
			try {
				boolean isFanfic = entry.getJSONObject().getBoolean(FavoritesActivity.FANFIC_KEY);
				// ListView recycles views per view type, so a reused view already has the layout
				// that matches isFanfic.
				if (view == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(
						isFanfic ? R.layout.fanfic_child_item : R.layout.listview_row, null);
				}
				// Row contents are filled by the matching fragment's static editView with the
				// entry's JSON and the favorite's url.
				if (isFanfic) {
					FanficListFragment.editView(context, entry.getJSONObject(), view, url);
				} else {
					NovelListFragment.editView(context, entry.getJSONObject(), view, url);
				}
			} catch (JSONException e) {
				Tools.Error(context, e);
				// A view must still be returned, so a bare novel row is inflated when none was
				// recycled; it is left unfilled.
				if (view == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.listview_row, null);
				}
			} catch (NullPointerException e) {
				// A NullPointerException while filling the row is shown to the user with the
				// failing url and reported, then handled like a JSON error.
				Tools.makeToast(context,
						"Error while processing " + url,
						Toast.LENGTH_LONG);
				Tools.Error(context, e);
				if (view == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.listview_row, null);
				}
			}
			return view;
		}
	}
}
