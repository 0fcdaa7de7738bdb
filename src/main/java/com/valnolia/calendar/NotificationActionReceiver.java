/*
 * Handles taps on the Snooze and Stop actions of alarm notifications. Both actions silence
 * AlarmSoundService, and snooze also queues SnoozeWorker with the eventId and userId. Afterwards,
 * the notification posted under eventId.hashCode() is cancelled.
 */
package com.valnolia.calendar;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class NotificationActionReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationAction";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String eventId = intent.getStringExtra("eventId");
        String userId = intent.getStringExtra("userId");
        
        Log.d(TAG, "📲 Notification action received: " + action + " for event: " + eventId);

        // Any other action falls through to the dismissal below without stopping the sound.
        if ("SNOOZE_ACTION".equals(action)) {
            handleSnooze(context, eventId, userId);
        } else if ("STOP_ACTION".equals(action)) {
            handleStop(context, eventId);
        }

        // Always dismiss the notification
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null eventId skips the cancel, since no notification id can be derived from it.
        if (nm != null && eventId != null) {
            nm.cancel(eventId.hashCode());
        }
    }

    private void handleSnooze(Context context, String eventId, String userId) {
        Log.d(TAG, "⏰ Snoozing event: " + eventId + ", userId: " + userId);
        
        // Stop ringing first
        AlarmSoundService.stopService(context);

        // Enqueue Work for reliable snooze (Works even if app is closed)
        Data inputData = new Data.Builder()
                .putString("eventId", eventId)
                .putString("userId", userId)
                .build();

        OneTimeWorkRequest snoozeRequest = new OneTimeWorkRequest.Builder(SnoozeWorker.class)
                .setInputData(inputData)
                .build();

        // The request has no constraints or delay, so it runs as soon as WorkManager schedules it;
        // WorkManager also persists it and applies its retry results.
        WorkManager.getInstance(context).enqueue(snoozeRequest);
        Log.d(TAG, "👷 Snooze work enqueued!");
    }

    private void handleStop(Context context, String eventId) {
        Log.d(TAG, "🛑 Stopping alarm for event: " + eventId);
        AlarmSoundService.stopService(context);
        Log.d(TAG, "✅ Notification dismissed");
    }
}
