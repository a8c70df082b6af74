/*
 * Drives one scripted session through App and prints each plugin call with the reply the bridge
 * sends for it. The Gmail part runs against a GoogleApis server that serves a folder of .eml files
 * over loopback. It runs inside try-with-resources, so the server stops before the wallet part
 * begins. The wallet part grants notification access through the secure setting, then feeds
 * notifications straight into a listener service instance.
 */
package com.belleno.internal;

import android.app.Activity;
import android.content.ComponentName;
import android.provider.Settings;

import java.io.File;

import googleapis.GoogleApis;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example (see the README): plays the web layer and the user on a phone that Robolectric
 * plays, and prints each plugin call and the reply the bridge sends back to the page.
 * Not part of the test run; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    private App app;

    /**
     * Only for calls answered without user action, since it waits for the reply at once.
     */
    private void show(String pluginId, String methodName, JSONObject options) throws Exception {
        print(pluginId, methodName, options, app.post(pluginId, methodName, options));
    }

    /**
     * App.reply throws AssertionError when no matching reply comes within 1000 polls; toString(2)
     * indents the JSON by two spaces.
     */
    private void print(String pluginId, String methodName, JSONObject options, String callbackId) throws Exception {
        System.out.println("\n> " + pluginId + "." + methodName + "(" + options + ")");
        System.out.println("< " + app.reply(callbackId).toString(2));
    }

    @Test
    public void run() throws Exception {
        app = new App();
        // The mailbox system property can point at another folder; the default path is relative to
        // the working directory.
        File mailbox = new File(System.getProperty("mailbox", "stubs/mailbox"));
        System.out.println("Mailbox: " + mailbox.getAbsolutePath());
        try (GoogleApis google = new GoogleApis(mailbox, app.activity)) {
            show("BelleNoGmail", "checkAccess", new JSONObject());
            // Posted without waiting, because connect answers only after consent; idle runs the
            // plugin thread so the consent screen is started before answerConsent looks for it.
            String connect = app.post("BelleNoGmail", "connect", new JSONObject());
            app.idle();
            System.out.println("\n(the user accepts the consent screen)");
            app.answerConsent(Activity.RESULT_OK, consent -> consent);
            print("BelleNoGmail", "connect", new JSONObject(), connect);
            show("BelleNoGmail", "syncMessages", new JSONObject().put("knownMessageIds", new JSONArray()));
            show("BelleNoGmail", "disconnect", new JSONObject());
        }

        System.out.println("\n(the user grants notification access)");
        // Android records granted listeners as flattened component names in this secure setting.
        Settings.Secure.putString(app.activity.getContentResolver(), "enabled_notification_listeners",
            new ComponentName(app.activity, BelleNoWalletNotificationListenerService.class).flattenToString());
        show("BelleNoWalletNotifications", "checkAccess", new JSONObject());
        show("BelleNoWalletNotifications", "openSettings", new JSONObject());
        System.out.println("\n(Android posts two Google Wallet notifications)");
        BelleNoWalletNotificationListenerService listener =
            Robolectric.buildService(BelleNoWalletNotificationListenerService.class).create().get();
        String wallet = BelleNoWalletNotificationListenerService.GOOGLE_WALLET_PACKAGE;
        app.postNotification(listener, wallet, 1, "Banreservas Visa", "RD$ 1,250.00 en Supermercado Nacional", 0);
        app.postNotification(listener, wallet, 2, "Popular Mastercard", "US$ 18.99 en Netflix", 0);
        // peekEvents leaves both events and drainEvents returns and removes them, so clearEvents
        // then finds an empty buffer.
        for (String methodName : new String[] {"getBufferedCount", "peekEvents", "drainEvents", "clearEvents"}) {
            show("BelleNoWalletNotifications", methodName, new JSONObject());
        }
    }
}
