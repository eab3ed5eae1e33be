// Stand-in for Flurry's FlurryAgent (analytics). The served Flurry AARs lack
// onStartSession(Context, String); this one writes each call to android.util.Log, so the app's own
// log (content.util.Log) can be read.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    public static final String TAG = "FlurryAgent";

    public static void logEvent(String eventId) {
        Log.i(TAG, eventId);
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.e(TAG, errorId + ": " + message);
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "userId " + userId);
    }

    /**
     * The apiKey is ignored and nothing goes to Flurry.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started for " + context.getPackageName());
    }
}
