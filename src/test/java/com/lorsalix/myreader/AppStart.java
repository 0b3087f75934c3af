package com.lorsalix.myreader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubs.BookServer;

/**
 * The start (not a test: its name keeps it out of `mvn test`): `mvn -q test -Dtest=AppStart`.
 * Robolectric creates the manifest's Application, launches its launcher activity, prints the
 * texts visible on the screen and writes target/start-screen.png, with the book-server stand-in
 * (stubs/) started on this machine and the app pointed at it.
 */
public class AppStart {
    static final String LAUNCHER = "com.lorsalix.myreader.Act.ActBookShelf";

    @Test
    public void start() {
        try {
            Class.forName(LAUNCHER);
        } catch (ClassNotFoundException e) {
            System.out.println("The launcher " + LAUNCHER + " is not in the build yet: no screen to show.");
            return;
        }
        BookServer server = startServer();
        try {
            Result r = JUnitCore.runClasses(Screen.class);
            for (Failure f : r.getFailures()) throw new AssertionError(f.getMessage(), f.getException());
        } finally {
            server.stop();
        }
    }

    /** Starts the book-server stand-in and points the app (Config) and the other hosts (proxy) at it. */
    static BookServer startServer() {
        try {
            BookServer server = new BookServer(new File("stubs"), 0);
            System.setProperty("myreader.server", "127.0.0.1:" + server.getPort());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void show() throws Exception {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            String launcher = launch.getComponent().getClassName();
            Class<? extends Activity> cls = Class.forName(launcher).asSubclass(Activity.class);
            Activity act = Robolectric.buildActivity(cls, launch).setup().get();
            View root = act.getWindow().getDecorView();
            System.out.println("Screen of " + launcher + ":");
            printTexts(root);
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }

        private static void printTexts(View v) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof TextView && ((TextView) v).getText().length() > 0)
                System.out.println("  " + ((TextView) v).getText());
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                    printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
