/*
 * Holds a draft text and its review flags, each tied to a character range whose trimmed text must
 * equal the flag's trimmed quote. The constructor checks this, so every new instance is validated
 * again. Marks are immutable, so confirm and every edit build new Mark objects. withManualEdit and
 * replaceSection return new reviews, while deleteSentence changes this one in place. canSend needs
 * non-blank text, every flag confirmed and no manual review pending.
 */
package com.fenbetor.enwriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Model of a reviewed draft; offsets are Java UTF-16 indexes into {@link #text()}. */
public final class DraftReview {
  public static final class Mark {
    public final int start, end;
    public final String type, quote;
    public final boolean confirmed;
    public Mark(int start, int end, String type, String quote){ this(start,end,type,quote,false); }
    private Mark(int start, int end, String type, String quote, boolean confirmed){
      this.start=start; this.end=end; this.type=type; this.quote=quote; this.confirmed=confirmed; }
  }
  private String text; private List<Mark> marks; private boolean manuallyEdited, manualReviewPending;
  public DraftReview(String text, List<Mark> marks) {
    if (text == null || marks == null) throw new IllegalArgumentException("Missing review data");
    // The list is copied, so confirm never changes the caller's list.
    this.text = text; this.marks = new ArrayList<>(marks);
    for (Mark m: marks) if (m.start < 0 || m.end <= m.start || m.end > text.length()
        || m.quote == null || m.quote.trim().isEmpty()
        || !text.substring(m.start, m.end).trim().equals(m.quote.trim()))
      throw new IllegalArgumentException("Flag offsets do not match the draft. Generate again.");
  }
  public String text(){ return text; }
  public List<Mark> marks(){ return Collections.unmodifiableList(marks); }
  public int pending(){ int n=0; for(Mark m:marks) if(!m.confirmed) n++; return n; }
  public void confirm(int index){ Mark m=marks.get(index); marks.set(index,new Mark(m.start,m.end,m.type,m.quote,true)); }

  /** Keep flags before the edited range, shift flags after it by the edit's length delta and drop
   * flags the edit touches. Any manual edit needs a fresh manual review. */
  DraftReview withManualEdit(String edited) {
    String next = edited.trim();
    if (next.isEmpty()) throw new IllegalArgumentException("Empty draft");
    if (text.equals(next)) return this;
    int prefix = 0, maxPrefix = Math.min(text.length(), next.length());
    while (prefix < maxPrefix && text.charAt(prefix) == next.charAt(prefix)) prefix++;
    int oldEnd = text.length(), nextEnd = next.length();
    // Stopping at prefix keeps the suffix from overlapping the prefix when text repeats.
    while (oldEnd > prefix && nextEnd > prefix
        && text.charAt(oldEnd - 1) == next.charAt(nextEnd - 1)) { oldEnd--; nextEnd--; }
    List<Mark> out = new ArrayList<>();
    // Flags overlapping the changed range [prefix, oldEnd) are dropped.
    for (Mark m: marks) {
      if (m.end <= prefix) out.add(m);
      else if (m.start >= oldEnd) {
        int delta = nextEnd - oldEnd;
        out.add(new Mark(m.start + delta, m.end + delta, m.type, m.quote, m.confirmed));
      }
    }
    DraftReview reviewed = new DraftReview(next, out);
    reviewed.manuallyEdited = true;
    reviewed.manualReviewPending = true;
    return reviewed;
  }

  boolean wasManuallyEdited() { return manuallyEdited; }

  /** True while the text awaits an explicit manual review. */
  boolean needsManualReview() { return manualReviewPending; }

  /** Restore persisted review state. */
  static DraftReview restore(String text, List<Mark> marks, boolean manuallyEdited,
      boolean manualReviewPending) {
    DraftReview reviewed = new DraftReview(text, marks);
    reviewed.manuallyEdited = manuallyEdited;
    reviewed.manualReviewPending = manualReviewPending;
    return reviewed;
  }

  void requireManualReview() { manualReviewPending = true; }
  void confirmManualReview() { manualReviewPending = false; }

  /** Replace the range [rangeStart, rangeEnd) with the prefix, the replacement's text and
   * the suffix, keeping the parts of existing flags outside the range and moving the replacement's
   * flags into place. */
  DraftReview replaceSection(int rangeStart, int rangeEnd, String prefix,
      String suffix, DraftReview replacement) {
    String spliced = prefix + replacement.text + suffix;
    String newText = text.substring(0, rangeStart) + spliced
        + text.substring(rangeEnd);
    List<Mark> out = new ArrayList<>();
    // A flag straddling the start keeps only its part before the range, quoted as those exact
    // characters.
    for (Mark original: marks) if (original.start < rangeStart)
      preserveMarkPart(out, original, original.start, Math.min(original.end, rangeStart), 0);
    int replacementStart = rangeStart + prefix.length();
    for (Mark inner: replacement.marks) out.add(new Mark(inner.start + replacementStart,
        inner.end + replacementStart, inner.type, inner.quote, inner.confirmed));
    // e.g. replacing 'world' at [6,11) with 'planet' and empty prefix and suffix gives delta 6 - 5
    // = 1, so a flag on 'Bye' at [13,16) moves to [14,17).
    int delta = spliced.length() - (rangeEnd - rangeStart);
    for (Mark original: marks) if (original.end > rangeEnd) {
      // A flag straddling the end keeps only its part after the range; one spanning the whole
      // range yields two parts.
      int start = Math.max(original.start, rangeEnd);
      preserveMarkPart(out, original, start, original.end, delta);
    }
    // Final bounds and quotes are validated again, so dangerous coordinates fail closed.
    DraftReview reviewed = new DraftReview(newText, out);
    reviewed.manuallyEdited = manuallyEdited;
    reviewed.manualReviewPending = manualReviewPending;
    return reviewed;
  }

  /** Keep an original flag attached to exactly the same characters if a splice splits it. */
  private void preserveMarkPart(List<Mark> out, Mark original, int start, int end, int delta) {
      String retained = text.substring(start, end);
      // Whitespace-only leftovers are dropped because the constructor rejects blank quotes.
      if (retained.trim().isEmpty()) return;
      out.add(new Mark(start + delta, end + delta, original.type, retained, original.confirmed));
  }

  private boolean boundary(int offset) {
    char c = text.charAt(offset);
    // A '.' counts only before whitespace or at the end, so '3.5' does not split a sentence.
    return c == '\n' || c == '\r' || c == '。' || c == '！' || c == '？' || c == '!' || c == '?'
        || (c == '.' && (offset + 1 == text.length() || Character.isWhitespace(text.charAt(offset + 1))));
  }

  /** Delete the sentence holding the flag plus trailing spaces or tabs; returns the removed text trimmed. */
  public String deleteSentence(int index) {
    Mark target = marks.get(index);
    // e.g. in 'Fever. Cough noted. Rest.' a flag on 'Cough' [7,12) widens to [7,20): start stops
    // after the space following 'Fever.', and end stops after 'noted.' and then takes one space,
    // leaving 'Fever. Rest.'.
    int start = target.start, end = target.end;
    while (start > 0 && !boundary(start - 1)) start--;
    while (start < target.start && (text.charAt(start) == ' ' || text.charAt(start) == '\t')) start++;
    while (end < text.length() && !boundary(end - 1)) end++;
    while (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\t')) end++;
    // When the sentence ends the text, the spaces before it go instead, so no trailing space
    // remains.
    if (end == text.length()) while (start > 0 && (text.charAt(start - 1) == ' ' || text.charAt(start - 1) == '\t')) start--;
    String removed = text.substring(start, end).trim();
    text = text.substring(0, start) + text.substring(end);
    List<Mark> out = new ArrayList<>(); int delta = end - start;
    for (Mark m: marks) {
      // Flags overlapping the removed span go; later ones shift left by its length.
      if (m.start < end && m.end > start) continue;
      int shift = m.start >= end ? delta : 0;
      out.add(new Mark(m.start - shift, m.end - shift, m.type, m.quote, m.confirmed));
    }
    // Only manuallyEdited is set here; manualReviewPending keeps its value.
    marks = out; manuallyEdited = true; return removed;
  }

  public boolean canSend(){ return !text.trim().isEmpty() && pending() == 0
      && !manualReviewPending; }
}
