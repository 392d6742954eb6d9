/*
 * Tests sending reviewed drafts to a Bluetooth board simulated by BoardStub, installed into the
 * application before each test signs in. reviewedDraft produces the text to send by adding a
 * patient, generating a draft and accepting every proposed sentence. connect grants both Bluetooth
 * permissions first, so the connect button goes straight to the board. A send is always send_draft
 * followed by continue_action and an idle. Some checks advance the main looper clock with idleFor,
 * because the activity schedules steps with delays.
 */
package com.fenbetor.enwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.fenbetor.enwriter.stub.BoardStub;
import com.fenbetor.enwriter.stub.TestMembership;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    /**
     * Both runtime permissions are granted or reported together; a result array must hold one
     * entry for each of them.
     */
    private static final String[] BLUETOOTH = {
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Notes for the Japanese document type, so that the draft sent contains non-ASCII text.
     */
    private static final String JAPANESE_NOTES = "3日前から咳。体温38.2度、肺音清。アモキシシリン500mgを1日3回開始。";
    private Screen screen;

    /**
     * Granting before the click keeps connect from stopping at a permission request; idle then
     * runs the posted connection steps.
     */
    private void connect() {
        shadowOf(app).grantPermissions(BLUETOOTH);
        screen.click(R.string.connect);
        screen.idle();
    }

    /**
     * A substring test over all shown text, so a label inside a longer line also counts.
     */
    private boolean shows(int id) {
        return screen.shown().contains(screen.text(id));
    }

    /** A paid member's draft, generated and reviewed through the writer; returns its text. */
    private String reviewedDraft(boolean japanese) {
        // The account is marked paid and a patient opened before generating; awaitIdle lets the
        // opened visit finish loading.
        TestMembership.markPaid("board@example.com");
        PatientsTest.addPatient(screen, "Bed 2");
        screen.awaitIdle();
        if (japanese) {
            // The document-type spinner is recognised by having exactly as many items as
            // DocumentType has values. Its listener is then called directly with the chosen
            // position, so the activity handles the change before generating.
            android.widget.Spinner types = (android.widget.Spinner) screen.views(screen.root()).stream()
                    .filter(view -> view instanceof android.widget.Spinner
                            && ((android.widget.Spinner) view).getCount() == DocumentType.values().length)
                    .findFirst().get();
            int at = DocumentType.JAPANESE_OUTPATIENT.ordinal();
            types.setSelection(at);
            types.getOnItemSelectedListener().onItemSelected(types, null, at, at);
            screen.awaitIdle();
        }
        screen.type(R.string.clinical_source, japanese ? JAPANESE_NOTES : "Cough for three days. Temp 38.2 C, lungs clear. Start amoxicillin 500 mg three times daily.");
        screen.click(R.string.generate);
        screen.awaitIdle();
        while (screen.shown().contains(screen.text(R.string.keep_sentence))) screen.click(R.string.keep_sentence);
        return screen.activity.review.text();
    }

    @Test
    public void sendsTheReviewedDraftAfterAskingForBluetooth() throws Exception {
        // A board installed with false is the kind the Japanese test below refuses with
        // jp_board_required.
        BoardStub board = BoardStub.install(app, false);
        screen = Screen.signedIn("board@example.com");
        String draft = reviewedDraft(false);
        // Without the permissions, connect only shows bluetooth_required and asks for them. The
        // grant is then fed back by hand under the request code the activity used.
        screen.click(R.string.connect);
        assertTrue(shows(R.string.bluetooth_required));
        assertEquals(14, shadowOf(screen.activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(BLUETOOTH);
        screen.activity.onRequestPermissionsResult(14, BLUETOOTH,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        screen.idle();
        assertTrue(shows(R.string.board_connected));

        screen.click(R.string.send_draft);
        screen.click(R.string.continue_action);
        screen.idle();
        // The board must have received exactly one typed text, equal to the reviewed draft.
        assertEquals(List.of(draft), board.typed());
        assertTrue(shows(R.string.board_finished));
        // One transfer per connection: the next send needs a new connection.
        screen.click(R.string.send_draft);
        assertTrue(shows(R.string.connect_first));
        screen.click(R.string.reconnect);
        screen.idle();
        assertTrue(shows(R.string.board_connected));
        // Both the first connection and the reconnect reached the board, so the stub records two.
        assertEquals(2, board.connections().size());
    }

    @Test
    public void sendsAJapaneseDocumentOnlyToAJapaneseBoard() throws Exception {
        BoardStub.install(app, false);
        screen = Screen.signedIn("board@example.com");
        String draft = reviewedDraft(true);
        connect();
        screen.click(R.string.send_draft);
        assertTrue(shows(R.string.jp_board_required));

        // A stub installed with true is the board the next connect finds, and there the same draft
        // is accepted.
        BoardStub board = BoardStub.install(app, true);
        screen.click(R.string.connect);
        screen.idle();
        screen.click(R.string.send_draft);
        screen.click(R.string.continue_action);
        screen.idle();
        assertEquals(List.of(draft), board.typed());
    }

    @Test
    public void provesAJapaneseBoardAndSendsALengthProbe() throws Exception {
        BoardStub board = BoardStub.install(app, true);
        screen = Screen.signedIn("speech@example.com");
        connect();
        // Before the media-board proof the service refuses local speech for this token; after the
        // proof the same query allows it.
        assertFalse(ServiceClient.localSpeechAllowed(Screen.endpoint(), screen.activity.token()));
        screen.click(R.string.verify_media_board);
        // The proof goes out in chunks 20 ms apart, so the board's clock has to move.
        screen.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return !screen.activity.busy && shows(R.string.verify_media_done);
        });
        assertTrue(ServiceClient.localSpeechAllowed(Screen.endpoint(), screen.activity.token()));

        screen.click(R.string.jp_length_probe_send);
        screen.click(R.string.continue_action);
        screen.idle();
        // The board must receive exactly the probe that JapaneseLengthProbe.create(2000, 20)
        // builds, and the check text is formatted with the same two numbers.
        assertEquals(List.of(JapaneseLengthProbe.create(2000, 20)), board.typed());
        assertTrue(screen.shown().contains(String.format(screen.text(R.string.jp_length_probe_check), 2000, 20)));
    }

    @Test
    public void setupGuideShowsItsSteps() {
        // A bare Screen has no sign-in and no saved endpoint, and the setup guide is shown.
        screen = new Screen();
        assertTrue(shows(R.string.ui_setup_title));
        assertTrue(shows(R.string.ui_step_usb));
        // The last step is found by content description rather than by button text; clicking it
        // must show that step's text.
        View last = screen.views(screen.root()).stream()
                .filter(view -> screen.text(R.string.ui_step_send).equals(String.valueOf(view.getContentDescription())))
                .findFirst().get();
        last.performClick();
        assertTrue(shows(R.string.ui_step_send));
    }

    @Test
    public void reportsAMissingBoardAnIncompatibleOneAndAFailedCommit() throws Exception {
        BoardStub board = BoardStub.install(app, false);
        board.setPresent(false);
        screen = Screen.signedIn("board@example.com");
        connect();
        // Moves the looper clock 13 seconds on, so the activity's delayed not-found report runs
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertTrue(shows(R.string.board_not_found));

        board.setPresent(true);
        // A version reply other than BoardStub.EN_VERSION must be refused as incompatible.
        board.version = "VERSION:V2.0.0|";
        screen.click(R.string.connect);
        screen.idle();
        assertTrue(shows(R.string.board_incompatible));

        board.version = BoardStub.EN_VERSION;
        // With failWrite set, the transfer fails; both the failure text and the send warning must
        // be shown.
        board.failWrite = "E2C";
        // Adds another patient and draft; only its side effect of preparing a draft to send is
        // used here.
        reviewedDraft(false);
        screen.click(R.string.connect);
        screen.idle();
        screen.click(R.string.send_draft);
        screen.click(R.string.continue_action);
        screen.idle();
        assertTrue(shows(R.string.send_failed));
        assertTrue(shows(R.string.send_warning));
    }
}
