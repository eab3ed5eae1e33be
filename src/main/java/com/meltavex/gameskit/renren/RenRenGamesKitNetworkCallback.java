package com.meltavex.gameskit.renren;

/**
 * 汇报请求结束后的回调
 */
public interface RenRenGamesKitNetworkCallback {

	void onSuccess(RenRenGamesKitHttpRequestItem request);

	/**
	 * The item carries the request's type and URL, so a failed report can be told apart.
	 */
	void onFailure(RenRenGamesKitHttpRequestItem request);

	/** false 时不再发送请求，也不再回调 */
	boolean isValid();
}
