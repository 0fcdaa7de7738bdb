/*
 * Checks MainActivity under Robolectric. start() registers a WebView package and sets up the
 * activity from a given intent, and launch() uses the package's launcher intent; Launch,
 * ReferrerTest and SpeechPluginsTest reuse it. The tests cover the bridge and its web view,
 * routing of alarm and snooze intents to AlarmActivity or to page JavaScript, native voice results
 * sent to the page, and the web view settings and settings prompts at start-up. started() drains
 * the shadow's queue of started activities, so each call sees only starts since the previous call.
 */
package com.valnolia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Starts MainActivity from the given intent, on a device whose WebView is installed. */
    static ActivityController<MainActivity> start(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.39";
        // Set before setup() so the activity sees an installed WebView package from its first
        // lifecycle callback.
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Starts MainActivity as the launcher does. */
    static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).get();
    }

    private static List<Intent> started(Activity activity) {
        List<Intent> started = new ArrayList<>();
        // Pops until null, so the queue is empty afterwards and later calls return only newer
        // starts.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) started.add(intent);
        return started;
    }

    @Test
    public void startsWithBridgeAndWebView() {
        MainActivity activity = launch();
        assertNotNull(activity.getBridge().getWebView());
        assertEquals("https://localhost", activity.getBridge().getAppUrl());
    }

    @Test
    public void routesAlarmIntentsToTheAlarmScreenAndSnoozeToTheWebLayer() {
        // OPEN_ALARM_UI at start must open AlarmActivity with the event extras copied across.
        ActivityController<MainActivity> controller = start(new Intent(app, MainActivity.class).setAction("OPEN_ALARM_UI")
                .putExtra("eventId", "ev1").putExtra("userId", "u1").putExtra("eventTitle", "Standup"));
        // Only explicit intents are kept, so implicit starts such as the settings prompts are left
        // out.
        List<Intent> alarms = started(controller.get()).stream().filter(i -> i.getComponent() != null).collect(Collectors.toList());
        assertEquals(1, alarms.size());
        Intent alarm = alarms.get(0);
        assertEquals(AlarmActivity.class.getName(), alarm.getComponent().getClassName());
        assertEquals("u1", alarm.getStringExtra("userId"));
        assertEquals("Standup", alarm.getStringExtra("eventTitle"));

        // A new intent carrying only an eventId also opens the alarm screen.
        controller.newIntent(new Intent().putExtra("eventId", "ev2"));
        assertEquals("ev2", started(controller.get()).get(0).getStringExtra("eventId"));

        // SNOOZE starts nothing and instead evaluates handleSnoozeFromNative with the quoted event
        // id. The idle call runs the posted evaluation.
        controller.newIntent(new Intent().putExtra("action", "SNOOZE").putExtra("eventId", "ev3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started(controller.get()).isEmpty());
        assertEquals("window.handleSnoozeFromNative(\"ev3\");",
                shadowOf(controller.get().getBridge().getWebView()).getLastEvaluatedJavascript());

        // OPEN must start nothing at all.
        controller.newIntent(new Intent().putExtra("action", "OPEN"));
        assertTrue(started(controller.get()).isEmpty());
    }

    @Test
    public void nativeVoiceSendsItsFirstResultToThePage() {
        MainActivity activity = launch();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        activity.startNativeVoice();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
        // The recognizer is asked for hi-IN.
        assertEquals("hi-IN", request.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // Of the two results only the first, "kal subah meeting", is sent, as a quoted string in
        // the event's detail.
        ArrayList<String> results = new ArrayList<>(List.of("kal subah meeting", "kal"));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
        String sent = webView.getLastEvaluatedJavascript();
        assertEquals("window.dispatchEvent(new CustomEvent('native-voice-result', { detail: \"kal subah meeting\" }));", sent);

        activity.startNativeVoice();
        // Neither a cancelled result nor an empty result list sends anything. assertSame shows the
        // last evaluated script is still the very same string.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        activity.startNativeVoice();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>()));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(sent, webView.getLastEvaluatedJavascript());
    }

    @Test
    public void startUpSetsTheWebViewAndPromptsOnlyForWhatIsMissing() {
        List<String> prompts = new ArrayList<>();
        MainActivity activity = launch();
        WebSettings settings = activity.getBridge().getWebView().getSettings();
        // Algorithmic darkening is off, while DOM storage and the database are on.
        assertFalse(settings.isAlgorithmicDarkeningAllowed());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        // Every started intent carries this package's URI. The actions must be exactly the
        // battery-optimisation prompt and then the exact-alarm prompt, in that order.
        for (Intent intent : started(activity)) {
            assertEquals("package:com.valnolia.calendar", intent.getDataString());
            prompts.add(intent.getAction());
        }
        assertEquals(List.of(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM), prompts);

        // With both permissions already held, a fresh launch prompts for nothing.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(started(launch()).isEmpty());
    }
}
