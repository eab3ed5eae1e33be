// Stand-in for the Adobe AIR runtime's FREContext (native extension API), which no registry serves.
// The host side (AIR, here the example and the tests) hands the context its Activity and listens
// for the status events that the context dispatches to ActionScript.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {

    /** What ActionScript's StatusEvent listener receives: code and level. */
    public interface StatusEventListener {
        void onStatusEvent(String code, String level);
    }

    private Activity activity;
    private StatusEventListener listener;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    /**
     * This stub calls the listener at once, on the caller's thread. AIR delivers the event
     * asynchronously.
     */
    public void dispatchStatusEventAsync(String code, String level) {
        if (listener != null) {
            listener.onStatusEvent(code, level);
        }
    }

    // host side

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setStatusEventListener(StatusEventListener listener) {
        this.listener = listener;
    }
}
