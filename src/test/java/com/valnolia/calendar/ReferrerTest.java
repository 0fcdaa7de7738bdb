package com.valnolia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {

    @Test
    public void withoutPlayStoreTheCallIsRejected() throws Exception {
        WebLayer web = new WebLayer(MainActivityTest.launch());
        JSONObject answer = web.answer(web.call("CapacitorReferrer", "getReferrerDetails", "{}"));
        assertFalse(answer.getBoolean("success"));
        assertEquals("Install Referrer API not supported on this device", answer.getJSONObject("error").getString("message"));
    }
}
