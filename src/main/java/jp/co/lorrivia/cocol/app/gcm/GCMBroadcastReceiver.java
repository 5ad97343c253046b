/*
 * Redirects each incoming push intent to GCMIntentService in this same package by setting the
 * intent's component, so the push extras reach the service untouched.
 */
package jp.co.lorrivia.cocol.app.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives each push and hands it to GCMIntentService, holding a wake lock until the service calls
 * completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName service = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        // The wake lock is taken here, before the service starts, and the receiver returns at
        // once.
        startWakefulService(context, intent.setComponent(service));
        // Marks the broadcast as handled for any receiver later in an ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
