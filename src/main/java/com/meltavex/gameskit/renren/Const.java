package com.meltavex.gameskit.renren;

import android.app.Activity;

import content.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class Const {

	public static final String LOGTAG = "Const";
	public static final int TIME_OUT = 15000;

	/**
	 * 按顺序用各个值（URL 编码后）填入 format 中的 %s
	 */
	public static String geturl(String format, Object... args) {
		// Each value is URL-encoded on its own before formatting, so an "&" or "=" inside a value
		// cannot split the query. A null argument becomes the text "null".
		Object[] encoded = new Object[args.length];
		try {
			for (int i = 0; i < args.length; i++) {
				encoded[i] = URLEncoder.encode(String.valueOf(args[i]), "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			// The JVM must always support UTF-8, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
		return String.format(format, encoded);
	}

	/**
	 * GET 请求 url，返回响应内容，失败时返回 null
	 */
	public static String geturlinfo(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			// Lines are joined without their line breaks, so a body of several lines comes back as
			// one line.
			BufferedReader in = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				body.append(line);
			}
			in.close();
			return body.toString();
		} catch (IOException e) {
			// Any I/O failure returns null, including a timeout or an HTTP error status that makes
			// getInputStream throw.
			Log.e(LOGTAG, url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String geturlinfo(String url, Activity activity) {
		return geturlinfo(url);
	}

	public static String exceptionToString(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * 文件内容的 MD5（十六进制），文件读不了时返回 null
	 */
	public static String getMD5Hash(String filePath) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(filePath);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					md.update(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			return toHex(md.digest());
		} catch (Exception e) {
			Log.e(LOGTAG, "getMD5Hash " + filePath + " " + e);
			return null;
		}
	}

	static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Each byte becomes two lowercase hex digits, so 0x0A gives "0a" and a 16-byte MD5
			// digest gives 32 characters.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/**
	 * 比较点分版本号，如 "1.2.10" 与 "1.2.9"：v1 较新时为正，相同为 0，较旧为负
	 */
	public static int compare(String v1, String v2) {
		// split takes a regex, so the dot must be escaped.
		String[] a = v1.split("\\.");
		String[] b = v2.split("\\.");
		// The shorter version is padded with zeros, so "1.2" equals "1.2.0". Parts compare as
		// numbers, so "1.2.10" is newer than "1.2.9".
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long x = i < a.length ? parsePart(a[i]) : 0;
			long y = i < b.length ? parsePart(b[i]) : 0;
			if (x != y) {
				return x > y ? 1 : -1;
			}
		}
		return 0;
	}

	private static long parsePart(String part) {
		try {
			// A part that is not a number counts as 0, so "1.a" equals "1.0".
			return Long.parseLong(part.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
