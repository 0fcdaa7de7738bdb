/*
 * Turns FCM data messages whose type is ALARM into a persistent, full-screen alarm notification
 * and, unless a call is active or the chosen sound is none, starts AlarmSoundService to loop the
 * sound. The user's notificationsEnabled and notificationSound values are read from the
 * CapacitorStorage preferences, and a sound sent in the payload overwrites the stored one. The
 * notification id and the request codes of the full-screen, snooze and stop PendingIntents are all
 * eventId.hashCode(), the same id NotificationActionReceiver cancels when Snooze or Stop is
 * tapped. Any other message type is only logged.
 */
package com.valnolia.calendar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM_Service";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "📨 FCM Message received from: " + remoteMessage.getFrom());

        // Only data messages are handled; a message with an empty data map goes straight to the
        // notification-payload log below.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            Log.d(TAG, "📦 Data Payload: " + data.toString());

            String type = data.get("type");
            
            // A missing type gives null, which fails this check, so only an explicit ALARM type
            // produces an alarm.
            if ("ALARM".equals(type)) {
                // Check if notifications are enabled
                SharedPreferences prefs = getSharedPreferences("CapacitorStorage", MODE_PRIVATE);
                // The value is stored as a string, not a boolean; any value other than "false",
                // including a missing key, lets the alarm through.
                String notificationsEnabled = prefs.getString("notificationsEnabled", "true");
                
                if ("false".equals(notificationsEnabled)) {
                    Log.d(TAG, "🔇 Notifications are disabled by user, skipping notification");
                    return;
                }
                
                String title = data.get("title");
                String body = data.get("body");
                String eventId = data.get("eventId");
                String userId = data.get("userId");
                String sound = data.get("sound");
                
                Log.d(TAG, "⏰ ALARM type detected - showing notification with sound: " + sound);
                showAlarmNotification(title, body, eventId, userId, sound);
            }
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "📬 Notification Message Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Resolves the sound, makes sure a channel for it exists, builds the notification with its
     * three PendingIntents, posts it under a short wake lock and then starts looping playback. The
     * channel must exist before notify on Android O and later, and AlarmSoundService is handed the
     * same notification id that nm.notify uses.
     */
    private void showAlarmNotification(String title, String body, String eventId, String userId, String sound) {
        
        Log.d(TAG, "✅ Proceeding with notification (Token validity handled by backend)");

        // ✅ Check if audio is in use (Smart Silent Notification)
        boolean audioInUse = isAudioInUse();

        // ✅ SOUND LOGIC: Prioritize Server Payload > Local Storage
        String finalSound = sound;
        SharedPreferences prefs = getSharedPreferences("CapacitorStorage", MODE_PRIVATE);
        
        // An empty string counts as absent. A payload sound is also written back to
        // notificationSound, so a later alarm without one reuses it.
        if (sound != null && !sound.isEmpty()) {
            // 1. Use the sound provided by the server
            Log.d(TAG, "🔊 Using sound from PAYLOAD: " + sound);
            // Update local storage to match for consistency
            prefs.edit().putString("notificationSound", sound).apply();
        } else {
            // 2. Fallback to local storage (if server didn't specify)
            finalSound = prefs.getString("notificationSound", "soft_bell");
            Log.d(TAG, "🔊 Using sound from LOCAL STORAGE: " + finalSound);
        }
        
        // With no payload sound and nothing stored, finalSound is soft_bell; isNone is true only
        // for the exact name none.
        boolean isNone = "none".equals(finalSound);
        
        // ✅ DYNAMIC CHANNEL: Create unique channel name based on sound
        String CHANNEL_ID = "alarm_channel_v2_" + finalSound;
        // There is one channel per sound name because Android fixes a channel's sound once the
        // channel is created, so a different sound needs a new channel id. For example, calm_chime
        // gives alarm_channel_v2_calm_chime, and an unknown name xyz gives alarm_channel_v2_xyz
        // while still playing soft_bell through the default branch.
        createNotificationChannel(CHANNEL_ID, finalSound);

        // Map sound preference to resource ID
        int soundResId = getSoundResourceId(finalSound);
        // For none the id is -1 and soundUri stays null; otherwise it is an android.resource URI
        // built from the package name and the numeric raw id.
        Uri soundUri = (soundResId != -1) ? Uri.parse("android.resource://" + getPackageName() + "/" + soundResId) : null;
        
        Log.d(TAG, "🔊 Using sound preference: " + finalSound + " with channel: " + CHANNEL_ID);

        // Intent to open the main app (fallback)
        Intent appIntent = new Intent(this, MainActivity.class);
        // Request code 0 and no extras: tapping the body just opens the app, and MainActivity's
        // notification handling finds no eventId or action to act on.
        PendingIntent appPendingIntent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_IMMUTABLE);

        // Intent to launch AlarmActivity instantly as fullscreen
        Intent alarmIntent = new Intent(this, AlarmActivity.class);
        // NEW_TASK is required because a Service has no activity task of its own to launch into;
        // CLEAR_TOP clears anything stacked above an existing AlarmActivity.
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        alarmIntent.putExtra("eventId", eventId);
        alarmIntent.putExtra("userId", userId);
        alarmIntent.putExtra("eventTitle", title);
        alarmIntent.putExtra("eventBody", body);
        
        // The per-event request code keeps each event's extras apart, and FLAG_UPDATE_CURRENT
        // makes a repeated alarm for the same eventId replace the extras of the earlier
        // PendingIntent instead of reusing stale ones.
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, 
            eventId.hashCode(), 
            alarmIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Individual snooze action
        PendingIntent snoozePendingIntent = createSnoozeIntent(eventId, userId);
        
        // Stop action to kill the sound
        PendingIntent stopPendingIntent = createStopIntent(eventId);

        // The notification is ongoing and not auto-cancelling, so it stays until it is cancelled
        // by id, as NotificationActionReceiver does. setOnlyAlertOnce keeps a re-post under the
        // same id from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info) 
                .setContentTitle(title != null ? title : "⏰ Event Reminder")
                .setContentText(body != null ? body : "Your event is starting now!")
                .setAutoCancel(false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(appPendingIntent)
                .setFullScreenIntent(fullScreenPendingIntent, true) // INSTANT POPUP
                .setSortKey("0")
                .setColorized(true)
                .setColor(0xFF009688) 
                .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(body != null ? body : "Your event is starting now!"))
                .addAction(R.drawable.ic_launcher_foreground, "⏰ Snooze 5min", snoozePendingIntent)
                .addAction(R.drawable.ic_launcher_foreground, "🛑 Stop", stopPendingIntent);

        // Set sound and vibrate based on audio state and preference
        // If audio is in use or sound is 'none', the notification is explicitly silent
        if (audioInUse || isNone) {
             // setSilent suppresses sound and vibration for this notification, so a busy phone or
             // the none choice stays quiet even on a channel that has a sound.
             if (audioInUse) Log.d(TAG, "🔇 Audio in use, notification will be SILENT");
             if (isNone) Log.d(TAG, "🔇 Preference is NONE, notification will be SILENT");
             builder.setSilent(true); // Explicitly silent
        } else {
             // setSound and setVibrate only take effect before Android O; from O on, the channel's
             // sound and pattern apply. The pattern waits 0 ms, vibrates 1000 ms, pauses 500 ms,
             // then vibrates 1000 ms.
             if (soundUri != null) builder.setSound(soundUri);
             builder.setVibrate(new long[]{0, 1000, 500, 1000});
        }

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // This is the same hash as the PendingIntent request codes and the receiver's cancel
            // call, so all of them refer to one event; two eventIds with equal hashes would share
            // a notification.
            int notificationId = eventId.hashCode();
            
            // AGGRESSIVE WAKELOCK: To show heads-up immediately
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = null;
            if (pm != null) {
                // The 3000 ms timeout lets the lock expire by itself if anything below throws
                // before the explicit release. FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the
                // screen on so the alarm is visible.
                wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "VoiceCalendar:AlarmWakeLock");
                wl.acquire(3000); 
            }

            // Show the notification
            nm.notify(notificationId, builder.build());
            Log.d(TAG, "✅ Persistent CALL-priority alarm notification displayed");

            // START SERVICE for sound loop (only if not audioInUse AND not none)
            if (!audioInUse && !isNone) {
                // From Android O, a background start must use startForegroundService, and the
                // started service then has to call startForeground within a few seconds. Any
                // exception while starting is logged, and the posted notification remains without
                // looping sound.
                try {
                    Intent serviceIntent = new Intent(this, AlarmSoundService.class);
                    // soundResId is never -1 here: only none maps to -1, and isNone is false on
                    // this path.
                    serviceIntent.putExtra("soundResId", soundResId);
                    serviceIntent.putExtra("eventTitle", title);
                    serviceIntent.putExtra("eventBody", body);
                    serviceIntent.putExtra("eventId", eventId);
                    serviceIntent.putExtra("userId", userId);
                    serviceIntent.putExtra("notificationId", notificationId);
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                    Log.d(TAG, "🔊 Started AlarmSoundService for looping playback");
                } catch (Exception e) {
                    Log.e(TAG, "❌ Failed to start AlarmSoundService", e);
                }
            } else {
                 Log.d(TAG, "🔇 Skipping sound service (Audio in use OR 'None' selected)");
            }
            
            // isHeld guards against releasing a lock whose 3000 ms timeout has already run out,
            // which would throw.
            if (wl != null && wl.isHeld()) wl.release();
        }
    }

    /**
     * Maps the sent or stored sound name to a raw resource. none gives -1, and any unrecognised
     * name falls back to soft_bell, so only none yields silence.
     */
    private int getSoundResourceId(String soundName) {
        switch (soundName) {
            case "calm_chime":
                return R.raw.calm_chime;
            case "minimal_beep":
                return R.raw.minimal_beep;
            case "air_drop":
                return R.raw.air_drop;
            case "digital_knock":
                return R.raw.digital_knock;
            case "none":
                return -1; // No sound
            case "soft_bell":
            default:
                return R.raw.soft_bell;
        }
    }

    /**
     * Snooze and stop share the request code eventId.hashCode() but use different intent actions.
     * Android treats intents with different actions as distinct PendingIntents, so neither
     * overwrites the other.
     */
    private PendingIntent createSnoozeIntent(String eventId, String userId) {
        Intent intent = new Intent(this, NotificationActionReceiver.class);
        intent.setAction("SNOOZE_ACTION");
        intent.putExtra("eventId", eventId);
        intent.putExtra("userId", userId);
        // Per-event request code so concurrent alarms keep their own extras
        return PendingIntent.getBroadcast(this, eventId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * No userId is attached because the receiver's stop path only silences the sound and dismisses
     * the notification; only snooze forwards a userId.
     */
    private PendingIntent createStopIntent(String eventId) {
        Intent intent = new Intent(this, NotificationActionReceiver.class);
        intent.setAction("STOP_ACTION");
        intent.putExtra("eventId", eventId);
        return PendingIntent.getBroadcast(this, eventId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Does nothing below Android O, where channels do not exist. An existing channel is returned
     * untouched, so the settings first given to an id stay in force.
     */
    private void createNotificationChannel(String channelId, String soundName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            
            // Check if channel already exists
            if (nm != null && nm.getNotificationChannel(channelId) != null) {
                Log.d(TAG, "📢 Channel already exists: " + channelId);
                return;
            }
            
            String channelName = "Alarm - " + soundName;
            String channelDescription = "Channel for alarm reminders with " + soundName + " sound";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            channel.setBypassDnd(true); // ✅ Override DND
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            
            // IF SOUND IS NONE: Set explicit silence on the channel
            if ("none".equals(soundName)) {
                // A null sound plus disabled vibration makes every notification on this channel
                // silent, whatever the builder sets.
                channel.setSound(null, null);
                channel.enableVibration(false);
                Log.d(TAG, "🔇 Channel created with NO sound (Silent/None preference)");
            } else {
                // USAGE_ALARM plays the channel sound on the alarm stream, so it follows the alarm
                // volume rather than the notification volume.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM) // ✅ Use Alarm stream
                    .build();

                int soundResourceId = getSoundResourceId(soundName);
                if (soundResourceId != -1) {
                    Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + soundResourceId);
                    channel.setSound(soundUri, audioAttributes);
                    channel.enableVibration(true);
                    channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                }
            }
            
            if (nm != null) {
                nm.createNotificationChannel(channel);
                Log.d(TAG, "📢 Created new notification channel: " + channelId + " with sound: " + soundName);
            }
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // The refreshed token is only logged; nothing in this method sends or stores it.
        Log.d(TAG, "🔑 FCM Token refreshed: " + token);
    }

    /**
     * Checks if the device is currently in a call or video meeting.
     * Returns true if audio is in use, false otherwise.
     */
    private boolean isAudioInUse() {
        // Two checks are made. The audio mode catches calls and VoIP meetings, and the telephony
        // call state catches a ringing or active phone call. Any exception from either lookup
        // yields false, so an error leads to the alarm sounding rather than being muted.
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager == null) return false;

            // Check if audio is in communication mode (call/meeting)
            int mode = audioManager.getMode();
            boolean inCommunication = (mode == AudioManager.MODE_IN_COMMUNICATION || 
                                      mode == AudioManager.MODE_IN_CALL);

            if (inCommunication) {
                Log.d(TAG, "🎧 Audio in use (call/meeting detected)");
                return true;
            }

            // Additional check: telephony call state
            android.telephony.TelephonyManager telephonyManager = 
                (android.telephony.TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // Any state other than CALL_STATE_IDLE, meaning ringing or off-hook, counts as busy.
            if (telephonyManager != null && 
                telephonyManager.getCallState() != android.telephony.TelephonyManager.CALL_STATE_IDLE) {
                Log.d(TAG, "📞 Phone call detected");
                return true;
            }

            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error checking audio state", e);
            return false; // Default to playing sound if check fails
        }
    }
}
