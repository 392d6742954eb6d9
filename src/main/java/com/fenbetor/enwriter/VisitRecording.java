/*
 * Records 16 kHz mono 16-bit PCM from the microphone on a background thread until stop is called
 * or a byte limit is reached. It then wraps the audio as WAV and reports it once through
 * Listener.finished, passing null on failure or when fewer than two bytes were captured. Both
 * listener callbacks run on that thread. Each instance records once, because the microphone is
 * released when the thread ends.
 */
package com.fenbetor.enwriter;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class VisitRecording {
  interface Listener {
    void finished(byte[] wav);
    default void samples(byte[] bytes, int length) {}
  }

  static final int RATE = 16000;
  private final AudioRecord mic;
  private final int byteLimit;
  private volatile boolean stopping;

  VisitRecording(int initialLimit) throws IOException {
    // The limit must be an even byte count of at least one 16-bit sample.
    if (initialLimit < 2 || initialLimit % 2 != 0) throw new IOException("No recording capacity");
    byteLimit = initialLimit;
    int min = AudioRecord.getMinBufferSize(RATE,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    if (min <= 0) throw new IOException("Microphone unavailable");
    mic = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 8192));
    if (mic.getState() != AudioRecord.STATE_INITIALIZED) {
      mic.release();
      throw new IOException("Microphone unavailable");
    }
  }

  void start(Listener listener) {
    try {
      mic.startRecording();
      if (mic.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
        throw new IllegalStateException("Microphone unavailable");
      }
    } catch (RuntimeException failure) {
      mic.release();
      throw failure;
    }
    new Thread(() -> {
      byte[] wav = null;
      boolean handled = false;
      try (ByteArrayOutputStream pcm = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        while (!stopping && pcm.size() < byteLimit) {
          // Each read is capped by the bytes still allowed, so the captured PCM never exceeds
          // byteLimit.
          int read = mic.read(buffer, 0, Math.min(buffer.length, byteLimit - pcm.size()));
          // A failed read is an error only while not stopping; after stop it just ends the loop
          // and the audio so far is kept.
          if (read <= 0) {
            if (!stopping) throw new IOException("Microphone interrupted");
            break;
          }
          pcm.write(buffer, 0, read);
          // The buffer is reused by the next read, so a listener must use or copy the first length
          // bytes before returning.
          listener.samples(buffer, read);
        }
        if (pcm.size() >= 2) wav = MediaUpload.encodeWav(pcm.toByteArray(), RATE);
        handled = true;
      } catch (IOException | RuntimeException ignored) {
        wav = null;
        handled = true;
      } finally {
        // Locking on this instance keeps stop from calling mic.stop while this block stops or
        // releases the microphone.
        synchronized (VisitRecording.this) {
          if (mic.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            try { mic.stop(); } catch (IllegalStateException ignored) {}
          }
          mic.release();
        }
        // An Error still propagates, but only after the listener has been told.
        if (!handled) listener.finished(null);
      }
      listener.finished(wav);
    }, "visit-recording").start();
  }

  synchronized void stop() {
    stopping = true;
    try {
      if (mic.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) mic.stop();
    } catch (IllegalStateException ignored) {}
  }
}
