package content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VerifyActivityStartTest {

    @Test
    public void mobileDataStartShowsTheTrafficHint() {
        VerifyActivity activity = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VerifyActivity.DELAY_TIME));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(air.nceo.as.android856004302.R.string.network_3g_hint),
                shadowOf(dialog).getMessage().toString());
    }
}
