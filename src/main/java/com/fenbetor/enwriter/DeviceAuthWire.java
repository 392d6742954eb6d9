/*
 * Builds and parses AUTH1 frames: challenge validates the session id and 32-hex-digit nonce and
 * returns the ASCII frame, chunk cuts it into 20-byte writes, and response turns a reply frame
 * into a hex string.
 */
package com.fenbetor.enwriter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/** Pure AUTH1 framing helpers. */
final class DeviceAuthWire {
  static final int CHUNK_BYTES = 20;
  static final int CHUNK_DELAY_MS = 20;
  static final int RESPONSE_TIMEOUT_MS = 5_000;

  private DeviceAuthWire() {}

  static byte[] challenge(String sessionId, String nonceHex) {
    if (sessionId == null || !sessionId.matches("[A-Za-z0-9_-]{8,64}")
        || nonceHex == null || !nonceHex.matches("[0-9A-Fa-f]{32}"))
      throw new IllegalArgumentException("Invalid device session challenge");
    return ("AUTH1|session|" + sessionId + "|" + nonceHex.toLowerCase(Locale.ROOT))
        .getBytes(StandardCharsets.US_ASCII);
  }

  static byte[] chunk(byte[] frame, int offset) {
    // The last slice is shorter; e.g. an 8-character session id makes a 55-byte frame, sliced at
    // offsets 0, 20 and 40, the last 15 bytes long.
    return Arrays.copyOfRange(frame, offset, Math.min(offset + CHUNK_BYTES, frame.length));
  }

  static String response(byte[] value) {
    // A reply is 'AR1' plus 16 bytes, rendered as 32 lowercase hex digits; any other shape returns
    // null.
    if (value.length != 19 || value[0] != 'A' || value[1] != 'R' || value[2] != '1') return null;
    StringBuilder out = new StringBuilder(32);
    for (int i = 3; i < value.length; i++) {
      out.append(Character.forDigit((value[i] >>> 4) & 0x0f, 16));
      out.append(Character.forDigit(value[i] & 0x0f, 16));
    }
    return out.toString();
  }
}
