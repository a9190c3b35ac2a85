/*
 * Keeps one process-wide SQLite helper, created from the application context, with two tables.
 * urls has one row per unique url, holding optional content, a cached flag, the last read time in
 * milliseconds and a scroll offset. favorites is keyed by url and holds a title. Reading state and
 * cache state share a row, so setAccessedTime and insertEntry each write only their own columns
 * and create the row if it is missing. Both are synchronized on this instance, so their
 * check-then-insert steps cannot interleave.
 */
package com.norlaren.codex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;
import java.util.HashMap;

/**
 * The app's one database: a row per url (cached content, last read time, scroll position) and the
 * favorites.
 */
public class Database extends SQLiteOpenHelper {
	private static final String NAME = "codex.db";
	private static final int VERSION = 1;

	/**
	 * Shared by every caller. AppTestBase closes it and clears this field after each test.
	 */
	private static Database instance = null;

	private Database(Context context) {
		super(context, NAME, null, VERSION);
	}

	public static synchronized Database get(Context context) {
		if (instance == null) {
			// The application context keeps the helper from holding on to whichever activity asked
			// first.
			instance = new Database(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE urls (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT UNIQUE NOT NULL, "
				+ "content TEXT, cached INTEGER NOT NULL DEFAULT 0, accessed INTEGER, scroll INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE favorites (url TEXT PRIMARY KEY, title TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public HashMap<String, FavoriteEntry> getFavorites() {
		HashMap<String, FavoriteEntry> favorites = new HashMap<String, FavoriteEntry>();
		Cursor c = getReadableDatabase().rawQuery("SELECT url, title FROM favorites", null);
		while (c.moveToNext()) {
			// Keyed by url, so the map holds one entry per favorite, matching the table's primary
			// key.
			favorites.put(c.getString(0), new FavoriteEntry(c.getString(0), c.getString(1)));
		}
		c.close();
		return favorites;
	}

	public FavoriteEntry getFavorite(String url) {
		Cursor c = getReadableDatabase().rawQuery("SELECT url, title FROM favorites WHERE url = ?",
				new String[] { url });
		// Null when the url is not a favorite.
		FavoriteEntry entry = c.moveToFirst() ? new FavoriteEntry(c.getString(0), c.getString(1)) : null;
		c.close();
		return entry;
	}

	public void addFavorites(String title, String url) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("title", title);
		// Replace on conflict means adding the same url twice updates its title instead of
		// failing.
		getWritableDatabase().insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteFavorites(String url) {
		getWritableDatabase().delete("favorites", "url = ?", new String[] { url });
	}

	public UrlEntry getEntry(String url) {
		Cursor c = getReadableDatabase().rawQuery("SELECT id, accessed, scroll, cached FROM urls WHERE url = ?",
				new String[] { url });
		UrlEntry entry = null;
		if (c.moveToFirst()) {
			// A null accessed column, left by a row made only by caching, becomes a null date.
			// cached is stored as 0 or 1.
			entry = new UrlEntry(c.getLong(0), c.isNull(1) ? null : new Date(c.getLong(1)), c.getInt(2),
					c.getInt(3) != 0);
		}
		c.close();
		// Null when the url has no row.
		return entry;
	}

	/**
	 * Records when the url was read and where, creating an uncached row for an unknown url.
	 */
	public synchronized void setAccessedTime(String url, Date accessed, int scroll) {
		ContentValues values = new ContentValues();
		values.put("accessed", accessed.getTime());
		values.put("scroll", scroll);
		// update returns the number of rows changed. Zero means the url is new, so a row is
		// inserted with no content and cached at its default 0.
		if (getWritableDatabase().update("urls", values, "url = ?", new String[] { url }) == 0) {
			values.put("url", url);
			getWritableDatabase().insert("urls", null, values);
		}
	}

	/**
	 * Stores the content of the url, keeping a known row's read time and scroll. Returns the row's
	 * id.
	 */
	public synchronized long insertEntry(String url, String content, boolean cached) {
		ContentValues values = new ContentValues();
		values.put("content", content);
		values.put("cached", cached ? 1 : 0);
		// The row is looked up first so that storing again keeps the id and the accessed and
		// scroll columns. DatabaseTest checks that storing twice returns the same id.
		UrlEntry entry = getEntry(url);
		if (entry != null) {
			getWritableDatabase().update("urls", values, "id = ?", new String[] { String.valueOf(entry.getId()) });
			return entry.getId();
		}
		values.put("url", url);
		// insert returns -1 on failure, and the caller then receives that as the id.
		return getWritableDatabase().insert("urls", null, values);
	}

	public String getCachedContent(long id) {
		Cursor c = getReadableDatabase().rawQuery("SELECT content FROM urls WHERE id = ?",
				new String[] { String.valueOf(id) });
		// Null both for an unknown id and for a row that holds no content.
		String content = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return content;
	}
}
