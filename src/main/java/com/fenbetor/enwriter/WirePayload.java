/*
 * Checks note text and turns it into byte frames for a transfer. An ASCII path and a UTF-8 path
 * each check the characters and the 8000-byte limit. Then begin, data, commit and cancel build
 * frames that share the same 32-bit id. No state is kept between calls, so the caller ties the
 * frames together by passing the same id and the same encoded bytes. supportsEn matches the
 * version by prefix, while supportsJapanese needs an exact match.
 */
package com.fenbetor.enwriter;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.CRC32;

public final class WirePayload {
    public static final String VERSION_PREFIX = "VERSION:V3.3.0-EN2|";
    public static final String JP_VERSION = "VERSION:V3.3.0-JP1|";
    public static final int MAX_TEXT_BYTES = 8000;

    private WirePayload() {}
    /**
     * Accepts only newline and printable ASCII 0x20..0x7E. Every accepted char is one byte, so the
     * char-count limit below equals the byte limit.
     */
    public static byte[] encode(String text) {
        if (text == null || text.isEmpty()) throw new IllegalArgumentException("The note is empty.");
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch != '\n' && (ch < 0x20 || ch > 0x7e)) {
                // The position is one-based. When the char is the high half of a surrogate pair,
                // codePointAt reports the full code point.
                throw new IllegalArgumentException(
                        "EN2 cannot type character U+" +
                        Integer.toHexString(text.codePointAt(i)).toUpperCase(Locale.ROOT) +
                        " at position " + (i + 1) + ". Edit/regenerate the note; no text was sent.");
            }
        }
        if (text.length() > MAX_TEXT_BYTES) {
            throw new IllegalArgumentException("Note exceeds 8000 ASCII bytes.");
        }
        return text.getBytes(StandardCharsets.US_ASCII);
    }

        public static boolean supportsEn(String version) {
        return version != null && version.startsWith(VERSION_PREFIX);
    }

    public static boolean supportsJapanese(String version) {
        return JP_VERSION.equals(version);
    }

        public static byte[] encodeJapanese(String text) {
        if (text == null || text.isEmpty()) throw new IllegalArgumentException("Empty note");
        // Steps by code point, so a supplementary character is checked whole and i advances by 2
        // for it.
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            // Passes newline and everything from 0x20 up, except C1 controls 0x7F..0x9F and lone
            // surrogates. All other C0 controls fail.
            boolean allowed = c == '\n' || (c >= 0x20 && !(c >= 0x7f && c <= 0x9f) && !(c >= 0xd800 && c <= 0xdfff));
            // The low-16-bit test rejects the last two code points of every plane, for example
            // U+1FFFE.
            boolean invisible = c == 0x00ad || c == 0x061c || (c >= 0x200b && c <= 0x200f) ||
                    (c >= 0x2028 && c <= 0x202e) || (c >= 0x2060 && c <= 0x206f) ||
                    c == 0xfeff || (c >= 0xfdd0 && c <= 0xfdef) || (c & 0xffff) >= 0xfffe;
            if (!allowed || invisible) {
                throw new IllegalArgumentException("Unsupported U+" +
                        Integer.toHexString(c).toUpperCase(Locale.ROOT));
            }
            i += Character.charCount(c);
        }
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        // The limit is checked after encoding, so a 3000-character note of 3-byte characters (9000
        // bytes) fails.
        if (utf8.length > MAX_TEXT_BYTES) throw new IllegalArgumentException("Note exceeds 8000 UTF-8 bytes");
        return utf8;
    }
public static String idHex(long id) {
        // Valid ids run from 1 to 0xFFFFFFFF, and 255 gives "000000FF".
        if (id <= 0 || id > 0xffffffffL) throw new IllegalArgumentException("EN2 ID must be nonzero unsigned32.");
        return String.format(Locale.ROOT, "%08X", id);
    }
    public static String crcHex(byte[] utf8) {
        CRC32 crc = new CRC32();
        crc.update(utf8);
        return String.format(Locale.ROOT, "%08X", crc.getValue());
    }
    public static byte[] begin(long id, int byteCount) {
        return begin(id, byteCount, false);
    }

    public static byte[] begin(long id, int byteCount, boolean unicode) {
        if (byteCount < 1 || byteCount > MAX_TEXT_BYTES) throw new IllegalArgumentException("EN2 length outside 1..8000.");
        // For example, id 1 with 300 bytes gives "E2B|000000010012C", which is 17 ASCII bytes.
        return ((unicode ? "E2J|" : "E2B|") + idHex(id) + String.format(Locale.ROOT, "%04X", byteCount))
                .getBytes(StandardCharsets.US_ASCII);
    }
    public static byte[] data(long id, int sequence, byte[] payload, int offset, int length) {
        // Called only to check the id range, and the string it returns is dropped.
        idHex(id);
        // Slices are 1 to 13 bytes, so a frame is at most 20 bytes. An 8000-byte note takes at
        // least 616 frames, well within the 0..0xFFFF sequence range.
        if (sequence < 0 || sequence > 0xffff || length < 1 || length > 13 || offset < 0 || offset + length > payload.length) {
            throw new IllegalArgumentException("Invalid EN2 DATA bounds.");
        }
        // Frame: marker byte, big-endian 32-bit id, big-endian 16-bit sequence, then the payload slice.
        byte[] frame = new byte[length + 7];
        frame[0] = (byte) 0xd2;
        for (int i = 0; i < 4; i++) {
            // Shifts of 24, 16, 8 and 0 write the id big-endian, and each cast keeps only the low
            // 8 bits.
            frame[1 + i] = (byte) (id >>> (24 - 8 * i));
        }
        frame[5] = (byte) (sequence >>> 8);
        frame[6] = (byte) sequence;
        System.arraycopy(payload, offset, frame, 7, length);
        return frame;
    }

    public static byte[] commit(long id, byte[] utf8) {
        // The CRC-32 covers whatever bytes are passed here, and nothing checks them against the
        // count sent in begin.
        return ("E2C|" + idHex(id) + crcHex(utf8)).getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] cancel(long id) {
        return ("E2X|" + idHex(id)).getBytes(StandardCharsets.US_ASCII);
    }
}
