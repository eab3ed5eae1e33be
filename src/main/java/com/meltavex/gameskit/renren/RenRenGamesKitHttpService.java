/*
 * Sends launch, login and end-of-session reports as query-string URLs and keeps a backlog of
 * earlier unsent ones. One shared instance, built from an Activity context, fills a static
 * RenRenGamesKitReportParam with app and device fields. Each report call appends the connection
 * type and session times to that param string and hands the URL to RenRenGamesKitHttpRequest, with
 * this object as the callback. Each URL is added to the file holder before it is sent and is
 * deleted from there only in onSuccess, so URLs that fail stay behind and sendFailedRequests later
 * reads them back. Completion callbacks remove the URL from the in-flight list, forward the result
 * to an optional outer callback and send the next queued item, so the backlog drains one request
 * per completion.
 */
package com.meltavex.gameskit.renren;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class RenRenGamesKitHttpService implements
        RenRenGamesKitNetworkCallback {
    /**
     * Session clock values in whole seconds since the epoch: launchtime marks the first activate
     * report, starttime the latest one, and startcount how many activate reports have run;
     * reportActivateEvent or reportLoginEvent sets them.
     */
    private long launchtime = 0;
    private int startcount = 0;
    private long starttime;
    /**
     * Running total of onlinetime across every end report, sent with each one, so it grows for the
     * life of this instance.
     */
    private long activetime;

    /**
     * Set by the first reportActivateEvent; until then onAppEnterForeground ignores foreground and
     * background changes.
     */
    private boolean hasReportRun = false;
    /**
     * Passed to getReportURL as the boolean _devMode > 0; _hasReadDevMode makes the manifest
     * meta-data be read at most once.
     */
    private int _devMode = 1;
    private boolean _hasReadDevMode = false;

    private RenRenGamesKitNetworkCallback theCallback;
    private RenRenGamesKitHttpRequest theRequest;
    /**
     * URLs sent and not yet answered; sendRequest and sendFailedRequestItem both skip a URL that
     * is already in this list.
     */
    private ArrayList<String> theCurrentRequests;
    /**
     * In-memory queue of URLs read from the file holder, consumed one at a time from the front by
     * sendFailedRequestItem.
     */
    private ArrayList<String> theFailedCached;

    private static RenRenGamesKitFileHolder fileHolder;
    private static RenRenGamesKitHttpService sharedService;
    private static Context theContext;
    private static RenRenGamesKitReportParam theReportItem;

    /**
     * Creates the service on the first call and returns the same object afterwards; each call also
     * passes ctx to initWithContext. The constructor and initWithContext cast the context to
     * Activity, so a non-Activity context throws ClassCastException.
     */
    public static synchronized RenRenGamesKitHttpService getSharedInstance(Context ctx) {
        if (sharedService == null) {
            sharedService = new RenRenGamesKitHttpService(ctx);
        }
        RenRenGamesKitLogUtils.i("");
        RenRenGamesKitHttpService.initWithContext(ctx);

        return sharedService;
    }

    /**
     * Runs its body only when no static context is stored yet and ctx is non-null; because the
     * constructor stores ctx first, a call right after construction skips it. Unlike the
     * constructor, it refreshes only the IDs and device identifiers, not app type, device type,
     * root state or SDK version.
     */
    private static void initWithContext(Context ctx) {
        if (theContext == null && ctx != null) {
            theContext = ctx;
            RenRenGamesKitLogUtils.checkShowLog(theContext);
            RenRenGamesKitLogUtils.i("");
            sharedService.getDevelopMode((Activity) theContext);
            theReportItem.setAppId(RenRenGamesKitUtil
                    .getAppID((Activity) theContext));
            theReportItem.setGameId(RenRenGamesKitUtil
                    .getGameID((Activity) theContext));
            theReportItem.setfValue(RenRenGamesKitUtil
                    .getF((Activity) theContext));
            theReportItem.setDomain(RenRenGamesKitUtil
                    .getDomain((Activity) theContext));
            theReportItem.setVersionId(RenRenGamesKitUtil
                    .getAppVersion((Activity) theContext));
            theReportItem.setUuid1(RenRenGamesKitUtil
                    .getUUID((Activity) theContext));
            theReportItem.setUuid2(RenRenGamesKitUtil
                    .getUUID2((Activity) theContext));
            theReportItem.setImei(RenRenGamesKitUtil
                    .getIMEI((Activity) theContext));
            theReportItem.setMac(RenRenGamesKitUtil
                    .getMac((Activity) theContext));
            if (fileHolder == null) {
                fileHolder = RenRenGamesKitFileHolder
                        .getSharedInstance(theContext);
            }
        }
    }

    /**
     * Reads the dev-mode meta-data, then builds the single static report param from app and device
     * data. Platform, user and role start as the literal text "null" until a login report or a
     * setter replaces them. The request sender, the in-flight list, the failed queue and the file
     * holder are all created here, and every report method uses them.
     */
    private RenRenGamesKitHttpService(Context ctx) {
        theContext = ctx;
        RenRenGamesKitLogUtils.checkShowLog(theContext);
        getDevelopMode((Activity) theContext);
        RenRenGamesKitHttpService.theReportItem = new RenRenGamesKitReportParam();
        theReportItem.setAppId(RenRenGamesKitUtil
                .getAppID((Activity) theContext));
        theReportItem.setGameId(RenRenGamesKitUtil
                .getGameID((Activity) theContext));
        theReportItem.setfValue(RenRenGamesKitUtil
                .getF((Activity) theContext));
        theReportItem.setDomain(RenRenGamesKitUtil
                .getDomain((Activity) theContext));
        theReportItem.setVersionId(RenRenGamesKitUtil
                .getAppVersion((Activity) theContext));
        theReportItem.setPlatformId("null");
        theReportItem.setUserId("null");
        theReportItem.setRoleId("null");
        theReportItem.setAppType(RenRenGamesKitUtil.getAppType());
        theReportItem.setUuid1(RenRenGamesKitUtil.getUUID((Activity) theContext));
        theReportItem.setUuid2(RenRenGamesKitUtil.getUUID2((Activity) theContext));
        theReportItem.setImei(RenRenGamesKitUtil.getIMEI((Activity) theContext));
        theReportItem.setMac(RenRenGamesKitUtil.getMac((Activity) theContext));
        theReportItem.setDeviceType(RenRenGamesKitUtil.getDeviceType());
        theReportItem.setDetailDeviceType(RenRenGamesKitUtil
                .getDetailDeviceType());
        theReportItem.setJailBroken(RenRenGamesKitUtil.isJailBroken());
        theReportItem.setSdkVer(RenRenGamesKitUtil.getSDKVersion());
        this.theRequest = new RenRenGamesKitHttpRequest(theContext);
        this.theCurrentRequests = new ArrayList<String>();
        this.theFailedCached = new ArrayList<String>();
        fileHolder = RenRenGamesKitFileHolder.getSharedInstance(theContext);
    }

    public void setNetworkCallback(RenRenGamesKitNetworkCallback callback) {
        theCallback = callback;
    }

    /**
     * A null argument keeps the earlier value, so onAppEnterForeground can pass all nulls to
     * repeat a launch report with the stored IDs.
     */
    public void reportActivateEvent(String gameid, String fvalue,
                                    String domain, String appid, String versionid) {
        RenRenGamesKitLogUtils.i("");
        hasReportRun = true;
        if (gameid != null) {
            theReportItem.setGameId(gameid);
        }
        if (fvalue != null) {
            theReportItem.setfValue(fvalue);
        }
        if (domain != null) {
            theReportItem.setDomain(domain);
        }
        if (appid != null) {
            theReportItem.setAppId(appid);
        }
        if (versionid != null) {
            theReportItem.setVersionId(versionid);
        }
        // On the first launch, launchtime and starttime are set to the same second and startcount
        // to 1; each later call moves only starttime and adds one, so after three calls startcount
        // is 3 and launchtime still holds the first value.
        if (startcount <= 0) {
            launchtime = new Date().getTime() / 1000;
            starttime = launchtime;
            startcount = 1;
        } else {
            starttime = new Date().getTime() / 1000;
            startcount++;
        }
        // The stored backlog is loaded and its first item sent before the launch report is built.
        this.sendFailedRequests();
        this.sendRequest(RenRenGamesKitHttpRequest.RENRENGAMESKIT_LAUNCH_REPORT);
    }

    public void reportLoginEvent(String userid, String roleid, String gameid,
                                 String platformid) {
        RenRenGamesKitLogUtils.i("");
        // Both user and role IDs are required; if either is null, nothing is changed or sent and
        // only a warning is logged.
        if (userid == null || roleid == null) {
            Log.w("anesdk.renren.gameskit.sdk.debug", "登陆汇报参数错误");
        } else {
            theReportItem.setUserId(userid);
            theReportItem.setRoleId(roleid);
            if (gameid != null) {
                theReportItem.setGameId(gameid);
            }
            if (platformid != null) {
                theReportItem.setPlatformId(platformid);
            }
            // A login before any launch report starts the session clock itself, but unlike
            // reportActivateEvent it never increments startcount.
            if (startcount <= 0) {
                launchtime = new Date().getTime() / 1000;
                starttime = launchtime;
                startcount = 1;
            }
            this.sendRequest(RenRenGamesKitHttpRequest.RENRENGAMESKIT_LOGIN_REPORT);
        }
    }

    private void reportDeactivateEvent() {
        RenRenGamesKitLogUtils.i("");
        this.sendRequest(RenRenGamesKitHttpRequest.RENRENGAMESKIT_END_REPORT);
    }

    /**
     * isEnter true repeats the launch report and false sends the end report; both are skipped
     * until reportActivateEvent has run once.
     */
    public void onAppEnterForeground(boolean isEnter) {
        if (hasReportRun) {
            if (isEnter) {
                reportActivateEvent(null, null, null, null, null);
            } else {
                reportDeactivateEvent();
            }
        }
    }

    private void sendRequest(int type) {
        RenRenGamesKitLogUtils.i("");
        // A null URL from getReportURL means nothing is built or sent for this type.
        String requestUrl = RenRenGamesKitHttpRequest.getReportURL(type,_devMode > 0);
        if (requestUrl != null) {
            String paramsUrlString = "connecttype="
                    + RenRenGamesKitUtil.getConnectInfo((Activity) theContext);
            paramsUrlString += "&starttime=" + starttime + "&launchtime="
                    + launchtime;
            paramsUrlString += "&" + theReportItem.getReportUrlString();
            // deactivate report carries the session timing
            if (type == RenRenGamesKitHttpRequest.RENRENGAMESKIT_END_REPORT) {
                long endtime = new Date().getTime() / 1000;
                // Example: starttime 1000 and endtime 1300 give onlinetime 300; after an earlier
                // session of 200, activetime becomes 500.
                long onlinetime = endtime - starttime;
                activetime += onlinetime;
                paramsUrlString += "&endtime=" + endtime + "&onlinetime="
                        + onlinetime + "&startcount=" + startcount
                        + "&activetime=" + activetime;
            }

            String fianlUrlString = requestUrl + "?" + paramsUrlString;
            // An identical URL is dropped while one is in flight; since the times are in seconds,
            // two equal reports in the same second collapse into one.
            if (!theCurrentRequests.contains(fianlUrlString)) {
                /// 待发送缓存
                if (fileHolder != null) {
                    // The URL is recorded in the file holder before sending; a failure there is
                    // only logged, and the request still goes out.
                    try {
                        fileHolder
                                .addRequestItem(fianlUrlString);
                    } catch (Exception e) {
                        RenRenGamesKitLogUtils.e(e);
                    }
                }
                // Added before sending so the completion callback can remove it by the same URL
                // string.
                theCurrentRequests.add(fianlUrlString);
                RenRenGamesKitHttpRequestItem requestItem = new RenRenGamesKitHttpRequestItem(
                        type, fianlUrlString);
                theRequest.sendRequest(requestItem, this);
            }
        }
    }

    /**
     * Loads the file holder backlog only when the in-memory queue is empty, so a backlog that is
     * already draining is not loaded twice, then starts it with one item; each later completion
     * sends the next.
     */
    private void sendFailedRequests() {
        if (theFailedCached.size() <= 0 && fileHolder != null) {
            try {
                ArrayList<String> requests = fileHolder
                        .getCachedRequests();
                if (theFailedCached.size() <= 0 && requests != null
                        && requests.size() > 0) {
                    RenRenGamesKitLogUtils.i("cached requests:" + requests);
                    theFailedCached.addAll(requests);
                    this.sendFailedRequestItem();
                }
            } catch (Exception e) {
                RenRenGamesKitLogUtils.e(e);
            }
        }
    }

    /**
     * Pops the front URL. An item already in flight is dropped from the queue without being sent,
     * and a URL that fails checkValidWithUrl is deleted from the file holder instead of being
     * sent. Called from sendFailedRequests and from both completion callbacks.
     */
    private synchronized void sendFailedRequestItem() {
        if (theFailedCached.size() > 0) {
            String item = theFailedCached.get(0);
            theFailedCached.remove(0);
            if (!theCurrentRequests.contains(item)) {
                if (RenRenGamesKitHttpRequest.checkValidWithUrl(item)) {
                    theCurrentRequests.add(item);
                    // Backlog items are sent with type 0, because the stored URL does not keep its
                    // original report type.
                    RenRenGamesKitHttpRequestItem requestItem = new RenRenGamesKitHttpRequestItem(
                            0,
                            item);
                    theRequest.sendRequest(requestItem, this);
                } else {
                    /// delete item
                    if (fileHolder != null) {
                        try {
                            fileHolder.deleteRequestItem(item);
                        } catch (Exception e) {
                            RenRenGamesKitLogUtils.e(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the URL from the in-flight list and from the file holder so it is not resent,
     * notifies the outer callback only if its isValid() is true, then sends the next backlog item.
     */
    @Override
    public void onSuccess(RenRenGamesKitHttpRequestItem request) {
        RenRenGamesKitLogUtils.i("");
        theCurrentRequests.remove(request.getTheURL());
        if (fileHolder != null) {
            try {
                fileHolder
                        .deleteRequestItem(request.getTheURL());
            } catch (Exception e) {
                RenRenGamesKitLogUtils.e(e);
            }
        }
        if (theCallback != null && theCallback.isValid()) {
            theCallback.onSuccess(request);
        }
        this.sendFailedRequestItem();
    }

    @Override
    public void onFailure(RenRenGamesKitHttpRequestItem request) {
        RenRenGamesKitLogUtils.i("");
        theCurrentRequests.remove(request.getTheURL());
        if (theCallback != null && theCallback.isValid()) {
            theCallback.onFailure(request);
        }
        this.sendFailedRequestItem();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public void setGameID(String gameid) {
        RenRenGamesKitLogUtils.i(gameid);
        theReportItem.setGameId(gameid);
    }

    public void setDomain(String domain) {
        RenRenGamesKitLogUtils.i(domain);
        theReportItem.setDomain(domain);
    }

    public void setF(String fValue) {
        RenRenGamesKitLogUtils.i(fValue);
        theReportItem.setfValue(fValue);
    }

    public void setAppID(String appid) {
        RenRenGamesKitLogUtils.i(appid);
        theReportItem.setAppId(appid);
    }

    public void setVersionID(String versionid) {
        RenRenGamesKitLogUtils.i(versionid);
        theReportItem.setVersionId(versionid);
    }

    public void setUserID(String userid) {
        RenRenGamesKitLogUtils.i(userid);
        theReportItem.setUserId(userid);
    }

    public void setRoleID(String roleid) {
        RenRenGamesKitLogUtils.i(roleid);
        theReportItem.setRoleId(roleid);
    }

    public void setPlatformID(String platformid) {
        RenRenGamesKitLogUtils.i(platformid);
        theReportItem.setPlatformId(platformid);
    }

    /**
     * Any positive mode becomes 1, and zero or negative becomes 0; the next sendRequest uses the
     * new value.
     */
    public void setDevelopMode(int mode) {
        RenRenGamesKitLogUtils.i("");
        if (mode > 0) {
            _devMode = 1;
        } else {
            _devMode = 0;
        }
    }

    /**
     * Reads the renrengameskit_devmode application meta-data once and keeps the result in
     * _devMode; later calls return that value. With a null activity it returns the current value
     * without marking the read done, so a later call can still read the meta-data.
     */
    public int getDevelopMode(Activity activity) {
        RenRenGamesKitLogUtils.i("");
        if (!_hasReadDevMode) {
            if (activity == null) {
                Log.w("anesdk.renren.gameskit.sdk.debug",
                        "getDevelopMode activity is null");
                return _devMode;
            }
            PackageManager manager = activity.getPackageManager();

            try {
                String pn = activity.getPackageName();
                if (manager != null && pn != null) {
                    ApplicationInfo info = manager.getApplicationInfo(
                            pn, PackageManager.GET_META_DATA);

                    if (info != null) {
                        Bundle bundle = info.metaData;
                        if (bundle != null) {
                            // meta-data value is "devmode_1" or "devmode_0"
                            String devmodeValue = bundle
                                    .getString("renrengameskit_devmode");
                            // Only a 9-character value starting with "devmode_" passes, which
                            // leaves exactly one character after the prefix: "devmode_1" sets 1,
                            // "devmode_0" sets 0, and any other value, such as "devmode_2", or a
                            // missing key keeps the current mode.
                            if (devmodeValue != null && devmodeValue.length() == 9
                                    && devmodeValue.startsWith("devmode_")) {
                                String retValue = devmodeValue.substring(8);
                                if (retValue.equals("1")) {
                                    RenRenGamesKitLogUtils.i("publish mode");
                                    _devMode = 1;
                                } else if (retValue.equals("0")) {
                                    _devMode = 0;
                                    RenRenGamesKitLogUtils.i("develop mode");
                                }

                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                RenRenGamesKitLogUtils.e(e);
            }
            // Marked read even when the package lookup threw, so a failed lookup is not retried.
            _hasReadDevMode = true;
        }

        return _devMode;
    }



}
