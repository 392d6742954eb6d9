/*
 * The app's start: one scrolling screen built in code, with a section per job (service settings,
 * account, patients and visits, writer, tools, board, support). Every text on screen comes from
 * text(int), which reads the string resources of the chosen UI language. Network calls run on one
 * worker thread and report back on the UI thread.
 */
package com.fenbetor.enwriter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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
        pauseMedia();
        saveVisit();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        closeMedia();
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
    /** Photos and dictation for the open visit, and the standalone tool; made on the first render. */
    private ClinicalMedia media, tool;
    /** The tool's confirmed text; null before one is confirmed. */
    private String toolText;
    private LinearLayout toolResult, originals;

    private void makeMedia() {
        if (media != null) return;
        media = new ClinicalMedia(this, new MediaHost(false));
        tool = new ClinicalMedia(this, new MediaHost(true), true);
    }

    private void addTools() {
        makeMedia();
        LinearLayout body = section(R.string.ui_tools);
        label(body, text(R.string.tool_no_patient_needed));
        button(body, R.string.ui_ocr_hint, () -> chooseTool(false));
        button(body, R.string.ui_audio_hint, () -> chooseTool(true));
        tool.addControls(body);
        toolResult = new LinearLayout(this);
        toolResult.setOrientation(LinearLayout.VERTICAL);
        body.addView(toolResult);
        showToolText();
    }

    private void chooseTool(boolean audio) {
        if (tool.hasPendingInput()) confirm(R.string.tool_discard_pending, () -> tool.selectStandaloneTool(audio));
        else tool.selectStandaloneTool(audio);
    }

    private void showToolText() {
        toolResult.removeAllViews();
        if (toolText == null) return;
        label(toolResult, text(R.string.tool_reviewed_text));
        label(toolResult, toolText);
        button(toolResult, R.string.tool_copy_text, () -> {
            try {
                getSystemService(ClipboardManager.class).setPrimaryClip(
                        ClipData.newPlainText(text(R.string.tool_reviewed_text), toolText));
                show(R.string.tool_copied);
            } catch (RuntimeException failed) {
                show(R.string.tool_clipboard_failed);
            }
        });
        if (source != null) button(toolResult, R.string.tool_add_to_visit, this::addToolText);
    }

    private void addToolText() {
        if (patient == null || source == null) {
            showToolText();
        } else if (busy) {
            show(R.string.tool_wait_for_draft);
        } else if (!DraftRevision.fitsSourceAfterAppend(source.length(), toolText.trim().length())) {
            show(R.string.media_source_limit);
        } else if (appendToVisit(toolText)) {
            show(R.string.tool_added);
        }
    }

    /** Adds the photo and dictation controls under the open visit's source notes. */
    void addVisitMedia(LinearLayout writer) {
        makeMedia();
        LinearLayout row = new LinearLayout(this);
        writer.addView(row);
        media.addControls(writer, row, true);
        originals = new LinearLayout(this);
        originals.setOrientation(LinearLayout.VERTICAL);
        writer.addView(originals);
        showOriginals();
        source.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable notes) {
                media.discardDetachedOriginals(notes.toString());
                showOriginals();
            }
        });
        if (toolResult != null) showToolText();
    }

    /** Reopen buttons for the reviewed originals behind material still in the notes. */
    private void showOriginals() {
        originals.removeAllViews();
        media.addReviewedOriginals(originals, source.getText().toString(), () -> !busy);
    }

    /** Called when another visit is opened or a new one begun. */
    void visitChanged() {
        if (media != null) media.resetVisit();
    }

    /** Appends reviewed material to the visit's notes as its own line; false for a repeat. */
    private boolean appendToVisit(String value) {
        String notes = source.getText().toString(), addition = value.trim();
        if (VisitMaterialHistory.containsMaterial(notes, addition)) {
            show(R.string.visit_material_already_present);
            return false;
        }
        source.setText(notes.isEmpty() ? addition : notes + "\n" + addition);
        materials.remember(addition);
        saveVisit();
        return true;
    }

    /** The page side of photos and dictation: the open visit's notes, or the tool's own text. */
    private final class MediaHost implements ClinicalMedia.Host {
        private final boolean standalone;

        MediaHost(boolean standalone) {
            this.standalone = standalone;
        }

        @Override public boolean editable() {
            return standalone || patient != null && source != null && !busy;
        }

        @Override public boolean containsConfirmed(String value) {
            return !standalone && VisitMaterialHistory.containsMaterial(
                    source.getText().toString(), value.trim());
        }

        @Override public boolean canAppend(String value) {
            return standalone || containsConfirmed(value)
                    || DraftRevision.fitsSourceAfterAppend(source.length(), value.trim().length());
        }

        @Override public void append(String value) {
            if (!standalone) {
                appendToVisit(value);
                return;
            }
            toolText = value;
            showToolText();
        }

        @Override public void appendAndDraft(String value) {
            append(value);
            if (!standalone) generate();
        }

        @Override public String token() {
            return MainActivity.this.token();
        }

        @Override public String endpoint() {
            return MainActivity.this.endpoint();
        }

        @Override public String documentLanguage() {
            return type.documentLanguage;
        }

        @Override public String text(int id) {
            return MainActivity.this.text(id);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        media.activityResult(requestCode, resultCode, data);
        tool.activityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        media.permissionResult(requestCode, results);
        tool.permissionResult(requestCode, results);
    }

    /** Stops recording when the app goes to the background; called from onPause. */
    void pauseMedia() {
        media.stopRecordingForBackground();
        tool.stopRecordingForBackground();
    }

    /** Ends capture, uploads and previews; called from onDestroy. */
    void closeMedia() {
        media.close();
        tool.close();
    }

    // Jobs 14-16: the board.
    private void addBoard() {
    }

    // Job 18: support info.
    private void addSupport() {
    }
}
