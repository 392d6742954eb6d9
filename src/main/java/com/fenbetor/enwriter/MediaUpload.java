/*
 * Prepares an image or audio attachment and posts it as one JSON body to an OCR or ASR endpoint on
 * the same scheme, host and port as the draft URL. Images are read within a size cap, checked
 * against a known SHA-256, and typed by magic bytes; raw PCM is wrapped as WAV. `send` validates
 * its inputs, builds the body from a JSON prefix, a base64 payload streamed in chunks, and a
 * suffix, with a fixed content length. A `Request` shared with another thread lets that thread
 * stop the upload between steps, and the reply comes back as a status and a size-capped body.
 */
package com.fenbetor.enwriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

/** Bounded same-origin media upload transport. */
final class MediaUpload {
  /**
   * The cap applies to raw payload bytes; the base64 body is about a third larger.
   */
  static final int MAX_BYTES = 10 * 1024 * 1024;

  static final class Response {
    final int status;
    final String body;
    Response(int status, String body) {
      this.status = status;
      this.body = body;
    }
  }

  /** Lets another thread cancel the in-flight upload. */
  static final class Request {
    /**
     * Both fields are read and written only under the object's monitor.
     */
    private HttpURLConnection active;
    private boolean cancelled;

    synchronized void check() throws IOException {
      if (cancelled) throw new IOException("Attachment discarded");
    }

    /**
     * Once cancelled, a `Request` stays cancelled, so binding a new connection to it always fails.
     */
    synchronized void bind(HttpURLConnection connection) throws IOException {
      check();
      active = connection;
    }

    /**
     * Cancelling before `bind` only sets the flag; the next `check` or `bind` then throws.
     */
    synchronized void cancel() {
      cancelled = true;
      if (active != null) active.disconnect();
    }

    /**
     * Clearing the reference means a cancel after the upload does not disconnect a finished
     * connection.
     */
    synchronized void finished() {
      active = null;
    }
  }

  /** Reads the whole stream, failing as soon as it exceeds max bytes. */
  static byte[] readBounded(InputStream input, int max) throws IOException {
    if (input == null) throw new IOException("Missing input");
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int read;
    while ((read = input.read(buffer)) != -1) {
      // `max` is inclusive: a stream of exactly `max` bytes is returned, and the chunk that would
      // pass it is never written. An empty stream yields an empty array.
      if (output.size() + read > max) throw new IOException("Payload too large");
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  /** Detects the image MIME type from the payload's magic bytes. */
  static String imageMime(byte[] data) throws IOException {
    if (data.length >= 8 && (data[0] & 0xff) == 0x89
        && data[1] == 'P' && data[2] == 'N' && data[3] == 'G'
        && data[4] == '\r' && data[5] == '\n' && data[6] == 0x1a && data[7] == '\n') {
      return "image/png";
    }
    if (data.length >= 3 && (data[0] & 0xff) == 0xff
        && (data[1] & 0xff) == 0xd8 && (data[2] & 0xff) == 0xff) {
      return "image/jpeg";
    }
    // Bytes 4 to 7 hold the RIFF size and are skipped; only the container and WEBP tags are
    // compared.
    if (data.length >= 12 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
        && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P') {
      return "image/webp";
    }
    throw new IOException("Unsupported image format");
  }

  static byte[] digest(byte[] data) {
    try {
      // Java platforms must provide SHA-256, so the checked exception is only rethrown as
      // unchecked.
      return MessageDigest.getInstance("SHA-256").digest(data);
    } catch (NoSuchAlgorithmException thrown) {
      throw new IllegalStateException(thrown);
    }
  }

  /** Reads the image and checks that it still matches the expected SHA-256 digest. */
  static byte[] readOriginalImage(InputStream input, byte[] expectedSha) throws IOException {
    byte[] bytes = readBounded(input, MAX_BYTES);
    // `MessageDigest.isEqual` compares the two digests.
    if (!MessageDigest.isEqual(expectedSha, digest(bytes))) {
      throw new IOException("Original attachment changed");
    }
    return bytes;
  }

  /** Wraps 16-bit mono PCM in a WAV header; chunk ids are written little-endian. */
  static byte[] encodeWav(byte[] pcm, int sampleRate) {
    // The standard WAV header is 44 bytes; the RIFF size field is the total length minus 8, that
    // is 36 plus the data.
    ByteBuffer wav = ByteBuffer.allocate(VisitAudioSegments.WAV_HEADER_BYTES + pcm.length)
        .order(ByteOrder.LITTLE_ENDIAN);
    wav.putInt(0x46464952).putInt(36 + pcm.length).putInt(0x45564157);
    wav.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1);
    // The fields are mono 16-bit PCM: byte rate is `sampleRate` times 2 (16000 Hz gives 32000) and
    // block align is 2.
    wav.putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
    wav.putInt(0x61746164).putInt(pcm.length).put(pcm);
    return wav.array();
  }

  static Response send(String draftUrl, String token, byte[] payload, boolean audio)
      throws IOException {
    return send(draftUrl, token, payload, audio, new Request());
  }

  static Response send(String draftUrl, String token, byte[] payload, boolean audio, Request request)
      throws IOException {
    return send(draftUrl, token, payload, audio, false, request);
  }

  static Response send(String draftUrl, String token, byte[] payload, boolean audio, boolean vision,
      Request request) throws IOException {
    return send(draftUrl, token, payload, audio, vision, null, request);
  }

  static Response send(String draftUrl, String token, byte[] payload, boolean audio, boolean vision,
      String professionalDocumentLanguage, Request request) throws IOException {
    // All input checks run before any connection is opened. Since only "ja" passes, the language
    // field written below is always "ja".
    if (token == null || token.isEmpty()) throw new IOException("Sign in required");
    if (professionalDocumentLanguage != null && !"ja".equals(professionalDocumentLanguage)) {
      throw new IOException("Unsupported document language");
    }
    if (audio && vision) throw new IOException("Vision requires an image");
    if (payload.length == 0 || payload.length > MAX_BYTES) {
      throw new IOException("Invalid attachment size");
    }
    URL draft = ServiceEndpoint.draftUrl(draftUrl);
    String path = draft.getPath();
    if (!path.equals("/draft") && !path.endsWith("/enwriter/draft")) {
      throw new IOException("Unknown shared backend mount");
    }
    // For example, a draft path "/svc/enwriter/draft" gives root "/svc" and target
    // "/svc/api/ocr/recognize"; a bare "/draft" gives "/api/asr/transcribe" or
    // "/api/ocr/recognize" at the top.
    String apiRoot = path.equals("/draft")
        ? ""
        : path.substring(0, path.length() - "/enwriter/draft".length());
    URL mediaUrl = new URL(
        draft.getProtocol(),
        draft.getHost(),
        draft.getPort(),
        apiRoot + (audio ? "/api/asr/transcribe" : "/api/ocr/recognize"));
    String requestId = UUID.randomUUID().toString();
    // `imageMime` runs only for images, so an unsupported image fails here before any connection
    // is made.
    String mime = audio ? "audio/wav" : imageMime(payload);
    String audioField = audio ? "\"format\":\"wav\",\"audioBase64\":\"" : "";
    String imageFields = audio ? "" : "\"requestId\":\"" + requestId + "\",\"sourceId\":\""
        + requestId + "\",\"pageIndex\":0,"
        + (vision ? "\"documentMode\":\"vision-source\",\"visionConsent\":true," : "\"documentMode\":\"auto\",")
        + "\"imageBase64\":\"";
    byte[] prefix = ("{\"source\":\"android\",\"professional\":true,"
        + (professionalDocumentLanguage == null ? "" : "\"documentLanguage\":\"ja\",")
        + audioField + imageFields
        + "data:" + mime + ";base64,").getBytes(StandardCharsets.UTF_8);
    byte[] suffix = "\"}".getBytes(StandardCharsets.UTF_8);
    // Padded base64 length: 10 bytes give (12 / 3) * 4 = 16 characters. The fixed streaming length
    // below must equal exactly what is written.
    int encodedLength = ((payload.length + 2) / 3) * 4;
    HttpURLConnection connection = (HttpURLConnection) mediaUrl.openConnection();
    try {
      request.bind(connection);
      // With redirects off, a 3xx reply is returned as the `Response` and not followed.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Authorization", "Bearer " + token);
      connection.setRequestProperty("X-Request-ID", requestId);
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(90_000);
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(prefix.length + encodedLength + suffix.length);
      // Checking again between each step stops the upload as soon as a cancel is seen.
      request.check();
      try (OutputStream output = connection.getOutputStream()) {
        request.check();
        output.write(prefix);
        // A multiple of three keeps base64 padding out of all but the last chunk,
        // so the chunks concatenate into one valid base64 string.
        final int chunkLimit = 24 * 1024;
        for (int offset = 0; offset < payload.length; offset += chunkLimit) {
          // Each full 24 KiB chunk encodes to exactly 4/3 of its size with no padding, so the
          // chunks sum to `encodedLength`.
          request.check();
          int length = Math.min(chunkLimit, payload.length - offset);
          output.write(Base64.getEncoder()
              .encode(Arrays.copyOfRange(payload, offset, offset + length)));
        }
        output.write(suffix);
      }
      int status = connection.getResponseCode();
      // An error status reads the error stream, which may be null; the body is then empty. A body
      // over 512 KiB throws.
      try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
        return new Response(status, input == null ? "" : new String(readBounded(input, 512 * 1024), StandardCharsets.UTF_8));
      }
    } finally {
      // This runs on success, failure or cancel, and then unbinds the connection from `request`.
      connection.disconnect();
      request.finished();
    }
  }
}
