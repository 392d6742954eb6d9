/*
 * Tests the on-device patient list: adding, searching, editing, removing, switching visits,
 * refusing stale saves and keeping the workspace across a pause. answer, addPatient, buttons and
 * clickText are shared helpers that BoardTest and MediaTest also call. A second Screen built in
 * the same test is a fresh activity over the same stored data, which is how persistence is
 * checked.
 */
package com.fenbetor.enwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PatientsTest {
    static void answer(Screen screen, String value) {
        // Fills the first EditText of the latest dialog when a value is given; a null value only
        // confirms. The positive button is then pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (value != null) {
            screen.views(dialog.getWindow().getDecorView()).stream()
                    .filter(view -> view instanceof EditText).findFirst()
                    .ifPresent(view -> ((EditText) view).setText(value));
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An opened visit loads its templates; the page is rebuilt when they arrive.
        screen.awaitIdle();
    }

    static void addPatient(Screen screen, String label) {
        screen.click(R.string.new_patient);
        answer(screen, label);
    }

    static java.util.List<String> buttons(Screen screen) {
        // Texts of the visible buttons under the current root, in tree order, which is the
        // on-screen order the visit checks rely on.
        return screen.views(screen.root()).stream().filter(view -> view instanceof Button && view.isShown())
                .map(view -> ((Button) view).getText().toString()).collect(java.util.stream.Collectors.toList());
    }

    static void clickText(Screen screen, String text) {
        // Matches by prefix, so buttons whose label carries a suffix such as a count are still
        // found. A failure lists everything shown.
        screen.views(screen.root()).stream()
                .filter(view -> view instanceof Button && view.isShown()
                        && ((Button) view).getText().toString().startsWith(text))
                .findFirst().orElseThrow(() -> new AssertionError(text + " in\n" + screen.shown()))
                .performClick();
        screen.awaitIdle();
    }

    @Test
    public void patientsAreAddedSearchedEditedAndRemoved() throws Exception {
        Screen screen = Screen.signedIn("pat@example.com");
        addPatient(screen, "Bed 4 cough");
        addPatient(screen, "Room 9 rash");
        // The most recently added patient becomes the current one.
        assertTrue(screen.shown().contains(String.format(screen.text(R.string.patient_current), "Room 9 rash")));

        screen.type(R.string.native_patient_search, "cough");
        // The search keeps only patients whose label contains the typed text; with no match, the
        // no-matches text is shown.
        assertTrue(buttons(screen).contains("Bed 4 cough") && !buttons(screen).contains("Room 9 rash"));
        screen.type(R.string.native_patient_search, "nobody");
        assertTrue(screen.shown().contains(screen.text(R.string.ui_no_matches)));

        // An age of 1000 must be refused with a save error before a valid profile is saved.
        screen.type(R.string.patient_profile_age, "1000");
        screen.click(R.string.patient_profile);
        assertTrue(screen.shown().contains(screen.text(R.string.patient_profile_save_error)));
        screen.type(R.string.patient_profile_age, "42");
        screen.type(R.string.patient_admission_time, "2026-12-01 08:30");
        screen.type(R.string.patient_admission_bed, "7B");
        screen.click(R.string.patient_profile);
        assertTrue(screen.shown().contains(screen.text(R.string.patient_profile_saved)));
        assertEquals("42", screen.activity.patient.profile.age);
        // The typed admission time is stored with a T in place of the space between date and time.
        assertEquals("2026-12-01T08:30", screen.activity.patient.admission.started);

        screen.click(R.string.remove_local_patient);
        // The remove confirmation has no text field; one of the two patients remains.
        answer(screen, null);
        assertTrue(screen.shown().contains(screen.text(R.string.remove_local_patient_done)));
        assertEquals(1, screen.activity.store().list().size());
    }

    @Test
    public void visitsBeginListResumeAndShowAmongRecent() throws Exception {
        Screen screen = Screen.signedIn("vis@example.com");
        addPatient(screen, "Clinic A");
        String first = screen.activity.patient.visitId;
        // Confirming a new visit gives the patient a different visit id, and both visits appear in
        // the store's per-patient and recent lists.
        screen.click(R.string.new_visit);
        answer(screen, null);
        String second = screen.activity.patient.visitId;
        assertNotEquals(first, second);
        assertEquals(2, screen.activity.store().listVisits(screen.activity.patient.id).size());
        assertEquals(2, screen.activity.store().listVisitSummaries(10).size());

        // The patient's visit list comes first on screen: the current visit, then the older one.
        screen.views(screen.root()).stream()
                .filter(view -> view instanceof Button && ((Button) view).getText().toString().startsWith("Clinic A \u00b7"))
                .skip(1).findFirst().get().performClick();
        screen.idle();
        // Opening an older visit asks for confirmation before the current visit is switched.
        answer(screen, null);
        assertEquals(first, screen.activity.patient.visitId);

        // Reopened after a restart, the store still decrypts and lists the recent visits.
        Screen again = new Screen();
        assertTrue(again.shown().contains(again.text(R.string.native_recent)));
        clickText(again, "Clinic A");
        assertEquals(first, again.activity.patient.visitId);
    }

    @Test
    public void aStaleRevisionIsRefusedAndTheVisitReloaded() throws Exception {
        Screen screen = Screen.signedIn("stale@example.com");
        addPatient(screen, "Ward 2");
        PatientStore.Patient open = screen.activity.patient;
        // Saves through the store directly with the open revision, so the activity's copy becomes
        // stale. The next profile save is then refused, the visit reloaded with the new label and
        // busy cleared.
        screen.activity.store().updateDetails(open.id, open.revision, open.visitId, "Ward 2 renamed",
                open.profile, open.admission);
        screen.click(R.string.patient_profile);
        assertTrue(screen.shown().contains(screen.text(R.string.patient_save_failed)));
        assertEquals("Ward 2 renamed", screen.activity.patient.label);
        assertFalse(screen.activity.busy);
    }

    @Test
    public void theVisitWorkspaceIsSavedOnPauseAndRestoredWhenReopened() throws Exception {
        Screen screen = Screen.signedIn("keep@example.com");
        addPatient(screen, "Kept notes");
        screen.type(R.string.clinical_source, "Cough for three days, no fever.");
        // Only a pause happens before the new Screen, so pausing alone must persist the typed
        // notes.
        screen.controller.pause();

        Screen again = new Screen();
        clickText(again, "Kept notes");
        assertEquals("Cough for three days, no fever.", again.field(R.string.clinical_source).getText().toString());
    }
}
