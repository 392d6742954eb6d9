/*
 * Drives photo and audio capture for a note page: buttons launch a document picker or a microphone
 * permission flow, then a recorder with optional live captioning, then a background upload whose
 * text is shown in an editable review dialog before being handed to the Host. A generation
 * counter, epoch, is captured by every asynchronous step (picker, permission request, recorder
 * callback, upload thread, dialogs) and compared on return, so invalidate cancels all of them by
 * bumping it. Photos and audio segments are uploaded one per call, each result re-entering
 * submitClicked until all are read. Accepted Japanese-language text keeps its source media in a
 * bounded reviewedOriginals map that page views can list and reopen later. render recomputes every
 * control's visibility and enablement from this shared state after each change.
 */
package com.fenbetor.enwriter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Manages privacy-gated image and short-audio capture for one patient-page session. */
final class ClinicalMedia {
    /**
     * Upper bound on images taken from one picker result; a larger selection is rejected whole
     * with media_photo_limit rather than truncated.
     */
    private static final int MAX_PHOTOS = 6;
    /**
     * Request codes matched in activityResult and permissionResult; results carrying any other
     * code are ignored.
     */
    private static final int IMAGE = 5421;
    private static final int MIC = 5422;
    private final Activity activity;
    private final Host host;
    /**
     * When true, the review confirms text instead of appending to a page, the live-record and
     * vision buttons stay hidden, and reviewed originals are never retained.
     */
    private final boolean standalone;
    private final int imageRequest;
    private final int micRequest;
    /**
     * Whether RecordedSpeech reports on-device transcription, fixed at construction;
     * useLocalSpeech further excludes Japanese.
     */
    private final boolean localRecordedSpeech;
    private Button image, record, liveRecord, submit, discard, vision;
    private TextView status, liveCaption;
    /**
     * In standalone mode selects which single capture button render shows: record when true, image
     * when false.
     */
    private boolean standaloneAudioTool;

    /**
     * Callbacks into the owning page: editability, account token and endpoint, document language,
     * localized strings, and the append targets used after review.
     */
    interface Host {
        boolean editable();
        boolean containsConfirmed(String text);
        void append(String text);
        void appendAndDraft(String text);
        boolean canAppend(String text);
        String token();
        String endpoint();
        String documentLanguage();
        String text(int id);
    }

    /**
     * Page instances use the base request codes.
     */
    ClinicalMedia(Activity activity, Host host) { this(activity, host, false); }
    ClinicalMedia(Activity activity, Host host, boolean standalone) {
        this.activity = activity; this.host = host; this.standalone = standalone;
        // Standalone tools use their own request codes.
        imageRequest = standalone ? IMAGE + 10 : IMAGE;
        micRequest = standalone ? MIC + 10 : MIC;
        boolean localAvailable;
        // The availability probe runs once; an IOException from it is treated as available.
        try { localAvailable = RecordedSpeech.available(activity); } catch (IOException ignored) { localAvailable = true; }
        localRecordedSpeech = localAvailable;
    }

    /**
     * Switches a standalone tool between image and audio; invalidate drops whatever the previous
     * tool captured before render swaps the visible button.
     */
    void selectStandaloneTool(boolean audio) {
        invalidate();
        standaloneAudioTool = audio;
        render();
    }

    /**
     * Creates a button labelled through host.text, wires it to action and appends it to parent;
     * every control in this class is built here.
     */
    private Button button(LinearLayout parent, int label, Runnable action) {
        Button button = new Button(activity);
        button.setText(host.text(label));
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        parent.addView(button);
        return button;
    }

    /**
     * Single-row layout: the capture buttons go into a new horizontal row with an 8dp top margin,
     * and the status views go into parent itself.
     */
    void addControls(LinearLayout parent) {
        LinearLayout row = new LinearLayout(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        // Density converts dp to pixels, e.g. 8 × 2.0 gives 16 px on a density-2 screen.
        params.topMargin = Math.round(8 * activity.getResources().getDisplayMetrics().density);
        parent.addView(row, params);
        addControls(parent, row, false);
    }
    /**
     * Builds every control; it must run before render does anything, since render returns early
     * while status is null. composerIcons swaps the two capture buttons for 48dp icon buttons.
     */
    void addControls(LinearLayout statusContainer, LinearLayout buttons, boolean composerIcons) {
        image = button(buttons, R.string.media_photo, this::pickImage);
        record = button(buttons, R.string.media_record, this::recordClicked);
        if (composerIcons) {
            styleComposerIcon(image, R.drawable.front_scan);
            styleComposerIcon(record, R.drawable.front_mic);
            // The record icon switches to a stop glyph through the selected state, which render
            // sets while a recorder exists.
            StateListDrawable recording = new StateListDrawable();
            recording.addState(new int[] { android.R.attr.state_selected },
                    activity.getDrawable(R.drawable.front_record_stop));
            recording.addState(new int[0], activity.getDrawable(R.drawable.front_mic));
            record.setForeground(recording);
        } else {
            // Without icons, the capture buttons start with the filled audio-tool styling and full
            // width.
            emphasizeStandaloneCapture(true);
            image.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            record.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        }
        // Live recording, status text, live caption, the submit/discard row and the vision button
        // always go into the status container.
        liveRecord = button(statusContainer, R.string.media_live_record,
                this::confirmLiveRecording);
        status = new TextView(activity);
        statusContainer.addView(status);
        liveCaption = new TextView(activity);
        statusContainer.addView(liveCaption);
        LinearLayout actions = new LinearLayout(activity);
        statusContainer.addView(actions);
        submit = button(actions, R.string.media_upload_image, this::submitClicked);
        // Discard maps straight to invalidate, so it also cancels a running upload or recording.
        discard = button(actions, R.string.media_discard, this::invalidate);
        vision = button(statusContainer, R.string.media_vision_source, this::visionClicked);
        render();
    }

    /**
     * Applies the filled primary surface with white text when audioTool is true, otherwise the
     * plain action surface with the other fixed text colour, to both capture buttons.
     */
    void emphasizeStandaloneCapture(boolean audioTool) {
        final int surface = audioTool ? R.drawable.front_primary_action : R.drawable.front_action;
        final int text = audioTool ? 0xffffffff : 0xff176351;
        image.setBackgroundResource(surface);
        image.setTextColor(text);
        record.setBackgroundResource(surface);
        record.setTextColor(text);
    }

    /**
     * Sizes a button to a 48dp square with an 8dp start margin, makes its text transparent and
     * draws the icon centred as foreground; padding is removed so the icon is not pushed off
     * centre.
     */
    private void styleComposerIcon(Button button, int drawable) {
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                Math.round(48 * density), Math.round(48 * density));
        params.setMarginStart(Math.round(8 * density));
        button.setLayoutParams(params);
        button.setTextColor(Color.TRANSPARENT);
        button.setForeground(activity.getDrawable(drawable));
        button.setForegroundGravity(Gravity.CENTER);
        button.setPadding(0, 0, 0, 0);
    }

    /**
     * Generation counter changed only by invalidate; async callbacks capture it and drop their
     * result once it differs.
     */
    private long epoch;
    /**
     * Epoch at which the image picker was launched, or -1 when none is outstanding; while set it
     * blocks a second picker and any recording.
     */
    private long imageEpoch = -1;
    /**
     * Same for the microphone permission request; livePermission records whether that request was
     * for live captioning.
     */
    private long permissionEpoch = -1;
    /**
     * Cancellation handle for the in-flight upload, cleared when its result arrives or on
     * invalidate.
     */
    private MediaUpload.Request upload;
    private boolean livePermission;
    /**
     * Set once by close; every callback and render checks it and does nothing afterwards.
     */
    private boolean closed;
    private boolean uploading;
    /**
     * Non-null exactly while a VisitRecording is capturing; its finished callback clears it on the
     * UI thread.
     */
    private VisitRecording recorder;
    /**
     * Picked image URIs in selection order without duplicates; extractedPhotos and photoDigests
     * grow in step, one entry per successfully read photo, so extractedPhotos.size() is the index
     * of the next photo to upload.
     */
    private final List<Uri> photos = new ArrayList<>();
    private final List<String> extractedPhotos = new ArrayList<>();
    private final List<byte[]> photoDigests = new ArrayList<>();
    /**
     * Recorded segments and their transcripts; replaced rather than cleared when
     * retainReviewedOriginal hands the current instance to a reviewed original.
     */
    private VisitAudioSegments audio = new VisitAudioSegments();
    /**
     * Reviewed text mapped to its source media, in insertion order so trimming evicts the oldest
     * entries first.
     */
    private final LinkedHashMap<String, ReviewedOriginal> reviewedOriginals = new LinkedHashMap<>();
    /**
     * Photo index to up to three uncertain rows, for photos read as partial; the first key decides
     * which page the inline preview opens on.
     */
    private final LinkedHashMap<Integer, List<String>> partialPhotoRows = new LinkedHashMap<>();
    /**
     * Set when any partial Japanese photo read flagged a dose review; the review dialog then
     * demands an explicit checkbox before confirming.
     */
    private boolean doseReviewRequired;
    /**
     * visionRequested means the user consented to the vision route; imageRouteChosen means a photo
     * upload has started, which hides the consent button; visionFallbackAvailable means the last
     * vision attempt failed in a way that allows one OCR retry.
     */
    private boolean visionRequested, imageRouteChosen, visionFallbackAvailable;
    /**
     * Photo index at which the OCR retry was last used, so the same photo is not offered the retry
     * twice.
     */
    private int lastOcrFallback = -1;
    /**
     * Combined text awaiting review; while non-null, further recording and re-uploading are
     * blocked.
     */
    private String recognized;
    /**
     * Language frozen at the first upload, so later segments, headings and review checks use it
     * even if the document language changes mid-capture.
     */
    private boolean recognitionStarted;
    private String recognitionLanguage;
    private static final int MAX_REVIEWED_ORIGINALS = 8;
    /**
     * Cap on PCM bytes summed over all retained recordings; trimReviewedOriginals evicts until the
     * total is under it.
     */
    private static final int TOTAL_ORIGINAL_PCM_BYTES = 9_600_000;
    /**
     * String resource shown in the status line, 0 for none.
     */
    private int message;
    private RealtimeSpeech liveSpeech;
    /**
     * Numbers each RealtimeSpeech so events from a replaced socket are ignored; liveSegment holds
     * the finished PCM until the server's completed transcript arrives, and liveText is the
     * caption shown.
     */
    private long liveSession;
    private byte[] liveSegment;
    private String liveText = "";
    /**
     * Open review and page-choice dialogs; a non-null value prevents opening a second one.
     */
    private AlertDialog review, originalPageChoice;
    private OriginalMediaPreview original, inlineOriginal;

    /**
     * Gate for every user-initiated capture or upload: refuses silently when closed or not
     * editable, and with a login message when token or endpoint is empty.
     */
    private boolean ready() {
        if (closed || !host.editable()) return false;
        if (host.token().isEmpty() || host.endpoint().isEmpty()) {
            message = R.string.media_login; render(); return false;
        }
        return true;
    }

    /**
     * Launches the system document picker for one or more JPEG, PNG or WebP images; ignored while
     * another picker or permission request is outstanding.
     */
    private void pickImage() {
        if (!ready() || imageEpoch >= 0 || permissionEpoch >= 0) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"image/jpeg", "image/png", "image/webp"});
        // Stamping the epoch before launch lets activityResult discard a result that arrives after
        // invalidate.
        imageEpoch = epoch;
        try { activity.startActivityForResult(intent, imageRequest); }
        catch (ActivityNotFoundException ignored) { imageEpoch = -1; message = R.string.media_pick_failed; }
        render();
    }

    /**
     * Accepts picked images only when the picker was launched in the current epoch. A single pick
     * arrives through getData with no ClipData and counts as one. Any null, non-content or
     * own-package URI empties the whole selection, so a mixed pick ends in media_pick_failed
     * rather than a partial set.
     */
    void activityResult(int requestCode, int result, Intent data) {
        if (requestCode != imageRequest) return;
        // The pending marker is cleared before the checks so a cancelled or stale result still
        // frees the controls.
        long started = imageEpoch; imageEpoch = -1;
        if (started == epoch && !closed && result == Activity.RESULT_OK && data != null && host.editable()) {
            ClipData clip = data.getClipData();
            int count = clip == null ? 1 : clip.getItemCount();
            // For example seven images exceed MAX_PHOTOS of 6 and leave photos untouched.
            if (count > MAX_PHOTOS) message = R.string.media_photo_limit;
            else {
                for (int i = 0; i < count; i++) {
                    Uri uri = clip == null ? data.getData()
                            : clip.getItemAt(i).getUri();
                    if (uri == null || !"content".equals(uri.getScheme())
                            || activity.getPackageName().equals(uri.getAuthority())) {
                        // The clear also drops URIs already added from this clip.
                        photos.clear(); break;
                    }
                    // Duplicates in a clip are skipped, so the same URI picked twice counts once.
                    if (!photos.contains(uri)) photos.add(uri);
                }
                message = photos.isEmpty() ? R.string.media_pick_failed : R.string.media_photo_ready;
            }
        }
        render();
    }

    /**
     * The record button toggles: stopping lets finished deliver the PCM; otherwise a normal,
     * non-live recording is requested.
     */
    private void recordClicked() { if (recorder != null) recorder.stop(); else requestRecording(false); }

    /**
     * Asks for consent before live captioning; the captured epoch makes the positive button do
     * nothing if the media was invalidated while the dialog was open. Japanese documents never get
     * this dialog.
     */
    private void confirmLiveRecording() {
        if ("ja".equals(host.documentLanguage())) return;
        long started = epoch;
        new AlertDialog.Builder(activity).setTitle(host.text(R.string.media_live_record))
                .setMessage(host.text(R.string.media_live_consent))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.media_live_record, (dialog, which) -> {
                    if (started == epoch) requestRecording(true);
                })
                .show();
    }

    /**
     * Starts only when nothing else is in flight, no photos are picked, nothing awaits review and
     * at least 2 PCM bytes of budget remain; live recording also requires every earlier segment to
     * be transcribed, since its own transcript completes the new segment directly.
     */
    private void requestRecording(boolean live) {
        if (!ready() || permissionEpoch >= 0 || imageEpoch >= 0 || uploading
                || recorder != null || liveSpeech != null || !photos.isEmpty()
                || recognized != null || audio.remainingPcmBytes() < 2
                || (live && audio.completed() != audio.size())) return;
        // Without the permission the request is parked under permissionEpoch and resumed by
        // permissionResult.
        if (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) startRecording(live);
        else {
            permissionEpoch = epoch;
            livePermission = live;
            activity.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, micRequest);
            render();
        }
    }

    /**
     * Resumes a parked recording request only if the grant arrives in the same epoch; an empty
     * results array counts as denied.
     */
    void permissionResult(int requestCode, int[] results) {
        if (requestCode != micRequest) return;
        // Both pending fields are reset first so a stale or denied result still unblocks the
        // controls.
        long started = permissionEpoch; permissionEpoch = -1;
        boolean live = livePermission; livePermission = false;
        if (started == epoch && !closed && host.editable()) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording(live);
            }
            else message = R.string.media_mic_denied;
        }
        render();
    }

    /**
     * Opens an optional RealtimeSpeech socket, then starts a VisitRecording bounded by the
     * remaining audio budget, streaming samples to the socket when live. Callbacks hop to the UI
     * thread and check the epoch, and for socket events the session number, before touching state.
     */
    private void startRecording(boolean live) {
        if (live && "ja".equals(host.documentLanguage())) {
            // Live captions are not offered for Japanese documents.
            message = R.string.media_ja_recorded;
            render();
            return;
        }
        final long started = epoch; liveText = "";
        if (live) {
            // A fresh session number makes events still queued from an earlier socket fall
            // through.
            final long session = ++liveSession;
            try {
                liveSpeech = new RealtimeSpeech(host.endpoint(), host.token(), new RealtimeSpeech.Listener() {
                    @Override public void onEvent(String json) {
                        activity.runOnUiThread(() -> { if (session == liveSession) onLiveEvent(started, json); });
                    }
                    @Override public void onClosed() {
                        activity.runOnUiThread(() -> { if (session == liveSession) liveFailed(started); });
                    }
                });
            } catch (IOException | RuntimeException ignored) {
                // If the live socket cannot be created nothing is recorded, and the message points
                // the user to the recorded fallback.
                message = liveFallbackMessage(); render(); return;
            }
        }
        // Captured locally so the recorder callbacks keep referring to this socket even after
        // clearLive nulls the field.
        final RealtimeSpeech speech = liveSpeech;
        try {
            recorder = new VisitRecording(audio.remainingPcmBytes());
            recorder.start(new VisitRecording.Listener() {
                @Override public void samples(byte[] pcm, int length) {
                    // Runs on the recorder's thread and only forwards raw PCM, touching no UI
                    // state.
                    if (speech != null) speech.send(pcm, length);
                }
                @Override public void finished(byte[] pcm) {
                    activity.runOnUiThread(() -> {
                        if (closed || started != epoch) return;
                        recorder = null;
                        // When audio.add rejects the segment, any live socket is dropped with it.
                        if (!audio.add(pcm)) { clearLive(); message = R.string.media_record_failed; }
                        else if (speech != null && liveSpeech == speech) {
                            // For live recording the PCM waits in liveSegment for the completed
                            // event; if the same socket is still open 20 seconds later, the
                            // attempt is treated as failed.
                            liveSegment = pcm; speech.finish(); message = R.string.media_working;
                            status.postDelayed(() -> { if (liveSpeech == speech) liveFailed(started); },
                                    20_000);
                        } else message = speech == null
                                ? (useLocalSpeech() ? R.string.media_audio_ready_local
                                        : R.string.media_audio_ready)
                                : liveFallbackMessage();
                        render();
                    });
                }
            });
            // The socket connects only after the recorder has started, so a recorder failure never
            // leaves an open connection.
            if (speech != null) speech.connect();
            message = R.string.media_recording;
        } catch (IOException | RuntimeException ignored) {
            // On failure any half-started recorder is stopped and the live socket cancelled.
            if (recorder != null) recorder.stop(); recorder = null;
            clearLive(); message = R.string.media_record_failed;
        }
        render();
    }

    /**
     * Parses one live-caption event: update replaces the shown caption, completed attaches the
     * final transcript to the held segment, ready is ignored, and any other type, malformed JSON
     * or text over 20,000 characters abandons live mode through liveFailed.
     */
    private void onLiveEvent(long started, String json) {
        if (closed || started != epoch || liveSpeech == null) return;
        try {
            JSONObject event = new JSONObject(json);
            switch (event.getString("type")) {
                case "ready" -> {}
                case "update" -> {
                    liveText = event.getString("text");
                    if (liveText.length() > 20_000) liveFailed(started); else render();
                }
                case "completed" -> {
                    String text = event.getString("text").trim();
                    if (liveSegment == null || text.isEmpty() || text.length() > 20_000) {
                        liveFailed(started);
                    } else {
                        // Completing the segment with the live transcript leaves no audio to
                        // upload, so the next submit goes straight to review.
                        audio.complete(liveSegment, text); clearLive();
                        liveText = text; message = R.string.media_ready_review; render();
                    }
                }
                default -> liveFailed(started);
            }
        } catch (JSONException | IllegalArgumentException ignored) { liveFailed(started); }
    }

    /**
     * Returns once liveSpeech is null, so the 20-second timer, a socket close and a bad event can
     * all fire without double handling; the recorded segment stays in audio for normal
     * transcription.
     */
    private void liveFailed(long started) {
        if (closed || started != epoch || liveSpeech == null) return;
        clearLive();
        message = liveFallbackMessage(); render();
    }

    private int liveFallbackMessage() {
        return useLocalSpeech() ? R.string.media_live_fallback_local
                : R.string.media_live_fallback;
    }

    /**
     * On-device transcription is used when available unless the language is Japanese; the frozen
     * recognitionLanguage wins once an upload has started, otherwise the current document language
     * decides.
     */
    private boolean useLocalSpeech() {
        return localRecordedSpeech
                && !"ja".equals(recognitionStarted ? recognitionLanguage
                        : host.documentLanguage());
    }

    private void clearLive() {
        // Fields are cleared before cancel so a callback triggered by cancel finds liveSpeech null
        // and stops.
        RealtimeSpeech speech = liveSpeech; liveSpeech = null;
        liveSegment = null; liveText = "";
        if (speech != null) speech.cancel();
    }

    /**
     * Stops capture when the activity goes to the background; the recorded part still arrives
     * through finished and is kept.
     */
    void stopRecordingForBackground() {
        if (recorder != null) recorder.stop();
        closeOriginal();
    }

    private void submitClicked() { submitMedia(false); }

    /**
     * Processes one unit per call: the next unread photo, else the next untranscribed audio
     * segment; with nothing left to upload but segments present it combines them for review. The
     * upload runs on a background thread, and its UI-thread continuation calls submitClicked again
     * until all photos or segments are read, then builds recognized and opens the review.
     */
    private void submitMedia(boolean ocrFallback) {
        if (!ready() || uploading || recorder != null || liveSpeech != null || permissionEpoch >= 0) return;
        if (ocrFallback && !visionFallbackAvailable) return;
        // Already-recognized text skips uploading and only reopens the review.
        if (recognized != null) { showReview(); return; }
        if (photos.isEmpty() && audio.nextRecording() == null) {
            if (audio.size() != 0) { recognized = audio.combined(); showReview(); }
            return;
        }
        long started = epoch;
        int photoIndex = extractedPhotos.size();
        // With three photos and two already extracted, photoIndex is 2 and photos.get(2) is
        // uploaded next.
        final Uri photo = photos.isEmpty() ? null : photos.get(photoIndex);
        if (photo != null) imageRouteChosen = true;
        if (ocrFallback) lastOcrFallback = photoIndex;
        // Cleared now so the retry button cannot start a second concurrent request.
        visionFallbackAvailable = false;
        // The vision route applies only to photo uploads the user consented to, never to the OCR
        // retry itself.
        final boolean visionRequest = photo != null && visionRequested && !ocrFallback;
        byte[] local = audio.nextRecording();
        final String endpoint = host.endpoint(), token = host.token();
        // The language is frozen at the first upload of a capture and reset only by invalidate.
        if (!recognitionStarted) {
            recognitionLanguage = host.documentLanguage();
            recognitionStarted = true;
        }
        final String language = recognitionLanguage;
        final boolean localSpeech = useLocalSpeech();
        final MediaUpload.Request request = upload = new MediaUpload.Request();
        uploading = true; message = R.string.media_working; render();
        new Thread(() -> {
            String text = null; byte[] hash = null;
            int result = R.string.media_failed;
            boolean canFallbackToOcr = false;
            List<String> partialRows = null;
            boolean doseReview = false;
            try {
                // Local transcription handles audio only; photos and server-side audio both go
                // through MediaUpload.
                if (local != null && localSpeech) {
                    text = RecordedSpeech.transcribe(activity, endpoint, token,
                            local, request);
                    // A blank local transcript becomes null text with media_empty, which the UI
                    // shows instead of a review.
                    if (!text.isEmpty()) result = R.string.media_failed;
                    else { text = null; result = R.string.media_empty; }
                } else {
                    // Without a photo the recorded audio itself is uploaded.
                    byte[] bytes = local;
                    if (photo != null) {
                        try (InputStream input = activity.getContentResolver()
                                .openInputStream(photo)) {
                            // Image bytes are read through the content resolver with a 10 MiB cap,
                            // and their digest is stored beside the extracted text for the
                            // original-media preview.
                            bytes = MediaUpload.readBounded(input, MediaUpload.MAX_BYTES);
                        }
                        hash = MediaUpload.digest(bytes);
                    }
                    MediaUpload.Response response = MediaUpload.send(endpoint, token,
                            bytes, local != null, visionRequest, language, request);
                    JSONObject body;
                    // A non-JSON body is treated as empty, so code becomes an empty string and
                    // errorMessage decides from the status alone.
                    try { body = new JSONObject(response.body); }
                    catch (JSONException ignored) { body = new JSONObject(); }
                    String code = body.optString("code");
                    // Success needs both HTTP 200 and code OK; data.text is used only when it is a
                    // JSON string.
                    if (response.status == 200 && "OK".equals(code)) {
                        JSONObject data = body.optJSONObject("data");
                        String outcome = data == null ? "" : data.optString("status");
                        String quality = data == null ? "" : data.optString("qualityState");
                        String draft = data != null && data.opt("text") instanceof String
                                ? data.getString("text") : "";
                        // MediaAcceptance decides whether the draft may go to review; every other
                        // verdict leaves text null and only picks a message.
                        MediaAcceptance.Result decided = MediaAcceptance.check(
                                local != null, outcome, quality, draft, language);
                        if (decided == MediaAcceptance.Result.REVIEW) {
                            text = draft.trim(); result = R.string.media_failed;
                            // Partial photo reads keep up to three uncertain rows for the review
                            // prompt, and Japanese ones also check for a dose-review flag.
                            if (photo != null && "partial".equals(quality)) {
                                partialRows = uncertainImageRows(data);
                                doseReview = "ja".equals(language)
                                        && hasImageDoseWarning(data);
                            }
                        }
                        else if (decided == MediaAcceptance.Result.UNCERTAIN) result = R.string.media_uncertain;
                        else if (decided == MediaAcceptance.Result.INCOMPLETE_AUDIO) {
                            result = R.string.media_audio_tail_unverified;
                        } else if (decided == MediaAcceptance.Result.UNAVAILABLE) {
                            result = R.string.media_unavailable;
                        }
                        else if (decided == MediaAcceptance.Result.EMPTY) result = R.string.media_empty;
                        // Any non-review verdict permits the OCR retry, which takes effect only if
                        // this was a vision request.
                        canFallbackToOcr = decided != MediaAcceptance.Result.REVIEW;
                    } else {
                        result = errorMessage(response.status, code);
                        // Among HTTP errors, only a failed or unavailable vision provider allows
                        // the OCR retry.
                        canFallbackToOcr = (response.status == 502
                                && "VISION_PROVIDER_FAILED".equals(code))
                                || (response.status == 503 && "VISION_UNAVAILABLE".equals(code));
                    }
                }
            } catch (ServiceClient.AccountException reason) {
                result = errorMessage(reason.status, reason.code);
            } catch (Exception reason) {
                // Exception messages from the upload helpers are matched verbatim to pick the
                // size, format or unavailable message; any other exception is a generic failure.
                result = "Payload too large".equals(reason.getMessage())
                        || "Invalid attachment size".equals(reason.getMessage())
                        ? R.string.media_size
                        : "Unsupported image format".equals(reason.getMessage())
                                ? R.string.media_format
                                : "Unknown shared backend mount".equals(reason.getMessage())
                                        ? R.string.media_unavailable : R.string.media_failed;
            } catch (LinkageError reason) { result = R.string.media_unavailable; }
            // Effectively final copies for the UI-thread lambda.
            final String finalText = text; final byte[] digest = hash;
            final List<String> reviewedRows = partialRows;
            final boolean requiresDoseConfirmation = doseReview;
            // The retry is offered only for vision requests.
            final int finalResult = result; final boolean finalCanFallback = visionRequest
                    && canFallbackToOcr;
            activity.runOnUiThread(() -> {
                // Drops the result if invalidate or close ran meanwhile.
                if (closed || started != epoch) return;
                // If the account or endpoint changed during the upload, the whole capture is
                // discarded rather than mixing results from two sessions.
                if (!endpoint.equals(host.endpoint()) || !token.equals(host.token())) {
                    invalidate(); return;
                }
                uploading = false; upload = null;
                // Offered only when the read failed and this photo has not already been retried as
                // OCR.
                visionFallbackAvailable = finalCanFallback && finalText == null
                        && lastOcrFallback != photoIndex;
                // A successful photo read is appended at photoIndex; with photos left, the next
                // one is uploaded at once.
                if (photo != null && finalText != null) {
                    extractedPhotos.add(finalText); photoDigests.add(digest);
                    if (reviewedRows != null) partialPhotoRows.put(photoIndex, reviewedRows);
                    doseReviewRequired |= requiresDoseConfirmation;
                    if (extractedPhotos.size() < photos.size()) {
                        message = R.string.media_photo_ready; render(); submitClicked();
                        return;
                    }
                }
                // For audio, the transcript is stored against its segment and the next
                // untranscribed segment is uploaded.
                if (local != null && finalText != null) {
                    audio.complete(local, finalText);
                    if (audio.completed() < audio.size()) {
                        message = R.string.media_audio_ready; render(); submitClicked(); return;
                    }
                }
                // recognized becomes the photo text, the headed photo texts, or all segment
                // transcripts combined; a failure leaves it null and shows finalResult.
                recognized = finalText == null ? null
                        : local == null ? combinedPhotos() : audio.combined();
                message = recognized == null ? finalResult : R.string.media_ready_review;
                render();
                // The review opens automatically only while the activity has focus; otherwise the
                // submit button, now labelled review, reopens it.
                if (recognized != null && host.editable() && activity.hasWindowFocus()) showReview();
            });
        }, "visit-media").start();
    }

    /**
     * The same button either retries the failed photo as OCR or, before any photo upload, asks for
     * vision consent.
     */
    private void visionClicked() {
        if (visionFallbackAvailable) submitMedia(true);
        else if (!imageRouteChosen) confirmVision();
    }

    /**
     * On consent, re-checks that the same photos are still pending and untried before starting the
     * upload through the vision route.
     */
    private void confirmVision() {
        long started = epoch;
        new AlertDialog.Builder(activity).setTitle(host.text(R.string.media_vision_source))
                .setMessage(host.text(R.string.media_vision_consent))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.media_vision_source, (dialog, which) -> {
                    if (closed || epoch != started || photos.isEmpty()
                            || imageRouteChosen || !ready()) return;
                    visionRequested = true; submitClicked();
                }).show();
    }

    /**
     * One photo returns its text unchanged; several are joined with blank lines under numbered
     * headings, e.g. two photos give "Image 1:" then its text, a blank line, then "Image 2:" and
     * its text, with a Japanese heading when the recognition language is ja.
     */
    private String combinedPhotos() {
        if (extractedPhotos.size() == 1) return extractedPhotos.get(0);
        StringBuilder source = new StringBuilder();
        for (int i = 0; i < extractedPhotos.size(); i++) {
            if (i > 0) source.append("\n\n");
            source.append("ja".equals(recognitionLanguage) ? "画像 " : "Image ")
                    .append(i + 1).append(":\n")
                    .append(extractedPhotos.get(i));
        }
        return source.toString();
    }

    // True when any of the first 100 uncertain items asks for a dose review.
    private static boolean hasImageDoseWarning(JSONObject data) {
        JSONArray items = data.optJSONArray("uncertainItems");
        // A missing array means no warning, and non-object items are skipped rather than raising
        // errors.
        if (items == null) return false;
        for (int i = 0; i < Math.min(items.length(), 100); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && "OCR_DOSE_REVIEW".equals(item.optString("reasonCode"))) {
                return true;
            }
        }
        return false;
    }

    // Collects up to three distinct uncertain fragments, whitespace-normalized
    // and cut to 72 code points.
    private static List<String> uncertainImageRows(JSONObject data) {
        JSONArray items = data.optJSONArray("uncertainItems");
        List<String> rows = new ArrayList<>();
        if (items == null) return rows;
        // Scanning stops after 100 items or three collected rows, whichever comes first.
        for (int i = 0; i < Math.min(items.length(), 100) && rows.size() < 3; i++) {
            JSONObject item = items.optJSONObject(i);
            Object value = item == null ? null : item.opt("rawFragment");
            // Non-string fragments, including JSON null, are skipped.
            if (!(value instanceof String raw)) continue;
            // Runs of whitespace, separators, control and format characters collapse to single
            // spaces, so "5\n  mg" becomes "5 mg".
            String row = raw.replaceAll("[\\s\\p{Z}\\p{Cc}\\p{Cf}]+", " ").trim();
            if (row.isEmpty()) continue;
            // Counting code points keeps surrogate pairs intact: a 100-code-point row is cut after
            // 72 and gains an ellipsis, while a 72-code-point row stays whole.
            int cut = row.offsetByCodePoints(0, Math.min(72, row.codePointCount(0, row.length())));
            if (cut < row.length()) row = row.substring(0, cut) + "\u2026";
            // Rows equal after normalization count once.
            if (!rows.contains(row)) rows.add(row);
        }
        return rows;
    }

    /**
     * Builds the review prompt: the verify text, then for each partial page a heading and its
     * rows, printing at most three rows across all pages; headings of later pages still appear
     * after that limit.
     */
    private String partialImageGuidance() {
        StringBuilder guidance = new StringBuilder(host.text(R.string.media_partial_verify));
        int printed = 0;
        for (Map.Entry<Integer, List<String>> page : partialPhotoRows.entrySet()) {
            guidance.append('\n').append(String.format(
                    host.text(R.string.media_partial_page), page.getKey() + 1));
            for (String row : page.getValue()) {
                if (printed == 3) break;
                guidance.append('\n').append(row);
                printed++;
            }
        }
        return guidance.toString();
    }

    /**
     * Maps an HTTP status and server code to a message; order matters, e.g. a 403 with a DEVICE_
     * code yields media_device_required rather than media_access, and the paused-calls check runs
     * before the generic 503 case.
     */
    private int errorMessage(int status, String code) {
        if (status == 401) return R.string.media_login;
        if (status == 502 && "VISION_PROVIDER_FAILED".equals(code)) {
            return R.string.media_unavailable;
        }
        if (code.startsWith("DEVICE_") || "RESTRICTED_CONTENT_NOT_SUPPORTED".equals(code)) {
            return R.string.media_device_required;
        }
        if (status == 403) return R.string.media_access;
        if (ServiceClient.isPaidCallsPaused(status, code)) {
            return R.string.ai_service_paused;
        }
        if (status == 503 || status == 404) return R.string.media_unavailable;
        if (status == 413) return R.string.media_size;
        if (status == 429) return R.string.media_quota;
        return R.string.media_failed;
    }

    /**
     * Opens the full-screen review of recognized in an editable field. Button listeners are
     * replaced after show so the positive and neutral buttons do not dismiss on their own;
     * acceptReview decides when to close. The dialog and epoch are captured so every later
     * callback checks isCurrentReview.
     */
    private void showReview() {
        if (review != null || recognized == null) return;
        long started = epoch;
        EditText source = new EditText(activity);
        source.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        source.setMinLines(3); source.setMaxLines(12);
        source.setText(recognized);
        boolean japaneseAudioReview = isJapaneseRecordingReview();
        int verificationMessage = japaneseAudioReview
                ? recordingReviewMessage(recognized) : R.string.media_verify;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.EnWriterReview)
                .setTitle(host.text(R.string.media_review))
                // Partial image reads list their uncertain rows instead.
                .setMessage(partialPhotoRows.isEmpty()
                        ? host.text(verificationMessage) : partialImageGuidance())
                .setNegativeButton(host.text(R.string.media_later), null)
                .setPositiveButton(host.text(standalone
                        ? R.string.tool_confirm_text : R.string.media_append), null);
        // The neutral append-and-draft button exists only on the vision route.
        if (visionRequested) builder.setNeutralButton(host.text(
                R.string.media_append_generate), null);
        AlertDialog currentReview = builder.create();
        LinearLayout content = reviewContent(source, currentReview, started);
        // One-element array so the lambdas below can reach the checkbox that is created only
        // conditionally.
        final CheckBox[] requiredDoseConfirmation = new CheckBox[1];
        if (doseReviewRequired) {
            CheckBox confirmation = new CheckBox(activity);
            confirmation.setText(host.text(R.string.media_confirm_image_dose));
            content.addView(confirmation);
            requiredDoseConfirmation[0] = confirmation;
        }
        setFullscreenReviewContent(currentReview, content);
        review = currentReview;
        currentReview.setOnDismissListener(dismissed -> dismissedReview(
                currentReview, started, source));
        // show must come before getButton, which returns null until the dialog is shown.
        currentReview.show();
        // The inline preview is inserted at the top of content once the dialog is showing.
        addInlinePreview(content, currentReview, started);
        styleReviewConfirmation(currentReview);
        // With a dose warning, both confirming buttons stay disabled until the checkbox is ticked.
        if (requiredDoseConfirmation[0] != null) {
            currentReview.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            if (visionRequested) currentReview.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
            final boolean generateFromReview = visionRequested;
            requiredDoseConfirmation[0].setOnCheckedChangeListener((checkbox, confirmed) -> {
                if (!isCurrentReview(currentReview, started)) return;
                currentReview.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(confirmed);
                if (generateFromReview) {
                    currentReview.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(confirmed);
                }
            });
        }
        if (japaneseAudioReview || requiredDoseConfirmation[0] != null) {
            // Editing clears the dose confirmation and refreshes the Japanese
            // recording guidance.
            final int[] shownMessage = new int[]{ verificationMessage };
            source.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable text) {
                    if (!isCurrentReview(currentReview, started)) return;
                    if (requiredDoseConfirmation[0] != null) {
                        requiredDoseConfirmation[0].setChecked(false);
                    }
                    if (!japaneseAudioReview) return;
                    // The message is swapped only when its choice changes, not on every keystroke.
                    int changed = recordingReviewMessage(text.toString());
                    if (changed == shownMessage[0]) return;
                    shownMessage[0] = changed;
                    currentReview.setMessage(host.text(changed));
                }
            });
        }
        // Replacing the click listener after show keeps the dialog open when acceptReview rejects
        // the text.
        currentReview.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> acceptReview(currentReview, started, source, false));
        if (visionRequested) currentReview.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setOnClickListener(button -> acceptReview(
                        currentReview, started, source, true));
    }

    // Pads the review content, widens its buttons and places it in a scroll view.
    private void setFullscreenReviewContent(AlertDialog dialog, LinearLayout content) {
        // A 16dp margin with half of it as the gap between children, e.g. 32 px and 16 px at
        // density 2.
        int margin = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        int actionGap = margin / 2;
        content.setPadding(margin, actionGap, margin, margin);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) child.getLayoutParams();
            params.bottomMargin = actionGap;
            if (child instanceof Button) params.width = -1;
            else if (child instanceof EditText) {
                EditText editor = (EditText) child;
                editor.setBackgroundResource(R.drawable.front_review_field);
                editor.setPadding(margin, margin, margin, margin);
                editor.setGravity(Gravity.TOP | Gravity.START);
            }
        }
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(content);
        dialog.setView(scroller);
    }

    /**
     * Gives the confirm button the filled primary style; it must run after show for the button to
     * exist.
     */
    private void styleReviewConfirmation(AlertDialog dialog) {
        Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        confirm.setBackgroundResource(R.drawable.front_primary_action);
        confirm.setTextColor(0xffffffff);
        confirm.setTextSize(14);
    }

    /**
     * Inserts a preview of the captured photos or recordings at index 0 of the review content,
     * opening on the first partial page when there is one; the supplier lets the preview stop
     * acting once this review is no longer current.
     */
    private void addInlinePreview(LinearLayout content, AlertDialog currentReview,
            long started) {
        if (photos.isEmpty() && audio.size() == 0) return;
        LinearLayout preview = new LinearLayout(activity);
        preview.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = Math.round(12 * activity.getResources().getDisplayMetrics().density);
        content.addView(preview, 0, params);
        inlineOriginal = new OriginalMediaPreview(activity, host, photos,
                photoDigests, audio, extractedPhotos);
        int displayedPage = partialPhotoRows.isEmpty() ? 0
                : partialPhotoRows.keySet().iterator().next();
        inlineOriginal.attach(preview, displayedPage,
                () -> isCurrentReview(currentReview, started));
    }

    /**
     * Releases the inline preview; does nothing when none is open.
     */
    private void closeInlinePreview() {
        if (inlineOriginal == null) return;
        inlineOriginal.close();
        inlineOriginal = null;
    }

    /**
     * A review is current only while it is the stored dialog, still showing, not closed and from
     * this epoch.
     */
    private boolean isCurrentReview(AlertDialog candidate, long started) {
        return !closed && review == candidate && started == epoch
                && candidate.isShowing();
    }

    /**
     * True for audio-only capture in Japanese, using the frozen language once an upload has
     * started.
     */
    private boolean isJapaneseRecordingReview() {
        return photos.isEmpty() && audio.size() > 0
                && "ja".equals(recognitionStarted ? recognitionLanguage
                        : host.documentLanguage());
    }

    /**
     * Chooses the dose-unit warning when MediaAcceptance finds a repeated Japanese dose unit in
     * the trimmed text.
     */
    private int recordingReviewMessage(String value) {
        return MediaAcceptance.repeatsJapaneseDoseUnitCorrection(value.trim())
                ? R.string.media_review_dose_unit : R.string.media_review_audio_verify;
    }

    /**
     * Runs however the review closes; edits are kept in recognized so reopening shows them, unless
     * invalidate already bumped the epoch.
     */
    private void dismissedReview(AlertDialog dismissed, long started, EditText source) {
        if (review != dismissed) return;
        review = null;
        closeInlinePreview();
        closeOriginal();
        if (started == epoch && recognized != null) {
            recognized = source.getText().toString();
        }
    }

    /**
     * Validates the edited text and hands it to the host. In Japanese a repeated dose unit blocks
     * acceptance and selects the offending span, otherwise page instances normalize the text
     * through VisitMaterialHistory. Empty or over-limit text shows an error on the field. Japanese
     * text is retained with its originals before invalidate clears the media, and the host is
     * called last.
     */
    private void acceptReview(AlertDialog current, long started, EditText source,
            boolean generate) {
        if (!isCurrentReview(current, started)) return;
        if (!host.editable()) { current.dismiss(); return; }
        String raw = source.getText().toString(), text = raw.trim();
        String languageToCheck = recognitionStarted ? recognitionLanguage : host.documentLanguage();
        if (!text.isEmpty() && "ja".equals(languageToCheck)) {
            if (isJapaneseRecordingReview() && recordingReviewMessage(text)
                    == R.string.media_review_dose_unit) {
                current.setMessage(host.text(R.string.media_review_dose_unit));
                int[] unit = MediaAcceptance.repeatedJapaneseDoseUnitRange(text);
                if (unit != null) {
                    // The range refers to the trimmed text, so the trimmed text's offset inside
                    // raw shifts it back, e.g. two leading spaces add 2.
                    int offset = raw.indexOf(text);
                    source.requestFocus();
                    source.setSelection(offset + unit[0], offset + unit[1]);
                }
                return;
            }
            if (!standalone) {
                text = VisitMaterialHistory.japaneseReviewedText(
                        text, !photos.isEmpty());
            }
        }
        if (text.isEmpty() || !host.canAppend(text)) {
            source.setError(host.text(text.isEmpty()
                    ? R.string.media_empty : R.string.media_source_limit));
            return;
        }
        if (!standalone && "ja".equals(recognitionStarted ? recognitionLanguage : host.documentLanguage())) {
            retainReviewedOriginal(text);
        }
        // invalidate dismisses this dialog and clears the capture before the host receives the
        // text.
        invalidate();
        if (generate) host.appendAndDraft(text); else host.append(text);
    }

    /**
     * Keeps the media behind accepted text so it can be reopened later; text the host already
     * holds as confirmed drops any earlier entry instead. Audio is kept only when every segment
     * has a transcript, photos only when every photo has a digest and text. Photo lists are
     * copied, while the audio object itself is handed over.
     */
    private void retainReviewedOriginal(String normalized) {
        if (host.containsConfirmed(normalized)) {
            releaseReviewedOriginal(reviewedOriginals.remove(normalized));
            return;
        }
        ReviewedOriginal value = photos.isEmpty()
                ? audio.size() <= 0 || audio.completed() != audio.size() ? null
                : new ReviewedOriginal(normalized, List.of(), List.of(),
                        audio, List.of())
                : photos.size() != photoDigests.size()
                        || photos.size() != extractedPhotos.size()
                        ? null
                        : new ReviewedOriginal(normalized, new ArrayList<>(photos),
                                new ArrayList<>(photoDigests), null,
                                new ArrayList<>(extractedPhotos));
        if (value == null) return;
        // The retained recording keeps its segments; capture continues with fresh ones.
        if (photos.isEmpty()) audio = new VisitAudioSegments();
        // Replacing an entry with the same text releases the old entry's audio.
        releaseReviewedOriginal(reviewedOriginals.put(normalized, value));
        trimReviewedOriginals();
    }

    /**
     * Evicts oldest first while there are more than 8 entries or retained PCM exceeds the byte
     * cap; when only the byte cap is exceeded, photo entries are skipped and only recordings
     * removed. For example nine entries with a photo oldest evict that photo and stop if the audio
     * total is under the cap.
     */
    private void trimReviewedOriginals() {
        int retainedAudio = reviewedOriginals.values().stream()
                .filter(entry -> entry.audio() != null)
                .mapToInt(entry -> entry.audio().pcmBytes()).sum();
        var iterator = reviewedOriginals.values().iterator();
        while (reviewedOriginals.size() > MAX_REVIEWED_ORIGINALS
                || retainedAudio > TOTAL_ORIGINAL_PCM_BYTES) {
            ReviewedOriginal removed = iterator.next();
            if (removed.audio() == null && reviewedOriginals.size() <= MAX_REVIEWED_ORIGINALS) {
                continue;
            }
            iterator.remove();
            if (removed.audio() != null) retainedAudio -= removed.audio().pcmBytes();
            releaseReviewedOriginal(removed);
        }
    }

    /**
     * Only audio is cleared; photo entries hold just URIs and copied lists.
     */
    private void releaseReviewedOriginal(ReviewedOriginal value) {
        if (value != null && value.audio() != null) value.audio().clear();
    }

    /**
     * Drops and releases every retained original whose evidence text is no longer found exactly
     * once in transcript.
     */
    void discardDetachedOriginals(String transcript) {
        reviewedOriginals.values().removeIf(entry -> {
            if (VisitMaterialHistory.containsUniqueMaterial(
                    transcript, entry.evidence())) return false;
            releaseReviewedOriginal(entry); return true;
        });
    }

    /**
     * Adds one reopen button per retained original still present in transcript, numbering images
     * and recordings separately in map order.
     */
    void addReviewedOriginals(LinearLayout parent, String transcript,
            BooleanSupplier generationAvailable) {
        int images = 0, recordings = 0;
        for (ReviewedOriginal entry : reviewedOriginals.values()) {
            if (!VisitMaterialHistory.containsUniqueMaterial(
                    transcript, entry.evidence())) continue;
            int labelId = entry.audio() == null
                    ? R.string.media_reviewed_images
                    : R.string.media_reviewed_recording;
            int ordinal = entry.audio() == null ? ++images : ++recordings;
            addReviewedOriginal(parent, entry, labelId, ordinal,
                    generationAvailable);
        }
    }

    /**
     * At click time the button re-checks that the entry is still the mapped one and that
     * generation is available before opening a preview of its media.
     */
    private void addReviewedOriginal(LinearLayout parent, ReviewedOriginal entry,
            int kindId, int ordinal, BooleanSupplier generationAvailable) {
        Button button = button(parent, kindId, () -> {
            if (closed || !host.editable() || !generationAvailable.getAsBoolean()
                    || reviewedOriginals.get(entry.evidence()) != entry) return;
            closeOriginal();
            original = new OriginalMediaPreview(activity, host, entry.photos(),
                    entry.digests(), entry.audio(), entry.extracted());
            original.show();
        });
        // The label shows the evidence after its first line, whitespace-collapsed and cut to 48
        // code points with an ellipsis; with no newline indexOf gives -1 and the whole text is
        // used.
        String excerpt = entry.evidence().substring(entry.evidence().indexOf('\n') + 1)
                .trim().replaceAll("[\\s\\p{Z}]+", " ");
        int cut = excerpt.offsetByCodePoints(0, Math.min(48,
                excerpt.codePointCount(0, excerpt.length())));
        button.setText(host.text(kindId) + " " + ordinal + "\n"
                + excerpt.substring(0, cut) + (cut < excerpt.length() ? "…" : ""));
    }

    /**
     * Builds the review content top to bottom: an original-media button, a patient-speaker marker
     * for a single transcribed Japanese recording, a next-cue button for Japanese text with review
     * cues, then the editor last.
     */
    private LinearLayout reviewContent(EditText source, AlertDialog current,
            long started) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        button(layout, isJapaneseRecordingReview()
                ? R.string.media_audio_original : R.string.media_original,
                () -> { if (isCurrentReview(current, started)) chooseOriginal(source, current, started); });
        if (isJapaneseRecordingReview() && audio.size() == 1
                && audio.completed() == 1) {
            button(layout, R.string.media_audio_mark_patient, () -> {
                if (!isCurrentReview(current, started) || !host.editable()) return;
                String sourceValue = source.getText().toString();
                String marked = VisitMaterialHistory
                        .withJapanesePatientSpeaker(sourceValue);
                // Setting text only when marking changed it keeps an unchanged tap from firing the
                // text watcher and clearing the dose confirmation.
                if (!marked.equals(sourceValue)) source.setText(marked);
            });
        }
        if ("ja".equals(recognitionStarted ? recognitionLanguage : host.documentLanguage())
                && MediaAcceptance.nextJapaneseReviewCue(
                        source.getText().toString(), 0) != null) {
            button(layout, R.string.media_next_review_key, () -> {
                if (!isCurrentReview(current, started) || !host.editable()) return;
                // Searching from the end of the selection steps to the cue after the one currently
                // selected.
                int cursor = Math.max(source.getSelectionStart(), source.getSelectionEnd());
                int[] target = MediaAcceptance.nextJapaneseReviewCue(
                        source.getText().toString(), cursor);
                if (target != null) {
                    source.requestFocus();
                    source.setSelection(target[0], target[1]);
                }
            });
        }
        layout.addView(source);
        return layout;
    }

    /**
     * With zero or one partial page the original opens directly on page 0 or that page; with
     * several, the pages are listed 1-based and the choice, index and page are re-validated before
     * showing.
     */
    private void chooseOriginal(EditText source, AlertDialog currentReview,
            long started) {
        if (!host.editable() || originalPageChoice != null) return;
        List<Integer> pages = new ArrayList<>(partialPhotoRows.keySet());
        if (pages.size() < 2) {
            showOriginal(source, pages.isEmpty() ? 0 : pages.get(0));
            return;
        }
        CharSequence[] labels = pages.stream().map(page -> String.format(
                host.text(R.string.media_partial_page), page + 1))
                .toArray(CharSequence[]::new);
        AlertDialog choices = new AlertDialog.Builder(activity)
                .setTitle(host.text(R.string.media_original))
                .setItems(labels, (dialog, index) -> {
                    if (originalPageChoice != dialog || !originalPageChoice.isShowing()
                            || !isCurrentReview(currentReview, started)
                            || index < 0
                            || index >= pages.size()) return;
                    int page = pages.get(index);
                    if (page < photos.size() && partialPhotoRows.containsKey(page)) {
                        showOriginal(source, page);
                    }
                })
                .setNegativeButton(host.text(R.string.cancel), null)
                .create();
        originalPageChoice = choices;
        choices.setOnDismissListener(dismissed -> {
            if (originalPageChoice == dismissed) originalPageChoice = null;
        });
        choices.show();
    }

    /**
     * For a Japanese recording review the segment under the editor selection is shown, otherwise
     * the chosen image page.
     */
    private void showOriginal(EditText source, int imagePage) {
        if (recognized == null || !host.editable()) return;
        closeOriginal();
        original = new OriginalMediaPreview(activity, host, photos, photoDigests,
                audio, extractedPhotos);
        int segment = isJapaneseRecordingReview()
                ? audio.segmentAtSelection(source.getText().toString(),
                        source.getSelectionStart(), source.getSelectionEnd())
                : imagePage;
        original.show(segment);
    }

    /**
     * Pauses the inline preview without removing it and dismisses the page chooser; the field is
     * nulled before dismiss so its listener no longer matches.
     */
    void closeOriginal() {
        if (inlineOriginal != null) inlineOriginal.pausePlayback();
        AlertDialog choices = originalPageChoice; originalPageChoice = null;
        if (choices != null) choices.dismiss();
        if (original != null) { original.close(); original = null; }
    }

    /** Cancels pending work and forgets the captured media and its review state. */
    void invalidate() {
        // Bumping epoch first makes every in-flight callback see the capture as stale.
        ++epoch; closeOriginal(); clearLive();
        if (upload != null) { upload.cancel(); upload = null; }
        if (recorder != null) { recorder.stop(); recorder = null; }
        // The dismiss listener then finds review null, so the inline preview is closed here.
        if (review != null) { review.dismiss(); review = null; closeInlinePreview(); }
        photos.clear(); extractedPhotos.clear(); photoDigests.clear();
        recognitionLanguage = null; recognitionStarted = false;
        partialPhotoRows.clear(); doseReviewRequired = false;
        visionRequested = false; imageRouteChosen = false;
        visionFallbackAvailable = false; lastOcrFallback = -1;
        // audio.clear empties the current instance in place; retained originals hold their own
        // instances.
        audio.clear(); recognized = null; uploading = false; message = 0; render();
    }

    /** Forget imported material without destroying the page for a new visit. */
    void resetVisit() {
        invalidate();
        // Also releases the retained recordings, which invalidate leaves alone.
        reviewedOriginals.values().forEach(this::releaseReviewedOriginal);
        reviewedOriginals.clear();
    }

    /**
     * Marking closed first makes render and all callbacks return early during the reset.
     */
    void close() { closed = true; resetVisit(); }

    /**
     * True while anything is captured, recording, uploading or awaiting a picker or permission
     * result from the current epoch.
     */
    boolean hasPendingInput() {
        return !closed && (!photos.isEmpty() || audio.size() > 0
                || recorder != null || liveSpeech != null || uploading
                || imageEpoch == epoch || permissionEpoch == epoch);
    }
    void refreshControls() { render(); }

    private void render() {
        if (status == null || closed) return;
        boolean hasInput = !photos.isEmpty() || audio.size() > 0;
        boolean working = imageEpoch >= 0 || permissionEpoch >= 0;
        // Image capture is allowed only with nothing captured and nothing in flight.
        boolean captureAllowed = host.editable() && !hasInput && recorder == null
                && !uploading && !working;
        image.setVisibility(standalone && standaloneAudioTool ? View.GONE
                : View.VISIBLE);
        record.setVisibility(standalone && !standaloneAudioTool ? View.GONE
                : View.VISIBLE);
        image.setEnabled(captureAllowed);
        // Record stays enabled while recording so it can stop; otherwise it follows
        // requestRecording's conditions, except that the completed-segments rule applies only to
        // live record below.
        record.setEnabled(recorder != null || host.editable() && photos.isEmpty() && !uploading
                && !working && liveSpeech == null && recognized == null
                && audio.remainingPcmBytes() >= 2);
        record.setSelected(recorder != null);
        record.setText(host.text(recorder != null ? R.string.media_stop
                : audio.size() == 0 ? R.string.media_record : R.string.media_another_segment));
        liveRecord.setVisibility(standalone || !photos.isEmpty()
                || "ja".equals(host.documentLanguage()) ? View.GONE : View.VISIBLE);
        liveRecord.setEnabled(record.isEnabled() && recorder == null
                && audio.completed() == audio.size());
        liveCaption.setText(liveText);
        liveCaption.setVisibility(liveText.isEmpty() ? View.GONE : View.VISIBLE);
        status.setVisibility(message == 0 ? View.GONE : View.VISIBLE);
        if (message != 0) {
            // Progress suffix for multi-item captures, e.g. three photos with one read show "
            // (1/3)".
            String progress = photos.size() > 1
                    ? " (" + extractedPhotos.size() + "/" + photos.size() + ")"
                    : audio.size() > 1
                    ? " (" + audio.completed() + "/" + audio.size() + ")" : "";
            status.setText(host.text(message) + progress);
        }
        submit.setVisibility(hasInput ? View.VISIBLE : View.GONE);
        vision.setText(host.text(visionFallbackAvailable
                ? R.string.media_ocr_fallback : R.string.media_vision_source));
        // Vision shows on a page with photos before the route is chosen, or while an OCR retry is
        // offered.
        vision.setVisibility(!standalone && !photos.isEmpty()
                && (!imageRouteChosen || visionFallbackAvailable)
                ? View.VISIBLE : View.GONE);
        vision.setEnabled(host.editable() && !uploading);
        discard.setVisibility(hasInput || recorder != null
                ? View.VISIBLE : View.GONE);
        submit.setEnabled(!uploading && recorder == null && liveSpeech == null && !working
                && host.editable());
        // The submit label follows what the next press does: review, local transcription or audio
        // upload, or image upload, through vision if consented.
        submit.setText(host.text(recognized != null
                || (audio.size() > 0 && audio.nextRecording() == null)
                ? R.string.media_review
                : audio.size() > 0
                ? (useLocalSpeech() ? R.string.media_transcribe_local
                        : R.string.media_upload_audio)
                : visionRequested ? R.string.media_vision_source
                        : R.string.media_upload_image));
    }

    /**
     * Snapshot of accepted text and the media behind it; evidence is also its key in
     * reviewedOriginals.
     */
    private record ReviewedOriginal(String evidence, List<Uri> photos, List<byte[]> digests,
            VisitAudioSegments audio, List<String> extracted) {
    }
}
