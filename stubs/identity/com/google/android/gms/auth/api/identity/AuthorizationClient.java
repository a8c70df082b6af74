/*
 * Stand-in for Google's sign-in service: the authorization client. Its state, the granted scopes
 * and the current access token, lives in the app's private storage. The consent screen is the
 * user's part: accepting it answers RESULT_OK with the consent intent itself as data.
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Unlike the Play services client, which goes through Google's servers, this stub grants the
 * scopes named in the consent intent's own extras and keeps them, with a random locally made
 * token, in private preferences. Every task finishes at once, and clearing the stored token wipes
 * all saved state, granted scopes included.
 */
public class AuthorizationClient {
    private static final String ACTION_CONSENT = "com.google.android.gms.auth.api.identity.CONSENT";
    private static final String EXTRA_SCOPES = "scopes";
    private static final String KEY_SCOPES = "granted_scopes";
    private static final String KEY_TOKEN = "access_token";

    private final Context context;
    private final SharedPreferences state;

    AuthorizationClient(Activity activity) {
        context = activity.getApplicationContext();
        state = context.getSharedPreferences("google_identity_stand_in", Context.MODE_PRIVATE);
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        if (grantedScopes().containsAll(request.scopes)) {
            String token = state.getString(KEY_TOKEN, null);
            if (token == null) {
                token = mintToken();
            }
            return Tasks.forResult(new AuthorizationResult(token, null));
        }

        Intent consent = new Intent(ACTION_CONSENT)
            .putStringArrayListExtra(EXTRA_SCOPES, new ArrayList<>(request.scopes));
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            0,
            consent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        return Tasks.forResult(new AuthorizationResult(null, pendingIntent));
    }

    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        ArrayList<String> scopes = data != null && ACTION_CONSENT.equals(data.getAction())
            ? data.getStringArrayListExtra(EXTRA_SCOPES)
            : null;
        if (scopes == null) {
            throw new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "Not a consent answer."));
        }

        Set<String> granted = new HashSet<>(grantedScopes());
        granted.addAll(scopes);
        state.edit().putStringSet(KEY_SCOPES, granted).commit();
        return new AuthorizationResult(mintToken(), null);
    }

    public Task<Void> clearToken(ClearTokenRequest request) {
        if (request.token.equals(state.getString(KEY_TOKEN, null))) {
            state.edit().clear().commit();
        }
        return Tasks.forResult(null);
    }

    private Set<String> grantedScopes() {
        return state.getStringSet(KEY_SCOPES, Collections.emptySet());
    }

    private String mintToken() {
        String token = "ya29." + UUID.randomUUID();
        state.edit().putString(KEY_TOKEN, token).commit();
        return token;
    }
}
