package com.norlaren.codex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void showsRecentChaptersAndContinuesReading() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		ListView novels = (ListView) activity.findViewById(R.id.list_top).findViewById(R.id.novel_list);
		ListView fanfics = (ListView) activity.findViewById(R.id.list_bottom).findViewById(R.id.novel_list);
		assertEquals("The Glass Orchard",
				text(novels.getAdapter().getView(0, null, novels), R.id.novel_title));
		assertEquals("2/2/What the Roots Kept",
				text(novels.getAdapter().getView(0, null, novels), R.id.chapter_title));
		assertEquals("mira", text(fanfics.getAdapter().getView(0, null, fanfics), R.id.fanfic_author));

		shadowOf(activity).clickMenuItem(R.id.action_continue);
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.getSharedPreferences(ReadChapter.SHARED_PREFERENCES_KEY, 0).edit()
				.putString(ReadChapter.LAST_READ_URL_KEY, API + "/2/201").commit();
		shadowOf(activity).clickMenuItem(R.id.action_continue);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReadChapter.class.getName(), started.getComponent().getClassName());
		assertEquals(API + "/2/201", started.getStringExtra("com.norlaren.codex.intents.CHAPTER_URL"));
	}
}
