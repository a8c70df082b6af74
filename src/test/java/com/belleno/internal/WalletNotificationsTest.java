/*
 * Tests the wallet notification plugin by posting notifications straight into one listener service
 * instance through App.postNotification. The buffered events are read back through bridge calls.
 * The tests expect the replies to reflect what that listener received: filtered, cleaned, cut to
 * length and kept to the newest twenty.
 */
package com.belleno.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalletNotificationsTest {
    private static final String PLUGIN = "BelleNoWalletNotifications";
    private static final String WALLET = BelleNoWalletNotificationListenerService.GOOGLE_WALLET_PACKAGE;

    private App app;
    private BelleNoWalletNotificationListenerService listener;

    @Before
    public void start() {
        app = new App();
        listener = Robolectric.buildService(BelleNoWalletNotificationListenerService.class).create().get();
    }

    /**
     * flags are OR-ed into the built notification, as FLAG_GROUP_SUMMARY is below.
     */
    private void post(String packageName, int id, String title, String text, int flags) {
        app.postNotification(listener, packageName, id, title, text, flags);
    }

    private JSONArray events(String methodName) throws Exception {
        JSONObject reply = app.call(PLUGIN, methodName);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data").getJSONArray("events");
    }

    private int count() throws Exception {
        return app.call(PLUGIN, "getBufferedCount").getJSONObject("data").getInt("count");
    }

    @Test
    public void listenerBuffersWalletNotificationsWithText() throws Exception {
        post(WALLET, 7, "Compra\naprobada", "RD$ 1,250.00\r\nen Supermercado" + "x".repeat(600), 0);
        // Another package is ignored.
        post("com.example.other", 8, "Otra", "No es de Wallet", 0);
        // Group summaries are skipped.
        post(WALLET, 9, "Resumen", "2 compras", Notification.FLAG_GROUP_SUMMARY);
        // A post with no title and no text, and so no big text, is not buffered.
        post(WALLET, 10, null, null, 0);

        JSONArray events = events("peekEvents");
        assertEquals(1, events.length());
        JSONObject event = events.getJSONObject(0);
        // The key begins with package and id; what follows is not checked.
        assertTrue(event.getString("eventKey").startsWith(WALLET + ":7:"));
        assertEquals(WALLET, event.getString("packageName"));
        // postNotification sets the post time to 1000 + id, so id 7 gives 1007.
        assertEquals(1_007L, event.getLong("postedAt"));
        // The newline in the title becomes a space.
        assertEquals("Compra aprobada", event.getString("title"));
        // Both CR and LF become spaces, hence the two spaces after 1,250.00. The 629-char text and
        // the 636-char big text, which adds " (more)", are both cut to 500.
        assertTrue(event.getString("text").startsWith("RD$ 1,250.00  en Supermercadoxx"));
        assertEquals(500, event.getString("text").length());
        assertEquals(500, event.getString("bigText").length());
    }

    @Test
    public void samePostReplacesItsEventAndTheNewestTwentyStay() throws Exception {
        post(WALLET, 1, "Compra", "primera", 0);
        // The same package, id and post time replace the earlier event instead of adding one.
        post(WALLET, 1, "Compra", "actualizada", 0);
        JSONArray events = events("peekEvents");
        assertEquals(1, events.length());
        assertEquals("actualizada", events.getJSONObject(0).getString("text"));

        // Ids 1 to 25 give 25 events; the five oldest drop out, leaving Compra 6 first and Compra
        // 25 last.
        for (int id = 2; id <= 25; id++) {
            post(WALLET, id, "Compra " + id, "monto", 0);
        }
        events = events("peekEvents");
        assertEquals(20, events.length());
        assertEquals("Compra 6", events.getJSONObject(0).getString("title"));
        assertEquals("Compra 25", events.getJSONObject(19).getString("title"));
    }

    @Test
    public void checkAccessNeedsThisAppsListenerInTheSetting() throws Exception {
        JSONObject data = app.call(PLUGIN, "checkAccess").getJSONObject("data");
        assertFalse(data.getBoolean("granted"));
        assertEquals(WALLET, data.getString("walletPackage"));

        // Only an entry naming this app's listener grants access, and another listener alone does
        // not. A space after the colon separator is tolerated.
        String setting = "enabled_notification_listeners";
        Settings.Secure.putString(app.activity.getContentResolver(), setting,
            "com.example.other/.Listener");
        assertFalse(app.call(PLUGIN, "checkAccess").getJSONObject("data").getBoolean("granted"));

        Settings.Secure.putString(app.activity.getContentResolver(), setting,
            "com.example.other/.Listener: com.belleno.internal/com.belleno.internal.BelleNoWalletNotificationListenerService");
        assertTrue(app.call(PLUGIN, "checkAccess").getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void openSettingsShowsTheNotificationListenerSettings() throws Exception {
        assertTrue(app.call(PLUGIN, "openSettings").getBoolean("success"));

        // openSettings starts the notification listener settings screen from the activity.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
            shadowOf(app.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void getBufferedCountCountsTheEvents() throws Exception {
        post(WALLET, 1, "Compra", "uno", 0);
        post(WALLET, 2, "Compra", "dos", 0);

        assertEquals(2, count());
    }

    @Test
    public void peekEventsLeavesTheEvents() throws Exception {
        post(WALLET, 1, "Compra", "uno", 0);

        assertEquals("uno", events("peekEvents").getJSONObject(0).getString("text"));
        assertEquals(1, count());
    }

    @Test
    public void drainEventsEmptiesTheBuffer() throws Exception {
        post(WALLET, 1, "Compra", "uno", 0);
        post(WALLET, 2, "Compra", "dos", 0);

        // Events come back oldest first, so the second post is last.
        JSONArray events = events("drainEvents");
        assertEquals(2, events.length());
        assertEquals("dos", events.getJSONObject(1).getString("text"));
        assertEquals(0, count());
    }

    @Test
    public void clearEventsEmptiesTheBuffer() throws Exception {
        post(WALLET, 1, "Compra", "uno", 0);

        assertTrue(app.call(PLUGIN, "clearEvents").getBoolean("success"));
        assertEquals(0, count());
    }
}
