/*
 * Stand-in for the Play Store's install-referrer service, which no machine here has. A run installs
 * it into the Robolectric device as the Play Store package with its referrer service; it answers
 * through the installreferrer library's own service interface (IGetInstallReferrerService) with the
 * referrer details that it was given for the asking app, and with nothing for any other app.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.util.HashMap;
import java.util.Map;

public class PlayStoreReferrerService extends IGetInstallReferrerService.Stub {
    static final String PACKAGE = "com.android.vending";
    static final ComponentName SERVICE = new ComponentName(PACKAGE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
    static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    /** The Play Store version that the install-referrer API needs at least. */
    static final int VERSION_CODE = 80837300;

    private final Map<String, Bundle> referrers = new HashMap<>();

    /** Gives the referrer details that the service answers for the app with this package name. */
    public void setReferrer(String packageName, String url, long clickSeconds, long installBeginSeconds,
            long clickServerSeconds, long installBeginServerSeconds, String installVersion, boolean instant) {
        Bundle details = new Bundle();
        details.putString("install_referrer", url);
        details.putLong("referrer_click_timestamp_seconds", clickSeconds);
        details.putLong("install_begin_timestamp_seconds", installBeginSeconds);
        details.putLong("referrer_click_timestamp_server_seconds", clickServerSeconds);
        details.putLong("install_begin_timestamp_server_seconds", installBeginServerSeconds);
        details.putString("install_version", installVersion);
        details.putBoolean("google_play_instant", instant);
        referrers.put(packageName, details);
    }

    @Override
    public Bundle c(Bundle request) {
        return referrers.get(request.getString("package_name"));
    }

    /** Installs the Play Store with this service into the device; an unbindable one refuses binding. */
    public void install(Application device, boolean bindable) {
        PackageInfo store = new PackageInfo();
        store.packageName = PACKAGE;
        store.versionCode = VERSION_CODE;
        shadowOf(device.getPackageManager()).installPackage(store);
        shadowOf(device.getPackageManager()).addServiceIfNotPresent(SERVICE);
        shadowOf(device.getPackageManager()).addIntentFilterForService(SERVICE, new IntentFilter(ACTION));
        // As on Android, a client's own unbinding does not report the service as disconnected.
        shadowOf(device).setUnbindServiceCallsOnServiceDisconnected(false);
        if (bindable) {
            shadowOf(device).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setComponent(SERVICE), SERVICE, this);
        } else {
            shadowOf(device).declareComponentUnbindable(SERVICE);
        }
    }
}
