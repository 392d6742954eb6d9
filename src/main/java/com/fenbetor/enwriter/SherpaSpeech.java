/*
 * Wraps a native streaming recognizer whose handle is held in stream. The constructor opens it
 * from four model files, accept pushes PCM16 frames and returns text, finish flushes the remaining
 * text once, and close releases the handle. A zero handle means it was never opened or is already
 * released. After finish, both accept and finish throw, but close is still needed to release the
 * handle.
 */
package com.fenbetor.enwriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class SherpaSpeech implements AutoCloseable {
    static {
        System.loadLibrary("enwriter_sherpa_stream");
    }

    private static final int MAX_PCM_BYTES = 32_000;

    private long stream;
    private boolean finished;

    SherpaSpeech(File directory) throws IOException {
        stream = open(
                modelPath(directory, "encoder-epoch-99-avg-1.int8.onnx"),
                modelPath(directory, "decoder-epoch-99-avg-1.onnx"),
                modelPath(directory, "joiner-epoch-99-avg-1.int8.onnx"),
                modelPath(directory, "tokens.txt")
        );
        // open signals failure with 0, which is turned into an IOException so callers need no
        // further check.
        if (stream == 0) {
            throw new IOException("Local speech recognizer unavailable.");
        }
    }

    private static String modelPath(File directory, String name) throws IOException {
        File file = new File(directory, name);
        // Fails in Java before the native open is ever given a missing or unreadable file.
        if (!file.isFile() || !file.canRead()) {
            throw new IOException("Local speech model unavailable.");
        }
        return file.getAbsolutePath();
    }

    synchronized String accept(byte[] pcm, int length) {
        requireActive();
        // Rejects frames over 32,000 bytes or of odd length, which would split a 16-bit sample.
        // length may be below pcm.length to send only part of a buffer.
        if (pcm == null || length <= 0 || length > pcm.length
                || length > MAX_PCM_BYTES || length % 2 != 0) {
            throw new IllegalArgumentException("Expected a bounded mono PCM16 frame.");
        }
        return new String(push(stream, pcm, length), StandardCharsets.UTF_8).trim();
    }

    synchronized String finish() {
        requireActive();
        finished = true;
        return new String(flush(stream), StandardCharsets.UTF_8).trim();
    }

    private void requireActive() {
        if (stream == 0 || finished) {
            throw new IllegalStateException("Local speech stream is closed or finished.");
        }
    }

    @Override
    public synchronized void close() {
        // Zeroing the handle after release makes a second close a no-op and makes requireActive
        // treat the stream as gone.
        if (stream != 0) {
            release(stream);
            stream = 0;
        }
    }

    private static native long open(String encoder, String decoder, String joiner, String tokens);
    private static native byte[] push(long stream, byte[] pcm16le, int length);
    private static native byte[] flush(long stream);
    private static native void release(long stream);
    static native String runtimeIdentity();
}
