/*
 * Builds the notification for a push whose title is notif_6_title and whose text is the "body"
 * extra. Unlike the other notification classes in this package, it leaves AbstractNotification's
 * tap intent as it is.
 */
package jp.co.lorrivia.cocol.app.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.co.lorrivia.cocol.app.R;

/**
 * Notification for the reminder category "6". It builds the same "<title>: <body>" text as the
 * other notification classes.
 */
public class ReminderNotification extends AbstractNotification {

    public ReminderNotification(Bundle extras, Context context) {
        super(extras, context);
    }

    @Override
    public String getNotificationMessage() {
        // BODY
        StringBuilder message = new StringBuilder(context.getString(R.string.notif_6_title));
        // A push without a "body" gives "<title>: null".
        message.append(": ").append(extras.getString("body"));
        return message.toString();
    }

    @Override
    public Intent getNotificationIntent(String category) {

        // Adds no extras beyond the base intent, so the opened screen receives no message ID.
        return super.getNotificationIntent(category);
    }
    
    @Override
    public String getNotificationEventTitle() {
        // The same resource that starts the ticker, so title and ticker always match.
        return context.getString(R.string.notif_6_title);
    }

    @Override
    public String getNotificationEventText() {
        // Null when the push has no "body", whereas the ticker spells it as "null".
        return extras.getString("body");
    }
}
