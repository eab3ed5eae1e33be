/*
 * Gathers device, network and app facts as plain strings for the game kit. Each getter takes the
 * Activity only to reach system services or the app's package data. Any failure, null input or
 * empty result comes back as the literal text "null" rather than Java null, so callers can join
 * the values without null checks. getUUID builds on getSerialNumber and getIMEI and hashes their
 * values together with the Wi-Fi MAC. The three manifest readers (game id, domain, f) accept a
 * meta-data value only if it carries its expected prefix, and strip that prefix off.
 */
package com.meltavex.gameskit.renren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

@SuppressLint("DefaultLocale") 
public class RenRenGamesKitUtil {
	private static final boolean isANE = false;
	/**
	 * Local copies of TelephonyManager subtype codes, matched against NetworkInfo.getSubtype() in
	 * solveType.
	 */
	private static final int NETWORK_TYPE_EVDO_0 = 0x5;
	private static final int NETWORK_TYPE_EVDO_A = 0x6;
	private static final int NETWORK_TYPE_HSDPA = 0x8;
	private static final int NETWORK_TYPE_HSPA = 0xa;
	private static final int NETWORK_TYPE_HSUPA = 0x9;
	private static final int NETWORK_TYPE_EVDO_B = 0xc;
	private static final int NETWORK_TYPE_LTE = 0xd;
	private static final int NETWORK_TYPE_HSPAP = 0xf;
	
    /**
     * Maps a mobile subtype to a generation label; any code not listed, including unknown ones,
     * falls through to "2G". For example, 13 (LTE) gives "4G" and 8 (HSDPA) gives "3G".
     */
    private static String solveType(int networkType) {
        String str = "2G";
        if(networkType == TelephonyManager.NETWORK_TYPE_UMTS || networkType == NETWORK_TYPE_HSDPA || networkType == NETWORK_TYPE_HSUPA || networkType == NETWORK_TYPE_HSPA || networkType ==NETWORK_TYPE_EVDO_0 || networkType == NETWORK_TYPE_EVDO_A
                || networkType == NETWORK_TYPE_EVDO_B || networkType == NETWORK_TYPE_HSPAP) {
            str = "3G";
        } else if(networkType == NETWORK_TYPE_LTE) {
            str = "4G";
        }
        return str;
    }
		
	@SuppressLint("DefaultLocale") 
	public static String getConnectInfo(Activity activity) {
		ConnectivityManager connectivityManager;
		NetworkInfo netInfo;
		String retValue = null;
		if(activity == null) {
			Log.w("anesdk.renren.gameskit.sdk.debug", "getConnectInfo activity is null");
		} else {
			try{
				connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
				if(connectivityManager != null){
					netInfo = connectivityManager.getActiveNetworkInfo();
					// A network that exists but is not connected leaves retValue null, which ends
					// up as "null".
					if(netInfo != null && netInfo.isConnected()) {
						if(netInfo.getType() == android.net.ConnectivityManager.TYPE_WIFI) {
							retValue = "wifi";
						}else{		
							// Every non-Wi-Fi connection type goes through the subtype mapping, so
							// it is reported as 2G, 3G or 4G.
							retValue = solveType(netInfo.getSubtype());
						}
					}	
				}
			}catch(Exception e){
				RenRenGamesKitLogUtils.e(e);
			}
		}
		// The same fallback closes each getter below: a null or empty result turns into the string
		// "null".
		if(retValue == null || retValue.length() <= 0) {
			retValue = "null";
		}
		return retValue;
	}
	
	public static String getDeviceType(){ 
		String dt = android.os.Build.MODEL;
		if(dt == null || dt.length() <= 0){
			dt = "null";
		}
		return dt;
	}
	
	/**
	 * Returns exactly what getDeviceType returns.
	 */
	public static String getDetailDeviceType(){
		return RenRenGamesKitUtil.getDeviceType();
	}
	
	public static String getDeviceVersion(){
		String dv = android.os.Build.VERSION.RELEASE;
		if(dv == null || dv.length() <= 0){
			dv = "null";
		}
		return dv;
	}
	
	public static String getAppType(){		
		return "android";
	}
	
	public static String isJailBroken(){
	    return "false";
	}
	
	public static String getSDKVersion(){
		return "1.1.6";
	}	
	
	/**
	 * Joins serial, IMEI and Wi-Fi MAC as serial_imei_mac and returns the MD5 of that text from
	 * RenRenGamesKitMD5Util. The two helpers already give "null" in place of missing values. A
	 * null MAC still becomes the text "null" through string concatenation. If there is no
	 * WifiManager or no connection info, no hash is made and "null" is returned.
	 */
	public static String getUUID(Activity activity){
		String retValue = null;
		if(activity == null){
			Log.i("anesdk.renren.gameskit.sdk.debug", "getUUID activity is null");
		} else {
			try{
				String serialno = getSerialNumber();
				
				String mMobId = getIMEI(activity);
				
				WifiManager wifi=(WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
				if(wifi!=null){
					WifiInfo info=wifi.getConnectionInfo();
					if(info!=null){
						String macaddress=info.getMacAddress();
						String mTerId = serialno + "_" + mMobId+"_"+macaddress;
						retValue =RenRenGamesKitMD5Util.getMD5(mTerId);
					}	
				}
			}catch(Exception e){
				RenRenGamesKitLogUtils.e(e);
			}
		}
		if(retValue == null || retValue.length() <= 0) {
			retValue = "null";
		}
		return retValue;
	}
	
	/**
	 * Returns exactly what getUUID returns.
	 */
	public static String getUUID2(Activity activity){
		return RenRenGamesKitUtil.getUUID(activity);
	}
	
	public static String getMac(Activity activity){
		String retValue = null;
		if(activity == null){
			Log.i("anesdk.renren.gameskit.sdk.debug", "getMac activity is null");
		} else {
			try{
				WifiManager wifi=(WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
				if(wifi!=null){
					WifiInfo info=wifi.getConnectionInfo();
					if(info!=null){
						String macaddress=info.getMacAddress();
						if(macaddress != null && macaddress.length() > 0){
							// Strips colons and upper-cases with a fixed locale, so
							// "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF" whatever the device
							// language.
							retValue = macaddress.replaceAll(":", "").toUpperCase(Locale.ENGLISH);
						}
					}
				}
			}catch(Exception e){
				RenRenGamesKitLogUtils.e(e);
			}
		}		
		if(retValue == null || retValue.length() <= 0){
			retValue = "null";
		}
		return retValue;
	}
	
	public static String getSerialNumber(){
		String retValue = null;
		try{
			// Reads the hidden android.os.SystemProperties class by reflection, since it is not in
			// the public SDK.
			Class<?> c = Class.forName("android.os.SystemProperties");
			if(c != null){
				Method get = c.getMethod("get", String.class);
				if(get != null){
					// get is static, so the receiver passed to invoke is not used. An unset
					// property comes back empty and so turns into "null".
					retValue = (String)get.invoke(c, "ro.serialno");
				}
			}
        }catch(Exception ignored){
        	RenRenGamesKitLogUtils.e(ignored);
        }
        if(retValue == null || retValue.length() <= 0){
        	retValue = "null";
        }
        return retValue;
	}
	
	public static String getIMEI(Activity activity) {
		String retValue = null;
		if(activity == null){
			Log.i("anesdk.renren.gameskit.sdk.debug", "getIMEI activity is null");
		}else{
			try{
				TelephonyManager tm =(TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
				if(tm!=null){
					// Returns whatever getDeviceId gives; a thrown exception, such as a missing
					// permission, is caught and logged.
					retValue =  tm.getDeviceId();
				}
			}catch(Exception e){
				RenRenGamesKitLogUtils.e(e);
			}
		}
		if(retValue==null || retValue.length() <= 0){
			retValue="null";
		}
		return retValue;
	}
	
	/**
	 * Reads the package name back through PackageInfo. Only NameNotFoundException is caught here,
	 * so other runtime exceptions reach the caller.
	 */
	public static String getAppID(Activity activity) {
		String retValue = null;
		if(activity == null) {
			Log.i("anesdk.renren.gameskit.sdk.debug", "getAppID activity is null");
		}else{	
			PackageManager manager=activity.getPackageManager();  
			PackageInfo info;
			try {
				String pn = activity.getPackageName();
				if(manager!=null && pn!=null){
					info = manager.getPackageInfo(pn, 0);
					if(info!=null){
						retValue = info.packageName;
					}
				}		 		
			} catch (PackageManager.NameNotFoundException e) {	
				RenRenGamesKitLogUtils.e(e);
			}
		}
		if(retValue == null || retValue.length() <= 0){
			retValue = "null";
		}
		return retValue;
	}
		
	public static String getAppVersion(Activity activity){
		String retValue = null;
		if(activity == null){
			Log.i("anesdk.renren.gameskit.sdk.debug", "getAppVersion activity is null");
		} else {
			PackageManager manager=activity.getPackageManager();  
			PackageInfo info;
			try {
				String pn = activity.getPackageName();
				if(manager!=null && pn!=null){
					 info = manager.getPackageInfo(pn, 0);  
					 if(info!=null){
						 retValue = info.versionName;
						 // Logs the version name before the empty check, so a missing name is
						 // logged as null.
						 RenRenGamesKitLogUtils.i("versionname:"+retValue);
					 }
				}		
			} catch (PackageManager.NameNotFoundException e) {
				RenRenGamesKitLogUtils.e(e);
			}
		}
		if(retValue == null || retValue.length() <= 0){
			retValue = "null";
		}
		return retValue;
	}
	
	public static String getGameID(Activity activity){
		String retValue = null;
		if(activity == null){
			Log.i("anesdk.renren.gameskit.sdk.debug", "getGameID activity is null");
		} else {
			PackageManager manager=activity.getPackageManager();  
			ApplicationInfo info;
			try {
				String pn = activity.getPackageName();
				if(manager!=null && pn!=null){
					// GET_META_DATA is needed for info.metaData to be filled in; without it the
					// bundle is null.
					info = manager.getApplicationInfo(pn, PackageManager.GET_META_DATA); 
					if(info!=null){
						Bundle bundle = info.metaData;
						if(bundle!=null) {
							String _gameid = bundle.getString("renrengameskit_gameid");
							if(_gameid != null && _gameid.length() > 0 ){
								// Bundle.getString gives null for meta-data stored as a number, so
								// the prefix keeps the value a string. "gameid_" is seven
								// characters, so "gameid_1234" yields "1234". A value without the
								// prefix, or made of the prefix alone, yields "null".
								if(_gameid.startsWith("gameid_")){
									retValue = _gameid.substring(7);
								}
							}	
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {	
				RenRenGamesKitLogUtils.e(e);
			}
		}
		if(retValue == null || retValue.length() <= 0){
			retValue = "null";
		}
		return retValue;
	}
	
	public static String getDomain(Activity activity) {
		String retValue = null;
		if(activity == null) {
			Log.i("anesdk.renren.gameskit.sdk.debug", "getDomain activity is null");
		}else{	
			PackageManager manager=activity.getPackageManager();  
			ApplicationInfo info;
			try {
				String pn = activity.getPackageName();
				if(manager!=null && pn!=null){
					info = manager.getApplicationInfo(pn, PackageManager.GET_META_DATA); 
					if(info!=null){
						Bundle bundle = info.metaData;
						if(bundle!=null) {
							String _domain = bundle.getString("renrengameskit_domain");
							if(_domain != null && _domain.length() > 0){
								// Same scheme as the game id: "domain_" is seven characters long
								// and is cut off, and a value without the prefix gives "null".
								if(_domain.startsWith("domain_")){
									retValue = _domain.substring(7);
								}
							}
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {	
				RenRenGamesKitLogUtils.e(e);
			}
		}
		if(retValue == null || retValue.length() <= 0){
			retValue = "null";
		}
		return retValue;
	}
	
	public static String getF(Activity activity){
		String retValue = null;
		if(activity == null) {
			Log.i("anesdk.renren.gameskit.sdk.debug", "getF activity is null");
		}else{
			PackageManager manager=activity.getPackageManager();  
			ApplicationInfo info;
			try {
				String pn = activity.getPackageName();
				if(manager!=null && pn!=null){
					info = manager.getApplicationInfo(pn, PackageManager.GET_META_DATA); 
					if(info!=null){
						Bundle bundle = info.metaData;
						if(bundle!=null) {
							String _fvalue = bundle.getString("renrengameskit_f");
							if(_fvalue != null && _fvalue.length() > 0 ){
								// The prefix "f_" is two characters, so "f_abc" yields "abc".
								if(_fvalue.startsWith("f_")){
									retValue = _fvalue.substring(2);
								}
							}
						}
					}
				}	
			} catch (PackageManager.NameNotFoundException e) {	
				RenRenGamesKitLogUtils.e(e);
			}
		}
		if(retValue == null || retValue.length() <= 0){
			retValue = "null";
		}
		return retValue;	
	}
}
