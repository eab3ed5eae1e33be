/*
 * Sends report GET requests on a small background thread pool and delivers each outcome to a
 * callback through a Handler. Static helpers build a report URL from a type (1 launch, 2 login, 3
 * end) plus a real-or-test flag, and check that a URL starts with one of the two bases.
 * sendRequest holds the callback only weakly and skips the request if the callback is gone or
 * invalid. Otherwise it fetches the item's URL, stores the body or error on the item, and posts
 * onSuccess or onFailure.
 */
package com.meltavex.gameskit.renren;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RenRenGamesKitHttpRequest {

	private static final String RENRENGAMESKIT_REPORT_DOMAIN_URL = "http://report.example/";
	private static final String RENRENGAMESKIT_REPORT_DOMAIN_URL_TEST = "http://report-test.example/ane/log/";
	
	/**
	 * Indexed by report type minus one, so the type constants below must stay aligned with this
	 * order.
	 */
	public static String[] renrengameskit_http_requests = { "run_ane.html", "login_ane.html", "end_ane.html" };
	
	public static final int RENRENGAMESKIT_LAUNCH_REPORT = 1;
	public static final int RENRENGAMESKIT_LOGIN_REPORT = 2;
	public static final int RENRENGAMESKIT_END_REPORT = 3;
	
	/***************************************************************************************
	 *  方法名称：getReportURL
	 *  说    明：得到一些汇报的URL
	 ***************************************************************************************/	
	public static String getReportURL(int type, boolean isRealEnv){
		// Type 2 with isRealEnv true gives the real base plus "login_ane.html". Type 0, or any
		// value past the array length, gives null.
		if(type > 0 && type <= renrengameskit_http_requests.length) {
			return (isRealEnv ? RENRENGAMESKIT_REPORT_DOMAIN_URL : RENRENGAMESKIT_REPORT_DOMAIN_URL_TEST) + renrengameskit_http_requests[type-1];
		}
		return null;
	}
	
	/***************************************************************************************
	 *  方法名称：checkValidWithUrl
	 *  说    明：根据url检测请求是否合法
	 ***************************************************************************************/	
	public static boolean checkValidWithUrl(String url){
		// Null and empty URLs are rejected before the prefix test.
		if(url == null || url.length() <= 0) {
			return false;
		}
		if(url.startsWith(RENRENGAMESKIT_REPORT_DOMAIN_URL) || 
		   url.startsWith(RENRENGAMESKIT_REPORT_DOMAIN_URL_TEST)) {
			return true;
		}
		return false;
	}

	
	private final Handler uiHandler;
	
	/**
	 * Holds at most three waiting tasks.
	 */
	private final BlockingQueue<Runnable> sPoolRequestQueue = new LinkedBlockingQueue<Runnable>(3);
	private final ThreadFactory sRequestThreadFactory = new ThreadFactory() {
		private final AtomicInteger mRequestCount = new AtomicInteger(1);
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "RenRenGamesKit Request Async #" + mRequestCount.getAndIncrement());
			// The counter wraps back to 1 once it reaches 10000, so thread names repeat over long
			// runs.
			if (mRequestCount.get() >= 10000) mRequestCount.set(1);
			thread.setDaemon(false);
			return thread;
		}
	};
	/**
	 * Two core threads and up to three in total; extra threads idle out after 5 seconds. When
	 * three threads are busy and three tasks wait, DiscardOldestPolicy drops the oldest waiting
	 * request, and its callback never fires.
	 */
	private final ExecutorService requestExecutor = new ThreadPoolExecutor(2, 3, 5, TimeUnit.SECONDS, sPoolRequestQueue, sRequestThreadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());

	/***************************************************************************************
	 *  构造函数
	 *  说    明：回调投递到context的主线程，无context时使用当前线程
	 ***************************************************************************************/	
	public RenRenGamesKitHttpRequest(Context context) {
		if(context != null) {
			// Callbacks run on the main looper of the given context.
			uiHandler = new Handler(context.getMainLooper());
		}else {
			// The no-argument Handler binds to the calling thread's Looper, so without a context
			// the constructor must run on a thread that has one.
			uiHandler = new Handler();
		}
	}

	/***************************************************************************************
	 *  方法名称：checkCallbackState
	 *  说    明：检查Callback的状态
	 ***************************************************************************************/
	private boolean checkCallbackState(WeakReference<RenRenGamesKitNetworkCallback> cb) {
		// Returns true when the request should be skipped, meaning the callback was collected or
		// reports itself invalid.
		RenRenGamesKitNetworkCallback internal = cb.get();
		return ( internal == null || !internal.isValid() );
	}

	/***************************************************************************************
	 *  方法名称：sendRequest
	 *  说    明：开始发送统计请求
	 ***************************************************************************************/
	public void sendRequest(final RenRenGamesKitHttpRequestItem requestItem, RenRenGamesKitNetworkCallback networkCb){
		final WeakReference<RenRenGamesKitNetworkCallback> cb = new WeakReference<RenRenGamesKitNetworkCallback>(networkCb);
		requestExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Checked on the worker thread before any network work starts.
				if( checkCallbackState(cb) ) return;
				try {
					String retValue = getRequestConnnection(requestItem.getTheURL(), null);
					// An empty body still counts as success; only a null result or a thrown error
					// counts as failure.
					if(retValue != null) {
						requestItem.setSuccessMsg(retValue);
						doCallback(cb, requestItem, true);
					}else {
						requestItem.setFailError(new IllegalArgumentException("汇报失败，可能是参数错误"));
						doCallback(cb, requestItem, false);
					}
				} catch (Throwable e) {
					// Any Throwable, including timeouts and error statuses that make
					// getInputStream throw, is stored on the item and reported as failure.
					requestItem.setFailError(e);
					doCallback(cb, requestItem, false);
				}
			}
		});
	}
	
	/***************************************************************************************
	 *  方法名称：doCallback
	 *  说    明：执行回调返回结果
	 ***************************************************************************************/
	private void doCallback(WeakReference<RenRenGamesKitNetworkCallback> cb,
		final RenRenGamesKitHttpRequestItem requestItem, final boolean isSuccess){
		RenRenGamesKitLogUtils.i("");
		// Rechecked because the callback may have been collected during the request. The strong
		// reference captured by the posted Runnable then keeps it alive until that Runnable runs.
		final RenRenGamesKitNetworkCallback internal = cb.get();
		if(internal == null || !internal.isValid()) {
			RenRenGamesKitLogUtils.i("弱引用释放或者Callback失效");
			return;
		}
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if(isSuccess) {
					internal.onSuccess(requestItem);
				}else {
					internal.onFailure(requestItem);
				}
			}
		});
	}
	
	/***************************************************************************************
	 *  方法名称：getRequestConnnection
	 *  说    明：执行URL请求，主要解决GET请求
	 *  注    意：建议调用要在子线程
	 ***************************************************************************************/
	private String getRequestConnnection(String httpUrl, HashMap<String, String> params) throws Throwable{
		HttpURLConnection conn = null;
		BufferedReader reader = null;
		InputStream is = null;
		StringBuilder retStr = new StringBuilder("");
		Throwable theException = null;
		try {
           URL url = new URL(httpUrl);
           conn = (HttpURLConnection) url.openConnection();
           // Connect timeout is 8 s and read timeout is 10 s.
           conn.setConnectTimeout(8000);
           conn.setReadTimeout(10000);
           conn.setRequestMethod("GET");
           conn.setUseCaches(false);
           conn.connect();
           is = conn.getInputStream();
           // Uses the platform default charset. Lines are appended with their line breaks dropped,
           // so "a\nb" becomes "ab".
           reader = new BufferedReader(new InputStreamReader(is));
           String thisLine = null;
           while ((thisLine = reader.readLine()) != null) {
        	   retStr.append(thisLine);
           }
		}catch (Exception e){
			// The error is held rather than thrown so the finally block can close the reader,
			// stream and connection first. Failures while closing are only logged.
			theException = e;
			RenRenGamesKitLogUtils.e(e);
		}finally {
			try {
				if(reader != null)
					reader.close();
			} catch (IOException e) {
				RenRenGamesKitLogUtils.e(e);
			}
			
			try {
				if(is != null)
					is.close();
			} catch (IOException e) {
				RenRenGamesKitLogUtils.e(e);
			}
			
			if (conn != null) {
	           conn.disconnect();
			}
		}
		if(theException != null) {
			// Rethrown after cleanup so sendRequest reports it as a failure.
			throw theException;
		}
		return retStr.toString();
	}
	
}
