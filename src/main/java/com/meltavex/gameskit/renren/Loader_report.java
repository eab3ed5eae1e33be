package com.meltavex.gameskit.renren;

import android.app.Activity;
import android.os.Build;

import content.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Loader_report {
	
	
	/**
	 * Each %s is filled in order from the list built below, so the list order must follow the
	 * query parameters left to right.
	 */
	private static  String page =
		"http://loader-stats.example/loader_run.html?appid=%s&sdkver=%s&gameid=%s&f=%s&apptype=%s&versionid="+
		"%s&uuid2=%s&detaildevicetype="+
		"%s&imei=%s&uuid1=%s&mac=%s"+
		"&jailbroken=%s&devicetype=%s&domain=%s&deviceversion=%s&connecttype=%s";
	
	
	public static void report(Activity activity,String fvalue){
		
		try {
			
			// Any exception from gathering values, formatting or the request is caught and only
			// logged, so a failed report never reaches the caller.
			String appid=RenRenGamesKitUtil.getAppID(activity);
			String sdkver=RenRenGamesKitUtil.getAppVersion(activity);
			String gameid=RenRenGamesKitUtil.getGameID(activity);
			String f=RenRenGamesKitUtil.getF(activity);
			String apptype=RenRenGamesKitUtil.getAppType();
			// sdkver and versionid both come from getAppVersion, so they always carry the same
			// value.
			String versionid=RenRenGamesKitUtil.getAppVersion(activity);
			// uuid2 and imei both come from getIMEI, so they always carry the same value.
			String uuid2=RenRenGamesKitUtil.getIMEI(activity);
			String detaildevicetype=RenRenGamesKitUtil.getDeviceType();
			String imei=RenRenGamesKitUtil.getIMEI(activity);
			String uuid1=RenRenGamesKitUtil.getUUID(activity);
			String mac=RenRenGamesKitUtil.getMac(activity);
			String jailbroken=RenRenGamesKitUtil.isJailBroken();
			String devicetype=RenRenGamesKitUtil.getDeviceType();
			String domain="";
			String deviceversion=Build.VERSION.RELEASE;
			String connecttype=RenRenGamesKitUtil.getConnectInfo(activity);
			
			List<String> list=new ArrayList<String>();
			list.add(appid);
			list.add(sdkver);
			list.add(gameid);
			list.add(f);
			list.add(apptype);
			list.add(versionid);
			list.add(uuid2);
			list.add(detaildevicetype);
			list.add(imei);
			list.add(uuid1);
			list.add(mac);
			list.add(jailbroken);
			list.add(devicetype);
			list.add(domain);
			list.add(deviceversion);
			list.add(connecttype);
			
			String format_real=Const.geturl(page, list.toArray());
			Log.d("loader",format_real);
			Const.geturlinfo(format_real, activity);
			
			
		} catch (Exception e) {
			Log.e("loader",Const.exceptionToString(e));
		}
		
		
		
	}

}
