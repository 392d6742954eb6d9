/*
 * Keeps a process-wide collection of patients, each with a current visit and a bounded history of
 * past visits, as one encrypted snapshot loaded and rewritten whole on every operation. Every
 * public method takes the shared lock, decodes the snapshot with read(), works on the in-memory
 * map, and for mutations re-encodes it with write() before returning. Optimistic concurrency runs
 * through revisions: callers pass the revision they last saw and checkedRecord rejects stale ones
 * with ConflictException. Visit-scoped edits also require the caller's visit ID to still match the
 * current visit.
 */
package com.fenbetor.enwriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

final class PatientStore {
    /**
     * Hard limits shared by the codec and the validators; MAX_SCOPE_BYTES also caps the decrypted
     * snapshot size checked in read() and write().
     */
    static final int MAX_PATIENTS = 128;
    static final int MAX_VISITS_PER_PATIENT = 64;
    static final int MAX_SCOPE_BYTES = 12 * 1024 * 1024;
    static final int MAX_STATE_BYTES = 2 * 1024 * 1024;
    static final int MAX_LABEL_BYTES = 256;

    /**
     * Static, so every PatientStore instance in the process serializes its reads and
     * read-modify-write cycles on the same monitor, even when their snapshot files differ.
     */
    private static final Object WRITE_LOCK = new Object();
    /**
     * Version 1 snapshots carry no profile or admission fields; write() falls back to 1 whenever
     * all of them are empty.
     */
    private static final int VERSION = 2;
    /**
     * The length of a canonical UUID string, which requireId enforces for patient and visit IDs.
     */
    private static final int ID_BYTES = 36;
    private static final int DETAIL_BYTES = 2048;

    private final SnapshotFile file;
    private final PatientVaultCipher cipher;
    private final LongSupplier now;

    PatientStore(SnapshotFile file, PatientVaultCipher cipher, LongSupplier now) {
        this.file = file;
        this.cipher = cipher;
        this.now = now;
    }

    /**
     * Derives a 64-character lowercase hex SHA-256 of the normalized endpoint plus account ID. The
     * account ID cannot contain a newline, so the separator marks the field boundary.
     */
    static String scopeKey(String baseUrl, String accountId) throws IOException {
        if (accountId == null || !accountId.matches("[A-Za-z0-9_-]{1,96}")) {
            throw new IOException("A valid account ID is required");
        }
        URL parsed = ServiceEndpoint.draftUrl(baseUrl);
        // Filling in the default port makes an explicit default port and an omitted one produce
        // the same key.
        int port = parsed.getPort() == -1 ? parsed.getDefaultPort() : parsed.getPort();
        // The host is lowercased so case differences in the hostname do not change the key; the
        // path is kept as given.
        String identity = parsed.getProtocol()
                + "://" + parsed.getHost().toLowerCase(Locale.ROOT)
                + ":" + port
                + parsed.getPath()
                + "\n" + accountId;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(identity.getBytes(StandardCharsets.UTF_8));
            // Each digest byte becomes two hex digits, high nibble first, giving 32 × 2 = 64
            // characters.
            StringBuilder result = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                result.append(Character.forDigit((value & 0xFF) >>> 4, 16));
                result.append(Character.forDigit(value & 0x0F, 16));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException cause) {
            throw new IOException("Cannot identify local patient storage", cause);
        }
    }

    static String newVisitId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The label is validated before taking the lock, so bad input fails without reading the
     * snapshot.
     */
    Patient create(String label) throws IOException {
        String cleanLabel = validatedLabel(label);
        synchronized (WRITE_LOCK) {
            Map<String, Record> records = read();
            if (records.size() >= MAX_PATIENTS) {
                throw new IOException("Patient limit reached");
            }
            // Regenerates until the ID is unused in this snapshot, so a collision cannot overwrite
            // an existing record.
            String id;
            do {
                id = UUID.randomUUID().toString();
            } while (records.containsKey(id));
            // A new patient starts at revision 1 with a fresh visit, empty state and empty profile
            // and admission.
            Patient patient = new Patient(
                    id, cleanLabel, 1, newVisitId(), now.getAsLong(), "",
                    Profile.EMPTY, Admission.EMPTY);
            records.put(id, new Record(patient, new ArrayList<>()));
            write(records);
            return patient;
        }
    }

    /**
     * Lists only current visits, newest update first; equal timestamps are ordered by patient ID
     * so the order is stable.
     */
    List<Summary> list() throws IOException {
        synchronized (WRITE_LOCK) {
            ArrayList<Summary> summaries = new ArrayList<>();
            for (Record record : read().values()) {
                summaries.add(summaryOf(record.current));
            }
            summaries.sort(Comparator
                    .comparingLong((Summary summary) -> summary.updatedAt).reversed()
                    .thenComparing(summary -> summary.id));
            return Collections.unmodifiableList(summaries);
        }
    }

    /**
     * Flattens current and past visits of all patients, sorts newest first with ties broken by
     * visit ID, and keeps the first maximum entries; maximum 0 yields an empty list.
     */
    List<Summary> listVisitSummaries(int maximum) throws IOException {
        if (maximum < 0) {
            throw new IllegalArgumentException("Negative visit limit");
        }
        synchronized (WRITE_LOCK) {
            ArrayList<Summary> summaries = new ArrayList<>();
            for (Record record : read().values()) {
                summaries.add(summaryOf(record.current));
                for (Patient visit : record.past) {
                    summaries.add(summaryOf(visit));
                }
            }
            summaries.sort(Comparator
                    .comparingLong((Summary summary) -> summary.updatedAt).reversed()
                    .thenComparing(summary -> summary.visitId));
            // Math.min keeps the sublist bounds valid when maximum exceeds the number of visits.
            return Collections.unmodifiableList(
                    summaries.subList(0, Math.min(maximum, summaries.size())));
        }
    }

    Patient open(String id) throws IOException {
        requireId(id);
        synchronized (WRITE_LOCK) {
            Record record = read().get(id);
            return record == null ? null : record.current;
        }
    }

    /**
     * Replaces the state of the current visit only. State size is checked before locking; the
     * revision and the visit ID must both match, otherwise ConflictException.
     */
    Patient save(String id, long revision, String visitId, String state)
            throws IOException {
        requireId(id);
        requireId(visitId);
        boundedUtf8(state, MAX_STATE_BYTES);
        synchronized (WRITE_LOCK) {
            Map<String, Record> records = read();
            Record record = checkedRecord(records, id, revision);
            // Rejects writes aimed at a visit that has since been replaced by beginVisit or
            // resumeVisit.
            if (!record.current.visitId.equals(visitId)) {
                throw new ConflictException();
            }
            Patient updated = next(
                    record.current, visitId, state, record.current.admission);
            records.put(id, new Record(updated, record.past));
            write(records);
            return updated;
        }
    }

    /**
     * Replaces label, profile and admission of the current visit while keeping its state; all
     * inputs are normalized and validated before the lock.
     */
    Patient updateDetails(String id, long revision, String visitId, String label,
            Profile profile, Admission admission) throws IOException {
        requireId(id);
        requireId(visitId);
        String cleanLabel = validatedLabel(label);
        Profile cleanProfile = validatedProfile(profile);
        Admission cleanAdmission = validatedAdmission(admission);
        synchronized (WRITE_LOCK) {
            Map<String, Record> records = read();
            Record record = checkedRecord(records, id, revision);
            if (!record.current.visitId.equals(visitId)) {
                throw new ConflictException();
            }
            // Like next(), bumps the revision and keeps updatedAt from moving backwards if the
            // clock does.
            Patient updated = new Patient(id, cleanLabel, record.current.revision + 1,
                    visitId, Math.max(record.current.updatedAt, now.getAsLong()),
                    record.current.state, cleanProfile, cleanAdmission);
            records.put(id, new Record(updated, record.past));
            write(records);
            return updated;
        }
    }

    /**
     * Archives the current visit to the end of the history and starts a fresh one with empty state
     * and admission; the profile carries over through next().
     */
    Patient beginVisit(String id, long revision) throws IOException {
        requireId(id);
        synchronized (WRITE_LOCK) {
            Map<String, Record> records = read();
            Record record = checkedRecord(records, id, revision);
            // Keeps the archived count at most MAX_VISITS_PER_PATIENT - 1, which read() requires:
            // with 62 past visits, 63 >= 64 is false and the history grows to 63; with 63 it
            // throws.
            if (record.past.size() + 1 >= MAX_VISITS_PER_PATIENT) {
                throw new IOException("Visit limit reached");
            }
            Patient current = next(
                    record.current, newVisitId(), "", Admission.EMPTY);
            // A copy is mutated so the record just read is never changed in place.
            ArrayList<Patient> history = new ArrayList<>(record.past);
            history.add(record.current);
            records.put(id, new Record(current, history));
            write(records);
            return current;
        }
    }

    /**
     * Makes the past visit with visitId current again, swapping the present current visit into the
     * history. Both the patient revision and the selected visit's own revision must match.
     */
    Patient resumeVisit(String id, long revision, String visitId,
            long visitRevision) throws IOException {
        requireId(id);
        requireId(visitId);
        synchronized (WRITE_LOCK) {
            Map<String, Record> records = read();
            Record record = checkedRecord(records, id, revision);
            // Resuming the visit that is already current writes nothing and returns it unchanged.
            if (record.current.visitId.equals(visitId)) {
                if (record.current.revision != visitRevision) {
                    throw new ConflictException();
                }
                return record.current;
            }
            ArrayList<Patient> history = new ArrayList<>(record.past);
            for (int index = 0; index < history.size(); index++) {
                Patient selected = history.get(index);
                if (!selected.visitId.equals(visitId)) continue;
                if (selected.revision != visitRevision) {
                    throw new ConflictException();
                }
                // The resumed visit keeps its ID, state and admission but gets the current
                // revision + 1, so it outranks every archived visit as read() requires.
                Patient current = next(record.current, selected.visitId,
                        selected.state, selected.admission);
                // Removing one entry and appending the old current, which has the highest
                // revision, keeps the history in strictly increasing revision order.
                history.remove(index);
                history.add(record.current);
                records.put(id, new Record(current, history));
                write(records);
                return current;
            }
            // No visit with that ID exists, which is reported the same way as a stale revision.
            throw new ConflictException();
        }
    }

    /**
     * Deletes the patient and its whole history only if the caller's revision is current.
     */
    void removePatient(String id, long revision) throws IOException {
        requireId(id);
        synchronized (WRITE_LOCK) {
            Map<String, Record> records = read();
            checkedRecord(records, id, revision);
            records.remove(id);
            write(records);
        }
    }

    /**
     * Current visit first, then past visits from most recently archived back to the oldest; an
     * unknown patient yields an empty list rather than an error.
     */
    List<Summary> listVisits(String patientId) throws IOException {
        requireId(patientId);
        synchronized (WRITE_LOCK) {
            Record record = read().get(patientId);
            if (record == null) return Collections.emptyList();
            ArrayList<Summary> visits = new ArrayList<>();
            visits.add(summaryOf(record.current));
            for (int index = record.past.size() - 1; index >= 0; index--) {
                visits.add(summaryOf(record.past.get(index)));
            }
            return Collections.unmodifiableList(visits);
        }
    }

    /**
     * Returns the current or a past visit by ID without changing anything; null when the patient
     * or visit is absent.
     */
    Patient openVisit(String patientId, String visitId) throws IOException {
        requireId(patientId);
        requireId(visitId);
        synchronized (WRITE_LOCK) {
            Record record = read().get(patientId);
            if (record == null) return null;
            if (record.current.visitId.equals(visitId)) return record.current;
            for (Patient visit : record.past) {
                if (visit.visitId.equals(visitId)) return visit;
            }
            return null;
        }
    }

    private static Summary summaryOf(Patient patient) {
        return new Summary(patient.id, patient.label, patient.revision,
                patient.visitId, patient.updatedAt);
    }

    private static Record checkedRecord(Map<String, Record> records, String id,
            long revision) throws ConflictException {
        Record record = records.get(id);
        // Rejecting Long.MAX_VALUE ensures the revision + 1 done by every mutation can never
        // overflow.
        if (record == null || record.current.revision != revision
                || revision == Long.MAX_VALUE) {
            throw new ConflictException();
        }
        return record;
    }

    /**
     * The profile and label always come from the current visit, while state and admission come
     * from the caller.
     */
    private Patient next(Patient current, String visitId, String state,
            Admission admission) {
        return new Patient(current.id, current.label, current.revision + 1,
                visitId, Math.max(current.updatedAt, now.getAsLong()), state,
                current.profile, admission);
    }

    /**
     * Decodes and validates the whole snapshot; any malformed field aborts with IOException
     * instead of yielding a partial map. A missing file means an empty store.
     */
    private Map<String, Record> read() throws IOException {
        LinkedHashMap<String, Record> records = new LinkedHashMap<>();
        byte[] encoded = file.read();
        if (encoded == null) return records;
        byte[] payload = cipher.open(encoded);
        // Also guards the loop below against oversized plaintext before any parsing.
        if (payload.length > MAX_SCOPE_BYTES) {
            throw new IOException("Patient storage limit exceeded");
        }
        try (DataInputStream input = new DataInputStream(
                new ByteArrayInputStream(payload))) {
            int storedVersion = input.readInt();
            // Both versions decode; the version decides whether profile and admission fields
            // follow.
            if (storedVersion != 1 && storedVersion != VERSION) {
                throw new IOException("Unsupported patient storage version");
            }
            int count = input.readInt();
            if (count < 0 || count > MAX_PATIENTS) {
                throw new IOException("Invalid patient count");
            }
            for (int patientIndex = 0; patientIndex < count; patientIndex++) {
                String id = readText(input, ID_BYTES);
                String label = validatedLabel(
                        readText(input, MAX_LABEL_BYTES));
                requireId(id);
                // Version 1 stores no profile, so EMPTY stands in.
                Profile profile = storedVersion == 1 ? Profile.EMPTY : validatedProfile(
                        new Profile(
                                readText(input, 3),
                                readText(input, 64),
                                readText(input, DETAIL_BYTES),
                                readText(input, DETAIL_BYTES)));
                Patient patient = readVisit(
                        input, id, label, storedVersion, profile);
                // Counts of MAX_VISITS_PER_PATIENT or more and duplicate patient IDs make the
                // snapshot invalid.
                int previousCount = input.readInt();
                if (previousCount < 0
                        || previousCount >= MAX_VISITS_PER_PATIENT
                        || records.containsKey(id)) {
                    throw new IOException("Invalid patient history");
                }
                ArrayList<Patient> history = new ArrayList<>();
                Set<String> visitIds = new HashSet<>();
                visitIds.add(patient.visitId);
                long previousRevision = 0;
                // Past visits must have unique IDs, distinct from the current one, with revisions
                // strictly increasing and all below the current revision; e.g. 2, 5 before current
                // 7 passes, 5, 5 fails.
                for (int index = 0; index < previousCount; index++) {
                    Patient visit = readVisit(
                            input, id, label, storedVersion, profile);
                    if (!visitIds.add(visit.visitId)
                            || visit.revision <= previousRevision
                            || visit.revision >= patient.revision) {
                        throw new IOException("Invalid visit history");
                    }
                    previousRevision = visit.revision;
                    history.add(visit);
                }
                records.put(id, new Record(patient, history));
            }
            // Trailing bytes after the last patient are rejected, so the count must account for
            // the whole payload.
            if (input.read() != -1) {
                throw new IOException("Unexpected patient storage data");
            }
        }
        return records;
    }

    /**
     * Past visits read through here take the patient's single stored profile and label, since only
     * admission is stored per visit.
     */
    private static Patient readVisit(DataInputStream input, String id,
            String label, int storedVersion, Profile profile) throws IOException {
        long visitRevision = input.readLong();
        String visitId = readText(input, ID_BYTES);
        long updatedAt = input.readLong();
        String state = readText(input, MAX_STATE_BYTES);
        requireId(visitId);
        if (visitRevision < 1L || updatedAt < 0L) {
            throw new IOException("Invalid patient visit");
        }
        // Version 1 has no admission fields, so EMPTY stands in.
        Admission admission = storedVersion == 1 ? Admission.EMPTY : validatedAdmission(
                new Admission(readText(input, 16), readText(input, 64)));
        return new Patient(id, label, visitRevision, visitId, updatedAt, state,
                profile, admission);
    }

    /**
     * Serializes the map in insertion order and replaces the file only after the whole encoding
     * succeeds, so a failure leaves the stored snapshot untouched.
     */
    private void write(Map<String, Record> records) throws IOException {
        // Chooses version 2 only when some profile or admission is non-empty, so stores that never
        // use these fields keep writing version 1.
        boolean useExtendedVersion = records.values().stream()
                .anyMatch(record -> !record.current.profile.isEmpty()
                        || !record.current.admission.isEmpty()
                        || record.past.stream()
                        .anyMatch(visit -> !visit.admission.isEmpty()));
        int version = useExtendedVersion ? VERSION : 1;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(output)) {
            data.writeInt(version);
            data.writeInt(records.size());
            for (Record record : records.values()) {
                writeText(data, record.current.id, ID_BYTES);
                writeText(data, record.current.label, MAX_LABEL_BYTES);
                if (useExtendedVersion) {
                    writeText(data, record.current.profile.age, 3);
                    writeText(data, record.current.profile.sex, 64);
                    writeText(data, record.current.profile.allergies, DETAIL_BYTES);
                    writeText(data, record.current.profile.medications, DETAIL_BYTES);
                }
                writeVisit(
                        data, output, record.current, useExtendedVersion);
                data.writeInt(record.past.size());
                for (Patient visit : record.past) {
                    writeVisit(
                            data, output, visit, useExtendedVersion);
                }
            }
            // Final size check before sealing, mirroring the limit read() applies after
            // decryption.
            if (output.size() > MAX_SCOPE_BYTES) {
                throw new IOException("Patient storage limit reached");
            }
        }
        // The sealed bytes are handed over in one replace call.
        file.replace(cipher.seal(output.toByteArray()));
    }

    /**
     * Field order must match readVisit exactly: revision, visit ID, timestamp, state, then
     * admission only in the extended version.
     */
    private static void writeVisit(DataOutputStream data,
            ByteArrayOutputStream output, Patient patient, boolean extended)
            throws IOException {
        data.writeLong(patient.revision);
        writeText(data, patient.visitId, ID_BYTES);
        data.writeLong(patient.updatedAt);
        writeText(data, patient.state, MAX_STATE_BYTES);
        if (extended) {
            writeText(data, patient.admission.started, 16);
            writeText(data, patient.admission.bed, 64);
        }
        // Checking after each visit stops encoding as soon as the buffer passes the limit instead
        // of serializing everything first.
        if (output.size() > MAX_SCOPE_BYTES) {
            throw new IOException("Patient storage limit reached");
        }
    }

    /**
     * Age is empty or a whole number of up to three digits without leading zeros, so "0" and "42"
     * pass but "07" fails.
     */
    private static Profile validatedProfile(Profile candidate) throws IOException {
        String age = optionalDetail(candidate.age, 3, false);
        if (!age.isEmpty() && !age.matches("0|[1-9][0-9]{0,2}")) {
            throw new IOException("Invalid patient age");
        }
        return new Profile(age, optionalDetail(candidate.sex, 64, false),
                optionalDetail(candidate.allergies, DETAIL_BYTES, true),
                optionalDetail(candidate.medications, DETAIL_BYTES, true));
    }

    private static Admission validatedAdmission(Admission candidate)
            throws IOException {
        // Accepts a space or 'T' between date and time and stores the 'T' form.
        String started = optionalDetail(candidate.started, 16, false)
                .replace(' ', 'T');
        if (!started.isEmpty()) {
            if (!started.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}")) {
                throw new IOException("Invalid admission time");
            }
            // The regex only checks shape; parsing also rejects out-of-range fields such as a
            // month of 13.
            try {
                LocalDateTime.parse(started);
            } catch (DateTimeParseException cause) {
                throw new IOException("Invalid admission time", cause);
            }
        }
        return new Admission(started, optionalDetail(candidate.bed, 64, false));
    }

    /**
     * Returns the trimmed value, or "" for null; multiline fields may keep line feeds, but any
     * other control character is rejected.
     */
    private static String optionalDetail(String value, int maxBytes,
            boolean multiline) throws IOException {
        // CRLF becomes LF first, so Windows line endings pass in multiline fields while a lone
        // carriage return is still rejected.
        String normalized = value == null ? "" : value
                .replace("\r\n", "\n").trim();
        if (normalized.codePoints().anyMatch(character ->
                Character.isISOControl(character)
                        && (!multiline || character != '\n'))) {
            throw new IOException("Invalid patient detail");
        }
        boundedUtf8(normalized, maxBytes);
        return normalized;
    }

    /**
     * Labels are required, single-line and trimmed; an all-whitespace label counts as missing.
     */
    private static String validatedLabel(String label) throws IOException {
        String trimmed = label == null ? "" : label.trim();
        if (trimmed.isEmpty() || trimmed.codePoints().anyMatch(
                Character::isISOControl)) {
            throw new IOException("A patient label is required");
        }
        boundedUtf8(trimmed, MAX_LABEL_BYTES);
        return trimmed;
    }

    /**
     * Accepts only canonical UUID strings: the round trip through UUID.fromString must reproduce
     * the input, so uppercase hex or short groups fail.
     */
    private static void requireId(String id) throws IOException {
        try {
            if (id != null && id.length() == ID_BYTES
                    && UUID.fromString(id).toString().equals(id)) {
                return;
            }
        } catch (IllegalArgumentException ignored) {
            // Report the established validation error below.
        }
        throw new IOException("Invalid patient or visit ID");
    }

    /**
     * A string longer in chars than maxBytes is rejected before encoding, since each char needs at
     * least one UTF-8 byte. Returns the encoded bytes for writeText.
     */
    private static ByteBuffer boundedUtf8(String value, int maxBytes)
            throws IOException {
        if (value == null || value.length() > maxBytes) {
            throw new IOException("Patient data exceeds its size limit");
        }
        ByteBuffer encoded = StandardCharsets.UTF_8.newEncoder()
                .encode(CharBuffer.wrap(value));
        if (encoded.remaining() > maxBytes) {
            throw new IOException("Patient data exceeds its size limit");
        }
        return encoded;
    }

    /**
     * Writes a four-byte length and then the UTF-8 bytes, the framing readText expects.
     */
    private static void writeText(DataOutputStream output, String value,
            int maxBytes) throws IOException {
        ByteBuffer bytes = boundedUtf8(value, maxBytes);
        int length = bytes.remaining();
        output.writeInt(length);
        // Copies exactly the encoded range, since the buffer's backing array can be larger than
        // its contents.
        output.write(bytes.array(), bytes.arrayOffset() + bytes.position(), length);
    }

    /**
     * Rejects negative lengths, lengths above the field limit, and lengths beyond the bytes left
     * in the stream before allocating the array.
     */
    private static String readText(DataInputStream input, int maxBytes)
            throws IOException {
        int length = input.readInt();
        if (length < 0 || length > maxBytes || length > input.available()) {
            throw new IOException("Invalid patient data size");
        }
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(bytes)).toString();
    }

    /**
     * Storage for the sealed snapshot: read() returns null when nothing is stored, and replace()
     * receives the complete new content.
     */
    interface SnapshotFile {
        byte[] read() throws IOException;

        void replace(byte[] content) throws IOException;
    }

    /**
     * Identity and ordering fields shared by list results and full visits.
     */
    static class Summary {
        final String id;
        final String label;
        final long revision;
        final String visitId;
        final long updatedAt;

        Summary(String id, String label, long revision, String visitId,
                long updatedAt) {
            this.id = id;
            this.label = label;
            this.revision = revision;
            this.visitId = visitId;
            this.updatedAt = updatedAt;
        }
    }

    /**
     * A single visit of a patient; the revision, visit ID and timestamp are per visit, while label
     * and profile follow the current visit.
     */
    static final class Patient extends Summary {
        final String state;
        final Profile profile;
        final Admission admission;

        Patient(String id, String label, long revision, String visitId,
                long updatedAt, String state, Profile profile, Admission admission) {
            super(id, label, revision, visitId, updatedAt);
            this.state = state;
            this.profile = profile;
            this.admission = admission;
        }
    }

    /**
     * Signals a stale revision, a visit ID mismatch or a missing patient or visit.
     */
    static final class ConflictException extends IOException {
        ConflictException() {
            super("Patient record changed");
        }
    }

    static final class Profile {
        static final Profile EMPTY = new Profile("", "", "", "");

        final String age;
        final String sex;
        final String allergies;
        final String medications;

        Profile(String age, String sex, String allergies, String medications) {
            this.age = age;
            this.sex = sex;
            this.allergies = allergies;
            this.medications = medications;
        }

        boolean isEmpty() {
            return age.isEmpty() && sex.isEmpty()
                    && allergies.isEmpty() && medications.isEmpty();
        }
    }

    static final class Admission {
        static final Admission EMPTY = new Admission("", "");

        final String started;
        final String bed;

        Admission(String started, String bed) {
            this.started = started;
            this.bed = bed;
        }

        boolean isEmpty() {
            return started.isEmpty() && bed.isEmpty();
        }
    }

    /**
     * Pairs the current visit with past visits, oldest archived first.
     */
    private static final class Record {
        final Patient current;
        final List<Patient> past;

        Record(Patient current, List<Patient> past) {
            this.current = current;
            this.past = past;
        }
    }
}
