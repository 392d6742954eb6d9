/*
 * Stand-in for the drafting service, for tests and local runs only. It answers every address the
 * app derives from a loopback draft endpoint (http://127.0.0.1:PORT/draft or a mount ending in
 * /enwriter/draft): account and session calls, device verification, the template catalog,
 * personal templates, drafting with keyed recovery, OCR and speech. Sign-in is a plain stand-in,
 * membership answers unpaid (only TestMembership.markPaid, in the test tree, marks an account
 * paid), and licence-like codes are always refused. Drafts come from StubServiceDrafter, media
 * from StubServiceMedia. One loopback port serves both HTTP and the realtime speech websocket: a
 * small front relays each connection to the JDK HTTP server or to the websocket server by its
 * request head.
 */
package com.fenbetor.enwriter.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubService {
    static final String DEFAULT_BOARD_KEY =
            "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f";
    static final List<StubService> RUNNING = new CopyOnWriteArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern UPGRADE = Pattern.compile("(?im)^upgrade:[ \\t]*websocket[ \\t]*$");

    static final class Account {
        final String id = "acct-" + hex(8);
        final String email;
        String password;
        boolean paid;
        String memberEnd = "";
        final Map<String, JSONObject> personalTemplates = new java.util.LinkedHashMap<>();

        Account(String email) { this.email = email; }

        synchronized JSONObject user() throws JSONException {
            return new JSONObject().put("id", id).put("email", email)
                    .put("memberStatus", paid ? "active" : "none").put("memberEnd", memberEnd);
        }
    }

    static final class Session {
        final Account account;
        volatile boolean deviceVerified;
        Session(Account account) { this.account = account; }
    }

    /** A refused request: the status and JSON body to answer with. */
    static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final JSONObject body;
        Refusal(int status, String field, String value) {
            super(value);
            this.status = status;
            JSONObject reply = new JSONObject();
            try { reply.put(field, value); } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
            this.body = reply;
        }
        static Refusal code(int status, String code) { return new Refusal(status, "code", code); }
        static Refusal error(int status, String error) { return new Refusal(status, "error", error); }
    }

    private record Kept(Account account, String body, String reply) {}
    private record Challenge(Session session, String deviceId, String serialNo, String nonce) {}

    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> mailedTokens = new ConcurrentHashMap<>();
    private final Map<String, String> lastMailed = new ConcurrentHashMap<>();
    private final Map<String, Challenge> challenges = new ConcurrentHashMap<>();
    private final Map<String, Kept> keptReplies = new ConcurrentHashMap<>();
    private final Set<Socket> relayed = ConcurrentHashMap.newKeySet();
    private final JSONObject catalog;
    private final HttpServer http;
    private final StubServiceMedia.Realtime realtime;
    private final ServerSocket front;

    private StubService(int port) throws IOException {
        try (InputStream data = StubService.class.getResourceAsStream("templates.json")) {
            if (data == null) throw new IOException("templates.json is not on the class path");
            catalog = new JSONObject(new String(data.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException invalid) {
            throw new IOException("templates.json is not valid JSON", invalid);
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(daemonThreads("stub-http")));
        realtime = StubServiceMedia.Realtime.open(this::session);
        front = new ServerSocket(port, 50, loopback);
        http.start();
        realtime.start();
        Thread acceptor = new Thread(this::accept, "stub-front");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a stand-in on 127.0.0.1; port 0 picks any free port. */
    public static StubService start(int port) throws IOException {
        StubService service = new StubService(port);
        RUNNING.add(service);
        return service;
    }

    public int port() { return front.getLocalPort(); }

    /** The draft endpoint to give the app, for example http://127.0.0.1:8787/draft. */
    public String endpoint() { return "http://127.0.0.1:" + port() + "/draft"; }

    public void stop() {
        RUNNING.remove(this);
        try { front.close(); } catch (IOException ignored) { }
        for (Socket socket : relayed) {
            try { socket.close(); } catch (IOException ignored) { }
        }
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
        realtime.close();
    }

    /** The token that the last reset-request for this email "mailed", or null. */
    public static String lastMailedToken(String email) {
        for (StubService service : RUNNING) {
            String token = service.lastMailed.get(normalEmail(email));
            if (token != null) return token;
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("enwriter.stub.port", 8787);
        StubService service = start(port);
        System.out.println("stub service on " + service.endpoint());
        Thread.currentThread().join();
    }

    // ---- front: one port for HTTP and the websocket ----

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                Thread relay = new Thread(() -> relay(client), "stub-relay");
                relay.setDaemon(true);
                relay.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Reads the request head, then copies bytes both ways to the server that should answer. */
    private void relay(Socket client) {
        relayed.add(client);
        try (client) {
            InputStream input = new BufferedInputStream(client.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int matched = 0;
            while (matched < 4) {
                int next = input.read();
                if (next < 0 || head.size() > 65536) return;
                head.write(next);
                matched = next == "\r\n\r\n".charAt(matched) ? matched + 1 : next == '\r' ? 1 : 0;
            }
            boolean websocket = UPGRADE.matcher(head.toString(StandardCharsets.ISO_8859_1)).find();
            int target = websocket ? realtime.port() : http.getAddress().getPort();
            try (Socket backend = new Socket(InetAddress.getByName("127.0.0.1"), target)) {
                relayed.add(backend);
                backend.getOutputStream().write(head.toByteArray());
                InputStream answers = backend.getInputStream();
                Thread back = new Thread(() -> pump(backend, answers, client), "stub-relay-back");
                back.setDaemon(true);
                back.start();
                pump(client, input, backend);
                back.join();
            } finally {
                relayed.removeIf(Socket::isClosed);
            }
        } catch (IOException | InterruptedException ignored) {
            // The peer went away; both sockets are closed by try-with-resources.
        } finally {
            relayed.remove(client);
        }
    }

    private static void pump(Socket from, InputStream input, Socket to) {
        try {
            input.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            try { to.close(); from.close(); } catch (IOException alsoIgnored) { }
        }
    }

    // ---- HTTP dispatch ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            Object reply = route(exchange, path);
            send(exchange, 200, reply.toString());
        } catch (Refusal refusal) {
            send(exchange, refusal.status, refusal.body.toString());
        } catch (JSONException | IllegalArgumentException malformed) {
            send(exchange, 400, "{\"code\":\"INVALID_REQUEST\",\"error\":\"invalid_request\"}");
        } catch (Exception failure) {
            failure.printStackTrace();
            send(exchange, 500, "{\"code\":\"INTERNAL_ERROR\"}");
        } finally {
            exchange.close();
        }
    }

    private Object route(HttpExchange exchange, String path) throws Exception {
        String account = "/api/enwriter/account/";
        int accountAt = path.lastIndexOf(account);
        if (accountAt >= 0) {
            return envelope(account(exchange, path.substring(accountAt + account.length())));
        }
        if (path.endsWith("/api/devices/session/start")) return envelope(startDevice(exchange));
        if (path.endsWith("/api/devices/session/verify")) return envelope(verifyDevice(exchange));
        if (path.endsWith("/activate")) {
            body(exchange);
            throw new Refusal(403, "code", "ACTIVATION_NOT_AVAILABLE");
        }
        if (path.endsWith("/templates")) return templates(exchange);
        if (path.endsWith("/personal-templates")) return personalTemplates(exchange);
        if (path.endsWith("/personal-templates/extract")) return extractTemplate(exchange);
        if (path.endsWith("/draft")) return draft(exchange, false);
        if (path.endsWith("/draft/recover")) return draft(exchange, true);
        if (path.endsWith("/api/ocr/recognize")) {
            requireSession(exchange);
            return envelope(StubServiceMedia.recognizeImage(body(exchange)));
        }
        if (path.endsWith("/api/asr/transcribe")) {
            requireSession(exchange);
            return envelope(StubServiceMedia.transcribe(body(exchange)));
        }
        throw Refusal.code(404, "NOT_FOUND");
    }

    // ---- accounts ----

    private JSONObject account(HttpExchange exchange, String operation) throws Exception {
        switch (operation) {
            case "login": {
                JSONObject body = body(exchange);
                String email = normalEmail(body.optString("email"));
                String password = body.optString("password");
                if (!email.contains("@") || password.isEmpty()) {
                    throw Refusal.code(400, "INVALID_CREDENTIALS");
                }
                // Any address containing "@" with any non-empty password signs in, and the account
                // is created on first use. The password is compared only after verify or reset has
                // stored one, so before that any password is accepted for the same email.
                Account account = accounts.computeIfAbsent(email, Account::new);
                synchronized (account) {
                    // A password set through verify or reset must be used from then on.
                    if (account.password != null && !account.password.equals(password)) {
                        throw Refusal.code(401, "INVALID_CREDENTIALS");
                    }
                }
                String token = hex(32);
                sessions.put(token, new Session(account));
                return new JSONObject().put("token", token).put("user", account.user());
            }
            case "me":
                return requireSession(exchange).account.user();
            case "local-asr-access":
                return new JSONObject().put("allowed", requireSession(exchange).deviceVerified);
            case "reset-request": {
                String email = normalEmail(body(exchange).optString("email"));
                if (!email.contains("@")) throw Refusal.code(400, "INVALID_EMAIL");
                String token = hex(24);
                mailedTokens.put(token, email);
                lastMailed.put(email, token);
                return new JSONObject();
            }
            case "verify":
            case "reset": {
                JSONObject body = body(exchange);
                String password = body.optString("password");
                if (password.isEmpty()) throw Refusal.code(400, "INVALID_PASSWORD");
                String email = mailedTokens.remove(body.optString("token"));
                if (email == null) throw Refusal.code(400, "INVALID_TOKEN");
                lastMailed.remove(email);
                Account account = accounts.computeIfAbsent(email, Account::new);
                synchronized (account) { account.password = password; }
                return new JSONObject();
            }
            case "redeem":
                requireSession(exchange);
                body(exchange);
                throw Refusal.code(403, "REDEEM_CODE_REJECTED");
            case "logout":
                requireSession(exchange);
                sessions.remove(bearer(exchange));
                return new JSONObject();
            default:
                throw Refusal.code(404, "NOT_FOUND");
        }
    }

    private Session session(String token) {
        return token == null ? null : sessions.get(token);
    }

    private Session requireSession(HttpExchange exchange) throws Refusal {
        Session session = session(bearer(exchange));
        if (session == null) throw new Refusal(401, "code", "UNAUTHORIZED");
        return session;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
    }

    // ---- device verification ----

    private JSONObject startDevice(HttpExchange exchange) throws Exception {
        Session session = requireSession(exchange);
        String serialNo = body(exchange).optString("serialNo");
        if (serialNo.isEmpty()) throw Refusal.code(400, "DEVICE_SERIAL_REQUIRED");
        String deviceId = "dev-" + toHex(MessageDigest.getInstance("SHA-256")
                .digest(serialNo.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        String challengeId = "ch-" + hex(12);
        String nonce = hex(16);
        challenges.put(challengeId, new Challenge(session, deviceId, serialNo, nonce));
        return new JSONObject()
                .put("device", new JSONObject().put("id", deviceId).put("serialNo", serialNo))
                .put("purpose", "session").put("authProtocol", "hmac-sha256-v1")
                .put("challengeId", challengeId).put("nonce", nonce);
    }

    /*
     * The board proves itself by HMAC. Message: the ASCII bytes of the AUTH1 frame the app writes
     * to the board, "AUTH1|session|" + challengeId + "|" + nonce (nonce as 32 lowercase hex
     * digits), with no terminator. Key: the 32 bytes of the hex setting enwriter.board.key
     * (default 000102...1e1f). Response: the first 16 bytes of HMAC-SHA256(key, message), which
     * the board sends as "AR1" + those 16 bytes and the app forwards as 32 lowercase hex digits.
     */
    private JSONObject verifyDevice(HttpExchange exchange) throws Exception {
        Session session = requireSession(exchange);
        JSONObject body = body(exchange);
        Challenge challenge = challenges.remove(body.optString("challengeId"));
        if (challenge == null || challenge.session() != session
                || !challenge.deviceId().equals(body.optString("deviceId"))
                || !challenge.serialNo().equals(body.optString("serialNo"))) {
            throw Refusal.code(400, "DEVICE_CHALLENGE_UNKNOWN");
        }
        String expected = boardResponse(body.optString("challengeId"), challenge.nonce());
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                body.optString("response").getBytes(StandardCharsets.US_ASCII))) {
            throw Refusal.code(403, "DEVICE_PROOF_INVALID");
        }
        session.deviceVerified = true;
        return new JSONObject().put("deviceSessionToken", hex(32))
                .put("device", new JSONObject().put("id", challenge.deviceId())
                        .put("serialNo", challenge.serialNo()));
    }

    /** The response a board holding the configured key gives; see verifyDevice. */
    static String boardResponse(String challengeId, String nonce) throws Exception {
        String keyHex = System.getProperty("enwriter.board.key", DEFAULT_BOARD_KEY);
        byte[] key = new byte[keyHex.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(keyHex.substring(2 * i, 2 * i + 2), 16);
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] message = ("AUTH1|session|" + challengeId + "|" + nonce.toLowerCase(Locale.ROOT))
                .getBytes(StandardCharsets.US_ASCII);
        return toHex(mac.doFinal(message)).substring(0, 32);
    }

    // ---- templates ----

    private JSONObject templates(HttpExchange exchange) throws Exception {
        Map<String, String> query = query(exchange);
        String type = query.getOrDefault("type", "");
        String language = query.get("documentLanguage");
        if (!catalog.getJSONObject("types").has(language == null ? type : type + "-" + language)) {
            throw Refusal.error(400, "unknown_document_type");
        }
        JSONArray listed = new JSONArray();
        JSONArray entries = catalog.getJSONArray("templates");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (type.equals(entry.getString("type"))
                    && java.util.Objects.equals(language, entry.optString("documentLanguage", null))) {
                listed.put(publicEntry(entry));
            }
        }
        return new JSONObject().put("templates", listed);
    }

    private static JSONObject publicEntry(JSONObject entry) throws JSONException {
        JSONArray titles = new JSONArray();
        JSONArray headings = entry.getJSONArray("headings");
        for (int i = 0; i < headings.length(); i++) titles.put(headings.getJSONArray(i).getString(0));
        return new JSONObject().put("id", entry.getString("id")).put("name", entry.getString("name"))
                .put("type", entry.getString("type")).put("version", 1).put("headings", titles);
    }

    private JSONObject personalTemplates(HttpExchange exchange) throws Exception {
        Account account = requireSession(exchange).account;
        if ("GET".equals(exchange.getRequestMethod())) {
            JSONArray listed = new JSONArray();
            synchronized (account) {
                for (JSONObject entry : account.personalTemplates.values()) listed.put(publicEntry(entry));
            }
            return new JSONObject().put("templates", listed);
        }
        JSONObject draft = body(exchange).getJSONObject("templateDraft");
        String name = draft.optString("name").trim();
        JSONArray titles = draft.optJSONArray("headings");
        if (name.isEmpty() || titles == null || titles.length() == 0) {
            throw Refusal.error(400, "invalid_template_draft");
        }
        JSONArray headings = new JSONArray();
        for (int i = 0; i < titles.length(); i++) {
            String title = titles.getString(i).trim();
            if (title.isEmpty() || title.contains("\n")) throw Refusal.error(400, "invalid_template_draft");
            headings.put(new JSONArray().put(title));
        }
        // A saved personal template is always recorded as a Japanese outpatient template with
        // version 1, whatever the request's own type. It is kept only in this account's memory.
        JSONObject entry = new JSONObject().put("id", "jp-personal-" + hex(16)).put("name", name)
                .put("type", "outpatient").put("documentLanguage", "ja").put("version", 1)
                .put("headings", headings);
        synchronized (account) { account.personalTemplates.put(entry.getString("id"), entry); }
        return publicEntry(entry);
    }

    private JSONObject extractTemplate(HttpExchange exchange) throws Exception {
        requireSession(exchange);
        JSONObject body = body(exchange);
        String name = body.optString("name").trim();
        if (name.isEmpty()) throw Refusal.error(400, "template_name_required");
        List<String> titles = StubServiceDrafter.sourceHeadings(body.optString("source"));
        if (titles.isEmpty()) throw Refusal.error(422, "template_headings_not_found");
        return new JSONObject().put("templateDraft", new JSONObject().put("name", name)
                .put("type", "outpatient").put("documentLanguage", "ja")
                .put("headings", new JSONArray(titles)));
    }

    // ---- drafting ----

    private Object draft(HttpExchange exchange, boolean recover) throws Exception {
        Session session = requireSessionForDraft(exchange);
        synchronized (session.account) {
            // Accounts start unpaid and nothing in this class sets paid, so drafting answers 403
            // until a test marks the account paid.
            if (!session.account.paid) throw Refusal.code(403, "MEMBER_REQUIRED");
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String key = exchange.getRequestHeaders().getFirst("X-Idempotency-Key");
        if (recover && (key == null || key.isEmpty())) throw Refusal.error(400, "missing_idempotency_key");
        Kept kept = key == null ? null : keptReplies.get(key);
        if (kept != null && kept.account() != session.account) kept = null;
        if (recover && kept == null) throw Refusal.error(404, "draft_reply_unavailable");
        if (kept != null) {
            if (!kept.body().equals(text)) throw Refusal.error(409, "draft_request_conflict");
            return kept.reply();
        }
        JSONObject request = new JSONObject(text);
        String reply = StubServiceDrafter.reply(request, layout(request, session.account)).toString();
        if (key != null && !key.isEmpty()) keptReplies.put(key, new Kept(session.account, text, reply));
        return reply;
    }

    private Session requireSessionForDraft(HttpExchange exchange) throws Refusal {
        Session session = session(bearer(exchange));
        if (session == null) throw Refusal.error(401, "unauthorized");
        return session;
    }

    /** The headings a draft request is written under: its template's, else its type's. */
    private StubServiceDrafter.Layout layout(JSONObject request, Account account) throws Exception {
        String type = request.getString("type");
        String language = request.has("documentLanguage") ? request.getString("documentLanguage") : null;
        String templateId = request.has("templateId") ? request.getString("templateId") : null;
        if (language != null && (!"ja".equals(language) || !"outpatient".equals(type))) {
            throw Refusal.error(400, "invalid_document_language");
        }
        JSONObject cues = catalog.getJSONObject("cues");
        boolean japanese = language != null;
        if (templateId == null) {
            JSONArray headings = catalog.getJSONObject("types")
                    .optJSONArray(japanese ? type + "-" + language : type);
            if (headings == null) throw Refusal.error(400, "unknown_document_type");
            return StubServiceDrafter.Layout.of(type, null, japanese, headings, cues);
        }
        JSONObject entry = null;
        if (japanese && templateId.matches("jp-personal-[a-f0-9]{32}")) {
            synchronized (account) { entry = account.personalTemplates.get(templateId); }
        } else {
            JSONArray entries = catalog.getJSONArray("templates");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject candidate = entries.getJSONObject(i);
                if (candidate.getString("id").equals(templateId)
                        && candidate.getString("type").equals(type)
                        && java.util.Objects.equals(language, candidate.optString("documentLanguage", null))) {
                    entry = candidate;
                }
            }
        }
        if (entry == null) throw Refusal.error(404, "template_not_found");
        return StubServiceDrafter.Layout.of(type, templateId, japanese, entry.getJSONArray("headings"), cues);
    }

    // ---- helpers ----

    private static JSONObject envelope(JSONObject data) throws JSONException {
        return new JSONObject().put("code", "OK").put("data", data);
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JSONObject() : new JSONObject(text);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    static String normalEmail(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return toHex(value);
    }

    static String toHex(byte[] value) {
        StringBuilder out = new StringBuilder(value.length * 2);
        for (byte b : value) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private static java.util.concurrent.ThreadFactory daemonThreads(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
