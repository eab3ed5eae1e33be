package com.meltavex.gameskit.renren;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * SDK 的日志：调试信息只在应用可调试（debuggable）时输出，异常总是输出
 */
public class RenRenGamesKitLogUtils {
	public static final String TAG = "anesdk.renren.gameskit.sdk.debug";

	private static boolean showLog = false;

	/**
	 * showLog stays false until this is called with a non-null context. A null context keeps the
	 * previous value.
	 */
	public static void checkShowLog(Context context) {
		if (context != null) {
			showLog = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		}
	}

	public static void i(String msg) {
		if (showLog) {
			Log.i(TAG, msg);
		}
	}

	/**
	 * Exceptions are logged whatever showLog holds.
	 */
	public static void e(Throwable e) {
		Log.e(TAG, Const.exceptionToString(e));
	}
}
