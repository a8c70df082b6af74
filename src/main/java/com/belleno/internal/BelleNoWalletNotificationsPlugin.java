/*
 * Exposes the notification event buffer and the notification-listener permission state to the web
 * layer as a Capacitor plugin. checkAccess and openSettings deal with the system notification
 * access setting. The other methods are thin wrappers over the event store: they resolve with the
 * store's result or reject with NOTIFICATION_BUFFER_ERROR when the store throws. peekEvents leaves
 * the buffer intact, while drainEvents returns it and empties it in one locked step.
 */
package com.belleno.internal;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

@CapacitorPlugin(name = "BelleNoWalletNotifications")
public class BelleNoWalletNotificationsPlugin extends Plugin {
  @PluginMethod
  public void checkAccess(PluginCall call) {
    JSObject result = new JSObject();
    result.put("granted", hasNotificationListenerAccess());
    // Includes the package constant declared on the listener service class in every response.
    result.put("walletPackage", BelleNoWalletNotificationListenerService.GOOGLE_WALLET_PACKAGE);
    call.resolve(result);
  }

  @PluginMethod
  public void openSettings(PluginCall call) {
    try {
      Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
      // Without a foreground activity the intent is started from the application context, which
      // requires FLAG_ACTIVITY_NEW_TASK.
      if (getActivity() != null) {
        getActivity().startActivity(intent);
      } else {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
      }
      call.resolve();
    } catch (Exception error) {
      call.reject("Unable to open notification access settings.", "NOTIFICATION_SETTINGS_ERROR", error);
    }
  }

  @PluginMethod
  public void getBufferedCount(PluginCall call) {
    try {
      JSObject result = new JSObject();
      result.put("count", BelleNoWalletNotificationStore.count(getContext()));
      call.resolve(result);
    } catch (Exception error) {
      call.reject("Unable to read notification buffer.", "NOTIFICATION_BUFFER_ERROR", error);
    }
  }

  @PluginMethod
  public void peekEvents(PluginCall call) {
    try {
      JSONArray events = BelleNoWalletNotificationStore.peek(getContext());
      JSObject result = new JSObject();
      result.put("events", events);
      call.resolve(result);
    } catch (Exception error) {
      call.reject("Unable to read notification events.", "NOTIFICATION_BUFFER_ERROR", error);
    }
  }

  @PluginMethod
  public void drainEvents(PluginCall call) {
    try {
      // Unlike peekEvents, this empties the stored buffer, so two calls in a row yield the events
      // once and then an empty array.
      JSONArray events = BelleNoWalletNotificationStore.drain(getContext());
      JSObject result = new JSObject();
      result.put("events", events);
      call.resolve(result);
    } catch (Exception error) {
      call.reject("Unable to read notification events.", "NOTIFICATION_BUFFER_ERROR", error);
    }
  }

  @PluginMethod
  public void clearEvents(PluginCall call) {
    try {
      BelleNoWalletNotificationStore.clear(getContext());
      call.resolve();
    } catch (Exception error) {
      call.reject("Unable to clear notification events.", "NOTIFICATION_BUFFER_ERROR", error);
    }
  }

  /**
   * Reads the secure setting that lists enabled notification listeners as colon-separated
   * flattened component names and looks for this app's listener service among them.
   */
  private boolean hasNotificationListenerAccess() {
    String enabledListeners = Settings.Secure.getString(
      getContext().getContentResolver(),
      "enabled_notification_listeners"
    );

    // An unset or blank setting means no listener is enabled, so access is reported as not
    // granted.
    if (enabledListeners == null || enabledListeners.trim().isEmpty()) return false;

    String component = new ComponentName(
      getContext(),
      BelleNoWalletNotificationListenerService.class
    ).flattenToString();

    for (String part : enabledListeners.split(":")) {
      // Entries are trimmed and compared case-insensitively against the flattened package/class
      // name.
      if (component.equalsIgnoreCase(part.trim())) return true;
    }

    return false;
  }
}
