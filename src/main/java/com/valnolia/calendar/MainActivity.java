package com.valnolia.calendar;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.webkit.WebSettings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {
	private ActivityResultLauncher<Intent> speechLauncher;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		registerPlugin(EnhancedSpeechRecognitionPlugin.class);
		registerPlugin(OfflineSpeechHelper.class);
		super.onCreate(savedInstanceState);

		// DEBUG: MainActivity startup logging
		Log.d("MainActivity", "🏠 MainActivity onCreate() called!");
		Log.d("MainActivity", "🏠 Intent action: " + (getIntent() != null ? getIntent().getAction() : "null"));
		Log.d("MainActivity", "🏠 Intent extras: " + (getIntent() != null && getIntent().getExtras() != null ? getIntent().getExtras().toString() : "null"));

		// Register for speech recognition result
		speechLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
						ArrayList<String> resultsList = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
						if (resultsList != null && resultsList.size() > 0) {
							String spokenText = resultsList.get(0);
							// Send result back to WebView
							getBridge().getWebView().post(() -> {
								getBridge().getWebView().evaluateJavascript(
									"window.dispatchEvent(new CustomEvent('native-voice-result', { detail: " +
									JSONObject.quote(spokenText) + " }));", null
								);
							});
						}
					}
				}
		);

		// Configure WebView for accurate color rendering
		configureWebViewForColorAccuracy();

		// Check exact alarm permission on Android 12+ (API 31+)
		checkAndRequestExactAlarmPermission();

		// Request battery optimization exemption
		requestDisableBatteryOptimization();

		// The intent the app was opened with (say, from a notification) needs no handling here:
		// BridgeActivity hands it to onNewIntent once the bridge is loaded, which handles it once.
	}

	private void configureWebViewForColorAccuracy() {
		if (getBridge() != null && getBridge().getWebView() != null) {
			WebSettings webSettings = getBridge().getWebView().getSettings();

			// Disable algorithmic darkening on Android 13+ (API 33)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				webSettings.setAlgorithmicDarkeningAllowed(false);
			}

			// Enable DOM storage and database
			webSettings.setDomStorageEnabled(true);
			webSettings.setDatabaseEnabled(true);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// DEBUG: onNewIntent logging
		Log.d("MainActivity", "🔄 MainActivity onNewIntent() called!");
		Log.d("MainActivity", "🔄 Intent action: " + (intent != null ? intent.getAction() : "null"));
		Log.d("MainActivity", "🔄 Intent extras: " + (intent != null && intent.getExtras() != null ? intent.getExtras().toString() : "null"));

		// Handle notification intent
		handleNotificationIntent(intent);
	}

	private void handleNotificationIntent(Intent intent) {
		if (intent == null) return;

		String action = intent.getAction();
		String eventId = intent.getStringExtra("eventId");

		// Check if this is an alarm intent (a SNOOZE action with an eventId is for the web layer below)
		if ("OPEN_ALARM_UI".equals(action) || (intent.hasExtra("eventId") && !"SNOOZE".equals(intent.getStringExtra("action")))) {
			// Launch the native AlarmActivity
			Intent alarmIntent = new Intent(this, AlarmActivity.class);
			alarmIntent.putExtra("eventId", eventId);
			alarmIntent.putExtra("userId", intent.getStringExtra("userId"));
			alarmIntent.putExtra("eventTitle", intent.getStringExtra("eventTitle"));
			alarmIntent.putExtra("eventBody", intent.getStringExtra("eventBody"));

			startActivity(alarmIntent);
			return;
		}

		// Handle other notification actions
		if (intent.hasExtra("action")) {
			String notificationAction = intent.getStringExtra("action");

			if ("SNOOZE".equals(notificationAction) && eventId != null) {
				// Handle snooze function
				getBridge().getWebView().post(() -> {
					getBridge().getWebView().evaluateJavascript(
						"window.handleSnoozeFromNative(" + JSONObject.quote(eventId) + ");", null
					);
				});
			}
		}
	}



	public void startNativeVoice() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "hi-IN");
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now…");
		speechLauncher.launch(intent);
	}

	/**
	 * Checks if the app has permission to schedule exact alarms (API 31+)
	 * If not, opens the system settings page for the user to grant permission
	 */
	private void checkAndRequestExactAlarmPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			if (alarmManager != null && !alarmManager.canScheduleExactAlarms()) {
				// Open settings page to request exact alarm permission
				Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
				intent.setData(Uri.parse("package:" + getPackageName()));
				startActivity(intent);
			}
		}
	}

	/**
	 * Requests the system dialog to exempt this app from battery optimisations,
	 * if it is not already exempt.
	 */
	private void requestDisableBatteryOptimization() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		String packageName = getPackageName();
		if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
			Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			intent.setData(Uri.parse("package:" + packageName));
			startActivity(intent);
		}
	}

}
