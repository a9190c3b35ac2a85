/*
 * Shows the novel list from a JSON array fetched at base_api_url, one row per object. onCreateView
 * starts the fetch. The listener flags each object with "favorites" by looking up the base URL
 * plus "/" plus its id among the database favorites, keeps the objects in list and hands them to
 * the inner adapter. That adapter binds each row through the static editView, which sets the
 * title, id tag and update time, toggles favorites on star taps and opens the chapter list on row
 * taps.
 */
package com.norlaren.codex.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlaren.codex.NovelChapterList;
import com.norlaren.codex.R;
import com.norlaren.codex.Tools;
import com.norlaren.codex.db.Database;
import com.norlaren.codex.db.FavoriteEntry;
import com.norlaren.codex.exception.OfflineException;
import com.norlaren.codex.web.JSONFetcher;
import com.norlaren.codex.web.JSONListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragments show the list of novels
 * 
 */
public class NovelListFragment extends Fragment {

	/**
	 * Base for both the request and each novel's URL; the no-argument constructor supplies the
	 * default.
	 */
	private String base_api_url;

	/**
	 * Filled by the listener with the fetched objects; the adapter is given this same list.
	 */
	private List<JSONObject> list = null;

	/**
	 * Intent extra that carries a novel's URL to the chapter list; FanficListFragment uses it too.
	 */
	public static final String REQUEST_URL_KEY = "com.norlaren.codex.intents.REQUEST_URL";

	private static final String ID_KEY = "id";

	private static final String TITLE_KEY = "name";

	private static final String UPDATED_KEY = "updated";

	/**
	 * Lets the same fragment list another endpoint; row URLs and favorite keys are then built from
	 * that base.
	 */
	public NovelListFragment(String base_api_url) {
		this.base_api_url = base_api_url;
	}

	public NovelListFragment() {
		this("http://novels.example/wp-json/reader");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View viewRoot = inflater.inflate(R.layout.fragment_novel_list,
				container, false);

		final Activity activity = getActivity();
		try {
			JSONFetcher fetcher = new JSONFetcher(activity);
			fetcher.fetch(this.base_api_url, new JSONListener() {
				@Override
				public void OnFetched(String json) {
					Database db = Database.get(getActivity());
					HashMap<String, FavoriteEntry> favorites = db
							.getFavorites();
					try {
						// A null result is reported as offline, and the list is never made
						// visible.
						if (json == null)
							throw new OfflineException();
						JSONArray rawJson = new JSONArray(json);
						// A new list replaces the old one on each result, so only the latest fetch
						// is shown.
						NovelListFragment.this.list = new ArrayList<JSONObject>(
								rawJson.length());
						for (int i = 0; i < rawJson.length(); i++) {

							JSONObject jsonObject = rawJson.getJSONObject(i);
							String novel_url = NovelListFragment.this.base_api_url
									+ "/" + jsonObject.getInt("id");
							// Example: the object with id 7 is flagged when favorites holds
							// base_api_url plus "/7".
							jsonObject.put("favorites",
									favorites.containsKey(novel_url));
							NovelListFragment.this.list.add(jsonObject);
						}

						ListView lv = (ListView) viewRoot
								.findViewById(R.id.novel_list);
						lv.setAdapter(new NovelListAdapter(
								NovelListFragment.this.list,
								(LayoutInflater) activity
										.getSystemService(Context.LAYOUT_INFLATER_SERVICE)));
						// Made visible only after the adapter is set, so a failed parse leaves the
						// visibility from the layout.
						lv.setVisibility(View.VISIBLE);
					} catch (JSONException e) {
						Tools.Error(activity, e);
					} catch (OfflineException e) {
						Tools.Error(activity, e);
					}

				}
			});
		} catch (OfflineException e) {
			Tools.Error(getActivity(), e);
		}

		return viewRoot;

	}

	/**
	 * The inner class is the adapter which turns the list of novel JSON
	 * objects into row views loaded into the ListView container.
	 */
	private class NovelListAdapter extends BaseAdapter {

		private List<JSONObject> list;

		private LayoutInflater inflater;

		public NovelListAdapter(List<JSONObject> list, LayoutInflater inflater) {
			this.list = list;
			this.inflater = inflater;

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// A recycled row is reused; editView rewrites the title, tag, date and star on each
			// bind.
			if (convertView == null)
				vi = inflater.inflate(R.layout.listview_row, null);

			JSONObject json = this.list.get(position);
			try {
				// This URL is built the same way as the favorite key in the listener, so the star
				// state and the database agree.
				editView(getActivity(), json, vi, base_api_url
						+ "/" + json.getInt("id"));
			} catch (JSONException e) {
				Tools.Error(getActivity(), e);
			}

			return vi;

		}

	}

	/**
	 * Binds one novel row from data, which must carry a boolean "favorites". A JSON error is
	 * reported and skips the rest of the try block. The row click is set after that block in every
	 * case, because it needs only url.
	 */
	public static void editView(final Context context, final JSONObject data,
			final View vi, final String url) {

		TextView title = (TextView) vi.findViewById(R.id.novel_title);
		final TextView updated = (TextView) vi.findViewById(R.id.novel_updated);
		try {
			title.setText(data.getString(TITLE_KEY));

			vi.setTag(data.getString(ID_KEY));

			String datetime = data.getString(UPDATED_KEY);
			try {
				updated.setText(Tools.getTimeAgo(Tools.parseDate(datetime), context));
			} catch (ParseException e) {
				// An unparsable date shows the unknown text. The favorite star and its listener
				// are still set below.
				updated.setText(context.getResources().getString(
						R.string.date_util_unknown));
			}

			final ImageView fav = (ImageView) vi
					.findViewById(R.id.novel_favorite);
			if (!data.getBoolean("favorites")) {
				fav.setImageResource(R.drawable.ic_menu_star);
			} else {
				fav.setImageResource(R.drawable.rate_star_big_on_holo_light);
			}
			fav.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The flag is read on each tap, so repeated taps alternate: true deletes
						// the favorite and clears the star, false adds it under the title and sets
						// the star.
						boolean on = data.getBoolean("favorites");
						Database db = Database.get(context);
						if (on) {
							db.deleteFavorites(url);
							data.put("favorites", false);
							fav.setImageResource(R.drawable.ic_menu_star);
						} else {
							db.addFavorites(data.getString(TITLE_KEY), url);
							data.put("favorites", true);
							fav.setImageResource(R.drawable.rate_star_big_on_holo_light);
						}
					} catch (JSONException e) {
						Tools.Error(context, e);
					}
				}
			});
		} catch (JSONException e) {
			Tools.Error(context, e);
		}

		vi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, NovelChapterList.class);

				i.putExtra(REQUEST_URL_KEY, url);

				// Then I start the intent
				context.startActivity(i);

			}

		});
	}

}
