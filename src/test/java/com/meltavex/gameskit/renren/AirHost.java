package com.meltavex.gameskit.renren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import content.AppEntry;
import content.LoaderHarness;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Does AIR's part for the extension: loads it, creates a context on the game's activity, calls the
 * context's functions by name as ActionScript does, and collects the status events it dispatches.
 */
public class AirHost {
    public final List<String> events = new ArrayList<String>();
    public final AppEntry activity;
    public final FREExtension extension = new RenRenGamesKitExtension();
    public final FREContext context;

    /**
     * restart runs before the activity is built, so no process-wide state from an earlier test
     * leaks in.
     */
    public AirHost() {
        restart();
        activity = Robolectric.buildActivity(AppEntry.class).setup().get();
        extension.initialize();
        context = extension.createContext("");
        // The activity is set before any function is called.
        context.setActivity(activity);
        context.setStatusEventListener((code, level) -> events.add(code + " " + level));
    }

    /** A new process: the extension's process-wide state is gone, its files stay. */
    public static void restart() {
        // These names must match the private static fields, or setStatic throws an AssertionError.
        LoaderHarness.setStatic(RenRenGamesKitHttpService.class, "sharedService", null);
        LoaderHarness.setStatic(RenRenGamesKitHttpService.class, "theContext", null);
        LoaderHarness.setStatic(RenRenGamesKitHttpService.class, "fileHolder", null);
        LoaderHarness.setStatic(RenRenGamesKitHttpService.class, "theReportItem", null);
        // The holder is reset, but the cache file on disk stays.
        LoaderHarness.setStatic(RenRenGamesKitFileHolder.class, "sharedHolder", null);
    }

    public FREObject call(String function, FREObject... args) {
        FREObject result = context.getFunctions().get(function).call(context, args);
        // Tasks already posted to the main looper run before this returns. Events from reports
        // still running on other threads need runUntil.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** An ActionScript array of [key, value] pairs, as the report functions take. */
    public static FREArray pairs(String... keysAndValues) {
        // An odd trailing key is dropped, so 5 strings give 2 pairs.
        FREObject[] pairs = new FREObject[keysAndValues.length / 2];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = FREArray.newArray(FREObject.newObject(keysAndValues[2 * i]),
                    FREObject.newObject(keysAndValues[2 * i + 1]));
        }
        return FREArray.newArray(pairs);
    }

    public File cacheFile() {
        return new File(activity.getFilesDir(), RenRenGamesKitFileHolder.FILE_NAME);
    }
}
