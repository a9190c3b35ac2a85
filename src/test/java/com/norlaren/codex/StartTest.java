/*
 * Launches MainActivity and checks its start screen. Its two lists must show recent novel and
 * fanfic chapters, ACRA must be set up, and exactly one push registration must reach the server.
 * Each menu item must start its own screen, Continue must depend on the stored last read URL, and
 * re-creating the activity must keep exactly its two list fragments.
 */
package com.norlaren.codex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestBase {

	/**
	 * Both panes hold a view with the same novel_list id, so the lookup goes through the pane's
	 * container first to get the right list.
	 */
	private static ListView list(MainActivity activity, int container) {
		return (ListView) activity.findViewById(container).findViewById(R.id.novel_list);
	}

	@Test
	public void showsRecentChaptersAndContinuesReading() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		assertNotNull(ACRA.getErrorReporter());
		// The server records each registration it receives, so a single entry means launching the
		// app registered for push once.
		assertEquals(1, server.getRegistered().size());
		ListView novels = list(activity, R.id.list_top);
		ListView fanfics = list(activity, R.id.list_bottom);
		assertEquals("The Glass Orchard",
				text(novels.getAdapter().getView(0, null, novels), R.id.novel_title));
		assertEquals("2/2/What the Roots Kept",
				text(novels.getAdapter().getView(0, null, novels), R.id.chapter_title));
		assertEquals("mira", text(fanfics.getAdapter().getView(0, null, fanfics), R.id.fanfic_author));

		// The two arrays are parallel: menu item i must start screen i. Each check consumes that
		// started intent before the next click.
		int[] items = { R.id.action_novels, R.id.action_favorites, R.id.action_settings };
		Class<?>[] screens = { NovelsActivity.class, FavoritesActivity.class, SettingsActivity.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(activity).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		// With no last read URL stored, Continue must start nothing.
		shadowOf(activity).clickMenuItem(R.id.action_continue);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Storing the key that ReadChapter writes on pause makes Continue open that chapter.
		activity.getSharedPreferences(ReadChapter.SHARED_PREFERENCES_KEY, 0).edit()
				.putString(ReadChapter.LAST_READ_URL_KEY, API + "/2/201").commit();
		shadowOf(activity).clickMenuItem(R.id.action_continue);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReadChapter.class.getName(), started.getComponent().getClassName());
		assertEquals(API + "/2/201", started.getStringExtra("com.norlaren.codex.intents.CHAPTER_URL"));
	}

	@Test
	public void reCreationKeepsTheTwoLists() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		controller.recreate();
		settle();
		// After recreate the restored fragments must not be joined by newly added ones, so the
		// count must stay at 2.
		assertEquals(2, controller.get().getSupportFragmentManager().getFragments().size());
		ListView fanfics = list(controller.get(), R.id.list_bottom);
		assertEquals("mira", text(fanfics.getAdapter().getView(0, null, fanfics), R.id.fanfic_author));
	}
}
