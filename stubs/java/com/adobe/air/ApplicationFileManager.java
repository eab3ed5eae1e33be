// Stand-in for the Adobe AIR runtime's ApplicationFileManager: only the flag the loader sets,
// telling the runtime whether to load the game resources packed in the APK.
package com.adobe.air;

public class ApplicationFileManager {
    public static boolean sIsLoadInnerSource = false;
}
