/*
 * Stand-in for Google Play services' GoogleCloudMessaging, which no package registry here serves.
 * It holds only the members that the app calls; no message ever reaches it from outside, and
 * register() makes the id here instead of asking a push service for one.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * The type that a push intent carries in its message_type extra; a plain message when none.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}

	/**
	 * A registration id made for this app and the sender.
	 */
	public String register(String senderId) throws IOException {
		// This stub never fails, unlike Google Play services, where register contacts the push
		// service and throws IOException when it cannot be reached.
		return this.context.getPackageName() + "." + senderId;
	}
}
