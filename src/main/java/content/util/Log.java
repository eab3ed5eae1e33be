/*
 * Routes log calls to FlurryAgent instead of the system log: d, i and v record a "tag:msg" event,
 * while e reports an error.
 */
package content.util;

import com.flurry.android.FlurryAgent;

public final class Log {


	public Log()
	{
	}

	public static void d(String tag, String msg)
	{
		FlurryAgent.logEvent(tag + ":" + msg);
	}

	public static void e(String tag, String msg)
	{
		// The tag is passed as both the error id and the error class.
		FlurryAgent.onError(tag, msg, tag);
	}

	public static void i(String tag, String msg)
	{
		FlurryAgent.logEvent(tag + ":" + msg);
	}

	public static void v(String tag, String msg)
	{
		FlurryAgent.logEvent(tag + ":" + msg);
	}
}
