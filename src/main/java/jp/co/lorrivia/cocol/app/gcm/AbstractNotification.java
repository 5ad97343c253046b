/*
 * Builds the status bar notification for a push message. Subclasses supply the ticker, title and
 * body text, and getNotification puts them into a NotificationCompat builder together with a
 * PendingIntent that opens HomeActivity carrying the notification type. That PendingIntent always
 * uses request code 0 with FLAG_UPDATE_CURRENT, so a newer notification's type replaces the extras
 * held by any earlier one still pending.
 */
package jp.co.lorrivia.cocol.app.gcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.home.HomeActivity;

/**
 * プッシュ通知用スーパークラス
 */
public abstract class AbstractNotification {

	/**
	 * Kept for subclasses, which build their texts from these values.
	 */
	protected Bundle extras;
	protected Context context;

	public static final int NOTIFICATION_VERSION = 1;

	public AbstractNotification(Bundle extras, Context context) {
		this.extras = extras;
		this.context = context;
	}

	/**
	 * NotificationManager に notifyする Notification を取得します。
	 *
	 * @param type 通知種別
	 * @return Notification
	 */
	public Notification getNotification(String type) {
		// 通知時のアクション
		Intent notificationIntent = getNotificationIntent(type);

		// NotificationCompat
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Decoded from the launcher drawable anew on every call.
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// The three abstract getters are called here, while the notification is being built;
		// setWhen stamps the current time.
		builder.setTicker(getNotificationMessage()).setSmallIcon(R.drawable.ic_small).setLargeIcon(largeIcon)
				.setContentTitle(getNotificationEventTitle()).setContentText(getNotificationEventText())
				.setContentIntent(contentIntent).setWhen(System.currentTimeMillis());
		return builder.build();
	}

	/**
	 * 通知に紐付けられたActivityを起動するIntentを取得します。
	 *
	 * @param type 通知種別
	 * @return Intent
	 */
	public Intent getNotificationIntent(String type) {
		// CLEAR_TASK works only together with NEW_TASK; the pair clears the app's existing task
		// and starts HomeActivity as its new root.
		Intent notificationIntent = new Intent(context, HomeActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// HomeActivity reads the type under this key.
		notificationIntent.putExtra(HomeActivity.INTENT_KEY_NOTIFICATION_TYPE, type);
		return notificationIntent;
	}

	/**
	 * NotificationMessage(ティッカー表示文字列)を取得します。
	 *
	 * @return
	 */
	public abstract String getNotificationMessage();

	/**
	 * NotificationEventTitle(Notificationのウィンドウ表示タイトル)を取得します。
	 *
	 * @return
	 */
	public abstract String getNotificationEventTitle();

	/**
	 * NotificationEventText(Notificationのウィンドウ表示テキスト)を取得します。
	 *
	 * @return
	 */
	public abstract String getNotificationEventText();

}
