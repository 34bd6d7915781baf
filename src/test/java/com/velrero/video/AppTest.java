/*
 * Base class for the Robolectric tests. On first use it copies stubs/sample into a temp folder,
 * starts a StubServer on a free port that serves it, and points the velrero.update.url property at
 * that server. The server and folder are static and live for the whole JVM. Before each test
 * update.json is restored, and a test ContentProvider is registered under the "media" authority
 * with its rows cleared. Helpers build URLs, write served files, pump the main looper until a
 * condition holds, read the last toast, launch the next started activity and click views.
 */
package com.velrero.video;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.StubServer;

/** Base of the tests: the stub server on a copy of stubs/sample, a MediaStore stand-in, waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * These are static so they carry across tests and test classes; the null check in startStubs
     * makes one server for all.
     */
    static File folder;
    static StubServer server;

    @Before public void startStubs() throws IOException {
        if (server == null) {
            folder = Files.createTempDirectory("stub").toFile();
            // The walk includes the root, which maps to the temp folder itself; it already exists
            // and the directory check skips it.
            try (Stream<Path> files = Files.walk(Path.of("stubs/sample"))) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path to = folder.toPath().resolve(Path.of("stubs/sample").relativize(p).toString());
                    if (!Files.isDirectory(to)) Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // Port 0 lets the system pick a free port; url() reads the chosen one back.
            server = new StubServer(0, folder);
            // Set once, before any test runs an update check, so the check's URL points at the
            // stub server's /v1/check.
            System.setProperty("velrero.update.url", url("/v1/check"));
        }
        // Restored before every test, so a test that rewrites update.json doesn't affect the next
        // one.
        Files.copy(Path.of("stubs/sample/update.json"), folder.toPath().resolve("update.json"),
                StandardCopyOption.REPLACE_EXISTING);
        // ROWS is static, so it is cleared here. next is not reset, so row ids keep rising across
        // tests.
        Gallery.ROWS.clear();
        Robolectric.buildContentProvider(Gallery.class).create("media");
    }

    static String url(String path) { return "http://127.0.0.1:" + server.port() + path; }

    static void write(String name, String text) throws IOException {
        Files.write(folder.toPath().resolve(name), text.getBytes("UTF-8"));
    }

    static byte[] served(String name) throws IOException {
        return Files.readAllBytes(folder.toPath().resolve(name));
    }

    /** Runs the main looper until the condition holds, as the app's background threads post back. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 15 s. Each round idles the looper first so posted callbacks run, then
        // checks the condition, then sleeps 20 ms so background threads can progress.
        for (long end = System.nanoTime() + 15_000_000_000L; ; Thread.sleep(20)) {
            idle();
            if (done.getAsBoolean()) return;
            // Fails the test once the deadline passes without the condition holding.
            assertTrue("timed out", System.nanoTime() < end);
        }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Starts the activity that the given one asked for, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        // This takes the recorded intent off the queue, so a second call for the same start finds
        // nothing.
        Intent i = shadowOf(from).getNextStartedActivity();
        Class<T> c = (Class<T>) Class.forName(i.getComponent().getClassName());
        // Passing the intent keeps its extras, such as review or media.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    /** MediaStore stand-in: rows with their file. */
    public static class Gallery extends ContentProvider {
        /**
         * Insertion order lets bytes(index) address rows in the order they were inserted.
         */
        static final Map<Uri, ContentValues> ROWS = new LinkedHashMap<>();
        static int next;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            // Ids come from the static counter, so each insert gets a new uri.
            Uri u = ContentUris.withAppendedId(uri, ++next);
            ROWS.put(u, new ContentValues(v));
            return u;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Each row's data lives in a file named after its id in the temp folder.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) {
            ROWS.get(uri).putAll(v);
            return 1;
        }
        @Override public int delete(Uri uri, String s, String[] a) { return ROWS.remove(uri) == null ? 0 : 1; }
        /**
         * Queries return no cursor.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }

        static File file(Uri uri) { return new File(folder, "gallery-" + uri.getLastPathSegment()); }

        static byte[] bytes(int index) throws IOException {
            // Index 0 is the first inserted row among those kept since the last clear.
            return Files.readAllBytes(file(ROWS.keySet().toArray(new Uri[0])[index]).toPath());
        }
    }
}
