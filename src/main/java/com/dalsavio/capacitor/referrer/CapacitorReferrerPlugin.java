/*
 * Exposes getReferrerDetails to JavaScript under the plugin name CapacitorReferrer. It delegates
 * to a CapacitorReferrer instance and settles the PluginCall from its callback.
 */
package com.dalsavio.capacitor.referrer;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CapacitorReferrer")
public class CapacitorReferrerPlugin extends Plugin {

    private CapacitorReferrer implementation = new CapacitorReferrer();

    @PluginMethod
    public void getReferrerDetails(PluginCall call) {
        // The call is settled asynchronously, after this method has returned, once the referrer
        // client reports back.
        implementation.getReferrerDetails(getContext(), new CapacitorReferrer.ReferrerCallback() {
            @Override
            public void onSuccess(JSObject result) {
                call.resolve(result);
            }

            @Override
            public void onError(String message) {
                call.reject(message);
            }
        });
    }
}
