/*
 * Callback that receives the fetched text, or null when fetching failed.
 */
package com.norlaren.codex.web;

public interface JSONListener {
	public void OnFetched(String json);
}
