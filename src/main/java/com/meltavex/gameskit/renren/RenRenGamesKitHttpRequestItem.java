package com.meltavex.gameskit.renren;

/**
 * 一次汇报请求：类型（1 启动，2 登录，3 结束，0 缓存重发）、URL 和结果
 */
public class RenRenGamesKitHttpRequestItem {
	private final int theType;
	private final String theURL;
	/**
	 * The result fields start as null and are the only fields that change after construction.
	 */
	private String successMsg;
	private Throwable failError;

	public RenRenGamesKitHttpRequestItem(int type, String url) {
		theType = type;
		theURL = url;
	}

	public int getTheType() {
		return theType;
	}

	public String getTheURL() {
		return theURL;
	}

	public String getSuccessMsg() {
		return successMsg;
	}

	public void setSuccessMsg(String successMsg) {
		this.successMsg = successMsg;
	}

	public Throwable getFailError() {
		return failError;
	}

	public void setFailError(Throwable failError) {
		this.failError = failError;
	}
}
