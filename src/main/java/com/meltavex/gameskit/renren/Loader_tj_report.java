package com.meltavex.gameskit.renren;

import android.app.Activity;

import content.util.Log;
import content.util.ResourceIdManager;

import java.util.ArrayList;
import java.util.List;

public class Loader_tj_report {
	
	public static final String LOGTAG="Loader_tj_report";
	
	/**
	 * The five %s fields are separated by "|", and the last field is always a fixed 0.
	 */
	private static String page="http://stats.example/game.html?%s|%s|%s|%s|%s|0";
	
	public static void report(Activity activity,String reportType,String progress){
		
		Thread thread=new Thread(){
			public void run(){
				super.run();
			 }
		};
		
		 thread.start();
		
		
		
		Log.d(LOGTAG,"id1 = "+reportType+";id2 = "+progress);
		String user_id=RenRenGamesKitUtil.getIMEI(activity);
		String f=RenRenGamesKitUtil.getF(activity);
		
		// The order here follows the fields in page: package name, f, reportType, device IMEI, progress.
		List<String> args=new ArrayList<String>();
		String appid=activity.getResources().getString(ResourceIdManager.getInstance().getId("string.package_name"));
		args.add(appid);
		args.add(f);
		args.add(reportType);
		args.add(user_id);
		args.add(progress);
		String format=Const.geturl(page, args.toArray());
		
		Log.d("loadertj",format);
		
		// The request is made on the calling thread.
		Const.geturlinfo(format);
		
		
	}


}
