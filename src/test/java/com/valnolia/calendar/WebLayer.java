package com.valnolia.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the web layer: posts messages to Capacitor's androidBridge interface, as its JavaScript
 * does, and collects what the bridge evaluates in the web view.
 */
class WebLayer {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    final Bridge bridge;
    final WebView webView;
    final List<String> scripts = new ArrayList<>();
    private int callbackIds;

    WebLayer(MainActivity activity) {
        bridge = activity.getBridge();
        webView = bridge.getWebView();
    }

    /** Calls a plugin method and returns its callback id once the bridge has handled it. */
    String call(String pluginId, String method, String options) throws Exception {
        String callbackId = String.valueOf(++callbackIds);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", pluginId).put("methodName", method).put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        sync();
        return callbackId;
    }

    /** Waits for the plugin thread, then runs the main looper, keeping each script evaluated. */
    void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        while (!main.isIdle()) {
            main.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != last) scripts.add(last = script);
        }
    }

    /** Every answer the bridge sent back for this callback id, oldest first. */
    List<JSONObject> answers(String callbackId) throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        for (String script : scripts) {
            if (!script.startsWith(FROM_NATIVE)) continue;
            JSONObject answer = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
            if (callbackId.equals(answer.getString("callbackId"))) answers.add(answer);
        }
        return answers;
    }

    /** The latest answer for this callback id; null when none came. */
    JSONObject answer(String callbackId) throws Exception {
        List<JSONObject> answers = answers(callbackId);
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }
}
