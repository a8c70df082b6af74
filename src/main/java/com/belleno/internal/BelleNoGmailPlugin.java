/*
 * Exposes Gmail access to the web layer as a Capacitor plugin. Each plugin method first asks the
 * Identity authorization client for a gmail.readonly token, then does one of three things: reports
 * the connection state, starts the consent screen through BelleNoGoogleAuthorizationActivity, or
 * hands the token to a single background thread. On that thread, syncMessages lists recent
 * bank-alert messages and drops ids the caller already holds. It then checks each sender with
 * BelleNoGmailSecurity using a metadata-only fetch, and only after that downloads the full message
 * and turns its text parts into plain text. A 401 from Gmail clears the cached token, and
 * disconnect revokes the token and then clears it.
 */
package com.belleno.internal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.Html;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The name is the identifier the web layer uses to reach this plugin, so changing it breaks the
 * JavaScript side.
 */
@CapacitorPlugin(name = "BelleNoGmail")
public class BelleNoGmailPlugin extends Plugin {
    private static final String GMAIL_READONLY_SCOPE =
        "https://www.googleapis.com/auth/gmail.readonly";
    private static final String GMAIL_API_BASE =
        "https://gmail.googleapis.com/gmail/v1/users/me";
    private static final String TOKEN_REVOKE_URL =
        "https://oauth2.googleapis.com/revoke";
    /**
     * The Gmail search narrows the list, but it is not relied on: every returned message is
     * checked again against BelleNoGmailSecurity, so both sender lists must change together.
     */
    private static final String BANK_QUERY =
        "{from:notificaciones@banreservas.com from:notificaciones@popularenlinea.com "
            + "from:notificaciones@qik.do from:alertas@bhd.com.do "
            + "from:notificaciones@bhd.com.do} newer_than:30d -in:spam -in:trash";

    /**
     * Passed as maxResults on the one list request; no page token is followed, so at most 50
     * messages are examined per sync.
     */
    private static final int MAX_MESSAGES = 50;
    /**
     * Cap on each HTTP response body: 2 * 1024 * 1024 = 2,097,152 bytes, enforced in readStream.
     */
    private static final int MAX_HTTP_BYTES = 2 * 1024 * 1024;
    /**
     * Cap on the sanitized text returned for each message; longer text is cut, not rejected.
     */
    private static final int MAX_BODY_CHARACTERS = 20_000;
    /**
     * Captures the charset value from a Content-Type header, quoted or not: for text/html;
     * charset="ISO-8859-1" group 1 is ISO-8859-1.
     */
    private static final Pattern CHARSET_PATTERN = Pattern.compile(
        "charset=[\\\"']?([^;\\\"'\\s]+)",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * A single thread, so network work for sync and disconnect runs one task at a time in
     * submission order and never on the main thread, where Android forbids network calls and
     * Tasks.await.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void checkAccess(PluginCall call) {
        // Reports connected only when Google can hand out a token with no user step; a pending
        // consent screen counts as not connected and is never shown from here.
        authorizationClient()
            .authorize(authorizationRequest())
            .addOnSuccessListener(result -> {
                JSObject payload = new JSObject();
                payload.put("connected", !result.hasResolution() && hasAccessToken(result));
                call.resolve(payload);
            })
            .addOnFailureListener(error -> rejectAuthorization(call, error));
    }

    @PluginMethod
    public void connect(PluginCall call) {
        authorizationClient()
            .authorize(authorizationRequest())
            .addOnSuccessListener(result -> {
                // A resolution means the user must still grant the scope, so the consent flow is
                // started and the call is answered later in handleAuthorizationResult.
                if (result.hasResolution()) {
                    launchAuthorization(call, result);
                } else {
                    resolveConnected(call, hasAccessToken(result));
                }
            })
            .addOnFailureListener(error -> rejectAuthorization(call, error));
    }

    @PluginMethod
    public void syncMessages(PluginCall call) {
        // Read on the calling thread before the asynchronous authorize call; the helper drops
        // blank ids and duplicates.
        final Set<String> knownMessageIds = readKnownMessageIds(call);

        authorizationClient()
            .authorize(authorizationRequest())
            .addOnSuccessListener(result -> {
                // Sync never starts the consent flow itself; the caller is expected to call
                // connect after GMAIL_AUTH_REQUIRED.
                if (result.hasResolution() || !hasAccessToken(result)) {
                    call.reject("Gmail authorization is required.", "GMAIL_AUTH_REQUIRED");
                    return;
                }

                final String accessToken = result.getAccessToken();
                // The success listener runs on the main thread, so the requests and the blocking
                // clearToken are moved to the background executor.
                networkExecutor.execute(() -> {
                    try {
                        JSONArray messages = fetchBankMessages(accessToken, knownMessageIds);
                        JSObject payload = new JSObject();
                        payload.put("messages", messages);
                        call.resolve(payload);
                    } catch (UnauthorizedException error) {
                        // Drops the cached token so the next authorize call gets a new one instead
                        // of returning the expired token again.
                        clearToken(accessToken);
                        call.reject(
                            "Gmail authorization expired.",
                            "GMAIL_AUTH_REQUIRED",
                            error
                        );
                    } catch (Exception error) {
                        // Any other failure, including one failed request partway through the
                        // loop, rejects the whole sync with no partial list.
                        call.reject(
                            "Unable to read bank alerts from Gmail.",
                            "GMAIL_READ_ERROR",
                            error
                        );
                    }
                });
            })
            .addOnFailureListener(error -> rejectAuthorization(call, error));
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        authorizationClient()
            .authorize(authorizationRequest())
            .addOnSuccessListener(result -> {
                // With no usable token there is nothing to revoke, so the call succeeds without
                // any network work.
                if (result.hasResolution() || !hasAccessToken(result)) {
                    call.resolve();
                    return;
                }

                final String accessToken = result.getAccessToken();
                networkExecutor.execute(() -> {
                    try {
                        // Revocation comes first; if it throws, the cached token stays in place
                        // and the call is rejected.
                        revokeToken(accessToken);
                        clearToken(accessToken);
                        call.resolve();
                    } catch (Exception error) {
                        call.reject(
                            "Unable to disconnect Gmail.",
                            "GMAIL_DISCONNECT_ERROR",
                            error
                        );
                    }
                });
            })
            .addOnFailureListener(error -> rejectAuthorization(call, error));
    }

    @ActivityCallback
    private void handleAuthorizationResult(PluginCall call, ActivityResult result) {
        // Capacitor passes null when the saved call cannot be found, and then there is no one to
        // answer.
        if (call == null) {
            return;
        }

        // The trampoline activity forwards the result code and data it got from Google, and
        // reports RESULT_CANCELED when it had no pending intent.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("Gmail authorization was cancelled.", "GMAIL_AUTH_CANCELLED");
            return;
        }

        try {
            AuthorizationResult authorizationResult =
                authorizationClient().getAuthorizationResultFromIntent(result.getData());
            // A granted result with an empty token still resolves, with connected set to false.
            resolveConnected(call, hasAccessToken(authorizationResult));
        } catch (ApiException error) {
            rejectAuthorization(call, error);
        }
    }

    /**
     * Built on each use from the current activity, so these methods need the plugin to be attached
     * to one.
     */
    private AuthorizationClient authorizationClient() {
        return Identity.getAuthorizationClient(getActivity());
    }

    /**
     * Every method asks for the same single read-only scope, so the token granted by connect is
     * the one later calls receive.
     */
    private AuthorizationRequest authorizationRequest() {
        return AuthorizationRequest.builder()
            .setRequestedScopes(
                Collections.singletonList(new Scope(GMAIL_READONLY_SCOPE))
            )
            .build();
    }

    private boolean hasAccessToken(AuthorizationResult result) {
        return result.getAccessToken() != null
            && !result.getAccessToken().trim().isEmpty();
    }

    private void launchAuthorization(PluginCall call, AuthorizationResult result) {
        // Set when hasResolution was true; null here means there is no screen to show.
        PendingIntent pendingIntent = result.getPendingIntent();

        if (pendingIntent == null) {
            call.reject(
                "Google did not return an authorization flow.",
                "GMAIL_AUTH_ERROR"
            );
            return;
        }

        // The pending intent is launched from a separate activity, which returns its result to
        // this plugin.
        Intent authorizationIntent = new Intent(
            getContext(),
            BelleNoGoogleAuthorizationActivity.class
        );
        authorizationIntent.putExtra(
            BelleNoGoogleAuthorizationActivity.EXTRA_PENDING_INTENT,
            pendingIntent
        );
        // The last argument must equal the name of the @ActivityCallback method; renaming either
        // one without the other leaves the call unanswered.
        startActivityForResult(call, authorizationIntent, "handleAuthorizationResult");
    }

    private void resolveConnected(PluginCall call, boolean connected) {
        JSObject payload = new JSObject();
        payload.put("connected", connected);
        call.resolve(payload);
    }

    private void rejectAuthorization(PluginCall call, Exception error) {
        call.reject("Unable to authorize Gmail.", "GMAIL_AUTH_ERROR", error);
    }

    /**
     * Treats a missing array as empty; each entry is read as text, trimmed and kept only if it is
     * not blank, and the set removes duplicates.
     */
    private Set<String> readKnownMessageIds(PluginCall call) {
        Set<String> ids = new HashSet<>();
        JSArray values = call.getArray("knownMessageIds");

        if (values == null) {
            return ids;
        }

        for (int index = 0; index < values.length(); index++) {
            String id = values.optString(index, "").trim();
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }

        return ids;
    }

    private JSONArray fetchBankMessages(
        String accessToken,
        Set<String> knownMessageIds
    ) throws Exception {
        // The query is form-encoded, and one page of at most MAX_MESSAGES references comes back.
        String listUrl = GMAIL_API_BASE
            + "/messages?maxResults=" + MAX_MESSAGES
            + "&q=" + encode(BANK_QUERY);
        JSONObject listResponse = getJson(listUrl, accessToken);
        JSONArray references = listResponse.optJSONArray("messages");
        JSONArray result = new JSONArray();

        // Gmail omits the messages field when nothing matches, which gives an empty array here.
        if (references == null) {
            return result;
        }

        for (int index = 0; index < references.length(); index++) {
            JSONObject reference = references.optJSONObject(index);

            if (reference == null) {
                continue;
            }

            String messageId = reference.optString("id", "").trim();
            // Ids the caller reported are skipped before any per-message request, so a sync costs
            // one list request plus requests for new messages only.
            if (messageId.isEmpty() || knownMessageIds.contains(messageId)) {
                continue;
            }

            // The metadata request returns only the From, Subject and Authentication-Results
            // headers, so the sender is vetted before the full body is downloaded.
            JSONObject metadata = getJson(messageMetadataUrl(messageId), accessToken);
            JSONObject metadataPayload = metadata.optJSONObject("payload");
            String sender = BelleNoGmailSecurity.normalizeSender(
                headerValue(metadataPayload, "From")
            );
            List<String> authenticationResults = headerValues(
                metadataPayload,
                "Authentication-Results"
            );
            // Both checks must pass: the address must be on the allow list, and a Gmail-issued
            // authentication result must vouch for its domain.
            if (!BelleNoGmailSecurity.isAllowedSender(sender)
                || !BelleNoGmailSecurity.hasAuthenticatedSender(
                    sender,
                    authenticationResults
                )) {
                continue;
            }

            // The subject is read from this full payload, while the sender comes from the metadata
            // fetch above.
            JSONObject message = getJson(messageFullUrl(messageId), accessToken);
            JSONObject payload = message.optJSONObject("payload");
            String rawText = extractMessageText(messageId, payload, accessToken);

            // Messages with no readable text part are left out of the result.
            if (rawText.isEmpty()) {
                continue;
            }

            JSONObject bridgeMessage = new JSONObject();
            bridgeMessage.put("gmailId", messageId);
            bridgeMessage.put("threadId", message.optString("threadId", ""));
            // internalDate arrives as a string of epoch milliseconds; a missing or unparseable
            // value becomes 0.
            bridgeMessage.put(
                "internalDate",
                parseLong(message.optString("internalDate", "0"))
            );
            bridgeMessage.put("sender", sender);
            bridgeMessage.put(
                "subject",
                headerValue(payload, "Subject")
            );
            bridgeMessage.put("rawText", rawText);
            result.put(bridgeMessage);
        }

        return result;
    }

    /**
     * The message id is URL-encoded before it is placed in the path, as the attachment id is
     * below.
     */
    private String messageMetadataUrl(String messageId) throws Exception {
        return GMAIL_API_BASE
            + "/messages/" + encode(messageId)
            + "?format=metadata"
            + "&metadataHeaders=From"
            + "&metadataHeaders=Subject"
            + "&metadataHeaders=Authentication-Results";
    }

    private String messageFullUrl(String messageId) throws Exception {
        return GMAIL_API_BASE
            + "/messages/" + encode(messageId)
            + "?format=full";
    }

    /**
     * Used for text bodies that Gmail stores separately; the response carries a data field in the
     * same base64url form as inline bodies.
     */
    private String messageAttachmentUrl(String messageId, String attachmentId)
        throws Exception {
        return GMAIL_API_BASE
            + "/messages/" + encode(messageId)
            + "/attachments/" + encode(attachmentId);
    }

    /**
     * Opens, reads and disconnects one GET. A 401 raises UnauthorizedException so syncMessages can
     * tell an expired token from other failures, and any other status outside 200 to 299 raises a
     * plain Exception.
     */
    private JSONObject getJson(String url, String accessToken) throws Exception {
        HttpURLConnection connection = openConnection(url, accessToken, "GET");

        try {
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new UnauthorizedException();
            }
            if (status < 200 || status >= 300) {
                throw new Exception("Gmail API returned HTTP " + status);
            }

            return new JSONObject(readStream(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection openConnection(
        String url,
        String accessToken,
        String method
    ) throws Exception {
        // Each request waits up to 10 seconds to connect and up to 15 seconds for each read.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    /**
     * Posts the token as a form field to the revoke endpoint; any status outside 200 to 299
     * throws, so disconnect reports the failure.
     */
    private void revokeToken(String accessToken) throws Exception {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(TOKEN_REVOKE_URL).openConnection();

        try {
            byte[] body = ("token=" + encode(accessToken))
                .getBytes(StandardCharsets.UTF_8);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setDoOutput(true);
            connection.setRequestProperty(
                "Content-Type",
                "application/x-www-form-urlencoded"
            );
            // A fixed length sends the body with a Content-Length header instead of chunked
            // transfer.
            connection.setFixedLengthStreamingMode(body.length);
            connection.getOutputStream().write(body);

            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new Exception("Google token revocation returned HTTP " + status);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Blocks on the task with Tasks.await, which throws on the main thread; both callers run it on
     * networkExecutor.
     */
    private void clearToken(String accessToken) {
        ClearTokenRequest request = ClearTokenRequest.builder()
            .setToken(accessToken)
            .build();

        try {
            Tasks.await(authorizationClient().clearToken(request));
        } catch (Exception ignored) {
            // Failing to clear the cached token is not treated as an error.
        }
    }

    private String extractMessageText(
        String messageId,
        JSONObject payload,
        String accessToken
    ) throws Exception {
        // A message without a payload counts as having no text.
        if (payload == null) {
            return "";
        }

        List<String> plainParts = new ArrayList<>();
        List<String> htmlParts = new ArrayList<>();
        collectTextParts(messageId, payload, accessToken, plainParts, htmlParts);

        // Plain text wins whenever any plain part exists, so in a multipart/alternative message
        // the HTML copy is ignored; HTML is converted only when no plain part was found.
        String bodyText = !plainParts.isEmpty()
            ? joinParts(plainParts)
            : htmlToText(joinParts(htmlParts));
        return sanitizeText(bodyText);
    }

    /**
     * Walks the MIME tree depth-first and appends decoded text/plain and text/html bodies in
     * document order. Parts of other types add nothing, but their children are still visited.
     */
    private void collectTextParts(
        String messageId,
        JSONObject part,
        String accessToken,
        List<String> plainParts,
        List<String> htmlParts
    ) throws Exception {
        String mimeType = part.optString("mimeType", "").toLowerCase(Locale.ROOT);
        JSONObject body = part.optJSONObject("body");
        String data = body == null ? "" : body.optString("data", "");
        String attachmentId = body == null
            ? ""
            : body.optString("attachmentId", "");
        boolean isText = mimeType.equals("text/plain")
            || mimeType.equals("text/html");

        // Large bodies come back with an attachmentId instead of inline data, and only text parts
        // trigger the extra request.
        if (data.isEmpty() && isText && !attachmentId.isEmpty()) {
            JSONObject attachment = getJson(
                messageAttachmentUrl(messageId, attachmentId),
                accessToken
            );
            data = attachment.optString("data", "");
        }

        if (!data.isEmpty()) {
            // The charset comes from this part's own Content-Type header; headerValue returns an
            // empty string when that header is missing, so the matcher always receives a string.
            String decoded = decodeBody(data, headerValue(part, "Content-Type"));

            if (mimeType.equals("text/plain")) {
                plainParts.add(decoded);
            } else if (mimeType.equals("text/html")) {
                htmlParts.add(decoded);
            }
        }

        JSONArray children = part.optJSONArray("parts");
        if (children == null) {
            return;
        }

        for (int index = 0; index < children.length(); index++) {
            JSONObject child = children.optJSONObject(index);
            if (child != null) {
                collectTextParts(messageId, child, accessToken, plainParts, htmlParts);
            }
        }
    }

    private String decodeBody(String data, String contentType) throws Exception {
        // Gmail encodes bodies as base64url; these flags accept that alphabet with no line breaks
        // or padding.
        byte[] bytes = Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        Charset charset = StandardCharsets.UTF_8;
        Matcher matcher = CHARSET_PATTERN.matcher(contentType);

        // With no charset, or one Java does not recognize, the bytes are read as UTF-8.
        if (matcher.find()) {
            try {
                charset = Charset.forName(matcher.group(1));
            } catch (Exception ignored) {
                charset = StandardCharsets.UTF_8;
            }
        }

        return new String(bytes, charset);
    }

    private String htmlToText(String html) {
        if (html.isEmpty()) {
            return "";
        }

        // FROM_HTML_MODE_LEGACY separates block elements with blank lines; this two-argument
        // overload needs API level 24 or newer.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    private String sanitizeText(String text) {
        String sanitized = text
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace('\u00A0', ' ')
            .replace('\uFFFC', '\n')
            .replaceAll("[ \\t]+", " ")
            .replaceAll("\\n{3,}", "\n\n")
            .trim();

        // Only the first 20,000 characters are kept.
        return sanitized.length() <= MAX_BODY_CHARACTERS
            ? sanitized
            : sanitized.substring(0, MAX_BODY_CHARACTERS);
    }

    /**
     * Returns the first header whose name matches ignoring case, trimmed, or an empty string when
     * the payload, its headers or that header is missing.
     */
    private String headerValue(JSONObject payload, String name) {
        if (payload == null) {
            return "";
        }

        JSONArray headers = payload.optJSONArray("headers");
        if (headers == null) {
            return "";
        }

        for (int index = 0; index < headers.length(); index++) {
            JSONObject header = headers.optJSONObject(index);

            if (header != null && name.equalsIgnoreCase(header.optString("name", ""))) {
                return header.optString("value", "").trim();
            }
        }

        return "";
    }

    /**
     * Unlike headerValue, this keeps every match in order and leaves the values untrimmed;
     * BelleNoGmailSecurity normalizes them.
     */
    private List<String> headerValues(JSONObject payload, String name) {
        if (payload == null) {
            return Collections.emptyList();
        }

        JSONArray headers = payload.optJSONArray("headers");
        if (headers == null) {
            return Collections.emptyList();
        }

        List<String> values = new ArrayList<>();
        for (int index = 0; index < headers.length(); index++) {
            JSONObject header = headers.optJSONObject(index);
            if (header != null
                && name.equalsIgnoreCase(header.optString("name", ""))) {
                values.add(header.optString("value", ""));
            }
        }

        return values;
    }

    /**
     * Skips null and blank parts and joins the trimmed rest with single newlines: ["  a ", "",
     * "b"] gives "a\nb".
     */
    private String joinParts(List<String> parts) {
        StringBuilder builder = new StringBuilder();

        for (String part : parts) {
            if (part == null || part.trim().isEmpty()) {
                continue;
            }

            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(part.trim());
        }

        return builder.toString();
    }

    /**
     * Counts bytes before writing each chunk, so a body over MAX_HTTP_BYTES fails as soon as it
     * passes the limit instead of being buffered whole; the bytes are decoded as UTF-8.
     */
    private String readStream(InputStream inputStream) throws Exception {
        try (InputStream stream = inputStream;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int totalBytes = 0;
            int read;

            while ((read = stream.read(buffer)) != -1) {
                totalBytes += read;
                if (totalBytes > MAX_HTTP_BYTES) {
                    throw new Exception("Gmail response exceeded the local size limit.");
                }
                output.write(buffer, 0, read);
            }

            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Uses form encoding, so spaces become '+'.
     */
    private String encode(String value) throws Exception {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    private long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // shutdownNow interrupts the running task and drops any queued ones.
        networkExecutor.shutdownNow();
        super.handleOnDestroy();
    }

    /**
     * Carries no message; it only marks a 401 so that syncMessages can answer with
     * GMAIL_AUTH_REQUIRED.
     */
    private static final class UnauthorizedException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
