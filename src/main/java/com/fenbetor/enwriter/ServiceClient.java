/*
 * Wraps HTTP calls to the drafting service through HttpURLConnection: account and session
 * requests, device verification, template catalogs, and the exchange that turns a note into a
 * draft. Every request is built by open, which sets the method, timeouts, JSON content type and
 * bearer token, and turns redirects off. Replies are read through readBuffer with a byte cap.
 * Account-style calls go through sharedRequest, which unwraps an envelope whose code is "OK" and
 * turns any non-200 status into AccountException. Draft calls build a body with draftBody, post it
 * with a fixed length and check the reply's length; parseDraftReply then requires the reply to
 * echo the requested language, template and section before a Result is built, and draftHttpFailure
 * maps failure statuses to typed IOException subclasses.
 */
package com.fenbetor.enwriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Calls the drafting service: posts a note and returns a draft with its
 * notices, and handles account, device and template requests. Network I/O
 * runs on the caller's worker thread; nothing here touches the UI.
 */
public class ServiceClient {
    /** Upper bound for a successful draft reply. */
    private static final int MAX_DRAFT_REPLY_BYTES = 1 << 20;

    /** Upper bound for a draft error reply. */
    private static final int MAX_DRAFT_ERROR_BYTES = 8 * 1024;

    /** True only for a 503 that carries the paused-budget code. */
    static boolean isPaidCallsPaused(int status, String errorCode) {
        // Both conditions must hold, so the same code under another status, or a 503 with any
        // other text, gives false. draftHttpFailure passes the parsed error code, not the raw
        // reply.
        return status == 503
                && "DAILY_AI_BUDGET_PAUSED".equals(errorCode);
    }

    /**
     * Removes one trailing "/draft" after trimming, so that sibling paths such as /activate and
     * /templates can be appended. For example, " host/api/draft " becomes "host/api". Input
     * without that suffix comes back trimmed but otherwise unchanged.
     */
    private static String baseOf(String endpointUrl) {
        String trimmed = endpointUrl.trim();
        if (trimmed.endsWith("/draft")) {
            return trimmed.substring(0, trimmed.length() - "/draft".length());
        }
        return trimmed;
    }

    /**
     * Post the activation code and the device id to the service's /activate
     * endpoint and return the session token.
     */
    public static String activate(String endpointUrl, String code,
            String deviceId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("code", code);
        body.put("deviceId", deviceId);

        // The endpoint is first normalised by ServiceEndpoint.draftUrl and then loses its /draft
        // suffix, so /activate sits beside /draft. Passing a null token means open adds no
        // Authorization header.
        String activateUrl = baseOf(
                ServiceEndpoint.draftUrl(endpointUrl).toExternalForm())
                + "/activate";
        HttpURLConnection conn = open(activateUrl, null);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }

        int status = conn.getResponseCode();
        // Error replies come from the error stream. readAll reads them without a limit and yields
        // empty text when that stream is null.
        String reply;
        try (InputStream stream = status >= 400
                ? conn.getErrorStream() : conn.getInputStream()) {
            reply = readAll(stream);
        } finally { conn.disconnect(); }

        // Any status other than 200 fails, including other 2xx codes. The reply text is put into
        // the message.
        if (status != 200) {
            throw new IOException(
                    "activation failed (HTTP " + status + "): " + reply);
        }
        // A reply with no token field yields an empty string instead of an exception, so the
        // caller has to check for empty.
        return new JSONObject(reply).optString("token", "");
    }

    /**
     * getString throws JSONException when the token is missing, and an empty token is rejected
     * separately. The Account is built from the nested user object, whose id must be non-empty.
     */
    public static Account login(String endpointUrl, String email, String password)
            throws Exception {
        JSONObject response = accountRequest(endpointUrl, "login", null,
                new JSONObject().put("email", email).put("password", password));
        String token = response.getString("token");
        if (token.isEmpty()) throw new IOException("Invalid account session");
        return new Account(response.getJSONObject("user"), token);
    }

    /**
     * A null body makes this a GET. The returned data object itself must hold id, memberStatus and
     * memberEnd.
     */
    public static Account account(String endpointUrl, String token) throws Exception {
        return new Account(accountRequest(endpointUrl, "me", token, null), token);
    }

    static boolean localSpeechAllowed(String endpointUrl, String token)
            throws Exception {
        // An empty token returns false with no network call. Only a JSON boolean true counts as
        // allowed, so a string "true" or a missing field gives false.
        if (token.isEmpty()) return false;
        JSONObject response = accountRequest(
                endpointUrl, "local-asr-access", token, null);
        return Boolean.TRUE.equals(response.opt("allowed"));
    }

    public static void finishPasswordSetup(String endpointUrl, String token,
            String password, boolean reset) throws Exception {
        // The token travels in the body, not as a bearer header, and the reset flag selects the
        // reset path instead of verify. The reply data is discarded, so only a failure is visible,
        // as an exception.
        accountRequest(endpointUrl, reset ? "reset" : "verify", null,
                new JSONObject().put("token", token).put("password", password));
    }

    public static void requestPasswordReset(String endpointUrl, String email)
            throws Exception {
        accountRequest(endpointUrl, "reset-request", null,
                new JSONObject().put("email", email));
    }

    public static Account redeem(String endpointUrl, String token, String code,
            String accountId) throws Exception {
        // Unlike login, the reply data is read as the user record, and the id comes from the
        // caller, so it is not checked for emptiness here.
        JSONObject response = accountRequest(endpointUrl, "redeem", token,
                new JSONObject().put("code", code));
        return new Account(accountId, token, response);
    }

    public static void logout(String endpointUrl, String token) throws Exception {
        // Sending an empty JSON object makes the call a POST, and sharedRequest sends it with a
        // fixed length.
        JSONObject empty = new JSONObject();
        try {
            accountRequest(endpointUrl, "logout", token, empty);
        } catch (AccountException failure) {
            // Only a 503 with this code leads to the single second attempt, and a failure of that
            // attempt propagates. Any other account error is rethrown unchanged.
            if (failure.status == 503
                    && "AUTH_PROFILE_UNAVAILABLE".equals(failure.code)) {
                // Retry once while the auth profile is unavailable.
                accountRequest(endpointUrl, "logout", token, empty);
            } else {
                throw failure;
            }
        }
    }

    private static JSONObject accountRequest(String endpointUrl, String path,
            String token, JSONObject body) throws Exception {
        // path serves both as the URL suffix and as the operation name that sharedRequest compares
        // with "logout".
        return sharedRequest(ServiceEndpoint.accountBase(endpointUrl) + path,
                path, token, body);
    }

    static JSONObject startDeviceVerification(String endpointUrl, String token,
            String serialNo) throws Exception {
        JSONObject response = sharedRequest(
                ServiceEndpoint.deviceSessionBase(endpointUrl) + "start",
                "start", token, new JSONObject().put("serialNo", serialNo));
        // The reply is checked before use. The device must echo the same serial and carry a
        // non-empty id, and the challenge must declare the session purpose and the hmac-sha256-v1
        // protocol; otherwise IOException is thrown. The returned object is the challenge that
        // finishDeviceVerification later needs.
        JSONObject device = response.optJSONObject("device");
        if (device == null
                || !serialNo.equals(device.optString("serialNo"))
                || device.optString("id").isEmpty()
                || !"session".equals(response.optString("purpose"))
                || !"hmac-sha256-v1".equals(response.optString("authProtocol"))) throw new IOException(
                "Device challenge could not be verified"
        );
        return response;
    }

    static boolean finishDeviceVerification(String endpointUrl, String token,
            JSONObject challenge, String response) throws Exception {
        // Only exactly 32 lowercase hex characters are sent. Anything else, including uppercase
        // hex, returns false without a request.
        if (response == null || !response.matches("[0-9a-f]{32}")) {
            return false;
        }
        // The device id and serial come from the challenge checked in startDeviceVerification.
        // getString throws if challengeId is missing.
        JSONObject device = challenge.getJSONObject("device");
        JSONObject verified = sharedRequest(
                ServiceEndpoint.deviceSessionBase(endpointUrl) + "verify",
                "verify", token, new JSONObject()
                .put("deviceId", device.getString("id"))
                .put("serialNo", device.getString("serialNo"))
                .put("challengeId", challenge.getString("challengeId"))
                .put("response", response));
        // A device session alone is not enough; the account must also be
        // allowed local speech.
        return !verified.optString("deviceSessionToken").isEmpty()
                && localSpeechAllowed(endpointUrl, token);
    }

    /**
     * A null body means GET, otherwise POST. Success needs HTTP 200 and an envelope whose code is
     * "OK"; the data object is returned, or an empty object when it is absent. Every non-200
     * becomes AccountException carrying the status and a code.
     */
    private static JSONObject sharedRequest(String url, String operation,
            String token, JSONObject body) throws Exception {
        HttpURLConnection conn = open(url, token,
                body == null ? "GET" : "POST");
        try {
            conn.setReadTimeout(15000); // account calls use a shorter timeout than drafts
            if (body != null) {
                byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
                if ("logout".equals(operation)) {
                    // Send the logout body with a fixed length instead of chunked.
                    conn.setFixedLengthStreamingMode(b.length);
                }
                try (OutputStream os = conn.getOutputStream()) { os.write(b); }
            }
            int status = conn.getResponseCode();
            if (status != 200) {
                // The default code is kept when the error body is missing, is not JSON, exceeds
                // 8192 bytes, or has a code outside the pattern. For example,
                // {"code":"AUTH_PROFILE_UNAVAILABLE"} is kept, but lowercase codes or codes longer
                // than 64 characters are not. A null error stream reads as empty text, which fails
                // JSON parsing and is caught.
                String code = "ACCOUNT_REQUEST_FAILED";
                try (InputStream error = conn.getErrorStream()) {
                    String parsed = new JSONObject(readAll(error, 8192))
                            .optString("code");
                    if (parsed.matches("[A-Z_]{1,64}")) {
                        code = parsed;
                    }
                } catch (IOException | JSONException ignored) { /* status-only fallback */ }
                throw new AccountException(status, code);
            }
            try (InputStream input = conn.getInputStream()) {
                // A success body over 16384 bytes makes readBuffer throw IOException, which
                // propagates as is.
                JSONObject envelope = new JSONObject(readAll(input, 16384));
                if (!"OK".equals(envelope.optString("code"))) {
                    throw new IOException("Invalid account response");
                }
                JSONObject data = envelope.optJSONObject("data");
                return data == null ? new JSONObject() : data;
            }
        } finally { conn.disconnect(); }
    }

    /**
     * Send one note and return its (possibly marked-up) draft. Throws
     * IOException on any non-200 reply; 401 is UnauthorizedException.
     */
    public static Result draft(String endpointUrl, String type, String source,
                                String token) throws Exception {
        return draft(endpointUrl, type, source, token, null);
    }

    public static Result draft(String endpointUrl, String type, String source,
                               String token, String templateId) throws Exception {
        return draft(endpointUrl, type, source, token, templateId, null);
    }

    static Result draft(String endpointUrl, String type, String source,
                        String token, String templateId,
                        DraftRevision revision) throws Exception {
        return draft(endpointUrl, type, source, token, templateId, revision,
                java.util.Collections.emptyList());
    }

    static Result draft(String endpointUrl, String type, String source,
                        String token, String templateId,
                        DraftRevision revision,
                        java.util.List<String> priorInstructions) throws Exception {
        // The body is built before any connection opens, so draftBody's argument checks fail
        // without network I/O. No idempotency key is sent on this path.
        return draft(endpointUrl, source, token, templateId, revision,
                draftBody(type, source, templateId, revision, priorInstructions), null);
    }

    /** Local check of a clarification question; a Japanese question must
     * contain kana or kanji. */
    static boolean validQuestion(String question, boolean japanese) {
        // A non-Japanese question must be 1 to 299 printable ASCII characters followed by a single
        // '?', so 300 characters at most. For example, "Which side?" passes and "Which side"
        // fails.
        if (!japanese) return question.matches("[ -~]{1,299}\\?");
        // A Japanese question may be up to 300 characters and may contain no control, format,
        // surrogate or line and paragraph separator characters. It must end in ?, ？ or 。 and must
        // not contain [[ or ]]. A question in Latin letters ending in ？ still fails the script
        // check.
        return question.length() <= 300
                && question.matches("[^\\p{Cc}\\p{Cf}\\p{Cs}\\p{Zl}\\p{Zp}]+[?？。]")
                && question.codePoints().mapToObj(Character.UnicodeScript::of)
                .anyMatch(script -> script == Character.UnicodeScript.HIRAGANA
                        || script == Character.UnicodeScript.KATAKANA
                        || script == Character.UnicodeScript.HAN)
                && !question.contains("[[") && !question.contains("]]");
    }

    static String draftBody(String type, String source, String templateId,
            DraftRevision revision,
            java.util.List<String> priorInstructions) throws org.json.JSONException {
        return draftBody(type, source, templateId, revision, priorInstructions, null);
    }

    static String draftBody(String type, String source, String templateId,
            DraftRevision revision, java.util.List<String> priorInstructions,
            String documentLanguage) throws org.json.JSONException {
        // A revision that still needs a scope choice is refused with JSONException before the body
        // is built.
        if (revision != null && revision.needsScopeChoice()) {
            throw new org.json.JSONException("Choose the scope again before revising.");
        }
        JSONObject body = new JSONObject();
        body.put("type", type);
        // The template must suit the document language according to
        // DocumentType.templateMatchesLanguage, and a language is accepted only for the outpatient
        // type. Either failure throws IllegalArgumentException, not JSONException.
        if (!DocumentType.templateMatchesLanguage(templateId, documentLanguage)
                || (documentLanguage != null && !"outpatient".equals(type))) {
            throw new IllegalArgumentException("Invalid document language or template for this document.");
        }
        if (documentLanguage != null) body.put("documentLanguage", documentLanguage);
        // With a revision, the revision's own source is sent instead of the source argument.
        body.put("source", revision != null ? revision.source : source);
        // Clarification is always allowed, so parseDraftReply has to handle a questions reply for
        // any request.
        body.put("allowClarification", true);
        if (templateId != null) body.put("templateId", templateId);
        // A plain draft lets the service choose the writing skill.
        if (templateId == null && revision == null && documentLanguage == null) {
            body.put("automaticSkill", true);
        }
        if (revision != null) {
            body.put("previousDraft", revision.previousDraft);
            // sectionStart is sent only for a section revision, and sectionEnd only when
            // expectedSectionEnd is non-null. validateSectionReply later requires the reply's meta
            // to echo exactly these values.
            if (revision.section != null) body.put("sectionStart", revision.section.start);
            Integer sectionEnd = revision.expectedSectionEnd();
            if (sectionEnd != null) body.put("sectionEnd", sectionEnd);
            if (!revision.referenceDraft.isEmpty()) body.put("referenceDraft", revision.referenceDraft);
            if (!revision.instruction.isEmpty()) body.put("instruction", revision.instruction);
            // Prior instructions are sent only with a revision, and an empty list adds no field.
            if (!priorInstructions.isEmpty()) {
                body.put("priorRevisionInstructions",
                        new org.json.JSONArray(priorInstructions));
            }
        }
        return body.toString();
    }

    static Result draft(String endpointUrl, String source, String token,
            String templateId, DraftRevision revision, String body,
            String idempotencyKey) throws Exception {
        return draft(endpointUrl, source, token, templateId, revision,
                body, idempotencyKey, false);
    }

    static Result draft(String endpointUrl, String source, String token,
            String templateId, DraftRevision revision, String body,
            String idempotencyKey, boolean keyedRecovery)
            throws Exception {
        // Recovery posts to draftUrl + "/recover" and needs a non-empty key. This is checked
        // before any connection opens.
        if (keyedRecovery
                && (idempotencyKey == null || idempotencyKey.isEmpty())) {
            throw new IOException("Missing recovery operation");
        }
        String draftUrl = ServiceEndpoint.draftUrl(endpointUrl)
                .toExternalForm();
        HttpURLConnection conn = open(keyedRecovery
                ? draftUrl + "/recover" : draftUrl, token);
        try {
            // The key header is added whenever a key is given, whether or not this is a recovery
            // post.
            if (idempotencyKey != null) {
                conn.setRequestProperty(
                        "X-Idempotency-Key", idempotencyKey);
            }
            byte[] payload = body.getBytes(StandardCharsets.UTF_8);
            // The body is sent with a fixed length, not chunked.
            conn.setFixedLengthStreamingMode(payload.length);
            try (OutputStream os = conn.getOutputStream()) { os.write(payload); }

            int status = conn.getResponseCode();
            // 401 is checked before any body is read, so it always surfaces as
            // UnauthorizedException.
            if (status == 401) {
                throw new UnauthorizedException("Draft session rejected (HTTP 401).");
            }
            // For recovery only, 404, 405 and any 3xx become a non-pending DraftRetryException
            // without the body being read; redirects are never followed because open turns them
            // off.
            if (keyedRecovery && (status == 404 || status == 405
                    || (status >= 300 && status < 400))) {
                throw new DraftRetryException(false);
            }
            String reply = "";
            try {
                InputStream replyStream = status >= 400
                        ? conn.getErrorStream() : conn.getInputStream();
                try {
                    // The read cap depends on the status: 1 MiB for a 200 reply and 8 KiB for
                    // errors. Going over it throws IOException, which is handled below.
                    ByteArrayOutputStream replyBytes = readBuffer(
                            replyStream, status == HttpURLConnection.HTTP_OK
                                    ? MAX_DRAFT_REPLY_BYTES
                                    : MAX_DRAFT_ERROR_BYTES);
                    long declaredLength = status
                            == HttpURLConnection.HTTP_OK
                            ? conn.getContentLengthLong() : -1;
                    String contentEncoding = conn.getContentEncoding();
                    // Content-Length is compared with the bytes read only for 200 replies that are
                    // neither chunked nor compressed. For example, a header of 5000 with 4096
                    // bytes read throws, while an unknown length of -1 skips the check.
                    if (status == HttpURLConnection.HTTP_OK
                            && declaredLength >= 0
                            && conn.getHeaderField("Transfer-Encoding") == null
                            && (contentEncoding == null
                            || "identity".equalsIgnoreCase(contentEncoding))
                            && declaredLength != replyBytes.size()) {
                        throw new IOException("Incomplete service response.");
                    }
                    // newDecoder reports malformed input by default, so invalid UTF-8 throws
                    // CharacterCodingException, an IOException, instead of being replaced.
                    reply = StandardCharsets.UTF_8.newDecoder().decode(
                            java.nio.ByteBuffer.wrap(
                                    replyBytes.toByteArray())).toString();
                } finally {
                    if (replyStream != null) replyStream.close();
                }
            } catch (IOException unreadableReply) {
                // An unreadable 200 reply is fatal. For error statuses the read failure is ignored
                // and reply stays empty, so the status alone decides the exception.
                if (status == HttpURLConnection.HTTP_OK) {
                    throw new DraftFailure(
                            DraftFailure.Kind.RESPONSE_UNREADABLE);
                }
            }
            if (status == HttpURLConnection.HTTP_OK) {
                // JSON errors during parsing become RESPONSE_UNREADABLE, while IOExceptions from
                // parseDraftReply's own checks pass through unchanged.
                try {
                    return parseDraftReply(reply, source, templateId,
                            revision, body);
                } catch (org.json.JSONException ignored) {
                    throw new DraftFailure(
                            DraftFailure.Kind.RESPONSE_UNREADABLE);
                }
            }
            String draftError = "";
            String errorCode = "";
            // error and code are taken from a JSON error body when there is one; a non-JSON body
            // leaves both empty.
            if (!reply.isEmpty()) {
                try {
                    JSONObject problem = new JSONObject(reply);
                    draftError = problem.optString("error");
                    errorCode = problem.optString("code");
                } catch (org.json.JSONException ignored) { }
            }
            // The recovery flag passed on is whether an idempotency key was sent.
            throw draftHttpFailure(status, draftError, errorCode, idempotencyKey != null);
        } finally { conn.disconnect(); }
    }

    /**
     * The exception is returned, not thrown, so the caller throws it. Checks run in order and the
     * first match wins. For example, a 429 with REQUEST_RATE_LIMITED is a traffic limit even for
     * keyed requests, and a 409 section_scope_mismatch comes before the keyed 409 cases.
     */
    static IOException draftHttpFailure(int status, String draftError,
            String errorCode, boolean keyedRecovery) {
        if (status == 403
                && ("draft_access_required".equals(draftError)
                || "MEMBER_REQUIRED".equals(errorCode))) {
            // The flag is true when the draft_access_required error text matched, and false when
            // only the MEMBER_REQUIRED code matched.
            return new DraftAccessRequiredException(
                    "draft_access_required".equals(draftError));
        }
        if (status == 429
                && "REQUEST_RATE_LIMITED".equals(errorCode)) {
            return new DraftTrafficLimitedException();
        }
        if (status == 409
                && "section_scope_mismatch".equals(draftError)) {
            return new DraftSectionScopeException(true);
        }
        // For keyed requests, draft_request_pending gives a pending retry, while a conflict, an
        // unavailable reply or the duplicate budget code gives a non-pending one. Other keyed 429s
        // fall through to the generic 429 handling.
        if (keyedRecovery && (status == 429 || status == 409)) {
            if ("draft_request_pending".equals(draftError)) {
                return new DraftRetryException(true);
            }
            if ("draft_request_conflict".equals(draftError)
                    || "draft_reply_unavailable".equals(draftError)
                    || "DAILY_AI_BUDGET_DUPLICATE".equals(errorCode)) {
                return new DraftRetryException(false);
            }
        }
        // A 429 that gets this far is a quota error only for DAILY_AI_BUDGET_EXCEEDED; any other
        // code is BUSY.
        if (status == 429) {
            return "DAILY_AI_BUDGET_EXCEEDED".equals(errorCode)
                    ? new DraftQuotaException()
                    : new DraftFailure(DraftFailure.Kind.BUSY);
        }
        // isPaidCallsPaused is given the parsed error code, so the paused-budget check rests on
        // that code and not on the raw reply.
        if (status == 503
                && (isPaidCallsPaused(status, errorCode)
                || "DAILY_AI_BUDGET_PLATFORM_EXCEEDED".equals(errorCode)
                || "draft_delivery_paused".equals(draftError))) {
            return new DraftFailure(DraftFailure.Kind.SERVICE_PAUSED);
        }
        if (status == 502) {
            // draftError is never null here because optString returns empty text. Unknown error
            // texts leave the switch and reach the generic exception.
            switch (draftError) {
                case "generation_failed": return new DraftFailure(
                        DraftFailure.Kind.GENERATION);
                case "generation_output_invalid":
                case "draft_validation_failed": return new DraftFailure(
                        DraftFailure.Kind.VALIDATION);
                case "draft_check_unavailable": return new DraftFailure(
                        DraftFailure.Kind.CHECK_UNAVAILABLE);
            }
        }
        // Any other status becomes a plain IOException that names only the status.
        return new IOException("HTTP " + status);
    }

    private static Result parseDraftReply(String reply, String source,
            String templateId, DraftRevision revision, String body) throws Exception {
        // The request body is parsed again to learn whether Japanese was requested, so the reply
        // can be held to what was asked.
        JSONObject json = new JSONObject(reply);
        JSONObject meta = json.optJSONObject("meta");
        boolean japaneseRequested = "ja".equals(new JSONObject(body)
                .optString("documentLanguage"));
        // For Japanese, meta must echo documentLanguage "ja" and carry no writingSkill, and it may
        // carry documentTemplate only when a template was requested.
        if (japaneseRequested && (meta == null
                || !"ja".equals(meta.opt("documentLanguage"))
                || (templateId == null && meta.has("documentTemplate"))
                || meta.has("writingSkill"))) {
            throw new IOException("The service did not confirm the selected Japanese document.");
        }
        boolean clarification = "clarification".equals(json.optString("type"));
        // A full draft must echo the template with the same id and version 1; a clarification must
        // do so only when Japanese was requested and meta includes documentTemplate. The version
        // must be the integer 1, so the string "1" fails, and a missing meta also fails.
        if (templateId != null && (!clarification
                || (japaneseRequested && meta.has("documentTemplate")))) {
            JSONObject echoed = meta == null ? null : meta.optJSONObject("documentTemplate");
            if (echoed == null
                    || !templateId.equals(echoed.opt("id"))
                    || !Integer.valueOf(1).equals(echoed.opt("version"))) {
                throw new IOException("The service did not confirm the selected template.");
            }
        }
        // The section echo is checked for clarifications too, before any question is read.
        validateSectionReply(revision, clarification,
                meta == null ? null : meta.opt("sectionStart"),
                meta == null ? null : meta.opt("sectionEnd"));
        if (clarification) {
            JSONArray rawQuestions = json.getJSONArray("questions");
            java.util.List<String> questions = new java.util.ArrayList<>();
            // One or two questions are accepted; zero or three throw.
            if (rawQuestions.length() < 1 || rawQuestions.length() > 2) {
                throw new IOException("Invalid clarification response.");
            }
            for (int index = 0; index < rawQuestions.length(); index++) {
                Object raw = rawQuestions.get(index);
                // Non-string entries, such as numbers or objects, are rejected instead of being
                // converted.
                String question = raw instanceof String ? (String) raw : null;
                if (question == null
                        || !validQuestion(question, japaneseRequested)) {
                    throw new IOException(
                            "Invalid clarification question.");
                }
                questions.add(question);
            }
            return new Result(questions);
        }
        // Every removed entry must report applied as true. A missing removed array or applied
        // field throws JSONException, which the caller maps to RESPONSE_UNREADABLE.
        JSONArray removed = json.getJSONArray("removed");
        for (int index = 0; index < removed.length(); index++) {
            if (!removed.getJSONObject(index).getBoolean("applied")) {
                throw new IOException("A hard-fact violation could not be removed. Generate again; sending is blocked.");
            }
        }
        // A skill name is read only for a draft with neither a template nor a revision. A Japanese
        // request cannot reach this point with one, because its meta may not carry writingSkill.
        JSONObject writingSkill = revision == null && templateId == null && meta != null
                ? meta.optJSONObject("writingSkill") : null;
        Object reportedName = writingSkill == null ? null : writingSkill.opt("name");
        String skillName = reportedName instanceof String
                ? (String) reportedName : "";
        // The empty name also fails the + pattern, so a missing name stays empty. An 81-character
        // name is likewise dropped to empty.
        if (skillName.length() > 80
                || !skillName.matches("[^\\p{Cc}\\p{Cf}\\p{Zl}\\p{Zp}]+")) {
            skillName = ""; // drop an overlong name or one with control characters
        }
        // Latency defaults to 0 when meta or latencyMs is absent.
        int latency = meta == null ? 0 : meta.optInt("latencyMs", 0);
        JSONArray notices = json.optJSONArray("notices");
        String text = json.getString("text");
        JSONArray marksJson = json.getJSONArray("marks");
        java.util.List<DraftReview.Mark> marks = new java.util.ArrayList<>();
        for (int index = 0; index < marksJson.length(); index++) {
            JSONObject mark = marksJson.getJSONObject(index);
            // Each mark needs integer start and end fields plus type and text strings; a missing
            // field throws JSONException.
            marks.add(new DraftReview.Mark(mark.getInt("start"), mark.getInt("end"), mark.getString("type"), mark.getString("text")));
        }
        DraftReview review = new DraftReview(text, marks);
        // For a section revision, revision.applySection merges the returned section. When the
        // caller's source differs from the revision's source, the merged review is flagged for
        // manual review.
        if (revision != null && revision.section != null) {
            review = revision.applySection(review);
            if (!source.equals(revision.source)) {
                review.requireManualReview();
            }
        }
        // Missing notices become an empty array and degraded defaults to false. modelNotes may be
        // null here; Result replaces null with an empty array.
        return new Result(review.text(), notices == null ? new JSONArray() : notices, latency, review,
                meta != null && meta.optBoolean("degraded", false),
                meta == null ? null : meta.optJSONArray("modelReportedNotes"),
                skillName);
    }

    static void validateSectionReply(DraftRevision revision, boolean clarification,
            Object start, Object end) throws IOException {
        // The check passes only when sectionEnd equals the expected end, both being null for a
        // non-section request. When an end is expected, start must match as well, or
        // DraftSectionScopeException(false) is thrown. A full draft must also echo sectionStart
        // exactly, so a start nobody asked for is an IOException. For example, a revision with
        // start 3 and end 9 needs meta sectionStart 3 and sectionEnd 9.
        Integer expectedStart = revision != null && revision.section != null
                ? revision.section.start : null;
        Integer expectedEnd = revision == null ? null : revision.expectedSectionEnd();
        if (!java.util.Objects.equals(expectedEnd, end)
                || (expectedEnd != null && !expectedStart.equals(start))) {
            throw new DraftSectionScopeException(false);
        }
        if (!clarification && !java.util.Objects.equals(expectedStart, start)) {
            throw new IOException("The service did not confirm the requested draft scope.");
        }
    }

    static java.util.List<DocumentTemplates.Entry> listTemplates(
            String endpointUrl, DocumentType type) throws Exception {
        // Unsupported types are refused before any request.
        if (!DocumentTemplates.supports(type)) {
            throw new IllegalArgumentException("Unsupported template document type.");
        }
        String draftUrl = ServiceEndpoint.draftUrl(endpointUrl).toExternalForm();
        String resourceQuery = "?type=" + type.serviceKey
                + (type.documentLanguage == null ? "" : "&documentLanguage=" + type.documentLanguage);
        // The public catalog is fetched with a GET and no token, from /templates beside /draft,
        // with 5-second timeouts.
        HttpURLConnection conn = open(
                baseOf(draftUrl) + "/templates" + resourceQuery, null, "GET");
        try {
            conn.setInstanceFollowRedirects(false);
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            // Any non-200 status, including 3xx, is reported as an unavailable catalog.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Template catalog unavailable.");
            }
            JSONArray items;
            try (InputStream input = conn.getInputStream()) {
                items = new JSONObject(readAll(input, 16384)).getJSONArray("templates");
            }
            // Entries in the public catalog must not be personal templates.
            return parseTemplateEntries(items, type, false);
        } finally { conn.disconnect(); }
    }

    private static java.util.List<DocumentTemplates.Entry> parseTemplateEntries(
            JSONArray items, DocumentType type,
            boolean expectPersonal) throws Exception {
        // Entries keep the order of the reply. A repeated id, or any single invalid entry, rejects
        // the whole catalog.
        java.util.List<DocumentTemplates.Entry> entries = new java.util.ArrayList<>();
        java.util.Set<String> identifiers = new java.util.HashSet<>();
        for (int index = 0; index < items.length(); index++) {
            DocumentTemplates.Entry entry = parseTemplateEntry(
                    items.getJSONObject(index), type, expectPersonal);
            if (!identifiers.add(entry.id)) {
                throw new IOException("Invalid template catalog.");
            }
            entries.add(entry);
        }
        return entries;
    }

    private static DocumentTemplates.Entry parseTemplateEntry(
            JSONObject item, DocumentType type, boolean expectedPersonal)
            throws Exception {
        // get throws JSONException when id, name, type or version is missing. The id must be 1 to
        // 80 lowercase letters, digits or hyphens; it must fit the type's language and be personal
        // exactly as expected. The name must be non-blank, the type must match the service key,
        // and the version must be the integer 1.
        Object identifier = item.get("id");
        Object name = item.get("name");
        if (!(identifier instanceof String)
                || !((String) identifier).matches("[a-z0-9-]{1,80}")
                || !DocumentType.templateMatchesLanguage(
                        (String) identifier, type.documentLanguage)
                || expectedPersonal != DocumentType
                        .isJapanesePersonalTemplate((String) identifier)
                || !(name instanceof String)
                || ((String) name).trim().isEmpty()
                || !type.serviceKey.equals(item.get("type"))
                || !Integer.valueOf(1).equals(item.get("version"))) {
            throw new IOException("Invalid template catalog.");
        }
        return new DocumentTemplates.Entry((String) identifier, (String) name);
    }

    static java.util.List<DocumentTemplates.Entry> listJapanesePersonalTemplates(
            String endpointUrl, String sessionToken) throws Exception {
        // An empty path with a null body means a GET to /personal-templates. A null reply, from
        // 401, 403 or 404, becomes an empty list.
        JSONObject response = personalTemplateRequest(
                endpointUrl, sessionToken, "", null);
        if (response == null) return new java.util.ArrayList<>();
        return parseTemplateEntries(response.getJSONArray("templates"),
                DocumentType.JAPANESE_OUTPATIENT, true);
    }

    static JSONObject extractJapanesePersonalTemplate(
            String endpointUrl, String sessionToken, String templateName,
            String source) throws Exception {
        // Posts the name and source to /extract and returns the templateDraft object, throwing
        // JSONException if it is missing. Because a body is sent, failure statuses throw and never
        // return null.
        return personalTemplateRequest(endpointUrl, sessionToken, "/extract",
                new JSONObject().put("name", templateName).put("source", source))
                .getJSONObject("templateDraft");
    }

    static String saveJapanesePersonalTemplate(
            String endpointUrl, String sessionToken, JSONObject templateDraft)
            throws Exception {
        // The whole reply is validated as a single personal template entry, and its id is
        // returned.
        return parseTemplateEntry(personalTemplateRequest(endpointUrl, sessionToken,
                "", new JSONObject().put("templateDraft", templateDraft)),
                DocumentType.JAPANESE_OUTPATIENT, true).id;
    }

    private static JSONObject personalTemplateRequest(
            String endpointUrl, String sessionToken, String path, JSONObject body)
            throws Exception {
        // Without a session the call fails before any connection opens.
        if (sessionToken == null || sessionToken.isEmpty()) {
            throw new IOException("Sign in required.");
        }
        HttpURLConnection connection = open(baseOf(
                ServiceEndpoint.draftUrl(endpointUrl).toExternalForm())
                + "/personal-templates" + path, sessionToken,
                body == null ? "GET" : "POST");
        try {
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            } else {
                // Only the GET listing gets a 5-second read timeout; POSTs keep the longer timeout
                // set by open.
                connection.setReadTimeout(5_000);
            }
            int status = connection.getResponseCode();
            // Only a GET maps 401, 403 and 404 to null; the same statuses on a POST throw.
            if (body == null
                    && (status == 401 || status == 403 || status == 404)) {
                return null;
            }
            if (status != 200) {
                throw new IOException(
                        "Personal template request failed (" + status + ").");
            }
            try (InputStream input = connection.getInputStream()) {
                // Replies are capped at 131072 bytes (128 KiB).
                return new JSONObject(readAll(input, 131072));
            }
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url,
            String token) throws IOException {
        // Defaults the method to POST.
        return open(url, token, "POST");
    }

    private static HttpURLConnection open(String url,
                                          String token,
                                          String method) throws IOException {
        // The connection is set up here but not yet connected; it connects when a caller writes
        // the body or asks for the status.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false); // a credential must not be forwarded to another origin
        conn.setRequestMethod(method);
        // A 10-second connect timeout and a 120-second read timeout are the defaults; account and
        // template calls shorten the read timeout afterwards.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(120000);
        // Only POST turns on output and sets the JSON content type, so GET callers must not write
        // a body.
        if ("POST".equals(method)) {
            conn.setDoOutput(true);
            conn.setRequestProperty(
                    "Content-Type",
                    "application/json; charset=utf-8"
            );
        }
        // A null or empty token means no Authorization header is sent.
        if (token != null && !token.isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        return conn;
    }

    private static String readAll(InputStream is) throws IOException {
        // With Integer.MAX_VALUE as the limit, readBuffer also skips its interrupt check.
        return readAll(is, Integer.MAX_VALUE);
    }

    private static String readAll(InputStream is, int maxBytes)
            throws IOException {
        // Decoding as UTF-8 here replaces malformed input instead of throwing, unlike the strict
        // decoder in draft.
        return readBuffer(is, maxBytes).toString("UTF-8");
    }

    private static ByteArrayOutputStream readBuffer(InputStream is,
                                                    int maxBytes)
            throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // A null stream gives an empty buffer, so a missing error stream reads as empty text.
        if (is == null) {
            return buffer;
        }
        byte[] chunk = new byte[8192];
        int read;
        while ((read = is.read(chunk)) >= 0) {
            // For bounded reads, the interrupt flag is checked after each chunk and cancellation
            // becomes InterruptedIOException; isInterrupted leaves the flag set.
            if (maxBytes != Integer.MAX_VALUE && Thread.currentThread().isInterrupted()) {
                throw new java.io.InterruptedIOException("Service request cancelled.");
            }
            // The limit is checked before each write. With maxBytes 8192 and 8000 bytes already
            // buffered, a read of 300 throws because 300 is greater than the 192 bytes left.
            if (read > maxBytes - buffer.size()) {
                throw new IOException("Service response exceeds the size limit.");
            }
            buffer.write(chunk, 0, read);
        }
        return buffer;
    }

    /** Thrown when the service rejects the session with HTTP 401. */
    public static class UnauthorizedException extends IOException {
        UnauthorizedException(String message) { super(message); }
    }

    /**
     * Carries a Kind that callers can branch on; the exception message is the kind's name.
     */
    static final class DraftFailure extends IOException {
        enum Kind {
            GENERATION,
            VALIDATION,
            CHECK_UNAVAILABLE,
            SERVICE_PAUSED,
            BUSY,
            RESPONSE_UNREADABLE
        }

        final Kind kind;

        DraftFailure(Kind kind) {
            super(kind.name());
            this.kind = kind;
        }
    }

    /** Thrown when the service requires a membership for drafting. */
    public static final class DraftAccessRequiredException extends IOException {
        final boolean beforeWriting;
        DraftAccessRequiredException(boolean beforeWriting) {
            super("Membership required for AI access"); this.beforeWriting = beforeWriting;
        }
    }

    static final class DraftSectionScopeException extends IOException {
        /**
         * True when the service itself answered 409 section_scope_mismatch, and false when
         * validateSectionReply found a mismatched echo.
         */
        final boolean beforeWriting;
        DraftSectionScopeException(boolean beforeWriting) {
            super("The service did not confirm the requested draft scope.");
            this.beforeWriting = beforeWriting;
        }
    }

    public static final class DraftQuotaException extends IOException {
        DraftQuotaException() { super("AI usage limit reached"); }
    }

    static final class DraftTrafficLimitedException extends IOException {
        DraftTrafficLimitedException() {
            super("Draft request rejected by the traffic limit");
        }
    }

    static final class DraftRetryException extends IOException {
        /**
         * pending is true only for draft_request_pending. It is false for recovery outcomes such
         * as 404, 405, 3xx, conflicts or an unavailable reply. The exception carries no message.
         */
        final boolean pending;

        DraftRetryException(boolean pending) { this.pending = pending; }
    }

    public static final class AccountException extends IOException {
        /**
         * status is the HTTP status. code is the service's code, or ACCOUNT_REQUEST_FAILED when
         * none could be read.
         */
        public final int status;
        public final String code;

        AccountException(int status, String code) {
            super("Account request failed (" + status + ")");
            this.status = status;
            this.code = code;
        }
    }

    public static final class Account {
        public final String id;
        public final String token;
        public final String memberStatus;
        public final String memberEnd;

        private Account(JSONObject user, String token) throws Exception {
            // Used for login and me: the id is read from the user object, and an empty id is
            // rejected once construction finishes.
            this(user.getString("id"), token, user);
            if (id.isEmpty()) throw new IOException("Invalid account response");
        }

        private Account(String id, String token, JSONObject user) throws Exception {
            this.id = id;
            this.token = token;
            // memberStatus and memberEnd must be present as strings in the given object, or
            // JSONException is thrown.
            this.memberStatus = user.getString("memberStatus");
            this.memberEnd = user.getString("memberEnd");
        }
    }

    public static class Result {
        /** The draft text; empty for a clarification. */
        public final String text;
        /** Notices returned with the draft. */
        public final JSONArray notices;
        /**
         * Service-reported latency in milliseconds; 0 when absent and for a clarification.
         */
        public final int latencyMs;
        /** Marked spans of the draft; null for a clarification. */
        public final DraftReview review;
        /** Whether the service reported a degraded draft. */
        public final boolean degraded;
        /** Clarification questions; empty for a draft. */
        public final java.util.List<String> questions;
        /** Notes reported by the model; never null. */
        public final JSONArray modelNotes;
        /** Writing-skill name reported by the service; empty when none. */
        public final String writingSkill;

        /**
         * Draft form: questions is always empty, and null model notes become an empty array.
         */
        Result(String text, JSONArray notices, int latencyMs, DraftReview review, boolean degraded, JSONArray modelNotes, String writingSkill) {
            this.text = text;
            this.notices = notices;
            this.latencyMs = latencyMs;
            this.review = review;
            this.degraded = degraded;
            this.questions = java.util.Collections.emptyList();
            this.modelNotes = modelNotes == null ? new JSONArray() : modelNotes;
            this.writingSkill = writingSkill;
        }

        /**
         * Clarification form: text is empty, review is null, and every other field takes an empty
         * default.
         */
        Result(java.util.List<String> questions) {
            this.text = "";
            this.notices = new JSONArray();
            this.latencyMs = 0;
            this.review = null;
            this.degraded = false;
            this.questions = questions;
            this.modelNotes = new JSONArray();
            this.writingSkill = "";
        }

        /** The notices as bullet lines. */
        public String noticeLine() {
            // Each notice becomes "• " plus its text, joined by newlines with no trailing newline.
            // optString turns non-string entries into text, and an empty array yields an empty
            // string.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < notices.length(); i++) {
                if (sb.length() > 0) sb.append('\n');
                sb.append("• ").append(notices.optString(i));
            }
            return sb.toString();
        }
    }
}
