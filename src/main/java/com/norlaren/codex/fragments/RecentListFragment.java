/*
 * Shows recently updated chapters from either the fanfic or the novel "recent" endpoint, chosen by
 * the fanfic flag. onCreateView builds a bare ListView and fetches the endpoint with no fetch
 * notice. On a result it copies the JSON array into a list for the inner adapter. Each row shows
 * the novel title, a volume/chapter/title line, the author for fanfic entries that have one, the
 * relative update time and a read mark taken from the database entry for the chapter URL. Tapping
 * a row opens the chapter reader with that URL.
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
import android.widget.ListView;
import android.widget.TextView;

import com.norlaren.codex.R;
import com.norlaren.codex.ReadChapter;
import com.norlaren.codex.Tools;
import com.norlaren.codex.db.Database;
import com.norlaren.codex.db.UrlEntry;
import com.norlaren.codex.exception.OfflineException;
import com.norlaren.codex.web.JSONFetcher;
import com.norlaren.codex.web.JSONListener;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment showing the recently updated chapters
 * 
 */
public class RecentListFragment extends Fragment {

	/**
	 * Picks the endpoint and the chapter URL base, and whether authors can appear; it is saved and
	 * restored across re-creation.
	 */
	private boolean fanfic;

	/**
	 * Built in code rather than inflated, and given the novel_list id, which a view needs for its
	 * state to be saved.
	 */
	private ListView list;

	/**
	 * Picks the fanfic or the novel endpoint for this instance.
	 */
	public RecentListFragment(boolean fanfic) {
		this.fanfic = fanfic;
	}

	/**
	 * The activity's re-creation restores the fragment through this constructor; the fanfic flag
	 * comes back from the saved state.
	 */
	public RecentListFragment() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without this, a re-created fragment would fall back to false and list novels instead of
		// fanfics.
		outState.putBoolean("fanfic", fanfic);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Saved state overrides the field; on first creation it is null and the constructor's
		// value stands.
		if (savedInstanceState != null) {
			fanfic = savedInstanceState.getBoolean("fanfic");
		}

		final Activity activity = getActivity();
		list = new ListView(activity);
		list.setId(R.id.novel_list);
		try {
			JSONFetcher fetcher = new JSONFetcher(activity,
					JSONFetcher.FetchNoticeType.NONE, null);
			String url;
			// Example: with fanfic true the fanfic base plus "/recent" is requested, otherwise the
			// novel base plus "/recent".
			if (fanfic) {
				url = "http://novels.example/wp-json/reader/fanfic" + "/recent";
			} else {
				url = "http://novels.example/wp-json/reader" + "/recent";
			}
			fetcher.fetch(url, new JSONListener() {
				@Override
				public void OnFetched(String json) {
					try {
						// Each result builds a new list and a new adapter, so earlier rows are
						// dropped.
						JSONArray rawJson = new JSONArray(json);
						List<JSONObject> newList = new LinkedList<JSONObject>();

						for (int i = 0; i < rawJson.length(); i++) {
							newList.add(rawJson.getJSONObject(i));
						}

						list.setAdapter(new RecentListAdapter(newList));
					} catch (JSONException e) {
						Tools.Error(activity, e);
					}catch(NullPointerException e){
						Tools.Error(activity, new OfflineException(e));
					}

				}
			}, false, false);
		} catch (OfflineException e) {
			Tools.Error(activity, e);
		}

		return list;

	}

	private class RecentListAdapter extends BaseAdapter {

		private List<JSONObject> json;

		public RecentListAdapter(List<JSONObject> json) {
			this.json = json;
		}

		@Override
		public int getCount() {
			return json.size();
		}

		@Override
		public Object getItem(int index) {
			return json.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int index, View view, ViewGroup parent) {
			final Activity activity = getActivity();
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.recent_chapter, null);
			}

			JSONObject data = (JSONObject) getItem(index);
			try {
				String novel_title = data.getString("novel_title");
				String volume = data.getString("volume");
				String chapter = data.getString("chapter");
				String title = data.getString("title");
				String updated = data.getString("updated");
				int novel_id = data.getInt("novel_id");
				int id = data.getInt("id");

				TextView novel = (TextView) view.findViewById(R.id.novel_title);
				novel.setText(novel_title);

				// The composite string receives volume, chapter and title, in that order.
				String formatted = String.format(getResources().getString(
						R.string.chapter_title_composite),
						volume,
						chapter,
						title);
				TextView chapter_name = (TextView) view
						.findViewById(R.id.chapter_title);
				chapter_name.setText(formatted);
				// Author views are shown only for fanfic rows that carry an author and hidden
				// otherwise, so a recycled row never keeps a previous author.
				if (fanfic && data.has("author")) {
					View author_static = view.findViewById(R.id.fanfic_author_static);
					author_static.setVisibility(View.VISIBLE);
					TextView author = (TextView) view.findViewById(R.id.fanfic_author);
					author.setVisibility(View.VISIBLE);
					author.setText(data.getString("author"));
				} else {
					view.findViewById(R.id.fanfic_author_static).setVisibility(View.GONE);
					view.findViewById(R.id.fanfic_author).setVisibility(View.GONE);
				}
				TextView updatedView = (TextView) view
						.findViewById(R.id.novel_updated);

				// An unparsable date is reported and shows the unknown text; the read mark and
				// click are still bound below.
				try {
					updatedView.setText(Tools.getTimeAgo(
							Tools.parseDate(updated), activity));
				} catch (ParseException e) {
					updatedView.setText(getResources().getString(R.string.date_util_unknown));
					Tools.Error(activity, e);
				}

				final String url;
				// The read mark is looked up by this URL; for example novel_id 3 and id 15 give
				// the chosen base plus "/3/15".
				if (fanfic) 
					url = "http://novels.example/wp-json/reader/fanfic" + "/" + novel_id + "/" + id;
				else
					url = "http://novels.example/wp-json/reader" + "/" + novel_id + "/" + id;
				Database dbhelper = Database.get(activity);

				UrlEntry dbentry = dbhelper.getEntry(url);
				// A chapter counts as read only if an entry exists and has an access time.
				// INVISIBLE keeps the mark's space in the layout.
				boolean read = dbentry != null && dbentry.getAccessed() != null;
				view.findViewById(R.id.chapter_read).setVisibility(
						read ? View.VISIBLE : View.INVISIBLE);

				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, ReadChapter.class);
						intent.putExtra("com.norlaren.codex.intents.CHAPTER_URL", url);
						startActivity(intent);
					}

				});
			} catch (JSONException e) {
				// A missing or mistyped key is reported, and the view is returned with whatever
				// had been set before the failure.
				Tools.Error(activity, e);
			}

			return view;
		}
	}

}
