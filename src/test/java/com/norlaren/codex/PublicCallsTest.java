/*
 * Calls the app's public helpers directly inside Robolectric and checks what each one returns or
 * throws. The helpers covered are FileManipulator on external storage, Config's storage check,
 * JSONFetcher writing a batch into Database and files, JSONFetcher's one-fetch and offline rules,
 * Tools.parseDate, and TextToSpeechWrapper's failure toast. Every fetch goes through fetcher(),
 * which runs it on the calling thread, so its database rows and files exist as soon as fetch
 * returns.
 */
package com.norlaren.codex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.norlaren.codex.conf.Config;
import com.norlaren.codex.db.Database;
import com.norlaren.codex.exception.OfflineException;
import com.norlaren.codex.io.ExternalStorageMissingException;
import com.norlaren.codex.io.FileManipulator;
import com.norlaren.codex.tts.TextToSpeechWrapper;
import com.norlaren.codex.web.JSONFetcher;
import com.norlaren.codex.web.JSONListener;

import java.io.File;
import java.text.ParseException;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PublicCallsTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	private JSONFetcher fetcher() {
		// A new fetcher is built on every call because one instance serves only one fetch. Running
		// on the current thread lets the assertions read the results right after fetch returns.
		return new JSONFetcher(app, JSONFetcher.FetchNoticeType.NONE, null).setRunOnCurrentThread(true);
	}

	@Test
	public void filesAreWrittenReadAndDeleted() throws Exception {
		// Reading back "a\r\nb" as "a\nb\n" shows that the text is read line by line and each line
		// is rejoined with a single \n, including a trailing one.
		FileManipulator.writeExternalText(app, "f", "a\r\nb");
		assertEquals("a\nb\n", FileManipulator.readExternalText(app, "f"));
		FileManipulator.deleteExternalFile(app, "f");
		try {
			FileManipulator.readExternalText(app, "f");
			fail();
		} catch (ExternalStorageMissingException e) {
			// a missing file throws
		}
		// Overriding getExternalCacheDir to return null makes external storage look unavailable,
		// so clear() has to throw instead of going on.
		Context noCacheDir = new ContextWrapper(app) {
			@Override
			public File getExternalCacheDir() {
				return null;
			}
		};
		try {
			FileManipulator.clear(noCacheDir);
			fail();
		} catch (ExternalStorageMissingException e) {
			// no external cache directory throws
		}
	}

	@Test
	public void aBatchIsCachedOneEntryPerChapterInFilesWhenStorageIsMounted() throws Exception {
		// Config.useExternal follows the storage state that ShadowEnvironment sets: REMOVED gives
		// false and MOUNTED gives true. MOUNTED is left in place so that the fetch below caches to
		// files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(Config.useExternal());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(Config.useExternal());

		// One request names two chapters, 201 and 202, separated by a comma. The checks below
		// expect a separate Database entry for each chapter URL, not one entry for the batch URL.
		fetcher().fetch(API + "/2/201,202", null, true, true);
		Database db = Database.get(app);
		// The cache file is named after the entry's numeric id and holds a JSON array with just
		// that chapter's post. For chapter 202, element 0 must have "ID" 202, which shows the
		// batch answer was split up per chapter.
		String cached = FileManipulator.readExternalText(app, String.valueOf(db.getEntry(API + "/2/202").getId()));
		assertEquals(202, new JSONArray(cached).getJSONObject(0).getInt("ID"));
		assertTrue(db.getEntry(API + "/2/201").isCached());
	}

	@Test
	public void aFetcherServesOneFetchAndThrowsWhenNoMethodIsLeft() throws Exception {
		JSONListener listener = new JSONListener() {
			@Override
			public void OnFetched(String json) {
			}
		};
		JSONFetcher fetcher = fetcher();
		fetcher.fetch(API, listener);
		try {
			// A second fetch on the same instance must throw IllegalStateException, even though
			// the first fetch succeeded.
			fetcher.fetch(API, listener);
			fail();
		} catch (IllegalStateException e) {
			// one fetch per instance
		}
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, a URL that this test never fetched has nothing to fall back on,
		// so fetch must throw OfflineException.
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			fetcher().fetch(API + "/3", null);
			fail();
		} catch (OfflineException e) {
			// no network and nothing cached
		}
	}

	@Test
	public void datesParseInTheApiFormatOnly() throws Exception {
		// GregorianCalendar counts months from 0, so month 0 here matches the "01" in the string.
		// Both sides are read in the default time zone, so the comparison holds wherever the test
		// runs.
		assertEquals(new GregorianCalendar(2026, 0, 2, 3, 4, 5).getTime(), Tools.parseDate("2026-01-02 03:04:05"));
		try {
			Tools.parseDate("02/01/2026");
			fail();
		} catch (ParseException e) {
			// other formats throw
		}
	}

	@Test
	public void aFailedSpeechEngineToasts() {
		new TextToSpeechWrapper(app).onInit(TextToSpeech.ERROR);
		// Idling the main Looper runs whatever onInit posted to it, so the toast exists before
		// ShadowToast is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.tts_initialization_failed), ShadowToast.getTextOfLatestToast());
	}
}
