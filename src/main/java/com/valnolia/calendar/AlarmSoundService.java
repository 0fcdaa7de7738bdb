package com.valnolia.calendar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that loops an alarm sound and shows an ongoing full-screen alarm
 * notification. The sound stops on the auto-stop timer, on audio focus loss, on screen off or on
 * an alarm volume change. The notification stays until the service itself is stopped.
 */
public class AlarmSoundService extends Service {
    private static final String TAG = "AlarmSoundService";
    private static final int NOTIFICATION_ID = 9999;
    // Versioned channel ID; older channels are deleted in createNotificationChannel()
    private static final String CHANNEL_ID = "alarm_sound_service_high_priority_v2";

    // AUTO-STOP: Maximum duration for SOUND only (notification stays)
    private static final long AUTO_STOP_DURATION = 60 * 1000; // 1 minute

    private MediaPlayer mediaPlayer;
    private Handler autoStopHandler;
    private Runnable autoStopRunnable;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener focusChangeListener;
    private AudioFocusRequest audioFocusRequest;
    // Screen off receiver
    private BroadcastReceiver screenReceiver;
    
    // Volume tracking for hardware button detection
    private Handler volumeCheckHandler;
    private Runnable volumeCheckRunnable;
    private int initialVolume = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "\ud83d\udd0a AlarmSoundService created");

        createNotificationChannel();

        // Initialize auto-stop handler
        autoStopHandler = new Handler();

        // Initialize volume check handler for hardware button detection
        volumeCheckHandler = new Handler();

        // Initialize audio manager and track initial volume
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Baseline for volume-button detection. It is read once at creation, so any later change
        // of the alarm stream volume counts as a button press, whatever its source.
        initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

        // Setup audio focus change listener
        focusChangeListener = focusChange -> {
            Log.d(TAG, "\ud83c\udfb5 Audio focus changed: " + focusChange);

            // A transient loss also ends the sound for good: stopSound releases the player, and a
            // later GAIN does not restart it.
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d(TAG, "\ud83d\udd07 Audio focus lost - stopping sound but keeping notification");
                stopSound();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "\ud83d\udd0a Audio focus gained");
                break;
            }
        };

        // Setup screen off receiver - stops when user locks screen
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    Log.d(TAG, "\ud83d\udcf1 Screen turned off (lock button) - stopping sound");
                    stopSound();
                }
            }
        };

        // Register receiver for screen off
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered once per service instance here, not per start command, to pair with the
        // single unregister in onDestroy.
        registerReceiver(screenReceiver, filter);
        
        startVolumeMonitoring();
    }
    
    /**
     * Monitor volume changes to detect when user presses hardware volume buttons.
     * If volume changes, stop the alarm sound immediately.
     */
    private void startVolumeMonitoring() {
        // Polls every 500 ms because a service gets no key events for the volume buttons. It
        // reschedules itself until the first change is seen, then stops polling. Calling stopSound
        // after the sound has already ended only abandons focus again.
        volumeCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (audioManager != null && initialVolume != -1) {
                    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                    
                    if (currentVolume != initialVolume) {
                        Log.d(TAG, "\ud83d\udd0a Volume changed from " + initialVolume + " to " + currentVolume + " - stopping sound");
                        // User pressed volume button - stop sound
                        stopSound();
                        return; // Stop monitoring after first change
                    }
                }
                
                // Check again in 500ms
                volumeCheckHandler.postDelayed(this, 500);
            }
        };
        
        // Start monitoring
        volumeCheckHandler.post(volumeCheckRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Log.d(TAG, "\ud83d\udd0a AlarmSoundService started");

            // Get parameters from intent
            int soundResId = intent.getIntExtra("soundResId", R.raw.soft_bell);
            String eventTitle = intent.getStringExtra("eventTitle");
            String eventBody = intent.getStringExtra("eventBody");
            String eventId = intent.getStringExtra("eventId");
            String userId = intent.getStringExtra("userId");
            int notificationId = intent.getIntExtra("notificationId", NOTIFICATION_ID);

            // Start as foreground service with notification
            Notification notification = createForegroundNotification(eventTitle, eventBody, eventId, userId);
            // Runs before playback, so the service is already in the foreground when the sound
            // starts. Any exception from here on lands in the catch and stops the service.
            startForeground(notificationId, notification);

            // Play sound on loop
            startPlayingSound(soundResId);

            // AUTO-STOP: Stop SOUND only (not notification) after 1 minute. An earlier start
            // command's timer is removed first, so it cannot cut this alarm short.
            autoStopHandler.removeCallbacks(autoStopRunnable);
            autoStopRunnable = () -> {
                Log.d(TAG, "\u23f1\ufe0f Auto-stopping SOUND after 60 seconds (notification stays)");
                stopSound();
            };
            // Timed from this start command. After 60 000 ms only the sound stops; the service and
            // its notification keep running.
            autoStopHandler.postDelayed(autoStopRunnable, AUTO_STOP_DURATION);

        } catch (Exception e) {
            Log.e(TAG, "\u274c FATAL: Error in AlarmSoundService.onStartCommand", e);
            // Crash prevention: stop the service if it fails to start properly
            stopSelf();
        }

        // Return START_NOT_STICKY to prevent automatic restart if killed by OS
        return START_NOT_STICKY;
    }

    /**
     * A resource id of -1 or 0 means no sound. The service still runs in the foreground and the
     * channel's vibration still applies. If focus is denied, playback goes ahead anyway and only a
     * warning is logged.
     */
    private void startPlayingSound(int soundResId) {
        // If soundResId is -1 (None) or 0, skip MediaPlayer creation entirely.
        if (soundResId == -1 || soundResId == 0) {
             Log.d(TAG, "\ud83d\udd07 Sound resource is None (-1 or 0), skipping media playback.");
             return; // MediaPlayer stays null, service still in foreground for vibration/notification
        }

        try {
            // A sound still looping from an earlier alarm is released before this one replaces it.
            stopSound();

            // Request audio focus
            int result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();

                // AUDIOFOCUS_GAIN, not a transient gain, asks other apps to yield for an
                // open-ended time. The request object is kept so stopSound can abandon exactly
                // this request.
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setOnAudioFocusChangeListener(focusChangeListener)
                        .build();

                result = audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                result = audioManager.requestAudioFocus(focusChangeListener,
                        AudioManager.STREAM_ALARM,
                        AudioManager.AUDIOFOCUS_GAIN);
            }

            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.w(TAG, "\u26a0\ufe0f Audio focus not granted");
            }

            // Create MediaPlayer with the sound resource
            mediaPlayer = MediaPlayer.create(this, soundResId);

            if (mediaPlayer != null) {
                mediaPlayer.setLooping(true); // LOOP IT!

                // Set audio attributes for alarm stream
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build());

                mediaPlayer.start();

                Log.d(TAG, "\ud83c\udfb5 Started playing looping alarm sound");
            }

        } catch (Exception e) {
            Log.e(TAG, "\u274c Error starting MediaPlayer", e);
        }
    }

    /**
     * Can run several times: from the timer, focus loss, screen off, a volume change and
     * onDestroy. The null check makes later calls only re-abandon focus. Once released, the sound
     * never resumes within this service instance.
     */
    private void stopSound() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                Log.d(TAG, "\ud83d\udd07 Sound stopped");
            }
            // Release runs even when the player is not playing, so a stopped player is freed too.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        
        // Release audio focus
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            }
        } else {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
    }



    private Notification createForegroundNotification(String title, String body, String eventId, String userId) {
        // Intent for "Open App" action
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // FULL-SCREEN ALARM ACTIVITY INTENT
        Intent alarmActivityIntent = new Intent(this, AlarmActivity.class);
        alarmActivityIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_NO_USER_ACTION
        );
        alarmActivityIntent.putExtra("eventId", eventId);
        alarmActivityIntent.putExtra("userId", userId);
        alarmActivityIntent.putExtra("eventTitle", title);
        alarmActivityIntent.putExtra("eventBody", body);

        // Request codes derived from the event id, offset by 0, +1 and +2, keep this event's three
        // PendingIntents apart from other events'. FLAG_UPDATE_CURRENT refreshes their extras when
        // the same event fires again.
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
            this, 
            eventId.hashCode(),  // Request code derived from eventId
            alarmActivityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // SNOOZE Intent
        Intent snoozeIntent = new Intent(this, NotificationActionReceiver.class);
        snoozeIntent.setAction("SNOOZE_ACTION");
        snoozeIntent.putExtra("eventId", eventId);
        snoozeIntent.putExtra("userId", userId);
        PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(this,
                eventId.hashCode() + 1,
                snoozeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(this, NotificationActionReceiver.class);
        stopIntent.setAction("STOP_ACTION");
        stopIntent.putExtra("eventId", eventId);
        stopIntent.putExtra("userId", userId);

        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this,
                eventId.hashCode() + 2,
                stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // MAXIMUM PRIORITY NOTIFICATION WITH FULL-SCREEN ALARM ACTIVITY
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title != null ? title : "\u23f0 Event Reminder")
                .setContentText(body != null ? body : "Your event is starting now!")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)              // Cannot swipe away
                .setAutoCancel(false)          // Don't disappear on tap
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setSortKey("0")  // High priority for sorting
                // Open main app
                .setContentIntent(pendingIntent)
                // FULL-SCREEN INTENT - Opens alarm activity
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(body != null ? body : "Your event is starting now!"))
                // QUICK ACTION: Snooze
                .addAction(R.drawable.ic_launcher_foreground, "\u23f0 Snooze 5min", snoozePendingIntent)
                // QUICK ACTION: Stop
                .addAction(R.drawable.ic_launcher_foreground, "\ud83d\uded1 Stop", stopPendingIntent);

        // Custom styling for visibility
        builder.setColor(0xFF009688); // Teal
        builder.setColorized(true);

        // LED flashing
        builder.setLights(0xFF009688, 3000, 3000); // Teal light, 3s on / 3s off
        return builder.build();
    }

    /**
     * The channel ID carries a version because an app cannot change a channel's importance, sound
     * or vibration after creation. New settings need a new ID, and the older IDs are deleted so
     * they drop out of the system settings.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_HIGH (4) - heads-up but no channel sound (we play sound manually)
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Alarm Reminders",
                    NotificationManager.IMPORTANCE_HIGH
            );
            serviceChannel.setDescription("High priority notifications for event alarms");
            serviceChannel.enableLights(true);
            serviceChannel.setLightColor(0xFF009688);
            serviceChannel.enableVibration(true);
            serviceChannel.setVibrationPattern(new long[]{0, 500, 500, 500});
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // With no channel sound, the looping MediaPlayer is the only audible alarm, so
            // auto-stop and focus loss silence everything.
            serviceChannel.setSound(null, null); // We play sound manually

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                // Delete legacy channels
                try {
                    manager.deleteNotificationChannel("alarm_sound_service");
                    manager.deleteNotificationChannel("alarm_sound_service_high_priority");
                } catch (Exception e) {
                    // Ignore
                }
                
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "\ud83d\uded1 AlarmSoundService destroyed");

        stopSound();
        
        // Stop volume monitoring
        if (volumeCheckHandler != null && volumeCheckRunnable != null) {
            // Removing the callbacks keeps a queued volume check or auto-stop from running after
            // the service is destroyed.
            volumeCheckHandler.removeCallbacks(volumeCheckRunnable);
        }
        
        // Unregister screen off receiver
        if (screenReceiver != null) {
            try {
                unregisterReceiver(screenReceiver);
            } catch (Exception e) {
                Log.w(TAG, "Error unregistering receiver", e);
            }
        }

        if (autoStopHandler != null && autoStopRunnable != null) {
            autoStopHandler.removeCallbacks(autoStopRunnable);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Static method to stop the service from outside
    public static void stopService(Context context) {
        Intent stopIntent = new Intent(context, AlarmSoundService.class);
        context.stopService(stopIntent);
        Log.d(TAG, "\ud83d\udce2 Requested to stop AlarmSoundService");
    }
}
