package content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UpdateRuntimeTask: the AIR runtime library from the patch XML's links. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeLibraryTest {
    private LoaderHarness host;

    @Before
    public void setUp() throws Exception {
        host = new LoaderHarness();
        host.server.publishResources("1.0.3", host.zip("szcsj_103.zip", 4096, "assets/game.swf"));
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void runtimeZipIsCheckedUnpackedAndRemembered() throws Exception {
        host.server.publishRuntimeZip(host.zip("armb.zip", 20000, "armb/libCore.so", "armb/libExtra.so"));
        host.launch();

        Intent started = host.runUntilStarted();
        assertEquals(AppEntry.class.getName(), started.getComponent().getClassName());
        // Each library lands directly in APP_DATA, without the zip's armb/ folder, and keeps the
        // bytes LoaderHarness.content gave it.
        assertArrayEquals(LoaderHarness.content("armb/libCore.so", 20000),
                Files.readAllBytes(new File(LoaderHarness.APP_DATA, "libCore.so").toPath()));
        assertArrayEquals(LoaderHarness.content("armb/libExtra.so", 20000),
                Files.readAllBytes(new File(LoaderHarness.APP_DATA, "libExtra.so").toPath()));
        // The downloaded zip is kept in the game directory.
        assertTrue(new File(host.gameDir(), "armb.zip").isFile());
        // SHARE_SO_VERSION reads 0 when it was never written, so a match shows the loader recorded
        // SO_SUCCESS_VERSION.
        assertEquals(VerifyActivity.SO_SUCCESS_VERSION, host.app.getSharedPreferences(VerifyActivity.SHARE_NAME,
                Context.MODE_PRIVATE).getInt(VerifyActivity.SHARE_SO_VERSION, 0));
    }

    @Test
    public void whenTheLibraryCannotBeStoredTheRuntimeApkIsOpenedForInstall() throws Exception {
        // A plain file at APP_DATA's path keeps the library from being stored, which leads the
        // loader to the runtime APK instead.
        LoaderHarness.APP_DATA.createNewFile();
        host.server.publishRuntimeZip(host.zip("armb.zip", 1000, "armb/libCore.so"));
        host.server.publishRuntimeApk(host.apk("Runtime_air.apk", 1, "com.adobe.air"));
        host.launch();

        Intent install = host.runUntilStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(new File(host.gameDir(), "Runtime.apk")), install.getData());
    }

    @Test
    public void noRuntimeLinkShowsTheRuntimeError() {
        host.launch();
        // setUp publishes only resources, so the patch XML has no airsolink or airlink.
        assertEquals(host.string("runtime_error_hint"), host.runUntilDialog());
    }
}
