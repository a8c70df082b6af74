/*
 * Tests the Gmail plugin's consent flow by posting connect and checkAccess to the bridge through
 * App and playing the user on the consent screen with answerConsent. Calls answered only after
 * consent are posted and then awaited by callbackId. Calls answered at once go through call.
 */
package com.belleno.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GmailAuthorizationTest {
    private static final String PLUGIN = "BelleNoGmail";

    private App app;

    @Before
    public void start() {
        app = new App();
    }

    private boolean connected(JSONObject reply) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data").getBoolean("connected");
    }

    /**
     * Returns the error code of the rejected connect; a success reply has no error object, so
     * getJSONObject throws and the test fails.
     */
    private String connectAnswered(int resultCode, Intent data) throws Exception {
        String callbackId = app.post(PLUGIN, "connect", new JSONObject());
        app.idle();
        app.answerConsent(resultCode, consent -> data);
        return app.reply(callbackId).getJSONObject("error").getString("code");
    }

    @Test
    public void checkAccessReportsConsentWithoutShowingAScreen() throws Exception {
        assertFalse(connected(app.call(PLUGIN, "checkAccess")));
        // checkAccess must start no activity, with or without consent.
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        app.connect();

        assertTrue(connected(app.call(PLUGIN, "checkAccess")));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void connectAsksForConsentOnceThroughTheAuthorizationActivity() throws Exception {
        String callbackId = app.post(PLUGIN, "connect", new JSONObject());
        app.idle();
        // A one-element array lets the lambda keep the consent intent it is handed and return it
        // as the answer.
        Intent[] answer = new Intent[1];
        BelleNoGoogleAuthorizationActivity authorization =
            app.answerConsent(Activity.RESULT_OK, consent -> answer[0] = consent);

        assertEquals(Activity.RESULT_OK, shadowOf(authorization).getResultCode());
        // The activity passes the consent result through unchanged: the same code and the very
        // same Intent instance.
        assertSame(answer[0], shadowOf(authorization).getResultIntent());
        assertTrue(authorization.isFinishing());
        assertTrue(connected(app.reply(callbackId)));

        // With consent already granted, connect replies at once, so call can wait for it, and no
        // screen opens.
        assertTrue(connected(app.call(PLUGIN, "connect")));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void connectRejectsWhenTheUserCancels() throws Exception {
        assertEquals("GMAIL_AUTH_CANCELLED", connectAnswered(Activity.RESULT_CANCELED, null));
        assertFalse(connected(app.call(PLUGIN, "checkAccess")));
    }

    @Test
    public void connectRejectsAConsentAnswerTheServiceRefuses() throws Exception {
        // RESULT_OK with data other than the consent intent ends in GMAIL_AUTH_ERROR.
        assertEquals("GMAIL_AUTH_ERROR", connectAnswered(Activity.RESULT_OK, new Intent("other")));
    }

    @Test
    public void authorizationActivityWithoutPendingIntentCancels() {
        // Started with nothing but its class, the activity finishes at once with RESULT_CANCELED.
        BelleNoGoogleAuthorizationActivity authorization = Robolectric.buildActivity(
            BelleNoGoogleAuthorizationActivity.class,
            new Intent(app.activity, BelleNoGoogleAuthorizationActivity.class)
        ).setup().get();

        assertTrue(authorization.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(authorization).getResultCode());
    }
}
