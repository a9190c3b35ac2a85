/*
 * Groups chapters under a volume title and derives volume-wide flags from them. isDownloaded and
 * isSelected are true only when every chapter's flag is true, while setDownloaded, setSelected and
 * recheck pass the call on to each chapter in turn.
 */
package com.norlaren.codex.info;

import java.util.ArrayList;
import java.util.List;

public class NorlarenVolumeInfo {
	private String title;
	private List<NorlarenChapterInfo> chapters = new ArrayList<NorlarenChapterInfo>();

	public NorlarenVolumeInfo(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	/**
	 * Returns the live list, so changes made by a caller alter this volume.
	 */
	public List<NorlarenChapterInfo> getChapters() {
		return this.chapters;
	}

	public void add(NorlarenChapterInfo ci) {
		this.chapters.add(ci);
	}
	
	public NorlarenChapterInfo get(int i) {
		return this.chapters.get(i);
	}

	public String toString() {
		return this.title;
	}

	/**
	 * An empty volume counts as downloaded because the loop finds no chapter that says otherwise;
	 * isSelected behaves the same way.
	 */
	public boolean isDownloaded() {
		for (NorlarenChapterInfo ch : this.chapters) {
			if (ch.isDownloaded() == false) {
				return false;
			}
		}
		return true;
	}

	public void setDownloaded(boolean downloaded) {
		for (NorlarenChapterInfo ch : this.chapters) {
			ch.setDownloaded(downloaded);
		}
	}

	public void recheck() {
		for (NorlarenChapterInfo ch : this.chapters) {
			ch.recheck();
		}
	}
	
	public boolean isSelected() {
		for (NorlarenChapterInfo ch : this.chapters) {
			if (!ch.isSelected()) {
				return false;
			}
		}
		return true;
	}
	
	public void setSelected(boolean selected) {
		for (NorlarenChapterInfo ch : this.chapters) {
			ch.setSelected(selected);
		}
	}
}
