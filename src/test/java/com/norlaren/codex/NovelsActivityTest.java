/*
 * Opens the novels screen against the server before each test and checks both lists. It covers row
 * counts and titles, and the star button turning a favorite on and off. A row click must start
 * NovelChapterList with the row's url, and editView must rebind a row to an object whose updated
 * date cannot be parsed.
 */
package com.norlaren.codex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.norlaren.codex.db.Database;
import com.norlaren.codex.fragments.FanficListFragment;
import com.norlaren.codex.fragments.NovelListFragment;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NovelsActivityTest extends AppTestBase {
	private NovelsActivity activity;

	@Before
	public void open() throws Exception {
		activity = Robolectric.buildActivity(NovelsActivity.class).setup().get();
		settle();
	}

	/**
	 * Clicks the row, then checks that the next started activity is the chapter list with the
	 * given url in the request extra.
	 */
	private void assertOpensChapterList(View row, String url) {
		row.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(NovelChapterList.class.getName(), started.getComponent().getClassName());
		assertEquals(url, started.getStringExtra(NovelListFragment.REQUEST_URL_KEY));
	}

	/**
	 * The updated value is not in the server's timestamp format, so binding it exercises the
	 * fallback for an unparseable date.
	 */
	private static JSONObject undated() throws Exception {
		return new JSONObject().put("id", 99).put("name", "Undated").put("updated", "someday")
				.put("author", "ana").put("favorites", false);
	}

	@Test
	public void novelListStarsAndOpensANovel() throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.novel_list);
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Salt and Lantern", text(row, R.id.novel_title));

		Database db = Database.get(activity);
		row.findViewById(R.id.novel_favorite).performClick();
		assertEquals("Salt and Lantern", db.getFavorite(API + "/2").getTitle());
		// A second click on the same star removes the favorite, so the star works as a toggle.
		row.findViewById(R.id.novel_favorite).performClick();
		assertNull(db.getFavorite(API + "/2"));

		assertOpensChapterList(row, API + "/2");

		// editView rebinds the existing row to new data and a new url. The star then writes under
		// the new url, which shows the click handler was rebound too.
		NovelListFragment.editView(activity, undated(), row, API + "/99");
		row.findViewById(R.id.novel_favorite).performClick();
		assertNotNull(db.getFavorite(API + "/99"));
	}

	@Test
	public void fanficListShowsGroupsStarsAndOpensAFanfic() throws Exception {
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.fanfic_novel_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		assertEquals("Lantern Stories", text(adapter.getGroupView(1, false, null, list), R.id.fanfic_group));
		// Children are indexed within their group, so this is the second fanfic of the first
		// group.
		View row = adapter.getChildView(0, 1, false, null, list);
		assertEquals("Seeds", text(row, R.id.fanfic_child));
		assertEquals("tobin", text(row, R.id.fanfic_author));

		row.findViewById(R.id.fanfic_favorite).performClick();
		// Fanfic urls have a fanfic segment between the base and the id.
		assertNotNull(Database.get(activity).getFavorite(API + "/fanfic/12"));

		assertOpensChapterList(row, API + "/fanfic/12");

		FanficListFragment.editView(activity, undated(), row, API + "/fanfic/99");
		// An unparseable updated date shows the unknown-date text instead of failing the bind.
		assertEquals(activity.getString(R.string.date_util_unknown), text(row, R.id.novel_updated));
		assertEquals("ana", text(row, R.id.fanfic_author));
		assertOpensChapterList(row, API + "/fanfic/99");
	}
}
