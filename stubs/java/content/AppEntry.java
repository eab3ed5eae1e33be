// Stand-in for the Adobe AIR runtime's entry activity, which the loader starts once the runtime and
// the game resources are in place. It only logs that the game starts.
package content;

import android.app.Activity;
import android.os.Bundle;

import com.adobe.air.ApplicationFileManager;

import content.def.AppEntryConst;
import content.util.Log;

public class AppEntry extends Activity {
    public static final String LOGTAG = "AppEntry";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOGTAG, "game starts: resources in " + AppEntryConst.FILE_PATH
                + ", inner resources " + ApplicationFileManager.sIsLoadInnerSource);
    }
}
