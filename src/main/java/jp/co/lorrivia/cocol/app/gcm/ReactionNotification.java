/*
 * Builds the notification for a push whose title is notif_5_title and whose text is the "body"
 * extra. Its tap intent is AbstractNotification's intent with the push's "message_id" added,
 * matching the other message-ID classes in this package.
 */
package jp.co.lorrivia.cocol.app.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.home.HomeActivity;

public class ReactionNotification extends AbstractNotification {

	public ReactionNotification(Bundle extras, Context context) {
		super(extras, context);
	}

	/**
	 * Joins title and body as "<title>: <body>". The event title and event text methods below
	 * return the same two parts separately.
	 */
	@Override
	public String getNotificationMessage() {
		// BODY
		StringBuilder message = new StringBuilder(context.getString(R.string.notif_5_title));
		// The chained appends give the same "<title>: <body>" as the separate appends in the
		// sibling classes; a missing body shows as "null".
		message.append(": ").append(extras.getString("body"));
		return message.toString();
	}

	@Override
	public Intent getNotificationIntent(String category) {

		// Adds the push's message_id to the base intent under INTENT_KEY_MESSAGE_ID. If the key is
		// missing, the extra is null.
		Intent notificationIntent = super.getNotificationIntent(category);
		String id = extras.getString("message_id");
		// Stored under HomeActivity's key, so HomeActivity is the reader of this value.
		notificationIntent.putExtra(HomeActivity.INTENT_KEY_MESSAGE_ID, id);

		return notificationIntent;
	}

	@Override
	public String getNotificationEventTitle() {
		// Same resource as the ticker prefix above.
		return context.getString(R.string.notif_5_title);
	}

	@Override
	public String getNotificationEventText() {
		return extras.getString("body");
	}
}
