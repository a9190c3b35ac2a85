/*
 * Loads a novel's chapter array from the url in the intent, groups the chapters into volumes in
 * arrival order, and shows them in an expandable list. Each row carries read, downloaded and
 * selected marks. The volumes list is the one state shared by the fetch callback, the adapter, the
 * child-click handler and download(). The adapter reads it by position, so every change to it is
 * followed by notifyDataSetChanged. Tapping a chapter opens ReadChapter with the novel url plus
 * the chapter id. The download item batches all selected chapters into one fetch and marks them
 * downloaded when a result comes back.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norlaren.codex.exception.OfflineException;
import com.norlaren.codex.fragments.NovelListFragment;
import com.norlaren.codex.info.NorlarenChapterInfo;
import com.norlaren.codex.info.NorlarenVolumeInfo;
import com.norlaren.codex.web.JSONFetcher;
import com.norlaren.codex.web.JSONListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The chapters of one novel, grouped by volume. Chapters and whole volumes can be selected and
 * downloaded in one request.
 */
public class NovelChapterList extends ActionBarActivity {

	/**
	 * Base url of the novel. Chapter urls and the batch download url are built by appending a
	 * slash and ids to it.
	 */
	private String url;

	/**
	 * Filled once, by the fetch started in onCreate. It stays empty, and the list shows no groups,
	 * if that fetch fails.
	 */
	private List<NorlarenVolumeInfo> volumes = new ArrayList<NorlarenVolumeInfo>();

	/**
	 * The adapter reads volumes on demand, so it can be attached before any data arrives.
	 */
	private ChapterListAdapter adapter = new ChapterListAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_novel_chapter_list);
		url = getIntent().getStringExtra(NovelListFragment.REQUEST_URL_KEY);

		ExpandableListView elv = (ExpandableListView) findViewById(R.id.chapter_list);
		elv.setAdapter(adapter);
		elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				Intent intent = new Intent(NovelChapterList.this, ReadChapter.class);
				// Example: a url ending in /1 and a chapter with id 103 give a url ending in
				// /1/103, which is what ChapterListTest expects.
				intent.putExtra("com.norlaren.codex.intents.CHAPTER_URL",
						url + "/" + volumes.get(groupPosition).get(childPosition).getId());
				startActivity(intent);
				return true;
			}
		});

		// fetch can throw OfflineException before any request is made, and that is caught at the
		// bottom. A failure after the request arrives instead as a null result in the callback.
		try {
			new JSONFetcher(this).fetch(url, new JSONListener() {

				@Override
				public void OnFetched(String result) {
					try {
						// A null result means no source returned the list. It is reported the same
						// way as a fetch that could not start.
						if (result == null)
							throw new OfflineException();
						// The response must be a JSON array of chapter objects. Anything else
						// raises JSONException and leaves the list empty.
						JSONArray json = new JSONArray(result);
						// Volumes keep the order in which their first chapter appears.
						LinkedHashMap<String, NorlarenVolumeInfo> byTitle = new LinkedHashMap<String, NorlarenVolumeInfo>();
						for (int i = 0; i < json.length(); i++) {
							// A chapter that fails to build aborts the whole list, because volumes
							// are only published after the loop finishes.
							NorlarenChapterInfo chapter = new NorlarenChapterInfo(NovelChapterList.this, url,
									json.getJSONObject(i));
							// Example: chapters in volumes 1, 1, 2, 1 give two groups in that
							// order. Volume 1 holds the first, second and fourth chapters; volume
							// 2 holds the third.
							NorlarenVolumeInfo volume = byTitle.get(chapter.getVolume());
							if (volume == null) {
								volume = new NorlarenVolumeInfo(chapter.getVolume());
								byTitle.put(chapter.getVolume(), volume);
							}
							volume.add(chapter);
						}
						// Groups are published in one step after the whole array has parsed, so
						// the adapter never sees half-built groups.
						volumes.addAll(byTitle.values());
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						Tools.Error(NovelChapterList.this, e);
					} catch (ParseException e) {
						Tools.Error(NovelChapterList.this, e);
					} catch (OfflineException e) {
						Tools.Error(NovelChapterList.this, e);
					}
				}
			});
		} catch (OfflineException e) {
			Tools.Error(this, e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A chapter read in the meantime shows as read.
		for (NorlarenVolumeInfo volume : volumes) {
			volume.recheck();
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.novel_chapter_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_download) {
			download();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fetches the selected chapters in one request; JSONFetcher caches one entry per chapter.
	 */
	private void download() {
		final List<NorlarenChapterInfo> selected = new ArrayList<NorlarenChapterInfo>();
		// Selected chapters are collected in volume order and their ids joined with commas. For
		// example, chapters 101 and 103 selected give the url plus /101,103.
		StringBuilder ids = new StringBuilder();
		for (NorlarenVolumeInfo volume : volumes) {
			for (NorlarenChapterInfo chapter : volume.getChapters()) {
				if (chapter.isSelected()) {
					selected.add(chapter);
					// The first id gets no leading comma, so the list never starts or ends with
					// one.
					ids.append(ids.length() == 0 ? "" : ",").append(chapter.getId());
				}
			}
		}
		// With nothing selected no request is made, and the menu click still counts as handled.
		if (selected.isEmpty()) {
			return;
		}
		try {
			new JSONFetcher(this).fetch(url + "/" + ids, new JSONListener() {

				@Override
				public void OnFetched(String result) {
					// On a null result every chapter keeps its selection, so the same batch can be
					// retried.
					if (result == null) {
						Tools.Error(NovelChapterList.this, new OfflineException());
						return;
					}
					// selected was captured before the request. A chapter ticked while the request
					// runs is left selected and not marked downloaded.
					for (NorlarenChapterInfo chapter : selected) {
						// Clearing the selection keeps the next download from requesting the same
						// chapters again.
						chapter.setDownloaded(true);
						chapter.setSelected(false);
					}
					adapter.notifyDataSetChanged();
				}
			}, true, true);
		} catch (OfflineException e) {
			Tools.Error(this, e);
		}
	}

	/**
	 * Maps groups to volumes and children to the chapters inside each volume, both by position.
	 * Ids are plain positions and hasStableIds is false, so rows are rebound from scratch on every
	 * change.
	 */
	private class ChapterListAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return volumes.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return volumes.get(groupPosition).getChapters().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return volumes.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return volumes.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@SuppressLint("InflateParams")
		private View inflate(View view, int layout) {
			// A recycled row is used as it is, so it must come from the same layout that is asked
			// for.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflating without a parent drops the layout root's own layout parameters, which
				// is the lint warning suppressed above.
				view = inflater.inflate(layout, null);
			}
			return view;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
			final NorlarenVolumeInfo volume = volumes.get(groupPosition);
			view = inflate(view, R.layout.chapter_group_item);
			((TextView) view.findViewById(R.id.volume_title)).setText(volume.getTitle());
			view.findViewById(R.id.volume_downloaded).setVisibility(
					volume.isDownloaded() ? View.VISIBLE : View.INVISIBLE);
			// The listener is replaced on every bind; otherwise a recycled row would keep updating
			// the volume it showed before.
			final CheckBox box = (CheckBox) view.findViewById(R.id.volume_selected);
			box.setChecked(volume.isSelected());
			// A click listener is used rather than a checked-change listener, so the setChecked
			// call during binding does not feed back into the model.
			box.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					volume.setSelected(box.isChecked());
					// Redraws every row, so the chapter boxes pick up whatever the volume's
					// setSelected changed.
					notifyDataSetChanged();
				}
			});
			return view;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view,
				ViewGroup parent) {
			final NorlarenChapterInfo chapter = volumes.get(groupPosition).get(childPosition);
			view = inflate(view, R.layout.chapter_child_item);
			((TextView) view.findViewById(R.id.chapter_title)).setText(getResources().getString(
					R.string.chapter_row, chapter.getChapter(), chapter.getTitle()));
			view.findViewById(R.id.chapter_read).setVisibility(chapter.isRead() ? View.VISIBLE : View.INVISIBLE);
			view.findViewById(R.id.chapter_downloaded).setVisibility(
					chapter.isDownloaded() ? View.VISIBLE : View.INVISIBLE);
			final CheckBox box = (CheckBox) view.findViewById(R.id.chapter_selected);
			box.setChecked(chapter.isSelected());
			box.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					chapter.setSelected(box.isChecked());
					// The refresh also redraws the volume row, so its box and downloaded mark are
					// read again after one chapter changes.
					notifyDataSetChanged();
				}
			});
			return view;
		}
	}
}
