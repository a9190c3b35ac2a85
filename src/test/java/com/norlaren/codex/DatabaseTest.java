/*
 * Checks Database directly against the Robolectric application. Storing a url again must reuse its
 * row and keep its reading state, and reading an unknown url must make an empty row. The favorites
 * add, find and delete steps are checked too.
 */
package com.norlaren.codex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.norlaren.codex.db.Database;
import com.norlaren.codex.db.UrlEntry;

import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DatabaseTest extends AppTestBase {
	/**
	 * Taken when the test instance is built, before any test runs. AppTestBase clears the
	 * singleton after each test.
	 */
	private final Database db = Database.get(RuntimeEnvironment.getApplication());

	@Test
	public void storingAgainKeepsTheRowAndItsReadTime() {
		long id = db.insertEntry("a", "one", true);
		Date read = new Date(1000);
		db.setAccessedTime("a", read, 40);
		// The same id means the second insert updated the row instead of adding one.
		assertEquals(id, db.insertEntry("a", "two", true));
		UrlEntry entry = db.getEntry("a");
		assertEquals(read, entry.getAccessed());
		assertEquals(40, entry.getScroll());
		assertEquals("two", db.getCachedContent(id));
	}

	@Test
	public void readingAnUnknownUrlMakesAnUncachedRow() {
		db.setAccessedTime("b", new Date(), 3);
		UrlEntry entry = db.getEntry("b");
		assertFalse(entry.isCached());
		assertNull(db.getCachedContent(entry.getId()));
		// A url that was never stored has no row at all.
		assertNull(db.getEntry("c"));
	}

	@Test
	public void favoritesAreAddedFoundAndDeleted() {
		db.addFavorites("Title", "u");
		assertEquals("Title", db.getFavorite("u").getTitle());
		assertEquals("Title", db.getFavorites().get("u").getTitle());
		db.deleteFavorites("u");
		assertNull(db.getFavorite("u"));
		assertEquals(0, db.getFavorites().size());
	}
}
