/*
 * Holds key names plus process-wide mutable static fields, which start empty and are shared as
 * global state by whatever code sets them.
 */
package content;

public class HTCConst {

    public static final String CONST_MD5_KEY = "MD5";
    public static final String CONST_GAME_ID = "GAME_ID";
    public static final String CONST_USER_ID = "USER_ID";
    public static final String CONST_PKG_NAME = "PACKAGE";
    public static final String CONST_USER_NAME = "USER_NAME";
    public static final String CONST_TAG = "PlayplusLoginActivity";

    public static String userId = "";
    public static String key = "";
    public static String gameId = "";
    public static String pkgString = "";
    public static String userNameString = "";
}
