package content;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, as a user runs it (see README): the loader from VerifyActivity to where it
 * ends, against the update server stand-in, with the app's log printed.
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderStart {
    private LoaderHarness host;

    @Test
    public void start() throws Exception {
        // Sends the app's log, written through Robolectric's ShadowLog, to standard output so the
        // run can be read.
        ShadowLog.stream = System.out;
        host = new LoaderHarness();
        host.server.publishRuntimeZip(host.zip("armb.zip", 64 * 1024, "armb/libCore.so", "armb/libCore2.so"));
        host.server.publishResources("1.0.3", host.zip("szcsj_103.zip", 256 * 1024,
                "assets/init/constConfig.xml", "assets/game.swf"));
        host.launch();
        // Stops at the first visible outcome: a dialog, or any started activity (the install
        // screen or the game).
        host.runUntil(() -> host.dialogMessage() != null || shadowOf(host.app).peekNextStartedActivity() != null);
        String dialog = host.dialogMessage();
        // getNextStartedActivity consumes the intent the condition only peeked at. It is null when
        // the run ended at a dialog.
        Intent started = shadowOf(host.app).getNextStartedActivity();
        if (dialog != null) {
            System.out.println("[start] ended at a dialog: " + dialog);
        } else if (Intent.ACTION_VIEW.equals(started.getAction())) {
            System.out.println("[start] ended at the install screen for " + started.getData());
        } else {
            System.out.println("[start] ended by starting " + started.getComponent().getClassName());
            Robolectric.buildActivity(AppEntry.class, started).setup();
        }
    }

    @After
    public void tearDown() throws Exception {
        if (host != null) {
            host.close();
        }
    }
}
