package com.meltavex.gameskit.renren;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RenRenGamesKitMD5Util {

	/** 字符串（UTF-8）的 MD5，32 位小写十六进制 */
	public static String getMD5(String value) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return Const.toHex(md.digest(value.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			RenRenGamesKitLogUtils.e(e);
			return null;
		}
	}
}
