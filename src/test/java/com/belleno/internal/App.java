package com.belleno.internal;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.function.UnaryOperator;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app as a phone runs it: MainActivity on Capacitor's real bridge, with calls posted to the
 * bridge the way Capacitor's JavaScript posts them, and the replies it sends back to the page.
 */
final class App {
    private static final String REPLY = "window.Capacitor.fromNative(";

    final MainActivity activity;
    final WebView webView;
    private final MessageHandler messageHandler;
    private int callbackCount;

    App() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        messageHandler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Posts a call and waits for its reply. */
    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return reply(post(pluginId, methodName, options));
    }

    JSONObject call(String pluginId, String methodName) throws Exception {
        return call(pluginId, methodName, new JSONObject());
    }

    /** Posts a call and returns its callbackId, for calls answered only after the user acts. */
    String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = pluginId + "." + methodName + "." + (++callbackCount);
        messageHandler.postMessage(
            new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options)
                .toString()
        );
        return callbackId;
    }

    /** The reply the bridge sends back to the page for that call. */
    JSONObject reply(String callbackId) throws Exception {
        for (int attempt = 0; attempt < 1000; attempt++) {
            idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(REPLY)) {
                JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
                if (callbackId.equals(reply.optString("callbackId"))) {
                    return reply;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("The bridge sent no reply to " + callbackId);
    }

    /**
     * Plays the user on the consent screen that connect opened through
     * BelleNoGoogleAuthorizationActivity: answers it with resultCode and answer(consent intent) as
     * data, and hands the activity's result back to MainActivity. Returns the activity.
     */
    BelleNoGoogleAuthorizationActivity answerConsent(int resultCode, UnaryOperator<Intent> answer) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        BelleNoGoogleAuthorizationActivity authorization =
            Robolectric.buildActivity(BelleNoGoogleAuthorizationActivity.class, started.intent).setup().get();
        Intent consent = shadowOf(authorization).getNextStartedActivityForResult().intent;
        shadowOf(authorization).receiveResult(consent, resultCode, answer.apply(consent));
        shadowOf(activity).receiveResult(started.intent,
            shadowOf(authorization).getResultCode(), shadowOf(authorization).getResultIntent());
        shadowOf(activity).clearNextStartedActivities();
        return authorization;
    }

    /** Connects the app to Gmail, the user accepting the consent screen. */
    void connect() throws Exception {
        String callbackId = post("BelleNoGmail", "connect", new JSONObject());
        idle();
        answerConsent(Activity.RESULT_OK, consent -> consent);
        reply(callbackId);
    }

    /** Android delivers a notification, posted at 1000 + id ms, to the listener as the system does. */
    void postNotification(BelleNoWalletNotificationListenerService listener, String packageName, int id,
                          String title, String text, int flags) {
        Notification notification = new Notification.Builder(activity, "wallet")
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text == null ? null : text + " (more)"))
            .build();
        notification.flags |= flags;
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, id, null,
            Process.myUid(), 0, notification, Process.myUserHandle(), null, 1_000L + id));
    }

    /** Runs what the bridge's plugin thread and the main thread have queued. */
    void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != getMainLooper() && looper.getThread().isAlive()
                && "CapacitorPlugins".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(getMainLooper()).idle();
    }
}
