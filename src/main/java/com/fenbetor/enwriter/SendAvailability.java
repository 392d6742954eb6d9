/*
 * Sending needs a ready session that is neither sending nor being checked, plus a non-null draft
 * that allows it.
 */
package com.fenbetor.enwriter;

public final class SendAvailability {
    private SendAvailability() {
    }

    public static boolean canSend(boolean sessionReady, boolean sending, boolean sessionChecking, DraftReview draft) {
        return sessionReady && !sending && !sessionChecking && draft != null && draft.canSend();
    }
}
