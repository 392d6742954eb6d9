/*
 * Transcribes a recorded WAV buffer on the device. transcribe first confirms access with the
 * service, then copies the recognizer files from app assets into no-backup storage, then streams
 * the audio to SherpaSpeech in fixed-size chunks and returns the final text. Access is confirmed
 * again every fifteen seconds while feeding and once more after recognition, and request.check
 * runs between every chunk and every copy buffer. A staged file is reused only when both its size
 * and its SHA-256 match MODELS; otherwise it is recopied through a temporary file and moved into
 * place.
 */
package com.fenbetor.enwriter;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

final class RecordedSpeech {
    private static final String ASSETS = "sherpa";
    /**
     * Even and below SherpaSpeech's 32,000-byte frame limit. The payload length is also checked to
     * be even, so the shorter last chunk stays even too.
     */
    private static final int CHUNK_BYTES = 3200;
    private static final long RECHECK_NS = TimeUnit.SECONDS.toNanos(15);
    /**
     * Gives the expected byte length and lowercase hex SHA-256 of each file copied from the assets
     * folder. The names must match the ones SherpaSpeech opens.
     */
    private static final Model[] MODELS = {
            new Model("encoder-epoch-99-avg-1.int8.onnx", 181_895_032L, "8fa764187a261844f859d7143ebaa563af5d10adfece4c18a8f414c88cba2a9b"),
            new Model("decoder-epoch-99-avg-1.onnx", 13_876_452L, "2e3b5ec371f8899ee6acd829fd753ba45772df57a91bdf37cde3136354e7db7d"),
            new Model("joiner-epoch-99-avg-1.int8.onnx", 3_228_404L, "1ed689c5ed19dbaa725d9d191bb4822b5f4855a39e1ffd28cbc1f340d25b2ee0"),
            new Model("tokens.txt", 56_317L, "a8e0e4ec53810e433789b54a5c0134a7eaa2ffca595a6334d54c00da858841d3")
    };

    /**
     * Build.SUPPORTED_ABIS lists every ABI the device runs, not only the preferred one.
     */
    static boolean available(Context context) throws IOException {
        return Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a") && context.getAssets().list(ASSETS).length != 0;
    }

    static String transcribe(
            Context context, String accountBase, String sessionBase, byte[] wav, MediaUpload.Request request
    ) throws Exception {
        requireAccess(accountBase, sessionBase, request);
        // The first 44 bytes are skipped, and the rest must split into whole 16-bit samples. A
        // buffer of exactly 44 bytes has no audio and fails here.
        if (wav.length <= VisitAudioSegments.WAV_HEADER_BYTES
                || (wav.length - VisitAudioSegments.WAV_HEADER_BYTES) % 2 != 0) {
            throw new IOException("Invalid WAV recording.");
        }
        long lastCheck = System.nanoTime();
        File model = stageModel(context, request);
        String transcript;
        try (SherpaSpeech speech = new SherpaSpeech(model)) {
            // Example: 7,044 bytes give frames 44..3244, 3244..6444 and 6444..7044. The last frame
            // is only 600 bytes because the copy is capped at wav.length.
            for (int offset = VisitAudioSegments.WAV_HEADER_BYTES; offset < wav.length; ) {
                request.check();
                if (System.nanoTime() - lastCheck >= RECHECK_NS) {
                    requireAccess(accountBase, sessionBase, request);
                    lastCheck = System.nanoTime();
                }
                int next = offset + CHUNK_BYTES;
                byte[] frame = Arrays.copyOfRange(wav, offset, Math.min(wav.length, next));
                speech.accept(frame, frame.length);
                offset = next;
            }
            // Only finish's result becomes the transcript; the text that accept returns per chunk
            // is not kept. The try block releases the native stream even if a check throws
            // mid-loop.
            transcript = speech.finish();
        }
        // Checked again after decoding, so access withdrawn during a long recognition still blocks
        // the result.
        requireAccess(accountBase, sessionBase, request);
        if (transcript.length() > 20_000) {
            throw new IOException("Local transcript exceeded the review limit.");
        }
        return transcript;
    }

    /**
     * request.check runs on both sides of the service query, so it is re-read after a possibly
     * slow network round trip. A refusal surfaces as a 403 AccountException.
     */
    private static void requireAccess(String accountBase, String sessionBase, MediaUpload.Request request) throws Exception {
        request.check();
        if (!ServiceClient.localSpeechAllowed(accountBase, sessionBase)) {
            throw new ServiceClient.AccountException(403, "LOCAL_ASR_ACCESS_REQUIRED");
        }
        request.check();
    }

    /**
     * Synchronized, so two transcriptions never write or replace the same staged files at once.
     */
    private static synchronized File stageModel(Context context, MediaUpload.Request request) throws Exception {
        Path directory = new File(context.getNoBackupFilesDir(), "sherpa-zipformer-2023-02-20").toPath();
        Files.createDirectories(directory);
        for (Model item : MODELS) {
            request.check();
            Path destination = directory.resolve(item.name());
            // A present file of the right size is still fully hashed before reuse. Any mismatch
            // falls through to a recopy.
            if (Files.isRegularFile(destination) && Files.size(destination) == item.length()) {
                try (InputStream input = Files.newInputStream(destination)) {
                    if (copyAndVerify(input, null, item, request)) {
                        continue;
                    }
                }
            }
            // The copy goes into a uniquely named .part file in the same directory, so the
            // destination only ever changes through the move below.
            Path temporary = Files.createTempFile(directory, "model-", ".part");
            try (InputStream input = context.getAssets().open(ASSETS + "/" + item.name());
                 OutputStream output = Files.newOutputStream(temporary)) {
                if (!copyAndVerify(input, output, item, request)) {
                    throw new IOException("Local model hash mismatch.");
                }
            } catch (Throwable failure) {
                Files.deleteIfExists(temporary);
                throw failure;
            }
            try {
                // After a successful move the temporary path no longer exists, so the finally
                // delete matters only when the move throws.
                Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temporary);
            }
        }
        return directory.toFile();
    }

    /**
     * Hashes the stream and, when output is non-null, copies it at the same time. Returns false as
     * soon as more bytes arrive than expected, so an oversized source is never read in full.
     */
    private static boolean copyAndVerify(
            InputStream input, OutputStream output, Model model, MediaUpload.Request request
    ) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long length = 0;
        byte[] buffer = new byte[64 * 1024];
        for (int count; (count = input.read(buffer)) != -1; ) {
            request.check();
            length += count;
            if (length > model.length()) {
                return false;
            }
            digest.update(buffer, 0, count);
            if (output != null) {
                output.write(buffer, 0, count);
            }
        }
        StringBuilder hash = new StringBuilder(64);
        // value & 0xff maps the signed byte to 0..255, so each byte yields exactly two hex digits,
        // 64 characters in all.
        for (byte value : digest.digest()) {
            hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return length == model.length() && model.sha256().contentEquals(hash);
    }

    private RecordedSpeech() {
    }

    private record Model(String name, long length, String sha256) {
    }
}
