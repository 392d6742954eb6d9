/*
 * Holds up to six WAV recordings that share one PCM byte budget, and pairs each with a transcript
 * in strict recording order. Callers add recordings, then repeatedly take nextRecording,
 * transcribe it and pass the same array back to complete. Once every recording has a transcript,
 * combined joins the transcripts with blank lines. segmentAtSelection maps a selection in that
 * joined text, even after light editing, back to the recording it came from.
 */
package com.fenbetor.enwriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

final class VisitAudioSegments {
  static final int WAV_HEADER_BYTES = 44;
  static final int MAX_PCM_BYTES = 9_600_000;
  private static final int MAX_SEGMENTS = 6;
  private static final String TRANSCRIPT_SEPARATOR = "\n\n";
  private final List<byte[]> recordings = new ArrayList<>();
  private final List<String> transcripts = new ArrayList<>();
  private int usedPcmBytes;

  int size() { return recordings.size(); }
  int completed() { return transcripts.size(); }
  int pcmBytes() { return usedPcmBytes; }
  int remainingPcmBytes() {
    // Once six recordings are held nothing more fits, whatever budget is left; otherwise this is
    // what remains of the 9,600,000-byte budget.
    return size() == MAX_SEGMENTS ? 0 : MAX_PCM_BYTES - usedPcmBytes;
  }

  boolean add(byte[] wav) {
    if (wav == null || wav.length <= WAV_HEADER_BYTES) return false;
    // Only bytes after the 44-byte header count, so a 32,044-byte file uses 32,000 bytes of
    // budget; an odd PCM length is refused.
    int pcm = wav.length - WAV_HEADER_BYTES;
    if (pcm % 2 != 0 || pcm > remainingPcmBytes()) return false;
    recordings.add(wav);
    usedPcmBytes += pcm;
    return true;
  }

  byte[] nextRecording() { return completed() == size() ? null : recordings.get(completed()); }
  byte[] recording(int index) { return recordings.get(index); }
  String transcript(int index) { return transcripts.get(index); }

  void complete(byte[] recording, String text) {
    // The check is by identity, so only the exact array returned by nextRecording is accepted;
    // together with refusing blank text this keeps transcript i paired with recording i.
    if (recording != nextRecording() || recording == null
        || text.trim().isEmpty()) {
      throw new IllegalArgumentException("Transcript does not belong to the pending segment.");
    }
    transcripts.add(text);
  }

  String combined() {
    if (size() == 0 || completed() != size()) {
      throw new IllegalStateException("Transcription is incomplete.");
    }
    return String.join(TRANSCRIPT_SEPARATOR, transcripts);
  }

  // Edited text is mapped only when at most one segment changed and that
  // segment still largely matches its original transcript.
  int segmentAtSelection(String text, int start, int end) {
    int rangeStart = Math.min(start, end);
    int rangeEnd = Math.max(start, end);
    // With one recording the answer is 0 at once, before the range or the text is checked.
    if (size() == 1) return 0;
    if (rangeStart < 0 || rangeEnd > text.length()
        || size() == 0 || completed() != size()) return -1;
    List<String> parts = this.transcripts;
    if (!combined().equals(text)) {
      // A limit of -1 keeps trailing empty parts, so a separator left at the end yields a blank
      // part and the text is rejected.
      parts = Arrays.asList(text.split(TRANSCRIPT_SEPARATOR, -1));
      if (parts.size() != size() || parts.stream()
          .anyMatch(part -> part.trim().isEmpty())
          || new HashSet<>(parts).size() != size()
          || new HashSet<>(transcripts).size() != size()
          || transcripts.stream().anyMatch(part -> part.contains(TRANSCRIPT_SEPARATOR))) {
        return -1;
      }
      int changed = 0;
      for (int i = 0; i < size(); i++) {
        String current = parts.get(i);
        String original = transcripts.get(i);
        // At most one part may differ from its original; it must keep most of that original as a
        // shared prefix and suffix, and it must not contain another segment's original transcript.
        if (!current.equals(original)
            && (++changed > 1 || !retainsRecordingAnchor(original, current)
                || transcripts.stream().anyMatch(other -> !other.equals(original)
                    && current.contains(other)))) {
          return -1;
        }
      }
    }
    int offset = 0;
    for (int i = 0; i < parts.size(); i++) {
      // Each part covers offset through offset plus its length, end included, and the
      // two-character separator is skipped: for parts ab and cde, a caret at 2 gives 0, a caret at
      // 3 falls in the separator and gives -1, and a caret at 4 gives 1.
      int segmentEnd = offset + parts.get(i).length();
      if (rangeStart >= offset && rangeEnd <= segmentEnd) return i;
      offset = segmentEnd + TRANSCRIPT_SEPARATOR.length();
    }
    return -1;
  }

  private static boolean retainsRecordingAnchor(String original, String edited) {
    int prefix = 0;
    int checked = Math.min(original.length(), edited.length());
    while (prefix < checked
        && original.charAt(prefix) == edited.charAt(prefix)) prefix++;
    int suffix = 0;
    while (suffix < checked - prefix
        && original.charAt(original.length() - suffix - 1)
            == edited.charAt(edited.length() - suffix - 1)) suffix++;
    // The common prefix plus a non-overlapping common suffix must exceed half the longer length:
    // abcdef against abXdef shares 2 plus 3, and 5 is more than 3.
    return prefix + suffix > Math.max(original.length(), edited.length()) / 2;
  }

  void clear() {
    recordings.clear();
    transcripts.clear();
    usedPcmBytes = 0;
  }
}
