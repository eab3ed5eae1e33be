package content;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Build;

import com.meltavex.gameskit.renren.Loader_report;

import content.util.ResourceIdManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The loader's stats: download progress to game.html, the start report to loader_run.html. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    private LoaderHarness host;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        host = new LoaderHarness();
        ResourceIdManager.getInstance().init(LoaderHarness.PACKAGE + ".R");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void downloadProgressIsReportedEveryTwentyPercent() {
        LoadReportMgr mgr = new LoadReportMgr(activity, LoadReportMgr.LOAD_APK_RES);
        mgr.start();
        // The ten updates (10, 20, ... 100), together with start and terminal, must give exactly
        // the six reports asserted below.
        for (int progress = 10; progress <= 100; progress += 10) {
            mgr.update(progress);
        }
        mgr.terminal();

        // These reports arrive in the background, so the test waits for all six before reading
        // them.
        host.runUntil(() -> host.server.requests("stats.example/game.html").size() >= 6);
        List<String> progress = new ArrayList<String>();
        for (String request : host.server.requests("stats.example/game.html")) {
            // The query is split on '|'. The first three fields are the same in every report, and
            // the fifth is the progress.
            String[] fields = request.substring(request.indexOf('?') + 1).split("\\|");
            assertEquals(LoaderHarness.PACKAGE + "|856004302|1002", fields[0] + "|" + fields[1] + "|" + fields[2]);
            progress.add(fields[4]);
        }
        // The order of arrival is not fixed, so values are sorted as numbers. A string sort would
        // put 100 before 20.
        Collections.sort(progress, (a, b) -> Integer.parseInt(a) - Integer.parseInt(b));
        assertEquals(List.of("0", "20", "40", "60", "80", "100"), progress);
    }

    @Test
    public void startReportPutsEachFieldInItsPlace() {
        Loader_report.report(activity, "856004302");

        List<String> reports = host.server.requests("loader-stats.example/loader_run.html");
        assertEquals(1, reports.size());
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : reports.get(0).substring(reports.get(0).indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(kv[0], kv[1]);
        }
        // All 16 fields are sent, the empty ones included.
        assertEquals(16, fields.size());
        assertEquals(LoaderHarness.PACKAGE, fields.get("appid"));
        assertEquals("1043", fields.get("gameid"));
        assertEquals("856004302", fields.get("f"));
        // "domain=" splits with limit 2 into "domain" and "", so an empty value stays in the map
        // rather than failing kv[1].
        assertEquals("", fields.get("domain"));
        assertEquals(Build.VERSION.RELEASE, fields.get("deviceversion"));
        // The harness's network is left unchanged here, and it is reported as wifi.
        assertEquals("wifi", fields.get("connecttype"));
    }
}
