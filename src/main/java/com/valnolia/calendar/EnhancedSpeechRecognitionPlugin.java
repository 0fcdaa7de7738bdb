/*
 * Bridges Android's SpeechRecognizer to a Capacitor web layer, answering availability and
 * microphone-permission queries and running start, stop and cancel of a recognition session. start
 * reads the call's options into a recognizer intent and installs a listener. The listener relays
 * audio level, partial results, final results, errors and listening state as plugin events. It
 * keeps the start call pending in activeCall until a final result, an error or a cancel settles
 * it. isListening and the single reused SpeechRecognizer are shared by start, stop, cancel and the
 * listener, which is why those three methods first move onto the main thread.
 */
package com.valnolia.calendar;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The "microphone" alias declared here is the name requestPermission passes to
 * requestPermissionForAlias, so the two strings must stay equal.
 */
@CapacitorPlugin(
    name = "EnhancedSpeechRecognition",
    permissions = {
        @Permission(strings = {Manifest.permission.RECORD_AUDIO}, alias = "microphone")
    }
)
public class EnhancedSpeechRecognitionPlugin extends Plugin {
    private static final String TAG = "EnhancedSpeech";
    private SpeechRecognizer speechRecognizer;
    // Becomes true only when the recognizer reports it is ready for speech, not when start
    // returns; it drives the "Already listening" rejection in start and the early resolve in stop.
    private boolean isListening = false;
    private PluginCall activeCall = null;

    @PluginMethod
    public void available(PluginCall call) {
        boolean available = SpeechRecognizer.isRecognitionAvailable(getContext());
        JSObject result = new JSObject();
        result.put("available", available);
        result.put("offlineAvailable", checkOfflineModelAvailable());
        call.resolve(result);
    }

    @PluginMethod
    public void hasPermission(PluginCall call) {
        // Simple permission check
        boolean hasPermission = getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        JSObject result = new JSObject();
        // Any state other than granted is reported as "denied", so the web side only ever sees
        // these two strings.
        result.put("speechRecognition", hasPermission ? "granted" : "denied");
        call.resolve(result);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // Check if already granted first
        String permission = Manifest.permission.RECORD_AUDIO;
        // Answering here without prompting gives the same result shape that hasPermission produces
        // after a prompt.
        if (getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            JSObject result = new JSObject();
            result.put("speechRecognition", "granted");
            call.resolve(result);
            return;
        }
        
        // Request permission using Capacitor's mechanism
        requestPermissionForAlias("microphone", call, "permissionCallback");
    }

    // Answers the request with the microphone permission's state after the user's choice.
    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        hasPermission(call);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // On the plugin thread this posts start with the same call to the main thread and returns;
        // the posted run finds itself on the main looper, so everything below runs only on the
        // main thread.
        if (runOnMainThread(() -> start(call))) return;
        if (isListening) {
            call.reject("Already listening");
            return;
        }

        if (getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) 
                != PackageManager.PERMISSION_GRANTED) {
            call.reject("Microphone permission not granted");
            return;
        }

        // With no options given, the session uses "en-IN", up to 5 alternatives, partial results
        // on and offline preferred.
        String language = call.getString("language", "en-IN");
        int maxResults = call.getInt("maxResults", 5);
        boolean partialResults = call.getBoolean("partialResults", true);
        boolean preferOffline = call.getBoolean("preferOffline", true); // Default to offline

        Log.d(TAG, "Starting recognition - Language: " + language + ", Offline: " + preferOffline);

        // Created once and reused by later sessions; each start only replaces its listener and
        // intent.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
        }

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        
        // Prefer offline if requested
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, preferOffline);
        
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);
        intent.putExtra("android.speech.extra.AUDIO_SOURCE", android.media.MediaRecorder.AudioSource.VOICE_RECOGNITION);
        intent.putExtra("android.speech.extra.DICTATION_MODE", true);
        // Longer silence timeouts for pauses in natural speech
        intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 2000L);
        intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 1500L);
        intent.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 1000L);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, partialResults);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());

        // Holds the call to settle on the first final result or error; a result without matches
        // or a cancel settles it empty. It is cleared after settling so it is settled at most once.
        activeCall = call;

        // A new listener is installed on every start, so callbacks from this session settle the
        // activeCall set just above.
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                Log.d(TAG, "Ready for speech");
                isListening = true;
                notifyListeningStateChange(true);
            }

            @Override
            public void onBeginningOfSpeech() {
                Log.d(TAG, "Speech began");
            }

            @Override
            public void onRmsChanged(float rmsdB) {
                // Fires many times per session; each call emits one audioLevel event carrying the
                // raw rmsdB value.
                JSObject data = new JSObject();
                data.put("level", rmsdB);
                notifyListeners("audioLevel", data);
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
                Log.d(TAG, "Speech ended");
            }

            @Override
            public void onError(int error) {
                // Events go out before the pending call is rejected, so listeners see the error
                // and listeningState false first. For example, ERROR_NO_MATCH emits message "No
                // speech match found" and rejects start with that same text.
                isListening = false;
                String errorMessage = getErrorMessage(error);
                Log.e(TAG, "Recognition error: " + errorMessage);

                JSObject errorData = new JSObject();
                errorData.put("error", error);
                errorData.put("message", errorMessage);
                notifyListeners("error", errorData);
                notifyListeningStateChange(false);

                if (activeCall != null) {
                    activeCall.reject(errorMessage);
                    activeCall = null;
                }
            }

            @Override
            public void onResults(Bundle results) {
                isListening = false;
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                
                // A missing or empty match list settles activeCall empty below, and listeningState
                // false is still emitted.
                if (matches != null && !matches.isEmpty()) {
                    Log.d(TAG, "Final results: " + matches.get(0));
                    
                    JSObject resultData = new JSObject();
                    resultData.put("matches", new JSArray(matches));
                    notifyListeners("result", resultData);

                    // The start call resolves with the same payload as the result event; nulling
                    // activeCall makes the empty resolve below skip.
                    if (activeCall != null) {
                        activeCall.resolve(resultData);
                        activeCall = null;
                    }
                }
                if (activeCall != null) {
                    activeCall.resolve();
                    activeCall = null;
                }
                
                notifyListeningStateChange(false);
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                // Called only while partial results are enabled. Empty or missing lists emit
                // nothing, and these callbacks never settle activeCall.
                ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches != null && !matches.isEmpty()) {
                    Log.d(TAG, "Partial results: " + matches.get(0));
                    
                    JSObject data = new JSObject();
                    data.put("matches", new JSArray(matches));
                    notifyListeners("partialResults", data);
                }
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });

        // A throw here rejects the start call directly; failures after listening begins arrive
        // through onError instead.
        try {
            speechRecognizer.startListening(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start recognition", e);
            call.reject("Failed to start recognition: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        if (runOnMainThread(() -> stop(call))) return;
        // When no session is ready, stop resolves at once and leaves the recognizer untouched.
        if (!isListening) {
            call.resolve();
            return;
        }

        try {
            if (speechRecognizer != null) {
                // stopListening asks the recognizer to finish with the speech it has heard. The
                // pending start call is not settled here but by the listener's onResults or
                // onError.
                speechRecognizer.stopListening();
            }
            // The state is cleared and announced immediately. If onResults or onError fires
            // afterwards, listeningState false is emitted again.
            isListening = false;
            notifyListeningStateChange(false);
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop recognition", e);
            call.reject("Failed to stop recognition: " + e.getMessage());
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        if (runOnMainThread(() -> cancel(call))) return;
        try {
            if (speechRecognizer != null) {
                // Cancelling ends recognition without final results, so the pending start call is
                // resolved empty here; both calls settle.
                speechRecognizer.cancel();
            }
            isListening = false;
            notifyListeningStateChange(false);
            if (activeCall != null) {
                activeCall.resolve();
                activeCall = null;
            }
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "Failed to cancel recognition", e);
            call.reject("Failed to cancel recognition: " + e.getMessage());
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Nulling the field lets a later start create a fresh recognizer through the lazy check in
        // start.
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        super.handleOnDestroy();
    }

    // SpeechRecognizer may only be used from the main thread, and plugin methods run on the
    // bridge's plugin thread: hands the method over to the main thread, returning true if it did.
    private boolean runOnMainThread(Runnable method) {
        // Returns false on the main looper so the caller proceeds inline; otherwise the method is
        // posted and the caller must return.
        if (Looper.myLooper() == Looper.getMainLooper()) return false;
        getBridge().executeOnMainThread(method);
        return true;
    }

    // Reports only whether any activity resolves the recognize-speech intent, which is what
    // available returns as offlineAvailable.
    private boolean checkOfflineModelAvailable() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            List<android.content.pm.ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(intent, 0);
            return list.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    // Every state change goes out as listeningState with a boolean status, true only from
    // onReadyForSpeech.
    private void notifyListeningStateChange(boolean listening) {
        JSObject data = new JSObject();
        data.put("status", listening);
        notifyListeners("listeningState", data);
    }

    // Used for both the error event's message and the start rejection. Codes outside these cases,
    // for example 42, give "Unknown error: 42".
    private String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO: return "Audio recording error";
            case SpeechRecognizer.ERROR_CLIENT: return "Client side error";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "Insufficient permissions";
            case SpeechRecognizer.ERROR_NETWORK: return "Network error (Try enabling offline mode)";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "Network timeout";
            case SpeechRecognizer.ERROR_NO_MATCH: return "No speech match found";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "Recognition service busy";
            case SpeechRecognizer.ERROR_SERVER: return "Server error";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "No speech input";
            default: return "Unknown error: " + errorCode;
        }
    }
}
