package content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import content.util.ResourceIdManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** UpdateService: the background download of a large app update. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private LoaderHarness host;
    private File target;

    @Before
    public void setUp() throws Exception {
        host = new LoaderHarness();
        target = new File(host.gameDir(), "update.apk");
        host.gameDir().mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private UpdateService start(String url) {
        Intent intent = new Intent(host.app, UpdateService.class)
                .putExtra(UpdateService.DOWN_URL_KEY, url)
                .putExtra(UpdateService.TARGET_FILE, target.getAbsolutePath());
        // Runs onCreate, then onStartCommand with the intent, flags 0 and start id 1.
        return Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
    }

    /** The notification as it shows: its progress and its text. */
    private String notificationText() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification is read under id 0.
        Notification notification = shadowOf(nm).getNotification(0);
        // The progress and text sit in the custom contentView, so the view is inflated to read
        // them.
        View view = notification.contentView.apply(host.app, new FrameLayout(host.app));
        ProgressBar bar = view.findViewById(ResourceIdManager.getInstance().getId("id.loading_bar"));
        return bar.getProgress() + "% " + ((TextView) view.findViewById(
                ResourceIdManager.getInstance().getId("id.loading_text"))).getText();
    }

    @Test
    public void downloadsTheUpdateAndOpensItForInstall() throws Exception {
        // notificationText finds the layout ids through ResourceIdManager, so that needs the app's
        // R class first.
        ResourceIdManager.getInstance().init(LoaderHarness.PACKAGE + ".R");
        File apk = host.apk("update_v2.apk", 2, LoaderHarness.PACKAGE);
        host.server.publishSelfUpdate(apk, 2);
        UpdateService service = start("http://update.nceo.example/files/update_v2.apk");

        // The service stops itself once the download ends, whether it succeeded or failed.
        host.runUntil(() -> shadowOf(service).isStoppedBySelf());
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(target.toPath()));
        Intent install = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(target), install.getData());
        assertEquals("100% " + host.string("down_over"), notificationText());
    }

    @Test
    public void failedDownloadShowsTheError() {
        ResourceIdManager.getInstance().init(LoaderHarness.PACKAGE + ".R");
        UpdateService service = start("http://update.nceo.example/files/missing.apk");

        host.runUntil(() -> shadowOf(service).isStoppedBySelf());
        // A missing file also leaves the bar at 100, so only the text tells failure from success.
        assertEquals("100% " + host.string("down_error"), notificationText());
    }

    @Test
    public void stopsWhenTheAppsDataIsGone() {
        // Only create() runs, with no intent, and the service has already stopped itself by the
        // end of onCreate.
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
