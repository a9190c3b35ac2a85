/*
 * Walks the chapter list end to end. It loads novel 1 and checks the grouping and row text. It
 * then selects a whole volume, downloads it and opens a chapter. Finally it reads that chapter
 * with the network gone and checks it shows as read after a resume.
 */
package com.norlaren.codex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.norlaren.codex.fragments.NovelListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ChapterListTest extends AppTestBase {

	@Test
	public void downloadsASelectedVolumeAndOpensAChapter() throws Exception {
		Intent intent = new Intent().putExtra(NovelListFragment.REQUEST_URL_KEY, API + "/1");
		ActivityController<NovelChapterList> controller = Robolectric.buildActivity(NovelChapterList.class, intent)
				.setup();
		NovelChapterList activity = controller.get();
		// setup runs onCreate, which starts the list fetch; settle waits for the callback to fill
		// the adapter.
		settle();
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.chapter_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		// Group 1 is the second volume. Views are built straight from the adapter without a
		// recycled view.
		View volume = adapter.getGroupView(1, false, null, list);
		assertEquals("2", text(volume, R.id.volume_title));
		assertEquals("2: What the Roots Kept", text(adapter.getChildView(1, 1, false, null, list), R.id.chapter_title));
		assertEquals(View.INVISIBLE, volume.findViewById(R.id.volume_downloaded).getVisibility());

		// Ticking the volume box has to select its chapters, because download sends only selected
		// chapters.
		volume.findViewById(R.id.volume_selected).performClick();
		shadowOf(activity).clickMenuItem(R.id.action_download);
		settle();
		assertEquals(View.VISIBLE,
				adapter.getGroupView(1, false, null, list).findViewById(R.id.volume_downloaded).getVisibility());
		// Volume 0 was not selected, so its first chapter stays not downloaded.
		assertEquals(View.INVISIBLE,
				adapter.getChildView(0, 0, false, null, list).findViewById(R.id.chapter_downloaded).getVisibility());

		list.expandGroup(1);
		// With group 0 collapsed, flat position 0 is group 0 and 1 is group 1, so 2 is group 1's
		// first chapter once that group is expanded.
		list.performItemClick(adapter.getChildView(1, 0, false, null, list), 2, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(API + "/1/103", started.getStringExtra("com.norlaren.codex.intents.CHAPTER_URL"));

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network and the server stopped, the chapter can only come from what the
		// download cached.
		shadowOf(cm).setActiveNetworkInfo(null);
		server.stop();
		assertTrue(ReadChapterTest.page(ReadChapterTest.read(API + "/1/103").get()).contains("thin bright lines"));
		// Pausing and resuming lets onResume recheck the read state after ReadChapter recorded the
		// visit.
		controller.pause().resume();
		assertEquals(View.VISIBLE,
				adapter.getChildView(1, 0, false, null, list).findViewById(R.id.chapter_read).getVisibility());
	}
}
