/*
 * Launches MainActivity as the launcher would and prints its component, the URL its web view last
 * loaded and the names of the bridge's plugins.
 */
package com.valnolia.calendar;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: launches the app under Robolectric and prints what came up. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        Bridge bridge = activity.getBridge();
        // Bridge keeps its plugins in a private map read by reflection. The TreeSet sorts the keys
        // so the printed order is stable.
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("Started: " + activity.getComponentName().flattenToShortString());
        System.out.println("Web view loads: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        System.out.println("Bridge plugins: " + new TreeSet<>(((Map<?, ?>) plugins.get(bridge)).keySet()));
    }
}
