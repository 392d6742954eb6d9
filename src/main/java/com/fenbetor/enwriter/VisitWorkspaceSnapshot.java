/*
 * Captures a visit workspace and checks the size and shape of every field: source text, an
 * optional generated draft with review marks and notes, two text histories, an optional pending
 * revision and an optional draft attempt. encode writes it as one positional JSON array. decode
 * reads the fields back in the same order, then passes them through capture and restoreRevision
 * again, so a stored snapshot meets the same rules as a live one.
 */
package com.fenbetor.enwriter;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

final class VisitWorkspaceSnapshot {
  /**
   * The version tells decode which trailing arrays follow: 1 none, 2 a revision, 3 a revision then
   * an attempt, 4 an attempt only.
   */
  private static final int BASE_VERSION = 1;
  private static final int REVISION_VERSION = 2;
  private static final int REVISION_ATTEMPT_VERSION = 3;
  private static final int ATTEMPT_VERSION = 4;
  /**
   * Upper bound, in characters, on encoded text, both written and accepted.
   */
  private static final int MAX_WIRE = 1_048_576;

  String source;
  DocumentType type;
  String templateId;
  DraftReview review;
  String generatedSource;
  DocumentType generatedType;
  String generatedTemplateId;
  boolean degraded;
  String draftNotices;
  String earlierSectionNotices;
  String modelNotesJson;
  /**
   * capture stores unmodifiable lists here; pendingRevision is set only through restoreRevision,
   * while decode assigns attempt after capture.
   */
  List<String> appliedInstructions;
  List<String> materials;
  List<String> earlierDrafts;
  DraftRevision pendingRevision;
  DraftAttempt attempt;

  private VisitWorkspaceSnapshot() {}

  /**
   * Without a review every draft-side field is reset to its empty default, whatever was passed.
   * With one, the review is rebuilt through DraftReview.restore, with needsManualReview forced on
   * if a revision was about to start, and the generated source must be non-blank and have a type.
   */
  static VisitWorkspaceSnapshot capture(
      String source, DocumentType type, String templateId, DraftReview review,
      String generatedSource, DocumentType generatedType, String generatedTemplateId,
      boolean degraded, String draftNotices, String earlierSectionNotices,
      String modelNotesJson, List<String> appliedInstructions,
      List<String> materials, List<String> earlierDrafts,
      boolean hadPendingRevisionAboutToStart) {
    VisitWorkspaceSnapshot snapshot = new VisitWorkspaceSnapshot();
    snapshot.source = limited(source, DraftRevision.MAX_SOURCE);
    require(type != null);
    snapshot.type = type;
    snapshot.templateId = templateId(templateId, type);
    boolean ready = review != null;
    if (ready) {
      snapshot.review = DraftReview.restore(review.text(), review.marks(),
          review.wasManuallyEdited(),
          hadPendingRevisionAboutToStart || review.needsManualReview());
    }
    snapshot.generatedSource = ready ? limited(generatedSource, DraftRevision.MAX_SOURCE) : "";
    snapshot.generatedType = ready ? generatedType : null;
    if (ready) {
      require(!snapshot.generatedSource.trim().isEmpty() && generatedType != null);
      // Only the review text length is checked here; the value is not stored.
      limited(review.text(), DraftRevision.MAX_DRAFT);
    }
    snapshot.generatedTemplateId = ready ? templateId(generatedTemplateId, generatedType) : null;
    snapshot.degraded = ready && degraded;
    snapshot.draftNotices = ready ? limited(draftNotices, 20_000) : "";
    snapshot.earlierSectionNotices = ready ? limited(earlierSectionNotices, 20_000) : "";
    snapshot.modelNotesJson = ready ? validatedNotes(modelNotesJson) : "[]";
    snapshot.appliedInstructions = ready ? instructions(appliedInstructions)
        : Collections.emptyList();
    snapshot.materials = history(materials, DraftRevision.MAX_SOURCE);
    snapshot.earlierDrafts = history(earlierDrafts, DraftRevision.MAX_DRAFT);
    return snapshot;
  }

  static VisitWorkspaceSnapshot capture(
      String source, DocumentType type, String templateId, DraftReview review,
      String generatedSource, DocumentType generatedType, String generatedTemplateId,
      boolean degraded, String draftNotices, String earlierSectionNotices,
      String modelNotesJson, List<String> appliedInstructions,
      List<String> materials, List<String> earlierDrafts,
      DraftRevision pendingRevisionAboutToStart) {
    // Passing whether a revision exists makes the captured review need manual review, which
    // restoreRevision then requires.
    VisitWorkspaceSnapshot snapshot = capture(source, type, templateId, review,
        generatedSource, generatedType, generatedTemplateId, degraded, draftNotices,
        earlierSectionNotices, modelNotesJson, appliedInstructions, materials,
        earlierDrafts, pendingRevisionAboutToStart != null);
    // A revision that does not match the review is left out, but the review stays flagged for
    // manual review.
    if (pendingRevisionAboutToStart != null
        && pendingRevisionAboutToStart.matches(review)) {
      int sectionNumber = pendingRevisionAboutToStart.section != null
          ? pendingRevisionAboutToStart.section.start + 1 : 0;
      snapshot.restoreRevision(pendingRevisionAboutToStart.source,
          pendingRevisionAboutToStart.instruction,
          pendingRevisionAboutToStart.referenceDraft,
          pendingRevisionAboutToStart.targetType, sectionNumber);
    }
    return snapshot;
  }

  // A section number of 0 means the whole draft; otherwise it is the section start plus one.
  private void restoreRevision(String revisionSource, String instruction,
      String referenceDraft, DocumentType targetType, int sectionNumber) {
    require(review != null && review.needsManualReview());
    DraftRevision.Section section = null;
    if (sectionNumber != 0) {
      // A section revision carries no target type and an empty reference draft; its section is
      // rebuilt from the review text and must still be found there.
      require(targetType == null && referenceDraft.isEmpty());
      section = DraftRevision.restoreSection(review.text(), generatedType,
          generatedTemplateId, sectionNumber - 1);
      require(section != null);
    }
    DraftRevision restored = new DraftRevision(review, revisionSource,
        instruction, referenceDraft, targetType,
        section);
    // The rebuilt revision must report no problem against the generated source, or the snapshot is
    // rejected.
    require(restored.problem(generatedSource) == null);
    pendingRevision = restored;
  }

  String encode() {
    StringWriter wire = new StringWriter();
    try (JsonWriter out = new JsonWriter(wire)) {
      int version = pendingRevision == null
          ? attempt == null ? BASE_VERSION : ATTEMPT_VERSION
          : attempt == null ? REVISION_VERSION : REVISION_ATTEMPT_VERSION;
      // Order is version, source, type key, template id or null, the draft array or null,
      // materials, earlier drafts, then the revision and attempt arrays when present; decode reads
      // in exactly this order.
      out.beginArray().value(version)
          .value(source).value(type.workspaceKey()).value(templateId);
      if (review == null) {
        out.nullValue();
      } else {
        // The draft array holds generated source, type key, template id, degraded, notices,
        // section notices, notes JSON, applied instructions, review text, the manual-edit and
        // manual-review flags, then one start, end, type, quote, confirmed array per mark.
        out.beginArray()
            .value(generatedSource).value(generatedType.workspaceKey())
            .value(generatedTemplateId).value(degraded)
            .value(draftNotices).value(earlierSectionNotices)
            .value(modelNotesJson);
        writeList(out, appliedInstructions);
        out.value(review.text()).value(review.wasManuallyEdited())
            .value(review.needsManualReview())
            .beginArray();
        for (DraftReview.Mark mark : review.marks()) {
          out.beginArray().value(mark.start).value(mark.end)
              .value(mark.type).value(mark.quote)
              .value(mark.confirmed)
              .endArray();
        }
        out.endArray().endArray();
      }
      writeList(out, materials);
      writeList(out, earlierDrafts);
      if (pendingRevision != null) {
        out.beginArray()
            .value(pendingRevision.source).value(pendingRevision.instruction)
            .value(pendingRevision.referenceDraft)
            .value(pendingRevision.targetType == null ? null
                : pendingRevision.targetType.workspaceKey())
            .value(pendingRevision.section == null ? 0L
                : pendingRevision.section.start + 1)
            .endArray();
      }
      if (attempt != null) {
        out.beginArray().value(attempt.operation).value(attempt.fingerprint)
            .value(attempt.started).endArray();
      }
      out.endArray();
    } catch (IOException impossible) {
      throw new IllegalArgumentException("Invalid visit snapshot.", impossible);
    }
    // Output longer than MAX_WIRE throws instead of being cut short.
    return limited(wire.toString(), MAX_WIRE);
  }

  static VisitWorkspaceSnapshot decode(String wire) {
    try (JsonReader in = new JsonReader(new StringReader(limited(wire, MAX_WIRE)))) {
      in.beginArray();
      int version = integer(in);
      require(version >= BASE_VERSION
          && version <= ATTEMPT_VERSION);
      String sourceText = string(in, DraftRevision.MAX_SOURCE);
      DocumentType sourceType = documentType(in);
      String sourceTemplate = optionalTemplate(in);
      List<String> applied = Collections.emptyList();
      String notes = "[]";
      String notices = "";
      String sectionNotices = "";
      String draftText = "";
      DocumentType draftType = null;
      String draftTemplate = null;
      boolean draftDegraded = false;
      DraftReview draftReview = null;
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
      } else {
        in.beginArray();
        draftText = string(in, DraftRevision.MAX_SOURCE);
        draftType = documentType(in);
        draftTemplate = optionalTemplate(in);
        draftDegraded = bool(in);
        notices = string(in, 20_000);
        sectionNotices = string(in, 20_000);
        notes = string(in, 20_000);
        applied = readList(in, 20, DraftRevision.MAX_INSTRUCTION);
        String reviewText = string(in, DraftRevision.MAX_DRAFT);
        boolean manualEdits = bool(in);
        boolean manualReview = bool(in);
        List<DraftReview.Mark> marks = new ArrayList<>();
        List<Integer> confirmed = new ArrayList<>();
        in.beginArray();
        while (in.hasNext()) {
          require(marks.size() < 20_000);
          in.beginArray();
          int start = integer(in);
          int end = integer(in);
          String markType = string(in, 80);
          require(!markType.trim().isEmpty());
          marks.add(new DraftReview.Mark(start, end, markType,
              string(in, 20_000)));
          // Confirmations are collected by index and applied after DraftReview.restore builds the
          // review, since the marks reach restore unconfirmed.
          if (bool(in)) confirmed.add(marks.size() - 1);
          in.endArray();
        }
        in.endArray();
        in.endArray();
        draftReview = DraftReview.restore(reviewText, marks,
            manualEdits, manualReview);
        for (Integer index : confirmed) draftReview.confirm(index);
      }
      // Passing false keeps the stored manual-review flag unchanged. Java evaluates arguments left
      // to right, so the first readList consumes materials and the second earlier drafts, matching
      // encode.
      VisitWorkspaceSnapshot restored = capture(sourceText, sourceType, sourceTemplate,
          draftReview, draftText, draftType, draftTemplate, draftDegraded,
          notices, sectionNotices, notes, applied, readList(in, 8, DraftRevision.MAX_SOURCE),
          readList(in, 8, DraftRevision.MAX_DRAFT), false);
      if (version == REVISION_VERSION || version == REVISION_ATTEMPT_VERSION) {
        in.beginArray();
        String revisionSource = string(in, DraftRevision.MAX_SOURCE);
        String revisionInstruction = string(in, DraftRevision.MAX_INSTRUCTION);
        String revisionReference = string(in, DraftRevision.MAX_DRAFT);
        // A null target type is only peeked here, not consumed; the next line consumes it so
        // integer then reads the section number.
        DocumentType targetType = in.peek() == JsonToken.NULL ? null
            : documentType(in);
        if (in.peek() == JsonToken.NULL) in.nextNull();
        restored.restoreRevision(revisionSource, revisionInstruction,
            revisionReference, targetType, integer(in));
        in.endArray();
      }
      // Versions 3 and 4 carry an attempt. It is always validated, but kept only when there is no
      // revision or the revision needs no scope choice.
      if (version >= REVISION_ATTEMPT_VERSION) {
        in.beginArray();
        String operation = string(in, 36);
        String fingerprint = string(in, 44);
        require(in.peek() == JsonToken.NUMBER);
        DraftAttempt retry = new DraftAttempt(
            operation, fingerprint, in.nextLong());
        if (restored.pendingRevision == null
            || !restored.pendingRevision.needsScopeChoice()) {
          restored.attempt = retry;
        }
        in.endArray();
      }
      in.endArray();
      // Any content after the top-level array is rejected.
      require(in.peek() == JsonToken.END_DOCUMENT);
      return restored;
    } catch (IOException | IllegalStateException reject) {
      throw new IllegalArgumentException("Invalid visit snapshot.", reject);
    }
  }

  static final class DraftAttempt {
    final String operation;
    final String fingerprint;
    final long started;

    DraftAttempt(String operation, String fingerprint, long started) {
      // The operation must equal the lowercase canonical text UUID.toString produces. The
      // fingerprint must be 43 Base64 characters plus one padding character, which is the encoding
      // of 32 bytes.
      require(UUID.fromString(operation).toString().equals(operation)
          && fingerprint.matches("[A-Za-z0-9+/]{43}=") && started > 0);
      this.operation = operation;
      this.fingerprint = fingerprint;
      this.started = started;
    }

    boolean recoverable(String currentFingerprint, long now) {
      // The attempt is resumable only for the same fingerprint and within 15 minutes: with started
      // at 1,000,000, now 1,899,999 passes, while 1,900,000 fails, as does any now before started.
      return fingerprint.equals(currentFingerprint) && now >= started
          && now - started < 15 * 60_000L;
    }
  }

  private static List<String> history(List<String> source, int maxLength) {
    require(source != null && source.size() <= 8);
    VisitMaterialHistory history = new VisitMaterialHistory();
    for (String entry : source) history.remember(limited(entry, maxLength));
    // Replaying the entries and demanding the same list rejects blank, untrimmed or duplicate
    // entries: a and space-a trims to a duplicate, yields only a, and fails.
    require(history.snapshot().equals(source));
    return history.snapshot();
  }

  private static List<String> instructions(List<String> source) {
    // The same replay check through DraftRevision.AppliedInstructions, allowing up to 20 entries
    // of at most 4,000 characters.
    require(source != null && source.size() <= 20);
    DraftRevision.AppliedInstructions history = new DraftRevision.AppliedInstructions();
    for (String entry : source) history.remember(limited(entry, DraftRevision.MAX_INSTRUCTION));
    List<String> restored = history.snapshot();
    require(restored.equals(source));
    return Collections.unmodifiableList(restored);
  }

  /**
   * Accepts only an array of at most eight objects, each with exactly one type of infer, doubt or
   * ref and exactly one non-blank text of at most 300 characters; the string is returned
   * unchanged.
   */
  private static String validatedNotes(String json) {
    try (JsonReader in = new JsonReader(new StringReader(limited(json, 20_000)))) {
      in.beginArray();
      int notes = 0;
      while (in.hasNext()) {
        require(++notes <= 8);
        in.beginObject();
        boolean knownType = false;
        boolean hasText = false;
        while (in.hasNext()) {
          String field = in.nextName();
          // A second type field falls to the else branch and fails there because its name is not
          // text.
          if (field.equals("type") && !knownType) {
            String type = string(in, 5);
            require(type.equals("infer") || type.equals("doubt")
                || type.equals("ref"));
            knownType = true;
          } else {
            require(field.equals("text") && !hasText
                && !string(in, 300).trim().isEmpty());
            hasText = true;
          }
        }
        in.endObject();
        require(knownType && hasText);
      }
      in.endArray();
      require(in.peek() == JsonToken.END_DOCUMENT);
      return json;
    } catch (IOException | IllegalStateException reject) {
      throw new IllegalArgumentException("Invalid stored review note.", reject);
    }
  }

  private static void writeList(JsonWriter out, List<String> values) throws IOException {
    out.beginArray();
    for (String value : values) out.value(value);
    out.endArray();
  }

  private static List<String> readList(
      JsonReader in, int max, int valueLimit) throws IOException {
    List<String> values = new ArrayList<>();
    in.beginArray();
    while (in.hasNext()) {
      // Reading one value beyond max fails, so at most max values are accepted.
      require(values.size() < max);
      values.add(string(in, valueLimit));
    }
    in.endArray();
    return values;
  }

  private static String optionalTemplate(JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) { in.nextNull(); return null; }
    return string(in, 80);
  }

  private static String templateId(String id, DocumentType type) {
    if (id != null) {
      // A template id needs a type with revision history, a matching document language, and 1 to
      // 80 letters, digits, dots, underscores or hyphens starting with a letter or digit; null
      // always passes.
      require(type.supportsRevisionHistory()
          && DocumentType.templateMatchesLanguage(id, type.documentLanguage)
          && id.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,79}"));
    }
    return id;
  }

  private static DocumentType documentType(JsonReader in) throws IOException {
    String key = string(in, 32);
    for (DocumentType type : DocumentType.values()) {
      if (type.workspaceKey().equals(key)) return type;
    }
    throw new IllegalArgumentException("Unknown document type.");
  }

  private static int integer(JsonReader in) throws IOException {
    require(in.peek() == JsonToken.NUMBER);
    String value = in.nextString();
    // The number's text must be a plain decimal of up to nine digits with no sign or leading zero,
    // so it fits an int: -1 and 1.0 both fail.
    require(value.matches("0|[1-9][0-9]{0,8}"));
    return Integer.parseInt(value);
  }

  private static boolean bool(JsonReader in) throws IOException {
    require(in.peek() == JsonToken.BOOLEAN);
    return in.nextBoolean();
  }

  private static String string(JsonReader in, int max) throws IOException {
    require(in.peek() == JsonToken.STRING);
    return limited(in.nextString(), max);
  }

  private static String limited(String value, int max) {
    require(value != null && value.length() <= max);
    return value;
  }

  private static void require(boolean ok) {
    if (!ok) throw new IllegalArgumentException("Invalid visit snapshot.");
  }
}
