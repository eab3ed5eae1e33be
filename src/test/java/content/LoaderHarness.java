package content;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import content.util.HttpHelp;
import content.util.ResourceIdManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import updateserver.UpdateServer;

/**
 * Does the host's part for a loader run: a device on wifi with a 480x800 portrait screen and free
 * external storage, the update server stand-in as the JVM's proxy, and the main looper run until
 * the loader stops at one of its ends.
 */
public class LoaderHarness {
    public static final String PACKAGE = "air.nceo.as.android856004302";
    /**
     * The path is tied to PACKAGE. It is deleted when the harness is built and again in close.
     */
    public static final File APP_DATA = new File("/data/data/" + PACKAGE);

    public final UpdateServer server = new UpdateServer();
    public final File served;
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<VerifyActivity> controller;

    public LoaderHarness() throws IOException {
        served = Files.createTempDirectory("served").toFile();
        // The singletons are reset so each test starts from scratch. The names must match the
        // private fields.
        setStatic(HttpHelp.class, "mHelp", null);
        setStatic(ResourceIdManager.class, "instance", null);
        deleteAll(APP_DATA);
        APP_DATA.getParentFile().mkdirs();
        server.start();
        // All JVM HTTP goes through the test server, so the host names in the app's code reach it.
        server.useAsProxy();
        RuntimeEnvironment.setQualifiers("w480dp-h800dp-port-mdpi");
        network(ConnectivityManager.TYPE_WIFI);
        freeSpace(100000);
    }

    /** Connects the given network type (-1: none). */
    public void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both networks are set, and only the one matching type is connected. With -1, both are
        // disconnected and the active info is the disconnected mobile one.
        NetworkInfo wifi = info(ConnectivityManager.TYPE_WIFI, type);
        NetworkInfo mobile = info(ConnectivityManager.TYPE_MOBILE, type);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(type == ConnectivityManager.TYPE_WIFI ? wifi : mobile);
    }

    private static NetworkInfo info(int type, int connected) {
        boolean on = type == connected;
        return ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Free 4 KiB blocks on external storage. */
    public void freeSpace(int blocks) {
        // The disk has 100000 blocks in total. Free and available are both set to blocks, so
        // 100000 means about 400 MB free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, blocks, blocks);
    }

    /** A runtime library that came with the APK, so that the loader goes straight to the game resources. */
    public void innerLib() throws IOException {
        // The file is empty. Only its presence matters to the loader.
        File lib = new File(APP_DATA, "lib/libCore.so");
        lib.getParentFile().mkdirs();
        lib.createNewFile();
    }

    public File gameDir() {
        return new File(Environment.getExternalStorageDirectory(), "nceo856004302");
    }

    public VerifyActivity launch() {
        return launch(new Intent(app, VerifyActivity.class));
    }

    public VerifyActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(VerifyActivity.class, intent).setup();
        return controller.get();
    }

    /** Runs the main looper, with time going on, until done or 20 s have passed. */
    public void runUntil(BooleanSupplier done) {
        // The limit is 20 s of wall time. Each round moves the looper's clock by 100 ms and sleeps
        // 10 ms so background threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the loader did not get there; requests: " + server.requests());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs until the loader starts an activity, and returns its intent. */
    public Intent runUntilStarted() {
        // A dialog also ends the wait, so a failed load fails at once with its message instead of
        // timing out.
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null || dialogMessage() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) {
            throw new AssertionError("no activity started; dialog: " + dialogMessage());
        }
        return started;
    }

    /** Runs until a dialog shows, and returns its message. */
    public String runUntilDialog() {
        runUntil(() -> dialogMessage() != null);
        return dialogMessage();
    }

    public String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing dialog counts. A dismissed latest dialog gives null.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    public String string(String name) {
        // The id comes from ResourceIdManager, which returns 0 if it was never inited.
        // getString(0) then throws.
        return app.getString(ResourceIdManager.getInstance().getId("string." + name));
    }

    /** An APK that aapt builds from the app's manifest and resources, under another package if given. */
    public File apk(String name, int versionCode, String packageName) throws IOException, InterruptedException {
        File out = new File(served, name);
        // aapt must be on the PATH and framework-res.apk must exist at that path. The manifest
        // package is renamed to packageName.
        ProcessBuilder aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", out.getPath(), "--version-code", String.valueOf(versionCode), "--replace-version",
                "--rename-manifest-package", packageName).inheritIO();
        // A nonzero exit and a missing output file both count as failure.
        if (aapt.start().waitFor() != 0 || !out.isFile()) {
            throw new IOException("aapt failed for " + name);
        }
        return out;
    }

    /** A zip of the given entries, each holding its own name as bytes, repeated to the given size. */
    public File zip(String name, int entrySize, String... entries) throws IOException {
        File out = new File(served, name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out));
        for (String entry : entries) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content(entry, entrySize));
            zip.closeEntry();
        }
        zip.close();
        return out;
    }

    public static byte[] content(String seed, int size) {
        byte[] bytes = new byte[size];
        // Seeding with the string's hashCode gives the same bytes for the same seed on every run.
        java.util.Random random = new java.util.Random(seed.hashCode());
        random.nextBytes(bytes);
        return bytes;
    }

    public void close() throws IOException {
        server.stop();
        // The served files and app data are removed only after the server has stopped.
        deleteAll(served);
        deleteAll(APP_DATA);
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, such as a renamed field, fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * This deletes depth-first. A missing file is a no-op, and failed deletes are ignored.
     */
    static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
