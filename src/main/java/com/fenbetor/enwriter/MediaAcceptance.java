/*
 * Sorts a backend media reply into a `Result` and scans Japanese dictation for dose cues and for a
 * stated unit correction that repeats the same dose. `check` looks only at flags and status
 * strings. The correction methods normalize with NFKC, then share `repeatedUnitCorrection`, which
 * pairs two doses around a correction phrase. `repeatedJapaneseDoseUnitRange` maps the match back
 * to the caller's text only when normalization left the offsets in place.
 */
package com.fenbetor.enwriter;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Classifies backend media results and spots Japanese dose corrections and review cues. */
final class MediaAcceptance {
  enum Result {
    REVIEW,
    UNAVAILABLE,
    UNCERTAIN,
    EMPTY,
    INCOMPLETE_AUDIO
  }
  /**
   * Commas count as a break between the parts of a correction, but `UTTERANCE_END` leaves them
   * out, so the second dose must be closed by a full stop, an exclamation mark, a newline or the
   * end of the text.
   */
  private static final String UTTERANCE_BREAK = "(?:[。.!！\\r\\n]|[、,])\\s*";
  private static final String UTTERANCE_END = "[。.!！\\r\\n]";
  private static final String DOSE_SENTENCE_END = "\\h*(?:(?:です|でした)\\h*)?";
  private static final String MASS_DOSE =
      "([0-9]+(?:\\.[0-9]+)?)\\h*(?:\\r?\\n\\h*\\r?\\n\\h*)?(mg|\u03bcg|g|ミリグラム|マイクログラム|グラム)";
  // A dose, a spoken unit correction, then the same dose again.
  private static final Pattern UNIT_CORRECTION = Pattern.compile(
      "(?iu)(?<![0-9.])" + MASS_DOSE + DOSE_SENTENCE_END
          + UTTERANCE_BREAK
          + "(?:すみません\\h*" + UTTERANCE_BREAK + ")?"
          + "単位を(?:読み違えました|読み間違えました|訂正します)\\h*"
          + UTTERANCE_BREAK
          + "(?:正しくは[、,]?\\h*)?(?:1回\\h*)?" + MASS_DOSE + DOSE_SENTENCE_END
          // The second dose must end the utterance and not be followed by a slash or a question mark.
          + "(?![。.]?\\s*[/\u2215\u2044?？])(?=" + UTTERANCE_END + "|\\z)");
  // A dose with a unit, or a Japanese negation phrase.
  private static final Pattern JAPANESE_REVIEW_CUE = Pattern.compile(
      "(?iu)(?<![0-9０-９.．])[0-9０-９]+(?:[.．][0-9０-９]+)?\\h*"
          + "(?:[mｍ][gｇ]\\h*[/／]\\h*[dｄ][lｌ]|[mｍ][mｍ][oｏ][lｌ]\\h*[/／]\\h*[lｌ]|"
          + "[mｍ][gｇ]|[\u03bc\u00b5]\\h*[gｇ]|[gｇ]|[\u338e\u338d\u3318]|"
          + "ミリグラム|マイクログラム|グラム|錠|包)(?![A-Za-zＡ-Ｚａ-ｚ]|\\h*[/／])"
          + "|覚えていません|覚えていない|思い出せない|言っていません|言っていない|"
          + "認めません|認めない|ありませんでした|ありません|(?:混じって)?いません|(?:失っては)?いない|"
          + "否定|なし(?:では(?:ない|ありません))?");

  /**
   * With no document language, a partial image reading is never accepted and comes back
   * `UNCERTAIN`.
   */
  static Result check(boolean audio, String status, String readiness, String draft) {
    return check(audio, status, readiness, draft, null);
  }

  static Result check(
      boolean audio, String status, String readiness, String draft, String documentLanguage) {
    // The audio tail case is tested before the `ok` test, so it wins over `UNAVAILABLE`; a null
    // status falls to `UNAVAILABLE`.
    if (audio && "transcribed_received_audio_tail_unverified".equals(status)) {
      return Result.INCOMPLETE_AUDIO;
    }
    if (!"ok".equals(status)) {
      return Result.UNAVAILABLE;
    }
    // Images must be ready, except Japanese documents, which may also be partial.
    if (!audio && !"ready".equals(readiness)
        && (!"ja".equals(documentLanguage) || !"partial".equals(readiness))) {
      // For example, an image with readiness "partial" passes for language "ja" but lands here
      // with a null language; null readiness for an image always lands here.
      return Result.UNCERTAIN;
    }
    // A `draft` string of only whitespace counts as `EMPTY`.
    return draft == null || draft.trim().isEmpty() ? Result.EMPTY : Result.REVIEW;
  }

  /**
   * Whether the text contains a unit correction that repeats the same dose value and
   * mass unit.
   */
  static boolean repeatsJapaneseDoseUnitCorrection(String text) {
    // NFKC turns full-width digits and the micro sign into the ASCII digits and Greek mu that the
    // pattern accepts.
    return repeatedUnitCorrection(Normalizer.normalize(text, Normalizer.Form.NFKC)) != null;
  }

  /** Finds the next review cue at or after minimumStart, else the first one in the text. */
  static int[] nextJapaneseReviewCue(String text, int minimumStart) {
    Matcher matcher = JAPANESE_REVIEW_CUE.matcher(text);
    int boundedStart =
        Math.max(0, Math.min(minimumStart, text.length()));
    // `find(int)` resets the matcher, so the lookbehind still sees text before the start. When
    // nothing is found from there, the search wraps to the first cue, which may lie before
    // `minimumStart`.
    if (!matcher.find(boundedStart) && !matcher.reset().find()) return null;
    return new int[] {matcher.start(), matcher.end()};
  }

  /**
   * Returns the repeated unit's range in the original text, or null when normalization
   * would shift its offsets.
   */
  static int[] repeatedJapaneseDoseUnitRange(String text) {
    String normalized = Normalizer.normalize(text, Normalizer.Form.NFKC);
    Matcher matcher = repeatedUnitCorrection(normalized);
    if (matcher == null) return null;
    // Group 4 is the unit of the repeated dose, and its offsets are in the normalized string.
    int groupStart = matcher.start(4);
    int groupEnd = matcher.end(4);
    // NFKC can change lengths: a "㎎" sign earlier in the text becomes "mg". The normalized prefix
    // then no longer equals the same-length slice, so no range is returned.
    if (groupEnd > text.length()
        || !Normalizer.normalize(text.substring(0, groupStart), Normalizer.Form.NFKC)
            .equals(normalized.substring(0, groupStart))
        || !Normalizer.normalize(text.substring(groupStart, groupEnd), Normalizer.Form.NFKC)
            .equals(matcher.group(4))) {
      return null;
    }
    return new int[] {groupStart, groupEnd};
  }

  private static Matcher repeatedUnitCorrection(String normalized) {
    int start = 0;
    Matcher matcher = UNIT_CORRECTION.matcher(normalized);
    // Each retry starts at the second dose (group 3), which is always past the last start. So the
    // loop ends, and a rejected second dose can still open the next correction.
    while (matcher.find(start)) {
      // Units are compared after `massUnit`, and values by `compareTo`, so "0.5 mg" and
      // "0.50ミリグラム" match while "5 mg" and "5 g" do not.
      if (massUnit(matcher.group(2)).equals(massUnit(matcher.group(4)))
          && new BigDecimal(matcher.group(1))
              .compareTo(new BigDecimal(matcher.group(3))) == 0) {
        return matcher;
      }
      start = matcher.start(3);
    }
    return null;
  }

  private static String massUnit(String unit) {
    // Lowercasing lets "MG" (accepted by the case-insensitive pattern) compare equal to "mg".
    String value = unit.toLowerCase(Locale.ROOT);
    switch (value) {
      case "ミリグラム":
        return "mg";
      case "マイクログラム":
        return "\u03bcg";
      case "グラム":
        return "g";
      default:
        return value;
    }
  }
}
