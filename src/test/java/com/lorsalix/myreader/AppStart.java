/*
 * Starts the app's launcher activity under Robolectric against a local BookServer, then prints
 * what the screen shows and saves it as an image. start() starts the server and sets the system
 * properties that send the app and plain HTTP traffic to it. It then runs the nested Screen class
 * through JUnitCore, rethrows a failure and stops the server. The properties are set before Screen
 * builds anything, so the app sees them from its first request. Screen binds CommonService, fills
 * the shelf from the server's novel list, builds the launcher activity, prints every visible
 * non-empty TextView and renders the decor view into a 480x800 PNG.
 */
package com.lorsalix.myreader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.myreader.Service.CommonService;
import com.lorsalix.myreader.cache.CacheBase;
import com.lorsalix.myreader.cache.Downloader;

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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.BookServer;

/**
 * The start (not a test: its name keeps it out of `mvn test`): `mvn -q test -Dtest=AppStart`.
 * Robolectric creates the manifest's Application, launches its launcher activity, prints the
 * texts visible on the screen and writes target/start-screen.png, with the book-server stand-in
 * (stubs/) started on this machine and the app pointed at it.
 */
public class AppStart {
    @Test
    public void start() throws Exception {
        BookServer server = startServer();
        try {
            // AppStart has no @RunWith, so this method runs on the plain JUnit runner. runClasses
            // makes JUnit honour Screen's own @RunWith, and only Screen runs inside Robolectric's
            // Android environment.
            Result r = JUnitCore.runClasses(Screen.class);
            // runClasses collects failures instead of throwing them. The throw leaves the loop, so
            // only the first failure is rethrown, with its original exception as the cause.
            for (Failure f : r.getFailures()) throw new AssertionError(f.getMessage(), f.getException());
        } finally {
            // In finally, so the server is stopped even when Screen fails or the rethrow above
            // fires.
            server.stop();
        }
    }

    /** Starts the book-server stand-in and points the app (Config) and the other hosts (proxy) at it. */
    static BookServer startServer() {
        try {
            // The properties below use getPort(), the port the server reports, not the 0 passed
            // here.
            BookServer server = new BookServer(new File("stubs"), 0);
            System.setProperty("myreader.server", "127.0.0.1:" + server.getPort());
            // http.proxyHost and http.proxyPort are standard JVM properties: plain-HTTP
            // connections to any other host are sent to the same local server. HTTPS is not
            // affected.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
            return server;
        } catch (IOException e) {
            // Wrapped unchecked, so callers such as start() need not declare IOException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * NATIVE graphics makes Robolectric really render, so root.draw below puts pixels into the
     * bitmap.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void show() throws Exception {
            // Robolectric runs no service for bindService: bind AppMain's CommonService as Android would.
            Robolectric.buildService(CommonService.class).create().bind();
            // Runs before the activity is built, so the launcher's setup already finds the books
            // on the shelf.
            putServerBooksOnShelf();
            // The launcher is taken from the manifest through the package manager. The screen
            // therefore follows whichever activity the manifest marks as launcher.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            String launcher = launch.getComponent().getClassName();
            // asSubclass throws ClassCastException if the launcher class is not an Activity.
            Class<? extends Activity> cls = Class.forName(launcher).asSubclass(Activity.class);
            // setup() drives the activity through create, start, postCreate, resume and visible,
            // so its views exist before they are printed.
            Activity act = Robolectric.buildActivity(cls, launch).setup().get();
            View root = act.getWindow().getDecorView();
            System.out.println("Screen of " + launcher + ":");
            printTexts(root);
            // Measured and laid out at exactly 480x800, the same size as the bitmap, so the whole
            // decor view fits the image.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }

        /** A first start has an empty shelf: the stand-in's books are put on it, as "add to shelf" does. */
        private static void putServerBooksOnShelf() throws Exception {
            // Counted down once, in onFinished. The await below gives up after 10 seconds and its
            // result is ignored, so the screen opens with whatever books arrived by then.
            final CountDownLatch done = new CountDownLatch(1);
            AppMain.getInstance().getDownloader().enqueue(ApiHelper.buildRequest("negnovellist?fmt=ztext", null), new CacheBase.NetResponseListener() {
                @Override
                public boolean onResponse(CacheBase.ChapterListResult[] r, int i, Downloader.FetchError e, int code, byte[] data, boolean fromCache) {
                    try {
                        // The unpacked body is a sequence of strings. The first is the book count
                        // in decimal, then a name and an author for each book; for example "2"
                        // followed by four strings adds two books.
                        AppUtils.BinaryReader reader = new AppUtils.BinaryReader(ApiHelper.unpack(data));
                        // A count of 0 or less adds nothing. A non-numeric count throws
                        // NumberFormatException, which the catch below prints.
                        for (int n = Integer.parseInt(reader.readString()); n > 0; n--) {
                            AppUtils.BookInfo book = new AppUtils.BookInfo();
                            book.name = reader.readString();
                            book.author = reader.readString();
                            AppMain.getInstance().addBook(book);
                        }
                    } catch (Exception ex) {
                        System.out.println("No books from the book server: " + ex);
                    }
                    return false;
                }

                @Override
                public void onFinished(CacheBase.ChapterListResult[] r) {
                    done.countDown();
                }
            }, false, false, false, 0, Downloader.Priority.HIGH);
            done.await(10, TimeUnit.SECONDS);
        }

        private static void printTexts(View v) {
            // A view that is invisible or gone is skipped together with its whole subtree, even
            // where its children are VISIBLE themselves.
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof TextView && ((TextView) v).getText().length() > 0)
                System.out.println("  " + ((TextView) v).getText());
            // Depth first, in child order, so texts print in the order the hierarchy holds them.
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                    printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
