/*
 * Stand-in for the drafting service: the plain, deterministic drafter behind /draft. Every reply
 * is computed from the request. The source's sentences go under the headings of the type,
 * template or personal template (by cue words from templates.json, or by a "Label:" the source
 * gives), each dose or number is marked, and revisions apply what can be computed: material added
 * to the source, "replace X with Y", sentence deletions, shortening, a reference draft's
 * sentences that the source confirms, and conversion to another type's headings. A section
 * revision answers the section body alone. A source too thin to draft gets one clarification.
 */
package com.fenbetor.enwriter.stub;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * reply is the entry point: it splits the source into sentences routed to headings of a Layout
 * built by Layout.of from heading arrays and cue groups, and answers a clarification when no
 * sentence remains or the source has too little text. Otherwise it assembles a new draft, or, when
 * previousDraft is present, revises it. A revision first reruns priorRevisionInstructions on each
 * source sentence, then merges new sentences into the previous draft or into one section of it,
 * and only then applies the current instruction. marks scans the finished text for doses before
 * bare numbers, so a number inside a dose is marked once.
 */
final class StubServiceDrafter {
    private static final Pattern DOSE = Pattern.compile("(?<![0-9０-９A-Za-z.．])[0-9０-９]+(?:[.．][0-9０-９]+)?[ \\t]?"
            + "(?:mg/dL|mmol/L|mg|mcg|μg|µg|g|mL|ml|L|units?|IU|tablets?|puffs?|錠|包|ミリグラム|マイクログラム|グラム|単位)(?![A-Za-z])");
    private static final Pattern NUMBER = Pattern.compile("(?<![0-9０-９A-Za-z.．])[0-9０-９]+(?:[.．/:：][0-9０-９]+)*");
    /** A line that opens with a label: 【label】 or "label:" with at most four words. */
    private static final Pattern LABEL = Pattern.compile(
            "^[ \\t]*(?:【([^】\\n]{1,30})】|([^\\s:：。.!?！？、,，]{1,30}(?:[ \\t][^\\s:：。.!?！？、,，]{1,30}){0,3})[ \\t]*[:：])[ \\t]*(.*)$");
    /** Label words that the app reads as section headings inside a body, so they are never kept. */
    private static final Pattern SECTION_WORD = Pattern.compile("(?i)subjective|objective|assessment(?:/impression| and plan)?"
            + "|plan|hospital course|reason for hospitalization|pending results|discharge medications|disposition"
            + "|受診理由|問診|診察所見|評価|今後の方針|[SOAP]");
    private static final Pattern ENGLISH_HEADING = Pattern.compile("PROBLEM:[ \\t]+\\S.{0,117}|[A-Z][A-Z &(),/'-]{3,79}:?");
    private static final Pattern JAPANESE_HEADING = Pattern.compile("受診理由|問診|診察所見|評価|今後の方針");
    private static final Pattern SOAP_HEADING = Pattern.compile("[SOAP]");
    private static final Pattern ENGLISH_SENTENCE_END = Pattern.compile("(?<=[.!?])\\s+");
    private static final Pattern JAPANESE_SENTENCE_END = Pattern.compile("(?<=[。！？])");
    private static final Pattern CONVERSION = Pattern.compile("(?i)(?:please )?(?:now )?(?:convert|change|rewrite|turn) "
            + "(?:this(?: draft| note)?|it|the current (?:draft|note)) (?:to|into|as) .+|(?:请)?(?:现在)?(?:改成|转换成).+");
    private static final Pattern REPLACE = Pattern.compile("(?i)(?:please\\s+)?(?:replace|change)\\s+[\"“']?(.+?)[\"”']?"
            + "\\s+(?:with|to)\\s+[\"“']?(.+?)[\"”']?\\s*\\.?|「(.+?)」を「(.+?)」に(?:置き換えて|変更して|修正して|直して)ください。?");
    private static final Pattern DELETE = Pattern.compile("(?i)(?:please\\s+)?(?:remove|delete)\\s+(?:the\\s+sentence\\s+)?"
            + "[\"“']?(.+?)[\"”']?\\s*\\.?|「(.+?)」(?:の一文)?を削除してください。?");
    private static final Pattern SHORTEN = Pattern.compile("(?is)(?:please\\s+)?(?:shorten|summari[sz]e)\\b.*|.*(?:短くして|要約して)ください。?");
    private static final Pattern KEEP = Pattern.compile("(?is)(?:please\\s+)?(?:keep|retain|leave)\\b.*|.*(?:残して|維持して)ください。?");

    private static final String SOAP_TEMPLATE = "jp-outpatient-soap-v1";

    private StubServiceDrafter() {
    }

    static final class Heading {
        final String title;
        final List<String> cues;
        Heading(String title, List<String> cues) { this.title = title; this.cues = cues; }
    }

    /** The headings one request is drafted under, and where unmatched sentences go. */
    static final class Layout {
        final String type, templateId;
        final boolean japanese;
        final List<Heading> headings = new ArrayList<>();
        int rest;

        private Layout(String type, String templateId, boolean japanese) {
            this.type = type; this.templateId = templateId; this.japanese = japanese;
        }

        static Layout of(String type, String templateId, boolean japanese, JSONArray headings,
                JSONObject cues) throws JSONException {
            Layout layout = new Layout(type, templateId, japanese);
            int rest = -1, uncued = -1;
            for (int i = 0; i < headings.length(); i++) {
                JSONArray heading = headings.getJSONArray(i);
                String title = heading.getString(0);
                List<String> words = new ArrayList<>();
                for (int g = 1; g < heading.length(); g++) {
                    if ("rest".equals(heading.getString(g))) { if (rest < 0) rest = i; continue; }
                    addWords(words, cues.getJSONArray(heading.getString(g)));
                }
                if (heading.length() == 1) {
                    // A personal heading has no cue groups: it takes those whose words it contains.
                    words.add(title);
                    for (java.util.Iterator<String> names = cues.keys(); names.hasNext(); ) {
                        JSONArray group = cues.getJSONArray(names.next());
                        for (int w = 0; w < group.length(); w++) {
                            if (title.contains(group.getString(w).trim())) { addWords(words, group); break; }
                        }
                    }
                    if (words.size() == 1 && uncued < 0) uncued = i;
                }
                layout.headings.add(new Heading(title, words));
            }
            layout.rest = rest >= 0 ? rest : Math.max(uncued, 0);
            return layout;
        }

        private static void addWords(List<String> words, JSONArray group) throws JSONException {
            for (int w = 0; w < group.length(); w++) words.add(group.getString(w).toLowerCase(Locale.ROOT));
        }

        String placeholder() { return japanese ? "記載なし。" : "Not documented in the source."; }

        String joiner() { return japanese ? "" : " "; }

        /** The heading with exactly this title, or -1. */
        int index(String title) {
            for (int i = 0; i < headings.size(); i++) if (headings.get(i).title.equals(title)) return i;
            return -1;
        }

        /** The heading a source label names: the same title in any case, or a title it begins. */
        int find(String label) {
            String wanted = label.toLowerCase(Locale.ROOT);
            for (int i = 0; i < headings.size(); i++) {
                if (headings.get(i).title.toLowerCase(Locale.ROOT).equals(wanted)) return i;
            }
            for (int i = 0; i < headings.size() && wanted.length() >= 4; i++) {
                if (headings.get(i).title.toLowerCase(Locale.ROOT).startsWith(wanted)) return i;
            }
            return -1;
        }

        /** Whether a trimmed line is a heading the app would see in a draft of this layout. */
        boolean isHeading(String line) {
            if (index(line) >= 0) return true;
            if (!japanese) return ENGLISH_HEADING.matcher(line).matches();
            return (SOAP_TEMPLATE.equals(templateId) ? SOAP_HEADING : JAPANESE_HEADING).matcher(line).matches();
        }
    }

    /** One source sentence and the heading it belongs under. */
    private record Sentence(String text, int heading) {}

    static JSONObject reply(JSONObject request, Layout layout) throws Exception {
        long started = System.nanoTime();
        String source = request.optString("source").trim();
        JSONObject meta = new JSONObject();
        if (layout.japanese) meta.put("documentLanguage", "ja");
        if (layout.templateId != null) {
            meta.put("documentTemplate", new JSONObject().put("id", layout.templateId).put("version", 1));
        }
        Integer sectionStart = request.has("sectionStart") ? request.getInt("sectionStart") : null;
        Integer sectionEnd = request.has("sectionEnd") ? request.getInt("sectionEnd") : null;
        if (sectionStart != null) meta.put("sectionStart", sectionStart);
        if (sectionEnd != null) meta.put("sectionEnd", sectionEnd);
        List<Sentence> sentences = sentences(source, layout);
        if (sentences.isEmpty() || tooThin(source, layout.japanese)) {
            return new JSONObject().put("type", "clarification")
                    .put("questions", new JSONArray().put(question(source, layout))).put("meta", meta);
        }
        List<String> notices = new ArrayList<>();
        String text;
        if (!request.has("previousDraft")) {
            text = assemble(layout, sentences, notices);
        } else {
            text = revise(request, layout, sentences, sectionStart, sectionEnd, notices);
        }
        JSONArray marks = marks(text);
        if (marks.length() > 0) {
            notices.add(0, layout.japanese ? "数値・用量" + marks.length() + "件を原文と照合してください。"
                    : "Check " + marks.length() + " marked number(s) and dose(s) against the source.");
        }
        if (request.optBoolean("automaticSkill") && !layout.japanese) {
            meta.put("writingSkill", new JSONObject().put("name", layout.headings.isEmpty()
                    ? "Plain " + layout.type + " sentences"
                    : "Sentence routing under " + layout.headings.size() + " " + layout.type + " headings"));
        }
        meta.put("degraded", false);
        meta.put("latencyMs", (int) ((System.nanoTime() - started) / 1_000_000));
        return new JSONObject().put("type", "draft").put("text", text).put("marks", marks)
                .put("removed", new JSONArray()).put("notices", new JSONArray(notices)).put("meta", meta);
    }

    // ---- clarification ----

    private static boolean tooThin(String source, boolean japanese) {
        if (japanese) return source.codePoints().filter(Character::isLetterOrDigit).count() < 4;
        Matcher words = Pattern.compile("[\\p{L}\\p{N}]+").matcher(source);
        int count = 0;
        while (words.find()) count++;
        return count < 3;
    }

    private static String question(String source, Layout layout) {
        List<String> titles = new ArrayList<>();
        for (Heading heading : layout.headings) titles.add(heading.title);
        if (layout.japanese) {
            String quoted = source.replaceAll("[\\p{Cc}\\p{Cf}\\p{Cs}\\p{Zl}\\p{Zp}\\[\\]「」]", "");
            quoted = quoted.length() > 40 ? quoted.substring(0, 40) : quoted;
            String asked = quoted.isEmpty() ? "" : "「" + quoted + "」のほかに、";
            return asked + String.join("・", titles) + "として記載すべき内容は何ですか？";
        }
        String quoted = source.replaceAll("[^ -~]+", " ").replaceAll("\\s+", " ").replace("\"", "'").trim();
        quoted = quoted.length() > 60 ? quoted.substring(0, 60) : quoted;
        String about = titles.isEmpty() ? "" : " for " + String.join(", ", titles).toLowerCase(Locale.ROOT);
        String asked = quoted.isEmpty() ? "What should the " + layout.type + " note record"
                : "What else should the " + layout.type + " note record beyond \"" + quoted + "\"";
        return (asked.length() + about.length() < 299 ? asked + about : asked) + "?";
    }

    // ---- sentences and routing ----

    /** Splits the source into sentences, each routed to a heading of the layout. */
    private static List<Sentence> sentences(String source, Layout layout) {
        List<Sentence> out = new ArrayList<>();
        int labelled = -1;
        for (String line : source.split("\\R")) {
            if (layout.index(line.trim()) >= 0) { labelled = layout.index(line.trim()); continue; }
            Matcher label = LABEL.matcher(line);
            String body = line;
            int forced = -1;
            if (label.matches()) {
                String name = (label.group(1) != null ? label.group(1) : label.group(2)).trim();
                int found = layout.find(name);
                if (found >= 0 || SECTION_WORD.matcher(name).matches()) {
                    body = label.group(3);
                    forced = found;
                    if (body.isBlank()) { labelled = found; continue; }
                } else if (label.group(3).isBlank()) {
                    labelled = -1; // a page or block label such as "Image 1:" carries no content
                    continue;
                }
            }
            int heading = forced >= 0 ? forced : labelled;
            Pattern end = layout.japanese ? JAPANESE_SENTENCE_END : ENGLISH_SENTENCE_END;
            for (String piece : end.split(body)) {
                String sentence = normalize(piece, layout.japanese);
                if (!sentence.isEmpty()) out.add(new Sentence(sentence, heading >= 0 ? heading : route(sentence, layout)));
            }
        }
        return out;
    }

    private static String normalize(String piece, boolean japanese) {
        String sentence = piece.replaceAll("[ \\t\\u3000]+", " ").trim();
        if (sentence.isEmpty() || !sentence.matches("(?s).*[\\p{L}\\p{N}].*")) return "";
        if (japanese) return sentence.matches("(?s).*[。！？.!?]") ? sentence : sentence + "。";
        if (Character.isLowerCase(sentence.charAt(0))) {
            sentence = Character.toUpperCase(sentence.charAt(0)) + sentence.substring(1);
        }
        return sentence.matches("(?s).*[.!?]") ? sentence : sentence + ".";
    }

    private static int route(String sentence, Layout layout) {
        String lower = " " + sentence.toLowerCase(Locale.ROOT) + " ";
        int best = layout.rest, bestScore = 0;
        for (int i = 0; i < layout.headings.size(); i++) {
            int score = 0;
            for (String cue : layout.headings.get(i).cues) if (lower.contains(cue.toLowerCase(Locale.ROOT))) score++;
            if (score > bestScore) { best = i; bestScore = score; }
        }
        return best;
    }

    /** The whole draft: each heading on its own line, its sentences on the next. */
    private static String assemble(Layout layout, List<Sentence> sentences, List<String> notices) {
        if (layout.headings.isEmpty()) {
            List<String> all = new ArrayList<>();
            for (Sentence sentence : sentences) all.add(sentence.text());
            return String.join(layout.joiner(), all);
        }
        List<String> empty = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < layout.headings.size(); i++) {
            List<String> body = new ArrayList<>();
            for (Sentence sentence : sentences) if (sentence.heading() == i) body.add(sentence.text());
            if (body.isEmpty()) { body.add(layout.placeholder()); empty.add(layout.headings.get(i).title); }
            if (text.length() > 0) text.append("\n\n");
            text.append(layout.headings.get(i).title).append('\n').append(String.join(layout.joiner(), body));
        }
        if (!empty.isEmpty()) {
            notices.add(layout.japanese ? "原文に記載のない項目：" + String.join("、", empty) + "。"
                    : "No source material for: " + String.join(", ", empty) + ".");
        }
        return text.toString();
    }

    // ---- revisions ----

    private static String revise(JSONObject request, Layout layout, List<Sentence> sentences,
            Integer sectionStart, Integer sectionEnd, List<String> notices) throws Exception {
        String previous = request.getString("previousDraft");
        String reference = request.optString("referenceDraft");
        String instruction = request.optString("instruction").trim();
        List<String> prior = new ArrayList<>();
        JSONArray priorJson = request.optJSONArray("priorRevisionInstructions");
        for (int i = 0; priorJson != null && i < priorJson.length(); i++) prior.add(priorJson.getString(i));
        // Earlier instructions are carried over to every source sentence brought in again.
        List<Sentence> carried = new ArrayList<>();
        for (Sentence sentence : sentences) {
            String text = sentence.text();
            for (String earlier : prior) {
                for (String part : parts(earlier, layout.japanese)) text = edit(text, part, layout, null);
            }
            if (!text.isBlank()) carried.add(new Sentence(text.trim(), sentence.heading()));
        }
        if (sectionStart != null) {
            String body = reviseSection(previous, layout, carried, reference, sectionStart, sectionEnd, notices);
            body = apply(body, instruction, layout, notices);
            return body.isBlank() ? layout.placeholder() : body.trim();
        }
        String text;
        if (!hasHeadings(previous, layout)) {
            // Another type or template: draft again under the new headings.
            text = assemble(layout, carried, notices);
            notices.add(layout.japanese ? "新しい見出しで作成し直しました。"
                    : "Drafted again under the " + layout.type + " headings.");
        } else {
            text = previous.trim();
            for (Sentence sentence : added(carried, previous, reference, notices, layout)) {
                text = insert(text, sentence, layout);
            }
        }
        return apply(text, instruction, layout, notices);
    }

    private static boolean hasHeadings(String text, Layout layout) {
        Set<String> lines = new LinkedHashSet<>();
        for (String line : text.split("\\R")) lines.add(line.trim());
        for (Heading heading : layout.headings) if (!lines.contains(heading.title)) return false;
        return true;
    }

    /**
     * Source sentences the previous draft lacks: those after the last one it already has (new
     * material), and those a reference draft still has.
     */
    private static List<Sentence> added(List<Sentence> sentences, String previous, String reference,
            List<String> notices, Layout layout) {
        int last = -1;
        for (int i = 0; i < sentences.size(); i++) if (contains(previous, sentences.get(i).text())) last = i;
        List<Sentence> out = new ArrayList<>();
        int restored = 0;
        for (int i = 0; i < sentences.size(); i++) {
            String text = sentences.get(i).text();
            if (contains(previous, text)) continue;
            if (i > last) out.add(sentences.get(i));
            else if (!reference.isEmpty() && contains(reference, text)) { out.add(sentences.get(i)); restored++; }
        }
        if (restored > 0) {
            notices.add(layout.japanese ? "参照稿から" + restored + "文を戻しました。"
                    : "Restored " + restored + " sentence(s) from the reference draft.");
        }
        return out;
    }

    private static boolean contains(String text, String sentence) {
        String bare = sentence.replaceAll("[。！？.!?]+$", "");
        return !bare.isEmpty() && text.contains(bare);
    }

    /** Puts a sentence at the end of its heading's body, replacing a placeholder. */
    private static String insert(String text, Sentence sentence, Layout layout) {
        if (layout.headings.isEmpty()) return text + layout.joiner() + sentence.text();
        String title = layout.headings.get(sentence.heading()).title;
        int[] body = body(text, layout, title, -1);
        if (body == null) return text + "\n\n" + title + "\n" + sentence.text();
        String current = text.substring(body[0], body[1]);
        String replaced = current.isEmpty() || current.equals(layout.placeholder()) ? sentence.text()
                : current + layout.joiner() + sentence.text();
        String prefix = text.substring(0, body[0]);
        return prefix + (prefix.endsWith("\n") ? "" : "\n") + replaced + text.substring(body[1]);
    }

    /** The body range [from, to) after a heading line, found by title or by its start index. */
    private static int[] body(String text, Layout layout, String title, int start) {
        int from = -1;
        int offset = 0;
        for (String line : text.split("\n", -1)) {
            if (start >= 0 ? offset == start : line.trim().equals(title)) {
                if (start >= 0 && !layout.isHeading(line.trim())) return null;
                from = Math.min(text.length(), offset + line.length() + 1);
                break;
            }
            offset += line.length() + 1;
        }
        if (from < 0) return null;
        int to = text.length();
        offset = from;
        for (String line : text.substring(from).split("\n", -1)) {
            if (layout.isHeading(line.trim())) { to = offset; break; }
            offset += line.length() + 1;
        }
        while (to > from && Character.isWhitespace(text.charAt(to - 1))) to--;
        return new int[] {from, Math.max(from, to)};
    }

    private static String reviseSection(String previous, Layout layout, List<Sentence> sentences,
            String reference, int start, Integer end, List<String> notices) throws StubService.Refusal {
        int[] range = start >= 0 && start < previous.length() ? body(previous, layout, null, start) : null;
        if (range == null) throw StubService.Refusal.error(409, "section_scope_mismatch");
        if (end != null) {
            if (end < range[0] || end > previous.length()) throw StubService.Refusal.error(409, "section_scope_mismatch");
            range[1] = end;
        }
        String title = previous.substring(start, previous.indexOf('\n', start) < 0 ? previous.length()
                : previous.indexOf('\n', start)).trim();
        int heading = layout.index(title);
        String body = previous.substring(range[0], range[1]).trim();
        Set<String> elsewhere = new LinkedHashSet<>();
        for (Sentence sentence : added(sentences, previous, reference, notices, layout)) {
            if (sentence.heading() != heading) {
                elsewhere.add(layout.headings.get(sentence.heading()).title);
                continue;
            }
            body = body.isEmpty() || body.equals(layout.placeholder()) ? sentence.text()
                    : body + layout.joiner() + sentence.text();
        }
        if (!elsewhere.isEmpty()) {
            notices.add(layout.japanese ? "追加された原文は別の項目に当たります：" + String.join("、", elsewhere) + "。"
                    : "New source material belongs under other headings: " + String.join(", ", elsewhere) + ".");
        }
        // A body line that looks like a heading would be refused by the app, so it is folded in.
        List<String> lines = new ArrayList<>();
        for (String line : body.split("\\R")) {
            if (!line.isBlank()) lines.add(layout.isHeading(line.trim()) ? normalize(line, layout.japanese) : line);
        }
        return String.join("\n", lines);
    }

    // ---- instructions ----

    /** Applies each part of the instruction; what cannot be computed is reported as a notice. */
    private static String apply(String text, String instruction, Layout layout, List<String> notices) {
        List<String> missed = new ArrayList<>();
        for (String part : parts(instruction, layout.japanese)) {
            boolean[] applied = {false};
            text = edit(text, part, layout, applied);
            if (!applied[0]) missed.add(part);
        }
        if (!missed.isEmpty()) {
            String shown = String.join(" ", missed);
            shown = shown.length() > 120 ? shown.substring(0, 120) + "…" : shown;
            notices.add(layout.japanese ? "指示を反映できませんでした：" + shown : "Instruction not applied: " + shown);
        }
        return text;
    }

    /** Splits an instruction into sentences, never inside a Japanese quotation. */
    private static List<String> parts(String instruction, boolean japanese) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < instruction.length(); i++) {
            char c = instruction.charAt(i);
            depth += c == '「' || c == '『' ? 1 : (c == '」' || c == '』') && depth > 0 ? -1 : 0;
            boolean end = c == '\n' || (depth == 0 && (c == '。' || c == '！' || c == '？'
                    || (!japanese && (c == '.' || c == '!' || c == '?')
                    && (i + 1 == instruction.length() || Character.isWhitespace(instruction.charAt(i + 1))))));
            if (c != '\n') part.append(c);
            if (end || i + 1 == instruction.length()) {
                if (!part.toString().isBlank()) parts.add(part.toString().trim());
                part.setLength(0);
            }
        }
        return parts;
    }

    /**
     * One instruction sentence on a text. With applied null the text is a single source sentence
     * and only replacements and deletions count; otherwise applied[0] tells whether it was used.
     */
    private static String edit(String text, String instruction, Layout layout, boolean[] applied) {
        if (CONVERSION.matcher(instruction.toLowerCase(Locale.ROOT)).matches()) {
            if (applied != null) applied[0] = true; // the request's type already carries it
            return text;
        }
        String edited = text;
        Matcher replace = REPLACE.matcher(instruction);
        Matcher delete = DELETE.matcher(instruction);
        if (replace.matches()) {
            String from = replace.group(1) != null ? replace.group(1) : replace.group(3);
            String to = replace.group(1) != null ? replace.group(2) : replace.group(4);
            edited = Pattern.compile(Pattern.quote(from), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                    .matcher(text).replaceAll(Matcher.quoteReplacement(to));
        } else if (delete.matches()) {
            String quoted = delete.group(1) != null ? delete.group(1) : delete.group(2);
            String target = quoted.replaceAll("[。！？.!?]+$", "").toLowerCase(Locale.ROOT);
            java.util.function.UnaryOperator<String> drop =
                    sentence -> sentence.toLowerCase(Locale.ROOT).contains(target) ? "" : sentence;
            edited = applied == null ? drop.apply(text) : eachBody(text, layout, drop, false);
        } else if (applied != null && SHORTEN.matcher(instruction).matches()) {
            edited = eachBody(text, layout, sentence -> sentence, true);
        } else if (applied != null && KEEP.matcher(instruction).matches()) {
            applied[0] = true;
        }
        if (applied != null && !edited.equals(text)) applied[0] = true;
        return edited;
    }

    /** Rewrites every sentence of every body line; firstOnly keeps one sentence per line. */
    private static String eachBody(String text, Layout layout, java.util.function.UnaryOperator<String> change,
            boolean firstOnly) {
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n", -1)) {
            if (line.isBlank() || layout.isHeading(line.trim())) { lines.add(line); continue; }
            List<String> kept = new ArrayList<>();
            for (String sentence : (layout.japanese ? JAPANESE_SENTENCE_END : ENGLISH_SENTENCE_END).split(line)) {
                String changed = change.apply(sentence.trim());
                if (!changed.isEmpty() && !(firstOnly && !kept.isEmpty())) kept.add(changed);
            }
            lines.add(kept.isEmpty() ? layout.placeholder() : String.join(layout.joiner(), kept));
        }
        return String.join("\n", lines);
    }

    // ---- marks and personal templates ----

    /** Marks every dose, then every other number, with offsets into the text. */
    static JSONArray marks(String text) throws JSONException {
        JSONArray marks = new JSONArray();
        boolean[] taken = new boolean[text.length()];
        List<int[]> found = new ArrayList<>();
        for (Pattern pattern : new Pattern[] {DOSE, NUMBER}) {
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                if (taken[matcher.start()] || taken[matcher.end() - 1]) continue;
                for (int i = matcher.start(); i < matcher.end(); i++) taken[i] = true;
                found.add(new int[] {matcher.start(), matcher.end(), pattern == DOSE ? 1 : 0});
            }
        }
        found.sort((a, b) -> Integer.compare(a[0], b[0]));
        for (int[] span : found) {
            marks.put(new JSONObject().put("start", span[0]).put("end", span[1])
                    .put("type", span[2] == 1 ? "dose" : "number").put("text", text.substring(span[0], span[1])));
        }
        return marks;
    }

    /** The headings a sample note uses: 【label】 lines and lines that open with "label:". */
    static List<String> sourceHeadings(String source) {
        Set<String> titles = new LinkedHashSet<>();
        for (String line : source.split("\\R")) {
            Matcher label = LABEL.matcher(line);
            if (label.matches()) titles.add((label.group(1) != null ? label.group(1) : label.group(2)).trim());
            else if (JAPANESE_HEADING.matcher(line.trim()).matches()) titles.add(line.trim());
        }
        titles.remove("");
        return new ArrayList<>(titles);
    }
}
