package com.meltavex.gameskit.renren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;

import com.adobe.fre.FREObject;

import content.LoaderHarness;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The extension's functions as AIR calls them, against the report server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RenRenGamesKitContextTest {
    private static final String LIVE = "http://report.example/";
    private static final String TEST = "http://report-test.example/ane/log/";
    private LoaderHarness host;
    private AirHost air;

    @Before
    public void setUp() throws Exception {
        host = new LoaderHarness();
        air = new AirHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private void activate() {
        activate("1.0");
    }

    private void activate(String versionid) {
        air.call("GamesKitRENREN_reportActivateEvent", AirHost.pairs("gameid", "1043", "f", "856004302",
                "domain", "s1.nceo.example", "appid", LoaderHarness.PACKAGE, "versionid", versionid));
    }

    /** Waits for the n-th request to the page, and returns its parameters. */
    private Map<String, String> report(String page, int n) {
        // n counts from 1. The call waits until that many requests to the page have been seen.
        host.runUntil(() -> host.server.requests(page).size() >= n);
        String url = host.server.requests(page).get(n - 1);
        Map<String, String> params = new HashMap<String, String>();
        params.put("url", url);
        // Values stay URL-encoded as sent. Every pair must hold an "=", or kv[1] throws.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv[1]);
        }
        return params;
    }

    private void awaitEvents(int n) {
        host.runUntil(() -> air.events.size() >= n);
    }

    @Test
    public void gettersGiveTheAppsAndDevicesValues() {
        // The metadata is set before INIT so that INIT sees it, and getDevelopMode then gives 0.
        shadowOf(air.activity.getPackageManager()).getInternalMutablePackageInfo(LoaderHarness.PACKAGE)
                .applicationInfo.metaData.putString("renrengameskit_devmode", "devmode_0");
        air.call("GamesKitRENREN_INIT");

        assertEquals(LoaderHarness.PACKAGE, air.call("GamesKitRENREN_getAppID").getAsString());
        assertEquals("1043", air.call("GamesKitRENREN_getGameID").getAsString());
        assertEquals("856004302", air.call("GamesKitRENREN_getF").getAsString());
        assertEquals("s1.nceo.example", air.call("GamesKitRENREN_getDomain").getAsString());
        assertEquals("1.0", air.call("GamesKitRENREN_getAppVersion").getAsString());
        assertEquals("1.1.6", air.call("GamesKitRENREN_getSDKVersion").getAsString());
        assertTrue(air.call("GamesKitRENREN_getUUID1").getAsString().matches("[0-9a-f]{32}"));
        assertEquals("020000000000", air.call("GamesKitRENREN_getMAC").getAsString());
        // "wifi" follows from the wifi network that LoaderHarness connects.
        assertEquals("wifi", air.call("GamesKitRENREN_getConnectType").getAsString());
        assertEquals(0, air.call("GamesKitRENREN_getDevelopMode").getAsInt());
    }

    @Test
    public void activateGoesToTheLiveHostInPublishModeAndToTheTestHostInDevelopMode() {
        activate();
        Map<String, String> live = report("run_ane.html", 1);
        assertTrue(live.get("url").startsWith(LIVE + "run_ane.html?"));
        assertEquals("1043", live.get("gameid"));
        assertEquals(LoaderHarness.PACKAGE, live.get("appid"));
        // On the first activate of a run, launchtime and starttime are the same value.
        assertEquals(live.get("launchtime"), live.get("starttime"));
        assertTrue(Long.parseLong(live.get("starttime")) > 0);
        awaitEvents(1);
        // The event is the code, a space, then type#message#url. Type 1 is the activate report.
        assertEquals("GAMESKIT_REPORT_SUCCESS_RENREN 1#ok run_ane.html#" + live.get("url"), air.events.get(0));

        // Develop mode 0 sends the next report to the test host.
        air.call("GamesKitRENREN_setDevelopMode", FREObject.newObject(0));
        activate();
        assertTrue(report("run_ane.html", 2).get("url").startsWith(TEST + "run_ane.html?"));
    }

    @Test
    public void loginNeedsUserAndRole() {
        // This call lacks rid, so only the second call reaches the server. The final assertion
        // checks that after the event.
        air.call("GamesKitRENREN_reportLoginEvent", AirHost.pairs("uid", "10001", "gameid", "1043"));
        air.call("GamesKitRENREN_reportLoginEvent", AirHost.pairs("uid", "10001", "rid", "20002",
                "gameid", "1043", "platformid", "3"));

        Map<String, String> login = report("login_ane.html", 1);
        assertEquals("10001", login.get("userid"));
        assertEquals("20002", login.get("roleid"));
        assertEquals("3", login.get("platformid"));
        awaitEvents(1);
        assertEquals(1, host.server.requests("login_ane.html").size());
    }

    @Test
    public void deactivateCarriesTheSessionAfterAnActivateOnly() {
        // A deactivate before any activate sends nothing. The check runs only after activate's
        // event has arrived.
        air.call("GamesKitRENREN_reportDeactivateEvent");
        activate();
        awaitEvents(1);
        assertTrue(host.server.requests("end_ane.html").isEmpty());

        air.call("GamesKitRENREN_reportDeactivateEvent");
        Map<String, String> end = report("end_ane.html", 1);
        // onlinetime must equal endtime minus starttime. For example, start 1000 and end 1600 give
        // 600.
        long onlinetime = Long.parseLong(end.get("endtime")) - Long.parseLong(end.get("starttime"));
        assertEquals(String.valueOf(onlinetime), end.get("onlinetime"));
        assertEquals("1", end.get("startcount"));
        assertEquals(end.get("onlinetime"), end.get("activetime"));
    }

    @Test
    public void settersChangeTheNextReport() {
        // Each row holds the setter, the query parameter it fills, and the value.
        String[][] setters = {{"setGameID", "gameid", "77"}, {"setDomain", "domain", "s9.nceo.example"},
                {"setF", "f", "f9"}, {"setAppID", "appid", "app9"}, {"setVersionID", "versionid", "9.9"},
                {"setUserID", "userid", "u9"}, {"setRoleID", "roleid", "r9"}, {"setPlatformID", "platformid", "p9"}};
        for (String[] setter : setters) {
            air.call("GamesKitRENREN_" + setter[0], FREObject.newObject(setter[2]));
        }
        // No pairs are passed, so only the setters' values can reach the report.
        air.call("GamesKitRENREN_reportActivateEvent", AirHost.pairs());

        Map<String, String> params = report("run_ane.html", 1);
        for (String[] setter : setters) {
            assertEquals(setter[0], setter[2], params.get(setter[1]));
        }
    }

    @Test
    public void failedReportIsKeptAndSentAgainAfterARestart() throws Exception {
        // Status 500 makes the activate report fail, so its URL goes to the cache file.
        host.server.setReportStatus(500);
        activate();
        awaitEvents(1);
        String failed = report("run_ane.html", 1).get("url");
        assertTrue(air.events.get(0).startsWith("GAMESKIT_REPORT_FAILURE_RENREN 1#"));
        assertTrue(air.events.get(0).endsWith("#" + failed));
        assertEquals(List.of(failed), Files.readAllLines(air.cacheFile().toPath()));

        // The second line points at another host. The test expects it never to be requested and
        // still expects the file to end up empty.
        Files.write(air.cacheFile().toPath(), List.of(failed, "http://elsewhere.example/run_ane.html?x=1"));
        host.server.setReportStatus(200);
        // Static state goes as in a new process, but the cache file stays.
        AirHost.restart();
        air = new AirHost();
        // A different versionid gives a new URL, so two requests to the failed URL mean the
        // original plus one resend.
        activate("1.1");

        host.runUntil(() -> air.events.size() >= 2 && air.cacheFile().length() == 0);
        assertEquals(2, host.server.requests(failed).size());
        // Type 0 marks a report resent from the cache.
        assertTrue(air.events.contains("GAMESKIT_REPORT_SUCCESS_RENREN 0#ok run_ane.html#" + failed));
        assertTrue(host.server.requests("elsewhere.example").isEmpty());
    }

    @Test
    public void printLogLogsAndWrongArgumentsReturnNull() {
        air.call("GamesKitRENREN_printLog", FREObject.newObject("level 3 reached"));
        assertTrue(logged(Log.INFO, "level 3 reached"));

        // A number where a string is expected throws. The base function logs it and returns null.
        assertNull(air.call("GamesKitRENREN_setUserID", FREObject.newObject(5)));
        assertTrue(logged(Log.ERROR, "IllegalStateException"));
        assertNull(air.call("GamesKitRENREN_reportActivateEvent", FREObject.newObject("not an array")));
        assertTrue(logged(Log.ERROR, "ClassCastException"));
    }

    /**
     * Only the SDK's tag is searched, matching by level and by substring.
     */
    private static boolean logged(int type, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(RenRenGamesKitLogUtils.TAG)) {
            if (item.type == type && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
