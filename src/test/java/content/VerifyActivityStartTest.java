package content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** VerifyActivity's start-up checks: storage, network, screen and the HTC channel's user. */
@RunWith(RobolectricTestRunner.class)
public class VerifyActivityStartTest {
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
    public void mobileDataAsksFirstThenTheSmallScreenWarnsAndTheUpdateCheckGoesOn() {
        host.network(ConnectivityManager.TYPE_MOBILE);
        // A 320 by 470 dp screen is small enough to bring up screen_hint.
        RuntimeEnvironment.setQualifiers("w320dp-h470dp");
        host.launch();

        // The mobile-data question comes first. The screen warning appears only after its positive
        // button.
        assertEquals(host.string("network_3g_hint"), host.runUntilDialog());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(host.string("screen_hint"), host.runUntilDialog());
        click(DialogInterface.BUTTON_POSITIVE);

        host.runUntil(() -> !host.server.requests("/self/check").isEmpty());
    }

    @Test
    public void unmountedStorageStopsTheStart() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.launch();
        assertEquals(host.string("no_sdcard_hint"), host.runUntilDialog());
    }

    @Test
    public void noNetworkStopsTheStart() {
        host.network(-1);
        host.launch();
        assertEquals(host.string("network_error_hint"), host.runUntilDialog());
    }

    @Test
    public void wifiOnlyDeviceOfflineStopsTheStart() {
        host.network(-1);
        // The mobile network info is removed as well, as on a device with no mobile radio.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        host.launch();
        assertEquals(host.string("network_error_hint"), host.runUntilDialog());
    }

    @Test
    public void htcChannelWithoutUserIsSentBack() {
        // The channel comes from the app's metadata key renrengameskit_f.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(LoaderHarness.PACKAGE)
                .applicationInfo.metaData.putString("renrengameskit_f", "f_856003509");
        // Only GAME_ID is passed, so the launch carries no user.
        host.launch(new Intent(host.app, VerifyActivity.class).putExtra("GAME_ID", "1043"));
        assertEquals(host.string("htc_user_no_lunch"), host.runUntilDialog());
    }

    private static void click(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        // After this reset, getLatestAlertDialog gives the next dialog rather than this one again.
        ShadowAlertDialog.reset();
    }
}
