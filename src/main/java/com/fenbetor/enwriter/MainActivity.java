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
    /**
     * Name of the shared preferences file that holds the address, UI language, session fields,
     * email and device id. It is package-visible, so other classes in the package can open the
     * same file.
     */
    static final String PREFS = "enwriter";
    /** The UI language choices; the empty preference follows the address and the system. */
    private static final String[] LANGUAGES = {"", "en", "ja", "zh-CN"};

    /**
     * There is a single worker thread, so background calls run one at a time in the order they
     * were queued, and a second call waits behind the first. shutdownNow in onDestroy drops queued
     * work and interrupts the running call.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Results are posted through this main-looper handler, so done and failed callbacks can touch
     * views.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    SharedPreferences prefs;
    /**
     * The tag resolved by render; date formatting and membership dates use it too.
     */
    private String language;
    /**
     * Resources for the resolved language. It is null until the first render, so text() must not
     * be called before onCreate has rendered.
     */
    private Resources localized;
    /**
     * The vertical container inside the scroll view. Each render empties it and builds it again.
     */
    private LinearLayout page;
    /**
     * The message line at the top of the page. Each render replaces it with a new, empty view, so
     * handlers that render call show() afterwards or the message is lost.
     */
    private TextView status;
    /** True while a network call started by a section runs. */
    boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs must be set before render(), because endpoint(), token() and the language lookup
        // all read it.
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
        // Recording stops before the save, and the workspace is then written to the store, so text
        // typed since the last save survives leaving the app.
        pauseMedia();
        saveVisit();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Media and board are closed before the worker stops. A result that still gets posted
        // afterwards is dropped by the isDestroyed check in background.
        closeMedia();
        closeBoard();
        worker.shutdownNow();
        super.onDestroy();
    }

    /** Resolves the UI language and rebuilds every section in it. */
    void render() {
        // The system locale list is copied into an array in preference order for
        // resolveForEndpoint, together with the stored choice (empty means follow) and the current
        // address.
        Configuration system = Resources.getSystem().getConfiguration();
        Locale[] locales = new Locale[system.getLocales().size()];
        for (int i = 0; i < locales.length; i++) locales[i] = system.getLocales().get(i);
        language = UiLanguage.resolveForEndpoint(prefs.getString("language", ""), endpoint(), locales);
        // A copy of the activity configuration gets the resolved locale.
        // createConfigurationContext yields Resources in that language without changing the
        // activity's own, so getString elsewhere (the packaged endpoint) still uses the default
        // resources.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(language));
        localized = createConfigurationContext(config).getResources();
        setTitle(text(R.string.app_name));
        // Everything is removed and rebuilt in a fixed order. The sections read fields such as
        // patient, review and the board flags, so after state changes a render makes the page
        // follow them. The status view comes first, so messages sit above every section.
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
        // A NullPointerException follows if this runs before the first render has set localized.
        return localized.getString(id);
    }

    String language() {
        return language;
    }

    Resources localized() {
        return localized;
    }

    String endpoint() {
        // The saved address wins; otherwise the packaged address is read from the activity's
        // default resources. When both are empty, addSettings shows the setup hint.
        return prefs.getString("endpoint", getString(R.string.packaged_service_endpoint));
    }

    String token() {
        // An empty token means signed out. Patients, writer and account sections branch on this.
        return prefs.getString("token", "");
    }

    String accountId() {
        // Part of the patient store's key, together with the endpoint, so each account on each
        // service gets its own store.
        return prefs.getString("account_id", "");
    }

    void show(String message) {
        // Replaces the single message; there is no queue of messages.
        status.setText(message);
    }

    void show(int id) {
        show(text(id));
    }

    /** Runs work on the worker thread, then done or failed on the UI thread. */
    <T> void background(Callable<T> work, Consumer<T> done, Consumer<Exception> failed) {
        // busy is set on the UI thread before queueing, and it is cleared on the UI thread when
        // the result comes back. MediaHost and the tool's add button read it to block edits while
        // a call runs.
        busy = true;
        worker.execute(() -> {
            // The call's value or exception is caught on the worker. It is then copied into final
            // locals so the posted lambda can capture them.
            T value = null;
            Exception error = null;
            try {
                value = work.call();
            } catch (Exception e) {
                error = e;
            }
            T result = value;
            Exception failure = error;
            // busy is cleared even for a destroyed activity. The callbacks are skipped then,
            // because they would touch dead views. Exactly one of done and failed runs, and done
            // may get null from calls that return nothing.
            main.post(() -> {
                busy = false;
                if (isDestroyed()) return;
                if (failure == null) done.accept(result);
                else failed.accept(failure);
            });
        });
    }

    /**
     * Adds a heading and then an empty vertical body to the page, and returns the body for the
     * caller's rows. Sections appear in the order render calls them.
     */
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
        // Built with the app's button style. The action runs on the UI thread when clicked, and
        // the button is returned so callers can relabel or disable it.
        Button button = new Button(this, null, 0, R.style.EnWriterButton);
        button.setText(text(label));
        button.setOnClickListener(view -> action.run());
        parent.addView(button);
        return button;
    }

    EditText input(LinearLayout parent, int hint, String value, int type) {
        // The hint is localized. The input type is set before the value, so the keyboard and any
        // transformation, such as password dots, apply to the initial text.
        EditText field = new EditText(this);
        field.setHint(text(hint));
        field.setInputType(type);
        field.setText(value);
        parent.addView(field);
        return field;
    }

    /** Runs action after each change of the field's text. */
    void changed(EditText field, Runnable action) {
        // afterTextChanged also fires when code calls setText, so listeners run on restores as
        // well as typing.
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { action.run(); }
        });
    }

    TextView label(LinearLayout parent, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        parent.addView(view);
        return view;
    }

    Spinner spinner(LinearLayout parent, String[] labels, int selected) {
        // Dialog mode shows the choices in a dialog. Math.max maps an index of -1, from a stored
        // value not in the list, to the first entry.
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
        // Cancel only closes the dialog; Continue runs the action on the UI thread.
        new AlertDialog.Builder(this, R.style.EnWriterDialog).setMessage(text(message))
                .setNegativeButton(text(R.string.cancel), null)
                .setPositiveButton(text(R.string.continue_action), (dialog, which) -> action.run())
                .show();
    }

    int dp(int value) {
        // Converts dp to pixels and rounds. For example, 12 dp at density 2.625 gives 31.5, which
        // rounds to 32 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // The draft service address and the UI language.
    private void addSettings() {
        LinearLayout body = section(R.string.service_settings);
        // Empty here means neither a saved nor a packaged address exists.
        if (endpoint().isEmpty()) label(body, text(R.string.setup_service));
        EditText address = input(body, R.string.service_address, endpoint(),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        label(body, text(R.string.language));
        // These names must stay in LANGUAGES order. Only the first is localized; the others are
        // written in their own language.
        String[] names = {text(R.string.language_system), "English", "日本語", "简体中文"};
        // A stored value missing from LANGUAGES gives -1, which spinner() turns into the system
        // entry.
        int current = java.util.Arrays.asList(LANGUAGES).indexOf(prefs.getString("language", ""));
        Spinner languages = spinner(body, names, current);
        button(body, R.string.save_settings, () -> {
            String value = address.getText().toString().trim();
            try {
                // Used only as a check: an IOException means the address is refused, and the
                // returned URL is not kept.
                ServiceEndpoint.draftUrl(value);
            } catch (IOException invalid) {
                address.setError(text(R.string.invalid_endpoint));
                show(R.string.invalid_endpoint);
                return;
            }
            // Address and language are saved together. render then resolves the language again,
            // since the resolution also depends on the address.
            prefs.edit().putString("endpoint", value)
                    .putString("language", LANGUAGES[languages.getSelectedItemPosition()]).apply();
            render();
            show(R.string.settings_saved);
        });
    }

    // Account, password and activation code.
    private void addAccount() {
        LinearLayout body = section(R.string.account);
        // Signed-in branch: membership, refresh, redeem and logout. The return skips the sign-in
        // form.
        if (!token().isEmpty()) {
            label(body, String.format(text(R.string.signed_in), prefs.getString("email", "")));
            // The stored end date is formatted in the UI language for the status line.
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
                    // A 401 is handled by expired first. An AccountException means the service
                    // refused the code; any other failure, such as a network error, leaves the
                    // redemption unconfirmed.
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
            // The check short-circuits, so only the first empty field is marked.
            if (!required(email) || !required(password)) return;
            // The email is stored before the call, so it is prefilled next time and appears in
            // keep's signed-in line. The password is sent untrimmed.
            prefs.edit().putString("email", email.getText().toString().trim()).apply();
            accountCall(() -> ServiceClient.login(endpoint(), email.getText().toString().trim(),
                    password.getText().toString()), this::keep);
        });
        button(body, R.string.reset_request, () -> {
            // The reset call returns nothing, so done receives null and only shows the sent
            // message.
            if (required(email)) accountCall(() -> {
                ServiceClient.requestPasswordReset(endpoint(), email.getText().toString().trim());
                return null;
            }, done -> show(R.string.reset_sent));
        });
        EditText mailed = input(body, R.string.email_token, "", InputType.TYPE_CLASS_TEXT);
        // Two finishing actions differ only in the reset flag: index 0 completes an invitation and
        // index 1 completes a password reset. Each loop pass captures its own final reset value.
        Runnable[] finish = new Runnable[2];
        for (int i = 0; i < 2; i++) {
            boolean reset = i == 1;
            finish[i] = () -> {
                // Both the mailed token and the shared password field must be filled. The password
                // typed in the sign-in field becomes the new one.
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
            // Activation returns a session token and an empty token counts as failure; the session
            // is then used to fetch the account, so keep stores token, id and membership together.
            background(() -> {
                String session = ServiceClient.activate(endpoint(),
                        activation.getText().toString().trim(), deviceId());
                // Thrown on the worker, so the failure handler below shows it with the
                // account_request_failed prefix.
                if (session.isEmpty()) throw new IOException(text(R.string.activation_code));
                return ServiceClient.account(endpoint(), session);
            }, this::keep, error -> {
                // activate reports the service's refusal in its message.
                if (!expired(error)) show(text(R.string.account_request_failed) + "\n" + error.getMessage());
            });
        });
    }

    private static int memberLabel(String status) {
        // Any other value, including the empty string of a never-fetched account, shows
        // member_none.
        switch (status) {
            case "active": return R.string.member_active;
            case "expired": return R.string.member_expired;
            case "revoked": return R.string.member_revoked;
            default: return R.string.member_none;
        }
    }

    /** An empty field is refused with its message before any call. */
    private boolean required(EditText field) {
        // Whitespace-only counts as empty. The field's own hint serves as both its error and the
        // status message, and input() always sets one.
        if (!field.getText().toString().trim().isEmpty()) return true;
        field.setError(field.getHint());
        show(field.getHint().toString());
        return false;
    }

    private String deviceId() {
        // Generated once and kept. endSession does not remove it, so the same id is sent on later
        // activations.
        String id = prefs.getString("device_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    private <T> void accountCall(Callable<T> work, Consumer<T> done) {
        // Shared by login, refresh and the password steps: a working message first, and one
        // failure handler for all of them.
        show(R.string.working_account);
        background(work, done, this::accountFailed);
    }

    private void keep(ServiceClient.Account account) {
        // These four fields make up the local session; a non-empty token switches every section to
        // the signed-in layout on the render that follows.
        prefs.edit().putString("token", account.token).putString("account_id", account.id)
                .putString("member_status", account.memberStatus)
                .putString("member_end", account.memberEnd).apply();
        render();
        show(String.format(text(R.string.signed_in), prefs.getString("email", "")));
    }

    void accountFailed(Exception error) {
        // A handled 401 already shows session_expired. Otherwise a plain IOException means the
        // service was not reached, and any other failure, including AccountException, means it
        // refused.
        if (expired(error)) return;
        show(error instanceof IOException && !(error instanceof ServiceClient.AccountException)
                ? R.string.account_connection_failed : R.string.account_request_failed);
    }

    /** A 401 while signed in ends the local session; true when it did. Without a session it is a refusal. */
    boolean expired(Exception error) {
        // && binds tighter than ||, so this is true for an UnauthorizedException or for an
        // AccountException whose status is 401.
        boolean unauthorized = error instanceof ServiceClient.UnauthorizedException
                || error instanceof ServiceClient.AccountException
                && ((ServiceClient.AccountException) error).status == 401;
        // Without a token there is no session to end, so false lets the caller show its own
        // refusal, as a failed login does.
        if (!unauthorized || token().isEmpty()) return false;
        endSession();
        show(R.string.session_expired);
        return true;
    }

    private void logout() {
        // The token is read on the UI thread before the call, so the request names the session
        // being ended.
        String session = token();
        background(() -> {
            ServiceClient.logout(endpoint(), session);
            return null;
        }, done -> {
            // The local session ends whether or not the service confirms. Only the message tells
            // the two cases apart.
            endSession();
            show(R.string.signed_out);
        }, error -> {
            endSession();
            show(R.string.account_logout_remote_unconfirmed);
        });
    }

    void endSession() {
        // The open visit is saved while store and patient still belong to this account; clearing
        // them first would lose the unsaved workspace.
        saveVisit();
        // Dropping the store makes store() open the next account's store by its own key.
        store = null;
        patient = null;
        // With patient already null, restoreWorkspace resets the writer to blank defaults and
        // skips the pending-request lookup.
        restoreWorkspace(null);
        // Only session fields are removed; endpoint, language, email and device_id stay.
        prefs.edit().remove("token").remove("account_id").remove("member_status")
                .remove("member_end").apply();
        render();
    }

    // Local patients and visits.
    /** The signed-in account's encrypted store, opened on first use. */
    PatientStore store;
    /** The open patient and visit; null while none is open. */
    PatientStore.Patient patient;

    private void addPatients() {
        LinearLayout body = section(R.string.patients);
        // The store is keyed by account, so patients need a session.
        if (token().isEmpty()) {
            label(body, text(R.string.patient_sign_in));
            return;
        }
        if (patient != null) addOpenPatient(body);
        // The typed label is passed untrimmed to create, and the new patient's visit is opened at
        // once.
        button(body, R.string.new_patient, () -> ask(R.string.patient_label, label ->
                storeCall(() -> openVisit(store().create(label)))));
        EditText search = input(body, R.string.native_patient_search, "", InputType.TYPE_CLASS_TEXT);
        LinearLayout found = new LinearLayout(this);
        found.setOrientation(LinearLayout.VERTICAL);
        body.addView(found);
        // Rebuilds the result list from the store on every run. Both sides are lowercased with
        // Locale.ROOT, so matching is case-insensitive; an empty query matches every patient,
        // since contains("") is true.
        Runnable list = () -> storeCall(() -> {
            found.removeAllViews();
            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            for (PatientStore.Summary summary : store().list()) {
                if (!summary.label.toLowerCase(Locale.ROOT).contains(query)) continue;
                Button open = button(found, R.string.patient_current, () -> storeCall(() -> {
                    PatientStore.Patient chosen = store().open(summary.id);
                    // A null result from open skips the switch. switchTo saves the current visit
                    // first.
                    if (chosen != null) switchTo(() -> openVisit(chosen));
                }));
                // The button shows the patient's label in place of the string resource used to
                // build it.
                open.setText(summary.label);
            }
            if (found.getChildCount() == 0) label(found, text(R.string.ui_no_matches));
        });
        // The list is filled now and again after each change of the search text.
        changed(search, list);
        list.run();
        label(body, text(R.string.native_recent));
        storeCall(() -> {
            // Asks the store for recent visit summaries, with 10 as the count, across all
            // patients.
            List<PatientStore.Summary> recent = store().listVisitSummaries(10);
            if (recent.isEmpty()) label(body, text(R.string.native_no_visits));
            for (PatientStore.Summary visit : recent) {
                button(body, R.string.native_recent, () -> storeCall(() -> {
                    PatientStore.Patient opened = store().openVisit(visit.id, visit.visitId);
                    // resume asks for confirmation before making an older visit the current one
                    // again.
                    if (opened != null) switchTo(() -> resume(opened));
                })).setText(visitLabel(visit));
            }
        });
    }

    private void addOpenPatient(LinearLayout body) {
        label(body, String.format(text(R.string.patient_current), patient.label));
        label(body, String.format(text(R.string.patient_current_visit), date(patient.updatedAt)));
        // The form starts from the stored values; nothing is kept until the profile button is
        // pressed.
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
                // The call carries the revision last read. A ConflictException reloads the visit
                // from the store; on success the returned patient replaces the open one with its
                // new revision.
                patient = store().updateDetails(patient.id, patient.revision, patient.visitId,
                        name.getText().toString(),
                        new PatientStore.Profile(age.getText().toString(), sex.getText().toString(),
                                allergies.getText().toString(), medications.getText().toString()),
                        new PatientStore.Admission(started.getText().toString(), bed.getText().toString()));
                // Render so the heading lines show the new label.
                render();
                show(R.string.patient_profile_saved);
            } catch (PatientStore.ConflictException conflict) {
                reloadVisit();
            } catch (Exception refused) {
                show(text(R.string.patient_profile_save_error) + "\n" + refused.getMessage());
            }
        });
        button(body, R.string.new_visit, () -> confirm(R.string.new_visit_confirm, () -> storeCall(() -> {
            // The current workspace is saved before beginVisit, which takes the revision that the
            // save may have advanced.
            saveVisit();
            openVisit(store().beginVisit(patient.id, patient.revision));
        })));
        label(body, text(R.string.patient_visits));
        storeCall(() -> {
            // Each button opens its visit through resume. Only a visit that is no longer current
            // asks first.
            for (PatientStore.Summary visit : store().listVisits(patient.id)) {
                button(body, R.string.patient_resume_visit, () -> switchTo(() -> resume(
                        store().openVisit(visit.id, visit.visitId)))).setText(visitLabel(visit));
            }
        });
        button(body, R.string.remove_local_patient, () -> confirm(R.string.remove_local_patient_confirm, () -> {
            try {
                // Afterwards there is no open patient. The cleared workspace and the render remove
                // the writer, since addWriter returns without one.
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
        // Opened on first use for this endpoint and account, and kept until endSession drops it.
        // Opening can throw, so callers wrap it.
        if (store == null) store = AndroidPatientStorage.open(this, endpoint(), accountId());
        return store;
    }

    private interface StoreWork {
        void run() throws Exception;
    }

    /** Runs a local store step on the UI thread; the store is small and local. */
    private void storeCall(StoreWork work) {
        // Runs synchronously. A conflict reloads the visit; any other exception shows one generic
        // message.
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
        // The text is passed on as typed, untrimmed and possibly empty.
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
        // Without an open patient there is nothing to save. When saveVisit fails, the user is
        // asked, and on confirmation the other visit opens without another save attempt.
        if (patient != null && !saveVisit()) {
            confirm(R.string.patient_unsaved_visit, () -> storeCall(open));
        } else {
            storeCall(open);
        }
    }

    /** A visit that is no longer the patient's current one is resumed after confirmation. */
    private void resume(PatientStore.Patient visit) throws Exception {
        // The patient's current visit is read to tell whether the chosen one is still current.
        PatientStore.Patient current = store().open(visit.id);
        if (current == null) return;
        if (current.visitId.equals(visit.visitId)) {
            openVisit(current);
            return;
        }
        // resumeVisit gets the patient's revision and the chosen visit's revision; the patient it
        // returns is opened as current.
        confirm(R.string.patient_resume_visit_confirm, () -> storeCall(() -> openVisit(
                store().resumeVisit(current.id, current.revision, visit.visitId, visit.revision))));
    }

    private void openVisit(PatientStore.Patient visit) {
        // Set first, because visitChanged, restoreWorkspace and render all read patient.
        patient = visit;
        VisitWorkspaceSnapshot saved = null;
        // An empty state means a fresh visit. An unreadable one leaves saved null, so the visit
        // opens with a blank workspace.
        if (!visit.state.isEmpty()) {
            try {
                saved = VisitWorkspaceSnapshot.decode(visit.state);
            } catch (RuntimeException unreadable) {
                show(R.string.patient_open_failed);
            }
        }
        // Media are reset before the new workspace is put in place.
        visitChanged();
        restoreWorkspace(saved);
        render();
    }

    /** After a conflict the visit is read again from the store. */
    private void reloadVisit() {
        try {
            // Without an open patient nothing is reread; a null from open also leaves the screen
            // as it is.
            PatientStore.Patient current = patient == null ? null : store().open(patient.id);
            if (current != null) openVisit(current);
        } catch (Exception failed) {
            show(R.string.patient_open_failed);
        }
        // Shown last in every case: after a conflict the screen holds the stored visit, not the
        // edits that were being saved.
        show(R.string.patient_save_failed);
    }

    private String visitLabel(PatientStore.Summary visit) {
        // For example, a label followed by a middle dot and the localized date and time.
        return visit.label + " \u00b7 " + date(visit.updatedAt);
    }

    private String date(long millis) {
        // Medium date and short time, in the UI language and the default time zone.
        return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM,
                java.text.DateFormat.SHORT, Locale.forLanguageTag(language)).format(new java.util.Date(millis));
    }

    /**
     * Saves the open visit's workspace into the store; false when it could not be kept. A
     * conflict shows patient_save_failed and reloads the visit.
     */
    boolean saveVisit() {
        // No open visit means nothing to keep, which counts as success.
        if (patient == null) return true;
        VisitWorkspaceSnapshot workspace = captureWorkspace();
        // captureWorkspace returns null while the writer has no source field.
        if (workspace == null) return true;
        try {
            String state = workspace.encode();
            // An unchanged encoding skips the store write, so the revision does not move.
            if (!state.equals(patient.state)) {
                // The returned patient carries the new revision and state, which the next save and
                // comparison use.
                patient = store().save(patient.id, patient.revision, patient.visitId, state);
            }
            return true;
        } catch (PatientStore.ConflictException conflict) {
            reloadVisit();
        } catch (Exception failed) {
            show(R.string.patient_save_failed);
        }
        // Reached only after a conflict or another failure; switchTo then asks before leaving the
        // visit.
        return false;
    }

    // The open visit's writer.
    /** The open visit's source notes; null while no visit is open. */
    EditText source;
    /**
     * The chosen document type; restoreWorkspace and drafted() overwrite it.
     */
    DocumentType type = DocumentType.OUTPATIENT;
    /** The draft under review; null before one is generated. */
    DraftReview review;
    /** Material appended to this visit's notes from photos and dictation (kept in the snapshot). */
    final VisitMaterialHistory materials = new VisitMaterialHistory();
    /** On-screen names of DocumentType's values, in their order. */
    private static final int[] TYPE_LABELS = {R.string.outpatient, R.string.admission,
            R.string.inpatient_progress, R.string.discharge, R.string.legacy_soap, R.string.legacy_progress,
            R.string.legacy_procedure, R.string.legacy_chat, R.string.referral, R.string.japanese_outpatient};
    /**
     * Input type for multi-line note fields.
     */
    private static final int NOTES = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    /**
     * Holds the loaded template lists that addTemplates asks by endpoint and type.
     */
    private final DocumentTemplates templates = new DocumentTemplates();
    /** The chosen template; null for none. */
    private String templateId;
    /** The session's Japanese personal templates, listed with the catalog. */
    private List<DocumentTemplates.Entry> personal = java.util.Collections.emptyList();
    /** An extracted personal template awaiting save. */
    private org.json.JSONObject templateDraft;
    /** What the draft under review was generated from, and what came with it. */
    private String generatedSource = "";
    private DocumentType generatedType;
    private String generatedTemplateId;
    /**
     * Set from the result's degraded flag and shown as a warning in the review.
     */
    private boolean degraded;
    private String notices = "";
    /**
     * Notices of the draft before a section revision; cleared for other drafts.
     */
    private String earlierNotices = "";
    /**
     * JSON array text of model notes with type and text; "[]" means none.
     */
    private String modelNotes = "[]";
    /**
     * The result's writing skill name. It is not saved in the snapshot, so restoring clears it.
     */
    private String skill = "";
    /**
     * Instructions applied in earlier revisions, plus recorded Japanese deletions, sent with every
     * draft request.
     */
    private final DraftRevision.AppliedInstructions applied = new DraftRevision.AppliedInstructions();
    /**
     * Texts of drafts that later drafts replaced, offered as references in the revision controls.
     */
    private final VisitMaterialHistory earlierDrafts = new VisitMaterialHistory();
    /** Clarification questions from the service, and the answer fields now on screen. */
    private List<String> questions = java.util.Collections.emptyList();
    /**
     * Rebuilt each render in step with questions, so answers.get(i) answers questions.get(i).
     */
    private final List<EditText> answers = new java.util.ArrayList<>();
    /** A revision sent or about to be sent; kept in the snapshot until it is applied or dropped. */
    private DraftRevision pendingRevision;
    /** The draft request in flight or interrupted, recoverable by its operation. */
    private VisitWorkspaceSnapshot.DraftAttempt attempt;
    /** The kind of the last draft failure, for support info. */
    private String lastFailure;

    private void addWriter() {
        if (patient == null) {
            source = null;
            return;
        }
        LinearLayout body = section(R.string.new_draft);
        // A new field replaces the old one on each render, carrying its text over; the first time
        // there is no old field, so it starts empty.
        source = input(body, R.string.clinical_source, source == null ? "" : source.getText().toString(), NOTES);
        addVisitMedia(body);
        label(body, text(R.string.document_type));
        String[] types = new String[TYPE_LABELS.length];
        for (int i = 0; i < types.length; i++) types[i] = text(TYPE_LABELS[i]);
        // Spinner positions follow DocumentType order. Spinners can report their initial
        // selection, so the equality check stops each render from triggering another; a new type
        // clears the template, which belongs to the old type.
        chosen(spinner(body, types, type.ordinal()), position -> {
            if (DocumentType.atPosition(position) == type) return;
            type = DocumentType.atPosition(position);
            templateId = null;
            render();
        });
        addTemplates(body);
        // Personal templates are offered only for the Japanese outpatient type.
        if (type == DocumentType.JAPANESE_OUTPATIENT) addPersonalTemplates(body);
        // Cleared before the answer fields are rebuilt, so indexes stay aligned with questions.
        answers.clear();
        if (!questions.isEmpty()) label(body, text(R.string.clarification_questions));
        for (String question : questions) {
            label(body, question);
            answers.add(input(body, R.string.clarification_answer, "", NOTES));
        }
        button(body, R.string.generate, this::generate);
        // The recover button appears only while the kept attempt matches the request that would be
        // sent now.
        if (recoverable()) {
            label(body, text(R.string.draft_reopen_pending));
            // Recovery resends with the pending revision, so the body and fingerprint match the
            // attempt that was kept.
            button(body, R.string.draft_recover_attempt, () -> request(pendingRevision, true));
        }
        if (review != null) addReview(body);
    }

    private void chosen(Spinner spinner, java.util.function.IntConsumer action) {
        // onNothingSelected is left empty, so only real selections run the action.
        spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                action.accept(position);
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
    }

    /** The template choice for the type, loaded from the catalog (and personal templates) once. */
    private void addTemplates(LinearLayout body) {
        // Types with no template support show no template row at all.
        if (!DocumentTemplates.supports(type)) return;
        label(body, text(R.string.optional_template));
        // begin may return null. The loading label then stays without starting a call; the render
        // after a load finishes shows the list.
        DocumentTemplates.Request request = templates.begin(endpoint(), type);
        if (templates.isLoaded(endpoint(), type)) {
            if (!templates.hasChoices()) {
                label(body, text(R.string.no_templates_available));
                return;
            }
            // Position 0 is "no template", and idAt maps any position back to an id for this
            // endpoint and type.
            String[] labels = templates.labels(text(R.string.no_template), this::templateLabel);
            chosen(spinner(body, labels, templateId == null ? 0 : templates.positionOf(templateId)),
                    position -> templateId = templates.idAt(position, endpoint(), type));
            return;
        }
        TextView state = label(body, text(R.string.loading_templates));
        if (request == null) return;
        // The type is captured, because the field may change before the reply arrives.
        DocumentType listed = type;
        background(() -> {
            // The catalog and, for Japanese outpatient, the account's personal templates come back
            // as one list.
            List<DocumentTemplates.Entry> found = new java.util.ArrayList<>(
                    ServiceClient.listTemplates(endpoint(), listed));
            if (listed == DocumentType.JAPANESE_OUTPATIENT) {
                found.addAll(ServiceClient.listJapanesePersonalTemplates(endpoint(), token()));
            }
            return found;
        }, found -> {
            // When complete refuses the request, the reply is dropped and nothing renders.
            if (!templates.complete(request, found)) return;
            // Personal entries are picked out of the combined list by their id.
            personal = found.stream().filter(entry -> DocumentType.isJapanesePersonalTemplate(entry.id))
                    .collect(java.util.stream.Collectors.toList());
            render();
        }, error -> {
            // Only the current request clears the cache, so a failed older load does not wipe a
            // newer one.
            if (templates.isCurrent(request)) templates.clear();
            state.setText(text(R.string.template_load_failed));
        });
    }

    private String templateLabel(DocumentTemplates.Entry entry) {
        // Catalog ids listed here get localized names; any other id shows the service's name.
        switch (entry.id) {
            case "outpatient-concise": return text(R.string.outpatient_concise);
            case "outpatient-problem": return text(R.string.outpatient_problem);
            case "admission-hp": return text(R.string.admission_hp);
            case "inpatient-problem": return text(R.string.inpatient_problem);
            case "inpatient-soap": return text(R.string.inpatient_soap);
            case "discharge-transition": return text(R.string.discharge_transition);
            case "referral-specialty": return text(R.string.referral_specialty);
            default: return entry.name;
        }
    }

    /** The session's Japanese personal templates, and a new one from a name and a note. */
    private void addPersonalTemplates(LinearLayout body) {
        label(body, text(R.string.personal_template_create));
        StringBuilder saved = new StringBuilder(text(R.string.ui_saved_templates));
        // For example, two saved templates give the heading followed by two lines each starting
        // with a bullet.
        for (DocumentTemplates.Entry entry : personal) saved.append("\n• ").append(entry.name);
        label(body, personal.isEmpty() ? text(R.string.ui_templates_empty) : saved.toString());
        EditText name = input(body, R.string.personal_template_name, "", InputType.TYPE_CLASS_TEXT);
        EditText note = input(body, R.string.personal_template_source, "", NOTES);
        button(body, R.string.personal_template_extract, () -> {
            show(R.string.personal_template_working);
            String title = name.getText().toString().trim();
            String from = note.getText().toString();
            // The name is trimmed and the note sent as typed. The extracted draft is kept for the
            // preview this section shows after rendering.
            background(() -> ServiceClient.extractJapanesePersonalTemplate(endpoint(), token(), title, from),
                    extracted -> {
                        templateDraft = extracted;
                        render();
                        show(R.string.personal_template_preview);
                    }, this::personalTemplateFailed);
        });
        // The preview and save button exist only while an extracted draft waits.
        if (templateDraft == null) return;
        StringBuilder preview = new StringBuilder(text(R.string.personal_template_preview))
                .append('\n').append(templateDraft.optString("name"));
        org.json.JSONArray headings = templateDraft.optJSONArray("headings");
        // A missing headings array leaves only the name in the preview.
        for (int i = 0; headings != null && i < headings.length(); i++) {
            preview.append("\n• ").append(headings.optString(i));
        }
        label(body, preview.toString());
        button(body, R.string.personal_template_save, () -> {
            show(R.string.personal_template_working);
            // The draft is captured, so a newer extraction during the call does not change what is
            // saved.
            org.json.JSONObject saving = templateDraft;
            background(() -> ServiceClient.saveJapanesePersonalTemplate(endpoint(), token(), saving), id -> {
                templateDraft = null;
                // Clearing the cache makes the next render reload the lists with the new template,
                // and its id becomes the chosen one.
                templates.clear();
                templateId = id;
                render();
                show(R.string.personal_template_saved);
            }, this::personalTemplateFailed);
        });
    }

    private void personalTemplateFailed(Exception error) {
        if (!expired(error)) show(R.string.personal_template_error);
    }

    /** The draft under review, with its notes, copy and revision below it. */
    private void addReview(LinearLayout body) {
        label(body, text(R.string.review));
        // Draft-level flags and notices come first, above the sentence marks.
        if (degraded) label(body, text(R.string.review_degraded));
        if (!skill.isEmpty()) label(body, String.format(text(R.string.draft_writing_skill), skill));
        if (!notices.isEmpty()) label(body, notices);
        if (!earlierNotices.isEmpty()) label(body, text(R.string.notes_from_previous_draft) + "\n" + earlierNotices);
        addModelNotes(body);
        // The count of marks still waiting for review.
        label(body, String.format(text(R.string.items_to_review), review.pending()));
        List<DraftReview.Mark> marks = review.marks();
        // Confirmed marks show as done; the others get keep and remove buttons bound to their
        // index.
        for (int i = 0; i < marks.size(); i++) {
            DraftReview.Mark mark = marks.get(i);
            String line = String.format(text(R.string.review_sentence), mark.type, mark.quote);
            if (mark.confirmed) {
                label(body, line + " · " + text(R.string.reviewed));
                continue;
            }
            label(body, line);
            int index = i;
            button(body, R.string.keep_sentence, () -> {
                review.confirm(index);
                kept(R.string.reviewed);
            });
            button(body, R.string.remove_sentence, () -> {
                // For Japanese outpatient drafts, the removed sentence and the text left after it
                // are recorded among the applied instructions, so later requests carry the
                // deletion.
                String removed = review.deleteSentence(index);
                if (generatedType == DocumentType.JAPANESE_OUTPATIENT) {
                    applied.rememberJapaneseSentenceDeletion(removed, review.text());
                }
                kept(R.string.sentence_removed);
            });
        }
        EditText edited = input(body, R.string.edit_draft_text, review.text(), NOTES);
        button(body, R.string.save_draft_edit, () -> {
            try {
                // A manual edit yields a new review; an IllegalArgumentException, such as for
                // empty text, keeps the old one.
                review = review.withManualEdit(edited.getText().toString());
            } catch (IllegalArgumentException empty) {
                show(R.string.empty_draft_edit);
                return;
            }
            kept(R.string.review_required);
        });
        // After a manual edit the draft needs its own confirmation before it counts as reviewed.
        if (review.needsManualReview()) {
            label(body, text(R.string.review_required));
            button(body, R.string.confirm_edited_draft, () -> {
                review.confirmManualReview();
                kept(R.string.reviewed);
            });
        }
        // Copy asks for confirmation first. The button's enabled state uses the send check, with
        // the session in place of a board connection and no transfer running.
        button(body, R.string.copy_draft, () -> confirm(R.string.copy_warning,
                () -> copy(review.text(), R.string.draft_copied, R.string.copy_failed)))
                .setEnabled(SendAvailability.canSend(!token().isEmpty(), false, false, review));
        addRevision(body);
    }

    private void addModelNotes(LinearLayout body) {
        // titles and kinds are paired by index. Each kind with at least one note gets one labeled
        // list. For example, a single note of type doubt with text x shows only the uncertainties
        // list with "• x".
        int[] titles = {R.string.model_inferences, R.string.model_uncertainties, R.string.model_source_hints};
        String[] kinds = {"infer", "doubt", "ref"};
        try {
            org.json.JSONArray notes = new org.json.JSONArray(modelNotes);
            for (int k = 0; k < kinds.length; k++) {
                StringBuilder listed = new StringBuilder(text(titles[k]));
                // The heading length marks where notes start; a list with nothing after it is not
                // shown.
                int heading = listed.length();
                for (int i = 0; i < notes.length(); i++) {
                    org.json.JSONObject note = notes.getJSONObject(i);
                    if (kinds[k].equals(note.optString("type"))) listed.append("\n• ").append(note.optString("text"));
                }
                if (listed.length() > heading) label(body, listed.toString());
            }
        } catch (org.json.JSONException unreadable) {
            // capture accepts only well-formed notes, so nothing is left to show.
        }
    }

    /** Keeps a review change in the visit and shows it. */
    private void kept(int message) {
        // Saves before rendering, so the change is in the store even if the app stops next, and
        // shows the message on the new status line.
        saveVisit();
        render();
        show(message);
    }

    private void copy(String value, int done, int failed) {
        try {
            // The clip is labeled with the app name. A RuntimeException from the clipboard shows
            // the failure message.
            getSystemService(ClipboardManager.class)
                    .setPrimaryClip(ClipData.newPlainText(text(R.string.app_name), value));
            show(done);
        } catch (RuntimeException refused) {
            show(failed);
        }
    }

    /** Revise the whole draft or one section, convert it, or add a confirmed dose. */
    private void addRevision(LinearLayout body) {
        label(body, text(R.string.revise_draft));
        // While a revision is pending, no new one can be written: apply sends it again, and
        // discard drops it and saves.
        if (pendingRevision != null) {
            label(body, text(R.string.previous_draft_revision_pending));
            button(body, R.string.revision_apply, () -> revise(pendingRevision));
            button(body, R.string.discard_revision, () -> {
                pendingRevision = null;
                saveVisit();
                render();
            });
            return;
        }
        // Sections are read from the draft text according to the type and template it was
        // generated with.
        List<DraftRevision.Section> sections = DraftRevision.sections(review.text(), generatedType, generatedTemplateId);
        // Position 0 is the whole draft, and position i+1 is section i.
        String[] scopes = new String[sections.size() + 1];
        scopes[0] = text(R.string.revision_whole_draft);
        for (int i = 0; i < sections.size(); i++) {
            scopes[i + 1] = String.format(text(R.string.revise_one_section), sections.get(i).title);
        }
        label(body, text(R.string.revision_scope));
        Spinner scope = spinner(body, scopes, 0);
        scope.setPrompt(text(R.string.revision_choose_section));
        EditText instruction = input(body, R.string.revision_instruction, "", NOTES);
        label(body, text(R.string.reference_draft));
        List<String> earlier = earlierDrafts.snapshot();
        // Position 0 is no reference. Others show an earlier draft with whitespace runs collapsed
        // to single spaces and cut at 80 characters plus an ellipsis, so a 200-character draft
        // shows its first 80.
        String[] references = new String[earlier.size() + 1];
        references[0] = text(R.string.no_reference_draft);
        for (int i = 0; i < earlier.size(); i++) {
            String flat = earlier.get(i).replaceAll("\\s+", " ");
            references[i + 1] = flat.length() > 80 ? flat.substring(0, 80) + "…" : flat;
        }
        Spinner reference = spinner(body, references, 0);
        button(body, R.string.revision_apply, () -> {
            String notes = source.getText().toString();
            String wanted = instruction.getText().toString();
            int section = scope.getSelectedItemPosition();
            int chosen = reference.getSelectedItemPosition();
            // A dose correction found in the instruction wins, and then scope and reference are
            // ignored.
            DraftRevision revision = DraftRevision.proposeDoseCorrection(review, notes, wanted);
            if (revision == null && section > 0) {
                // A section revision carries no reference draft and no target type.
                revision = new DraftRevision(review, notes, wanted, "", null, sections.get(section - 1));
            } else if (revision == null) {
                // A whole-draft revision may carry the chosen reference and a target type read
                // from the instruction, which converts the draft.
                revision = new DraftRevision(review, notes, wanted, chosen == 0 ? "" : earlier.get(chosen - 1),
                        DraftRevision.requestedTarget(wanted, generatedType));
            }
            revise(revision);
        });
    }

    private void revise(DraftRevision revision) {
        // A revision built for a review that has since changed is dropped and the visit saved.
        if (!revision.matches(review)) {
            pendingRevision = null;
            kept(R.string.draft_changed);
            return;
        }
        // Checked against the notes the draft was generated from.
        DraftRevision.Problem problem = revision.problem(generatedSource);
        if (problem != null) {
            show(problemText(problem));
            return;
        }
        // Kept before the request, so the save inside request() stores it in the snapshot.
        pendingRevision = revision;
        request(revision, false);
        // For conversions, the status names the target type's label, looked up by ordinal.
        if (revision.targetType != null) {
            show(String.format(text(R.string.revision_target_type), text(TYPE_LABELS[revision.targetType.ordinal()])));
        }
    }

    private static int problemText(DraftRevision.Problem problem) {
        // Any other problem value maps to revision_long_draft.
        switch (problem) {
            case SOURCE_EMPTY: return R.string.source_required;
            case SOURCE_LONG: return R.string.revision_long_source;
            case INSTRUCTION_LONG: return R.string.revision_long_instruction;
            case NO_CHANGE: return R.string.revision_required;
            default: return R.string.revision_long_draft;
        }
    }

    /** The open visit's workspace as it stands now. */
    VisitWorkspaceSnapshot captureWorkspace() {
        // Null while no writer is shown, which saveVisit treats as nothing to save.
        if (source == null) return null;
        VisitWorkspaceSnapshot snapshot = VisitWorkspaceSnapshot.capture(source.getText().toString(), type,
                templateId, review, generatedSource, generatedType, generatedTemplateId, degraded, notices,
                earlierNotices, modelNotes, applied.snapshot(), materials.snapshot(), earlierDrafts.snapshot(),
                pendingRevision);
        // The draft attempt is not a capture argument, so it is set on the snapshot afterwards.
        snapshot.attempt = attempt;
        return snapshot;
    }

    /** Puts a saved workspace back on screen; null clears it. */
    void restoreWorkspace(VisitWorkspaceSnapshot snapshot) {
        // With null, a blank outpatient workspace stands in for the saved one, so every field is
        // reset.
        VisitWorkspaceSnapshot saved = snapshot != null ? snapshot : VisitWorkspaceSnapshot.capture("",
                DocumentType.OUTPATIENT, null, null, "", null, null, false, "", "", "[]",
                java.util.Collections.emptyList(), java.util.Collections.emptyList(),
                java.util.Collections.emptyList(), false);
        // The writer may not have been built yet. A field not on screen then holds the text until
        // addWriter copies it into the visible one.
        if (source == null) source = new EditText(this);
        source.setText(saved.source);
        type = saved.type;
        templateId = saved.templateId;
        review = saved.review;
        generatedSource = saved.generatedSource;
        generatedType = saved.generatedType;
        generatedTemplateId = saved.generatedTemplateId;
        degraded = saved.degraded;
        notices = saved.draftNotices;
        earlierNotices = saved.earlierSectionNotices;
        modelNotes = saved.modelNotesJson;
        // Skill, questions and the template draft are not kept in snapshots and start empty.
        skill = "";
        applied.clear();
        saved.appliedInstructions.forEach(applied::remember);
        materials.clear();
        saved.materials.forEach(materials::remember);
        earlierDrafts.clear();
        saved.earlierDrafts.forEach(earlierDrafts::remember);
        pendingRevision = saved.pendingRevision;
        questions = java.util.Collections.emptyList();
        templateDraft = null;
        attempt = saved.attempt;
        // A snapshot without an attempt looks for a saved request whose fingerprint matches what
        // would be sent now. Any failure leaves the attempt null.
        if (attempt == null && patient != null) {
            try {
                attempt = pendingRequests().find(fingerprint(requestBody(pendingRevision)));
            } catch (Exception none) {
                // Without a request to match there is nothing to recover.
            }
        }
    }

    /** Generates a draft from the source notes. */
    void generate() {
        if (source == null) return;
        // Each non-empty answer is appended to the notes as a new line made of the question, a
        // space and the answer. For example, "Onset?" and "2 days" add "\nOnset? 2 days".
        StringBuilder answered = new StringBuilder();
        for (int i = 0; i < answers.size(); i++) {
            String answer = answers.get(i).getText().toString().trim();
            if (!answer.isEmpty()) answered.append('\n').append(questions.get(i)).append(' ').append(answer);
        }
        source.append(answered);
        // Checked after appending, so answers alone can make the notes non-empty.
        if (source.getText().toString().trim().isEmpty()) {
            show(R.string.source_required);
            return;
        }
        // A null revision asks for a new draft of the chosen type and template.
        request(null, false);
    }

    /** The type and template a request is for: the chosen ones, or the draft's for a revision. */
    private DocumentType requestType(DraftRevision revision) {
        // With no revision, the chosen type is used. A revision with a target uses that type and
        // no template; any other revision keeps the draft's generated type and template.
        return revision == null ? type : revision.targetType != null ? revision.targetType : generatedType;
    }

    private String requestTemplate(DraftRevision revision) {
        return revision == null ? templateId : revision.targetType != null ? null : generatedTemplateId;
    }

    private String requestBody(DraftRevision revision) throws Exception {
        DocumentType target = requestType(revision);
        // The body is built from the current notes text, the applied instructions and the target's
        // document language.
        return ServiceClient.draftBody(target.serviceKey, source.getText().toString(), requestTemplate(revision),
                revision, applied.snapshot(), target.documentLanguage);
    }

    /** Ties a request to this account's store, this visit and what it asks. */
    private String fingerprint(String body) throws IOException {
        // Needs an open patient; patient.visitId fails otherwise.
        return PendingDraftRequest.fingerprint(PatientStore.scopeKey(endpoint(), accountId()), patient.visitId, body);
    }

    private PendingDraftRequest pendingRequests() {
        // Pending attempts live in their own preferences file, apart from the session preferences.
        return new PendingDraftRequest(getSharedPreferences("draft_attempt", Context.MODE_PRIVATE));
    }

    private boolean recoverable() {
        try {
            // False without an attempt, when the fingerprint or time check fails, or when building
            // the body throws.
            return attempt != null && attempt.recoverable(fingerprint(requestBody(pendingRevision)),
                    System.currentTimeMillis());
        } catch (Exception unmatched) {
            return false;
        }
    }

    /**
     * Sends a draft request under a new operation kept in the visit, or fetches the reply to the
     * kept one (recover); the operation is forgotten once the service has answered.
     */
    private void request(DraftRevision revision, boolean recover) {
        // Target, template and trimmed notes are fixed now, before the call, for use in drafted().
        DocumentType target = requestType(revision);
        String template = requestTemplate(revision);
        String notes = source.getText().toString().trim();
        String body;
        try {
            body = requestBody(revision);
            // A new request gets a random operation id, its fingerprint and the time, and is saved
            // in preferences before sending. Recovery reuses the attempt already kept.
            if (!recover) {
                attempt = new VisitWorkspaceSnapshot.DraftAttempt(UUID.randomUUID().toString(),
                        fingerprint(body), System.currentTimeMillis());
                pendingRequests().save(attempt);
            }
        } catch (Exception invalid) {
            show(R.string.draft_changed);
            return;
        }
        // The attempt goes into the stored snapshot before the call starts.
        saveVisit();
        String operation = attempt.operation;
        String visit = patient.visitId;
        show(recover ? R.string.draft_recover_attempt : R.string.generating);
        background(() -> ServiceClient.draft(endpoint(), notes, token(), template, revision, body, operation, recover),
                result -> {
                    // A reply for a visit that is no longer open is dropped, and its operation is
                    // not forgotten.
                    if (patient == null || !visit.equals(patient.visitId)) return;
                    forget(operation);
                    // The source recorded for the new draft is the trimmed notes for a new draft,
                    // and the revision's own source for a revision.
                    drafted(result, revision, target, template, revision == null ? notes : revision.source);
                }, error -> {
                    // Timeouts (InterruptedIOException), socket errors and pending retry replies
                    // leave the outcome unknown. Those keep the operation for recovery; every
                    // other failure forgets it.
                    boolean unanswered = error instanceof java.io.InterruptedIOException
                            || error instanceof java.net.SocketException
                            || error instanceof ServiceClient.DraftRetryException
                            && ((ServiceClient.DraftRetryException) error).pending;
                    if (!unanswered) forget(operation);
                    draftFailed(error);
                });
    }

    private void forget(String operation) {
        // Both the saved and the in-memory attempt are cleared only when they hold this operation,
        // so a newer attempt is kept.
        pendingRequests().clearIfOperation(operation);
        if (attempt != null && attempt.operation.equals(operation)) attempt = null;
    }

    private void drafted(ServiceClient.Result result, DraftRevision revision, DocumentType target,
            String template, String notes) {
        // Any reply settles the pending revision.
        pendingRevision = null;
        // Questions replace the draft step: the notes stay as they are, and answer fields appear
        // on the next render.
        if (!result.questions.isEmpty()) {
            questions = result.questions;
            kept(R.string.clarification_questions);
            return;
        }
        // The draft was changed while the revision ran, so the reply is not applied.
        if (revision != null && !revision.matches(review)) {
            kept(R.string.draft_changed);
            return;
        }
        // The replaced draft becomes a reference choice for later revisions.
        if (review != null) earlierDrafts.remember(review.text());
        // After a section revision, the previous draft's notices stay visible next to the new
        // ones.
        earlierNotices = revision != null && revision.section != null ? notices : "";
        review = result.review;
        generatedSource = notes;
        generatedType = target;
        generatedTemplateId = template;
        // The chosen type and template follow the result, so a conversion also switches the
        // spinner.
        type = target;
        templateId = template;
        degraded = result.degraded;
        notices = result.noticeLine();
        modelNotes = result.modelNotes.toString();
        skill = result.writingSkill;
        questions = java.util.Collections.emptyList();
        // A revision records its instruction and puts its source text back in the notes field.
        if (revision != null) {
            applied.remember(revision.instruction);
            source.setText(revision.source);
        }
        kept(R.string.draft_generated);
    }

    private void draftFailed(Exception error) {
        if (expired(error)) return;
        // Only a DraftFailure sets the kind shown in the support report.
        if (error instanceof ServiceClient.DraftFailure) lastFailure = ((ServiceClient.DraftFailure) error).kind.name();
        kept(failureText(error));
    }

    /**
     * Checked from specific to general: the named exceptions first, then the pending or
     * unavailable retry, then IllegalArgumentException, and a DraftFailure by its kind.
     */
    private static int failureText(Exception error) {
        if (error instanceof ServiceClient.DraftAccessRequiredException) return R.string.membership_required;
        if (error instanceof ServiceClient.DraftQuotaException) return R.string.ai_limit_reached;
        if (error instanceof ServiceClient.DraftTrafficLimitedException) return R.string.draft_traffic_limited;
        if (error instanceof ServiceClient.DraftSectionScopeException) return R.string.draft_section_scope_mismatch;
        if (error instanceof ServiceClient.DraftRetryException) {
            return ((ServiceClient.DraftRetryException) error).pending
                    ? R.string.draft_retry_pending : R.string.draft_retry_unavailable;
        }
        // A reply that no longer fits the draft it was asked for (ServiceClient's applySection).
        if (error instanceof IllegalArgumentException) return R.string.draft_changed;
        if (!(error instanceof ServiceClient.DraftFailure)) return R.string.draft_service_failed;
        switch (((ServiceClient.DraftFailure) error).kind) {
            case GENERATION: return R.string.generation_failed;
            case VALIDATION: return R.string.draft_check_rejected;
            case CHECK_UNAVAILABLE: return R.string.draft_check_unavailable;
            case SERVICE_PAUSED: return R.string.ai_service_paused;
            case RESPONSE_UNREADABLE: return R.string.draft_reply_unreadable;
            default: return R.string.draft_service_failed;
        }
    }

    // Photos and dictation, and the tools without a patient.
    /** Photos and dictation for the open visit, and the standalone tool; made on the first render. */
    private ClinicalMedia media, tool;
    /** The tool's confirmed text; null before one is confirmed. */
    private String toolText;
    /**
     * Containers rebuilt on each render for the tool's text and the visit's originals.
     */
    private LinearLayout toolResult, originals;

    private void makeMedia() {
        // Both objects are made once and survive renders, so captures in progress are not lost.
        if (media != null) return;
        media = new ClinicalMedia(this, new MediaHost(false));
        tool = new ClinicalMedia(this, new MediaHost(true), true);
    }

    private void addTools() {
        makeMedia();
        LinearLayout body = section(R.string.ui_tools);
        label(body, text(R.string.tool_no_patient_needed));
        // false selects the photo tool and true selects dictation.
        button(body, R.string.ui_ocr_hint, () -> chooseTool(false));
        button(body, R.string.ui_audio_hint, () -> chooseTool(true));
        tool.addControls(body);
        toolResult = new LinearLayout(this);
        toolResult.setOrientation(LinearLayout.VERTICAL);
        body.addView(toolResult);
        showToolText();
    }

    private void chooseTool(boolean audio) {
        // A selection that would drop unconfirmed input asks first.
        if (tool.hasPendingInput()) confirm(R.string.tool_discard_pending, () -> tool.selectStandaloneTool(audio));
        else tool.selectStandaloneTool(audio);
    }

    private void showToolText() {
        toolResult.removeAllViews();
        // Nothing shows until the tool has confirmed text.
        if (toolText == null) return;
        label(toolResult, text(R.string.tool_reviewed_text));
        label(toolResult, toolText);
        button(toolResult, R.string.tool_copy_text,
                () -> copy(toolText, R.string.tool_copied, R.string.tool_clipboard_failed));
        // Adding to a visit is offered only while the writer has a notes field.
        if (source != null) button(toolResult, R.string.tool_add_to_visit, this::addToolText);
    }

    private void addToolText() {
        // Blocked while a call runs; then the combined length must fit; appendToVisit itself
        // refuses repeats.
        if (busy) {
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
        // The controls go under the notes, with the row inside the writer body passed to them.
        media.addControls(writer, row, true);
        originals = new LinearLayout(this);
        originals.setOrientation(LinearLayout.VERTICAL);
        writer.addView(originals);
        showOriginals();
        // Whenever the notes change, reviewed originals whose material is no longer in them are
        // discarded and the reopen buttons rebuilt.
        changed(source, () -> {
            media.discardDetachedOriginals(source.getText().toString());
            showOriginals();
        });
        if (toolResult != null) showToolText();
    }

    /** Reopen buttons for the reviewed originals behind material still in the notes. */
    private void showOriginals() {
        originals.removeAllViews();
        // The supplier keeps the reopen buttons usable only while no call runs.
        media.addReviewedOriginals(originals, source.getText().toString(), () -> !busy);
    }

    /** Called when another visit is opened or a new one begun. */
    void visitChanged() {
        // Media do not exist before the first render, so there is nothing to reset then.
        if (media != null) media.resetVisit();
    }

    /** Appends reviewed material to the visit's notes as its own line; false for a repeat. */
    private boolean appendToVisit(String value) {
        String notes = source.getText().toString(), addition = value.trim();
        // Material already in the notes is not added twice.
        if (VisitMaterialHistory.containsMaterial(notes, addition)) {
            show(R.string.visit_material_already_present);
            return false;
        }
        // Added as its own line. For example, "BP 120/80" plus " Temp 37.1 " gives "BP
        // 120/80\nTemp 37.1".
        source.setText(notes.isEmpty() ? addition : notes + "\n" + addition);
        // The trimmed material is kept in the history, which the snapshot stores, and the visit is
        // saved at once.
        materials.remember(addition);
        saveVisit();
        return true;
    }

    /** The page side of photos and dictation: the open visit's notes, or the tool's own text. */
    private final class MediaHost implements ClinicalMedia.Host {
        /**
         * true for the standalone tool, whose text stays out of any visit.
         */
        private final boolean standalone;

        MediaHost(boolean standalone) {
            this.standalone = standalone;
        }

        @Override public boolean editable() {
            // && binds before ||, so the visit host is editable only with an open visit, a notes
            // field and no running call.
            return standalone || patient != null && source != null && !busy;
        }

        @Override public boolean containsConfirmed(String value) {
            // The tool has no notes, so it never reports material as present.
            return !standalone && VisitMaterialHistory.containsMaterial(
                    source.getText().toString(), value.trim());
        }

        @Override public boolean canAppend(String value) {
            // Material already present is allowed through (appendToVisit then refuses it with a
            // message); otherwise the notes plus the trimmed material must fit.
            return standalone || containsConfirmed(value)
                    || DraftRevision.fitsSourceAfterAppend(source.length(), value.trim().length());
        }

        @Override public void append(String value) {
            if (!standalone) {
                appendToVisit(value);
                return;
            }
            // The tool keeps only the latest confirmed text, replacing any earlier one.
            toolText = value;
            showToolText();
        }

        @Override public void appendAndDraft(String value) {
            append(value);
            // Only the visit host drafts after appending.
            if (!standalone) generate();
        }

        @Override public String token() {
            return MainActivity.this.token();
        }

        @Override public String endpoint() {
            return MainActivity.this.endpoint();
        }

        @Override public String documentLanguage() {
            // The chosen type's document language, which changes with the type spinner.
            return type.documentLanguage;
        }

        @Override public String text(int id) {
            return MainActivity.this.text(id);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both media objects receive every activity result.
        media.activityResult(requestCode, resultCode, data);
        tool.activityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        media.permissionResult(requestCode, results);
        tool.permissionResult(requestCode, results);
        // The board's request is recognized by BOARD_PERMISSIONS.
        boardPermissionResult(requestCode, results);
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

    // The board.
    private static final int BOARD_PERMISSIONS = 14;
    /** Length and line breaks of the Japanese length probe. */
    private static final int PROBE_UNITS = 2000, PROBE_LINES = 20;
    /**
     * Created once on the first render and kept, so the connection outlives page rebuilds.
     */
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
        // The label follows boardUsed, since the button is rebuilt on each render.
        boardConnect = button(body, boardUsed ? R.string.reconnect : R.string.connect, this::connectBoard);
        button(body, R.string.send_draft, this::sendDraft);
        button(body, R.string.verify_media_board, this::verifyBoard);
        button(body, R.string.jp_length_probe_send, this::sendProbe);
        // A new, empty status line on each render; board events write to the current one.
        boardStatus = label(body, "");
    }

    private String[] bluetoothPermissions() {
        // Android 12 and later need the Bluetooth scan and connect permissions; earlier versions
        // need fine location for Bluetooth scanning.
        return android.os.Build.VERSION.SDK_INT >= 31
                ? new String[]{android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private void connectBoard() {
        // If any permission is missing, all of them are requested and connecting waits for the
        // result.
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

    private void boardPermissionResult(int requestCode, int[] results) {
        if (requestCode != BOARD_PERMISSIONS) return;
        // A single refusal stops here. An empty result array, as from a cancelled request, does
        // not reconnect either.
        for (int result : results) {
            if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        }
        if (results.length > 0) connectBoard();
    }

    /** Sends the reviewed draft, as Japanese when the document is Japanese. */
    private void sendDraft() {
        // A missing connection gets its own message before the general send check.
        if (!boardReady) {
            show(R.string.connect_first);
            return;
        }
        if (!SendAvailability.canSend(boardReady, boardSending, boardChecking, review)) {
            show(R.string.send_not_started);
            return;
        }
        // Japanese is decided by the chosen type's document language, not by the draft text.
        boolean japanese = "ja".equals(type.documentLanguage);
        if (japanese && !board.supportsJapanese()) {
            show(R.string.jp_board_required);
            return;
        }
        String text = review.text();
        // Encoding is tried only as a check before asking. When it fails, a draft over
        // MAX_TEXT_BYTES in UTF-8 is reported as too long, and any other refusal as invalid text.
        try {
            if (japanese) WirePayload.encodeJapanese(text);
            else WirePayload.encode(text);
        } catch (IllegalArgumentException refused) {
            show(text.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > WirePayload.MAX_TEXT_BYTES
                    ? R.string.payload_too_long
                    : japanese ? R.string.jp_payload_invalid : R.string.payload_invalid);
            return;
        }
        // The text is captured now, so a later change to the review does not change what is sent.
        confirm(R.string.confirm_send, () -> boardSend(text, japanese, false));
    }

    private void boardSend(String text, boolean japanese, boolean probe) {
        // Flags are set before sending; onSendFinished clears boardSending.
        boardSending = true;
        boardProbing = probe;
        show(R.string.sending);
        board.send(text, japanese);
    }

    /** True when a Japanese board is connected and idle; otherwise says why not. */
    private boolean japaneseBoardReady() {
        // Not connected, or busy sending or checking, all show connect_first.
        if (!boardReady || boardSending || boardChecking) show(R.string.connect_first);
        else if (!board.supportsJapanese()) show(R.string.jp_board_required);
        else return true;
        return false;
    }

    /** Proves the Japanese board to the service for on-device speech. */
    private void verifyBoard() {
        if (!japaneseBoardReady()) return;
        // boardChecking blocks sends and probes until verification ends. The session is captured
        // for both steps.
        boardChecking = true;
        show(R.string.verify_media_working);
        String session = token();
        background(() -> ServiceClient.startDeviceVerification(endpoint(), session,
                BleTargetPolicy.mediaVerificationSerial()), challenge -> {
            boolean proving;
            try {
                // proveJapaneseBoard returns whether the proof started. The board's answer comes
                // later through the callback, and a null answer counts as failure.
                proving = board.proveJapaneseBoard(challenge.optString("challengeId"),
                        challenge.optString("nonce"), answer -> finishVerification(session, challenge, answer));
            } catch (IllegalArgumentException invalid) {
                proving = false;
            }
            // When no proof starts, including for an invalid challenge, failure is reported
            // without checking for expiry.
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
        // A null error shows the failure directly. A real one is first checked for an expired
        // session.
        boardChecking = false;
        if (error == null || !expired(error)) show(R.string.verify_media_failed);
    }

    /** Sends a Japanese text of a known length to check what the other system keeps. */
    private void sendProbe() {
        if (!japaneseBoardReady()) return;
        // The probe goes as Japanese, with boardProbing set, so the finish message names the
        // sizes.
        String probe = JapaneseLengthProbe.create(PROBE_UNITS, PROBE_LINES);
        confirm(R.string.jp_length_probe_offer, () -> boardSend(probe, true, true));
    }

    private int setupIssue(BleSender.SetupIssue issue) {
        // Any other issue maps to board_setup_failed.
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
            // Any finish ends the send and marks the board as used.
            boardSending = false;
            boardUsed = true;
            boardConnect.setText(text(R.string.reconnect));
            boardStatus.setText(message);
            // Anything short of BOARD_FINISHED is a failure. MAY_HAVE_TYPED adds a warning, and a
            // finished probe shows its sizes, such as 2000 and 20.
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
            // Only a connection that was ready reports a disconnect, so a failed connection
            // attempt does not show one.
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

    // Support info.
    private void addSupport() {
        LinearLayout body = section(R.string.support_info);
        // The topics must stay in SupportReport.Topic order, because the report indexes values()
        // by spinner position.
        int[] topics = {R.string.support_account, R.string.support_draft, R.string.support_media,
                R.string.support_transfer};
        String[] labels = new String[topics.length];
        for (int i = 0; i < topics.length; i++) labels[i] = text(topics[i]);
        Spinner topic = spinner(body, labels, 0);
        TextView report = label(body, "");
        button(body, R.string.support_preview, () -> report.setText(supportReport(topic)));
        button(body, R.string.support_copy, () -> copy(supportReport(topic),
                R.string.support_copied, R.string.support_copy_failed));
    }

    private String supportReport(Spinner topic) {
        String version = null;
        try {
            // A NameNotFoundException leaves version null.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException unknown) {
            // SupportReport writes an unknown version.
        }
        // lastFailure is null until a draft failure of a known kind occurs.
        return SupportReport.format(version, android.os.Build.VERSION.SDK_INT,
                SupportReport.Topic.values()[topic.getSelectedItemPosition()], lastFailure);
    }
}
