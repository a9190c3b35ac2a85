/*
 * Shows fanfic groups in an expandable list fetched as JSON, where each top-level array entry is a
 * group whose "novels" array holds the child rows. onCreateView inflates the layout and starts the
 * fetch. The listener then marks each child with a "favorites" flag from the database and hands
 * the array to GenericJSONExpandableListAdapter with two editors. Child rows are bound by the
 * static editView, which sets text, opens the chapter list on click and toggles favorites in both
 * the database and the JSON object. A child's favorite key and navigation URL are the base URL
 * plus "/" plus its id.
 */
package com.norlaren.codex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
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
import java.util.HashMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FanficListFragment extends Fragment {

	/**
	 * Base of the request and of every favorite key, so the child URL built from it must match
	 * what the database stored for the star state to show.
	 */
	private String base_api_url = "http://novels.example/wp-json/reader/fanfic";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Binds one fanfic row: the name with HTML entities unescaped, the relative update time, the
	 * author, a click that opens the chapter list for url, and a star whose image follows data's
	 * "favorites" flag. A missing key becomes IllegalArgumentException. On a tap the favorite is
	 * saved under the raw "name" value, not the unescaped text shown.
	 */
	public static void editView(final Context context, final JSONObject data,
			final View view, final String url) {
		try {
			final Database db = Database.get(context);
			TextView tv = (TextView) view.findViewById(R.id.fanfic_child);
			String name = StringEscapeUtils.unescapeHtml(data.getString("name"));

			tv.setText(name);
			TextView updated = (TextView) view.findViewById(R.id.novel_updated);
			// An unparsable date is reported and shows the unknown text; the rest of the row is
			// still bound, so a recycled view keeps nothing of its previous item.
			try {
				updated.setText(Tools.getTimeAgo(
						Tools.parseDate(data.getString("updated")), context));
			} catch (ParseException e) {
				updated.setText(context.getResources().getString(R.string.date_util_unknown));
				Tools.Error(context, e);
			}

			TextView author = (TextView) view.findViewById(R.id.fanfic_author);
			author.setText(data.getString("author"));

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Create a new intent object
					Intent i = new Intent(context, NovelChapterList.class);

					// The URL goes under NovelListFragment's key, the same extra the novel list
					// uses.
					i.putExtra(NovelListFragment.REQUEST_URL_KEY, url);

					// Then I start the intent
					context.startActivity(i);
				}
			});
			final ImageView fav = (ImageView) view
					.findViewById(R.id.fanfic_favorite);
			// FavoriteEntry.getId maps the boolean to an image resource; the tap handler uses the
			// same mapping.
			fav.setImageResource(FavoriteEntry.getId(data
					.getBoolean("favorites")));
			fav.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The flag is flipped first: a row whose favorites is false becomes true,
						// is added to the database under its name, and then the JSON is updated.
						boolean state = !data.getBoolean("favorites");
						fav.setImageResource(FavoriteEntry.getId(state));
						if (!state) {
							db.deleteFavorites(url);
						} else {
							db.addFavorites(data.getString("name"), url);
						}
						// The adapter keeps these same JSON objects, so without this write-back a
						// rebound or recycled view would draw the old star state.
						data.put("favorites", state);
					} catch (JSONException e) {
						Tools.Error(context, e);
					}
				}
			});
		} catch (JSONException e) {
			// Any of the name, updated, author or favorites keys being absent or mistyped aborts
			// the whole bind.
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View viewRoot = inflater.inflate(R.layout.fragment_fanfic_list,
				container, false);

		final Activity activity = getActivity();
		// Constructing or using the fetcher may throw OfflineException; it is reported and the
		// layout is still returned.
		try {
			JSONFetcher fetcher = new JSONFetcher(activity);
			fetcher.fetch(base_api_url, new JSONListener() {

				@Override
				public void OnFetched(String result) {
					try {
						// A null result means nothing was fetched; it goes through the same
						// reporting path as a parse error.
						if (result == null)
							throw new OfflineException();
						JSONArray json = new JSONArray(result);
						final Database db = Database.get(activity);
						// Favorites are loaded once per fetch, keyed by full URL, so each child
						// needs only one map lookup.
						final HashMap<String, FavoriteEntry> favorites = db.getFavorites();
						for (int i = 0; i < json.length(); i++) {
							JSONObject jsonObject = json.getJSONObject(i);
							final JSONArray jsonArray = jsonObject.getJSONArray("novels");
							for (int j = 0; j < jsonArray.length(); j++) {
								final JSONObject fanfic = jsonArray.getJSONObject(j);
								// Example: child id 42 is a favorite when the map holds the base
								// URL plus "/42"; the flag is stored on the object for editView to
								// read.
								fanfic.put("favorites", favorites.containsKey(base_api_url + "/" + fanfic.getInt("id")));
							}
						}
						
						// Groups come straight from the array and children from each group's
						// "novels" array; the first editor only sets the group name, the second
						// delegates to editView.
						ExpandableListAdapter adapter = new GenericJSONExpandableListAdapter(
								activity, json, "novels",
								R.layout.fanfic_group_item,
								R.layout.fanfic_child_item,
								new GenericJSONExpandableListAdapter.ViewEditor() {

									@Override
									public View edit(JSONObject data, View view) {

										TextView tv = (TextView) view.findViewById(R.id.fanfic_group);
										try {
											tv.setText(data.getString("name"));
											return view;
										} catch (JSONException e) {
											throw new IllegalArgumentException(e);
										}

									}

								},
								new GenericJSONExpandableListAdapter.ViewEditor() {
									@Override
									public View edit(JSONObject data, View view) {
										try {
											// A child without an integer id is reported and its
											// view is returned as it was, without binding.
											editView(activity, data, view, base_api_url + "/" + data.getInt("id"));
										} catch (JSONException e) {
											Tools.Error(activity, e);
										}
										return view;
									}

								});

						ExpandableListView elv = (ExpandableListView) viewRoot.findViewById(R.id.fanfic_novel_list);
						// The adapter is attached only after the whole array is parsed and
						// flagged; on any error the list gets no adapter.
						elv.setAdapter(adapter);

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

		// The root is returned whether or not the fetch succeeded; only the listener fills the
		// list.
		return viewRoot;

	}

}
