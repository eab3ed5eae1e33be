/*
 * Holds app-wide constants: the minimum screen size, file, archive and library names, runtime
 * package name and paths, and a temp-file suffix. The scene-size fields and FILE_PATH are not
 * final and start at 0 and null here, so readers rely on code that assigns them first.
 */
package content.def;

public class AppEntryConst
{
	public static final int SCREEN_MIN_WIDTH    = 480;
	public static final int SCREEN_MIN_HEIGHT    = 800;

	public static int SCENE_WIDTH_PIXELS = 0;
	public static int SCENE_HEIGHT_PIXELS = 0;


	public static final String CONFIG_FILE_NAME = "assets/init/constConfig.xml";

	public static final String PROJECT_NAME = "nceo";

	public static String FILE_PATH;

	public static final String RESOURCE_NAME = "szcsj.zip";

	// for the core.so
	public static final String CORE_SO_NAME = "libCore.so";

	public static final String SO_ZIP_NAME = "armb.zip";

	public static final String SO_FILE_PATH = "/data/data/com.adobe.air/lib/";

	public static final String LOCAL_RESOURCE_VER_PATH = "version";
	public static final String LOCAL_RESOURCE_VER_NAME = "version.xml";

	public static final String RUNTIME_APK_PACKAGENAME = "com.adobe.air";

	public static final String RUNTIME_ZIP_NAME = "Runtime.apk";

	public static final String UPDATE_APK_NAME = "update.apk";

	public static final String APPLICATION_KEY = "YOUR_FLURRY_API_KEY";

	public static final String TEMP_FILE_SUFIX = ".tmp";
}
