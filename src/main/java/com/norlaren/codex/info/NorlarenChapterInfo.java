/*
 * Holds one chapter parsed from a JSON object and tracks per-chapter flags for display. The
 * constructor reads title, chapter, volume, id and update date from the object, then calls
 * recheck, which looks up the URL base_url + "/" + id in the local Database to set the read and
 * downloaded flags. Previous and next start at -1 and, like selected, change only through their
 * setters.
 */
package com.norlaren.codex.info;

import android.content.Context;

import com.norlaren.codex.Tools;
import com.norlaren.codex.db.Database;
import com.norlaren.codex.db.UrlEntry;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NorlarenChapterInfo {
	private String title;
	private String chapter;
	private int id;
	private Date postDate;
	private String volume;
	private boolean downloaded = false;
	private Context context;
	private String base_url;
	private boolean read = false;
	private int previous = -1, next = -1;
	private boolean selected = false;

	public NorlarenChapterInfo(Context context, String base_url, JSONObject child)
			throws JSONException, ParseException {
		// The title is HTML-unescaped, so an entity such as &amp; becomes &; the other string
		// fields are stored exactly as given.
		this.title = StringEscapeUtils.unescapeHtml(child.getString("title"));
		this.chapter = child.getString("chapter");
		this.volume = child.getString("volume");
		this.id = child.getInt("id");
		this.postDate = Tools.parseDate(child.getString("updated"));
		this.context = context;
		this.base_url = base_url;
		this.recheck();
	}

	/**
	 * This only ever raises read to true and never clears it, while downloaded is overwritten with
	 * the entry's cached state; when no entry exists, both flags keep their current values.
	 */
	public void recheck() {
		Database db = Database.get(this.context);
		UrlEntry ce = db.getEntry(this.base_url + "/" + this.id);
		if (ce != null) {
			if (ce.getAccessed() != null) {
				this.read = true;
			}
			this.downloaded = ce.isCached();
		}
	}

	public String getTitle() {
		return this.title;
	}

	public String getChapter() {
		return this.chapter;
	}

	public int getId() {
		return this.id;
	}

	public Date getPostDate() {
		return this.postDate;
	}

	public boolean isDownloaded() {
		return this.downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public String getVolume() {
		return this.volume;
	}

	public boolean isRead() {
		return this.read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public int getPrevious() {
		return this.previous;
	}

	public void setPrevious(int previous) {
		this.previous = previous;
	}

	public int getNext() {
		return this.next;
	}

	public void setNext(int next) {
		this.next = next;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
