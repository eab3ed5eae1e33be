/*
 * Wraps the app's HTTP access: GET requests whose bodies are parsed as JSON, POST uploads of raw
 * bytes, file downloads with progress callbacks, zip size probing, and network-state checks
 * through ConnectivityManager. One shared instance, made by getInstance, holds the Context used
 * for string resources and the connectivity service. The resource-ID and format-argument overloads
 * resolve a URL template with String.format and funnel into commonGetUrlRequest(String, int),
 * which checks connectivity before connecting. Its Log calls resolve to content.util.Log in the
 * same package, so they become analytics events rather than system log lines.
 */
package content.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelp {

	/**
	 * Equatorial radius in kilometres, so GetDistance returns kilometres.
	 */
	private static final double EARTH_RADIUS = 6378.137;
	private Context mContext;
	public static final String LOGTAG = "VerifyActivity";
	/**
	 * Read timeout in milliseconds (60 s), applied by the URL-based download and by the size
	 * check.
	 */
	public static final int TIME_OUT = 60000;//超时时间

	/**
	 * Inner non-static class, so creating one needs an enclosing HttpHelp instance; mState carries
	 * a code such as INTERNET_ACCESS_EXCEPTION.
	 */
	public class KukaException extends Exception{

		public static final int INTERNET_ACCESS_EXCEPTION = 1;
		public int mState;

		public KukaException(int state)
		{
			mState = state;
		}
	}

	/**
	 * 5 MiB (5 × 1024 × 1024 bytes); isDownLoadForgound compares the reported content length
	 * against it.
	 */
	public static final int MAX_BEARABLE_SIZE = 5242880;

	/**
	 * Result codes of checkNetState.
	 */
	public static final int NETWORK_UNCONNECTED = 0;

	public static final int NETWORK_3G_2G = 1;

	public static final int NETWORK_WIFI = 2;



	/*
	 * 区别数据类型，
	 * 数据库数据和网络数据解析可能不是一种方式
	 * */
	static public int TYPE_DATABASE = 1;
	static public int TYPE_NETWORK = 2;

	private static HttpHelp mHelp = null;

	private HttpHelp(Context context)
	{
		mContext = context;
	}

	/**
	 * Lazily creates the shared instance; the Context from the first call is kept, and later calls
	 * ignore their argument.
	 */
	public static HttpHelp getInstance(Context context)
	{
		if(mHelp == null)
		{
			mHelp = new HttpHelp(context);
		}
		return mHelp;
	}


	/**
	 * Reads the URL template from string resources and fills its format specifiers from args in
	 * order; e.g. a template ending in id=%s with args {"7"} requests id=7.
	 */
	public JSONObject commonGetUrlRequest(int urlID, String... args)throws KukaException, JSONException
	{
		String originUrl = mContext.getResources().getString(urlID);
		String url = String.format(originUrl, args);
		return commonGetUrlRequest(url);
	}

	public JSONObject commonGetUrlRequest(int urlID, int type, String... args)throws KukaException, JSONException
	{
		String originUrl = mContext.getResources().getString(urlID);
		String url = String.format(originUrl, args);
		return commonGetUrlRequest(url, type);
	}

	/**
	 * The single-String call below binds to the fixed-arity commonGetUrlRequest(String), not back
	 * to this varargs overload, because Java prefers non-varargs matches.
	 */
	public JSONObject commonGetUrlRequest(String originUrl, String... args)throws KukaException, JSONException
	{
		Log.d(LOGTAG, "url =" + originUrl);
		String url = String.format(originUrl, args);
		return commonGetUrlRequest(url);
	}

	public JSONObject commonGetUrlRequest(String originUrl, int type, String... args)
			throws KukaException, JSONException
	{
		Log.d(LOGTAG, "url =" + originUrl);
		String url = String.format(originUrl, args);
		return commonGetUrlRequest(url, type);
	}

	/**
	 * Unlike commonGetUrlRequest, skips the connectivity check and uses a 30 s connect timeout;
	 * I/O errors are printed and leave the body empty, and a body of at most one character or one
	 * that fails to parse yields null.
	 */
	public JSONObject commonGetUrlRequestDirect(String url)
	{
		Log.d(LOGTAG, "url ="+url);
		StringBuilder tolLine = new StringBuilder("");
		try
		{
			URL newUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)newUrl.openConnection();
			conn.setRequestProperty("content-type", "application/x-www-form-ulrencoded");
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(30000);

			// inputstream
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			String line;
			while ((line = in.readLine()) != null)
			{
				tolLine.append(line);
			}

			in.close();

			conn.disconnect();

		}catch (MalformedURLException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		Log.d(LOGTAG, "#####################" + tolLine);
		if(tolLine.length() <= 1)
		{
			return null;
		}

		JSONObject object = null;
		try
		{
			object = new JSONObject(tolLine.toString());
		} catch (JSONException e)
		{
			e.printStackTrace();
			Log.d(LOGTAG, "initial jsonobject fail");
			return object;
		}


		return object;
	}

	public JSONObject commonGetUrlRequest(String url) throws KukaException, JSONException
	{
		return commonGetUrlRequest(url, TYPE_DATABASE);
	}

	/**
	 * Returns null when neither Wi-Fi nor mobile is connected. On an I/O failure the body stays
	 * empty, parsing it throws a JSONException that is caught below, and the method returns null
	 * instead of throwing.
	 */
	public JSONObject commonGetUrlRequest(String url, int type) throws KukaException, JSONException
	{
		Log.d(LOGTAG, "url########"+url);
		Log.d(LOGTAG, "type########"+type);

		StringBuilder tolLine = new StringBuilder("");

		boolean notReturn = false;

		byte[] data = null;

		if(checkNetIsAvailable() == false)
		{

			return null;
		}
		else
		{
			try
			{
				URL newUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection)newUrl.openConnection();
				conn.setRequestProperty("content-type", "application/x-www-form-ulrencoded");
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(15000);

				// inputstream
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

				String line;
				// Lines are joined without their line breaks before parsing.
				while ((line = in.readLine()) != null)
				{
					tolLine.append(line);
				}

				in.close();

				conn.disconnect();

			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}



			Log.d(LOGTAG, "tolLine########"+tolLine);

			JSONObject object = null;
			try
			{
				object = new JSONObject(tolLine.toString());
				Log.d(LOGTAG, "object########"+object.toString());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				Log.d(LOGTAG, "initial jsonobject fail");
				notReturn = true;
			}
			if(notReturn && data != null)
			{
				object = new JSONObject(new String(data));
				Log.d(LOGTAG, "object########"+object.toString());
			}


			return object;
		}

	}

	public JSONObject uploadPostUrlRequest(int urlID, byte[] buffer, String... args) throws MalformedURLException, IOException, JSONException
	{
		String originUrl = mContext.getResources().getString(urlID);
		String url = String.format(originUrl, args);

		return uploadPostUrlRequest(url, buffer);
	}


	/**
	 * Sends buffer, which must be non-null, as the raw POST body and parses the whole reply as
	 * JSON; connect and read timeouts are 5 minutes, and I/O or parse failures propagate to the
	 * caller.
	 */
	public JSONObject uploadPostUrlRequest(String url, byte[] buffer) throws MalformedURLException, IOException, JSONException
	{
		// toPost url

		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();

		conn.setRequestProperty("Content-Type", "text/plain");	// xml的话，以"text/xml"
		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(true);

		conn.setConnectTimeout(300000);
		conn.setReadTimeout(300000);

		conn.connect();

		//输出流
		OutputStream os = conn.getOutputStream();

		//输入数据
		os.write(buffer, 0, buffer.length);
		os.flush();
		os.close();

		Log.d(LOGTAG, "##################url= " + url);
		//从服务器获得响应
		InputStream is = conn.getInputStream();

		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		String tolLine = "";
		String line;
		while ((line = in.readLine()) != null)
		{
			tolLine += line;
		}

		in.close();

		conn.disconnect();

		Log.d(LOGTAG, "@@@@@@@@@@@@@@@@@@@@@" + tolLine);
		return new JSONObject(tolLine);
	}

	private static double rad(double d)
	{
		return d * Math.PI / 180.0;
	}

	/**
	 * 在已知两点经纬度（精度单位为度）的情况下计算两地的距离（单位：km）
	 * @param lat1 第一点纬度
	 * @param lng1 第一点经度
	 * @param lat2 第二点纬度
	 * @param lng2 第二点经度
	 * @return  距离（单位km）
	 */
	public static double GetDistance(double lat1, double lng1, double lat2,
									 double lng2)
	{
		// Haversine formula on a sphere, rounded to 4 decimals: for two points one degree of
		// latitude apart on one meridian, a ≈ 0.0174533 rad and b = 0, so s = a, and 0.0174533 ×
		// 6378.137 rounds to 111.3195 km.
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		s = Math.round(s * 10000) / 10000.0;
		return s;
	}

	/*
	 * 查看网络是否可用
	 * */
	private boolean checkNetIsAvailable()
	{
		// A connected Wi-Fi network wins; otherwise the result is the mobile network's connected
		// state, or false when no mobile network is reported.
		boolean result = false;
		ConnectivityManager connectMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifi = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (wifi != null && wifi.getState().equals(NetworkInfo.State.CONNECTED))
		{
			result = true;

		} else if (mobile != null)
		{
			result = mobile.getState().equals(NetworkInfo.State.CONNECTED);
		}

		return result;
	}


	/**
	 * Same decision as checkNetIsAvailable but reports which network; Wi-Fi is tested first, so a
	 * device with both connected reports NETWORK_WIFI.
	 */
	public int checkNetState()
	{
		int result = NETWORK_UNCONNECTED;
		ConnectivityManager connectMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifi = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (wifi != null && wifi.getState().equals(NetworkInfo.State.CONNECTED))
		{
			result = NETWORK_WIFI;

		} else if (mobile != null)
		{
			result = mobile.getState().equals(NetworkInfo.State.CONNECTED) ? NETWORK_3G_2G : NETWORK_UNCONNECTED;
		}

		return result;
	}

	public static String getMIMEType(String name) {
		String end = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();

		String type = "";
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") || end.equals("xmf") || end.equals("ogg")|| end.equals("wav"))
		{
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4"))
		{
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg")|| end.equals("bmp"))
		{
			type = "image";
		} else if (end.equals("apk"))
		{
			type = "application/vnd.android.package-archive";
		}
		else
		{
			type = "*";
		}

		if (end.equals("apk"))
		{

		}
		else
		{
			type += "/*";
		}
		return type;
	}

	/**
	 * cancel(true) may interrupt the task's running thread; null and already-cancelled tasks are
	 * left alone.
	 */
	public static void cancelTask(AsyncTask task)
	{
		if(task != null && task.isCancelled() == false)
		{
			task.cancel(true);
		}
	}

	/*
	 * 下载文件到 filePath，并通过 callBack 报告进度
	 */
	public boolean downLoadFile(String update_url,String filePath, ProgressCallBack callBack) throws IOException
	{


		// Streams the URL body into filePath, overwriting any existing content, and returns true
		// after a full copy; I/O failures propagate as IOException.
		Log.d(LOGTAG, "update_url = " + update_url);
		Log.d(LOGTAG, "filePath = " + filePath);
		if(callBack != null)
			callBack.updateProgress(0);

		URL url = new URL(update_url);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.connect();
		conn.setReadTimeout(TIME_OUT);
		int length = conn.getContentLength();
		InputStream is = conn.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is);
		File file = new File(filePath);
		if(!file.exists())
		{
			file.createNewFile();
		}
		FileOutputStream fos = new FileOutputStream(file);
		BufferedOutputStream bos = new BufferedOutputStream(fos);

		byte[] buffer = new byte[1024];
		int byteReadNum = 0;
		int readCount = 0;
		int oldProgress = 0;
		int progress = 0;

		while ((byteReadNum = bis.read(buffer)) != -1) {
			bos.write(buffer, 0, byteReadNum);
			readCount += byteReadNum;
			// updateSpeed receives the cumulative byte count after every read, not a rate.
			if(callBack != null)
				callBack.updateSpeed(readCount);

			// Content-Length is -1 when unknown, so progress then stays 0; e.g. length 2048 after
			// one 1024-byte read gives 50, and updateProgress fires only when this whole-percent
			// value changes.
			progress = length > 0 ? (int)((float)readCount / length * 100) : 0;
			if(oldProgress != progress)
			{
				if(callBack != null)
					callBack.updateProgress(progress);
				oldProgress = progress;
			}
		}

		bis.close();
		bos.close();
		is.close();
		fos.close();

		return true;
	}
	/**
	 * Copies a caller-supplied stream to filePath with a 1 MiB buffer and closes that stream when
	 * done.
	 */
	public boolean downLoadFile(InputStream is,String filePath) throws IOException
	{


		Log.d(LOGTAG, "filePath = " + filePath);


		File file = new File(filePath);
		if(!file.exists())
		{
			file.createNewFile();
		}
		FileOutputStream fos = new FileOutputStream(file);

		int byteReadNum = 0;
		byte[] buffer = new byte[1024*1024];
		while ((byteReadNum = is.read(buffer)) != -1) {
			fos.write(buffer, 0, byteReadNum);
		}

		is.close();
		fos.close();

		return true;
	}
	/**
	 * Sends a POST with no body, reads the reply as a zip stream and sums each entry's
	 * uncompressed size; returns -1 on a URL or I/O failure.
	 */
	public int getRealSize(String update_url)
	{
		int size = 0;
		try
		{
			URL url = new URL(update_url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(true);
			conn.connect();
			ZipInputStream zin = new ZipInputStream(conn.getInputStream());
			ZipEntry entry;
			while((entry = zin.getNextEntry()) != null)
			{
				// closeEntry reads through the entry's data, so sizes recorded after the data are
				// filled in before getSize; an entry whose size stays unknown adds -1.
				zin.closeEntry();
				size += entry.getSize();
			}
			zin.close();
			conn.disconnect();
			return size;

		} catch (MalformedURLException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Connects only to read Content-Length: true for bodies up to 5 MiB, and also true when the
	 * length is unknown (-1).
	 */
	public boolean isDownLoadForgound(String update_url) throws IOException
	{
		URL url = new URL(update_url);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.connect();
		conn.setReadTimeout(TIME_OUT);
		int size = conn.getContentLength();
		conn.disconnect();

		return size <= MAX_BEARABLE_SIZE;
	}
}
