/*
 * The app's start: one scrolling screen built in code, with a section per job (service settings,
 * account, patients and visits, writer, tools, board, support). Every text on screen comes from
 * text(int), which reads the string resources of the chosen UI language. Network calls run on one
 * worker thread and report back on the UI thread.
 */
package com.fenbetor.enwriter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class MainActivity extends Activity {
    static final String PREFS = "enwriter";
    /** The UI language choices; the empty preference follows the address and the system. */
    private static final String[] LANGUAGES = {"", "en", "ja", "zh-CN"};

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    SharedPreferences prefs;
    private String language;
    private Resources localized;
    private LinearLayout page;
    private TextView status;
    /** True while a network call started by a section runs. */
    boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ScrollView scroll = new ScrollView(this);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(12), dp(8), dp(12), dp(24));
        scroll.addView(page);
        setContentView(scroll);
        render();
    }

    @Override
    protected void onPause() {
        saveVisit();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        closeBoard();
        worker.shutdownNow();
        super.onDestroy();
    }

    /** Resolves the UI language and rebuilds every section in it. */
    void render() {
        Configuration system = Resources.getSystem().getConfiguration();
        Locale[] locales = new Locale[system.getLocales().size()];
        for (int i = 0; i < locales.length; i++) locales[i] = system.getLocales().get(i);
        language = UiLanguage.resolveForEndpoint(prefs.getString("language", ""), endpoint(), locales);
        Configuration config = new Configuration(getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(language));
        localized = createConfigurationContext(config).getResources();
        setTitle(text(R.string.app_name));
        page.removeAllViews();
        status = new TextView(this);
        status.setTextSize(16);
        page.addView(status);
        addSettings();
        addAccount();
        addPatients();
        addWriter();
        addTools();
        addBoard();
        addSupport();
    }

    String text(int id) {
        return localized.getString(id);
    }

    String language() {
        return language;
    }

    Resources localized() {
        return localized;
    }

    String endpoint() {
        return prefs.getString("endpoint", getString(R.string.packaged_service_endpoint));
    }

    String token() {
        return prefs.getString("token", "");
    }

    String accountId() {
        return prefs.getString("account_id", "");
    }

    void show(String message) {
        status.setText(message);
    }

    void show(int id) {
        show(text(id));
    }

    /** Runs work on the worker thread, then done or failed on the UI thread. */
    <T> void background(Callable<T> work, Consumer<T> done, Consumer<Exception> failed) {
        busy = true;
        worker.execute(() -> {
            T value = null;
            Exception error = null;
            try {
                value = work.call();
            } catch (Exception e) {
                error = e;
            }
            T result = value;
            Exception failure = error;
            main.post(() -> {
                busy = false;
                if (isDestroyed()) return;
                if (failure == null) done.accept(result);
                else failed.accept(failure);
            });
        });
    }

    LinearLayout section(int title) {
        TextView heading = new TextView(this);
        heading.setText(text(title));
        heading.setTextSize(20);
        heading.setPadding(0, dp(16), 0, dp(4));
        page.addView(heading);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        page.addView(body);
        return body;
    }

    Button button(LinearLayout parent, int label, Runnable action) {
        Button button = new Button(this, null, 0, R.style.EnWriterButton);
        button.setText(text(label));
        button.setOnClickListener(view -> action.run());
        parent.addView(button);
        return button;
    }

    EditText input(LinearLayout parent, int hint, String value, int type) {
        EditText field = new EditText(this);
        field.setHint(text(hint));
        field.setInputType(type);
        field.setText(value);
        parent.addView(field);
        return field;
    }

    TextView label(LinearLayout parent, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        parent.addView(view);
        return view;
    }

    Spinner spinner(LinearLayout parent, String[] labels, int selected) {
        Spinner spinner = new Spinner(this, Spinner.MODE_DIALOG);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(Math.max(0, selected));
        parent.addView(spinner);
        return spinner;
    }

    void confirm(int message, Runnable action) {
        new AlertDialog.Builder(this, R.style.EnWriterDialog).setMessage(text(message))
                .setNegativeButton(text(R.string.cancel), null)
                .setPositiveButton(text(R.string.continue_action), (dialog, which) -> action.run())
                .show();
    }

    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // Job 1: the draft service address and the UI language.
    private void addSettings() {
        LinearLayout body = section(R.string.service_settings);
        if (endpoint().isEmpty()) label(body, text(R.string.setup_service));
        EditText address = input(body, R.string.service_address, endpoint(),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        label(body, text(R.string.language));
        String[] names = {text(R.string.language_system), "English", "日本語", "简体中文"};
        int current = java.util.Arrays.asList(LANGUAGES).indexOf(prefs.getString("language", ""));
        Spinner languages = spinner(body, names, current);
        button(body, R.string.save_settings, () -> {
            String value = address.getText().toString().trim();
            try {
                ServiceEndpoint.draftUrl(value);
            } catch (IOException invalid) {
                address.setError(text(R.string.invalid_endpoint));
                show(R.string.invalid_endpoint);
                return;
            }
            prefs.edit().putString("endpoint", value)
                    .putString("language", LANGUAGES[languages.getSelectedItemPosition()]).apply();
            render();
            show(R.string.settings_saved);
        });
    }

    // Jobs 2-4: account, password and activation code.
    private void addAccount() {
        LinearLayout body = section(R.string.account);
        if (!token().isEmpty()) {
            label(body, String.format(text(R.string.signed_in), prefs.getString("email", "")));
            String end = UiLanguage.membershipExpiration(prefs.getString("member_end", ""), language);
            label(body, String.format(text(R.string.membership_status),
                    text(memberLabel(prefs.getString("member_status", ""))), end));
            button(body, R.string.refresh_membership, () -> accountCall(
                    () -> ServiceClient.account(endpoint(), token()), this::keep));
            EditText code = input(body, R.string.redeem, "", InputType.TYPE_CLASS_TEXT);
            button(body, R.string.redeem, () -> {
                if (!required(code)) return;
                show(R.string.working_account);
                background(() -> ServiceClient.redeem(endpoint(), token(),
                        code.getText().toString().trim(), accountId()), this::keep, error -> {
                    if (!expired(error)) show(error instanceof ServiceClient.AccountException
                            ? R.string.account_redemption_invalid
                            : R.string.account_redemption_unconfirmed);
                });
            });
            button(body, R.string.logout, this::logout);
            return;
        }
        label(body, text(R.string.please_login));
        EditText email = input(body, R.string.email, prefs.getString("email", ""),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = input(body, R.string.password, "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button(body, R.string.login, () -> {
            if (!required(email) || !required(password)) return;
            prefs.edit().putString("email", email.getText().toString().trim()).apply();
            accountCall(() -> ServiceClient.login(endpoint(), email.getText().toString().trim(),
                    password.getText().toString()), this::keep);
        });
        button(body, R.string.reset_request, () -> {
            if (required(email)) accountCall(() -> {
                ServiceClient.requestPasswordReset(endpoint(), email.getText().toString().trim());
                return null;
            }, done -> show(R.string.reset_sent));
        });
        EditText mailed = input(body, R.string.email_token, "", InputType.TYPE_CLASS_TEXT);
        Runnable[] finish = new Runnable[2];
        for (int i = 0; i < 2; i++) {
            boolean reset = i == 1;
            finish[i] = () -> {
                if (required(mailed) && required(password)) accountCall(() -> {
                    ServiceClient.finishPasswordSetup(endpoint(), mailed.getText().toString().trim(),
                            password.getText().toString(), reset);
                    return null;
                }, done -> show(R.string.email_verified));
            };
        }
        button(body, R.string.verify_invite, finish[0]);
        button(body, R.string.reset_password, finish[1]);
        label(body, text(R.string.ui_activate_hint));
        EditText activation = input(body, R.string.activation_code, "", InputType.TYPE_CLASS_TEXT);
        button(body, R.string.activation_code, () -> {
            if (!required(activation)) return;
            show(R.string.working_account);
            background(() -> {
                String session = ServiceClient.activate(endpoint(),
                        activation.getText().toString().trim(), deviceId());
                if (session.isEmpty()) throw new IOException(text(R.string.activation_code));
                return ServiceClient.account(endpoint(), session);
            }, this::keep, error -> {
                // activate reports the service's refusal in its message.
                if (!expired(error)) show(text(R.string.account_request_failed) + "\n" + error.getMessage());
            });
        });
    }

    private static int memberLabel(String status) {
        switch (status) {
            case "active": return R.string.member_active;
            case "expired": return R.string.member_expired;
            case "revoked": return R.string.member_revoked;
            default: return R.string.member_none;
        }
    }

    /** An empty field is refused with its message before any call. */
    private boolean required(EditText field) {
        if (!field.getText().toString().trim().isEmpty()) return true;
        field.setError(field.getHint());
        show(field.getHint().toString());
        return false;
    }

    private String deviceId() {
        String id = prefs.getString("device_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    private <T> void accountCall(Callable<T> work, Consumer<T> done) {
        show(R.string.working_account);
        background(work, done, this::accountFailed);
    }

    private void keep(ServiceClient.Account account) {
        prefs.edit().putString("token", account.token).putString("account_id", account.id)
                .putString("member_status", account.memberStatus)
                .putString("member_end", account.memberEnd).apply();
        render();
        show(String.format(text(R.string.signed_in), prefs.getString("email", "")));
    }

    void accountFailed(Exception error) {
        if (expired(error)) return;
        show(error instanceof IOException && !(error instanceof ServiceClient.AccountException)
                ? R.string.account_connection_failed : R.string.account_request_failed);
    }

    /** A 401 from any job ends the local session; true when it did. */
    boolean expired(Exception error) {
        boolean unauthorized = error instanceof ServiceClient.UnauthorizedException
                || error instanceof ServiceClient.AccountException
                && ((ServiceClient.AccountException) error).status == 401;
        if (!unauthorized) return false;
        endSession();
        show(R.string.session_expired);
        return true;
    }

    private void logout() {
        String session = token();
        background(() -> {
            ServiceClient.logout(endpoint(), session);
            return null;
        }, done -> {
            endSession();
            show(R.string.signed_out);
        }, error -> {
            endSession();
            show(R.string.account_logout_remote_unconfirmed);
        });
    }

    void endSession() {
        saveVisit();
        store = null;
        patient = null;
        restoreWorkspace(null);
        prefs.edit().remove("token").remove("account_id").remove("member_status")
                .remove("member_end").apply();
        render();
    }

    // Jobs 5, 6 and keeping the visit (10): local patients and visits.
    /** The signed-in account's encrypted store, opened on first use. */
    PatientStore store;
    /** The open patient and visit; null while none is open. */
    PatientStore.Patient patient;

    private void addPatients() {
        LinearLayout body = section(R.string.patients);
        if (token().isEmpty()) {
            label(body, text(R.string.patient_sign_in));
            return;
        }
        if (patient != null) addOpenPatient(body);
        button(body, R.string.new_patient, () -> ask(R.string.patient_label, label ->
                storeCall(() -> openVisit(store().create(label)))));
        EditText search = input(body, R.string.native_patient_search, "", InputType.TYPE_CLASS_TEXT);
        LinearLayout found = new LinearLayout(this);
        found.setOrientation(LinearLayout.VERTICAL);
        body.addView(found);
        Runnable list = () -> storeCall(() -> {
            found.removeAllViews();
            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            for (PatientStore.Summary summary : store().list()) {
                if (!summary.label.toLowerCase(Locale.ROOT).contains(query)) continue;
                Button open = button(found, R.string.patient_current, () -> storeCall(() -> {
                    PatientStore.Patient chosen = store().open(summary.id);
                    if (chosen != null) switchTo(() -> openVisit(chosen));
                }));
                open.setText(summary.label);
            }
            if (found.getChildCount() == 0) label(found, text(R.string.ui_no_matches));
        });
        search.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(android.text.Editable s) { list.run(); }
        });
        list.run();
        label(body, text(R.string.native_recent));
        storeCall(() -> {
            List<PatientStore.Summary> recent = store().listVisitSummaries(10);
            if (recent.isEmpty()) label(body, text(R.string.native_no_visits));
            for (PatientStore.Summary visit : recent) {
                button(body, R.string.native_recent, () -> storeCall(() -> {
                    PatientStore.Patient opened = store().openVisit(visit.id, visit.visitId);
                    if (opened != null) switchTo(() -> resume(opened));
                })).setText(visitLabel(visit));
            }
        });
    }

    private void addOpenPatient(LinearLayout body) {
        label(body, String.format(text(R.string.patient_current), patient.label));
        label(body, String.format(text(R.string.patient_current_visit), date(patient.updatedAt)));
        EditText name = input(body, R.string.patient_profile_name, patient.label, InputType.TYPE_CLASS_TEXT);
        EditText age = input(body, R.string.patient_profile_age, patient.profile.age, InputType.TYPE_CLASS_NUMBER);
        EditText sex = input(body, R.string.patient_profile_sex, patient.profile.sex, InputType.TYPE_CLASS_TEXT);
        EditText allergies = input(body, R.string.patient_profile_allergies, patient.profile.allergies,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        EditText medications = input(body, R.string.patient_profile_medications, patient.profile.medications,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        label(body, text(R.string.patient_admission));
        EditText started = input(body, R.string.patient_admission_time, patient.admission.started,
                InputType.TYPE_CLASS_DATETIME);
        EditText bed = input(body, R.string.patient_admission_bed, patient.admission.bed, InputType.TYPE_CLASS_TEXT);
        button(body, R.string.patient_profile, () -> {
            try {
                patient = store().updateDetails(patient.id, patient.revision, patient.visitId,
                        name.getText().toString(),
                        new PatientStore.Profile(age.getText().toString(), sex.getText().toString(),
                                allergies.getText().toString(), medications.getText().toString()),
                        new PatientStore.Admission(started.getText().toString(), bed.getText().toString()));
                render();
                show(R.string.patient_profile_saved);
            } catch (PatientStore.ConflictException conflict) {
                reloadVisit();
            } catch (Exception refused) {
                show(text(R.string.patient_profile_save_error) + "\n" + refused.getMessage());
            }
        });
        button(body, R.string.new_visit, () -> confirm(R.string.new_visit_confirm, () -> storeCall(() -> {
            saveVisit();
            openVisit(store().beginVisit(patient.id, patient.revision));
        })));
        label(body, text(R.string.patient_visits));
        storeCall(() -> {
            for (PatientStore.Summary visit : store().listVisits(patient.id)) {
                button(body, R.string.patient_resume_visit, () -> switchTo(() -> resume(
                        store().openVisit(visit.id, visit.visitId)))).setText(visitLabel(visit));
            }
        });
        button(body, R.string.remove_local_patient, () -> confirm(R.string.remove_local_patient_confirm, () -> {
            try {
                store().removePatient(patient.id, patient.revision);
                patient = null;
                restoreWorkspace(null);
                render();
                show(R.string.remove_local_patient_done);
            } catch (Exception failed) {
                show(R.string.remove_local_patient_failed);
            }
        }));
    }

    PatientStore store() throws Exception {
        if (store == null) store = AndroidPatientStorage.open(this, endpoint(), accountId());
        return store;
    }

    private interface StoreWork {
        void run() throws Exception;
    }

    /** Runs a local store step on the UI thread; the store is small and local. */
    private void storeCall(StoreWork work) {
        try {
            work.run();
        } catch (PatientStore.ConflictException conflict) {
            reloadVisit();
        } catch (Exception failed) {
            show(R.string.patient_open_failed);
        }
    }

    /** Asks for one line of text, then hands it on. */
    private void ask(int title, Consumer<String> action) {
        EditText field = new EditText(this);
        field.setHint(text(title));
        new AlertDialog.Builder(this, R.style.EnWriterDialog).setTitle(text(title)).setView(field)
                .setNegativeButton(text(R.string.cancel), null)
                .setPositiveButton(text(R.string.continue_action),
                        (dialog, which) -> action.accept(field.getText().toString()))
                .show();
    }

    /** Opens another visit once the open one is saved, asking first if its input could not be. */
    private void switchTo(StoreWork open) {
        if (patient != null && !saveVisit()) {
            confirm(R.string.patient_unsaved_visit, () -> storeCall(open));
        } else {
            storeCall(open);
        }
    }

    /** A visit that is no longer the patient's current one is resumed after confirmation. */
    private void resume(PatientStore.Patient visit) throws Exception {
        PatientStore.Patient current = store().open(visit.id);
        if (current == null) return;
        if (current.visitId.equals(visit.visitId)) {
            openVisit(current);
            return;
        }
        confirm(R.string.patient_resume_visit_confirm, () -> storeCall(() -> openVisit(
                store().resumeVisit(current.id, current.revision, visit.visitId, visit.revision))));
    }

    private void openVisit(PatientStore.Patient visit) {
        patient = visit;
        VisitWorkspaceSnapshot saved = null;
        if (!visit.state.isEmpty()) {
            try {
                saved = VisitWorkspaceSnapshot.decode(visit.state);
            } catch (RuntimeException unreadable) {
                show(R.string.patient_open_failed);
            }
        }
        visitChanged();
        restoreWorkspace(saved);
        render();
    }

    /** After a conflict the visit is read again from the store. */
    private void reloadVisit() {
        show(R.string.patient_save_failed);
        try {
            PatientStore.Patient current = patient == null ? null : store().open(patient.id);
            if (current != null) openVisit(current);
        } catch (Exception failed) {
            show(R.string.patient_open_failed);
        }
        show(R.string.patient_save_failed);
    }

    private String visitLabel(PatientStore.Summary visit) {
        return visit.label + " \u00b7 " + date(visit.updatedAt);
    }

    private String date(long millis) {
        return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM,
                java.text.DateFormat.SHORT, Locale.forLanguageTag(language)).format(new java.util.Date(millis));
    }

    /**
     * Saves the open visit's workspace into the store; false when it could not be kept. A
     * conflict shows patient_save_failed and reloads the visit.
     */
    boolean saveVisit() {
        if (patient == null) return true;
        VisitWorkspaceSnapshot workspace = captureWorkspace();
        if (workspace == null) return true;
        try {
            String state = workspace.encode();
            if (!state.equals(patient.state)) {
                patient = store().save(patient.id, patient.revision, patient.visitId, state);
            }
            return true;
        } catch (PatientStore.ConflictException conflict) {
            reloadVisit();
        } catch (Exception failed) {
            show(R.string.patient_save_failed);
        }
        return false;
    }

    // Jobs 7-10: the open visit's writer.
    /** The open visit's source notes; null while no visit is open. */
    EditText source;
    DocumentType type = DocumentType.OUTPATIENT;
    /** The draft under review; null before one is generated. */
    DraftReview review;
    /** Material appended to this visit's notes from photos and dictation (kept in the snapshot). */
    final VisitMaterialHistory materials = new VisitMaterialHistory();

    private void addWriter() {
    }

    /** The open visit's workspace as it stands now. */
    VisitWorkspaceSnapshot captureWorkspace() {
        return null;
    }

    /** Puts a saved workspace back on screen; null clears it. */
    void restoreWorkspace(VisitWorkspaceSnapshot snapshot) {
    }

    /** Generates a draft from the source notes (job 7). */
    void generate() {
    }

    // Jobs 11-13: photos and dictation, and the tools without a patient.
    private void addTools() {
    }

    /** Adds the photo and dictation controls under the open visit's source notes. */
    void addVisitMedia(LinearLayout writer) {
    }

    /** Called when another visit is opened or a new one begun. */
    void visitChanged() {
    }

    // Jobs 14-16: the board.
    private static final int BOARD_PERMISSIONS = 14;
    /** Length and line breaks of the Japanese length probe. */
    private static final int PROBE_UNITS = 2000, PROBE_LINES = 20;
    private BleSender board;
    /** boardReady holds from onConnected until the connection ends. */
    private boolean boardReady, boardSending, boardChecking, boardProbing, boardUsed;
    private Button boardConnect;
    private TextView boardStatus;

    private void addBoard() {
        if (board == null) board = new BleSender(this, new BoardEvents());
        LinearLayout body = section(R.string.ui_device);
        label(body, text(R.string.ui_device_hint));
        String[] steps = {text(R.string.ui_step_usb), text(R.string.ui_step_bluetooth),
                text(R.string.ui_step_connect), text(R.string.ui_step_send)};
        body.addView(new SetupGuideView(this, localized(), text(R.string.ui_setup_title),
                text(R.string.ui_setup_hint), text(R.string.ui_setup_start), steps));
        boardConnect = button(body, boardUsed ? R.string.reconnect : R.string.connect, this::connectBoard);
        button(body, R.string.send_draft, this::sendDraft);
        button(body, R.string.verify_media_board, this::verifyBoard);
        button(body, R.string.jp_length_probe_send, this::sendProbe);
        boardStatus = label(body, "");
    }

    private String[] bluetoothPermissions() {
        return android.os.Build.VERSION.SDK_INT >= 31
                ? new String[]{android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private void connectBoard() {
        for (String permission : bluetoothPermissions()) {
            if (checkSelfPermission(permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                show(R.string.bluetooth_required);
                requestPermissions(bluetoothPermissions(), BOARD_PERMISSIONS);
                return;
            }
        }
        show(R.string.board_checking);
        board.startScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        boardPermissionResult(requestCode, results);
    }

    private void boardPermissionResult(int requestCode, int[] results) {
        if (requestCode != BOARD_PERMISSIONS) return;
        for (int result : results) {
            if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        }
        if (results.length > 0) connectBoard();
    }

    /** Sends the reviewed draft, as Japanese when the document is Japanese (job 14). */
    private void sendDraft() {
        if (!boardReady) {
            show(R.string.connect_first);
            return;
        }
        if (!SendAvailability.canSend(boardReady, boardSending, boardChecking, review)) {
            show(R.string.send_not_started);
            return;
        }
        boolean japanese = "ja".equals(type.documentLanguage);
        if (japanese && !board.supportsJapanese()) {
            show(R.string.jp_board_required);
            return;
        }
        String text = review.text();
        try {
            if (japanese) WirePayload.encodeJapanese(text);
            else WirePayload.encode(text);
        } catch (IllegalArgumentException refused) {
            show(text.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > WirePayload.MAX_TEXT_BYTES
                    ? R.string.payload_too_long
                    : japanese ? R.string.jp_payload_invalid : R.string.payload_invalid);
            return;
        }
        confirm(R.string.confirm_send, () -> boardSend(text, japanese, false));
    }

    private void boardSend(String text, boolean japanese, boolean probe) {
        boardSending = true;
        boardProbing = probe;
        show(R.string.sending);
        board.send(text, japanese);
    }

    /** True when a Japanese board is connected and idle; otherwise says why not. */
    private boolean japaneseBoardReady() {
        if (!boardReady || boardSending || boardChecking) show(R.string.connect_first);
        else if (!board.supportsJapanese()) show(R.string.jp_board_required);
        else return true;
        return false;
    }

    /** Proves the Japanese board to the service for on-device speech (job 15). */
    private void verifyBoard() {
        if (!japaneseBoardReady()) return;
        boardChecking = true;
        show(R.string.verify_media_working);
        String session = token();
        background(() -> ServiceClient.startDeviceVerification(endpoint(), session,
                BleTargetPolicy.mediaVerificationSerial()), challenge -> {
            boolean proving;
            try {
                proving = board.proveJapaneseBoard(challenge.optString("challengeId"),
                        challenge.optString("nonce"), answer -> finishVerification(session, challenge, answer));
            } catch (IllegalArgumentException invalid) {
                proving = false;
            }
            if (!proving) verificationFailed(null);
        }, this::verificationFailed);
    }

    private void finishVerification(String session, org.json.JSONObject challenge, String answer) {
        if (answer == null) {
            verificationFailed(null);
            return;
        }
        background(() -> ServiceClient.finishDeviceVerification(endpoint(), session, challenge, answer),
                verified -> {
                    boardChecking = false;
                    show(verified ? R.string.verify_media_done : R.string.verify_media_failed);
                }, this::verificationFailed);
    }

    private void verificationFailed(Exception error) {
        boardChecking = false;
        if (error == null || !expired(error)) show(R.string.verify_media_failed);
    }

    /** Sends a Japanese text of a known length to check what the other system keeps (job 15). */
    private void sendProbe() {
        if (!japaneseBoardReady()) return;
        String probe = JapaneseLengthProbe.create(PROBE_UNITS, PROBE_LINES);
        confirm(R.string.jp_length_probe_offer, () -> boardSend(probe, true, true));
    }

    private int setupIssue(BleSender.SetupIssue issue) {
        switch (issue) {
            case BLUETOOTH_UNAVAILABLE: return R.string.board_bluetooth_unavailable;
            case SCAN_FAILED: return R.string.board_scan_failed;
            case BOARD_NOT_FOUND: return R.string.board_not_found;
            case INCOMPATIBLE_BOARD: return R.string.board_incompatible;
            default: return R.string.board_setup_failed;
        }
    }

    private final class BoardEvents implements BleSender.Listener {
        @Override
        public void onConnected() {
            boardReady = true;
            show(R.string.board_connected);
        }

        @Override
        public void onConnectionFailed(BleSender.SetupIssue issue) {
            show(setupIssue(issue));
        }

        @Override
        public void onSendFinished(BleTransfer.Delivery delivery, String message) {
            boardSending = false;
            boardUsed = true;
            boardConnect.setText(text(R.string.reconnect));
            boardStatus.setText(message);
            if (delivery != BleTransfer.Delivery.BOARD_FINISHED) {
                show(text(R.string.send_failed) + (delivery == BleTransfer.Delivery.MAY_HAVE_TYPED
                        ? "\n" + text(R.string.send_warning) : ""));
            } else if (boardProbing) {
                show(String.format(text(R.string.jp_length_probe_check), PROBE_UNITS, PROBE_LINES));
            } else {
                show(R.string.board_finished);
            }
        }

        @Override
        public void onDisconnected() {
            if (boardReady) show(R.string.board_disconnected);
            boardReady = false;
        }

        @Override
        public void onStatus(String message) {
            boardStatus.setText(message);
        }
    }

    /** Ends the board connection when the activity goes. */
    private void closeBoard() {
        if (board != null) board.close();
    }

    // Job 18: support info.
    private void addSupport() {
    }
}
