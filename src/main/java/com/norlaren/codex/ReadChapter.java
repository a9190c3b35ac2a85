/*
 * Shows one chapter of a book: it fetches the chapter as JSON, strips a trailing heading from its
 * HTML and renders it in a WebView that is created on each load, styled with CSS read from a raw
 * resource. loadSettings must run before the fetch callback, because that callback reads the
 * fullscreen mode, zoom and text size fields it sets. Scroll position and the last-read url are
 * saved in the background through SaveAccessWorker and restored from Database when the chapter
 * loads. Previous and next chapters are opened by rewriting the url and recreating the activity,
 * and the saved-state bundle carries the new url into onCreate.
 */
package com.norlaren.codex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.norlaren.codex.conf.Config;
import com.norlaren.codex.conf.FetchMethod;
import com.norlaren.codex.customviews.ExtendedWebView;
import com.norlaren.codex.db.Database;
import com.norlaren.codex.db.UrlEntry;
import com.norlaren.codex.exception.OfflineException;
import com.norlaren.codex.info.Point;
import com.norlaren.codex.web.JSONFetcher;
import com.norlaren.codex.web.JSONListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadChapter extends ActionBarActivity implements TextToSpeech.OnInitListener {
	public final static String LAST_READ_URL_KEY = "com.norlaren.codex.LAST_READ_URL";

	public final static String SHARED_PREFERENCES_KEY = "com.norlaren.codex.chapter.SHARED_PREFERENCES_KEY";

	private ExtendedWebView webView;
	
	/**
	 * Chapter ids from the fetched JSON; a value of 0 or less means there is no such chapter, and
	 * both stay 0 until the fetch succeeds.
	 */
	private int next;
	private int prev;

	private String css;

	private String postContent;

	/**
	 * Deepest scroll offset reached; AUTO fullscreen uses it to tell a return to the top from
	 * never having scrolled.
	 */
	private int maxScroll = 0;

	private int currentScroll = 0;

	private String url;

	/**
	 * Time of the last scroll-triggered save, so saves happen at most once every 20 seconds while
	 * scrolling.
	 */
	private long lastScrollSavedTime = 0;

	private WebSettings.TextSize textSize;
	
	/**
	 * Time of the last throttled fullscreen change, for the 3 second throttle in toggleFullscreen.
	 */
	private long lastToggled = 0;

	private boolean zoom;

	private FullscreenMode fsmode;
	private boolean isFullscreen = false;
	/**
	 * Set while switching chapters so the pause and save-state callbacks of the old instance do
	 * not write progress.
	 */
	private boolean changing = false;

	private Menu optionsMenu;

	private TextToSpeech tts;

	private Point prevMouseDown;
	private boolean volumeScroll = false;
	private boolean keepScreenOn = false;

	private static enum FullscreenMode {
		NEVER, AUTO, ALWAYS;

		/**
		 * Matches the preference text case-insensitively, so "Never" gives NEVER; any other text
		 * gives null.
		 */
		public static FullscreenMode get(String input) {
			for (FullscreenMode mode : values()) {
				if (mode.name().equalsIgnoreCase(input)) {
					return mode;
				}
			}
			return null;
		}
	}

	/**
	 * Picks style2 only for the "Inverted" preference and reads the resource line by line into
	 * css. On a read error css keeps its old value and the error is reported, while a failure to
	 * close is ignored.
	 */
	private void readCSS() {
		final int id;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (sp.getString("pref_reading_css", "Default").equals("Inverted")) {
			id = R.raw.style2;
		} else {
			id = R.raw.style;
		}

		BufferedReader streamReader = new BufferedReader(new InputStreamReader(getResources().openRawResource(id)));
		StringBuilder res = new StringBuilder();
		String inputStr;
		try {
			while ((inputStr = streamReader.readLine()) != null)
				res.append(inputStr).append('\n');
			css = res.toString();
		} catch (IOException e) {
			Tools.Error(this, e);
		} finally {
			try {
				streamReader.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The activity is reused for a new chapter, so the url is replaced, the old chapter's
		// scroll cleared and the content reloaded.
		url = intent.getStringExtra("com.norlaren.codex.intents.CHAPTER_URL");
		currentScroll = 0;
		maxScroll = 0;
		load();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tts = new TextToSpeech(this, this);
		// The action bar overlays the content, which is why the page gets top padding unless the
		// mode is ALWAYS; the feature must be requested before setContentView.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		try {
			TypedValue t = new TypedValue();
			Resources.Theme theme = getTheme();
			theme.resolveAttribute(android.R.attr.windowBackground, t, true);
			// Gives the action bar the window background; a missing resource just leaves the
			// default.
			final Drawable background = getResources().getDrawable(t.resourceId);
			ActionBar ab = getSupportActionBar();
			if (ab != null) {
				ab.setBackgroundDrawable(background);
			}
		} catch (Resources.NotFoundException e) {
		}
		setContentView(R.layout.activity_read_chapter);

		readCSS();

		// After changeChapter calls recreate, onSaveInstanceState has stored the new url, so the
		// saved bundle and not the intent names the chapter to show.
		if (savedInstanceState == null) {
			url = getIntent().getStringExtra("com.norlaren.codex.intents.CHAPTER_URL");
		} else {
			url = savedInstanceState.getString("com.norlaren.codex.intents.CHAPTER_URL");
		}

		changing = false;

		load();
		// keepScreenOn is set by loadSettings, which load calls, so this check must come after
		// load.
		if (keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private void load() {
		loadSettings();
		try {
			List<FetchMethod> fetchOrder = null;
			// With cache-first enabled, the order becomes CACHE followed by the configured methods
			// without CACHE; otherwise null is passed.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
					"pref_network_cache_first", false)) {
				fetchOrder = new LinkedList<FetchMethod>();
				fetchOrder.add(FetchMethod.CACHE);
				for (FetchMethod fm : Config.getFetchMethods()) {
					if (fm != FetchMethod.CACHE)
						fetchOrder.add(fm);
				}
			}
			new JSONFetcher(this).fetch(url, new JSONListener() {
				@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
				@Override
				public void OnFetched(String result) {
					try {
						// A null result is treated as being offline, and an empty array as a
						// missing post; only the first object is used.
						if (result == null)
							throw new OfflineException();

						JSONArray arr = new JSONArray(result);

						if (arr.length() == 0)
							throw new JSONException("Could not find matching posts");

						JSONObject ret = arr.getJSONObject(0);
						prev = ret.getInt("prev_chapter");
						next = ret.getInt("next_chapter");

						// Rebuilds the menu so the previous and next items appear now that the ids
						// are known.
						invalidateOptionsMenu();
						setTitle(ret.getString("post_title"));
						webView = new ExtendedWebView(ReadChapter.this);
						webView.setId(R.id.read_chapter_webview);
						webView.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// A tap whose down and up points are less than 1 apart toggles
								// fullscreen. Returning false lets the WebView still handle the
								// touch, so scrolls and zooms work as usual.
								if (fsmode != FullscreenMode.NEVER) {
									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										prevMouseDown = new Point(event.getX(), event.getY());
									} else if (event.getAction() == MotionEvent.ACTION_UP) {
										Point current = new Point(event.getX(), event.getY());
										if (current.distanceTo(prevMouseDown) < 1) {
											toggleFullscreen(!isFullscreen);
										}
									}
								}
								return false;
							}
						});

						WebSettings settings = webView.getSettings();
						if (zoom) {
							settings.setSupportZoom(true);

							settings.setBuiltInZoomControls(true);
							settings.setDisplayZoomControls(false);
						}

						// API 14 and later take a percentage: LARGER 150, LARGEST 200, SMALLER 75,
						// SMALLEST 50, anything else 100.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							int textZoom;
							switch (textSize) {
							case LARGER:
								textZoom = 150;
								break;
							case LARGEST:
								textZoom = 200;
								break;
							case SMALLER:
								textZoom = 75;
								break;
							case SMALLEST:
								textZoom = 50;
								break;
							default:
								textZoom = 100;
							}
							settings.setTextZoom(textZoom);
						} else {
							settings.setTextSize(textSize);
						}

						// Without MULTILINE the $ anchors at the end of the input, so only an h2
						// that closes the content is removed, and .*? does not cross line breaks.
						Pattern p = Pattern.compile("<h2[^>]*>.*?</h2>$");

						postContent = p.matcher(ret.getString("post_content")).replaceFirst("") + "<br /><br /><br />";

						StringBuilder sb = new StringBuilder();
						sb.append("<html><head><style>").append(css).append("</style></head><body>")
								.append(fsmode != FullscreenMode.ALWAYS ? "<br /><br />" : "").append(postContent)
								.append("</body></html>");
						// The fixed base URL lets relative references in the content resolve
						// against it.
						webView.loadDataWithBaseURL("http://reader.example", sb.toString(), "text/html", "utf-8", "");

						webView.setOnScrollListener(new ExtendedWebView.OnWebViewScroll() {
							@Override
							public void onScrollChanged(int l, int t, int oldl, int oldt) {
								currentScroll = t;

								if (fsmode == FullscreenMode.AUTO) {
									// Bottom is the scaled content height minus the view height.
									// Reaching the top after having passed 50 px, or reaching the
									// bottom, forces the bars back and skips the throttle.
									// Otherwise, scrolling up by more than 10 px shows them and
									// any downward scroll hides them: with oldt 300, t 285 shows
									// and t 305 hides.
									int bottom = (int)(webView.getContentHeight() * webView.getScale() - webView.getHeight());
									if ((t == 0 && maxScroll > 50) || (t >= bottom)) {
										toggleFullscreen(false, true);
									} else if (t < oldt - 10) {
										toggleFullscreen(false);
									} else if (t > oldt) {
										toggleFullscreen(true);
									}
								}

								maxScroll = Math.max(maxScroll, t);
								if (System.currentTimeMillis() > lastScrollSavedTime + 20000) {
									saveAccessed();
									lastScrollSavedTime = System.currentTimeMillis();
								}
							}
						});

						// Restores the saved offset for this url and records the access straight
						// away.
						Database db = Database.get(ReadChapter.this);
						UrlEntry entry = db.getEntry(url);
						if (entry != null) {
							webView.scrollTo(0, entry.getScroll());
							currentScroll = entry.getScroll();
							saveAccessed();
						}

						// Replaces the layout with the new WebView; webView stays null until this
						// callback runs.
						setContentView(webView);

						if (fsmode == FullscreenMode.ALWAYS) {
							toggleFullscreen(true);
						}
					} catch (JSONException e) {
						Tools.Error(ReadChapter.this, e);
					} catch (OfflineException e) {
						Tools.Error(ReadChapter.this, e);
					}
				}
			}, false, true, fetchOrder);
		} catch (OfflineException e) {
			Tools.Error(this, e);
		}
	}

	/**
	 * Runs off the main thread and stores the access time and current scroll in Database, and this
	 * url as the last one read.
	 */
	private class SaveAccessWorker extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			Database.get(ReadChapter.this).setAccessedTime(ReadChapter.this.url, new Date(), currentScroll);

			SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			edit.putString(LAST_READ_URL_KEY, ReadChapter.this.url);
			edit.apply();
			return null;
		}
	}

	private void saveAccessed() {
		if (!changing)
			Tools.execute(new SaveAccessWorker());
	}

	@Override
	protected void onPause() {
		saveAccessed();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("com.norlaren.codex.intents.CHAPTER_URL", url);
		saveAccessed();
	}

	private void toggleFullscreen(boolean fullscreen) {
		toggleFullscreen(fullscreen, false);
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void enableImmersiveMode() {
		getWindow().getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	/**
	 * In ALWAYS mode on KitKat and later it uses immersive flags, and a listener re-hides the
	 * system bars 5 seconds after they become visible. Other modes change the action bar only when
	 * the state differs and, unless forced, at least 3 seconds after the last change.
	 */
	private void toggleFullscreen(final boolean fullscreen, boolean force) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && fsmode == FullscreenMode.ALWAYS) {
			if (fullscreen) {
				enableImmersiveMode();
				final Handler mHideHandler = new Handler();
				final Runnable mHideRunnable = new Runnable() {
					@Override
					public void run() {
						enableImmersiveMode();
						isFullscreen = true;
					}
				};

				getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if (visibility == View.VISIBLE) {
							mHideHandler.postDelayed(mHideRunnable, 5000);
						}
					}
				});
				isFullscreen = true;
			} else {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				isFullscreen = false;
			}
		} else if ((force || System.currentTimeMillis() - lastToggled >= 3000) && isFullscreen != fullscreen) {
			ActionBar actionBar = getSupportActionBar();
			lastToggled = System.currentTimeMillis();

			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			if (fullscreen) {
				if (actionBar != null) {
					actionBar.hide();
				} else {
					requestWindowFeature(Window.FEATURE_NO_TITLE);

				}
			} else {
				if (actionBar != null) {
					actionBar.show();
				}
			}
			getWindow().setAttributes(attrs);
			isFullscreen = fullscreen;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.read_chapter, menu);
		MenuItem prev_item = menu.findItem(R.id.action_chapter_previous);
		MenuItem next_item = menu.findItem(R.id.action_chapter_next);

		// Before the fetch completes both ids are 0, so both items start hidden.
		prev_item.setVisible(prev > 0);
		next_item.setVisible(next > 0);

		return true;
	}

	/**
	 * Replaces the last path segment with the target, for example .../book/12 to .../book/13, and
	 * recreates the activity. url must contain a '/'. A target of 0 or less changes nothing and
	 * returns false.
	 */
	private boolean changeChapter(int target) {
		boolean changed = false;
		if (target > 0) {
			String base_url = url.substring(0, url.lastIndexOf('/'));

			url = base_url + "/" + target;
			// Keeps saveAccessed from storing the old chapter's currentScroll under the new url
			// during recreate.
			changing = true;
			recreate();
			changed = true;
		}
		return changed;
	}

	@Override
	public void onInit(int status) {
		// Requests US English and shows a toast when that language is missing or unsupported, or
		// when initialization failed.
		if (status == TextToSpeech.SUCCESS) {
			int result = tts.setLanguage(Locale.US);
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Tools.makeToast(this, getResources().getString(R.string.tts_language_unsupported), Toast.LENGTH_LONG);
			}
		} else {
			Tools.makeToast(this, getResources().getString(R.string.tts_initialization_failed), Toast.LENGTH_LONG);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyTTS();
	}

	/**
	 * Stops any speech, shuts down the engine and clears the field, so a second call does nothing.
	 */
	private void destroyTTS() {
		if (tts != null) {
			if (tts.isSpeaking()) {
				tts.stop();
			}
			tts.shutdown();
			tts = null;
		}
	}

	private class AsyncTTS extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

	}

	private void toggleTTSMenuText(int stringId) {
		MenuItem item = null;
		if (item != null) {
			item.setTitle(getResources().getString(stringId));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		final int id = item.getItemId();
		if (id == R.id.action_chapter_previous) {
			changeChapter(prev);
		} else if (id == R.id.action_chapter_next) {
			changeChapter(next);
		} else if (id == R.id.action_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Picks up changes made in SettingsActivity. Orientation and the fullscreen and
		// volume-scroll settings apply at once, but text size and zoom are used only when a
		// chapter is next loaded.
		loadSettings();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean retval;
		// Until the chapter is shown there is no view to scroll, so keys act as usual.
		if (!volumeScroll || webView == null) {
			retval = super.dispatchKeyEvent(event);
		} else {
			// scroll starts at -50 (up). VOLUME_DOWN flips it to +50 and deliberately falls
			// through to share the VOLUME_UP scroll code. Only the key-down scrolls, so a press moves
			// once. The new Y is clamped at 0, and returning true for both keeps the volume keys
			// from changing the volume.
			int scroll = -50;
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				scroll *= -1;
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (event.getAction() == KeyEvent.ACTION_DOWN)
					webView.scrollTo(webView.getScrollX(), Math.max(0, webView.getScrollY() + scroll));
				retval = true;
				break;
			default:
				retval = super.dispatchKeyEvent(event);
				break;
			}
		}
		return retval;
	}

	private void loadSettings() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		fsmode = FullscreenMode.get(sp.getString("pref_reading_fullscreen_mode", "Never"));
		zoom = sp.getBoolean("pref_reading_zoom", true);

		String orientation = sp.getString("pref_reading_orientation", "Auto");
		if (orientation.equals("Landscape")) {
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (orientation.equals("Portrait")) {
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		// The stored label is upper-cased to match the enum, so "Larger" becomes LARGER; a label
		// with no matching constant makes valueOf throw IllegalArgumentException.
		textSize = WebSettings.TextSize.valueOf(sp.getString("pref_reading_text_size", "Normal").toUpperCase(Locale.US));
		volumeScroll = sp.getBoolean("pref_reading_volume_scroll", false);
		keepScreenOn = sp.getBoolean("pref_reading_keep_screen_on", false);
	}
}
