/*
 * Builds a test string of an exact UTF-16 length from a fixed Japanese sample, newlines, X padding
 * and an end marker, or returns null when the requested length cannot hold them.
 */
package com.fenbetor.enwriter;

/** Builds length probes from constant sample text. */
final class JapaneseLengthProbe {
    static final String END_MARKER = "JP1-END";
    static final String SHORT_SAMPLE = "入力確認 0.5 mg。\n𠮷・髙 126/78";

    private JapaneseLengthProbe() {}

    /**
     * The result's length equals units, since the last check ensures that base, newlines and
     * END_MARKER fit and padding fills the rest. The sample's supplementary character counts as
     * two units.
     */
    static String create(int units, int newlineCount) {
        String base = SHORT_SAMPLE.replace('\n', ' ') + " ";
        if (units + newlineCount <= SHORT_SAMPLE.length() + 1
                || units > WirePayload.MAX_TEXT_BYTES) return null;
        // Falls back to an ASCII prefix when the sample does not fit.
        if (units - newlineCount < base.length() + END_MARKER.length() ||
                WirePayload.encodeJapanese(base).length + units - base.length()
                        > WirePayload.MAX_TEXT_BYTES) base = "JP1 TEST ";
        if (units - newlineCount < base.length() + END_MARKER.length()) return null;
        StringBuilder output = new StringBuilder(units).append(base);
        for (int i = 0; i < newlineCount; i++) output.append('\n');
        while (output.length() < units - END_MARKER.length()) output.append('X');
        return output.append(END_MARKER).toString();
    }
}
