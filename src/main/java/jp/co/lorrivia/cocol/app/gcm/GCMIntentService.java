package jp.co.lorrivia.cocol.app.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.co.lorrivia.cocol.app.Constant;
import jp.co.lorrivia.cocol.app.R;

/**
 * Handles messages passed on by GCMBroadcastReceiver and posts them as notifications. Every
 * received intent is completed at the end to release the wake lock.
 */
public class GCMIntentService extends IntentService {

	private static final String TAG = GCMIntentService.class.getSimpleName();

	/**
	 * コンストラクタ
	 */
	public GCMIntentService() {
		// IntentService uses this string only to name its worker thread.
		super(Constant.GCM_SENDER_ID);
		Log.d(TAG, "GCMIntentService created.");
	}

	/*
	 * （非 Javadoc）
	 *
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Empty extras are skipped, but the wake lock is still released below.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; ignore any message types that are not handled here.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.e(TAG, "onHandleIntent MESSAGE_TYPE_SEND_ERROR=" + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.w(TAG, "onHandleIntent MESSAGE_TYPE_DELETED=" + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
				// Post Notification of received message.
				notificate(extras, getApplicationContext());
				Log.i(TAG, "Received: " + extras.toString());
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Notificationを生成する。
	 *
	 * @param context
	 * @param bundle
	 */
	private void notificate(Bundle bundle, Context context) {
		Log.d(TAG, "notificate=" + bundle);

		// NotificationFactoryからNotificationを生成する
		Notification notification = NotificationFactory.getNotification(bundle, context);

		// The factory may return null, and then nothing is shown.
		if (notification != null) {
			// The pattern alternates off and on times in milliseconds: no delay, then three 200 ms
			// pulses separated by gaps of 100 ms and 200 ms.
			notification.vibrate = new long[] { 0, 200, 100, 200, 200, 200 };
			// Parsed as a long because 0xffffa500 (4294944000) exceeds Integer.MAX_VALUE. The int
			// cast below keeps the same 32 ARGB bits as a negative int.
			long color = Long.parseLong("ffffa500", 16);
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = (int) color;
			notification.ledOnMS = 500;
			notification.ledOffMS = 2000;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// A fixed ID means each new message replaces the previous notification instead of
			// stacking.
			mNotificationManager.notify(R.string.app_name, notification);
		}
	}
}
