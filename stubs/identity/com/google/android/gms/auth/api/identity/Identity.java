/*
 * Stand-in for Google's sign-in service (the Play services identity client), which needs Google
 * Play services on the device. It holds only what BelleNoGmailPlugin calls; see the README.
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
    private Identity() {
    }

    public static AuthorizationClient getAuthorizationClient(Activity activity) {
        return new AuthorizationClient(activity);
    }
}
