package com.fenbetor.enwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import com.fenbetor.enwriter.stub.TestMembership;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drafting, review, revision, recovery, copy, support info and personal templates through
 * MainActivity against the stand-in service.
 */
@RunWith(RobolectricTestRunner.class)
public class WriterTest {
    static final String NOTES = "Cough for three days. Temp 38.2 C, lungs clear. Likely viral bronchitis. "
            + "Start amoxicillin 500 mg three times daily, review in 5 days.";

    /** A signed-in user (a paying member when paid) with a new patient's visit open. */
    static Screen visit(String email, boolean paid) throws Exception {
        Screen screen = Screen.signedIn(email);
        if (paid) TestMembership.markPaid(email);
        PatientsTest.addPatient(screen, "Bed 1");
        screen.awaitIdle();
        return screen;
    }

    static Screen drafted(String email) throws Exception {
        Screen screen = visit(email, true);
        screen.type(R.string.clinical_source, NOTES);
        screen.click(R.string.generate);
        screen.awaitIdle();
        return screen;
    }

    static Button button(Screen screen, int label) {
        for (View view : screen.views(screen.root())) {
            if (view instanceof Button && view.isShown()
                    && screen.text(label).contentEquals(((Button) view).getText())) return (Button) view;
        }
        throw new AssertionError("no button " + screen.text(label) + " in\n" + screen.shown());
    }

    /** Picks entry in the spinner that lists the text of known, as a user's choice. */
    static void choose(Screen screen, int known, String entry) {
        for (View view : screen.views(screen.root())) {
            if (!(view instanceof Spinner)) continue;
            Spinner spinner = (Spinner) view;
            List<String> entries = new ArrayList<>();
            for (int i = 0; i < spinner.getCount(); i++) entries.add(String.valueOf(spinner.getItemAtPosition(i)));
            if (!entries.contains(screen.text(known))) continue;
            int at = entries.indexOf(entry);
            spinner.setSelection(at);
            if (spinner.getOnItemSelectedListener() != null) {
                spinner.getOnItemSelectedListener().onItemSelected(spinner, null, at, at);
            }
            // A new type loads its templates before the page takes input again.
            screen.awaitIdle();
            return;
        }
        throw new AssertionError("no spinner with " + screen.text(known));
    }

    static String clipboard(Screen screen) {
        return ((ClipboardManager) screen.activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Presses label and closes the app once the request has reached the service but before its
     * reply is handled, then starts the app again and reopens the patient's visit.
     */
    static Screen interrupted(Screen screen, int label) throws Exception {
        button(screen, label).performClick();
        CountDownLatch answered = new CountDownLatch(1);
        screen.activity.background(() -> {
            answered.countDown();
            return null;
        }, done -> { }, failed -> { });
        assertTrue(answered.await(30, TimeUnit.SECONDS));
        screen.controller.pause().stop().destroy();
        Screen again = new Screen();
        PatientsTest.clickText(again, "Bed 1");
        return again;
    }

    @Test
    public void draftIsGeneratedReviewedAndCopied() throws Exception {
        Screen screen = visit("draft@example.com", true);
        choose(screen, R.string.no_template, screen.text(R.string.outpatient_concise));
        screen.type(R.string.clinical_source, NOTES);
        screen.click(R.string.generate);
        screen.awaitIdle();
        String shown = screen.shown();
        assertTrue(shown, shown.contains("REASON FOR VISIT") && shown.contains("ASSESSMENT AND PLAN"));
        assertTrue(shown.contains(String.format(screen.text(R.string.items_to_review), 3)));
        assertFalse(button(screen, R.string.copy_draft).isEnabled());

        screen.click(R.string.remove_sentence);
        assertTrue(screen.shown().contains(screen.text(R.string.sentence_removed)));
        assertFalse(screen.activity.review.text().contains("38.2"));
        screen.click(R.string.keep_sentence);
        screen.click(R.string.keep_sentence);
        assertTrue(button(screen, R.string.copy_draft).isEnabled());

        screen.type(R.string.edit_draft_text, " ");
        screen.click(R.string.save_draft_edit);
        assertTrue(screen.shown().contains(screen.text(R.string.empty_draft_edit)));
        String edited = screen.activity.review.text() + "\nSeen with her daughter.";
        screen.type(R.string.edit_draft_text, edited);
        screen.click(R.string.save_draft_edit);
        assertFalse(button(screen, R.string.copy_draft).isEnabled());
        screen.click(R.string.confirm_edited_draft);
        assertTrue(button(screen, R.string.copy_draft).isEnabled());

        screen.click(R.string.copy_draft);
        assertTrue(screen.shown().contains(screen.text(R.string.copy_warning)));
        screen.click(R.string.continue_action);
        assertEquals(edited, clipboard(screen));
        assertTrue(screen.shown().contains(screen.text(R.string.draft_copied)));
    }

    @Test
    public void membershipRefusalIsShownAndEmptyNotesAreRefused() throws Exception {
        Screen screen = visit("unpaid@example.com", false);
        screen.click(R.string.generate);
        assertTrue(screen.shown().contains(screen.text(R.string.source_required)));
        screen.type(R.string.clinical_source, NOTES);
        screen.click(R.string.generate);
        screen.awaitIdle();
        assertTrue(screen.shown().contains(screen.text(R.string.membership_required)));
        assertNull(screen.activity.review);
    }

    @Test
    public void clarificationIsAnsweredIntoTheNotes() throws Exception {
        Screen screen = visit("thin@example.com", true);
        screen.type(R.string.clinical_source, "Cough.");
        screen.click(R.string.generate);
        screen.awaitIdle();
        assertTrue(screen.shown().contains(screen.text(R.string.clarification_questions)));
        assertNull(screen.activity.review);
        screen.type(R.string.clarification_answer, "Dry cough for two days, no fever.");
        screen.click(R.string.generate);
        screen.awaitIdle();
        assertTrue(screen.activity.source.getText().toString().endsWith("Dry cough for two days, no fever."));
        assertTrue(screen.activity.review.text().contains("Dry cough for two days, no fever."));
    }

    @Test
    public void supportInfoIsShownAndCopied() throws Exception {
        Screen screen = Screen.at(Screen.endpoint());
        choose(screen, R.string.support_account, screen.text(R.string.support_draft));
        screen.click(R.string.support_preview);
        assertTrue(screen.shown().contains("Topic: DRAFT\nDraft error: UNRECORDED"));
        screen.click(R.string.support_copy);
        assertTrue(clipboard(screen).startsWith("EnWriter Support\n"));
        assertTrue(screen.shown().contains(screen.text(R.string.support_copied)));
    }

    @Test
    public void japanesePersonalTemplateIsSavedAndUsed() throws Exception {
        Screen screen = visit("jp@example.com", true);
        choose(screen, R.string.outpatient, screen.text(R.string.japanese_outpatient));
        screen.awaitIdle();
        assertTrue(screen.shown().contains(screen.text(R.string.ui_templates_empty)));
        screen.type(R.string.personal_template_name, "私の外来");
        screen.type(R.string.personal_template_source, "【主訴】咳\n【所見】なし");
        screen.click(R.string.personal_template_extract);
        screen.awaitIdle();
        assertTrue(screen.shown().contains("私の外来\n• 主訴\n• 所見"));
        screen.click(R.string.personal_template_save);
        screen.awaitIdle();
        assertTrue(screen.shown().contains(screen.text(R.string.ui_saved_templates) + "\n• 私の外来"));

        screen.type(R.string.clinical_source, "主訴：3日前から咳がある。所見：体温37.5℃。");
        screen.click(R.string.generate);
        screen.awaitIdle();
        assertTrue(screen.activity.review.text(), screen.activity.review.text().startsWith("主訴\n"));
    }

    @Test
    public void draftIsRevisedBySectionDoseAndConversion() throws Exception {
        Screen screen = drafted("revise@example.com");
        String before = screen.activity.review.text();
        int plan = before.indexOf("PLAN\n");
        choose(screen, R.string.revision_whole_draft, String.format(screen.text(R.string.revise_one_section), "PLAN"));
        screen.type(R.string.revision_instruction, "Replace 5 days with 7 days.");
        screen.click(R.string.revision_apply);
        screen.awaitIdle();
        String after = screen.activity.review.text();
        assertEquals(before.substring(0, plan), after.substring(0, plan));
        assertTrue(after, after.endsWith("review in 7 days."));

        screen.type(R.string.revision_instruction, "I confirmed amoxicillin 500 mg daily with the patient.");
        screen.click(R.string.revision_apply);
        screen.awaitIdle();
        assertTrue(screen.activity.source.getText().toString()
                .endsWith("\nI confirmed amoxicillin 500 mg daily with the patient."));

        screen.type(R.string.revision_instruction, "Convert this to a referral letter.");
        screen.click(R.string.revision_apply);
        screen.awaitIdle();
        assertEquals(DocumentType.REFERRAL, screen.activity.type);
        assertTrue(screen.activity.review.text().startsWith("REASON FOR REFERRAL"));
        assertTrue(screen.shown().contains(screen.text(R.string.referral)));
    }

    @Test
    public void emptyRevisionIsRefused() throws Exception {
        Screen screen = drafted("norevision@example.com");
        screen.click(R.string.revision_apply);
        assertTrue(screen.shown().contains(screen.text(R.string.revision_required)));
    }

    @Test
    public void interruptedDraftIsRecoveredAfterRestart() throws Exception {
        Screen screen = visit("recover@example.com", true);
        screen.type(R.string.clinical_source, NOTES);
        Screen again = interrupted(screen, R.string.generate);
        assertNull(again.activity.review);
        assertTrue(again.shown().contains(again.text(R.string.draft_reopen_pending)));
        again.click(R.string.draft_recover_attempt);
        again.awaitIdle();
        assertTrue(again.activity.review.text().contains("Likely viral bronchitis."));
        assertFalse(again.shown().contains(again.text(R.string.draft_reopen_pending)));
        assertTrue(new Screen().activity.getSharedPreferences("draft_attempt", 0).getAll().isEmpty());
    }

    @Test
    public void revisionOfAChangedDraftIsRefused() throws Exception {
        Screen screen = drafted("stale@example.com");
        screen.type(R.string.revision_instruction, "Replace 5 days with 7 days.");
        Screen again = interrupted(screen, R.string.revision_apply);
        assertTrue(again.shown().contains(again.text(R.string.previous_draft_revision_pending)));
        again.type(R.string.edit_draft_text, again.activity.review.text() + "\nSeen alone.");
        again.click(R.string.save_draft_edit);
        again.click(R.string.revision_apply);
        assertTrue(again.shown().contains(again.text(R.string.draft_changed)));
        assertFalse(again.activity.review.text().contains("7 days"));
        assertTrue(again.shown().contains(again.text(R.string.revision_whole_draft)));
    }
}
