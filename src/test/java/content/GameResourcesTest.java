package content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** fileLoadHandler and DownLoadTask: the game resources zip, then AppEntry. */
@RunWith(RobolectricTestRunner.class)
public class GameResourcesTest {
    private LoaderHarness host;
    private File zip;

    @Before
    public void setUp() throws Exception {
        host = new LoaderHarness();
        host.innerLib();
        zip = host.zip("szcsj_104.zip", 300000, "assets/init/constConfig.xml", "assets/game.swf");
        host.server.publishResources("1.0.4", zip);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private String savedVersion() {
        return host.app.getSharedPreferences(VerifyActivity.SHARE_NAME, Context.MODE_PRIVATE)
                .getString(VerifyActivity.SHARE_VERSION_KEY, "");
    }

    @Test
    public void newVersionIsDownloadedInPartsCheckedAndStartsTheGame() throws Exception {
        host.launch();

        Intent started = host.runUntilStarted();
        assertEquals(AppEntry.class.getName(), started.getComponent().getClassName());
        assertEquals(5, host.server.requests("szcsj_104.zip bytes=").size());
        assertArrayEquals(Files.readAllBytes(zip.toPath()),
                Files.readAllBytes(new File(host.gameDir(), "szcsj.zip").toPath()));
        assertEquals("1.0.4", savedVersion());
    }

    @Test
    public void sameVersionWithTheZipPresentStartsTheGameAtOnce() throws Exception {
        host.app.getSharedPreferences(VerifyActivity.SHARE_NAME, Context.MODE_PRIVATE).edit()
                .putString(VerifyActivity.SHARE_VERSION_KEY, "1.0.4").commit();
        host.gameDir().mkdirs();
        Files.copy(zip.toPath(), new File(host.gameDir(), "szcsj.zip").toPath());
        host.launch();

        Intent started = host.runUntilStarted();
        assertEquals(AppEntry.class.getName(), started.getComponent().getClassName());
        assertTrue(host.server.requests("szcsj_104.zip").isEmpty());
    }

    @Test
    public void wrongChecksumWithoutAnEarlierZipShowsTheDownloadError() throws Exception {
        Files.write(zip.toPath(), LoaderHarness.content("corrupted", 1000));
        host.launch();
        assertEquals(host.string("down_load_error"), host.runUntilDialog());
    }

    @Test
    public void tooLittleSpaceStopsTheDownload() {
        host.freeSpace(10);
        host.launch();
        assertEquals(host.string("sdcard_not_enough_space"), host.runUntilDialog());
    }
}
