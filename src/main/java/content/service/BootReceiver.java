/*
 * Handles a broadcast only by writing a verbose line to Android's own system log.
 */
package content.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("service", "now boot starty");
	}

}
