/*
 * A trampoline activity: it launches the authorization PendingIntent through the Activity Result
 * API, returns the result code and data unchanged to its caller, and finishes. BelleNoGmailPlugin
 * starts it with the pending intent stored in EXTRA_PENDING_INTENT.
 */
package com.belleno.internal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

public class BelleNoGoogleAuthorizationActivity extends AppCompatActivity {
    static final String EXTRA_PENDING_INTENT =
        "belleno.google.authorization.pending_intent";

    /**
     * Registered in a field initializer because the Activity Result API requires registration
     * before the activity starts; the callback copies the outcome into this activity's own result.
     */
    private final ActivityResultLauncher<IntentSenderRequest> authorizationLauncher =
        registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result -> {
                setResult(result.getResultCode(), result.getData());
                finish();
            }
        );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state means the activity was recreated while the flow was already running;
        // launching again would open a second flow, and the result still arrives through the
        // registered launcher.
        if (savedInstanceState != null) {
            return;
        }

        PendingIntent pendingIntent = getPendingIntent();
        if (pendingIntent == null) {
            // Without a pending intent, the caller sees a cancelled result.
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        authorizationLauncher.launch(
            new IntentSenderRequest.Builder(pendingIntent.getIntentSender()).build()
        );
    }

    private PendingIntent getPendingIntent() {
        Intent intent = getIntent();

        if (intent == null) {
            return null;
        }

        // API 33 and newer use the typed getter; older releases fall back to the deprecated
        // untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(
                EXTRA_PENDING_INTENT,
                PendingIntent.class
            );
        }

        @SuppressWarnings("deprecation")
        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        return pendingIntent;
    }
}
