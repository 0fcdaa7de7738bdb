/*
 * Shows a full-screen alarm above the lock screen, filled from the launching intent's eventId,
 * userId, eventTitle and eventBody extras. The Snooze and Stop buttons each send an explicit
 * broadcast to NotificationActionReceiver carrying eventId and userId, and then finish the
 * activity. A CLOSE_ALARM_ACTIVITY broadcast also finishes it; that receiver is registered in
 * onCreate and unregistered in onDestroy. The Back key does nothing.
 */
package com.valnolia.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Vollbild-Activity die bei Alarm erscheint.
 * Bleibt offen bis Snooze oder Stop gedrückt oder ein Schließen-Signal empfangen wird.
 * Leitet Snooze/Stop an den NotificationActionReceiver weiter.
 */
public class AlarmActivity extends AppCompatActivity {
    private static final String TAG = "AlarmActivity";
    /**
     * Kept as a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver closeReceiver;
    /**
     * Stored because triggerAction runs later from the click listeners and forwards these values.
     */
    private String eventId;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Über Lock-Screen anzeigen und Screen einschalten
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // On API 27 and above the activity methods are used, while the window flags below are
            // still added on every version.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        // Screen an lassen + über Lock-Screen anzeigen
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        // Fenster auf volle Größe
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window's bounds pass through to windows
        // behind it.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        getWindow().setAttributes(params);

        // Minimales UI — kein Titel
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // Layout laden
        setContentView(R.layout.activity_alarm_banner);

        // Intent-Daten extrahieren
        eventId = getIntent().getStringExtra("eventId");
        userId = getIntent().getStringExtra("userId");
        String eventTitle = getIntent().getStringExtra("eventTitle");
        String eventBody = getIntent().getStringExtra("eventBody");

        // UI befüllen
        TextView tvTitle = findViewById(R.id.tvAlarmTitle);
        TextView tvBody = findViewById(R.id.tvAlarmBody);
        Button btnSnooze = findViewById(R.id.btnSnooze);
        Button btnStop = findViewById(R.id.btnStop);

        // A missing title or body extra leaves whatever text the layout defines.
        if (eventTitle != null) tvTitle.setText(eventTitle);
        if (eventBody != null) tvBody.setText(eventBody);

        // Snooze-Button → NotificationActionReceiver weiterleiten
        btnSnooze.setOnClickListener(v -> {
            Log.d(TAG, "💤 Snooze clicked");
            triggerAction("SNOOZE_ACTION");
            // sendBroadcast is asynchronous, so finishing right away does not stop the receiver
            // from getting the action.
            finish();
        });

        // Stop-Button → NotificationActionReceiver weiterleiten
        btnStop.setOnClickListener(v -> {
            Log.d(TAG, "🛑 Stop clicked");
            triggerAction("STOP_ACTION");
            finish();
        });

        // Auf Schließen-Signal reagieren
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("CLOSE_ALARM_ACTIVITY".equals(intent.getAction())) {
                    finish();
                }
            }
        };
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering the close signal to this
        // receiver.
        registerReceiver(
            closeReceiver,
            new IntentFilter("CLOSE_ALARM_ACTIVITY"),
            Context.RECEIVER_NOT_EXPORTED
        );
    }

    /**
     * Sendet Broadcast an NotificationActionReceiver (Snooze/Stop).
     */
    private void triggerAction(String action) {
        // An explicit component intent targets NotificationActionReceiver directly, and the action
        // string tells it whether to snooze or stop.
        Intent receiverIntent = new Intent(this, NotificationActionReceiver.class);
        receiverIntent.setAction(action);
        receiverIntent.putExtra("eventId", eventId);
        receiverIntent.putExtra("userId", userId);
        sendBroadcast(receiverIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check guards onDestroy running without onCreate having registered the receiver.
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
        }
    }

    /**
     * Not calling super is what suppresses the default finish on Back.
     */
    @Override
    public void onBackPressed() {
        // Back-Button deaktivieren — Alarm MUSS manuell gestoppt/geschlummert werden
    }
}
