package com.meltavex.gameskit.renren;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/***************************************************************************************
 *  类 名：RenRenGamesKitExtension
 *  说 明：AIR 载入的扩展入口，为 AS 层创建 RenRenGamesKitContext
 ***************************************************************************************/
public class RenRenGamesKitExtension implements FREExtension {

	/**
	 * initialize and dispose only log.
	 */
	@Override
	public void initialize() {
		Log.i(RenRenGamesKitLogUtils.TAG, "initialize");
	}

	/**
	 * contextType is ignored, and every call returns a new context.
	 */
	@Override
	public FREContext createContext(String contextType) {
		return new RenRenGamesKitContext();
	}

	@Override
	public void dispose() {
		Log.i(RenRenGamesKitLogUtils.TAG, "dispose");
	}
}
