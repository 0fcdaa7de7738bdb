/*
 * Drives the alarm path from start to finish under Robolectric. A pushed data message reaches
 * MyFirebaseMessagingService, which posts a full-screen notification and starts AlarmSoundService.
 * The notification's snooze action, AlarmActivity's buttons and SnoozeWorker then carry the snooze
 * to SnoozeFunction, whose snoozedUntil map records it per user and event. The CapacitorStorage
 * preferences hold the function URL, the saved sound and the notifications switch, so tests that
 * change them do so before the push or worker that reads them. setUp builds a new SnoozeFunction
 * and a new WorkManager before each test, and tearDown stops the function.
 */
package com.valnolia.calendar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.TestWorkerBuilder;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.SnoozeFunction;

@RunWith(RobolectricTestRunner.class)
public class AlarmFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the preferences the app reads its settings from. Writes end in commit(), which
     * applies them synchronously, so each value is in place before the next push or worker reads
     * it.
     */
    private final SharedPreferences storage = app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    /**
     * A new instance is made in setUp and stopped in tearDown. Its snoozedUntil map, keyed by user
     * id and then event id, is where arriving snoozes show up.
     */
    private SnoozeFunction snoozeFunction;

    @Before
    public void setUp() throws Exception {
        snoozeFunction = new SnoozeFunction();
        // Points the app's snooze calls at this test's SnoozeFunction. The worker test later
        // overwrites this key to reach a server that answers 503.
        storage.edit().putString("snoozeFunctionUrl", snoozeFunction.url()).commit();
        // Gives every media source a 120_000 ms duration so any raw resource can be prepared and
        // played. The sound tests end at 60 s, well inside that length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120_000, 0));
        // Each test is a new process: the WorkManager of an earlier test's process goes, and Android
        // creates the manifest's androidx.startup provider, which brings WorkManager up.
        for (Field singleton : new Field[] {WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"), AppInitializer.class.getDeclaredField("sInstance")}) {
            // The fields are private static, so reflection opens them and clears each one,
            // dropping the instances the previous test left behind.
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        // Must come after the reset above. If it ran before, the instances it creates would be
        // cleared again.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.valnolia.calendar.androidx-startup");
    }

    @After
    public void tearDown() {
        // setUp creates a SnoozeFunction for every test, so each one is stopped here once its test
        // ends.
        snoozeFunction.stop();
    }

    /** The FCM SDK hands a data message of the given type to the app's messaging service. */
    private Notification push(String type, String eventId, String sound) {
        // Map.of is immutable, so it is copied into a HashMap to allow adding the sound. When
        // sound is null the key is absent, which the fallback test relies on.
        Map<String, String> data = new HashMap<>(Map.of("type", type, "title", "Standup", "body", "Room 4", "eventId", eventId, "userId", "u1"));
        if (sound != null) data.put("sound", sound);
        // A new service instance is set up for each push, and onMessageReceived is called directly
        // on the test thread.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
        // The test looks the notification up by eventId.hashCode(). A push that was dropped
        // therefore returns null here.
        return shadowOf(notifications).getNotification(eventId.hashCode());
    }

    private Intent nextStarted() {
        // Pops the oldest start not yet read, or returns null when none remain. Tests read starts
        // in order, so an unread start from an earlier push would shift every later check.
        return shadowOf(app).getNextStartedService();
    }

    private void awaitSnooze(String userId, String eventId) throws InterruptedException {
        // Polls up to 200 times with a 50 ms sleep, about 10 s in all, and idles the main looper
        // each round so work posted there can run. getOrDefault with an empty map covers the time
        // before the user has any entry.
        for (int i = 0; i < 200 && !snoozeFunction.snoozedUntil.getOrDefault(userId, Map.of()).containsKey(eventId); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checked after the loop so that a timeout fails the test instead of just ending the wait.
        assertTrue(snoozeFunction.snoozedUntil.get(userId).containsKey(eventId));
    }

    @Test
    public void pushedAlarmNotifiesRingsAndItsSnoozeReachesTheFunction() throws Exception {
        Notification notification = push("ALARM", "ev1", "calm_chime");
        // The channel id is the prefix plus the sound name, so each sound gets its own channel.
        assertEquals("alarm_channel_v2_calm_chime", notification.getChannelId());
        // getSavedIntent reads the intent wrapped in the PendingIntent, showing what the
        // full-screen launch would open.
        Intent fullScreen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(AlarmActivity.class.getName(), fullScreen.getComponent().getClassName());
        assertEquals("Standup", fullScreen.getStringExtra("eventTitle"));
        // A ringing alarm has no group; the silent cases below expect the group "silent".
        assertNull(notification.getGroup());
        // A sound named in the push is also saved, and pushes without a sound fall back to the
        // saved value.
        assertEquals("calm_chime", storage.getString("notificationSound", null));
        Intent sound = nextStarted();
        assertEquals(AlarmSoundService.class.getName(), sound.getComponent().getClassName());
        // The service receives the raw resource id rather than the name. With 0 as the default, a
        // missing extra fails the check.
        assertEquals(R.raw.calm_chime, sound.getIntExtra("soundResId", 0));

        // Action 0 must be Snooze and action 1 Stop, because the next steps send actions[0]
        // expecting a snooze.
        assertTrue(notification.actions[0].title.toString().contains("Snooze"));
        assertTrue(notification.actions[1].title.toString().contains("Stop"));
        // send() fires the action's PendingIntent, and idling the main looper runs whatever it
        // delivered to.
        notification.actions[0].actionIntent.send();
        shadowOf(getMainLooper()).idle();
        // A snooze must stop the sound service, cancel the notification and then, asynchronously,
        // reach the function.
        assertEquals(AlarmSoundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification("ev1".hashCode()));
        awaitSnooze("u1", "ev1");
    }

    @Test
    public void pushIsDroppedWhenNotificationsAreOffOrTheTypeIsNotAlarm() {
        // A non-ALARM type is dropped even with notifications on. The switch is turned off only
        // afterwards, so each drop has a single cause.
        assertNull(push("REMINDER", "ev1", "soft_bell"));
        storage.edit().putString("notificationsEnabled", "false").commit();
        assertNull(push("ALARM", "ev2", "soft_bell"));
        // Neither dropped push started the sound service.
        assertNull(nextStarted());
    }

    @Test
    public void pushSoundFallsBackToTheSavedOneAndStaysSilentForNoneOrACall() {
        // setUp saves no sound, so a push without a sound falls back to soft_bell.
        assertEquals("alarm_channel_v2_soft_bell", push("ALARM", "ev1", null).getChannelId());
        assertEquals(R.raw.soft_bell, nextStarted().getIntExtra("soundResId", 0));
        // After air_drop is saved, the next push without a sound uses it for both the channel and
        // the service.
        storage.edit().putString("notificationSound", "air_drop").commit();
        assertEquals("alarm_channel_v2_air_drop", push("ALARM", "ev2", null).getChannelId());
        assertEquals(R.raw.air_drop, nextStarted().getIntExtra("soundResId", 0));

        // The sound "none" still notifies, in the group "silent", and starts no sound service.
        assertEquals("silent", push("ALARM", "ev3", "none").getGroup());
        assertNull(nextStarted());
        // During a call even a named sound stays silent: the notification goes in the group
        // "silent" and nothing is started.
        audio.setMode(AudioManager.MODE_IN_CALL);
        assertEquals("silent", push("ALARM", "ev4", "digital_knock").getGroup());
        assertNull(nextStarted());
    }

    private AlarmSoundService ring(int soundResId) {
        // Builds, creates and starts AlarmSoundService with startId 1, as Android would after
        // startService. The foreground check below reads back notificationId 7.
        Intent intent = new Intent(app, AlarmSoundService.class).putExtra("soundResId", soundResId)
                .putExtra("eventId", "ev1").putExtra("userId", "u1").putExtra("notificationId", 7);
        return Robolectric.buildService(AlarmSoundService.class, intent).create().startCommand(0, 1).get();
    }

    private static MediaPlayer player(AlarmSoundService service) throws Exception {
        // mediaPlayer is private, so reflection reads it. The field is null when the service
        // created no player.
        Field field = AlarmSoundService.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service);
    }

    @Test
    public void soundServiceLoopsInTheForegroundUntilItsTimerRunsOut() throws Exception {
        AlarmSoundService service = ring(R.raw.minimal_beep);
        // The service runs in the foreground under the notification id taken from the intent.
        assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("\u23f0 Event Reminder", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        MediaPlayer player = player(service);
        assertTrue(player.isLooping());
        assertTrue(player.isPlaying());

        // 59 s of main-looper time stays just under the limit, and the next second reaches 60 s,
        // when the player must be released (END).
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(player.isPlaying());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // Running out the timer only ends the sound; the service neither leaves the foreground nor
        // stops itself.
        assertFalse(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aSecondAlarmReplacesTheLoopingSoundAndRestartsItsTimer() throws Exception {
        AlarmSoundService service = ring(R.raw.soft_bell);
        MediaPlayer first = player(service);
        // Half the timer passes before the second start. The second player still plays 59 s after
        // that start, which shows the timer counts a full 60 s from the new start.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Calls onStartCommand on the same instance with startId 2, as a second startService
        // would. The first player must already be released when the call returns.
        service.onStartCommand(new Intent(app, AlarmSoundService.class).putExtra("soundResId", R.raw.air_drop).putExtra("eventId", "ev2"), 0, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer second = player(service);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(second.isPlaying());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    @Test
    public void soundStopsOnFocusLossScreenOffAndVolumeChangeAndNeedsASound() throws Exception {
        // -1 names no raw resource, so the service starts but creates no player.
        assertNull(player(ring(-1)));
        // Each trigger runs against a new service, and its player is checked after one second of
        // looper time. The triggers are focus loss through the last focus request's listener, a
        // screen-off broadcast, and a change of the alarm stream volume. For the volume, 1 becomes
        // 2 and any other value becomes 1, so the new value always differs.
        for (Consumer<AlarmSoundService> trigger : new Consumer[] {
                service -> shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS),
                service -> app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)),
                service -> audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamVolume(AudioManager.STREAM_ALARM) == 1 ? 2 : 1, 0)}) {
            AlarmSoundService service = ring(R.raw.soft_bell);
            MediaPlayer player = player(service);
            trigger.accept(service);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    private AlarmActivity openAlarm(String title) {
        // The title is also used as the body, so the view checks compare one string. A null title
        // exercises the default texts.
        Intent intent = new Intent(app, AlarmActivity.class).putExtra("eventId", "ev9").putExtra("userId", "u9").putExtra("eventTitle", title).putExtra("eventBody", title);
        return Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
    }

    @Test
    public void alarmScreenShowsTheEventAndItsButtonsReachTheReceiver() throws Exception {
        AlarmActivity snoozed = openAlarm("Dentist");
        assertEquals("Dentist", ((TextView) snoozed.findViewById(R.id.tvAlarmTitle)).getText().toString());
        assertEquals("Dentist", ((TextView) snoozed.findViewById(R.id.tvAlarmBody)).getText().toString());
        // Snooze must finish the screen and stop the sound service. After the looper runs, the
        // snooze must reach the function for u9/ev9.
        snoozed.findViewById(R.id.btnSnooze).performClick();
        assertTrue(snoozed.isFinishing());
        shadowOf(getMainLooper()).idle();
        assertEquals(AlarmSoundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        awaitSnooze("u9", "ev9");

        // Posts a notification under ev9's id so the Stop path can be seen cancelling it.
        notifications.notify("ev9".hashCode(), new Notification());
        AlarmActivity stopped = openAlarm("Dentist");
        stopped.findViewById(R.id.btnStop).performClick();
        assertTrue(stopped.isFinishing());
        shadowOf(getMainLooper()).idle();
        // Index 1 because the snooze click earlier in this test left the first broadcast.
        assertEquals("STOP_ACTION", shadowOf(app).getBroadcastIntents().get(1).getAction());
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(notifications).getNotification("ev9".hashCode()));
    }

    @Test
    public void alarmScreenKeepsItsTextIgnoresBackAndClosesOnTheAppsSignal() {
        // A null title and body fall back to the default texts checked below.
        AlarmActivity activity = openAlarm(null);
        assertEquals("Event Reminder", ((TextView) activity.findViewById(R.id.tvAlarmTitle)).getText().toString());
        assertEquals("Your event is starting now!", ((TextView) activity.findViewById(R.id.tvAlarmBody)).getText().toString());
        // Both the down and the up event of Back are sent, and the screen must still be open
        // afterwards.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        // setPackage keeps the broadcast inside this app. Idling delivers it, and the activity
        // must then be finishing.
        app.sendBroadcast(new Intent("CLOSE_ALARM_ACTIVITY").setPackage(app.getPackageName()));
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private Result snooze(String eventId) {
        // A null or empty eventId is passed through as given, which the failure cases rely on.
        Data input = new Data.Builder().putString("eventId", eventId).putString("userId", "u1").build();
        // The executor is the one the worker is built with; doWork itself runs on the test thread
        // and returns its Result.
        return TestWorkerBuilder.from(app, SnoozeWorker.class, Executors.newSingleThreadExecutor()).setInputData(input).build().doWork();
    }

    @Test
    public void snoozeWorkerSucceedsOn2xxRetriesOn5xxOrNoAnswerAndFailsOtherwise() throws Exception {
        // A 2xx from SnoozeFunction gives success and records the snooze, while an empty eventId
        // fails without a retry.
        assertEquals(Result.success(), snooze("ev1"));
        assertTrue(snoozeFunction.snoozedUntil.get("u1").containsKey("ev1"));
        assertEquals(Result.failure(), snooze(""));

        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // URL.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            // A 503 with length -1 sends no body; a 5xx must make the worker retry.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        storage.edit().putString("snoozeFunctionUrl", "http://127.0.0.1:" + failing.getAddress().getPort() + "/").commit();
        assertEquals(Result.retry(), snooze("ev1"));
        // With the server stopped the connection gets no answer, which must also mean a retry.
        failing.stop(0);
        assertEquals(Result.retry(), snooze("ev1"));
        // A null eventId must fail outright.
        assertEquals(Result.failure(), snooze(null));
    }
}
