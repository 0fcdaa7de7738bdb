/*
 * Queries the Play install-referrer service once and reports the outcome through a callback.
 * getReferrerDetails builds a client and opens a connection asynchronously. When setup finishes,
 * it either copies the referrer details into a JSObject for onSuccess or passes a message to
 * onError. In every setup-finished branch the client's connection is ended before the callback
 * runs. The ReferrerCallback interface keeps this class independent of Capacitor calls; the plugin
 * maps the two callbacks onto resolving or rejecting a PluginCall.
 */
package com.dalsavio.capacitor.referrer;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;

public class CapacitorReferrer {

    /**
     * Receives the outcome: onSuccess gets the referrer fields keyed by their JavaScript property
     * names, and onError gets a readable message that includes the cause or response code where
     * one is known.
     */
    public interface ReferrerCallback {
        void onSuccess(JSObject result);
        void onError(String message);
    }

    public void getReferrerDetails(Context context, ReferrerCallback callback) {
        // A fresh client is built on each call and is not stored, so every request opens its own
        // connection; the final local is what the listener below captures.
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        
        // startConnection returns at once and the result arrives later on this listener, so
        // getReferrerDetails returns before either callback method has run.
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Only the OK branch reads details; every other code is turned into an onError
                // message.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            // This remote call can throw RemoteException, which is handled below
                            // by logging, closing and reporting an error.
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            JSObject result = new JSObject();
                            result.put("referrerUrl", response.getInstallReferrer());
                            result.put("referrerClickTimestampSeconds", response.getReferrerClickTimestampSeconds());
                            // The library's install-begin timestamps are exposed under the
                            // appInstallTimestamp names; all timestamps stay in seconds as
                            // returned.
                            result.put("appInstallTimestampSeconds", response.getInstallBeginTimestampSeconds());
                            result.put("referrerClickTimestampServerSeconds", response.getReferrerClickTimestampServerSeconds());
                            result.put("appInstallTimestampServerSeconds", response.getInstallBeginTimestampServerSeconds());
                            result.put("installVersion", response.getInstallVersion());
                            result.put("googlePlayInstantParam", response.getGooglePlayInstantParam());
                            
                            // The details are already copied into result, so the connection can be
                            // ended before the callback runs.
                            referrerClient.endConnection();
                            callback.onSuccess(result);
                        } catch (RemoteException e) {
                            Logger.error("CapacitorReferrer", "RemoteException: " + e.getMessage(), e);
                            referrerClient.endConnection();
                            callback.onError("Failed to get referrer details: " + e.getMessage());
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        Logger.error("CapacitorReferrer", "Install Referrer not supported", null);
                        referrerClient.endConnection();
                        callback.onError("Install Referrer API not supported on this device");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        Logger.error("CapacitorReferrer", "Play Store service unavailable", null);
                        referrerClient.endConnection();
                        callback.onError("Play Store service is unavailable");
                        break;
                    // Any unrecognised code lands here with its number in the message; for
                    // example, code 3 gives "Unknown error occurred (code: 3)".
                    default:
                        Logger.error("CapacitorReferrer", "Unknown response code: " + responseCode, null);
                        referrerClient.endConnection();
                        callback.onError("Unknown error occurred (code: " + responseCode + ")");
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // A dropped connection is reported as an error; no reconnect is attempted here.
                Logger.warn("CapacitorReferrer", "Install Referrer service disconnected");
                callback.onError("Install Referrer service disconnected");
            }
        });
    }
}
