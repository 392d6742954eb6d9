/*
 * Remembers at most one in-flight draft operation in SharedPreferences, tagged with a fingerprint
 * of the workspace it was started from. find() returns it only when the caller's current
 * fingerprint matches, so a pending attempt is ignored once the workspace changes. The fingerprint
 * is an HMAC over the visit date and state, keyed by the scope.
 */
package com.fenbetor.enwriter;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class PendingDraftRequest {
    private static final String OPERATION = "operation";
    private static final String MATCH = "match";
    private static final String STARTED = "started";

    private final SharedPreferences prefs;

    PendingDraftRequest(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    VisitWorkspaceSnapshot.DraftAttempt find(String workspaceFingerprint) {
        String operation = prefs.getString(OPERATION, null);
        if (operation == null || !workspaceFingerprint.equals(prefs.getString(MATCH, null))) {
            return null;
        }
        return new VisitWorkspaceSnapshot.DraftAttempt(
                operation, workspaceFingerprint, prefs.getLong(STARTED, 0L));
    }

    /**
     * Writes all three keys in one synchronous commit and returns whether it was persisted.
     */
    boolean save(VisitWorkspaceSnapshot.DraftAttempt attempt) {
        return prefs.edit()
                .putString(OPERATION, attempt.operation)
                .putString(MATCH, attempt.fingerprint)
                .putLong(STARTED, attempt.started)
                .commit();
    }

    void clear() {
        // Removes every key in these preferences, not only the three used here.
        prefs.edit().clear().commit();
    }

    /**
     * Clears only if the stored operation equals the given one, leaving a newer attempt in place.
     */
    void clearIfOperation(String operation) {
        if (operation != null && operation.equals(prefs.getString(OPERATION, null))) {
            clear();
        }
    }

    static String fingerprint(String scope, String visitDate, String stateJson) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(scope.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update(visitDate.getBytes(StandardCharsets.UTF_8));
            // The zero byte separates the date from the JSON, so moving characters between the two
            // inputs changes the MAC.
            mac.update((byte) 0);
            return Base64.getEncoder().encodeToString(
                    mac.doFinal(stateJson.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException cause) {
            throw new IllegalStateException("HmacSHA256 is unavailable", cause);
        }
    }
}
