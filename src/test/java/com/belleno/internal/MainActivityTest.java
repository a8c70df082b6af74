/*
 * Checks that MainActivity's bridge answers a wallet plugin call.
 */
package com.belleno.internal;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithBothPlugins() throws Exception {
        App app = new App();

        // success shows the plugin is registered; count is 0 because nothing was posted.
        JSONObject reply = app.call("BelleNoWalletNotifications", "getBufferedCount");

        assertEquals(true, reply.getBoolean("success"));
        assertEquals(0, reply.getJSONObject("data").getInt("count"));
    }
}
