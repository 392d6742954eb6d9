/*
 * Stand-in for the Android host: starts MainActivity under Robolectric, pointed at the draft
 * service address given as the first argument (the user's setting), prints the first screen's
 * visible texts and, where Robolectric's native graphics loads (x86), saves a screenshot to
 * target/start.png. The keystore and board stand-ins are installed first, as the host and the
 * device would be there (-Denwriter.board.japanese=true makes the board a Japanese one). Run
 * through the README's start command.
 */
package com.fenbetor.enwriter.stub;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) throws Exception {
        System.setProperty("enwriter.endpoint", args.length > 0 ? args[0] : "http://127.0.0.1:8787/draft");
        String arch = System.getProperty("os.arch");
        boolean nativeGraphics = arch.equals("amd64") || arch.equals("x86_64");
        Result result = new JUnitCore().run(Request.method(
                nativeGraphics ? WithScreenshot.class : AppStart.class, "start"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        run(false);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class WithScreenshot {
        @Test
        public void start() throws Exception {
            run(true);
        }
    }

    static void run(boolean screenshot) throws Exception {
        AndroidKeyStoreStub.install();
        BoardStub.install(RuntimeEnvironment.getApplication(), Boolean.getBoolean("enwriter.board.japanese"));
        RuntimeEnvironment.getApplication().getSharedPreferences("enwriter", Context.MODE_PRIVATE)
                .edit().putString("endpoint", System.getProperty("enwriter.endpoint")).commit();
        Activity activity = Robolectric.buildActivity(
                Class.forName("com.fenbetor.enwriter.MainActivity").asSubclass(Activity.class))
                .setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("First screen:");
        print(root);
        if (screenshot) {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()),
                    Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start.png");
        }
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) System.out.println("  " + text);
            else if (hint != null) System.out.println("  [" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
