/*
 * Keeps up to eight distinct trimmed texts, oldest first, in an immutable list that is replaced on
 * every change; clear also publishes a fresh list, so snapshots taken before it stop being
 * current. Static helpers label Japanese material text and test whether material appears as whole
 * lines of saved text.
 */
package com.fenbetor.enwriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

final class VisitMaterialHistory {
  private static final int MAX_ENTRIES = 8;
  private static final Pattern LINE_BREAK = Pattern.compile("\\R");
  private static final Pattern SPEAKER_LABEL = Pattern.compile(
      "(?:^|[。！？!?、,;；」』])[\\p{Zs}\\t]*[\\p{L}ー][\\p{L}\\p{N}ー\\p{Zs}\\t]{0,19}[：:]");
  private static List<String> freshSnapshot() {
    return Collections.unmodifiableList(new ArrayList<String>());
  }

  private List<String> entries = freshSnapshot();

  List<String> snapshot() { return entries; }

  // Every change publishes a new immutable list, so identity marks a generation.
  boolean isCurrent(List<String> observed) { return entries == observed; }

  void remember(String source) {
    String text = source.trim();
    // A duplicate is ignored rather than moved to the end; when the list is full the oldest entry
    // is dropped.
    if (text.isEmpty() || entries.contains(text)) return;
    ArrayList<String> next = new ArrayList<>(entries);
    if (next.size() == MAX_ENTRIES) next.remove(0);
    next.add(text);
    entries = Collections.unmodifiableList(next);
  }

  void clear() { entries = freshSnapshot(); }

  static String japaneseReviewedText(String text, boolean fromImage) {
    return (fromImage ? "画像からの確認済みテキスト：" : "録音からの確認済みテキスト：")
        + "\n" + text;
  }

  static String withJapanesePatientSpeaker(String text) {
    String value = text.trim();
    // Text is returned as given when blank, multi-line, or already holding a letter-led label of
    // up to 20 characters before a colon; otherwise the trimmed text gets the label.
    return value.isEmpty() || LINE_BREAK.matcher(value).find()
        || SPEAKER_LABEL.matcher(value).find()
        ? text : "本人：" + value;
  }

  static boolean containsMaterial(String saved, String material) {
    return ("\n" + saved + "\n").contains("\n" + material + "\n");
  }

  static boolean containsUniqueMaterial(String saved, String material) {
    String lines = "\n" + saved + "\n";
    String needle = "\n" + material + "\n";
    int first = lines.indexOf(needle);
    // Searching again from first plus one also finds a match that shares the first match's closing
    // newline: saved a, newline, a with material a is not unique.
    return first >= 0 && lines.indexOf(needle, first + 1) < 0;
  }
}
