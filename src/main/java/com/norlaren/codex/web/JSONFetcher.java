/*
 * Fetches the text body of a URL for a listener, trying sources in the order of a list of fetch
 * methods: WiFi network, local cache, or any network. A network fetch runs in an InternalFetcher
 * task, or inline when runOnCurrentThread is set, and can show a progress dialog or toast; it
 * finishes in onComplete. A cache hit calls onComplete directly. onComplete can store the result
 * in the Database, either inline or as an external file named by the entry id, and then calls the
 * listener. Each instance allows only one fetch call.
 */
package com.norlaren.codex.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.norlaren.codex.R;
import com.norlaren.codex.Tools;
import com.norlaren.codex.conf.Config;
import com.norlaren.codex.conf.FetchMethod;
import com.norlaren.codex.db.Database;
import com.norlaren.codex.db.UrlEntry;
import com.norlaren.codex.exception.OfflineException;
import com.norlaren.codex.exception.ServerOfflineException;
import com.norlaren.codex.io.ExternalStorageMissingException;
import com.norlaren.codex.io.FileManipulator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONFetcher {

	public enum FetchNoticeType {
		DIALOG, TOAST, NONE
	}

	/**
	 * Shared by all instances: every constructor rebuilds it, and httpGet builds it on demand if
	 * no instance has done so yet.
	 */
	private static String userAgent = null;
	/**
	 * Matches batch URLs that end in a slash and a comma-separated id list: "base/12,34" matches
	 * with group 1 "base". A single id such as "base/12" does not match, because a comma must
	 * follow the first number.
	 */
	private static Pattern pattern = Pattern
			.compile("^(.*)\\/[\\d]+,[\\d,]*$");

	private Context context;
	private ProgressDialog dialog;
	private FetchNoticeType type;
	private String caption;
	/**
	 * Tells onComplete whether to store the result. fetch sets it, and a cache hit clears it so
	 * that cached text is not written back again.
	 */
	private boolean cache;
	private boolean runOnCurrentThread;
	private JSONListener callback;
	private String url;

	public JSONFetcher(Context context) {
		this.context = context;
		this.dialog = null;
		this.type = FetchNoticeType.DIALOG;
		this.caption = "Downloading...";
		this.cache = false;
		this.runOnCurrentThread = false;
		this.callback = null;
		this.url = null;

		JSONFetcher.loadVersion(context);
	}

	public JSONFetcher(Context context, FetchNoticeType type, String caption) {
		this.context = context;
		this.dialog = null;
		this.type = type;
		this.caption = caption;
		this.cache = false;
		this.runOnCurrentThread = false;
		this.callback = null;
		this.url = null;

		JSONFetcher.loadVersion(context);
	}

	public JSONFetcher setRunOnCurrentThread(boolean useCurrent) {
		this.runOnCurrentThread = useCurrent;
		return this;
	}

	/**
	 * The first space-delimited word of http.agent is replaced by the app name, a slash and the
	 * app version, and the rest keeps its leading space because substring starts at that space; if
	 * http.agent has no space, it is appended whole.
	 */
	private static void loadVersion(Context context) {
		String version = Tools.getVersion(context);
		String ua = System.getProperty("http.agent");
		int idx = ua.indexOf(' ');
		if (idx > -1) {
			ua = ua.substring(idx);
		}
		userAgent = context.getResources().getString(R.string.app_name)
				+ "/" + version + ua;
	}

	public static String httpGet(String url, Context context)
			throws IOException, ServerOfflineException {
		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		if (userAgent == null) {
			JSONFetcher.loadVersion(context);
		}
		conn.setRequestProperty("User-Agent", userAgent);

		// Any status other than 200, including redirects and other 2xx codes, is logged and
		// reported as ServerOfflineException.
		if (conn.getResponseCode() == 200) {
			InputStream is = conn.getInputStream();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			StringBuilder out = new StringBuilder();
			String line;
			// The finally block closes the reader and disconnects even when reading fails partway
			// through.
			try {
				while ((line = reader.readLine()) != null) {
					out.append(line).append('\n');
				}
			} finally {
				reader.close();
				conn.disconnect();
			}
			return out.toString();
		} else {
			Log.e("com.norlaren.codex.json.ResponseCode", "URL " + url
					+ "; HTTP " + conn.getResponseCode());
			conn.disconnect();
			throw new ServerOfflineException();
		}
	}

	private class InternalFetcher extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String ret = null;
			// Tries each URL in order and stops at the first one that returns; each failure is
			// logged before the next URL is tried, and the result stays null if all of them fail.
			for (String url : params) {
				try {
					ret = fetch(url);
					break;
				} catch (IOException e) {
					Tools.Error(null, e);
				} catch (ServerOfflineException e) {
					Tools.Error(null, e);
				}
			}
			return ret;
		}

		private String fetch(String url) throws IOException,
				ServerOfflineException {
			return JSONFetcher.httpGet(url, context);
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread. Any error from dismissing the dialog is swallowed, so the
			// listener is still reached through onComplete.
			super.onPostExecute(result);
			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				// Dialog failed; no further action required
			}
			onComplete(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With a null context no notice is shown, and the NONE type shows nothing either.
			if (context != null) {
				if (type == FetchNoticeType.DIALOG) {
					dialog = new ProgressDialog(context);
					dialog.setMessage(caption);
					dialog.show();
				} else if (type == FetchNoticeType.TOAST) {
					Toast.makeText(context, caption, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	private void addCachedEntry(Database db, String url, String result) {

		// In external mode the entry is inserted with null content, and the result goes to a file
		// named after the returned row id, which is the name fetchViaCache reads back.
		if (Config.useExternal()) {
			long id = db.insertEntry(url, null, true);
			try {
				FileManipulator.writeExternalText(context, String.valueOf(id),
						result);
			} catch (ExternalStorageMissingException e) {
				Tools.Error(context, e);
			} catch (IOException e) {
				Tools.Error(context, e);
			}
		} else {
			db.insertEntry(url, result, true);
		}
	}

	public void onComplete(String result) {
		// A failed fetch still reaches the listener, passing null, so every listener must handle
		// null.
		if (result == null) {
			if (this.callback != null) {
				this.callback.OnFetched(null);
			}
			return;
		} else {
			if (this.cache == true) {
				Database db = Database.get(this.context);
				Matcher m;
				// Batch URLs ("base/1,2,3") are cached as one entry per item
				if ((m = pattern.matcher(this.url)).matches()) {
					// For example, the URL "base/3,7" with a response array of objects whose ID
					// fields are 3 and 7 is cached as "base/3" and "base/7", each holding a
					// one-element array. Lookups of a single item, such as base_url + "/" + id in
					// NorlarenChapterInfo, can then hit the cache.
					try {
						String base = m.group(1);
						JSONArray json = new JSONArray(result);

						for (int i = 0; i < json.length(); i++) {
							JSONArray a = new JSONArray();
							JSONObject obj = json.getJSONObject(i);
							a.put(obj);
							String url = base + "/" + obj.getInt("ID");
							this.addCachedEntry(db, url, a.toString());
						}
					} catch (JSONException ex) {
						// A batch response that cannot be parsed is wrapped as an unchecked
						// exception, because onComplete declares no checked exceptions.
						throw new RuntimeException(new OfflineException(ex));
					}
				} else {
					this.addCachedEntry(db, this.url, result);
				}
			}
		}
		if (this.callback != null) {
			this.callback.OnFetched(result);
		}
	}

	/**
	 * Fetch JSON data either from specified URL or cache
	 */

	public void fetch(String url, JSONListener callback)
			throws OfflineException {
		this.fetch(url, callback, false, true, null);
	}

	public void fetch(String url, JSONListener callback, boolean ignorecache,
			boolean cache) throws OfflineException {
		this.fetch(url, callback, ignorecache, cache, null);
	}

	public void fetch(String url, JSONListener callback, boolean ignorecache,
			boolean cache, Iterable<FetchMethod> methods)
			throws OfflineException {
		// A null URL returns silently, without calling the listener or throwing.
		if (url == null) {
			return;
		}
		this.cache = cache;

		// The stored callback doubles as the used-once flag, so a second call throws before any
		// fetch starts.
		if (this.callback != null) {
			throw new IllegalStateException(
					"JSONFetcher.fetch should only be called once per instance");
		}

		this.callback = callback;
		this.url = url;
		if (methods == null)
			methods = Config.getFetchMethods();

		// Stops at the first method that accepts the request. WIFI and ANY accept as soon as the
		// task is started, so if that download later fails, the listener gets null and later
		// methods are not tried. CACHE is skipped when ignorecache is set.
		for (FetchMethod m : methods) {
			boolean result = false;
			switch (m) {
			case WIFI:
				result = this.fetchViaWifi();
				break;
			case CACHE:
				if (ignorecache == false) {
					result = this.fetchViaCache();
				} else {
					continue;
				}
				break;
			case ANY:
				result = this.fetchViaAny();
				break;
			}
			if (result == true) {
				return;
			}
		}
		// Reached only when no method accepted the request, for example when there is no
		// connectivity and no cache entry.
		throw new OfflineException();
	}

	protected void fetchViaNetwork() {
		InternalFetcher pt = new InternalFetcher();
		// The inline path calls the task's callbacks in the same order AsyncTask uses, so the
		// listener has already run by the time fetch returns.
		if (this.runOnCurrentThread) {
			pt.onPreExecute();
			String json = pt.doInBackground(this.url);
			pt.onPostExecute(json);
		} else {
			Tools.execute(pt, this.url);
		}
	}

	protected boolean fetchViaWifi() {
		if (Tools.isWifiConnected(this.context) == true) {
			this.fetchViaNetwork();
			return true;
		} else {
			return false;
		}
	}

	protected boolean fetchViaCache() {
		Database db = Database.get(this.context);
		UrlEntry ce = db.getEntry(this.url);
		if (ce == null) {
			Log.i("Fetcher", "Could not find entry for " + this.url
					+ ", abandoning fetching by cache.");
		} else {
			// The storage mode decides where cached content is read from. A read error is logged
			// and the method returns false, so fetch moves on to the next method.
			if (Config.useExternal()) {
				try {
					String json = FileManipulator.readExternalText(context,
							String.valueOf(ce.getId()));
					this.cache = false;
					this.onComplete(json);
					return true;
				} catch (ExternalStorageMissingException e) {
					Tools.Error(context, e);
				} catch (IOException e) {
					Tools.Error(context, e);
				}
			} else {
				String json = db.getCachedContent(ce.getId());
				if (json != null) {
					this.cache = false;
					this.onComplete(json);
					return true;
				}
			}
		}
		return false;
	}

	protected boolean fetchViaAny() {
		if (Tools.isNetworkAvailable(this.context) == true) {
			this.fetchViaNetwork();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Lets the owner close the progress dialog early; any error while dismissing is swallowed.
	 */
	public void dismiss() {
		try {
			if (this.dialog != null && this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
		} catch (Exception e) {
			// Dialog failed; no further action required
		}
	}
}
