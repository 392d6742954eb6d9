/*
 * Shows the original photos, or the recorded audio segments when there are no photos, either in a
 * dialog or inline inside a caller's layout. A spinner picks an item, and display rebuilds the
 * shared panel for it: photos are read and base64-inlined into a WebView on a background thread,
 * while audio plays from memory through MediaPlayer with a seek bar polled every 500 ms. The
 * selection counter works as a ticket: releaseResources increments it, and every asynchronous
 * callback compares the value it captured, so work started for an earlier item or a closed preview
 * is dropped.
 */
package com.fenbetor.enwriter;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class OriginalMediaPreview {

    /**
     * Zero core threads, at most one worker and a one-slot queue with DiscardOldestPolicy: one
     * load runs, one waits, and a newer submission evicts the waiting one, so quick switching only
     * loads the latest pick. An idle worker exits after 10 seconds.
     */
    private static final ThreadPoolExecutor imageLoader = new ThreadPoolExecutor(
        0, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
        runnable -> new Thread(runnable, "original-report-preview"), new ThreadPoolExecutor.DiscardOldestPolicy()
    );

    private final Activity activity;
    private final ClinicalMedia.Host host;
    private final List<Uri> photos;
    /**
     * Indexed in parallel with photos: display reads digests and extracted with the same index as
     * photos, so both must be at least as long.
     */
    private final List<byte[]> digests;
    private final VisitAudioSegments audio;
    private final List<String> extracted;
    /**
     * Reused for every selection; releaseResources empties it and addPicker adds it below the
     * spinner.
     */
    private final LinearLayout panel;

    /**
     * Non-null only after attach; it then decides visibility, suppresses the transcript, and
     * enables resetInlinePlayer.
     */
    private BooleanSupplier inlineActive;
    private Runnable resetInlinePlayer;
    private AlertDialog dialog;
    private MediaPlayer player;
    private WebView image;
    // Bumped on every release so pending async work can tell it is stale.
    private volatile int selection;

    OriginalMediaPreview(Activity activity, ClinicalMedia.Host host, List<Uri> photos, List<byte[]> digests,
                         VisitAudioSegments audio, List<String> extracted) {
        this.activity = activity;
        this.host = host;
        this.photos = photos;
        this.digests = digests;
        this.audio = audio;
        this.extracted = extracted;
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
    }

    void show() {
        show(0);
    }

    void show(int position) {
        // With nothing to show, no dialog is created.
        if (photos.isEmpty() && audio.size() == 0) return;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final int index = addPicker(layout, position);
        dialog = new AlertDialog.Builder(activity)
            .setTitle(host.text(R.string.media_original))
            .setView(layout)
            .setPositiveButton(android.R.string.ok, null)
            .create();
        // Closing the dialog by any means stops playback, destroys the WebView and invalidates
        // pending tickets.
        dialog.setOnDismissListener(dismissed -> releaseResources());
        dialog.show();
        if (index >= 0) display(index);
    }

    void attach(LinearLayout layout, int position, BooleanSupplier active) {
        inlineActive = active;
        final int index = addPicker(layout, position);
        if (index >= 0) display(index);
    }

    private int addPicker(LinearLayout layout, int position) {
        // Photos take precedence: when any exist, audio segments are never offered.
        int count = photos.isEmpty() ? audio.size() : photos.size();
        if (count == 0) return -1;
        // A leading placeholder entry is added only for several audio segments and a negative
        // position; nothing is displayed until the user picks one. Example: 3 segments, position
        // -1 gives labels [choose, 1/3, 2/3, 3/3], selected 0 (the placeholder) and a return of
        // -1.
        boolean placeholder = photos.isEmpty() && count > 1 && position < 0;
        int indexOffset = placeholder ? 1 : 0;
        // Clamps into range: position 5 with 3 photos selects index 2, and negative positions
        // select 0.
        int selected = Math.max(0, Math.min(position, count - 1));
        if (count > 1) {
            Spinner picker = new Spinner(activity);
            String[] labels = new String[count + indexOffset];
            if (placeholder) labels[0] = host.text(R.string.media_choose_recording);
            String prefix = host.text(photos.isEmpty() ? R.string.media_segment : R.string.media_photo);
            for (int i = 0; i < count; i++) {
                labels[i + indexOffset] = prefix + " " + (i + 1) + "/" + count;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            picker.setAdapter(adapter);
            picker.setSelection(selected);
            layout.addView(picker);
            picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Selection events arriving while the preview is hidden or dismissed are
                    // ignored so they cannot rebuild the panel.
                    if (!previewVisible()) return;
                    // Choosing the placeholder clears the panel and stops playback; other entries
                    // are shifted back by the offset to a media index.
                    if (position < indexOffset) releaseResources();
                    else display(position - indexOffset);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        layout.addView(panel);
        return placeholder ? -1 : selected;
    }

    private boolean previewVisible() {
        // Dialog mode requires the dialog to be showing; inline mode asks the caller's predicate.
        return inlineActive == null ? dialog != null && dialog.isShowing() : inlineActive.getAsBoolean();
    }

    private void display(int selected) {
        // Releasing first bumps selection, so the ticket captured next belongs only to this item
        // and all older callbacks fail their check.
        releaseResources();
        final int ticket = selection;
        if (photos.isEmpty()) {
            Button play = new Button(activity);
            play.setText(host.text(R.string.media_play));
            SeekBar seek = new SeekBar(activity);
            seek.setContentDescription(host.text(R.string.media_playback_position));
            // Stays disabled until preparation reports a positive duration.
            seek.setEnabled(false);
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar control, int position, boolean fromUser) {
                    // Only user drags on an enabled bar seek; a player in the wrong state disables
                    // the bar instead of throwing.
                    if (fromUser && control.isEnabled() && player != null && isActiveSelection(ticket)) {
                        try {
                            player.seekTo(position, MediaPlayer.SEEK_CLOSEST);
                        } catch (IllegalStateException e) {
                            control.setEnabled(false);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar control) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar control) {
                }
            });
            if (inlineActive != null) {
                resetInlinePlayer = () -> {
                    resetPosition(seek);
                    play.setText(host.text(R.string.media_play));
                };
            }
            // The bytes are fetched once here; the button then toggles between starting a new
            // player and stopping the current one.
            byte[] audioBytes = audio.recording(selected);
            play.setOnClickListener(view -> {
                if (!isActiveSelection(ticket)) return;
                if (player != null) {
                    stopPlayer();
                    resetPosition(seek);
                    play.setText(host.text(R.string.media_play));
                } else {
                    play(audioBytes, play, seek, ticket);
                }
            });
            panel.addView(play);
            panel.addView(seek);
        } else {
            Uri uri = photos.get(selected);
            byte[] expectedDigest = digests.get(selected);
            TextView loading = new TextView(activity);
            loading.setText(host.text(R.string.media_opening_original));
            panel.addView(loading);
            // Runs on the single worker; the ticket is checked before the read so an already
            // replaced selection does no I/O.
            imageLoader.execute(() -> {
                if (selection != ticket) return;
                String document = null;
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                    // Any IOException or RuntimeException from opening or reading leaves document
                    // null, which later shows the unavailable message.
                    byte[] original = MediaUpload.readOriginalImage(input, expectedDigest);
                    if (selection != ticket) return;
                    // The image is embedded as a data URI typed by imageMime, and the viewport
                    // lets the user zoom up to 12 times.
                    document = "<meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=12'>"
                        + "<style>body{margin:0}img{width:100%;height:auto}</style>"
                        + "<img src='data:" + MediaUpload.imageMime(original) + ";base64,"
                        + Base64.getEncoder().encodeToString(original) + "'>";
                } catch (IOException | RuntimeException ignored) {
                }
                // Checked again after the read so a stale result is never posted to the UI thread.
                if (selection != ticket) return;
                String rendered = document;
                activity.runOnUiThread(() -> {
                    // Rechecked on the UI thread because a release can happen between posting and
                    // running.
                    if (!isActiveSelection(ticket)) return;
                    if (rendered == null) {
                        loading.setText(host.text(R.string.media_original_unavailable));
                        return;
                    }
                    panel.removeView(loading);
                    image = new WebView(activity);
                    // With network, cache, file and content access turned off the page can only
                    // render the inlined data; pinch zoom works without on-screen controls.
                    image.getSettings().setBlockNetworkLoads(true);
                    image.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    image.getSettings().setAllowFileAccess(false);
                    image.getSettings().setAllowContentAccess(false);
                    image.getSettings().setBuiltInZoomControls(true);
                    image.getSettings().setDisplayZoomControls(false);
                    image.getSettings().setUseWideViewPort(true);
                    image.loadDataWithBaseURL(null, rendered, "text/html", "UTF-8", null);
                    // Inserted at index 0 so it sits above the transcript scroll, sized to a third
                    // of the screen height.
                    panel.addView(image, 0, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, heightFraction(3)));
                });
            });
        }
        // Inline mode shows only the media; the dialog also shows the segment's transcript or the
        // photo's extracted text.
        if (inlineActive != null) return;
        TextView text = new TextView(activity);
        text.setTextIsSelectable(true);
        text.setText(photos.isEmpty() ? audio.transcript(selected) : extracted.get(selected));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(text);
        panel.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, heightFraction(5)));
    }

    private boolean isActiveSelection(int ticket) {
        // Also requires host.editable(), so every gated callback stops acting once the host is not
        // editable.
        return selection == ticket && previewVisible() && host.editable();
    }

    private int heightFraction(int fraction) {
        // For a 2400-pixel-tall screen, 3 gives 800 and 5 gives 480.
        return activity.getResources().getDisplayMetrics().heightPixels / fraction;
    }

    private void play(byte[] audioBytes, Button play, SeekBar seek, int ticket) {
        // Assigned before the listeners are set so their identity checks compare against this
        // instance.
        player = new MediaPlayer();
        try {
            player.setDataSource(new MediaDataSource() {
                @Override
                public int readAt(long position, byte[] buffer, int offset, int size) {
                    if (size == 0) return 0;
                    // Returning -1 signals end of data. Example: 1000 bytes, position 900, size
                    // 4096 copies 100 bytes.
                    if (position < 0 || position >= audioBytes.length) return -1;
                    int bytes = Math.min(size, audioBytes.length - (int) position);
                    System.arraycopy(audioBytes, (int) position, buffer, offset, bytes);
                    return bytes;
                }

                @Override
                public long getSize() {
                    return audioBytes.length;
                }

                @Override
                public void close() {
                }
            });
            player.setOnPreparedListener(prepared -> {
                // Events from a player that has since been released or replaced are ignored.
                if (prepared != player) return;
                // If the item changed or the preview closed during asynchronous preparation, the
                // player is released instead of started.
                if (!isActiveSelection(ticket)) {
                    stopPlayer();
                    resetPosition(seek);
                    play.setText(host.text(R.string.media_play));
                    return;
                }
                prepared.start();
                int duration = prepared.getDuration();
                // With an unknown or zero duration the bar stays disabled and no polling starts.
                if (duration > 0) {
                    seek.setMax(duration);
                    seek.setEnabled(true);
                    updatePosition(prepared, seek, ticket);
                }
            });
            player.setOnCompletionListener(completed -> {
                if (completed != player) return;
                stopPlayer();
                resetPosition(seek);
                play.setText(host.text(R.string.media_play));
            });
            player.setOnErrorListener((failed, what, extra) -> {
                // Returning true marks the error handled, so the completion listener is not also
                // called.
                if (failed != player) return true;
                stopPlayer();
                resetPosition(seek);
                play.setText(host.text(R.string.media_original_unavailable));
                return true;
            });
            player.prepareAsync();
            // The label changes at once, so a second tap during preparation stops the player.
            play.setText(host.text(R.string.media_stop_playback));
        } catch (RuntimeException e) {
            stopPlayer();
            resetPosition(seek);
            play.setText(host.text(R.string.media_original_unavailable));
        }
    }

    private void updatePosition(MediaPlayer playback, SeekBar seek, int ticket) {
        // Polling ends once the player is replaced, the bar is disabled, or the selection is no
        // longer active.
        if (playback != player || !seek.isEnabled() || !isActiveSelection(ticket)) return;
        try {
            // Skipped while the bar is pressed so updates do not fight the user's drag.
            if (!seek.isPressed()) seek.setProgress(playback.getCurrentPosition());
        } catch (IllegalStateException e) {
            seek.setEnabled(false);
            return;
        }
        seek.postDelayed(() -> updatePosition(playback, seek, ticket), 500);
    }

    private static void resetPosition(SeekBar seek) {
        seek.setEnabled(false);
        seek.setProgress(0);
    }

    private void stopPlayer() {
        if (player != null) {
            MediaPlayer stopped = player;
            // Cleared before release so listeners and polling already see no active player.
            player = null;
            stopped.release();
        }
    }

    /**
     * Only inline mode restores the play label and seek bar here, because resetInlinePlayer is set
     * only there.
     */
    void pausePlayback() {
        stopPlayer();
        if (resetInlinePlayer != null) resetInlinePlayer.run();
    }

    private void releaseResources() {
        // Invalidates every outstanding ticket, including queued image loads and polling loops.
        selection++;
        stopPlayer();
        resetInlinePlayer = null;
        panel.removeAllViews();
        if (image != null) {
            image.destroy();
            image = null;
        }
    }

    void close() {
        releaseResources();
        if (dialog != null) {
            // Dismissing triggers the dismiss listener, which bumps the counter once more on an
            // already emptied panel.
            dialog.dismiss();
            dialog = null;
        }
    }
}
