/*
 * Handles Google Cloud Messaging intents on the IntentService worker thread. A data message naming
 * a favorited novel, with a chapter title and url, posts a notification that opens that chapter
 * and, when the auto-download preference is on, fetches the chapter on this same thread. A send
 * error posts an error notice, while messages for other novels, incomplete messages and other
 * types are dropped. Every intent, handled or not, ends by releasing the wake lock held for it by
 * the broadcast receiver.
 */
package com.norlaren.codex;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.norlaren.codex.db.Database;
import com.norlaren.codex.db.FavoriteEntry;
import com.norlaren.codex.exception.OfflineException;
import com.norlaren.codex.web.JSONFetcher;

public class GcmIntentService extends IntentService {
	/**
	 * Every new-chapter notification uses this id, so each new one replaces the previous one. A
	 * notice without a chapter, such as an error, uses the next id.
	 */
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;
	private static final String TAG = "GcmIntentService";
	
	public GcmIntentService() {
        super("GcmIntentService");
    }

	/**
	 * Posts nothing when pref_notification_on is false; it defaults to true. A null url yields a
	 * notice with no tap action.
	 */
	@SuppressLint("NewApi")
	private void sendNotification(Context context, String title, String msg,
			String novelUrl, String url) {
		// Used to check the value of the data stored in preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean notify =  prefs.getBoolean("pref_notification_on", true);
		if (notify) {
			// Gets an instance of the NotificationManager service
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// Intent to be launched when the notification is pushed
			Intent intent = new Intent(context, ReadChapter.class);
	        // ReadChapter receives the chapter url; SINGLE_TOP reuses an instance already on top
	        // instead of stacking another.
	        intent.putExtra("com.norlaren.codex.intents.CHAPTER_URL", url);
			
	        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
	        PendingIntent contentIntent;
	        // On API 16 and up, unless pref_notification_preserve_structure is turned off, back
	        // navigation from the chapter goes through MainActivity, NovelsActivity and the
	        // novel's chapter list, which needs novelUrl; otherwise only the chapter activity is
	        // launched.
	        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	        		&& PreferenceManager.getDefaultSharedPreferences(this).
	        		getBoolean("pref_notification_preserve_structure", true)) {
				TaskStackBuilder stack = TaskStackBuilder.create(this);
	            stack.addParentStack(MainActivity.class);
	            stack.addNextIntent(new Intent(this, MainActivity.class));
	            stack.addNextIntent(new Intent(this, NovelsActivity.class));
	            Intent i = new Intent(this, NovelChapterList.class);
	            i.putExtra("com.norlaren.codex.intents.REQUEST_URL", novelUrl);
	            stack.addNextIntent(i);
	            stack.addNextIntent(intent);
	            
	            // Adds the Intent to the top of the stack
	            // Gets a PendingIntent containing the entire back stack
	            contentIntent = stack.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				// Request code 0 with FLAG_UPDATE_CURRENT makes the notifications share one
				// PendingIntent whose extras are replaced by the newest chapter.
				contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			
			// The ringtone preference holds a content uri string; when unset, the system
			// notification sound uri is used.
			Uri ringtone = Uri.parse(prefs.getString("pref_notification_ringtone", "content://settings/system/notification_sound"));
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			.setContentTitle(title).setSmallIcon(R.drawable.ic_launcher)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
			.setContentText(msg).setSound(ringtone)
			.setAutoCancel(true);

			// Without a chapter url there is nothing to open.
			if (url != null) {
				mBuilder.setContentIntent(contentIntent);
			}

			mNotificationManager.notify(url != null ? NOTIFICATION_ID : NOTIFICATION_ID + 1, mBuilder.build());
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any message types
             * not handled here are ignored.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            	// The notice text includes the whole extras bundle; null urls give it no tap
            	// action and the secondary id.
            	sendNotification(this, "Codex error", "Send error: " + extras.toString(), null, null);
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                process(this, extras);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Returns silently when novel_url is absent, the novel is not a favorite, or either chapter
	 * field is missing, so only favorites produce notices.
	 */
	private void process(Context context, Bundle extras) {
		String novel_url = extras.getString("novel_url");
		if (novel_url == null) {
			return;
		}
		Database db = Database.get(context);
		FavoriteEntry favorite = db.getFavorite(novel_url);
		Resources res = context.getResources();
		if (favorite != null) {
			String chapter_title = extras.getString("chapter_title");
			String chapter_url = extras.getString("chapter_url");
			if (chapter_title == null || chapter_url == null) {
				return;
			}
			
			// The two resource format strings are filled with the favorite's stored title and the
			// chapter title.
			sendNotification(
					context,
					String.format(res.getString(R.string.notification_title), favorite.getTitle()),
					String.format(res.getString(R.string.notification_message), chapter_title),
					novel_url,
					chapter_url);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	    	// Auto-download stays off unless the user enables it.
	    	boolean download =  sp.getBoolean("pref_network_auto_download", false);
	    	if (download) {
				try {
					// The fetch is asked to run on the current thread, here the IntentService
					// worker, ahead of the wake lock release in onHandleIntent.
					new JSONFetcher(this, JSONFetcher.FetchNoticeType.NONE, null)
	        				.setRunOnCurrentThread(true)
	        				.fetch(chapter_url, null, true, true);
				} catch (OfflineException e) {
					// When offline, an error notice is posted; the chapter notice already shown
					// stays, since the error uses a different id.
					sendNotification(context, "Codex error", 
							res.getString(R.string.auto_download_failed), null,  null);
				}
	    	}
		}
	}
}
