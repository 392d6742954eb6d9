/*
 * Validates a configured draft endpoint and derives two service base addresses from it. Both
 * derivations reject anything draftUrl rejects.
 */
package com.fenbetor.enwriter;

import java.io.IOException;
import java.net.URL;

final class ServiceEndpoint {
    private ServiceEndpoint() {
    }

    static URL draftUrl(String value) throws IOException {
        URL url = new URL(value.trim());
        String host = url.getHost();
        // getHost keeps the IPv6 brackets, so "[::1]" is the form to match. Plain http is accepted
        // only for these two loopback hosts.
        boolean loopback = host.equals("127.0.0.1") || host.equals("[::1]");
        if ((!url.getProtocol().equals("https") && !(url.getProtocol().equals("http") && loopback))
                || host.isEmpty()
                || url.getUserInfo() != null
                || url.getQuery() != null
                || url.getRef() != null
                || !url.getPath().endsWith("/draft")) {
            throw new IOException("Use an HTTPS or local loopback /draft endpoint.");
        }
        return url;
    }

    static String accountBase(String endpoint) throws IOException {
        String draft = draftUrl(endpoint).toExternalForm();
        // Replaces only the trailing "/draft", so a path "/x/draft" gives
        // "/x/api/enwriter/account/" on the same host.
        return draft.substring(0, draft.length() - "/draft".length()) + "/api/enwriter/account/";
    }

    static String deviceSessionBase(String endpoint) throws IOException {
        // The leading slash resolves from the host root, so the draft path is dropped entirely.
        return new URL(draftUrl(endpoint), "/api/devices/session/").toExternalForm();
    }
}
