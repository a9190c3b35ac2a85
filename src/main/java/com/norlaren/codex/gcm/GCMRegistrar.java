package com.norlaren.codex.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.norlaren.codex.R;
import com.norlaren.codex.Tools;
import com.norlaren.codex.exception.OfflineException;
import com.norlaren.codex.web.JSONFetcher;
import com.norlaren.codex.web.JSONListener;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Obtains a GCM registration ID and reports it to the backend. The ID is kept in preferences only
 * after the backend confirms it.
 */
public class GCMRegistrar {
	private static final String SHAREDPREFERENCES_KEY = "com.norlaren.codex.GCM";
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	@SuppressWarnings("unused")
	private static final String TAG = "GCMRegistrar";

	private String regid;

	private Context context;

	private GoogleCloudMessaging gcm;

	public GCMRegistrar(Context context) {
		this.context = context;
	}

	/**
	 * An empty stored ID, or one saved under another app version, triggers a fresh GCM
	 * registration. Otherwise the stored ID is sent to the backend again.
	 */
	public void register() {
		gcm = GoogleCloudMessaging.getInstance(context);
		regid = getRegistrationId(context);

		if (regid.isEmpty()) {
			registerInBackground();
		} else {
			this.sendRegistrationIdToBackend();
		}

	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app version in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		// gcm.register blocks on the network, so it runs off the main thread.
		Tools.execute(new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;
					// We only persist the registration ID when it is
					// successfully registered with our Server - this way we
					// ensure the GCM platform will reach us.
					sendRegistrationIdToBackend();
				} catch (IOException ex) {
					// Nothing is stored on failure, so the next call to register() tries again.
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}, null, null, null);
	}

	private void sendRegistrationIdToBackend() {
		// The request bypasses the cache and does not store the reply, so every call reaches the
		// network.
		try {
			(new JSONFetcher(this.context, JSONFetcher.FetchNoticeType.NONE,
					null)).fetch(
					"http://reader-backend.example/gcm/register.php?id=" + regid,
					new JSONListener() {

						@Override
						public void OnFetched(String result) {
							try {
								// Only a reply whose "error" field equals "success" stores the ID.
								// Any exception, including one from a null result after a failed
								// fetch, shows the failure toast instead.
								JSONObject obj = new JSONObject(result);
								String error = obj.getString("error");
								if (error.equals("success")) {
									storeRegistrationId(context, regid);
								}
							} catch (Exception e) {
								try {
									Tools.makeToast(context, context
											.getResources().getString(R.string.gcm_failed),
											Toast.LENGTH_LONG);
								} catch (Exception e2) {
									// Toast failed; that is none of our
									// business
								}
							}

						}
					}, true, false);
		} catch (OfflineException e1) {
			// No fetch method was available, so the ID stays unstored.
			Tools.Error(null, e1);
		}
	}

	/**
	 * Stores the registration ID and the app version in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		// Saving the app version lets getRegistrationId discard the ID after an update.
		String appVersion = Tools.getVersion(context);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putString(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * <p>
	 * If result is empty, the registration has failed.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty() == true) {
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		String registeredVersion = prefs.getString(PROPERTY_APP_VERSION,
				"Unknown");
		// A missing stored version defaults to "Unknown", which counts as a mismatch unless the
		// current version equals that text.
		String currentVersion = Tools.getVersion(context);
		if (!registeredVersion.equals(currentVersion)) {
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return context.getSharedPreferences(SHAREDPREFERENCES_KEY, Context.MODE_PRIVATE);
	}
}
