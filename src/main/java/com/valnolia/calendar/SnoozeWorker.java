/*
 * Background job that asks a remote HTTP endpoint to snooze an event, posting the eventId and
 * userId as JSON and mapping the outcome to WorkManager results. The endpoint comes from the
 * snoozeFunctionUrl preference in CapacitorStorage, with the class constant as the default.
 */
package com.valnolia.calendar;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SnoozeWorker extends Worker {
    private static final String TAG = "SnoozeWorker";
    private static final String SNOOZE_FUNCTION_URL = "https://cloud-functions.example/snoozeEvent";

    public SnoozeWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        String eventId = getInputData().getString("eventId");
        String userId = getInputData().getString("userId");

        // Without both ids there is nothing to send, and returning failure rather than retry stops
        // WorkManager from repeating a request that can never succeed.
        if (eventId == null || userId == null) {
            Log.e(TAG, "❌ Missing eventId or userId for snooze");
            return Result.failure();
        }

        Log.d(TAG, "👷 Starting SnoozeWorker for event: " + eventId);

        HttpURLConnection conn = null;
        try {
            // The app's settings may point the snooze function elsewhere; unset, the given URL stays.
            URL url = new URL(getApplicationContext().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
                    .getString("snoozeFunctionUrl", SNOOZE_FUNCTION_URL));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            // Each timeout is 10 s; exceeding one throws and leads to a retry through the catch
            // below.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            // Construct JSON payload: {"data": {"eventId": ..., "userId": ...}}
            JSONObject payload = new JSONObject();
            payload.put("eventId", eventId);
            payload.put("userId", userId);
            // For example, eventId e1 and userId u1 produce
            // {"data":{"eventId":"e1","userId":"u1"}}.
            String jsonBody = new JSONObject().put("data", payload).toString();

            OutputStream os = conn.getOutputStream();
            os.write(jsonBody.getBytes());
            os.flush();
            os.close();

            int responseCode = conn.getResponseCode();
            Log.d(TAG, "📡 Snooze function response: " + responseCode);

            // A 2xx code means success. A 5xx code asks WorkManager to retry with backoff, while
            // any other code, such as 404, is a final failure.
            if (responseCode >= 200 && responseCode < 300) {
                Log.d(TAG, "✅ Snooze success!");
                return Result.success();
            } else {
                Log.e(TAG, "❌ Server returned error: " + responseCode);
                // Retry if it's 5xx, otherwise fail
                if (responseCode >= 500) return Result.retry();
                return Result.failure();
            }

        } catch (Exception e) {
            Log.e(TAG, "❌ Error in SnoozeWorker", e);
            // Network errors and any other exception are treated as temporary and retried.
            return Result.retry();
        } finally {
            // Frees the connection on every path, also when writing the body or reading the answer throws.
            if (conn != null) conn.disconnect();
        }
    }
}
