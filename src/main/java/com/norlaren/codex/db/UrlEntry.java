/*
 * Carries one row of the urls table from Database.getEntry to its callers as a value with no
 * setters. It holds no content; that is read separately by id through getCachedContent.
 */
package com.norlaren.codex.db;

import java.util.Date;

/**
 * One stored url: its row id, when it was last read (null if never), the scroll position, and
 * whether its content is cached.
 */
public class UrlEntry {
	private long id;
	private Date accessed;
	private int scroll;
	private boolean cached;

	public UrlEntry(long id, Date accessed, int scroll, boolean cached) {
		this.id = id;
		this.accessed = accessed;
		this.scroll = scroll;
		this.cached = cached;
	}

	public long getId() {
		return this.id;
	}

	public Date getAccessed() {
		return this.accessed;
	}

	public int getScroll() {
		return this.scroll;
	}

	public boolean isCached() {
		return this.cached;
	}
}
