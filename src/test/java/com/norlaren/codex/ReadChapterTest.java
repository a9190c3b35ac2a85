/*
 * Opens ReadChapter with a chapter URL in its intent and checks its title and the HTML its WebView
 * was last given. The tests cover moving to the next chapter, saving the last read URL on pause,
 * the effect of settings, a tap in fullscreen Auto mode, and a volume key press before any chapter
 * has loaded. read() and page() are public and static, so other tests can open and inspect a
 * chapter the same way.
 */
package com.norlaren.codex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ReadChapterTest extends AppTestBase {

	/**
	 * setup() takes the activity through create, start and resume with the CHAPTER_URL extra.
	 * settle() runs before the controller is returned, so callers see the state after loading.
	 */
	public static ActivityController<ReadChapter> read(String url) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadChapter.class)
				.putExtra("com.norlaren.codex.intents.CHAPTER_URL", url);
		ActivityController<ReadChapter> controller = Robolectric.buildActivity(ReadChapter.class, intent).setup();
		settle();
		return controller;
	}

	public static String page(ReadChapter activity) {
		WebView view = (WebView) activity.findViewById(R.id.read_chapter_webview);
		// The WebView shadow records the last loadDataWithBaseURL call. Its data is the full page
		// HTML, styles included.
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void readsAChapterGoesToTheNextAndRemembersIt() throws Exception {
		ActivityController<ReadChapter> controller = read(API + "/1/102");
		assertEquals("The Keeper's Ledger", controller.get().getTitle());
		assertTrue(page(controller.get()).contains("The ledger listed every tree"));
		// This colour comes from the default reading CSS. The settings test expects #121212
		// instead after choosing Inverted.
		assertTrue(page(controller.get()).contains("#fdfdf8"));

		// The next-chapter menu item loads chapter 103 in the same activity, so only the title
		// changes and no new activity starts.
		shadowOf(controller.get()).clickMenuItem(R.id.action_chapter_next);
		settle();
		assertEquals("Thaw", controller.get().getTitle());

		// Pausing must save the URL currently shown under LAST_READ_URL_KEY. That is 103, not the
		// 102 the activity opened with. StartTest's continue action reads the same key.
		controller.pause();
		settle();
		assertEquals(API + "/1/103", controller.get().getSharedPreferences(ReadChapter.SHARED_PREFERENCES_KEY, 0)
				.getString(ReadChapter.LAST_READ_URL_KEY, null));
	}

	@Test
	public void settingsScreenChangesTheReader() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Every key must be present on the settings screen. Passing the key as the assertion
		// message names whichever one is missing.
		for (String key : new String[] { "pref_notification_on", "pref_notification_preserve_structure",
				"pref_notification_ringtone", "pref_network_auto_download", "pref_network_cache_first",
				"pref_reading_fullscreen_mode", "pref_reading_zoom", "pref_reading_orientation",
				"pref_reading_text_size", "pref_reading_volume_scroll", "pref_reading_keep_screen_on" }) {
			assertTrue(key, settings.findPreference(key) != null);
		}
		((ListPreference) settings.findPreference("pref_reading_css")).setValue("Inverted");
		((CheckBoxPreference) settings.findPreference("pref_network_cache_first")).setChecked(true);

		// The ListPreference and CheckBoxPreference values set above are read by a newly opened
		// reader, so the Inverted CSS colour must show up in its page.
		assertTrue(page(read(API + "/1/102").get()).contains("#121212"));
		server.stop();
		// With the server stopped and cache-first switched on, the chapter text must come from
		// what the previous read stored.
		assertTrue(page(read(API + "/1/102").get()).contains("The ledger listed every tree"));
	}

	@Test
	public void aTapHidesTheActionBarInAutoFullscreen() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_reading_fullscreen_mode", "Auto").commit();
		ReadChapter activity = read(API + "/1/102").get();
		View view = activity.findViewById(R.id.read_chapter_webview);
		// A down followed by an up at the same point counts as a tap. In Auto fullscreen mode that
		// tap must hide the action bar.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertFalse(activity.getSupportActionBar().isShowing());
	}

	@Test
	public void aVolumeKeyBeforeTheChapterHasLoadedLeavesTheReaderOpen() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_reading_volume_scroll", true).commit();
		// With the server stopped the chapter never loads. A volume-down key with volume scrolling
		// on must then do nothing, rather than finish the activity.
		server.stop();
		ReadChapter activity = read(API + "/1/102").get();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(activity.isFinishing());
	}
}
