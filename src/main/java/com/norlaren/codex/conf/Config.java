/*
 * Holds the settings JSONFetcher reads. These are the default order of fetch methods and whether
 * the cache lives on external storage, which is decided on each call from the current mount state.
 */
package com.norlaren.codex.conf;

import android.os.Environment;

import java.util.Arrays;
import java.util.List;

public class Config {
	/**
	 * The order JSONFetcher tries when its caller names none: the network when there is one, else
	 * the cache.
	 */
	public static List<FetchMethod> getFetchMethods() {
		return Arrays.asList(FetchMethod.ANY, FetchMethod.CACHE);
	}

	/**
	 * The cache goes to files on external storage when it is mounted, else into the database.
	 */
	public static boolean useExternal() {
		// Storage mounted read-only reports a different state, so it counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
