/*
 * Bridges ActionScript calls into native Android code. getFunctions registers named functions that
 * the runtime invokes by name. Most of them either return a device or app value from
 * RenRenGamesKitUtil or store a setting on the shared RenRenGamesKitHttpService. The report
 * functions first register this context as the service's network callback and then start a report.
 * When a request finishes, onSuccess or onFailure joins its details into one string and dispatches
 * it back as an asynchronous status event.
 */
package com.meltavex.gameskit.renren;

import android.util.Log;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Map;

/***************************************************************************************
 *  类 名：RenRenGamesKitContext
 *  说 明：RenRenGamesKitExtension的上下文类
 ***************************************************************************************/
public class RenRenGamesKitContext extends FREContext implements RenRenGamesKitNetworkCallback{

	/***************************************************************************************
	 *  接口重写:dispose
	 ***************************************************************************************/	
	@Override
	public void dispose() {
		// Only logs; nothing is released, so the shared http service is left as it is when this
		// context goes away.
		Log.i("anesdk.renren.gameskit.sdk.debug", "dispose");
	}

	/***************************************************************************************
	 *  方法名称:getHttpService
	 *  说明：得到httpService的实例
	 ***************************************************************************************/
	private RenRenGamesKitHttpService getHttpService(FREContext ctx){
		// A null context is tolerated here by passing a null Activity on to getSharedInstance.
		return RenRenGamesKitHttpService.getSharedInstance(ctx != null ? ctx.getActivity() : null);
	}
	
	/***************************************************************************************
	 *  接口重写:getFunctions
	 *  说 明：得到本Native Code里面所有函数
	 ***************************************************************************************/
	@Override
	public Map<String, FREFunction> getFunctions() {
		// The anonymous functions capture this outer instance as self. They hand the context
		// itself to setNetworkCallback, rather than the FREContext passed into each invoke.
		final RenRenGamesKitContext self = this;
		// Keys are the names the ActionScript side calls by; putting a repeated key would silently
		// replace the earlier function.
		Map<String,FREFunction> functionMap = new HashMap<String, FREFunction>();
		
		// Only looks up the shared service. A failed lookup is logged and the call still returns
		// null, so ActionScript sees no error.
		functionMap.put("GamesKitRENREN_INIT", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				RenRenGamesKitHttpService httpService = getHttpService(context);
				if(httpService == null) {
					Log.e("anesdk.renren.gameskit.sdk.debug", "RenRenGamesKitHttpService 初始化失败1");
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_getDeviceType", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// The device getters without an Activity read nothing from passedArgs. Their
				// results are wrapped with FREObject.newObject, whose overload follows the
				// returned Java type.
				return FREObject.newObject(RenRenGamesKitUtil.getDeviceType());
			}
		});
		
		functionMap.put("GamesKitRENREN_getDeviceVersion", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getDeviceVersion());
			}
		});
		
		functionMap.put("GamesKitRENREN_getAppType", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getAppType());
			}
		});	
		
		functionMap.put("GamesKitRENREN_getUUID1", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// These getters pass context.getActivity() to RenRenGamesKitUtil, so they need a
				// context with an Activity attached.
				return FREObject.newObject(RenRenGamesKitUtil.getUUID(context.getActivity()));
			}
		});	
		
		functionMap.put("GamesKitRENREN_getUUID2", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getUUID2(context.getActivity()));
			}
		});	
		
		functionMap.put("GamesKitRENREN_getIMEI", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getIMEI(context.getActivity()));
			}
		});
		
		functionMap.put("GamesKitRENREN_getMAC", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getMac(context.getActivity()));
			}
		});	
		
		functionMap.put("GamesKitRENREN_getConnectType", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getConnectInfo(context.getActivity()));
			}
		});	
		
		functionMap.put("GamesKitRENREN_getDetailDeviceType", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getDetailDeviceType());
			}
		});	
		
		functionMap.put("GamesKitRENREN_isJailBroken", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.isJailBroken());
			}
		});	
		
		functionMap.put("GamesKitRENREN_getAppVersion", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getAppVersion(context.getActivity()));
			}
		});	
		
		functionMap.put("GamesKitRENREN_getAppID", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getAppID(context.getActivity()));
			}
		});	
		
		functionMap.put("GamesKitRENREN_getGameID", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getGameID(context.getActivity()));
			}
		});	
		
		functionMap.put("GamesKitRENREN_getDomain", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getDomain(context.getActivity()));
			}
		});	
		
		functionMap.put("GamesKitRENREN_getF", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getF(context.getActivity()));
			}
		});	
		
		functionMap.put("GamesKitRENREN_getSDKVersion", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getSDKVersion());
			}
		});	
		
		functionMap.put("GamesKitRENREN_getDevelopMode", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// Reads the mode through the shared service rather than RenRenGamesKitUtil,
				// passing the current Activity.
				return FREObject.newObject(getHttpService(context).getDevelopMode(context.getActivity()));
			}
		});	
		
		functionMap.put("GamesKitRENREN_printLog", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// Only the first argument is logged and extra ones are ignored; with no arguments
				// nothing is logged.
				if(passedArgs != null && passedArgs.length > 0) {
					Log.i("anesdk.renren.gameskit.sdk.debug", passedArgs[0].getAsString());
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_reportActivateEvent", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				if(passedArgs != null && passedArgs.length > 0) {
					// Argument 0 must be an array of [key, value] pairs. For example,
					// [["gameid","7"],["f","a"]] yields {gameid=7, f=a}. A later pair with the
					// same key overwrites an earlier one.
					FREArray paramArray = (FREArray)passedArgs[0];
					if(paramArray != null) {
						final HashMap<String, String> paramsMap = new HashMap<String, String>();
						FREArray thisItem = null;
						for(long i=0; i<paramArray.getLength(); i++) {
							thisItem = (FREArray)(paramArray.getObjectAt(i));
							// Each pair must be an FREArray with at least two elements readable as
							// strings; otherwise the cast or getAsString throws out of invoke.
							paramsMap.put(thisItem.getObjectAt(0).getAsString(), thisItem.getObjectAt(1).getAsString());
						}
						// Registers this context before reporting so the finished request reaches
						// onSuccess or onFailure below. It is set on every report call because the
						// service is shared.
						getHttpService(context).setNetworkCallback(self);
						// Keys absent from the pairs come back from the map as null and are passed
						// on as null arguments.
						getHttpService(context).reportActivateEvent( 
							paramsMap.get("gameid"), paramsMap.get("f"), paramsMap.get("domain"), paramsMap.get("appid"), paramsMap.get("versionid"));
					}
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_reportLoginEvent", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				if(passedArgs != null && passedArgs.length > 0) {
					FREArray paramArray = (FREArray)passedArgs[0];
					if(paramArray != null) {
						final HashMap<String, String> paramsMap = new HashMap<String, String>();
						FREArray thisItem = null;
						for(long i=0; i<paramArray.getLength(); i++) {
							// Same pair format as the activate report. Only uid, rid, gameid and
							// platformid are read; other keys are collected but unused.
							thisItem = (FREArray)(paramArray.getObjectAt(i));
							paramsMap.put(thisItem.getObjectAt(0).getAsString(), thisItem.getObjectAt(1).getAsString());
						}
						getHttpService(context).setNetworkCallback(self);
						getHttpService(context).reportLoginEvent( 
							paramsMap.get("uid"), paramsMap.get("rid"), paramsMap.get("gameid"), paramsMap.get("platformid"));
					}
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_reportDeactivateEvent", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// Takes no arguments. The deactivate report is triggered by telling the service
				// the app is not in the foreground.
				getHttpService(context).setNetworkCallback(self);
				getHttpService(context).onAppEnterForeground(false);
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_setDevelopMode", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				if(passedArgs != null && passedArgs.length > 0) {
					FREObject propertyObject = passedArgs[0];
					// The mode is read with getAsInt, so argument 0 must convert to a number.
					getHttpService(context).setDevelopMode(propertyObject.getAsInt());
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_setGameID", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				if(passedArgs != null && passedArgs.length > 0) {
					FREObject propertyObject = passedArgs[0];
					// The setters from here on share one shape. With no arguments they do nothing;
					// otherwise argument 0 is read as a string and stored on the shared service.
					getHttpService(context).setGameID(propertyObject.getAsString());
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_setDomain", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				if(passedArgs != null && passedArgs.length > 0) {
					FREObject propertyObject = passedArgs[0];
					getHttpService(context).setDomain(propertyObject.getAsString());
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_setF", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				if(passedArgs != null && passedArgs.length > 0) {
					FREObject propertyObject = passedArgs[0];
					getHttpService(context).setF(propertyObject.getAsString());
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_setAppID", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				if(passedArgs != null && passedArgs.length > 0) {
					FREObject propertyObject = passedArgs[0];
					getHttpService(context).setAppID(propertyObject.getAsString());
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_setVersionID", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				if(passedArgs != null && passedArgs.length > 0) {
					FREObject propertyObject = passedArgs[0];
					getHttpService(context).setVersionID(propertyObject.getAsString());
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_setUserID", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				if(passedArgs != null && passedArgs.length > 0) {
					FREObject propertyObject = passedArgs[0];
					getHttpService(context).setUserID(propertyObject.getAsString());
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_setRoleID", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				if(passedArgs != null && passedArgs.length > 0) {
					FREObject propertyObject = passedArgs[0];
					getHttpService(context).setRoleID(propertyObject.getAsString());
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_setPlatformID", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				if(passedArgs != null && passedArgs.length > 0) {
					FREObject propertyObject = passedArgs[0];
					getHttpService(context).setPlatformID(propertyObject.getAsString());
				}
				return null;
			}
		});
		
		// A fresh map with fresh function objects is built on every call.
		return functionMap;
	}

	/***************************************************************************************
	 *  接口实现:RenRenGamesKitNetworkCallback中的onSuccess接口
	 *  说  明: 发送请求时，成功之后的处理，分发事件给AS层
	 ***************************************************************************************/
	@Override
	public void onSuccess(RenRenGamesKitHttpRequestItem request) {
		// Joins type, response body and URL with '#'. For example, type 2, body "ok" and a login
		// URL give "2#ok#<url>". Splitting on '#' is only unambiguous while the body contains no
		// '#'.
		String retValue = request.getTheType() + "#" + request.getSuccessMsg() + "#" + request.getTheURL();
		// The event code names the outcome, and the joined string travels as the event level.
		dispatchStatusEventAsync("GAMESKIT_REPORT_SUCCESS_RENREN", retValue);
	}

	/***************************************************************************************
	 *  接口实现:RenRenGamesKitNetworkCallback中的onFailure接口
	 *  说  明: 发送请求时，失败之后的处理，分发事件给AS层
	 ***************************************************************************************/
	@Override
	public void onFailure(RenRenGamesKitHttpRequestItem request) {
		// A null localized message is concatenated as the text "null".
		String retValue = request.getTheType() + "#" + request.getFailError().getLocalizedMessage() + "#" + request.getTheURL();
		dispatchStatusEventAsync("GAMESKIT_REPORT_FAILURE_RENREN", retValue);
	}

	/***************************************************************************************
	 *  接口实现:isValid
	 ***************************************************************************************/
	@Override
	public boolean isValid() {
		// Always true, so the request class's validity checks never reject this context. Delivery
		// stops only if the weak reference to it is cleared.
		return true;
	}

	

}
