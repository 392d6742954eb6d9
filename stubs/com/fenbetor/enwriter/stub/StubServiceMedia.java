/*
 * Stand-in for the drafting service: its OCR and speech routes. Images go to Debian's tesseract
 * (eng, or jpn for Japanese documents) and its word confidences decide "ready" or "partial" with
 * uncertain items; the vision-source mode has no served package and answers 503
 * VISION_UNAVAILABLE. Recorded WAV audio is resampled to 16 kHz mono and handed to Debian's
 * pocketsphinx (English only; Japanese answers 503 ASR_UNAVAILABLE). The realtime websocket
 * gathers PCM frames and on {"type":"finish"} runs the same recogniser.
 */
package com.fenbetor.enwriter.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StubServiceMedia {
    static final int RATE = 16000;
    /** Words below this tesseract confidence are reported as uncertain. */
    private static final double CONFIDENT = 60;
    private static final Pattern JAPANESE_DOSE = Pattern.compile(
            "[0-9０-９]+(?:[.．][0-9０-９]+)?\\s*(?:mg|ｍｇ|μg|µg|g|mL|錠|包|ミリグラム|マイクログラム|グラム)");

    private StubServiceMedia() {
    }

    // ---- OCR ----

    static JSONObject recognizeImage(JSONObject request) throws Exception {
        if ("vision-source".equals(request.optString("documentMode"))) {
            throw StubService.Refusal.code(503, "VISION_UNAVAILABLE");
        }
        boolean japanese = "ja".equals(request.optString("documentLanguage"));
        byte[] image = dataUrl(request.optString("imageBase64"));
        Path file = Files.createTempFile("stub-ocr-", ".img");
        String tsv;
        try {
            Files.write(file, image);
            tsv = run(List.of("tesseract", file.toString(), "stdout", "-l", japanese ? "jpn" : "eng", "tsv"));
        } finally {
            Files.deleteIfExists(file);
        }
        if (tsv == null) throw StubService.Refusal.code(422, "IMAGE_UNREADABLE");
        // Columns: level page block paragraph line word left top width height conf text; level 5
        // rows are words, gathered into their lines.
        java.util.Map<String, StringBuilder> lines = new java.util.LinkedHashMap<>();
        // Lines holding a low-confidence word; true when such a word has a digit (a dose or value).
        java.util.Map<String, Boolean> doubtful = new java.util.LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] cells = row.split("\t", -1);
            if (cells.length < 12 || !"5".equals(cells[0]) || cells[11].isBlank()) continue;
            String key = cells[2] + "/" + cells[3] + "/" + cells[4];
            StringBuilder line = lines.computeIfAbsent(key, unused -> new StringBuilder());
            if (line.length() > 0 && !japanese) line.append(' ');
            line.append(cells[11].trim());
            if (Double.parseDouble(cells[10]) < CONFIDENT) {
                doubtful.merge(key, cells[11].matches(".*[0-9０-９].*"), Boolean::logicalOr);
            }
        }
        JSONArray uncertain = new JSONArray();
        for (java.util.Map.Entry<String, Boolean> line : doubtful.entrySet()) {
            String fragment = lines.get(line.getKey()).toString();
            boolean dose = japanese && (line.getValue() || JAPANESE_DOSE.matcher(fragment).find());
            uncertain.put(new JSONObject().put("rawFragment", fragment)
                    .put("reasonCode", dose ? "OCR_DOSE_REVIEW" : "OCR_LOW_CONFIDENCE"));
        }
        return new JSONObject().put("status", "ok").put("text", String.join("\n", lines.values()))
                .put("qualityState", uncertain.length() == 0 ? "ready" : "partial")
                .put("uncertainItems", uncertain)
                .put("requestId", request.optString("requestId")).put("pageIndex", request.optInt("pageIndex"));
    }

    // ---- speech ----

    static JSONObject transcribe(JSONObject request) throws Exception {
        if ("ja".equals(request.optString("documentLanguage"))) {
            throw StubService.Refusal.code(503, "ASR_UNAVAILABLE");
        }
        byte[] pcm = pcm16k(dataUrl(request.optString("audioBase64")));
        return new JSONObject().put("status", "ok").put("text", recognize(pcm));
    }

    /** Runs pocketsphinx on 16 kHz mono PCM16 and returns its text, one utterance per line. */
    static String recognize(byte[] pcm) throws Exception {
        Path file = Files.createTempFile("stub-asr-", ".wav");
        try {
            Files.write(file, wav(pcm));
            String text = run(List.of("pocketsphinx_continuous", "-infile", file.toString(),
                    "-logfn", "/dev/null"));
            if (text == null) throw StubService.Refusal.code(502, "ASR_FAILED");
            return text.trim().replaceAll("\\s*\\n\\s*", " ");
        } finally {
            Files.deleteIfExists(file);
        }
    }

    /** Reads a PCM16 WAV of any rate and channel count and returns 16 kHz mono samples. */
    static byte[] pcm16k(byte[] wav) throws StubService.Refusal {
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 12 || in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) {
            throw StubService.Refusal.code(422, "AUDIO_UNREADABLE");
        }
        int channels = 0, rate = 0, bits = 0, offset = 12;
        while (offset + 8 <= wav.length) {
            int id = in.getInt(offset), size = in.getInt(offset + 4);
            if (id == 0x20746d66) {
                channels = in.getShort(offset + 10);
                rate = in.getInt(offset + 12);
                bits = in.getShort(offset + 22);
            } else if (id == 0x61746164 && channels > 0 && bits == 16) {
                int frames = Math.min(size, wav.length - offset - 8) / (2 * channels);
                short[] mono = new short[frames];
                for (int f = 0; f < frames; f++) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++) sum += in.getShort(offset + 8 + 2 * (f * channels + c));
                    mono[f] = (short) (sum / channels);
                }
                int count = (int) ((long) frames * RATE / rate);
                ByteBuffer out = ByteBuffer.allocate(2 * count).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < count; i++) {
                    double at = (double) i * rate / RATE;
                    int j = (int) at;
                    int next = Math.min(j + 1, frames - 1);
                    out.putShort((short) (mono[j] + (mono[next] - mono[j]) * (at - j)));
                }
                return out.array();
            }
            offset += 8 + size + (size & 1);
        }
        throw StubService.Refusal.code(422, "AUDIO_UNREADABLE");
    }

    static byte[] wav(byte[] pcm) {
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.putInt(0x46464952).putInt(36 + pcm.length).putInt(0x45564157);
        wav.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1);
        wav.putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        wav.putInt(0x61746164).putInt(pcm.length).put(pcm);
        return wav.array();
    }

    // ---- helpers ----

    private static byte[] dataUrl(String value) throws StubService.Refusal {
        int comma = value.indexOf(";base64,");
        try {
            return Base64.getDecoder().decode(comma < 0 ? value : value.substring(comma + 8));
        } catch (IllegalArgumentException invalid) {
            throw StubService.Refusal.code(400, "INVALID_MEDIA");
        }
    }

    /** Runs a tool and returns its standard output, or null when it fails. */
    private static String run(List<String> command) throws IOException, InterruptedException {
        Path errors = Files.createTempFile("stub-tool-", ".log");
        try {
            Process process = new ProcessBuilder(command).redirectError(errors.toFile()).start();
            byte[] output = process.getInputStream().readAllBytes();
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return null;
            }
            return process.exitValue() == 0 ? new String(output, StandardCharsets.UTF_8) : null;
        } finally {
            Files.deleteIfExists(errors);
        }
    }

    // ---- realtime websocket ----

    /**
     * Answers /api/asr/realtime?format=pcm: "ready" on open, binary PCM16 frames gathered, and on
     * {"type":"finish"} an "update" and then a "completed" event carrying the recogniser's text.
     */
    static final class Realtime extends WebSocketServer {
        private final Function<String, StubService.Session> sessions;
        private final ServerSocketChannel channel;

        private Realtime(ServerSocketChannel channel, Function<String, StubService.Session> sessions) {
            super(channel);
            this.channel = channel;
            this.sessions = sessions;
            setDaemon(true);
        }

        /** A websocket server on its own loopback port; the front relays upgrades to it. */
        static Realtime open(Function<String, StubService.Session> sessions) throws IOException {
            ServerSocketChannel channel = ServerSocketChannel.open();
            channel.bind(new InetSocketAddress("127.0.0.1", 0));
            return new Realtime(channel, sessions);
        }

        int port() {
            return channel.socket().getLocalPort();
        }

        void close() {
            try {
                stop(1000);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            String resource = handshake.getResourceDescriptor();
            String authorization = handshake.getFieldValue("Authorization");
            String token = authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
            if (!resource.matches(".*/api/asr/realtime\\?(?:.*&)?format=pcm(?:&.*)?") || sessions.apply(token) == null) {
                socket.close(1008, "unauthorized or unknown stream");
                return;
            }
            socket.setAttachment(new ByteArrayOutputStream());
            socket.send("{\"type\":\"ready\"}");
        }

        @Override
        public void onMessage(WebSocket socket, ByteBuffer frame) {
            ByteArrayOutputStream audio = socket.getAttachment();
            if (audio == null) return;
            byte[] bytes = new byte[frame.remaining()];
            frame.get(bytes);
            synchronized (audio) { audio.write(bytes, 0, bytes.length); }
        }

        @Override
        public void onMessage(WebSocket socket, String message) {
            ByteArrayOutputStream audio = socket.getAttachment();
            try {
                if (audio == null || !"finish".equals(new JSONObject(message).optString("type"))) return;
            } catch (JSONException malformed) {
                return;
            }
            socket.setAttachment(null);
            Thread worker = new Thread(() -> {
                try {
                    byte[] pcm;
                    synchronized (audio) { pcm = audio.toByteArray(); }
                    String text = pcm.length < 2 ? "" : recognize(pcm);
                    socket.send(new JSONObject().put("type", "update").put("text", text).toString());
                    socket.send(new JSONObject().put("type", "completed").put("text", text).toString());
                } catch (Exception failure) {
                    if (socket.isOpen()) socket.send("{\"type\":\"error\",\"code\":\"ASR_FAILED\"}");
                }
            }, "stub-realtime");
            worker.setDaemon(true);
            worker.start();
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            socket.setAttachment(null);
        }

        @Override
        public void onError(WebSocket socket, Exception failure) {
            // A lost connection needs no answer; its audio is dropped with it.
        }

        @Override
        public void onStart() {
        }
    }
}
