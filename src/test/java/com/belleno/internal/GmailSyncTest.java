/*
 * Tests syncMessages and disconnect of the Gmail plugin against a GoogleApis server. The server
 * serves a folder of .eml files over loopback and accepts only the current, unrevoked sign-in
 * token. Each test calls start first, because stop closes the server that start opens. Mailboxes
 * are the shared stubs/mailbox folder or temporary ones from mailbox, and each file name becomes
 * the message id.
 */
package com.belleno.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import googleapis.GoogleApis;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GmailSyncTest {
    private static final String PLUGIN = "BelleNoGmail";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private App app;
    private GoogleApis google;

    @After
    public void stop() {
        google.close();
    }

    /**
     * App comes first, because GoogleApis reads the current token from the shared preferences of
     * the activity it is given.
     */
    private void start(File mailbox) throws Exception {
        app = new App();
        google = new GoogleApis(mailbox, app.activity);
    }

    /** A mailbox of trusted alerts, each with the given MIME headers and body, as m0.eml, m1.eml... */
    private File mailbox(String... mails) throws Exception {
        File mailbox = folder.newFolder();
        for (int index = 0; index < mails.length; index++) {
            // Each mail gets a banreservas.com From and a passing DMARC result from mx.google.com;
            // the caller's text supplies Content-Type, the blank line and the body.
            String mail = "From: Banreservas <notificaciones@banreservas.com>\r\nSubject: Alerta\r\n"
                + "Authentication-Results: mx.google.com; dmarc=pass header.from=banreservas.com\r\n"
                + "MIME-Version: 1.0\r\n" + mails[index];
            // ISO-8859-1 writes each char below 256 as one byte, so the ñ in a latin-1 body stays
            // the single byte its charset declares.
            Files.write(new File(mailbox, "m" + index + ".eml").toPath(), mail.getBytes(StandardCharsets.ISO_8859_1));
        }
        return mailbox;
    }

    private Map<String, JSONObject> sync(String... knownMessageIds) throws Exception {
        JSONObject reply = app.call(PLUGIN, "syncMessages",
            new JSONObject().put("knownMessageIds", new JSONArray(knownMessageIds)));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        JSONArray messages = reply.getJSONObject("data").getJSONArray("messages");
        Map<String, JSONObject> byId = new HashMap<>();
        for (int index = 0; index < messages.length(); index++) {
            byId.put(messages.getJSONObject(index).getString("gmailId"), messages.getJSONObject(index));
        }
        return byId;
    }

    private String rejection(String methodName) throws Exception {
        JSONObject reply = app.call(PLUGIN, methodName);
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("code");
    }

    private boolean connected() throws Exception {
        return app.call(PLUGIN, "checkAccess").getJSONObject("data").getBoolean("connected");
    }

    @Test
    public void syncAnswersTheTrustedAlertsNotYetKnown() throws Exception {
        start(new File("stubs/mailbox"));
        app.connect();

        // With bhd-transfer known, exactly two messages come back; the final sync, knowing no ids,
        // includes it again.
        Map<String, JSONObject> messages = sync("bhd-transfer");

        assertEquals(2, messages.size());
        JSONObject purchase = messages.get("banreservas-purchase");
        // threadId equals gmailId because the server gives each message its file name as both ids.
        assertEquals("banreservas-purchase", purchase.getString("threadId"));
        assertEquals(new File("stubs/mailbox/banreservas-purchase.eml").lastModified(), purchase.getLong("internalDate"));
        assertEquals("notificaciones@banreservas.com", purchase.getString("sender"));
        assertEquals("Consumo aprobado con su tarjeta", purchase.getString("subject"));
        assertEquals("Estimado cliente:\n\nSe aprobó un consumo de RD$ 1,250.00 con su tarjeta terminada en 4321\n"
            + "en SUPERMERCADO NACIONAL el 14/12/2026 a las 10:14.", purchase.getString("rawText"));
        assertEquals("Pago recibido: RD$ 3,400.00 a su tarjeta terminada en 9012.\nGracias por preferirnos, señor cliente.",
            messages.get("popular-payment").getString("rawText"));
        assertTrue(sync().containsKey("bhd-transfer"));
    }

    @Test
    public void syncNeedsConsentAndClearsATokenGoogleRefuses() throws Exception {
        start(new File("stubs/mailbox"));
        assertEquals("GMAIL_AUTH_REQUIRED", rejection("syncMessages"));

        app.connect();
        // Revoking on the server makes the next request fail with 401. Sync is then expected to
        // reject with GMAIL_AUTH_REQUIRED, and checkAccess to report no connection.
        google.revoke(google.currentToken());

        assertEquals("GMAIL_AUTH_REQUIRED", rejection("syncMessages"));
        assertFalse(connected());
    }

    @Test
    public void disconnectRevokesAndClearsTheToken() throws Exception {
        start(new File("stubs/mailbox"));
        app.connect();
        String token = google.currentToken();

        assertTrue(app.call(PLUGIN, "disconnect").getBoolean("success"));

        // GoogleApis routes this https URL to its loopback server; a 401 means the old token is
        // revoked or no longer current.
        HttpURLConnection connection = (HttpURLConnection)
            new URL("https://gmail.googleapis.com/gmail/v1/users/me/messages?q=from:x").openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(401, connection.getResponseCode());
        assertFalse(connected());
        assertTrue(app.call(PLUGIN, "disconnect").getBoolean("success"));
    }

    @Test
    public void bodyTextPrefersPlainTextThenCleansAndCutsIt() throws Exception {
        start(mailbox(
            "Content-Type: multipart/alternative; boundary=b\r\n\r\n--b\r\nContent-Type: text/html\r\n\r\n<p>HTML</p>\r\n"
                + "--b\r\nContent-Type: text/plain\r\n\r\nTexto plano\r\n--b--\r\n",
            "Content-Type: text/html\r\n\r\n<p>Hola</p><p>Mundo</p>",
            "Content-Type: text/plain; charset=ISO-8859-1\r\n\r\n se\u00F1or\r\n\r\n\r\n\r\nb \t c\u00A0 d\r\r\ne ",
            "Content-Type: text/plain\r\n\r\n" + "x".repeat(25_000)));
        app.connect();

        Map<String, JSONObject> messages = sync();

        // text/html comes first in the multipart, yet the text/plain part is chosen.
        assertEquals("Texto plano", messages.get("m0").getString("rawText"));
        // Tags are stripped, and the two paragraphs become lines with one blank line between.
        assertEquals("Hola\n\nMundo", messages.get("m1").getString("rawText"));
        // Outer spaces go and four line breaks shrink to one blank line. The tab and no-break
        // space around c fold into single spaces, the bare CRs count as breaks, and the latin-1 ñ
        // decodes.
        assertEquals("señor\n\nb c d\n\ne", messages.get("m2").getString("rawText"));
        // The 25,000-byte body exceeds the server's 2048-byte inline limit, so it is fetched by
        // attachmentId and then cut to 20,000 characters.
        assertEquals("x".repeat(20_000), messages.get("m3").getString("rawText"));
    }

    @Test
    public void syncRejectsAnHttpError() throws Exception {
        File mailbox = mailbox();
        start(mailbox);
        app.connect();
        // The folder is empty, so it can be deleted. The server's listFiles then gives null, the
        // list answers 500, and the plugin rejects with GMAIL_READ_ERROR.
        assertTrue(mailbox.delete());

        assertEquals("GMAIL_READ_ERROR", rejection("syncMessages"));
    }
}
