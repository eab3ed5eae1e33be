package content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import updateserver.UpdateServer;

/** UpdateSelfTask: the app's own update, from the self-update check or the rrgdev check. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private LoaderHarness host;

    @Before
    public void setUp() throws Exception {
        host = new LoaderHarness();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void newerVersionIsDownloadedAndOpenedForInstallThenThePatchCheckGoesOn() throws Exception {
        File apk = host.apk("update_v2.apk", 2, LoaderHarness.PACKAGE);
        host.server.publishSelfUpdate(apk, 2);
        host.launch();

        Intent install = host.runUntilStarted();
        File downloaded = new File(host.gameDir(), "update.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(downloaded), install.getData());
        assertEquals(APK_TYPE, install.getType());
        assertEquals(UpdateServer.md5(apk), UpdateServer.md5(downloaded));
        // The update is fetched as five byte-range requests, not as one whole-file request.
        assertEquals(5, host.server.requests("update_v2.apk bytes=").size());

        // Coming back from the install screen resumes the activity, and only then does the patch
        // check run.
        host.controller.pause().resume();
        host.runUntil(() -> !host.server.requests("/szcsj/patch.xml").isEmpty());
    }

    @Test
    public void noSelfUpdateAsksTheRrgdevCheck() throws Exception {
        host.server.publishRrgdevUpdate(host.apk("rrgdev_v3.apk", 3, LoaderHarness.PACKAGE), 3);
        host.launch();

        Intent install = host.runUntilStarted();
        assertEquals(Uri.fromFile(new File(host.gameDir(), "update.apk")), install.getData());
        // The query carries gameId 1043 and the installed versionCode 1. The rrgdev check is asked
        // exactly once.
        assertEquals(1, host.server.requests("/rrgdev/check?gameId=1043&versionCode=1").size());
        // The download must go to the APK that the rrgdev check offered.
        assertFalse(host.server.requests("rrgdev_v3.apk").isEmpty());
    }

    @Test
    public void largeUpdateGoesToUpdateService() throws Exception {
        File big = new File(host.served, "update_big.apk");
        // One byte over 5 MiB: 5 * 1024 * 1024 + 1 = 5242881 bytes.
        Files.write(big.toPath(), LoaderHarness.content("big", 5 * 1024 * 1024 + 1));
        host.server.publishSelfUpdate(big, 2);
        host.launch();

        host.runUntil(() -> shadowOf(host.app).peekNextStartedService() != null);
        Intent service = shadowOf(host.app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        // The service gets the URL exactly as published, and update.apk in the game directory as
        // its target.
        assertEquals("http://update.nceo.example/files/update_big.apk", service.getStringExtra("down_url"));
        assertEquals(new File(host.gameDir(), "update.apk").getAbsolutePath(),
                service.getStringExtra("target_file_name"));
        // The patch check goes ahead without waiting for the background download.
        host.runUntil(() -> !host.server.requests("/szcsj/patch.xml").isEmpty());
    }
}
