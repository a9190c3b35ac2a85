/*
 * Holds stateless static helpers. They cover error reporting that logs and posts a toast to the
 * main looper, relative time text, and strict parsing of the server's timestamp. They also run
 * AsyncTasks in parallel, read the app version, and check connectivity, counting a network as
 * present only when it reports connected.
 */
package com.norlaren.codex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens, the fetcher and the push code.
 */
public class Tools {
	private static final String TAG = "com.norlaren.codex";

	/**
	 * Logs the error and, when there is a context, shows its message. Safe off the main thread.
	 */
	public static void Error(Context context, Throwable e) {
		// String.valueOf turns a null message into the text "null", so the log line always has a
		// message.
		Log.e(TAG, String.valueOf(e.getMessage()), e);
		if (context != null) {
			// An exception built without a message shows its class's simple name instead.
			makeToast(context, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(),
					Toast.LENGTH_LONG);
		}
	}

	/**
	 * Shows the toast on the main thread, whichever thread calls.
	 */
	public static void makeToast(final Context context, final String text, final int duration) {
		// A new handler bound to the main looper is created on each call, so background threads
		// such as fetch callbacks can report. The toast appears later, after this method has
		// returned.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, duration).show();
			}
		});
	}

	public static String getTimeAgo(Date date, Context context) {
		// The text is relative to now with a resolution of one minute, so seconds are never shown.
		return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/**
	 * Parses the API's "updated" format, yyyy-MM-dd HH:mm:ss.
	 */
	public static Date parseDate(String text) throws ParseException {
		// Parsed in the device's default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// With leniency off, out-of-range values such as month 13 throw ParseException instead of
		// rolling over into the next year, and so does text like "someday".
		format.setLenient(false);
		return format.parse(text);
	}

	@SafeVarargs
	public static <Params> void execute(AsyncTask<Params, ?, ?> task, Params... params) {
		// Runs on the shared parallel pool rather than the serial default, so one slow request
		// does not hold up the others. AppTestBase waits on this same pool.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "Unknown";
		}
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Only wifi counts; any other connected network type returns false.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isNetworkAvailable(Context context) {
		return getActiveNetwork(context) != null;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that exists but is not connected, for example one still connecting, counts as
		// no network.
		return info != null && info.isConnected() ? info : null;
	}
}
