/*
 * Streams 16-bit PCM audio to a speech-recognition WebSocket whose address is derived from the
 * draft service address, and passes each text message and the close to a Listener. Audio sent
 * before the handshake finishes is buffered and flushed in frames once the socket opens. A finish
 * request made while buffering goes out right after that flush. Callers construct, connect, send
 * audio, then finish or cancel. The stopped and finishRequested flags, guarded by the instance
 * lock, turn later sends into no-ops.
 */
package com.fenbetor.enwriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.SSLParameters;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

final class RealtimeSpeech {
    interface Listener {
        void onEvent(String data);

        void onClosed();
    }

    /**
     * Largest binary frame in bytes; longer chunks are split by sendFrames.
     */
    private static final int MAX_PCM_FRAME = 32000;
    /**
     * Cap on pre-open buffering; exceeding it cancels the stream instead of dropping audio.
     */
    private static final int MAX_CONNECT_BUFFER = 512 * 1024;
    private final WebSocketClient socket;
    // Audio collected before the socket opens; null once it has been flushed.
    private ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private boolean stopped;
    private boolean finishRequested;

    RealtimeSpeech(String service, String token, Listener listener) throws IOException {
        if (token.isEmpty()) throw new IOException("Sign in required.");
        // The connect timeout is 10000 ms, and the bearer token rides on the handshake headers.
        socket = new WebSocketClient(streamUri(service), new Draft_6455(Collections.emptyList(), 262144),
                Collections.singletonMap("Authorization", "Bearer " + token), 10000) {
            @Override
            protected void onSetSSLParameters(SSLParameters parameters) {
                // Makes the TLS handshake check the certificate against the host name for wss
                // connections.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
            }

            @Override
            public void onOpen(ServerHandshake handshake) {
                RealtimeSpeech.this.flush();
            }

            @Override
            public void onMessage(String message) {
                listener.onEvent(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onClosed();
            }

            @Override
            public void onError(Exception e) {
                listener.onClosed();
            }
        };
        socket.setConnectionLostTimeout(20);
    }

    static URI streamUri(String service) throws IOException {
        URL draft = ServiceEndpoint.draftUrl(service);
        String path = draft.getPath();
        if (!path.equals("/draft") && !path.endsWith("/enwriter/draft")) {
            throw new IOException("Unknown ASR mount.");
        }
        String basePath = path.equals("/draft") ? "" : path.substring(0, path.length() - "/enwriter/draft".length());
        String scheme = draft.getProtocol().equals("https") ? "wss" : "ws";
        try {
            return new URI(scheme, null, draft.getHost(), draft.getPort(), basePath + "/api/asr/realtime", "format=pcm", null);
        } catch (URISyntaxException error) {
            throw new IOException("Invalid ASR address.", error);
        }
    }

    void connect() {
        socket.connect();
    }

    synchronized void send(byte[] data, int count) {
        if (stopped || finishRequested) return;
        try {
            // Expects whole 16-bit PCM samples; anything else stops the stream.
            if (data == null || count <= 0 || count > data.length || count % 2 != 0) {
                cancel();
                return;
            }
            if (pending != null) {
                if (pending.size() + count > MAX_CONNECT_BUFFER) cancel();
                else pending.write(data, 0, count);
            } else if (socket.isOpen()) {
                sendFrames(data, count);
            }
        } catch (RuntimeException error) {
            cancel();
        }
    }

    private void sendFrames(byte[] data, int count) {
        for (int offset = 0; offset < count; offset += MAX_PCM_FRAME) {
            socket.send(Arrays.copyOfRange(data, offset, Math.min(offset + MAX_PCM_FRAME, count)));
        }
    }

    private synchronized void flush() {
        // Cancel was called before the handshake finished, so the just-opened socket is closed.
        if (stopped) {
            socket.close();
            return;
        }
        byte[] buffered = pending.toByteArray();
        // A null buffer tells send and finish that audio now goes straight to the socket.
        pending = null;
        try {
            sendFrames(buffered, buffered.length);
            if (finishRequested) socket.send("{\"type\":\"finish\"}");
        } catch (RuntimeException error) {
            cancel();
        }
    }

    synchronized void finish() {
        if (stopped || finishRequested) return;
        finishRequested = true;
        try {
            // While still buffering, the finish message is left to flush, so it follows all
            // buffered audio.
            if (pending == null && socket.isOpen()) socket.send("{\"type\":\"finish\"}");
        } catch (RuntimeException error) {
            cancel();
        }
    }

    synchronized void cancel() {
        stopped = true;
        pending = null;
        socket.close();
    }
}
