/*
 * Watches notifications posted by one wallet package, skipping group summaries and notifications
 * with no title or text. It flattens the title, text and big text into single-line strings of at
 * most 500 characters and saves them as a JSON event through BelleNoWalletNotificationStore.
 */
package com.belleno.internal;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;

/**
 * Captures Google Wallet notifications and hands them to BelleNoWalletNotificationStore.
 */
public class BelleNoWalletNotificationListenerService extends NotificationListenerService {
    static final String GOOGLE_WALLET_PACKAGE = "com.google.android.apps.walletnfcrel";
    private static final int MAX_FIELD_LENGTH = 500;

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        if (notification == null || !GOOGLE_WALLET_PACKAGE.equals(notification.getPackageName())) {
            return;
        }

        Notification androidNotification = notification.getNotification();
        // Group summaries repeat their children's content, so only individual notifications are
        // recorded.
        if (androidNotification == null || (androidNotification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
            return;
        }

        Bundle extras = androidNotification.extras;

        if (extras == null) {
            return;
        }

        String title = safeText(extras.getCharSequence(Notification.EXTRA_TITLE));
        String text = safeText(extras.getCharSequence(Notification.EXTRA_TEXT));
        String bigText = safeText(extras.getCharSequence(Notification.EXTRA_BIG_TEXT));

        if (title.isEmpty() && text.isEmpty() && bigText.isEmpty()) {
            return;
        }

        try {
            JSONObject event = new JSONObject();
            String key = notification.getKey();
            // The key joins the package, the notification id and the hex hash of the system key,
            // using 0 when the key is null: id 7 with a key hashing to 255 gives the package
            // followed by ":7:ff".
            event.put(
                "eventKey",
                GOOGLE_WALLET_PACKAGE + ":" + notification.getId() + ":" + Integer.toHexString(
                    key == null ? 0 : key.hashCode()
                )
            );
            event.put("packageName", GOOGLE_WALLET_PACKAGE);
            // The post time in epoch milliseconds, as reported by the system.
            event.put("postedAt", notification.getPostTime());
            event.put("title", title);
            event.put("text", text);
            event.put("bigText", bigText);
            BelleNoWalletNotificationStore.add(getApplicationContext(), event);
        } catch (Exception ignored) {
            // Notifications that cannot be stored are dropped.
        }
    }

    /**
     * Replaces line breaks with spaces, trims, and keeps at most 500 characters; null becomes an
     * empty string.
     */
    private String safeText(CharSequence value) {
        if (value == null) {
            return "";
        }

        String normalized = value.toString().replace('\n', ' ').replace('\r', ' ').trim();
        return normalized.length() <= MAX_FIELD_LENGTH ? normalized : normalized.substring(0, MAX_FIELD_LENGTH);
    }
}
