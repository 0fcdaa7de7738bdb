/*
 * Exercises the EnhancedSpeechRecognition and OfflineSpeechHelper plugins through WebLayer on a
 * newly launched MainActivity for each test. Calls return callback ids. data() and error() read
 * the latest answer for an id and assert whether it succeeded, while answers() lists every answer,
 * which listeners and start need. Recognizer events are fired on Robolectric's
 * ShadowSpeechRecognizer, and microphone permission is granted or answered through the shadows.
 * web.sync() follows these steps so the plugin's answers arrive before the assertions.
 */
package com.valnolia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class SpeechPluginsTest {
    private static final String PLUGIN = "EnhancedSpeechRecognition";
    private MainActivity activity;
    private WebLayer web;

    /**
     * A new activity and WebLayer for each test keep listeners and pending calls from carrying
     * over.
     */
    @Before
    public void start() {
        activity = MainActivityTest.launch();
        web = new WebLayer(activity);
    }

    private void grantMicrophone() {
        // Grants the permission at the application level.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private JSONObject data(String callbackId) throws Exception {
        JSONObject answer = web.answer(callbackId);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // optJSONObject returns null when the answer has no data object, as stop and cancel
        // expect.
        return answer.optJSONObject("data");
    }

    private String error(String callbackId) throws Exception {
        JSONObject answer = web.answer(callbackId);
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private static Bundle matches(String... matches) {
        Bundle bundle = new Bundle();
        // Matches go under RESULTS_RECOGNITION, the key SpeechRecognizer results use.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(matches)));
        return bundle;
    }

    @Test
    public void availableReportsRecognitionServiceAndRecognizerActivity() throws Exception {
        // With nothing resolvable, both flags are false.
        JSONObject none = data(web.call(PLUGIN, "available", "{}"));
        assertFalse(none.getBoolean("available"));
        assertFalse(none.getBoolean("offlineAvailable"));

        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.speech";
        service.serviceInfo.name = "com.example.speech.Service";
        // Once both a recognition service and a recognizer activity resolve, both flags are true.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), new ResolveInfo());
        JSONObject both = data(web.call(PLUGIN, "available", "{}"));
        assertTrue(both.getBoolean("available"));
        assertTrue(both.getBoolean("offlineAvailable"));
    }

    /** The user answers the permission dialog; Android hands the answer back as an activity result. */
    private void answerPermissionRequest(int result) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The only permission requested must be RECORD_AUDIO.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        // Delivers the answer the way the framework does: as an activity result under the
        // requestPermissions key, with the names and results as extras.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        // Lets the plugin's response reach the web layer before it is read.
        web.sync();
    }

    @Test
    public void permissionFollowsTheMicrophoneAndTheUsersChoice() throws Exception {
        assertEquals("denied", data(web.call(PLUGIN, "hasPermission", "{}")).getString("speechRecognition"));

        // requestPermission stays pending until the dialog is answered, hence the null answer.
        String denied = web.call(PLUGIN, "requestPermission", "{}");
        assertNull(web.answer(denied));
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals("denied", data(denied).getString("speechRecognition"));

        String granted = web.call(PLUGIN, "requestPermission", "{}");
        // The grant comes before the answer so that a re-check of the microphone sees it.
        grantMicrophone();
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals("granted", data(granted).getString("speechRecognition"));

        assertEquals("granted", data(web.call(PLUGIN, "hasPermission", "{}")).getString("speechRecognition"));
        // Once the permission is granted, requestPermission resolves without a new dialog, so the
        // last request stays the same object.
        ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
        assertEquals("granted", data(web.call(PLUGIN, "requestPermission", "{}")).getString("speechRecognition"));
        assertSame(last, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void startStreamsRecognizerEventsAndSettlesWithTheFinalMatches() throws Exception {
        grantMicrophone();
        String state = web.call(PLUGIN, "addListener", "{\"eventName\": \"listeningState\"}");
        String level = web.call(PLUGIN, "addListener", "{\"eventName\": \"audioLevel\"}");
        String partial = web.call(PLUGIN, "addListener", "{\"eventName\": \"partialResults\"}");
        String result = web.call(PLUGIN, "addListener", "{\"eventName\": \"result\"}");

        // start stays pending until a final result or an error arrives.
        String start = web.call(PLUGIN, "start", "{\"language\": \"de-DE\", \"maxResults\": 3}");
        assertNull(web.answer(start));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent intent = recognizer.getLastRecognizerIntent();
        assertEquals("de-DE", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(3, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));

        recognizer.triggerOnReadyForSpeech(new Bundle());
        recognizer.triggerOnRmsChanged(4.5f);
        recognizer.triggerOnPartialResults(matches("remind me"));
        recognizer.triggerOnResults(matches("remind me at five", "remind me at nine"));
        web.sync();

        // Ready-for-speech sent status true first, and the final results end listening, so the
        // latest state is false.
        assertFalse(data(state).getBoolean("status"));
        assertTrue(web.answers(state).get(0).getJSONObject("data").getBoolean("status"));
        // The RMS value 4.5 is passed through as the level.
        assertEquals(4.5, data(level).getDouble("level"), 0.001);
        assertEquals("remind me", data(partial).getJSONArray("matches").getString(0));
        assertEquals("remind me at nine", data(result).getJSONArray("matches").getString(1));
        // start resolves once with the final matches, and exactly one answer confirms it was a
        // single resolution.
        assertEquals("remind me at five", data(start).getJSONArray("matches").getString(0));
        assertEquals(1, web.answers(start).size());
    }

    @Test
    public void startRejectsWithoutPermissionAndWhileListening() throws Exception {
        // Without the permission, start rejects at once.
        assertEquals("Microphone permission not granted", error(web.call(PLUGIN, "start", "{}")));

        grantMicrophone();
        web.call(PLUGIN, "start", "{}");
        // Once the recognizer is ready for speech, a second start is refused.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnReadyForSpeech(new Bundle());
        web.sync();
        assertEquals("Already listening", error(web.call(PLUGIN, "start", "{}")));
    }

    @Test
    public void recognizerErrorsRejectTheStartWithTheirMessage() throws Exception {
        grantMicrophone();
        String errors = web.call(PLUGIN, "addListener", "{\"eventName\": \"error\"}");
        String start = web.call(PLUGIN, "start", "{}");
        // ERROR_NO_MATCH rejects start with its message and also reaches the error listener with
        // the raw code.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        web.sync();
        assertEquals("No speech match found", error(start));
        assertEquals(SpeechRecognizer.ERROR_NO_MATCH, data(errors).getInt("error"));

        start = web.call(PLUGIN, "start", "{}");
        // An unmapped code such as 99 gives the generic message with the number appended.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(99);
        web.sync();
        assertEquals("Unknown error: 99", error(start));
    }

    @Test
    public void stopEndsListeningAndCancelDropsTheResult() throws Exception {
        grantMicrophone();
        String state = web.call(PLUGIN, "addListener", "{\"eventName\": \"listeningState\"}");
        web.call(PLUGIN, "start", "{}");
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        web.sync();
        // stop resolves with no data, and the state listener reports that listening ended.
        assertNull(data(web.call(PLUGIN, "stop", "{}")));
        assertFalse(data(state).getBoolean("status"));

        String start = web.call(PLUGIN, "start", "{}");
        recognizer.triggerOnReadyForSpeech(new Bundle());
        web.sync();
        // cancel resolves start with no data, and a result that arrives later is ignored, leaving
        // start with one answer.
        assertTrue(web.answer(web.call(PLUGIN, "cancel", "{}")).getBoolean("success"));
        assertFalse(data(state).getBoolean("status"));
        assertNull(data(start));
        recognizer.triggerOnResults(matches("too late"));
        web.sync();
        assertEquals(1, web.answers(start).size());
    }

    @Test
    public void offlineSpeechHelperGivesTheOfflineConfig() throws Exception {
        // The offline config must prefer offline and use the free_form language model.
        JSONObject config = data(web.call("OfflineSpeechHelper", "getOfflineConfig", "{}"));
        assertTrue(config.getBoolean("preferOffline"));
        assertEquals("free_form", config.getString("languageModel"));
    }
}
