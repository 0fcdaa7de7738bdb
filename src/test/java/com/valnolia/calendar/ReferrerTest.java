/*
 * Checks the CapacitorReferrer plugin's getReferrerDetails call through WebLayer, with
 * PlayStoreReferrerService supplying the install referrer. Each call launches a new MainActivity
 * and reads the answer as JSON holding success plus either data or error.message. The cases are a
 * full set of details, no Play Store at all, and a Play Store whose service cannot be bound.
 */
package com.valnolia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PlayStoreReferrerService;

@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {
    private final PlayStoreReferrerService playStore = new PlayStoreReferrerService();

    private JSONObject getReferrerDetails() throws Exception {
        WebLayer web = new WebLayer(MainActivityTest.launch());
        // call returns a callback id, and answer reads what the plugin sent back for it.
        return web.answer(web.call("CapacitorReferrer", "getReferrerDetails", "{}"));
    }

    @Test
    public void resolvesWithThePlayStoresReferrerDetails() throws Exception {
        // Every value is distinct, so each output field can be matched to its source argument; the
        // server timestamps lead the client ones by 2 s.
        playStore.setReferrer("com.valnolia.calendar", "utm_source=newsletter", 1700000000L, 1700000100L, 1700000002L, 1700000102L, "1.4.2", true);
        // true lets the service bind; the rejection test installs with false instead.
        playStore.install(RuntimeEnvironment.getApplication(), true);
        JSONObject answer = getReferrerDetails();
        assertTrue(answer.toString(), answer.getBoolean("success"));
        JSONObject details = answer.getJSONObject("data");
        assertEquals("utm_source=newsletter", details.getString("referrerUrl"));
        assertEquals(1700000000L, details.getLong("referrerClickTimestampSeconds"));
        assertEquals(1700000100L, details.getLong("appInstallTimestampSeconds"));
        assertEquals(1700000002L, details.getLong("referrerClickTimestampServerSeconds"));
        assertEquals(1700000102L, details.getLong("appInstallTimestampServerSeconds"));
        assertEquals("1.4.2", details.getString("installVersion"));
        assertTrue(details.getBoolean("googlePlayInstantParam"));
    }

    private void assertRejected(String message) throws Exception {
        JSONObject answer = getReferrerDetails();
        assertFalse(answer.getBoolean("success"));
        assertEquals(message, answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void rejectsWithoutPlayStoreOrWhenItsServiceCannotBeBound() throws Exception {
        // Before any install there is no Play Store, which gives the "not supported" message.
        assertRejected("Install Referrer API not supported on this device");
        playStore.install(RuntimeEnvironment.getApplication(), false);
        assertRejected("Play Store service is unavailable");
    }
}
