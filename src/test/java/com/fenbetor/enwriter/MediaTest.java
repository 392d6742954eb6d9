/*
 * Tests turning a photo, recorded dictation or live captions into reviewed text that ends up in
 * the visit notes or in the patient-free tool. pickPhoto delivers a bundled image through the
 * document picker's result, and Microphone feeds synthesized speech into the shadowed AudioRecord.
 * record starts capture, waits until all of that speech has been read and stops it. openReview and
 * review then bring up the review dialog and press its confirming button. Results are checked in
 * activity.source, the visit's materials and the texts shown.
 */
package com.fenbetor.enwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.fenbetor.enwriter.stub.TestMembership;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /** Picks the committed photo of printed text through the document picker. */
    static void pickPhoto(Screen screen) {
        // Clicking the photo button starts a picker for a result. The image is registered under a
        // content URI before the result is delivered, because the activity reads that URI while
        // handling RESULT_OK. idle lets that handling run.
        screen.click(R.string.media_photo);
        ShadowActivity activity = shadowOf(screen.activity);
        Intent picker = activity.getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://com.example.documents/note.png");
        shadowOf(screen.activity.getContentResolver()).registerInputStreamSupplier(photo,
                () -> MediaTest.class.getResourceAsStream("/note.png"));
        activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        screen.idle();
    }

    /** Waits for the text to be read, opens the review and presses its confirming button. */
    static void review(Screen screen, int confirm) {
        openReview(screen);
        screen.click(confirm);
    }

    static void openReview(Screen screen) {
        // The review may already be open as a dialog, or the screen may offer media_ready_review
        // instead. The wait accepts either, and media_review is clicked only in the second case.
        screen.await(() -> reviewOpen() || screen.shown().contains(screen.text(R.string.media_ready_review)));
        if (!reviewOpen()) screen.click(R.string.media_review);
    }

    /** The photo that the open review shows inline, once it has loaded. */
    static View inlinePhoto(Screen screen) {
        // The first WebView anywhere under the current root, or null while the preview has not
        // been added yet.
        return screen.views(screen.root()).stream().filter(view -> view instanceof WebView)
                .findFirst().orElse(null);
    }

    static boolean reviewOpen() {
        // The latest dialog may already be closed, so it counts as an open review only while it is
        // showing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    static String notes(Screen screen) {
        return screen.activity.source.getText().toString();
    }

    /** Speech made with espeak-ng, as the 16 kHz mono PCM a microphone would give. */
    static byte[] speech(String words) throws Exception {
        // Runs the external espeak-ng program, which must be installed where the tests run, and
        // reads its whole WAV output.
        Process espeak = new ProcessBuilder("espeak-ng", "-v", "en-us", "-s", "170", "--stdout", words).start();
        byte[] wav = espeak.getInputStream().readAllBytes();
        // Reads the sample rate from header offset 24 and the samples from offset 44, which
        // assumes a 44-byte header followed by 16-bit little-endian mono samples.
        int rate = ByteBuffer.wrap(wav, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        short[] in = new short[(wav.length - 44) / 2];
        ByteBuffer.wrap(wav, 44, in.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(in);
        // Resamples to 16000 Hz by linear interpolation. Output sample i sits at input position
        // i*rate/16000 and mixes its two neighbours by the fractional part. For example, at a rate
        // of 22050, i=1 lands at about 1.378, giving 0.622 of in[1] plus 0.378 of in[2]. The long
        // product keeps in.length*16000 from overflowing int.
        int count = (int) ((long) in.length * 16000 / rate);
        ByteBuffer out = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            double at = i * (double) rate / 16000, part = at - (int) at;
            // Clamped to the last index, so the final output sample never reads past the input.
            int next = Math.min((int) at + 1, in.length - 1);
            out.putShort((short) Math.round(in[(int) at] * (1 - part) + in[next] * part));
        }
        return out.array();
    }

    /** The microphone gives the speech, then nothing until the recording is stopped. */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        final byte[] pcm;
        /**
         * Read by record to know that the whole speech has reached the app, so that stopping
         * earlier cannot cut the transcript short.
         */
        final AtomicBoolean spoken = new AtomicBoolean();
        /**
         * Captured by the provider on whichever thread the shadow calls it and read by the reading
         * loop, hence volatile.
         */
        volatile AudioRecord record;
        int at;

        Microphone(String words) throws Exception {
            pcm = speech(words);
            // The shadow asks for the source on every read.
            ShadowAudioRecord.setSourceProvider(record -> {
                this.record = record;
                return this;
            });
            // Granting the microphone permission keeps the start button from stopping at a
            // permission request.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            // Returns up to size bytes from the current position. For example, 10000 bytes of pcm
            // read with size 4096 give 4096, 4096 and 1808, and the fourth read reaches the
            // waiting branch.
            if (at < pcm.length) {
                int count = Math.min(size, pcm.length - at);
                System.arraycopy(pcm, at, buffer, offset, count);
                at += count;
                return count;
            }
            spoken.set(true);
            // After the speech, a read polls every 5 ms until the recording stops and then returns
            // 0 bytes; an interrupt ends the wait early.
            while (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return 0;
        }
    }

    static void record(Screen screen, int start, Microphone microphone) {
        // Waiting for spoken before pressing stop ensures every synthesized byte was read while
        // recording.
        screen.click(start);
        screen.await(microphone.spoken::get);
        screen.click(R.string.media_stop);
    }

    static Screen visit(String email) throws Exception {
        return WriterTest.visit(email, false);
    }

    @Test
    public void photoOfPrintedTextIsReadIntoTheVisitNotes() throws Exception {
        Screen screen = visit("photo@example.com");
        pickPhoto(screen);
        assertTrue(screen.shown().contains(screen.text(R.string.media_photo_ready)));
        screen.click(R.string.media_upload_image);
        openReview(screen);
        // The inline photo is added after the review opens, so the test waits for it before
        // keeping a reference.
        screen.await(() -> inlinePhoto(screen) != null);
        View photo = inlinePhoto(screen);
        screen.click(R.string.media_append);
        // Accepting the review also closes its inline preview of the photo.
        assertNull(photo.getParent());
        assertEquals("Cough for three days", notes(screen));
        // The accepted text is also kept among the visit's materials.
        assertTrue(screen.activity.materials.snapshot().contains("Cough for three days"));

        // The same photo a second time leaves the notes unchanged and reports the material as
        // already present.
        pickPhoto(screen);
        screen.click(R.string.media_upload_image);
        review(screen, R.string.media_append);
        assertEquals("Cough for three days", notes(screen));
        assertTrue(screen.shown().contains(screen.text(R.string.visit_material_already_present)));
    }

    @Test
    public void dictationIsTranscribedIntoTheVisitNotes() throws Exception {
        Screen screen = visit("dictation@example.com");
        record(screen, R.string.media_record, new Microphone("hello world"));
        screen.await(() -> screen.shown().contains(screen.text(R.string.media_audio_ready)));
        screen.click(R.string.media_upload_audio);
        review(screen, R.string.media_append);
        assertEquals("hello world", notes(screen));
    }

    @Test
    public void liveCaptionsComeOverTheSocket() throws Exception {
        Screen screen = visit("live@example.com");
        Microphone microphone = new Microphone("hello world");
        screen.click(R.string.media_live_record);
        // The first press shows only the consent text; record then presses the same button again,
        // which starts live capture.
        assertTrue(screen.shown().contains(screen.text(R.string.media_live_consent)));
        record(screen, R.string.media_live_record, microphone);
        review(screen, R.string.media_append);
        assertEquals("hello world", notes(screen));
    }

    @Test
    public void toolWithoutPatientConfirmsCopiesAndAddsItsText() throws Exception {
        Screen screen = Screen.signedIn("tool@example.com");
        // Signed in with no patient open, the tool section states that no patient is needed.
        assertTrue(screen.shown().contains(screen.text(R.string.tool_no_patient_needed)));
        pickPhoto(screen);
        screen.click(R.string.media_upload_image);
        review(screen, R.string.tool_confirm_text);
        // The reviewed text is shown after its label on a new line.
        assertTrue(screen.shown().contains(screen.text(R.string.tool_reviewed_text) + "\nCough for three days"));
        screen.click(R.string.tool_copy_text);
        assertTrue(screen.shown().contains(screen.text(R.string.tool_copied)));
        ClipboardManager clipboard = screen.activity.getSystemService(ClipboardManager.class);
        assertEquals("Cough for three days", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Once a patient is open, tool_add_to_visit puts the confirmed text into that visit's
        // notes.
        PatientsTest.addPatient(screen, "Bed 3");
        screen.click(R.string.tool_add_to_visit);
        assertTrue(screen.shown().contains(screen.text(R.string.tool_added)));
        assertEquals("Cough for three days", notes(screen));
    }

    @Test
    public void refusalsAndMissingAccessAreShown() throws Exception {
        Screen signedOut = new Screen();
        signedOut.click(R.string.media_photo);
        // Signed out, the photo button shows the login prompt instead of opening the picker.
        assertTrue(signedOut.shown().contains(signedOut.text(R.string.media_login)));

        Screen screen = visit("branches@example.com");
        screen.click(R.string.media_record);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.activity).getLastRequestedPermission();
        // The denial is fed back under the request code and permissions the activity actually
        // asked for.
        screen.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(screen.shown().contains(screen.text(R.string.media_mic_denied)));

        pickPhoto(screen);
        screen.click(R.string.media_vision_source);
        screen.click(R.string.media_vision_source);
        // After the vision source is chosen, the screen must offer the OCR fallback next to the
        // unavailable text, and the fallback's text is what gets reviewed.
        screen.await(() -> screen.shown().contains(screen.text(R.string.media_ocr_fallback)));
        assertTrue(screen.shown().contains(screen.text(R.string.media_unavailable)));
        screen.click(R.string.media_ocr_fallback);
        // The account is marked paid before confirming with append_generate, which appends the
        // text and also starts a draft, so activity.review exists once the worker is idle.
        TestMembership.markPaid("branches@example.com");
        review(screen, R.string.media_append_generate);
        assertEquals("Cough for three days", notes(screen));
        screen.awaitIdle();
        assertTrue(screen.activity.review != null);
    }

    @Test
    public void japaneseMaterialKeepsItsOriginalWhileInTheNotes() throws Exception {
        Screen screen = visit("ja@example.com");
        // With the Japanese document type chosen, the appended text must begin with a Japanese
        // heading line.
        WriterTest.choose(screen, R.string.outpatient, screen.text(R.string.japanese_outpatient));
        pickPhoto(screen);
        screen.click(R.string.media_upload_image);
        review(screen, R.string.media_append);
        assertTrue(notes(screen).startsWith("画像からの確認済みテキスト：\n"));
        // The reviewed-images button carries the count 1 after its label, which is why clickText
        // matches by prefix; opening it shows the original.
        PatientsTest.clickText(screen, screen.text(R.string.media_reviewed_images) + " 1");
        assertTrue(screen.shown().contains(screen.text(R.string.media_original)));
        ShadowDialog.getLatestDialog().dismiss();
        // Clearing the notes must also remove the reviewed-images entry, so the material is kept
        // only while its text is in the notes.
        screen.activity.source.setText("");
        assertFalse(screen.shown().contains(screen.text(R.string.media_reviewed_images)));
    }
}
