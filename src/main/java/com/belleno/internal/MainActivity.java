/*
 * Starts the Capacitor bridge activity with the app's two plugins registered.
 */
package com.belleno.internal;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration must come before super.onCreate, which builds the bridge.
        registerPlugin(BelleNoGmailPlugin.class);
        registerPlugin(BelleNoWalletNotificationsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
