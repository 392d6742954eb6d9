/*
 * Drives one EN2 text transfer over a BLE connection as a state machine. start encodes the text
 * and sets deadlines. The caller then asks nextChunk for each write, reports each ATT write
 * outcome to writeResult and forwards firmware notifications to notification. At most one write is
 * outstanding (inFlight), and the state moves BEGIN, optionally WAIT_READY, DATA, COMMIT, then
 * WAIT_ACCEPT or WAIT_FINISH to SUCCESS. Any error or timeout ends in FAILED with no retry. Every
 * entry point runs tick first and ignores other connection ids, and since the state never returns
 * to IDLE an instance carries one transfer.
 */
package com.fenbetor.enwriter;

import java.nio.charset.StandardCharsets;

public final class BleTransfer {
  public static final long ACK_TIMEOUT_MS = 5_000L;
  public static final long NOTIFY_TIMEOUT_MS = 5_000L;

  public enum State { IDLE, BEGIN, WAIT_READY, DATA, COMMIT, WAIT_ACCEPT, WAIT_FINISH, SUCCESS, FAILED }
  public enum Delivery { NOT_COMMITTED, MAY_HAVE_TYPED, BOARD_FINISHED }

  private State state = State.IDLE;
  private byte[] text;
  private long id;
  private String idHex;
  private int offset, sequence;
  /**
   * ready, accepted and finished record notifications that may arrive before the matching write
   * callback; commitOffered stays true once a COMMIT chunk has been handed out, even if that write
   * later fails.
   */
  private boolean inFlight, ready, accepted, finished, commitOffered, japanese;
  private long connection, ackDeadline, notifyDeadline, totalDeadline, hidTimeout;
  private String error = "";

  public void start(String value, long requestId, long connectionId, long nowMs) { start(value, requestId, connectionId, nowMs, false); }
  public void start(String value, long requestId, long connectionId, long nowMs, boolean japaneseInput) {
    if (state != State.IDLE) throw new IllegalStateException("Only one transfer per connection; reconnect and review before manual action.");
    byte[] bytes = japaneseInput ? WirePayload.encodeJapanese(value) : WirePayload.encode(value);
    String writtenIdHex = WirePayload.idHex(requestId);
    text = bytes; id = requestId; idHex = writtenIdHex; connection = connectionId; japanese = japaneseInput;
    // Japanese input allows 300 ms per code point plus 10 s for the board to finish, while other
    // input uses finishTimeoutMs on the encoded byte length.
    hidTimeout = japaneseInput ? value.codePointCount(0, value.length()) * 300L + 10_000L
        : finishTimeoutMs(text.length);
    // The whole budget swaps its built-in finish allowance for hidTimeout, so for non-Japanese
    // input it equals wholeTimeoutMs exactly; the 300 s cap is applied before that swap.
    totalDeadline = nowMs + wholeTimeoutMs(text.length) + hidTimeout - finishTimeoutMs(text.length);
    state = State.BEGIN;
  }
  public static long finishTimeoutMs(int length) { return 10_000L + length * 4L; }
  public static long wholeTimeoutMs(int length) {
    // Rounds up to 13-byte data chunks and adds 2; e.g. 26 bytes gives 4 chunks and 30 000 + 4 ×
    // 250 + 10 104 = 41 104 ms.
    long chunks = (length + 12L) / 13L + 2L;
    return Math.min(300_000L, 30_000L + chunks * 250L + finishTimeoutMs(length));
  }

  public byte[] nextChunk(long connectionId, long nowMs) {
    tick(connectionId, nowMs);
    // Returns null while a write awaits its callback or in a wait state, so the caller can poll
    // freely.
    if (connectionId != connection || inFlight || !active()) return null;
    byte[] chunk;
    if (state == State.BEGIN) chunk = WirePayload.begin(id, text.length, japanese);
    else if (state == State.DATA) {
      // offset and sequence advance before the write is acknowledged; a failed write ends the
      // transfer, so a chunk is never sent twice.
      int len = Math.min(13, text.length - offset);
      chunk = WirePayload.data(id, sequence++, text, offset, len);
      offset += len;
    } else if (state == State.COMMIT) {
      chunk = WirePayload.commit(id, text);
      commitOffered = true;
    } else return null;
    inFlight = true; ackDeadline = nowMs + ACK_TIMEOUT_MS;
    return chunk;
  }

  public void writeResult(long connectionId, boolean success, long nowMs) {
    tick(connectionId, nowMs);
    if (connectionId != connection || !active()) return;
    if (!inFlight) {
      fail("Unexpected ATT write callback.");
      return;
    }
    inFlight = false;
    if (!success) {
      fail("ATT write failed. No retry; review the destination before manual action.");
      return;
    }
    if (state == State.BEGIN) {
      // A READY that came while BEGIN was still in flight lets the transfer skip WAIT_READY.
      state = ready ? State.DATA : State.WAIT_READY;
      if (!ready) notifyDeadline = nowMs + NOTIFY_TIMEOUT_MS;
    } else if (state == State.DATA) {
      if (offset == text.length) state = State.COMMIT;
    } else if (state == State.COMMIT) {
      // FINISH can arrive before the COMMIT write callback, and the transfer then completes here.
      if (finished) state = State.SUCCESS;
      else {
        state = accepted ? State.WAIT_FINISH : State.WAIT_ACCEPT;
        notifyDeadline = nowMs + (accepted ? hidTimeout : NOTIFY_TIMEOUT_MS);
      }
    } else fail("ATT callback in invalid protocol phase.");
  }

  public void notification(long connectionId, byte[] value, long nowMs) {
    tick(connectionId, nowMs);
    // Notifications are silently dropped unless they are 12 to 20 printable ASCII bytes carrying
    // this transfer's id at positions 4 to 11; only matching frames can fail the transfer.
    if (connectionId != connection || !active() || value == null || value.length > 20) return;
    if (value.length < 12) return;
    for (byte b : value) if (b < 32 || b > 126) return;
    String response = new String(value, StandardCharsets.US_ASCII);
    if (!response.substring(4, 12).equals(idHex)) return;
    if (!response.startsWith("E2")) return;
    String tag = response.substring(0, 4);
    if (tag.equals("E2E|")) {
      // An error frame is 'E2E|', eight uppercase hex id digits, ':' and a 1 to 4 letter code,
      // which substring(13) extracts.
      if (!response.matches("E2E\\|[0-9A-F]{8}:[A-Z]{1,4}")) fail("Malformed matching EN2 error.");
      else fail("Firmware EN2 error " + response.substring(13) + ". No retry; review the destination.");
      return;
    }
    if (response.length() != 12) { fail("Malformed matching EN2 notification."); return; }
    if (tag.equals("E2R|")) {
      if (state == State.BEGIN && inFlight) ready = true;
      else if (state == State.WAIT_READY) { ready = true; state = State.DATA; }
      else fail("READY outside BEGIN/READY phase.");
    } else if (tag.equals("E2A|") || tag.equals("E2F|")) {
      // ACCEPT and FINISH count only once COMMIT is in flight or written.
      if (!(state == State.COMMIT && inFlight) && state != State.WAIT_ACCEPT && state != State.WAIT_FINISH) {
        fail("Premature EN2 completion; no text completion accepted before COMMIT.");
        return;
      }
      if (tag.equals("E2A|")) {
        if (!accepted) {
          accepted = true;
          if (state == State.WAIT_ACCEPT) { state = State.WAIT_FINISH; notifyDeadline = nowMs + hidTimeout; }
        }
      } else {
        finished = true;
        // With COMMIT still in flight, SUCCESS is left to writeResult, which checks finished.
        if (!inFlight) state = State.SUCCESS;
      }
    } else fail("Unknown matching EN2 notification.");
  }

  public void tick(long connectionId, long nowMs) {
    if (connectionId != connection || !active()) return;
    // The whole-transfer deadline is checked first; notification deadlines only count while
    // nothing is in flight.
    if (nowMs >= totalDeadline) fail("EN2 whole-transfer timeout. No retry; delivery unknown; review destination.");
    else if (inFlight && nowMs >= ackDeadline) fail("EN2 ATT acknowledgement timeout. No retry; review destination.");
    else if (!inFlight && (state == State.WAIT_READY || state == State.WAIT_ACCEPT || state == State.WAIT_FINISH) && nowMs >= notifyDeadline)
      fail("EN2 firmware notification timeout. No retry; delivery unknown; review destination.");
  }

  public boolean active() { return state != State.IDLE && state != State.SUCCESS && state != State.FAILED; }
  /**
   * Never overwrites SUCCESS; a later failure replaces an earlier error message.
   */
  public void fail(String value) { if (state == State.SUCCESS) return; state = State.FAILED; inFlight = false; error = value; }
  public State state() { return state; }
  public String error() { return error; }
  public Delivery delivery() {
    if (state == State.SUCCESS) return Delivery.BOARD_FINISHED;
    // A failed transfer whose COMMIT chunk was handed out reports that the text may have been
    // typed.
    return commitOffered ? Delivery.MAY_HAVE_TYPED : Delivery.NOT_COMMITTED;
  }
}
