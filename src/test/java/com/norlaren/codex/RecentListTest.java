/*
 * Checks the recent fanfic list in MainActivity's bottom pane. A chapter with a stored access time
 * shows its read mark, an unread one does not, and clicking a row opens ReadChapter on that row's
 * chapter URL, even when the row is bound into a recycled view.
 */
package com.norlaren.codex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.norlaren.codex.db.Database;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RecentListTest extends AppTestBase {

	@Test
	public void marksReadChaptersAndOpensOne() throws Exception {
		// The access time is stored before the activity is built, so the list already sees chapter
		// 1102 as read when it first binds its rows.
		Database.get(RuntimeEnvironment.getApplication()).setAccessedTime(API + "/fanfic/11/1102", new Date(), 0);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		ListView fanfics = (ListView) activity.findViewById(R.id.list_bottom).findViewById(R.id.novel_list);
		// Row 0 is chapter 1102, which was marked as read, and row 1 is 2101. Building both
		// straight from the adapter makes the check independent of layout.
		View read = fanfics.getAdapter().getView(0, null, fanfics);
		View unread = fanfics.getAdapter().getView(1, null, fanfics);
		assertEquals(View.VISIBLE, read.findViewById(R.id.chapter_read).getVisibility());
		assertEquals(View.INVISIBLE, unread.findViewById(R.id.chapter_read).getVisibility());

		// The click is handled by the row view itself, so performClick on a view the adapter
		// returned is enough to start ReadChapter.
		unread.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReadChapter.class.getName(), started.getComponent().getClassName());
		assertEquals(API + "/fanfic/21/2101", started.getStringExtra("com.norlaren.codex.intents.CHAPTER_URL"));

		((JSONObject) fanfics.getAdapter().getItem(0)).put("updated", "someday");
		// Row 0 is rebound into the view that showed row 1, and its "updated" value is no longer a
		// date. A click must still open row 0's chapter 1102, so the recycled view takes its
		// target from the row it was bound to last.
		fanfics.getAdapter().getView(0, unread, fanfics).performClick();
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals(API + "/fanfic/11/1102", started.getStringExtra("com.norlaren.codex.intents.CHAPTER_URL"));
	}
}
