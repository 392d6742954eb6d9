/*
 * Drives MainActivity through a Robolectric ActivityController by finding views whose texts or
 * hints equal resource strings from activity.text. Lookups walk the tree under the latest showing
 * dialog if there is one, otherwise under the activity window. idle runs the main looper's queued
 * tasks, while await repeats idle with short sleeps until a condition holds or 30 seconds pass,
 * for work finishing on other threads. The stub service is static, started lazily and shared by
 * every Screen in the class loader.
 */
package com.fenbetor.enwriter;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives MainActivity the way a user does: by visible texts, hints and buttons. */
final class Screen {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Screen() {
        // setup takes the activity through its lifecycle to resumed and visible before any lookup.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Starts the app with its service address already saved, as a user would have set it. */
    static Screen at(String endpoint) {
        // The endpoint is committed to the preferences synchronously before the activity is built,
        // so the activity reads it on creation.
        org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences(MainActivity.PREFS, 0).edit()
                .putString("endpoint", endpoint).commit();
        return new Screen();
    }

    /** The drafting-service stand-in, started once per test class loader. */
    static com.fenbetor.enwriter.stub.StubService service;

    static String endpoint() throws Exception {
        // Port 0 lets the stub pick a free port, which is read back through port().
        if (service == null) service = com.fenbetor.enwriter.stub.StubService.start(0);
        return "http://127.0.0.1:" + service.port() + "/draft";
    }

    /** Starts the app against the stand-in service and signs in as email through the account section. */
    static Screen signedIn(String email) throws Exception {
        // The keystore stub is installed before the activity starts.
        com.fenbetor.enwriter.stub.AndroidKeyStoreStub.install();
        Screen screen = at(endpoint());
        screen.type(R.string.email, email);
        screen.type(R.string.password, "secret");
        screen.click(R.string.login);
        // Sign-in counts as finished once the activity holds a non-empty token.
        screen.await(() -> !screen.activity.token().isEmpty());
        return screen;
    }

    String text(int id) {
        return activity.text(id);
    }

    List<View> views(View root) {
        // Pre-order walk, root first, that includes hidden views; callers filter with isShown.
        List<View> found = new ArrayList<>();
        found.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i)));
        }
        return found;
    }

    View root() {
        // A showing dialog takes precedence, while a dismissed latest dialog is ignored.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    /** Every text shown, on the open dialog if there is one, else on the screen. */
    String shown() {
        StringBuilder all = new StringBuilder();
        for (View view : views(root())) {
            if (view instanceof TextView && view.isShown()) {
                all.append(((TextView) view).getText()).append('\n');
            }
        }
        return all.toString();
    }

    void click(int label) {
        // Presses the first visible button whose text equals the label exactly, then runs queued
        // UI work so its immediate effects are visible.
        String wanted = text(label);
        for (View view : views(root())) {
            if (view instanceof Button && view.isShown()
                    && wanted.contentEquals(((Button) view).getText())) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + wanted + " in\n" + shown());
    }

    EditText field(int hint) {
        // Matches the hint exactly, among visible fields only.
        String wanted = text(hint);
        for (View view : views(root())) {
            if (view instanceof EditText && view.isShown()
                    && wanted.contentEquals(((EditText) view).getHint())) {
                return (EditText) view;
            }
        }
        throw new AssertionError("no field " + wanted + " in\n" + shown());
    }

    void type(int hint, String value) {
        field(hint).setText(value);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the worker thread finish and its reply reach the UI thread. */
    void await(BooleanSupplier done) {
        // The condition is checked after every idle, so one that already holds returns without
        // sleeping; otherwise checks repeat about every 20 ms until the deadline.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; shown:\n" + shown());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void awaitIdle() {
        // Relies on the activity's busy flag being cleared when its worker's reply has been
        // handled.
        await(() -> !activity.busy);
    }
}
