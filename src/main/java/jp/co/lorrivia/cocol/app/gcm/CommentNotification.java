/*
 * Builds the notification for one kind of push from the extras Bundle and Context that
 * AbstractNotification holds. The title is the notif_1_title string, and the text is the "body"
 * extra. The tap intent is the base class's intent with the push's "message_id" added for
 * HomeActivity.
 */
package jp.co.lorrivia.cocol.app.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.home.HomeActivity;

public class CommentNotification extends AbstractNotification {

	public CommentNotification(Bundle extras, Context context) {
		super(extras, context);
	}

	@Override
	public String getNotificationMessage() {
		// The ticker is the title, then ": ", then the body, e.g. "Title: hello". A missing body
		// is appended as "null".
		StringBuilder message = new StringBuilder(context.getString(R.string.notif_1_title));
		message.append(": ");
		message.append(extras.getString("body"));
		return message.toString();
	}

	@Override
	public Intent getNotificationIntent(String type) {
		// The type is passed to the base intent unchanged.
		Intent notificationIntent = super.getNotificationIntent(type);
		// notificationIntentにメッセージIDをセットする
		String id = extras.getString("message_id");
		// The payload's message ID is passed to HomeActivity alongside the type, and is null if
		// absent.
		notificationIntent.putExtra(HomeActivity.INTENT_KEY_MESSAGE_ID, id);
		return notificationIntent;
	}

	@Override
	public String getNotificationEventTitle() {
		// The same string starts the ticker text, so the separate title and the ticker always
		// agree.
		return context.getString(R.string.notif_1_title);
	}

	@Override
	public String getNotificationEventText() {
		return extras.getString("body");
	}

}
