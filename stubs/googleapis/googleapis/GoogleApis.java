/*
 * Replacement of Google's servers for test and example runs: the part of the Gmail API that
 * BelleNoGmailPlugin calls, served from a folder of RFC 822 messages (.eml), and token revocation.
 * It listens on a free loopback port and installs a URL handler for https that sends
 * gmail.googleapis.com and oauth2.googleapis.com there. A bearer token is valid while it is the
 * current token of the sign-in stand-in (stubs/identity) and has not been revoked. See the README.
 */
package googleapis;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.Header;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GoogleApis implements AutoCloseable {
    private static final String PORT_PROPERTY = "googleapis.port";
    /** Bodies larger than this, and bodies of parts with a file name, are fetched by attachmentId. */
    private static final int INLINE_BODY_BYTES = 2048;
    private static final String MESSAGES = "/gmail.googleapis.com/gmail/v1/users/me/messages";

    private final File mailbox;
    private final Context app;
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public GoogleApis(File mailbox, Context app) throws IOException {
        this.mailbox = mailbox;
        this.app = app;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new GoogleHosts() : null);
        } catch (Error alreadyInstalled) {
            // A run installs it once; it finds the current server through the port property.
        }
    }

    /** The sign-in stand-in's current token. */
    public String currentToken() {
        return app.getSharedPreferences("google_identity_stand_in", Context.MODE_PRIVATE)
            .getString("access_token", null);
    }

    /** What POST /revoke does, as when the user removes the app's access from the account. */
    public void revoke(String token) {
        revoked.add(token);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            // Any token, known or not, gets 200 and an empty body, unlike Google's revoke
            // endpoint, which answers 400 for an invalid token; a body without a token field ends
            // in 500 here.
            if (path.equals("/oauth2.googleapis.com/revoke") && exchange.getRequestMethod().equals("POST")) {
                String token = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "token").get(0);
                revoke(token);
                body = new JSONObject();
            } else if (!path.startsWith(MESSAGES)) {
                status = 404;
                body = error(404, "Not found: " + path);
            } else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                body = error(401, "Request had invalid authentication credentials.");
            } else {
                String[] ids = path.substring(MESSAGES.length()).split("/");
                if (ids.length <= 1) {
                    // A missing maxResults gives 500 here, where Gmail defaults it, and the list
                    // never returns nextPageToken, so results past maxResults cannot be paged.
                    body = list(form(uri.getRawQuery(), "q").get(0), Integer.parseInt(form(uri.getRawQuery(), "maxResults").get(0)));
                } else if (ids.length == 4 && ids[2].equals("attachments")) {
                    body = attachment(ids[1], ids[3]);
                } else if (form(uri.getRawQuery(), "format").contains("metadata")) {
                    body = metadata(ids[1], form(uri.getRawQuery(), "metadataHeaders"));
                } else {
                    body = message(ids[1]).put("payload", part(read(ids[1]), ""));
                }
            }
        } catch (Exception failure) {
            status = failure instanceof IOException ? 404 : 500;
            body = error(status, String.valueOf(failure));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private boolean authorized(String header) {
        String token = header == null || !header.startsWith("Bearer ") ? "" : header.substring(7);
        return token.equals(currentToken()) && !revoked.contains(token);
    }

    /** Newest first; a term the plugin does not send is refused. Spam and trash are never in the folder. */
    private JSONObject list(String query, int maxResults) throws Exception {
        List<String> senders = new ArrayList<>();
        long newerThan = 0;
        // Only from:, newer_than:Nd, -in:spam and -in:trash are understood, and any other term
        // answers 500, while Gmail accepts any query. Braces are dropped and every from: term is
        // OR-ed, whereas Gmail ANDs terms outside braces.
        for (String term : query.replaceAll("[{}]", " ").trim().split("\\s+")) {
            if (term.startsWith("from:")) {
                senders.add(term.substring(5).toLowerCase());
            } else if (term.matches("newer_than:\\d+d")) {
                newerThan = System.currentTimeMillis()
                    - TimeUnit.DAYS.toMillis(Long.parseLong(term.replaceAll("\\D", "")));
            } else if (!term.equals("-in:spam") && !term.equals("-in:trash")) {
                throw new IllegalArgumentException("Unsupported search term " + term);
            }
        }
        File[] files = mailbox.listFiles((folder, name) -> name.endsWith(".eml"));
        if (files == null) {
            throw new IllegalStateException("The mailbox " + mailbox + " cannot be read");
        }
        List<File> found = new ArrayList<>();
        for (File file : files) {
            String from = String.valueOf(read(file).getHeader("From", ",")).toLowerCase();
            if (file.lastModified() > newerThan && senders.stream().anyMatch(from::contains)) {
                found.add(file);
            }
        }
        found.sort(Comparator.comparingLong(File::lastModified).reversed());
        JSONObject result = new JSONObject().put("resultSizeEstimate", found.size());
        for (File file : found.subList(0, Math.min(maxResults, found.size()))) {
            String id = file.getName().replaceFirst("\\.eml$", "");
            // threadId always equals the message id here, whereas Gmail gives messages of one
            // conversation a shared thread id.
            result.append("messages", new JSONObject().put("id", id).put("threadId", id));
        }
        return result;
    }

    /**
     * With no metadataHeaders the payload here carries no headers, while Gmail then returns all of
     * them.
     */
    private JSONObject metadata(String id, List<String> names) throws Exception {
        JSONObject payload = part(read(id), "");
        JSONArray headers = new JSONArray();
        for (int index = 0; index < payload.getJSONArray("headers").length(); index++) {
            JSONObject header = payload.getJSONArray("headers").getJSONObject(index);
            if (names.stream().anyMatch(header.getString("name")::equalsIgnoreCase)) {
                headers.put(header);
            }
        }
        return message(id).put("payload", new JSONObject().put("mimeType", payload.get("mimeType")).put("headers", headers));
    }

    private JSONObject message(String id) throws Exception {
        // internalDate is the file's modification time, not the time Gmail records for the
        // message.
        return new JSONObject()
            .put("id", id)
            .put("threadId", id)
            .put("internalDate", String.valueOf(file(id).lastModified()));
    }

    /** A MIME part as Gmail shapes it; the attachmentId of a body is "part" and its partId. */
    private JSONObject part(Part part, String partId) throws Exception {
        JSONObject result = new JSONObject()
            .put("partId", partId)
            .put("mimeType", new ContentType(part.getContentType() == null ? "text/plain" : part.getContentType()).getBaseType().toLowerCase())
            .put("filename", part.getFileName() == null ? "" : part.getFileName());
        for (Header header : Collections.list(part.getAllHeaders())) {
            result.append("headers", new JSONObject().put("name", header.getName())
                .put("value", MimeUtility.decodeText(MimeUtility.unfold(header.getValue()))));
        }
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int index = 0; index < multipart.getCount(); index++) {
                result.append("parts", part(multipart.getBodyPart(index), partId.isEmpty() ? "" + index : partId + "." + index));
            }
            return result.put("body", new JSONObject().put("size", 0));
        }
        JSONObject body = body(part);
        if (body.getInt("size") > INLINE_BODY_BYTES || part.getFileName() != null) {
            body.remove("data");
            body.put("attachmentId", "part" + partId);
        }
        return result.put("body", body);
    }

    private JSONObject attachment(String messageId, String attachmentId) throws Exception {
        Part part = read(messageId);
        for (String index : attachmentId.replaceFirst("^part", "").split("\\.")) {
            if (!index.isEmpty()) {
                part = ((Multipart) part.getContent()).getBodyPart(Integer.parseInt(index));
            }
        }
        return body(part);
    }

    private static JSONObject body(Part part) throws Exception {
        try (InputStream input = part.getInputStream()) {
            byte[] bytes = input.readAllBytes();
            return new JSONObject().put("size", bytes.length)
                .put("data", Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
        }
    }

    private File file(String id) throws IOException {
        File file = new File(mailbox, id + ".eml");
        if (id.contains("/") || !file.isFile()) {
            throw new IOException("Requested entity was not found: " + id);
        }
        return file;
    }

    private MimeMessage read(String id) throws Exception {
        return read(file(id));
    }

    private static MimeMessage read(File file) throws Exception {
        try (InputStream input = new FileInputStream(file)) {
            return new MimeMessage(Session.getInstance(new Properties()), input);
        }
    }

    private static List<String> form(String query, String name) throws Exception {
        List<String> values = new ArrayList<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && URLDecoder.decode(parts[0], "UTF-8").equals(name)) {
                values.add(URLDecoder.decode(parts[1], "UTF-8"));
            }
        }
        return values;
    }

    private static JSONObject error(int code, String message) throws IOException {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
        } catch (Exception unexpected) {
            throw new IOException(unexpected);
        }
    }

    /** Sends https requests for Google's API hosts to the server on loopback. */
    private static final class GoogleHosts extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!url.getHost().equals("gmail.googleapis.com") && !url.getHost().equals("oauth2.googleapis.com")) {
                throw new IOException("Only Google's API hosts are served in this run: " + url);
            }
            return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                Integer.getInteger(PORT_PROPERTY), "/" + url.getHost() + url.getFile()).openConnection();
        }
    }
}
