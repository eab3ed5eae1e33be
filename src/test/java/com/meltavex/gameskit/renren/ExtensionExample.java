package com.meltavex.gameskit.renren;

import com.adobe.fre.FREObject;

import content.LoaderHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The extension as a game uses it (see README): AIR's part is done by AirHost, the report servers
 * are the server stand-in. Prints each function's result and each status event that comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionExample {

    @Test
    public void run() throws Exception {
        // The harness comes first: it resets app data and routes HTTP through the test server
        // before the extension is loaded.
        LoaderHarness host = new LoaderHarness();
        AirHost air = new AirHost();
        try {
            show(air, "GamesKitRENREN_INIT");
            for (String getter : new String[] {"getAppID", "getGameID", "getF", "getDomain", "getAppVersion",
                    "getSDKVersion", "getDeviceType", "getDeviceVersion", "getUUID1", "getMAC", "getConnectType",
                    "getDevelopMode"}) {
                show(air, "GamesKitRENREN_" + getter);
            }
            show(air, "GamesKitRENREN_setUserID", FREObject.newObject("10001"));
            show(air, "GamesKitRENREN_reportActivateEvent", AirHost.pairs("gameid", "1043", "f", "856004302",
                    "domain", "s1.nceo.example", "appid", LoaderHarness.PACKAGE, "versionid", "1.0"));
            show(air, "GamesKitRENREN_reportLoginEvent", AirHost.pairs("uid", "10001", "rid", "20002",
                    "gameid", "1043", "platformid", "3"));
            show(air, "GamesKitRENREN_reportDeactivateEvent");
            // Reports finish on their own threads, so this waits for three events, one for each
            // report sent above.
            host.runUntil(() -> air.events.size() >= 3);
            for (String event : air.events) {
                System.out.println("[example] event " + event);
            }
        } finally {
            // Closing stops the server and deletes app data even when a call fails.
            host.close();
        }
    }

    private static void show(AirHost air, String function, FREObject... args) {
        System.out.println("[example] " + function + " -> " + air.call(function, args));
    }
}
