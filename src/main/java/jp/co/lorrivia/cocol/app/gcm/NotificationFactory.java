/*
 * Turns an incoming push message's extras into a ready Notification by reading its "category" code
 * and handing the extras and context to the matching builder. Each branch passes the category on
 * to that builder's getNotification.
 */
package jp.co.lorrivia.cocol.app.gcm;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

public class NotificationFactory {

	// GCMメッセージタイプ
	public static final String TYPE_POST_COMMENT_ON_MY_MESSAGE = "1"; // 自分の投稿に対するコメントPush通知
	/**
	 * Unlike the digit codes around it, this value is its own name, so it matches only a category
	 * that carries exactly this text.
	 */
	public static final String TYPE_POST_COMMENT_ON_MY_COMMENT = "TYPE_POST_COMMENT_ON_MY_COMMENT";
	public static final String TYPE_POST_MESSAGE_ON_VININAGE = "2";

	public static final String TYPE_MESSAGE_EXPIRE_ON_MY_MESSAGE = "3"; // 自分の投稿の期限切れメッセージ
	public static final String TYPE_MESSAGE_EXPIRE_ON_COMMENT = "4";
	public static final String TYPE_REMIND_MESSAGE = "6"; // リマインド通知

	private NotificationFactory() {}

	/**
	 * メッセージ内容のカテゴリーごとに本文と通知アクションをセットしたNotificationを返却する.
	 */
	public static Notification getNotification(Bundle extras, Context context) {

		Notification notification = null;

		// A missing category gives null here. Calling equals on a constant with null is false, so
		// no branch runs and null is returned, just as for an unlisted code such as "5".
		String category = extras.getString("category");

		if (TYPE_POST_COMMENT_ON_MY_MESSAGE.equals(category)) {
			notification = new CommentNotification(extras, context).getNotification(category);
		} else if (TYPE_POST_MESSAGE_ON_VININAGE.equals(category)) {
			notification = new MessageNotification(extras, context).getNotification(category);
		} else if (TYPE_MESSAGE_EXPIRE_ON_MY_MESSAGE.equals(category)) {
			notification = new MessageTimeoutNotification(extras, context).getNotification(category);
		} else if (TYPE_MESSAGE_EXPIRE_ON_COMMENT.equals(category)) {
			notification = new CommentTimeoutNotification(extras, context).getNotification(category);
		} else if (TYPE_POST_COMMENT_ON_MY_COMMENT.equals(category)) {
			notification = new ReactionNotification(extras, context).getNotification(category);
		} else if (TYPE_REMIND_MESSAGE.equals((category))) {
			notification = new ReminderNotification(extras, context).getNotification(category);
		}
		return notification;
	}

}
