/*
 * Exposes one Capacitor method to the web layer. It resolves with fixed settings, preferOffline
 * true and languageModel free_form, without reading any device state.
 */
package com.valnolia.calendar;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "OfflineSpeechHelper")
public class OfflineSpeechHelper extends Plugin {

    @PluginMethod()
    public void getOfflineConfig(PluginCall call) {
        JSObject result = new JSObject();
        result.put("preferOffline", true);
        result.put("languageModel", "free_form");
        call.resolve(result);
    }
}
