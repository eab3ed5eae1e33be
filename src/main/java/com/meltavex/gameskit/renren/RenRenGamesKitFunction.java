package com.meltavex.gameskit.renren;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Context 中各函数的基类：异常只记录日志，并向 AS 层返回 null
 */
public abstract class RenRenGamesKitFunction implements FREFunction {

	public abstract FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception;

	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) {
		// Any Exception is logged and ActionScript gets null. An Error still propagates.
		try {
			return invoke(context, passedArgs);
		} catch (Exception e) {
			RenRenGamesKitLogUtils.e(e);
			return null;
		}
	}
}
