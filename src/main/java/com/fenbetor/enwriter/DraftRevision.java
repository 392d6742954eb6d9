/*
 * Holds one request to revise the displayed draft: the trimmed source, instruction, reference
 * draft, optional target type and optional section, plus the draft review it was built from, so
 * later steps can reject it once the draft has changed. Sections are found with heading patterns
 * chosen by document type and template. Japanese quotation depth is computed so headings inside 「」
 * or 『』 are either skipped or handled apart. applySection checks a replacement body and splices it
 * into one section. Static helpers detect conversion requests, turn a confirmed-dose instruction
 * into a source addition and append checked material to the source, while AppliedInstructions
 * keeps a bounded history.
 */
package com.fenbetor.enwriter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Immutable context for one human request to revise the currently displayed generated draft. */
final class DraftRevision {
    /**
     * Limits are in UTF-16 code units as measured by String.length, and are enforced by problem(),
     * applySection and the append helpers.
     */
    static final int MAX_SOURCE = 20_000;
    static final int MAX_DRAFT = 20_000;
    static final int MAX_INSTRUCTION = 4_000;
    static final class Section {
        /**
         * start is the heading's index; bodyFrom to bodyTo is the body without trailing
         * whitespace; end is the next heading's start or the text length. leading and trailing are
         * the line breaks a new body needs so that both headings stay on their own lines.
         */
        final int start, bodyFrom, bodyTo, end; final String title, leading, trailing;
        /**
         * quoted means the heading lies inside a closed Japanese quotation. quoteAwareScope means
         * the scan met a quoted heading anywhere in the text, so it is the same for every section
         * from one scan.
         */
        final boolean quoted, quoteAwareScope;
        private Section(int start, int bodyFrom, int bodyTo, int end, String title, String leading, String trailing,
                        boolean quoted, boolean quoteAwareScope) {
            this.start = start; this.bodyFrom = bodyFrom; this.bodyTo = bodyTo; this.end = end; this.title = title;
            this.leading = leading; this.trailing = trailing; this.quoted = quoted; this.quoteAwareScope = quoteAwareScope;
        }
    }
    /**
     * A whole or decimal amount, optionally followed by spaces or tabs, then one of four units, as
     * in "0.5 mg" or "10mL".
     */
    private static final String DAILY_QUANTITY = "[0-9]+(?:\\.[0-9]+)?[ \\t]*(?:mg|mcg|g|mL)";
    /**
     * Applied with matches() to lowercased, space-collapsed text, so the whole instruction must
     * fit. The lazy group stops before an optional final period, so "convert this to a referral
     * letter." captures "referral letter".
     */
    private static final Pattern ENGLISH_CONVERSION = Pattern.compile(
            "(?:please )?(?:now )?(?:convert|change|rewrite|turn) (?:this(?: draft| note)?|it|the current (?:draft|note)) (?:to|into|as) (?:an? )?(.+?)\\.?");
    /**
     * Group 1 is the whole confirmation sentence and group 2 is the drug name. The lookahead needs
     * a space or the end of input after the period.
     */
    private static final Pattern ENGLISH_CONFIRMED_DOSE = Pattern.compile(
            "^(I confirmed ([a-z][a-z-]+) " + DAILY_QUANTITY + " (?:once )?daily with the patient(?: today)?\\.)" +
            "(?=\\s|$)", Pattern.CASE_INSENSITIVE);
    /**
     * Same shape for Japanese: group 2 is a katakana name and group 1 runs to the final 。. Unlike
     * the English form it is case-sensitive.
     */
    private static final Pattern JAPANESE_CONFIRMED_DOSE = Pattern.compile(
            "^(私は患者本人に([ァ-ヺー]+)[ \\t]*" + DAILY_QUANTITY + "を1日1回服用していることを確認しました。)");
    /**
     * Group 1 is the heading text: a PROBLEM: line with up to 118 more characters, or an
     * upper-case line of 4 to 80 characters with an optional colon. Either must start a line and
     * be followed only by spaces or tabs, then a line break or the end of input.
     */
    private static final Pattern HEADING = Pattern.compile("(?:^|(?<=[\\r\\n\\u2028\\u2029]))(PROBLEM:[ \\t]+[^\\s\\r\\n\\u2028\\u2029][^\\r\\n\\u2028\\u2029]{0,117}|[A-Z][A-Z &(),/'-]{3,79}:?)[ \\t]*(?:\\r\\n|[\\r\\n\\u2028\\u2029]|(?![\\s\\S]))");
    private static final String JAPANESE_SECTION = "(受診理由|問診|診察所見|評価|今後の方針)";
    private static final String SOAP_SECTION = "([SOAP])";
    private static final String JAPANESE_QUOTE_OPEN = "「『";
    private static final String JAPANESE_QUOTE_CLOSE = "」』";
    /**
     * The label, as group 1, must fill its whole line: it starts a line and is followed only by
     * spaces or tabs, then a line break or the end of input.
     */
    private static Pattern standaloneHeading(String body) {
        return Pattern.compile("(?:^|(?<=[\\r\\n\\u2028\\u2029]))" + body + "[ \\t]*(?:\\r\\n|[\\r\\n\\u2028\\u2029]|(?![\\s\\S]))");
    }
    private static Pattern nestedHeading(String body) {
        // A label inside 【】, or a label followed by a colon or a line break.
        return Pattern.compile("(?:^|(?<=[\\r\\n\\u2028\\u2029]))[ \\t]*(?:【" + body + "】|" + body +
                "[ \\t]*(?=[:：\\r\\n\\u2028\\u2029]|(?![\\s\\S])))");
    }
    private static final Pattern JAPANESE_HEADING = standaloneHeading(JAPANESE_SECTION);
    private static final Pattern SOAP_HEADING = standaloneHeading(SOAP_SECTION);
    private static final Pattern JAPANESE_NESTED_HEADING = nestedHeading(JAPANESE_SECTION);
    private static final Pattern SOAP_NESTED_HEADING = nestedHeading(SOAP_SECTION);
    /**
     * Used with find() on trimmed titles: a title ending in NOTE, SUMMARY or DRAFT, or exactly the
     * admission history title, is dropped only when its body is empty.
     */
    private static final Pattern DOCUMENT_TITLE = Pattern.compile("(?:\\b(?:NOTE|SUMMARY|DRAFT)$)|^ADMISSION HISTORY AND PHYSICAL$");
    // Letter titles and salutations are not section headings.
    private static final Pattern LETTER_TITLE_OR_SALUTATION = Pattern.compile("REFERRAL LETTER:?|DEAR[ \\t]+.+");
    // Known section names, case-insensitive, followed by a colon or a line end.
    private static final Pattern EXPLICIT_HEADING = Pattern.compile("(?:^|(?<=[\\r\\n\\u2028\\u2029]))[ \\t]*(?:subjective|objective|assessment(?:/impression| and plan)?|plan|hospital course|reason for hospitalization|pending results|discharge medications|disposition)[ \\t]*(?=[:\\r\\n\\u2028\\u2029]|(?![\\s\\S]))", Pattern.CASE_INSENSITIVE);
    /**
     * All three text fields are trimmed by the constructor, and previousDraft is the draft text at
     * the moment the revision was built.
     */
    final String source, instruction, previousDraft, referenceDraft;
    final DocumentType targetType; final Section section;
    /**
     * matches() compares this by identity, so an equal but distinct review object counts as a
     * changed draft.
     */
    private final DraftReview original;
    /**
     * Checks run in a fixed order and the first failure wins, so an empty source reports
     * SOURCE_EMPTY even when the draft is also blank. A null result means no problem was found.
     * NO_CHANGE needs no section, no instruction, no reference and a source equal to priorSource.
     */
    Problem problem(String priorSource) {
        if (source.isEmpty()) return Problem.SOURCE_EMPTY; if (source.length() > MAX_SOURCE) return Problem.SOURCE_LONG;
        // The draft's length is measured untrimmed, but the draft must contain some
        // non-whitespace.
        if (previousDraft.trim().isEmpty() || previousDraft.length() > MAX_DRAFT) return Problem.DRAFT_INVALID;
        if (instruction.length() > MAX_INSTRUCTION) return Problem.INSTRUCTION_LONG;
        if (referenceDraft.length() > MAX_DRAFT) return Problem.REFERENCE_LONG;
        if (section == null && instruction.isEmpty() && referenceDraft.isEmpty() && source.equals(priorSource)) return Problem.NO_CHANGE;
        return null;
    }
    boolean matches(DraftReview current) { return original == current && previousDraft.equals(current.text()); }
    /**
     * Only a section from the quoted scan in restoreSection can be quoted, so this is false for
     * every section from the plain scan.
     */
    boolean needsScopeChoice() { return section != null && section.quoted; }
    /**
     * Boxed so that null is returned when the scan saw no quoted heading.
     */
    Integer expectedSectionEnd() { return section != null && section.quoteAwareScope ? section.end : null; }
    /**
     * For example, base "scope" with a body from 120 to 340 becomes "scope\n120:340".
     */
    String recoveryScope(String base) { return section == null || !section.quoteAwareScope ? base :
            base + "\n" + section.bodyFrom + ":" + section.bodyTo; }
    DraftReview applySection(DraftReview replacement) {
        // section.title is the trimmed label, so a whole-line match against these heading patterns
        // tells a SOAP letter or a Japanese section name apart from a generic heading.
        boolean soap = section != null && SOAP_HEADING.matcher(section.title).matches();
        boolean japanese = soap || (section != null && JAPANESE_HEADING.matcher(section.title).matches());
        // Quote depths are taken only for Japanese sections, so a heading-like line inside 「」 or
        // 『』 in the replacement is allowed there, while for other sections every match counts.
        String text = replacement.text(); int[] quotes = japanese ? closedJapaneseQuotes(text) : null;
        // The replacement body must not contain an unquoted heading of its own.
        if (section == null || needsScopeChoice() || !matches(original) || text.trim().isEmpty() ||
                containsHeading(text, HEADING, quotes) ||
                containsHeading(text, EXPLICIT_HEADING, quotes) ||
                (japanese && containsHeading(text, JAPANESE_NESTED_HEADING, quotes)) ||
                (soap && containsHeading(text, SOAP_NESTED_HEADING, quotes))) {
            throw new IllegalArgumentException("Invalid or outdated section replacement");
        }
        // Only the body range is replaced. leading and trailing add a line break where the heading
        // ended the text, or where the old body ran right up to the next heading.
        DraftReview result = original.replaceSection(section.bodyFrom, section.bodyTo,
                section.leading, section.trailing, replacement);
        // The limit is checked on the spliced draft, so a short body can still fail when the rest
        // of the draft is near MAX_DRAFT.
        if (result.text().length() > MAX_DRAFT) throw new IllegalArgumentException("Draft too long");
        return result;
    }
    static List<Section> sections(String text) { return sections(text, null); }
    static List<Section> sections(String text, DocumentType type) { return sections(text, type, null); }
    static List<Section> sections(String text, DocumentType type, String templateId) {
        return sections(text, type, templateId, false);
    }
    /**
     * Finds the section of the current draft that starts at the given index. For Japanese outpatient
     * drafts a start inside a quotation is also looked up among quoted headings.
     */
    static Section restoreSection(String text, DocumentType type, String templateId, int start) {
        // Unquoted sections are tried first. The quoted scan runs only when start lies inside a
        // closed quotation, and the bounds test keeps the index within the text.
        for (Section current : sections(text, type, templateId)) {
            if (current.start == start) return current;
        }
        if (type == DocumentType.JAPANESE_OUTPATIENT && start >= 0 && start < text.length()
                && closedJapaneseQuotes(text)[start] > 0) {
            for (Section current : sections(text, type, templateId, true)) {
                if (current.start == start) return current;
            }
        }
        return null;
    }
    private static List<Section> sections(String text, DocumentType type, String templateId,
                                          boolean detectQuoted) {
        // No sections are reported for a template that DocumentType treats as a Japanese personal
        // template.
        if (DocumentType.isJapanesePersonalTemplate(templateId)) return Collections.emptyList();
        List<MatchResult> heads = new ArrayList<>();
        boolean japanese = type == DocumentType.JAPANESE_OUTPATIENT;
        int[] quotes = japanese ? closedJapaneseQuotes(text) : null;
        // Non-Japanese types use the generic upper-case pattern. Japanese outpatient drafts use
        // SOAP letters for the SOAP template id and Japanese section names for any other template.
        Pattern heading = !japanese ? HEADING : "jp-outpatient-soap-v1".equals(templateId) ?
                SOAP_HEADING : JAPANESE_HEADING;
        Matcher matcher = heading.matcher(text);
        // Set by any quoted heading, even one that is skipped, and then copied into every section
        // as quoteAwareScope.
        boolean sawQuotedHeading = false;
        while (matcher.find()) {
            boolean quoted = japanese && quotes[matcher.start()] > 0;
            sawQuotedHeading |= quoted;
            if (quoted && !detectQuoted) continue;
            // Skipped titles and salutations are dropped before bodies are measured, so their
            // lines become part of the previous section's body.
            if (LETTER_TITLE_OR_SALUTATION.matcher(matcher.group(1).trim()).matches()) continue;
            heads.add(matcher.toMatchResult());
        }
        List<Section> sections = new ArrayList<>();
        for (int index = 0; index < heads.size(); index++) {
            MatchResult current = heads.get(index);
            int bodyStart = current.end();
            // Each body runs from the end of its heading line to the next kept heading's start, or
            // to the end of the text for the last one.
            int end = index + 1 < heads.size() ? heads.get(index + 1).start() : text.length();
            int bodyEnd = end;
            while (bodyEnd > bodyStart && Character.isWhitespace(text.charAt(bodyEnd - 1))) bodyEnd--;
            String title = current.group(1).trim();
            // A document title line with no body is not a section.
            if (bodyEnd == bodyStart && DOCUMENT_TITLE.matcher(title).find()) continue;
            String newline = "\r\n\u2028\u2029";
            // bodyStart - 1 is the last character of the heading match. It is a line break unless
            // the heading ended the text, and in that case a new body needs a leading "\n".
            String leading = newline.indexOf(text.charAt(bodyStart - 1)) >= 0 ? "" : "\n";
            // A trailing "\n" is added only when the body reached the next heading with no
            // whitespace between them, and never after the last section.
            String trailing = bodyEnd == end && end < text.length() ? "\n" : "";
            sections.add(new Section(current.start(), bodyStart, bodyEnd, end, title,
                    leading, trailing, detectQuoted && quotes[current.start()] > 0, sawQuotedHeading));
        }
        return sections;
    }
    /**
     * Returns, for each index, how many balanced Japanese quotations enclose it.
     */
    private static int[] closedJapaneseQuotes(String text) {
        // Stack of indexes of still-open marks. A closing mark pairs only with the innermost open
        // mark of the same kind, so 」 closes 「 and 』 closes 『. Any other closing mark is ignored
        // and leaves the stack as it was.
        ArrayDeque<Integer> open = new ArrayDeque<>();
        // Difference array: +1 after each opening mark, -1 at its closing mark, summed below.
        int[] marks = new int[text.length()];
        for (int index = 0; index < text.length(); index++) {
            char value = text.charAt(index);
            if (JAPANESE_QUOTE_OPEN.indexOf(value) >= 0) open.addLast(index);
            else if (JAPANESE_QUOTE_CLOSE.indexOf(value) >= 0 && !open.isEmpty() &&
                    JAPANESE_QUOTE_CLOSE.indexOf(value) ==
                            JAPANESE_QUOTE_OPEN.indexOf(text.charAt(open.getLast()))) {
                int start = open.removeLast();
                marks[start + 1]++;
                marks[index]--;
            }
        }
        // For "a「b」c", the pair at 1 and 3 sets marks[2] to 1 and marks[3] to -1, giving depths
        // 0,0,1,0,0. Only the quoted text counts, not the marks themselves, and a mark that is
        // never closed adds nothing.
        for (int index = 1; index < marks.length; index++) marks[index] += marks[index - 1];
        return marks;
    }
    private static boolean containsHeading(String text, Pattern pattern, int[] quotes) {
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) if (quotes == null || quotes[matcher.start()] == 0) return true;
        return false;
    }

    DraftRevision(DraftReview original, String source, String instruction) {
        this(original, source, instruction, "");
    }

    DraftRevision(DraftReview original, String source, String instruction, String referenceDraft) {
        this(original, source, instruction, referenceDraft, null);
    }

    DraftRevision(DraftReview original, String source, String instruction, String referenceDraft,
                  DocumentType targetType) {
        this(original, source, instruction, referenceDraft, targetType, null);
    }

    DraftRevision(DraftReview original, String source, String instruction, String referenceDraft,
                  DocumentType targetType, Section section) {
        // previousDraft is taken from original here and is what matches() later compares against.
        this.original = original; this.previousDraft = original.text(); this.source = source.trim();
        String cleaned = instruction.trim();
        // When a target type is given with an empty instruction, a default conversion instruction
        // is used, so problem() never sees an empty instruction for a conversion.
        this.instruction = targetType == null || !cleaned.isEmpty()
                ? cleaned
                : "Convert the current draft to the requested document type using only the confirmed source facts.";
        this.referenceDraft = referenceDraft.trim();
        this.targetType = targetType; this.section = section;
    }

    /**
     * Returns the document type a conversion instruction asks for, or null when it names no known
     * type or only the current one.
     */
    static DocumentType requestedTarget(String instruction, DocumentType current) {
        // Lower-casing with the root locale and collapsing runs of spaces and tabs let "Convert
        // This To A Referral Letter" match the same way as the tidy form.
        String normalized = instruction.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[ \\t]+", " ");
        Matcher english = ENGLISH_CONVERSION.matcher(normalized);
        // Only the listed phrases map to a type, and any other captured text gives null. The
        // Chinese forms are tried only when the English pattern fails.
        DocumentType target = english.matches() ? switch (english.group(1)) {
            case "discharge note", "discharge summary", "hospital discharge summary" -> DocumentType.DISCHARGE;
            case "inpatient progress note" -> DocumentType.INPATIENT_PROGRESS;
            case "admission note", "hospital admission note" -> DocumentType.ADMISSION;
            case "referral letter" -> DocumentType.REFERRAL;
            case "outpatient note", "outpatient visit note" -> DocumentType.OUTPATIENT;
            default -> null;
        } : normalized.matches("(?:请)?(?:现在)?(?:改成|转换成)(?:出院记录|出院小结)[。.]?")
                ? DocumentType.DISCHARGE
                : normalized.matches("(?:请)?(?:现在)?(?:改成|转换成)转诊信[。.]?")
                ? DocumentType.REFERRAL : null;
        // Asking for the type already in use counts as no conversion.
        return target == current ? null : target;
    }

    static boolean fitsSourceAfterAppend(int sourceLength, int quantityLength) {
        // One unit is kept for the joining line break unless the source is empty. With 19,990
        // units of source, 9 more fit (20,000 - 19,990 - 1) but 10 do not.
        return quantityLength <= MAX_SOURCE - sourceLength - (sourceLength == 0 ? 0 : 1);
    }

    /**
     * Turns an instruction that opens with a confirmed once-daily dose of a drug named in the
     * source into a revision that appends that confirmation to the source.
     */
    static DraftRevision proposeDoseCorrection(DraftReview review, String source, String instruction) {
        String trimmed = instruction.trim();
        // English is tried first, and the Japanese pattern runs only when it finds nothing.
        Matcher matcher = ENGLISH_CONFIRMED_DOSE.matcher(trimmed);
        boolean english = matcher.find();
        if (!english) {
            matcher = JAPANESE_CONFIRMED_DOSE.matcher(trimmed);
            if (!matcher.find()) return null;
        }
        // The name is quoted so that it matches literally. English names also need word
        // boundaries, so a name inside a longer word does not count.
        String pattern = Pattern.quote(matcher.group(2));
        // The drug must already be named in the source.
        if (!Pattern.compile(english ? "\\b" + pattern + "\\b" : pattern, Pattern.CASE_INSENSITIVE)
                .matcher(source).find()) return null;
        // Whatever follows the confirmation sentence becomes the new revision's instruction.
        String extra = trimmed.substring(matcher.end()).trim();
        // Only a keep/shorten/summarize style request may follow the confirmation.
        if (!extra.isEmpty() && (english ?
                !extra.matches("(?is)(?:please )?(?:keep|retain|leave|shorten|expand|summarize)\\b.*") :
                !extra.matches("(?s)[^。！？\\r\\n]+(?:残して|維持して|短くして|要約して)ください。?"))) return null;
        String appendedLine = matcher.group(1);
        // The dose sentence is never sent as the instruction: it reaches the model only as source
        // material.
        DraftRevision base = new DraftRevision(review, source, extra);
        // Nothing to append when the source already ends with the confirmation.
        if (source.trim().endsWith(appendedLine)) return base;
        // Null here means the appended line would push the source past MAX_SOURCE.
        if (!fitsSourceAfterAppend(source.length(), appendedLine.length())) return null;
        return withVerifiedMaterial(review, source, base, appendedLine);
    }

    /** Appends material to the source after checking that the revision still matches the current draft. */
    static DraftRevision withVerifiedMaterial(DraftReview current, String source,
            DraftRevision revision, String material) {
        // The draft check runs first, so a stale revision fails even when the material is valid.
        if (revision != null && !revision.matches(current)) throw new IllegalArgumentException("The selected draft changed");
        // A given revision's already trimmed source is used in place of the passed one. Its
        // instruction, reference, target and section carry over into the result.
        if (revision != null) source = revision.source;
        String addition = material.trim();
        if (addition.isEmpty() || !fitsSourceAfterAppend(source.length(), addition.length())) {
            throw new IllegalArgumentException("Invalid source addition");
        }
        // Material is joined with one line break, which matches the unit fitsSourceAfterAppend
        // keeps for it.
        source = source.isEmpty() ? addition : source + "\n" + addition;
        return new DraftRevision(current, source, revision == null ? "" : revision.instruction,
                revision == null ? "" : revision.referenceDraft, revision == null ? null : revision.targetType,
                revision == null ? null : revision.section);
    }

    /** Recently applied instructions, bounded by count and total length. */
    static final class AppliedInstructions {
        private static final int MAX_COUNT = 20;
        private static final int MAX_UNITS = 8_000;
        /** One sentence without quotation marks or control characters, ending in sentence punctuation. */
        private static final Pattern QUOTABLE_JAPANESE_SENTENCE = Pattern.compile(
                "[^「」『』<>\\p{Cntrl}\\p{Cf}\\p{Zl}\\p{Zp}。！？!?]+[。！？]");
        private final ArrayDeque<String> instructions = new ArrayDeque<>();
        /**
         * Running total of the stored lengths, kept in step by remember and clear.
         */
        private int units;

        void remember(String instruction) {
            if (instruction.isEmpty()) return;
            // The oldest entries are evicted first until both limits hold. An instruction of more
            // than 8,000 units on its own is added and then evicted itself, which leaves the
            // history empty.
            instructions.addLast(instruction); units += instruction.length();
            while (instructions.size() > MAX_COUNT || units > MAX_UNITS) units -= instructions.removeFirst().length();
        }
        /**
         * Remembers a Japanese instruction to delete the selected sentence, if it is a single
         * quotable sentence that no longer appears in the current draft.
         */
        void rememberJapaneseSentenceDeletion(String selected, String currentDraft) {
            if (!QUOTABLE_JAPANESE_SENTENCE.matcher(selected).matches()) return;
            // Dropping the final sentence mark still finds the sentence in the draft when only its
            // ending punctuation changed.
            String unpunctuated = selected.substring(0, selected.length() - 1);
            // If the sentence text is still in the draft, it was not deleted, so nothing is
            // remembered.
            if (currentDraft.contains(unpunctuated)) return;
            String instruction = "「" + selected + "」の一文を削除してください。";
            // Skip sentences too long for a single instruction.
            if (instruction.length() <= MAX_INSTRUCTION) remember(instruction);
        }
        /**
         * A copy ordered from oldest to newest, so callers cannot change the history through it.
         */
        List<String> snapshot() { return new ArrayList<>(instructions); }
        void clear() { instructions.clear(); units = 0; }
    }

    /**
     * Listed in the order in which problem() checks them.
     */
    enum Problem { SOURCE_EMPTY, SOURCE_LONG, DRAFT_INVALID, INSTRUCTION_LONG, REFERENCE_LONG, NO_CHANGE }
}
