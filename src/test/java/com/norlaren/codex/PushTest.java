/*
 * Sends push messages through the app the way the system would and checks the results. Each
 * message goes out as an ordered C2DM RECEIVE broadcast; the test then picks up the
 * GcmIntentService start and calls onHandleIntent on that intent directly. The first test checks
 * that only a chapter of a favorite novel gives a notification and a cached entry. The second
 * checks that GCMRegistrar stores a registration id only after the server has recorded it.
 */
package com.norlaren.codex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.norlaren.codex.db.Database;
import com.norlaren.codex.gcm.GCMRegistrar;
import com.norlaren.codex.stubs.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	private void push(String novelUrl, String chapterUrl) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("novel_url", novelUrl)
				.putExtra("chapter_title", "What the Roots Kept").putExtra("chapter_url", chapterUrl);
		// The broadcast's receiver must start GcmIntentService. Idling the Looper lets it run, and
		// the started intent is then taken from the shadow application.
		app.sendOrderedBroadcast(message, null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent handed = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), handed.getComponent().getClassName());
		// Robolectric only records a started service and never runs it. The test therefore builds
		// the service with the same intent and calls onHandleIntent on this thread.
		Robolectric.buildService(GcmIntentService.class, handed).create().get().onHandleIntent(handed);
	}

	@Test
	public void newChapterOfAFavoriteNotifiesAndDownloads() {
		Database db = Database.get(app);
		db.addFavorites("The Glass Orchard", API + "/1");
		// Auto-download is switched on, so a chapter that gets a notification should also be
		// fetched into the cache.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_network_auto_download", true).commit();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// Novel 2 is not a favorite, so this push must leave no notification and no Database entry
		// for its chapter.
		push(API + "/2", API + "/2/202");
		assertEquals(0, shadowOf(nm).size());
		assertNull(db.getEntry(API + "/2/202"));

		push(API + "/1", API + "/1/104");
		Notification notice = shadowOf(nm).getAllNotifications().get(0);
		// The title is built from the favorite's stored name and the text from the chapter_title
		// extra.
		assertEquals("New chapter of The Glass Orchard", notice.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("What the Roots Kept is out", notice.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(db.getEntry(API + "/1/104").isCached());
	}

	@Test
	public void registrationIsStoredOnlyWhenTheBackendConfirms() throws Exception {
		// With the server stopped the registration call fails. The app must show gcm_failed and
		// leave PROPERTY_REG_ID unset in the "com.norlaren.codex.GCM" preferences.
		server.stop();
		new GCMRegistrar(app).register();
		settle();
		assertEquals(app.getString(R.string.gcm_failed), ShadowToast.getTextOfLatestToast());
		assertNull(app.getSharedPreferences("com.norlaren.codex.GCM", 0).getString(GCMRegistrar.PROPERTY_REG_ID, null));

		// StandInServer.start() opens a fresh server with an empty registration list, so element 0
		// is exactly this registration. Its id must match the one the app stored.
		server = StandInServer.start();
		new GCMRegistrar(app).register();
		settle();
		String id = app.getSharedPreferences("com.norlaren.codex.GCM", 0).getString(GCMRegistrar.PROPERTY_REG_ID, null);
		assertEquals(server.getRegistered().get(0), id);
	}
}
