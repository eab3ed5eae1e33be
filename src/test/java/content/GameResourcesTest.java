package content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

import content.util.MultiDownLoadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** fileLoadHandler and DownLoadTask: the game resources zip, then AppEntry. */
@RunWith(RobolectricTestRunner.class)
public class GameResourcesTest {
    private LoaderHarness host;
    private File zip;

    @Before
    public void setUp() throws Exception {
        host = new LoaderHarness();
        // With the runtime library present, the loader skips straight to the game resources.
        host.innerLib();
        // The zip holds two entries of 300000 random bytes each. Random bytes barely compress, so
        // the zip is about 600 KB.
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
        // The download must be split into five ranged requests.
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
        // The zip changes after it was published, so its content no longer matches what the server
        // announced.
        Files.write(zip.toPath(), LoaderHarness.content("corrupted", 1000));
        host.launch();
        assertEquals(host.string("down_load_error"), host.runUntilDialog());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void wrongChecksumWithAnEarlierZipStartsTheGameOnItAndKeepsItsVersion() throws Exception {
        host.app.getSharedPreferences(VerifyActivity.SHARE_NAME, Context.MODE_PRIVATE).edit()
                .putString(VerifyActivity.SHARE_VERSION_KEY, "1.0.3").commit();
        host.gameDir().mkdirs();
        // An earlier zip on storage lets the loader fall back to it, and the saved version must
        // stay 1.0.3.
        Files.write(new File(host.gameDir(), "szcsj.zip").toPath(), LoaderHarness.content("earlier", 1000));
        Files.write(zip.toPath(), LoaderHarness.content("corrupted", 1000));
        host.launch();

        Intent started = host.runUntilStarted();
        assertEquals(AppEntry.class.getName(), started.getComponent().getClassName());
        assertEquals("1.0.3", savedVersion());
    }

    @Test
    public void aSegmentBrokenMidwayShowsTheDownloadErrorAndEndsTheDownload() throws Exception {
        // The break starts at the third of five segments. Integer division runs first, so a length
        // of 600000 gives 240000.
        host.server.breakRangeFrom(zip.length() / 5 * 2);
        VerifyActivity activity = host.launch();

        assertEquals(host.string("down_load_error"), host.runUntilDialog());
        // The field name must match MultiDownLoadManager, or getDeclaredField throws. The speed
        // timer must be stopped after the failure.
        Field timer = MultiDownLoadManager.class.getDeclaredField("speedTimer");
        timer.setAccessible(true);
        assertFalse(shadowOf((CountDownTimer) timer.get(activity.multiDownloadMgr)).hasStarted());
    }

    @Test
    public void aServerIgnoringRangesGivesTheDownloadErrorWithoutWritingPastTheFile() throws Exception {
        host.server.ignoreRanges();
        host.launch();

        assertEquals(host.string("down_load_error"), host.runUntilDialog());
        // When the server sends the whole file for every range, the temp file must still not grow
        // past the zip's length.
        assertEquals(zip.length(), new File(host.gameDir(), "szcsj.zip.tmp").length());
    }

    @Test
    public void segmentsEndingTogetherReportTheDownloadOnce() throws Exception {
        // The log stream is swapped so the thread logging "latch count =1" pauses until szcsj.zip
        // exists, for up to 10 s. The original stream is put back in finally.
        PrintStream log = ShadowLog.stream;
        // The thread that counts down to 1 goes on only once the last one has put the zip in place.
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("latch count =1")) {
                    long end = System.currentTimeMillis() + 10000;
                    while (!new File(host.gameDir(), "szcsj.zip").isFile() && System.currentTimeMillis() < end) {
                        Thread.yield();
                    }
                }
            }
        };
        try {
            VerifyActivity activity = host.launch();
            host.runUntilStarted();
            Field segments = MultiDownLoadManager.class.getDeclaredField("taskList");
            segments.setAccessible(true);
            // All segment threads are joined, so any late second start would already have happened
            // before the check.
            for (Thread segment : (List<Thread>) segments.get(activity.multiDownloadMgr)) {
                segment.join(10000);
            }
        } finally {
            ShadowLog.stream = log;
        }
        // runUntilStarted consumed the first start, so another started activity would mean the
        // download was reported twice.
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertTrue(new File(host.gameDir(), "szcsj.zip").isFile());
    }

    @Test
    public void tooLittleSpaceStopsTheDownload() {
        // 10 blocks of 4 KiB give 40 KiB, far less than the zip.
        host.freeSpace(10);
        host.launch();
        assertEquals(host.string("sdcard_not_enough_space"), host.runUntilDialog());
    }
}
