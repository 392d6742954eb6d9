/*
 * Runs one BLE session with a single pinned board. It scans for that address, connects, discovers
 * the service, subscribes to TX notifications and queries the firmware version over RX. From READY
 * it runs either one BleTransfer or a chunked DeviceAuthWire proof. Every Bluetooth callback is
 * reposted to the main-looper handler and checked against connectionGeneration and the held gatt,
 * so work from a session that close() has ended is dropped. Only one ATT write is ever outstanding
 * (attInFlight), and each has a 5-second timeout keyed on writeGeneration.
 */
package com.fenbetor.enwriter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.UUID;
import java.util.function.Consumer;

public class BleSender {
    /**
     * Service that must hold RX (acknowledged write) and TX (notify); a board without it is
     * reported as INCOMPATIBLE_BOARD.
     */
    private static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * Descriptor on TX that must be written with ENABLE_NOTIFICATION_VALUE before any version
     * reply or transfer notification can arrive.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Reasons passed to onConnectionFailed; failures after READY go through onSendFinished or a
     * plain onDisconnected instead.
     */
    public enum SetupIssue {
        BLUETOOTH_UNAVAILABLE, SCAN_FAILED, BOARD_NOT_FOUND,
        INCOMPATIBLE_BOARD, CONNECTION_FAILED
    }

    /**
     * onDisconnected fires on every close(), so it comes before onConnectionFailed and before the
     * final onSendFinished of an interrupted transfer.
     */
    public interface Listener {
        void onConnected();
        void onConnectionFailed(SetupIssue issue);
        void onSendFinished(BleTransfer.Delivery delivery, String message);
        void onDisconnected();
        void onStatus(String status);
    }

    /**
     * Setup moves SCANNING, CONNECTING, DISCOVERING, SUBSCRIBING, QUERYING, READY; READY then goes
     * to SENDING, which always ends in close(), or AUTHENTICATING, which returns to READY on
     * success.
     */
    private enum Phase {
        CLOSED, SCANNING, CONNECTING, DISCOVERING, SUBSCRIBING, QUERYING, READY, AUTHENTICATING, SENDING
    }

    private final Context context; private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private BluetoothLeScanner scanner; private ScanCallback scanCallback;
    private BluetoothGatt gatt; private BluetoothGattCharacteristic rx, tx;
    private BluetoothGattDescriptor subscription;
    /**
     * Replaced with a fresh BleTransfer on every close(), so each connection carries at most one
     * transfer.
     */
    private BleTransfer transfer = new BleTransfer(); private Phase phase = Phase.CLOSED;
    /**
     * close() bumps connectionGeneration, which invalidates every delayed or reposted task
     * captured under the old value; each ATT acknowledgement bumps writeGeneration, so a stale
     * write timeout cannot fire against a later write.
     */
    private long connectionGeneration, writeGeneration;
    /**
     * queryAck and versionReceived must both be set before READY, in either order.
     */
    private boolean queryAck, versionReceived, attInFlight, japaneseBoard;
    /**
     * authOffset counts proof bytes already handed to writeBytes; authResponse is held until the
     * last chunk is acknowledged and a response notification has arrived.
     */
    private byte[] authPacket; private int authOffset; private String authResponse;
    private Consumer<String> authCompletion;
    /**
     * Lets the 5-second proof timeout ignore attempts that already finished or were replaced.
     */
    private long authAttempt;

    public BleSender(Context context, Listener listener) { this.context = context; this.listener = listener; }
    /**
     * True only after setup finished and the version string reported Japanese support; false while
     * a transfer or proof is running.
     */
    public boolean supportsJapanese() { return phase == Phase.READY && japaneseBoard; }
    /**
     * Changes on every close(), so a caller can tell that a connection it observed has since
     * ended.
     */
    public long connectionId() { return connectionGeneration; }
    private long now() { return SystemClock.elapsedRealtime(); }

    /**
     * Starts from a clean session by calling close() first, which also emits onDisconnected; the
     * generation captured afterward ties the scan callbacks and the 12-second timeout to this
     * attempt.
     */
    public void startScan() {
        close();
        long generation = connectionGeneration;
        try {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                failConnection(SetupIssue.BLUETOOTH_UNAVAILABLE); return;
            }
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) { failConnection(SetupIssue.SCAN_FAILED); return; }
            phase = Phase.SCANNING;
            scanCallback = new ScanCallback() {
                @Override public void onScanResult(int callbackType, ScanResult result) {
                    handler.post(() -> {
                        // A result that arrives after a stop or a new scan fails this generation
                        // and phase check and is dropped.
                        if (generation != connectionGeneration || phase != Phase.SCANNING) return;
                        try {
                            BluetoothDevice device = result == null ? null : result.getDevice();
                            // The scan filter already targets the pinned address, but each result
                            // is still rechecked through BleTargetPolicy.
                            if (device == null || !BleTargetPolicy.allowsAddress(device.getAddress())) return;
                            // Scanning stops before connecting so a second result cannot start
                            // another connection.
                            stopScan(); phase = Phase.CONNECTING;
                            listener.onStatus("Connecting ONLY to lab board " + BleTargetPolicy.PINNED_PUBLIC_ADDRESS + "; checking strict EN2 capability (not identity authentication)...");
                            gatt = device.connectGatt(context, false, callbacks(generation), BluetoothDevice.TRANSPORT_LE);
                            // If connectGatt returns a gatt, one 15-second deadline covers
                            // connect, discovery, subscription and the version query; it does
                            // nothing once READY is reached or the session was closed.
                            if (gatt == null) fail("BLE connection could not start.");
                            else handler.postDelayed(() -> {
                                if (generation == connectionGeneration && (phase == Phase.CONNECTING || phase == Phase.DISCOVERING || phase == Phase.SUBSCRIBING || phase == Phase.QUERYING))
                                    fail("Connection/subscription/version check timed out. No note sent.");
                            }, 15_000);
                        } catch (Exception e) { fail("Connection failed: " + e.getMessage()); }
                    });
                }
                @Override public void onScanFailed(int errorCode) {
                    handler.post(() -> { if (generation == connectionGeneration && phase == Phase.SCANNING) failConnection(SetupIssue.SCAN_FAILED); });
                }
            };
            ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(BleTargetPolicy.PINNED_PUBLIC_ADDRESS).build();
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
            listener.onStatus("Lab only: scanning ONLY for " + BleTargetPolicy.PINNED_PUBLIC_ADDRESS + " (expected name " + BleTargetPolicy.EXPECTED_NAME + ", optional). No other-device fallback.");
            // If no accepted result moves the phase past SCANNING within 12 seconds, the attempt
            // ends as BOARD_NOT_FOUND.
            handler.postDelayed(() -> { if (generation == connectionGeneration && phase == Phase.SCANNING) failConnection(SetupIssue.BOARD_NOT_FOUND); }, 12_000);
        } catch (Exception e) { failConnection(SetupIssue.SCAN_FAILED); }
    }

    /**
     * Clears scanner and callback even if stopScan throws, so a second call does nothing.
     */
    private void stopScan() {
        try { if (scanner != null && scanCallback != null) scanner.stopScan(scanCallback); } catch (Exception ignored) { }
        scanner = null; scanCallback = null;
    }

    /**
     * Gate for every GATT callback: the event must belong to this generation and to the gatt still
     * held, and the session must be open.
     */
    private boolean current(BluetoothGatt callbackGatt, long generation) {
        return generation == connectionGeneration && callbackGatt == gatt && phase != Phase.CLOSED;
    }

    /**
     * Aborts only while setup is in progress; a READY, SENDING or AUTHENTICATING session is left
     * as is.
     */
    void cancelUnfinishedSetup() {
        if (phase == Phase.SCANNING || phase == Phase.CONNECTING || phase == Phase.DISCOVERING
                || phase == Phase.SUBSCRIBING || phase == Phase.QUERYING) close();
    }

    /**
     * Each callback object captures the generation of the connection it was created for and does
     * its work only through handler posts.
     */
    private BluetoothGattCallback callbacks(long generation) { return new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override public void onConnectionStateChange(BluetoothGatt callbackGatt, int status, int newState) {
            handler.post(() -> {
                if (!current(callbackGatt, generation)) return;
                // A non-success status counts as a lost connection even when newState is
                // CONNECTED.
                if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    fail("Device disconnected (status " + status + "). Delivery may be incomplete; review destination before manual action.");
                } else if (newState == BluetoothProfile.STATE_CONNECTED && phase == Phase.CONNECTING) {
                    phase = Phase.DISCOVERING;
                    try { if (!callbackGatt.discoverServices()) fail("Service discovery could not start."); }
                    catch (Exception e) { fail("Service discovery failed: " + e.getMessage()); }
                }
            });
        }
        @SuppressLint("MissingPermission")
        @Override public void onServicesDiscovered(BluetoothGatt callbackGatt, int status) {
            handler.post(() -> {
                if (!current(callbackGatt, generation) || phase != Phase.DISCOVERING) return;
                try {
                    if (status != BluetoothGatt.GATT_SUCCESS) { fail("Service discovery failed: " + status); return; }
                    BluetoothGattService service = callbackGatt.getService(SERVICE);
                    if (service == null) { failConnection(SetupIssue.INCOMPATIBLE_BOARD); return; }
                    rx = service.getCharacteristic(RX); tx = service.getCharacteristic(TX);
                    // RX must allow acknowledged writes, matching the WRITE_TYPE_DEFAULT used by
                    // writeBytes, and TX must allow notifications.
                    boolean requiredCharacteristics = rx != null && tx != null
                            && (rx.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                            && (tx.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                    if (!requiredCharacteristics) { failConnection(SetupIssue.INCOMPATIBLE_BOARD); return; }
                    subscription = tx.getDescriptor(CCCD);
                    if (subscription == null || !callbackGatt.setCharacteristicNotification(tx, true)) { fail("Cannot subscribe to notifications."); return; }
                    // The descriptor write counts as the in-flight ATT operation, so writeBytes
                    // refuses to send until onDescriptorWrite clears the flag.
                    phase = Phase.SUBSCRIBING; attInFlight = true;
                    boolean accepted;
                    // API 33 and later pass the value and return a status code; older releases
                    // write the value stored on the descriptor object.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        accepted = callbackGatt.writeDescriptor(subscription, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS;
                    } else {
                        subscription.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        accepted = callbackGatt.writeDescriptor(subscription);
                    }
                    if (!accepted) { fail("Notification subscription write rejected."); return; }
                    // Armed only after the stack accepts the write; the acknowledgement bumps
                    // writeGeneration and so disarms it.
                    armWriteTimeout();
                } catch (Exception e) { fail("Subscription failed: " + e.getMessage()); }
            });
        }
        @Override public void onDescriptorWrite(BluetoothGatt callbackGatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                // Writes to any descriptor other than the subscription are ignored.
                if (!current(callbackGatt, generation) || phase != Phase.SUBSCRIBING || descriptor != subscription) return;
                if (!attInFlight) { fail("Unexpected subscription callback."); return; }
                // Bumping writeGeneration disarms the pending 5-second timeout for the write just
                // acknowledged.
                attInFlight = false; writeGeneration++;
                if (status != BluetoothGatt.GATT_SUCCESS) { fail("Notification subscription failed: " + status); return; }
                phase = Phase.QUERYING; queryAck = false; versionReceived = false;
                // Entering QUERYING; READY needs both this write's acknowledgement and a VERSION:
                // notification, which may come in either order.
                if (!writeBytes("GET_VER".getBytes(StandardCharsets.US_ASCII))) fail("Firmware version query rejected.");
            });
        }
        @Override public void onCharacteristicWrite(BluetoothGatt callbackGatt, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                if (!current(callbackGatt, generation) || characteristic != rx) return;
                if (!attInFlight) { fail("Unexpected ATT write callback."); return; }
                attInFlight = false; writeGeneration++;
                // The acknowledgement is routed by phase: in QUERYING it is half of the READY
                // condition; in SENDING its result goes to BleTransfer and advance() picks the
                // next step.
                if (phase == Phase.QUERYING) {
                    if (status != BluetoothGatt.GATT_SUCCESS) fail("Firmware version query write failed.");
                    else { queryAck = true; maybeReady(); }
                } else if (phase == Phase.SENDING) {
                    transfer.writeResult(generation, status == BluetoothGatt.GATT_SUCCESS, now()); advance();
                } else if (phase == Phase.AUTHENTICATING) {
                    // A rejected proof chunk closes the whole connection. After the last chunk the
                    // proof finishes here only if the response already arrived; otherwise
                    // receive() finishes it.
                    if (status != BluetoothGatt.GATT_SUCCESS) close();
                    else if (authOffset == authPacket.length) completeProof();
                    else handler.postDelayed(() -> { // short pause between proof chunks
                        // The delayed chunk is dropped if the session changed or left
                        // AUTHENTICATING during the 20 ms pause.
                        if (current(callbackGatt, generation) && phase == Phase.AUTHENTICATING)
                            writeProofChunk();
                    }, DeviceAuthWire.CHUNK_DELAY_MS);
                } else fail("ATT callback in invalid connection phase.");
            });
        }
        // Pre-API-33 variant reads the value from the characteristic; both variants feed
        // receive().
        @Override public void onCharacteristicChanged(BluetoothGatt callbackGatt, BluetoothGattCharacteristic characteristic) {
            receive(callbackGatt, characteristic, characteristic.getValue(), generation);
        }
        @Override public void onCharacteristicChanged(BluetoothGatt callbackGatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            receive(callbackGatt, characteristic, value, generation);
        }
    }; }

    /**
     * Runs on the callback thread until the post. Notifications over 20 bytes are discarded, and
     * the payload is cloned so the posted task keeps its own copy.
     */
    private void receive(BluetoothGatt callbackGatt, BluetoothGattCharacteristic characteristic, byte[] raw, long generation) {
        if (raw == null || raw.length > 20) return;
        byte[] payload = raw.clone();
        handler.post(() -> {
            if (!current(callbackGatt, generation) || characteristic != tx) return;
            if (phase == Phase.QUERYING) {
                // Any byte outside printable ASCII 0x20 to 0x7e means the notification is ignored,
                // not failed; the 15-second setup deadline still applies.
                for (int i = 0; i < payload.length; i++) {
                    if (payload[i] < 0x20 || payload[i] > 0x7e) return;
                }
                String version = new String(payload, StandardCharsets.US_ASCII);
                if (!version.startsWith("VERSION:")) return;
                // WirePayload decides capability; a version supporting neither Japanese nor EN
                // ends setup as INCOMPATIBLE_BOARD.
                japaneseBoard = WirePayload.supportsJapanese(version);
                if (!japaneseBoard && !WirePayload.supportsEn(version)) {
                    failConnection(SetupIssue.INCOMPATIBLE_BOARD); return;
                }
                versionReceived = true; maybeReady();
            } else if (phase == Phase.SENDING) {
                transfer.notification(generation, payload, now()); advance();
            } else if (phase == Phase.AUTHENTICATING
                    && authOffset == authPacket.length) {
                // Responses count only once every proof byte has been handed to writeBytes; a null
                // from DeviceAuthWire.response keeps waiting.
                String response = DeviceAuthWire.response(payload);
                if (response != null) { authResponse = response; completeProof(); }
            }
        });
    }

    /**
     * Returns false and changes nothing unless the session is READY on a Japanese-capable board
     * and a completion is given. Otherwise the completion later receives the response, or null if
     * the connection closes first, including through the 5-second timeout.
     */
    boolean proveJapaneseBoard(String sessionId, String nonceHex,
                               Consumer<String> completion) {
        if (phase != Phase.READY || !japaneseBoard || completion == null) return false;
        authPacket = DeviceAuthWire.challenge(sessionId, nonceHex);
        authOffset = 0; authCompletion = completion; authResponse = null;
        phase = Phase.AUTHENTICATING;
        // authAttempt is pre-incremented so this timeout matches only the current attempt.
        long generation = connectionGeneration, attempt = ++authAttempt;
        handler.postDelayed(() -> {
            if (generation == connectionGeneration && attempt == authAttempt
                    && phase == Phase.AUTHENTICATING) close();
        }, DeviceAuthWire.RESPONSE_TIMEOUT_MS);
        writeProofChunk(); return true;
    }

    /**
     * authOffset advances by the chunk length before the write; if writeBytes refuses the chunk,
     * the session closes.
     */
    private void writeProofChunk() {
        byte[] chunk = DeviceAuthWire.chunk(authPacket, authOffset);
        authOffset += chunk.length;
        if (!writeBytes(chunk)) close();
    }

    /**
     * Called both after the last chunk's acknowledgement and after the response notification, and
     * goes ahead only once both have happened. State is cleared and phase set back to READY before
     * the completion runs, so the completion may start a transfer.
     */
    private void completeProof() {
        if (attInFlight || authResponse == null) return;
        Consumer<String> completion = authCompletion;
        String response = authResponse;
        authCompletion = null; authPacket = null; authResponse = null;
        phase = Phase.READY; completion.accept(response);
    }

    private void maybeReady() {
        if (phase == Phase.QUERYING && queryAck && versionReceived) {
            phase = Phase.READY;
            listener.onStatus("EN2 capability reported (not identity authentication). One transfer per connection.");
            listener.onConnected();
        }
    }

    /**
     * Each arm takes a new writeGeneration value; if neither an acknowledgement nor close()
     * changes it within 5 seconds while a write is in flight, the connection fails without retry.
     */
    private void armWriteTimeout() {
        long generation = ++writeGeneration; long connection = connectionGeneration;
        handler.postDelayed(() -> {
            if (connection == connectionGeneration && generation == writeGeneration && attInFlight)
                fail("ATT acknowledgement timed out. No retry; delivery unknown; review destination.");
        }, BleTransfer.ACK_TIMEOUT_MS);
    }

    /**
     * Refuses packets over 20 bytes, the same cap applied to incoming notifications, and any write
     * while another is unacknowledged.
     */
    @SuppressLint("MissingPermission")
    private boolean writeBytes(byte[] packet) {
        if (attInFlight || packet.length > 20 || gatt == null || rx == null) return false;
        try {
            // The flag is cleared again on rejection or exception, so a refused call leaves no
            // write pending.
            attInFlight = true;
            boolean accepted;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                accepted = gatt.writeCharacteristic(rx, packet, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
            } else {
                rx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT); rx.setValue(packet);
                accepted = gatt.writeCharacteristic(rx);
            }
            if (accepted) armWriteTimeout(); else attInFlight = false;
            return accepted;
        } catch (Exception e) { attInFlight = false; return false; }
    }

    public void send(String text) { send(text, false); }

    /**
     * A busy session ignores the call silently; any other non-READY phase reports the current
     * delivery with a not-ready message and does not close.
     */
    public void send(String text, boolean japanese) {
        if (phase == Phase.SENDING || phase == Phase.AUTHENTICATING) { // busy: ignore the request
            return;
        }
        if (phase != Phase.READY) { listener.onSendFinished(transfer.delivery(), "Device is not EN2-ready."); return; }
        if (japanese && !japaneseBoard) {
            failTransfer("The board does not support Japanese Rich Edit."); return;
        }
        long token;
        // The token is a random 32-bit value read as unsigned: nextInt() of -1 gives 4294967295.
        // Zero is drawn again.
        do token = random.nextInt() & 0xffffffffL; while (token == 0);
        // A RuntimeException from BleTransfer.start becomes a transfer failure, which also closes
        // the connection.
        try { transfer.start(text, token, connectionGeneration, now(), japanese); }
        catch (RuntimeException e) { failTransfer(e.getMessage()); return; }
        // Phase must be SENDING before advance(), which otherwise returns at once.
        phase = Phase.SENDING; advance(); watchdog(connectionGeneration);
    }

    /**
     * Every 100 ms while SENDING, tick lets BleTransfer check its timing, then advance() runs;
     * rescheduling stops once the generation changes or the phase leaves SENDING.
     */
    private void watchdog(long generation) {
        handler.postDelayed(() -> {
            if (generation != connectionGeneration || phase != Phase.SENDING) return;
            transfer.tick(generation, now()); advance();
            if (generation == connectionGeneration && phase == Phase.SENDING) watchdog(generation);
        }, 100);
    }

    /**
     * Terminal states come first: FAILED reports the transfer error, SUCCESS closes and reports
     * BOARD_FINISHED. Otherwise the next chunk is requested; a null chunk sends nothing, and
     * advance runs again on the next callback or watchdog tick.
     */
    private void advance() {
        if (phase != Phase.SENDING) return;
        if (transfer.state() == BleTransfer.State.FAILED) { fail(transfer.error()); return; }
        if (transfer.state() == BleTransfer.State.SUCCESS) {
            // Success still closes the connection, keeping one transfer per connection.
            close();
            listener.onSendFinished(BleTransfer.Delivery.BOARD_FINISHED, "Firmware finished its local HID attempt. Verify destination text; this is NOT a host ACK.");
            return;
        }
        byte[] packet = transfer.nextChunk(connectionGeneration, now());
        if (transfer.state() == BleTransfer.State.FAILED) { fail(transfer.error()); return; }
        if (packet != null && !writeBytes(packet)) fail("ATT write rejected. No retry; review destination before manual action.");
    }

    /**
     * Maps a failure to the phase: SENDING reports through onSendFinished, READY just closes, and
     * setup or proof phases report CONNECTION_FAILED.
     */
    private void fail(String message) {
        if (phase == Phase.SENDING) failTransfer(message);
        else if (phase == Phase.READY) close();
        else failConnection(SetupIssue.CONNECTION_FAILED);
    }

    private void failConnection(SetupIssue issue) { close(); listener.onConnectionFailed(issue); }
    /**
     * Delivery is read after the transfer is marked failed but before close() replaces it with a
     * fresh BleTransfer.
     */
    private void failTransfer(String message) {
        transfer.fail(message); BleTransfer.Delivery delivery = transfer.delivery(); close();
        listener.onSendFinished(delivery, message);
    }

    /**
     * Captures the proof completion and the transfer's delivery, marks an active transfer failed,
     * bumps both generations, drops GATT references, then disconnects and closes the old gatt and
     * only afterwards calls listeners. onDisconnected is emitted on every call, even when nothing
     * was open.
     */
    @SuppressLint("MissingPermission")
    public void close() {
        Consumer<String> completion = authCompletion; authCompletion = null;
        authPacket = null; authResponse = null; boolean hadTransfer = transfer.active();
        BleTransfer.Delivery delivery = transfer.delivery();
        if (hadTransfer) transfer.fail("Connection closed; delivery may be incomplete. Review destination before manual action.");
        // This bump is what makes every scheduled timeout and queued callback of the old session
        // stale.
        stopScan(); connectionGeneration++; writeGeneration++; phase = Phase.CLOSED;
        queryAck = false; versionReceived = false; attInFlight = false; japaneseBoard = false;
        BluetoothGatt closing = gatt; gatt = null; rx = null; tx = null; subscription = null;
        transfer = new BleTransfer();
        if (closing != null) { try { closing.disconnect(); } catch (Exception ignored) { } }
        if (closing != null) { try { closing.close(); } catch (Exception ignored) { } }
        listener.onDisconnected();
        // A pending proof completion receives null to signal that the proof was abandoned.
        if (completion != null) completion.accept(null);
        if (hadTransfer) listener.onSendFinished(delivery, "Connection closed. No retry; review destination before manual action.");
    }
}
