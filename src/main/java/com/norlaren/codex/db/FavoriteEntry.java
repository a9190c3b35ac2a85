/*
 * Pairs a favorite's url and title as read from the favorites table. It also maps a favorite flag
 * to the star drawable that list rows show.
 */
package com.norlaren.codex.db;

import com.norlaren.codex.R;

/**
 * A stored favorite: the novel's url and its title.
 */
public class FavoriteEntry {
	private String url;
	private String title;

	public FavoriteEntry(String url, String title) {
		this.url = url;
		this.title = title;
	}

	public String getUrl() {
		return this.url;
	}

	public String getTitle() {
		return this.title;
	}

	/**
	 * The star drawn for a row: on for a favorite, off otherwise.
	 */
	public static int getId(boolean favorite) {
		return favorite ? R.drawable.rate_star_big_on_holo_light : R.drawable.ic_menu_star;
	}
}
