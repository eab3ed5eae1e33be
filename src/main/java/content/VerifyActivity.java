/*
 * Gates game start-up: it checks storage, network and screen size, then updates the app itself,
 * the native runtime and a game resource zip, and finally opens AppEntry. Control runs from
 * onCreate through checkScreenHandler and UpdateSelfTask to VeryfyTask, which fills the remote*
 * and air* fields from an update XML. startUpdateRuntimeHandler and UpdateRuntimeTask then fetch
 * the runtime, and fileLoadHandler chooses built-in assets, the stored zip or a DownLoadTask
 * download. Handlers move each next step and every dialog onto the main thread. The preferences
 * file "version_share" keeps the verified resource version, link and native-library state between
 * launches. Installer launches set flags that onResume uses to resume the chain.
 */
package content;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adobe.air.ApplicationFileManager;
import com.flurry.android.FlurryAgent;
import com.meltavex.gameskit.renren.Const;
import com.meltavex.gameskit.renren.RenRenGamesKitUtil;

import content.def.AppEntryConst;
import content.util.HttpHelp;
import content.util.Log;
import content.util.MultiDownLoadManager;
import content.util.ProgressCallBack;
import content.util.ResourceIdManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class VerifyActivity extends Activity {

	/**
	 * Modes for DownLoadTask: 0 streams the remote zip and re-serializes its config XML in memory,
	 * 1 saves the zip to external storage and verifies its checksum.
	 */
	final static public int DOWNLOAD_PROCESS_XML = 0;
	final static public int DOWNLOAD_ZIP_XML = 1;
	/**
	 * Values for environmentState passed to UpdateRuntimeTask: 0 fetches and extracts the native
	 * library zip, 1 fetches and installs the runtime APK.
	 */
	final static public int RUNTIME_STATE_SO = 0;
	final static public int RUNTIME_STATE_APK = 1;
	final static public int RUNTIME_STATE_SUCCESS = 2;
	/**
	 * Stored under so_version once the native libraries are extracted; UpdateRuntimeTask skips the
	 * download when it reads this value back.
	 */
	final static public int SO_SUCCESS_VERSION = 1;
	/**
	 * Delay in milliseconds passed to sendEmptyMessageDelayed for most dialog requests.
	 */
	final static public int DELAY_TIME = 500;
	/**
	 * Dialog ids sent as msg.what to dialogHandler and turned into dialogs by onCreateDialog.
	 */
	final static public int DIALOG_NET_ERROR = 1;
	final static public int DIALOG_SDCARD_ERROR = 2;
	final static public int DIALOG_3G_HINT = 3;
	final static public int DIALOG_SCREEN_MIN = 4;
	final static public int DIALOG_DOWNLOAD_ERROR = 5;
	final static public int DIALOG_RUNTIME_ERROR = 6;
	final static public int DIALOG_NOT_ENOUGH_SPACE = 7;
	final static public int DIALOG_HTC_USER_NO_LUNCH = 8;

	public static final String fvalueKey = "fvalue";
	/**
	 * Set from the task parameter in UpdateRuntimeTask.doInBackground and read again in its
	 * downFinished to pick the post-download branch; being static, it holds the mode of the most
	 * recent task.
	 */
	public static int environmentState;
	public static int CONNECT_TYPE = 0;
	/**
	 * Visibility passed to loadingLayout.setVisibility; 0 equals View.VISIBLE, and onCreate
	 * changes it to INVISIBLE for one f value.
	 */
	public static int DISPLAY_LOADING_BAR = 0;
	public static int LOADBAR_VISIBILITY = 0;
	/**
	 * NULL_ARG fills the unused slot of a [progress, speed] publishProgress pair. A progress above
	 * FULL_ARG means the download is done and extraction has started.
	 */
	public static final float NULL_ARG = -1.0F;
	public static final float FULL_ARG = 100.0F;

	public static final String LOGTAG = "VerifyActivity";

	/**
	 * SHARE_VERSION_KEY and SHARE_INNER_VERSION_KEY are both "ver", so isLoadInnerResource reads
	 * the same entry that a verified resource download writes.
	 */
	public static final String SHARE_NAME = "version_share";
	public static final String SHARE_VERSION_KEY = "ver";
	public static final String SHARE_SO_VERSION = "so_version";
	public static final String SHARE_LINK_KEY = "link";
	public static final String SHARE_INNER_VERSION_KEY = "ver";
	/**
	 * Keys of the JSON returned by the self-update request, read in UpdateSelfTask.doInBackground.
	 */
	public static final String UPDATE_KEY = "update";
	public static final String UPDATE_LINK_KEY = "url";
	public static final String UPDATE_SELF_VERSION = "version";
	public static final String UPDATE_SELF_DATA_KEY = "data";
	public static final String CHECKSUM_KEY = "checksum";

	/**
	 * Element and attribute names read from the remote update XML by parseCsjPatchXml, e.g. <link
	 * link="..." checksum="..."/> gives remoteLink and remoteCheckSum.
	 */
	public static final String AIR_SO_KEY = "airsolink";
	public static final String AIR_LINK_KEY = "airlink";
	public static final String SHARE_LINK_ELEMENT_KEY = "link";
	public static final String SHARE_VERSION_ELEMENT_KEY = "version";
	public static final String AIR_LINK_ELEMENT_KEY = "airlink";
	public static final String AIR_SO_ELEMENT_KEY = "airsolink";

	/**
	 * Filled by parseCsjPatchXml; each is "" when its element or attribute is absent from the XML.
	 */
	private String airLink;
	private String airSoLink;
	private String remoteVersion;
	private String remoteLink;
	private String remoteCheckSum;
	private String airSoCheckSum;
	/**
	 * "" means the built-in version has not been read yet, null means reading it failed, any other
	 * value is the parsed version from assets.
	 */
	private String innerResourceVersion;

	TextView loadingTextView;
	TextView speedTextView;

	SharedPreferences sharedPreferences;
	private LinearLayout loadingLayout;
	private ProgressBar loadProgressBar;
	public static Activity entryActivity;

	/**
	 * Built by processConfigXml or DownLoadTask mode 0, written to by MessageHandler, and read by
	 * ZipFileTask.
	 */
	public XmlSerializer xmlSerializer = null;
	public String configEntryName;// zip使用，初始化需要被zip的文件名
	public StringWriter xmlWriter;
	int percent = 0;
	/**
	 * Set right after the system installer is launched; onResume checks them so the chain goes on
	 * once the user comes back, then clears them so it resumes once.
	 */
	private boolean installSelfApk = false;
	private boolean installRuntimeApk = false;
	/**
	 * One download manager shared by the self, runtime and resource downloads.
	 */
	MultiDownLoadManager multiDownloadMgr;
	/**
	 * Names of non-directory entries seen in DownLoadTask mode 0; cleared at the start of each
	 * such run.
	 */
	ArrayList<String> entryNames;

	/**
	 * Dialog requests from worker threads and download callbacks come through here, so showDialog
	 * runs on the thread that created the activity.
	 */
	Handler dialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showDialog(msg.what);
			super.handleMessage(msg);
		}

	};

	/**
	 * Order matters here: FILE_PATH and ResourceIdManager must be set before setContentView and
	 * before any task, since every later resource lookup and file path depends on them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		innerResourceVersion = "";
		multiDownloadMgr = new MultiDownLoadManager();
		// Per-channel storage folder; if PROJECT_NAME were "Game" and getF returned "42", the path
		// would end in "/Game42/".
		AppEntryConst.FILE_PATH = android.os.Environment
				.getExternalStorageDirectory()
				+ "/" + AppEntryConst.PROJECT_NAME
				+ RenRenGamesKitUtil.getF(this) + "/";
		Log.d(LOGTAG, "FILE_PATH = " + AppEntryConst.FILE_PATH);
		// Ids are looked up later by "type.name" strings such as "layout.verify_activity",
		// resolved against this R class.
		ResourceIdManager.getInstance().init(
				getPackageName() + ".R");

		entryNames = new ArrayList<String>();
		setContentView(ResourceIdManager.getInstance().getId(
				"layout.verify_activity"));

		loadingTextView = (TextView) findViewById(ResourceIdManager
				.getInstance().getId("id.hint"));
		speedTextView = (TextView) findViewById(ResourceIdManager.getInstance()
				.getId("id.speed_hint"));
		loadProgressBar = (ProgressBar) findViewById(ResourceIdManager
				.getInstance().getId("id.loadProgressbar"));
		loadingLayout = (LinearLayout) findViewById(ResourceIdManager
				.getInstance().getId("id.loadinglayout"));

		sharedPreferences = getSharedPreferences(SHARE_NAME,
				Context.MODE_PRIVATE);

		entryActivity = this;

		String fValue = RenRenGamesKitUtil.getF(this);
		// For this one f value the launch intent must carry a user id; if it is missing or empty,
		// a dialog that finishes the activity is queued and every check below is skipped.
		if (fValue.equals("856003509")) {
			Log.i("loader", "获取htc相关参数");
			Intent receiveIntent = getIntent();
			HTCConst.userId = receiveIntent.getStringExtra(HTCConst.CONST_USER_ID);
			HTCConst.key = receiveIntent.getStringExtra(HTCConst.CONST_MD5_KEY);
			HTCConst.gameId = receiveIntent.getStringExtra(HTCConst.CONST_GAME_ID);
			HTCConst.pkgString = receiveIntent.getStringExtra(HTCConst.CONST_PKG_NAME);
			HTCConst.userNameString = receiveIntent.getStringExtra(HTCConst.CONST_USER_NAME);
			Log.i("loader", "获取htc相关参数" + HTCConst.userId + ":"
					+ HTCConst.gameId + ":" + HTCConst.pkgString + ":"
					+ HTCConst.userNameString);
			if (HTCConst.userId == null || HTCConst.userId.length() == 0) {
				dialogHandler.sendEmptyMessageDelayed(DIALOG_HTC_USER_NO_LUNCH,
						DELAY_TIME);
				return;
			}
		}

		// This f value hides the loading bar for all later tasks.
		if (fValue.equals("856003501")) {
			DISPLAY_LOADING_BAR = View.INVISIBLE;
		}

		// Only MEDIA_UNMOUNTED counts as missing storage; any other state goes on to the network
		// check.
		if (Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState())) {
			Log.d(LOGTAG, "此设备没有安装存储卡");
			dialogHandler.sendEmptyMessageDelayed(DIALOG_SDCARD_ERROR,
					DELAY_TIME);
		} else {
			Log.d(LOGTAG, "存储卡已安装可以正常使用");
			int state = HttpHelp.getInstance(getApplicationContext())
					.checkNetState();
			// No connection shows a dialog that finishes, mobile data asks the user whether to
			// continue, Wi-Fi goes straight to the screen check; any other state leaves the
			// activity idle.
			switch (state) {
			case HttpHelp.NETWORK_UNCONNECTED:
				Log.d(LOGTAG, "用户手机没有联网");
				dialogHandler
						.sendEmptyMessageDelayed(DIALOG_NET_ERROR, DELAY_TIME);
				break;
			case HttpHelp.NETWORK_3G_2G:
				Log.d(LOGTAG, "用户使用手机流量联网");
				dialogHandler
						.sendEmptyMessageDelayed(DIALOG_3G_HINT, DELAY_TIME);
				break;
			case HttpHelp.NETWORK_WIFI:
				Log.d(LOGTAG, "用户使用WIIF联网");
				checkScreenHandler.sendEmptyMessage(0);
				break;
			}
		}

	}

	/**
	 * Picks the chain up after an installer returns: a self update goes on to the update XML, and
	 * a runtime install reruns the APK mode, which returns INSTALLED once the package is present.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (installSelfApk) {
			new VeryfyTask().execute();// 开启检查包版本更新
			installSelfApk = false;
		}
		if (installRuntimeApk) {
			new UpdateRuntimeTask()
					.execute(RUNTIME_STATE_APK);
			installRuntimeApk = false;
		}

	}

	/**
	 * Flurry sessions are keyed by the device id from getIMEI.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.setUserId(RenRenGamesKitUtil.getIMEI(this));
		FlurryAgent.onStartSession(this, AppEntryConst.APPLICATION_KEY);
	}

	// 从zip中读取配置xml并重新序列化
	public void processConfigXml() {

		// Does nothing when the zip is absent; otherwise MessageHandler writes into xmlWriter and,
		// at the end of the document, queues a zip-mode download. Errors are only printed.
		try {
			File zipFile = new File(AppEntryConst.FILE_PATH + AppEntryConst.RESOURCE_NAME);
			if (zipFile.exists()) {
				xmlWriter = new StringWriter();
				// 序列化
				XmlSerializer serializer = XmlPullParserFactory.newInstance()
						.newSerializer();
				serializer.setOutput(xmlWriter);
				this.xmlSerializer = serializer;
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				xmlReader.setContentHandler(new MessageHandler());
				ZipInputStream zin = new ZipInputStream(new FileInputStream(
						zipFile));
				ZipEntry entry;
				String name;

				while ((entry = zin.getNextEntry()) != null) {
					Log.d(LOGTAG, entry.toString());
					name = entry.getName();
					// Matched by suffix, so the config may sit in any folder of the zip; only the
					// first match is parsed.
					if (name.endsWith(AppEntryConst.CONFIG_FILE_NAME)) {
						this.configEntryName = name;
						// The ZipInputStream is positioned at this entry, so the parser reads only
						// that entry's bytes.
						InputSource inputSource = new InputSource(zin);
						xmlReader.parse(inputSource);
						break;
					}
				}
				zin.close();

			}

		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Activity calls this once per id and caches the result, so a second showDialog of the same id
	 * reuses the dialog built here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		String noSdCardHint = getString(ResourceIdManager.getInstance().getId(
				"string.no_sdcard_hint"));
		String confirmMsg = getString(ResourceIdManager.getInstance().getId(
				"string.confirm_msg"));
		String network_error_hint = getString(ResourceIdManager.getInstance()
				.getId("string.network_error_hint"));
		String network_3g_hint = getString(ResourceIdManager.getInstance()
				.getId("string.network_3g_hint"));
		String continue_download = getString(ResourceIdManager.getInstance()
				.getId("string.continue_download"));
		String change_network = getString(ResourceIdManager.getInstance()
				.getId("string.change_network"));
		String screenHint = getString(ResourceIdManager.getInstance().getId(
				"string.screen_hint"));
		String continueBtn = getString(ResourceIdManager.getInstance().getId(
				"string.continue_btn"));
		String downloadError = getString(ResourceIdManager.getInstance().getId(
				"string.down_load_error"));
		String exitBtnMsg = getString(ResourceIdManager.getInstance().getId(
				"string.exit_btn_msg"));
		String continueBtnMsg = getString(ResourceIdManager.getInstance()
				.getId("string.continue_btn"));
		String runtimeHint = getString(ResourceIdManager.getInstance().getId(
				"string.runtime_error_hint"));
		String spaceNotEnough = getString(ResourceIdManager.getInstance()
				.getId("string.sdcard_not_enough_space"));
		String htcusernolunch = getString(ResourceIdManager.getInstance()
				.getId("string.htc_user_no_lunch"));

		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		// Both error dialogs cannot be dismissed and close the activity, ending the start-up
		// chain.
		case DIALOG_NET_ERROR:

			builder.setMessage(network_error_hint)
					.setCancelable(false)
					.setPositiveButton(confirmMsg,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									VerifyActivity.this.finish();
								}
							});
			dialog = builder.create();
			break;
		case DIALOG_SDCARD_ERROR:
			builder.setMessage(noSdCardHint)
					.setCancelable(false)
					.setPositiveButton(confirmMsg,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									VerifyActivity.this.finish();
								}
							});
			dialog = builder.create();
			break;
		// Continue resumes the screen check; the other button skips every update and opens
		// AppEntry, first choosing built-in or downloaded resources.
		case DIALOG_3G_HINT:
			builder.setMessage(network_3g_hint)
					.setCancelable(false)
					.setPositiveButton(continue_download,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									checkScreenHandler.sendEmptyMessage(0);
								}
							})
					.setNegativeButton(change_network,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									ApplicationFileManager.sIsLoadInnerSource = isLoadInnerResource();
									// 跳入下一个游戏入口界面
									Intent intent = new Intent();
									intent.setClass(VerifyActivity.this,
											AppEntry.class);
									startActivity(intent);
									VerifyActivity.this.finish();
								}
							});
			dialog = builder.create();
			break;
		// Shown for screens below the minimum size; continuing still runs the self update and
		// skips only the orientation step.
		case DIALOG_SCREEN_MIN:
			builder.setMessage(screenHint).setCancelable(false)
					.setPositiveButton(continueBtn, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							new UpdateSelfTask().execute();
						}
					});
			dialog = builder.create();
			break;
		// Retry restarts the resource download in zip mode, which reuses the remote fields already
		// parsed.
		case DIALOG_DOWNLOAD_ERROR:
			builder.setMessage(downloadError)
					.setCancelable(false)
					.setPositiveButton(continueBtnMsg,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									new DownLoadTask().execute(DOWNLOAD_ZIP_XML);
									Log.d(LOGTAG,
											"the file not exist download again");
								}
							})
					.setNegativeButton(exitBtnMsg,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									VerifyActivity.this.finish();
									Log.d(LOGTAG,
											"the file not exist finish the application");
								}
							});
			dialog = builder.create();
			break;
		// Retry restarts the runtime flow in native library mode.
		case DIALOG_RUNTIME_ERROR:
			builder.setMessage(runtimeHint)
					.setCancelable(false)
					.setPositiveButton(continueBtnMsg,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									new UpdateRuntimeTask()
											.execute(RUNTIME_STATE_SO);
								}
							})
					.setNegativeButton(exitBtnMsg,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									VerifyActivity.this.finish();
									Log.d(LOGTAG, "runtime erorr finish the app");
								}
							});
			dialog = builder.create();
			break;
		case DIALOG_NOT_ENOUGH_SPACE:
			builder.setMessage(spaceNotEnough)
					.setCancelable(false)
					.setPositiveButton(confirmMsg,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									VerifyActivity.this.finish();
									Log.d(LOGTAG,
											"DIALOG_NOT_ENOUGH_SPACE finish the app");
								}
							});
			dialog = builder.create();
			break;
		// The builder's default cancelable setting is kept here, unlike the other dialogs.
		case DIALOG_HTC_USER_NO_LUNCH:
			builder.setMessage(htcusernolunch)
					.setPositiveButton(confirmMsg,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									VerifyActivity.this.finish();
								}
							});
			dialog = builder.create();
			break;
		default:
			Log.d(LOGTAG, "super.onCreateDialog(id)=" + id);
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * 判断是否安装某个应用程序
	 * 
	 * @param packageName
	 *            程序的包名
	 * @return true 已安装 false 未安装
	 */
	public boolean isApkInstalled(String packageName) {
		// getPackageInfo throws NameNotFoundException for a package that is not installed; that
		// case is returned as false.
		boolean isInstalled = false;
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e1) {
			info = null;
			e1.printStackTrace();
		}
		if (info == null) {
			Log.d(LOGTAG, packageName + " 没有安装");
		} else {
			Log.d(LOGTAG, packageName + " 已经安装安装");
			isInstalled = true;
		}
		return isInstalled;
	}

	/**
	 * 判断指定路径的安装包是否存在并且完整可以安装
	 */
	public boolean isApkCanRun(String filePath) {
		// getPackageArchiveInfo returns null for a file it cannot parse as an APK, so a partly
		// downloaded file counts as not runnable.
		boolean canRun = false;
		File file = new File(filePath);
		if (file.exists()) {
			PackageInfo info = getPackageManager().getPackageArchiveInfo(
					filePath, PackageManager.GET_ACTIVITIES);
			if (info != null) {
				canRun = true;
			}
		}
		return canRun;
	}

	/**
	 * True when the native library already sits in the app's lib folder under /data/data;
	 * startUpdateRuntimeHandler then skips the runtime download.
	 */
	public boolean hasInnerLib() {
		boolean hasInnerLib = false;
		String libFile = "/data/data/" + getPackageName() + "/lib/"
				+ AppEntryConst.CORE_SO_NAME;
		File file = new File(libFile);
		if (file.exists()) {
			hasInnerLib = true;
			Log.d(LOGTAG, "GetNativeLibraryPath = " + libFile);
		}

		return hasInnerLib;
	}

	/**
	 * True only when assets hold the resource version file and no "ver" preference exists yet, so
	 * once a verified download stores its version this returns false. An assets listing failure
	 * also returns false.
	 */
	public boolean isLoadInnerResource() {
		boolean loadInner = false;
		boolean hasInnerResource = false;
		try {
			String files[] = getAssets().list(AppEntryConst.LOCAL_RESOURCE_VER_PATH);
			for (String fileNames : files) {
				if (fileNames.equals(AppEntryConst.LOCAL_RESOURCE_VER_NAME)) {
					hasInnerResource = true;
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(LOGTAG, "isLoadInnerResource list files ioexception");
		}
		if (hasInnerResource) {
			String version = sharedPreferences.getString(
					SHARE_INNER_VERSION_KEY, "");
			if (version.equals("")) {
				loadInner = true;
			}
		}
		return loadInner;
	}

	/**
	 * 解析assets文件夹中的自带游戏资源版本文件
	 * 
	 * @return 目前始终返回空字符串
	 */
	public String getLocalVersion() {
		final String CONFIG_NODE = "config";
		InputStream is = null;
		String version = "";

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			String filePath = AppEntryConst.LOCAL_RESOURCE_VER_PATH + "/" + AppEntryConst.LOCAL_RESOURCE_VER_NAME;
			is = getResources().getAssets().open(filePath);
			if (is != null) {
				Document doc = docBuilder.parse(is);
				is.close();
				Element docElement = doc.getDocumentElement();
				docElement.getElementsByTagName(CONFIG_NODE);
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(LOGTAG, e.toString());
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * Scans running services for UpdateService by class name; any exception is logged and counts
	 * as not running, which leads the caller to start a new download.
	 */
	private boolean isUpdateServiceRunning() {

		try {
			ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> serviceList = mActivityManager
					.getRunningServices(Integer.MAX_VALUE);

			for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
				if (UpdateService.class.getName().equals(
						serviceInfo.service.getClassName())) {
					return true;
				}
			}
		} catch (Exception e) {
			Log.d(LOGTAG, Const.exceptionToString(e));
		}
		return false;
	}

	/**
	 * Blocking network call, run from VeryfyTask's background thread. The update URL comes from a
	 * string resource, and the DOM parse fills six fields. Any failure closes what was opened and
	 * returns false; absent elements do not fail and leave fields as "".
	 */
	public boolean parseCsjPatchXml() {

		InputStream inputStream = null;
		HttpURLConnection conn = null;

		try {
			String update_url = this.getString(ResourceIdManager.getInstance()
					.getId("string.update_url"));
			URL url = new URL(update_url);
			conn = (HttpURLConnection) url.openConnection();
			conn.connect();

			inputStream = conn.getInputStream();

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			Document root = docBuilder.parse(inputStream);

			// Each value is taken from the first element with the given tag.
			remoteVersion = getXmlAttrValue(root, SHARE_VERSION_ELEMENT_KEY,
					SHARE_VERSION_KEY);
			remoteLink = getXmlAttrValue(root, SHARE_LINK_ELEMENT_KEY,
					SHARE_LINK_KEY);
			remoteCheckSum = getXmlAttrValue(root, SHARE_LINK_ELEMENT_KEY,
					CHECKSUM_KEY);
			airLink = getXmlAttrValue(root, AIR_LINK_ELEMENT_KEY,
					AIR_LINK_KEY);
			airSoLink = getXmlAttrValue(root, AIR_SO_ELEMENT_KEY, AIR_SO_KEY);
			airSoCheckSum = getXmlAttrValue(root, AIR_SO_ELEMENT_KEY,
					CHECKSUM_KEY);
			Log.d(LOGTAG, "remoteVersion=" + remoteVersion);
			Log.d(LOGTAG, "remoteLink=" + remoteLink);
			Log.d(LOGTAG, "remoteCheckSum=" + remoteCheckSum);
			Log.d(LOGTAG, "airLink=" + airLink);
			Log.d(LOGTAG, "airSoLink=" + airSoLink);
			Log.d(LOGTAG, "airSoCheckSum=" + airSoCheckSum);

			inputStream.close();
			conn.disconnect();

		} catch (Exception e) {
			e.printStackTrace();
			if (inputStream != null) {
				try {
					inputStream.close();
					conn.disconnect();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} else if (conn != null) {
				conn.disconnect();
			}
			return false;
		}

		return true;
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. With base "/data/data/p", target
	 * "/data/data/p/../q/a.so" becomes "/data/data/q/a.so" and fails; appending the separator
	 * stops "/data/data/pq" from matching prefix "/data/data/p".
	 */
	private boolean isWithinDir(String baseDir, File target) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String path = target.getCanonicalPath();
		return path.equals(base) || path.startsWith(base + File.separator);
	}

	// 获得某节点的属性值（取第一个同名节点）
	private String getXmlAttrValue(Document document, String element,
			String attr) {
		// Returns "" when the element or the attribute is missing, so callers test for "" and null
		// alike.
		NodeList list = document.getElementsByTagName(element);
		Node element0 = null;
		if (list.getLength() > 0) {
			element0 = list.item(0);
		}
		if (element0 == null) {
			return "";
		}
		NamedNodeMap nameNodeMap = element0.getAttributes();
		Node node = nameNodeMap.getNamedItem(attr);

		String value = "";
		if (node != null) {
			value = node.getNodeValue();
		}

		return value;
	}

	/**
	 * Runs parseCsjPatchXml off the main thread; success moves to the runtime check, failure shows
	 * the network error dialog, which closes the activity.
	 */
	class VeryfyTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String updateMsg = getString(ResourceIdManager.getInstance()
					.getId("string.check_zip_version"));
			loadingTextView.setText(updateMsg);
			loadingLayout.setVisibility(DISPLAY_LOADING_BAR);
			loadProgressBar.setProgress(0);

		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			return parseCsjPatchXml();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				startUpdateRuntimeHandler.sendEmptyMessage(0);
			} else {
				dialogHandler.sendEmptyMessage(DIALOG_NET_ERROR);
			}
		}

	}

	/**
	 * Posted through a Handler so the runtime step always starts on the main thread, where
	 * AsyncTask.execute must be called.
	 */
	public Handler startUpdateRuntimeHandler = new Handler() {

		public void handleMessage(Message msg) {

			if (hasInnerLib()) {// 判断本地是否有运行库，没有进行下载
				Log.d(LOGTAG, "有内置lib运行环境不进行联网获得");
				fileLoadHandler.sendEmptyMessage(0);
			} else {
				Log.d(LOGTAG, "没有内置lib运行环境进行联网获得");
				new UpdateRuntimeTask()
						.execute(RUNTIME_STATE_SO);
			}
		}
	};

	/**
	 * msg.what is the DownLoadTask mode. MessageHandler posts here because its parse may run on a
	 * worker thread, and the task has to be started from the main thread.
	 */
	public Handler downLoadResourceHandler = new Handler() {

		public void handleMessage(Message msg) {

			new DownLoadTask().execute(msg.what);

		}
	};

	/**
	 * doInBackground returns UNHANDLE once a download has been started; onPostExecute ignores that
	 * code, and downFinished decides the next step after the download ends.
	 */
	class UpdateRuntimeTask extends AsyncTask<Integer, Float, Integer>
			implements ProgressCallBack {
		public static final int UPDATE_RUNTIME_EXCEPTION = 2;
		public static final int UPDATE_RUNTIME_NO_PERMISSION = 3;
		public static final int UPDATE_RUNTIME_INSTALLED = 4;
		public static final int UPDATE_RUNTIME_INSTALL_APK = 1;
		public static final int UPDATE_RUNTIME_UNHANDLE = 5;
		String store_url;
		String checkMsg;
		String speedStr;
		String updateMsg;
		String loading_hint;
		LoadReportMgr loadReportMgr;

		/**
		 * store_url is the app's private data folder, where native libraries are extracted.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			store_url = "/data/data/" + getPackageName() + "/";
			checkMsg = getString(ResourceIdManager.getInstance().getId(
					"string.check_runtime_version"));
			updateMsg = getString(ResourceIdManager.getInstance().getId(
					"string.update_runtime_version"));
			loading_hint = getString(ResourceIdManager.getInstance().getId(
					"string.loading_resource"));
			speedStr = getString(ResourceIdManager.getInstance().getId(
					"string.loading_speed"));
			loadingTextView.setText(checkMsg);
			loadingLayout.setVisibility(DISPLAY_LOADING_BAR);
			loadProgressBar.setProgress(0);
			loadReportMgr = new LoadReportMgr(VerifyActivity.this, LoadReportMgr.LOAD_AIR_LIB);
		}

		/**
		 * Values come as [progress, speed]; NULL_ARG leaves a slot unchanged.
		 * publishProgress(101f, -1f) fills the bar, shows loading_hint and clears the speed text.
		 */
		@Override
		protected void onProgressUpdate(Float... values) {
			super.onProgressUpdate(values);
			if (values[0] != NULL_ARG) {
				if (values[0] > FULL_ARG) {
					loadProgressBar.setProgress((int) FULL_ARG);
					loadingTextView.setText(loading_hint);
					speedTextView.setText("");
				} else {
					loadingTextView.setText(String.format(updateMsg, ""
							+ values[0]));
					loadProgressBar.setProgress(values[0].intValue());
				}
			}
			if (values[1] != NULL_ARG)
				speedTextView.setText(String.format(speedStr, "" + values[1]));
		}

		/**
		 * The mode is copied into the static environmentState so downFinished, which receives no
		 * parameters, can branch on it.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {

			if (params.length < 1) {
				return UPDATE_RUNTIME_EXCEPTION;
			}
			environmentState = params[0];
			loadReportMgr.start();
			switch (environmentState) {
			case RUNTIME_STATE_SO:

				// An empty runtime link returns EXCEPTION, which shows the runtime error dialog.
				if (airSoLink == null || airSoLink.equals("")) {
					return UPDATE_RUNTIME_EXCEPTION;
				}
				String update_url = airSoLink;

				File fileDir = new File(store_url);
				if (!fileDir.exists()) {
					fileDir.mkdir();
				}

				// An empty placeholder named CORE_SO_NAME is created on first run; next time, its
				// presence plus so_version 1 means the libraries are in place. If it cannot be
				// created, NO_PERMISSION switches the task to APK mode.
				File apkFile = new File(store_url, AppEntryConst.CORE_SO_NAME);
				if (!apkFile.exists()) {
					try {
						apkFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
						return UPDATE_RUNTIME_NO_PERMISSION;
					}
				} else {// 判断是否已经下载了运行环境文件
					int version = sharedPreferences.getInt(SHARE_SO_VERSION, 0);
					if (version == SO_SUCCESS_VERSION) {
						return UPDATE_RUNTIME_INSTALLED;
					}
				}
				// Saved under a temporary suffix on external storage; only the no-space result is
				// checked here, while completion is handled in downFinished.
				int res = multiDownloadMgr.downFile(update_url,
						AppEntryConst.FILE_PATH + AppEntryConst.SO_ZIP_NAME + AppEntryConst.TEMP_FILE_SUFIX,
						this);
				if (res == MultiDownLoadManager.ERROR_SDCARD_NO_SPACE) {
					dialogHandler.sendEmptyMessage(DIALOG_NOT_ENOUGH_SPACE);
				}
				return UPDATE_RUNTIME_UNHANDLE;
			// An installed runtime package ends the step; a runnable APK already on storage is
			// installed without download, and an unparsable one is deleted before downloading
			// again.
			case RUNTIME_STATE_APK:
				if (airLink == null || airLink.equals("")) {
					return UPDATE_RUNTIME_EXCEPTION;
				}
				if (isApkInstalled(AppEntryConst.RUNTIME_APK_PACKAGENAME)) {
					return UPDATE_RUNTIME_INSTALLED;
				}

				File file = new File(AppEntryConst.FILE_PATH);
				Log.d(LOGTAG, "SAVE_PATH = " + AppEntryConst.FILE_PATH);
				if (!file.exists()) {
					boolean status = file.mkdir();
					Log.d(LOGTAG, "mkdir  " + status);
				}

				String fileName = AppEntryConst.RUNTIME_ZIP_NAME;
				File runtimeApk = new File(AppEntryConst.FILE_PATH, fileName);

				if (runtimeApk.exists()) {
					if (isApkCanRun(runtimeApk.getAbsolutePath())) {
						return UPDATE_RUNTIME_INSTALL_APK;
					} else {
						runtimeApk.delete();
					}
				}
				int result = multiDownloadMgr.downFile(airLink,
						runtimeApk.getAbsolutePath(), this);
				if (result == MultiDownLoadManager.ERROR_SDCARD_NO_SPACE) {
					dialogHandler.sendEmptyMessage(DIALOG_NOT_ENOUGH_SPACE);
				}
				return UPDATE_RUNTIME_UNHANDLE;
			default:
				return UPDATE_RUNTIME_UNHANDLE;
			}
		}

		/**
		 * INSTALL_APK opens the system installer with the package-archive MIME type and sets
		 * installRuntimeApk for onResume; NO_PERMISSION retries in APK mode; INSTALLED goes on to
		 * resource loading.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case UPDATE_RUNTIME_INSTALL_APK:
				loadReportMgr.terminal();
				File apkFile = new File(AppEntryConst.FILE_PATH
						+ AppEntryConst.RUNTIME_ZIP_NAME);
				if (isApkCanRun(apkFile.getAbsolutePath())) {
					Log.d(LOGTAG, "has the runtime apk in sdcard");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apkFile),
							"application/vnd.android.package-archive");
					startActivity(intent);
					installRuntimeApk = true;
				}
				break;
			case UPDATE_RUNTIME_NO_PERMISSION:
				new UpdateRuntimeTask().execute(RUNTIME_STATE_APK);
				break;
			case UPDATE_RUNTIME_EXCEPTION:
				dialogHandler.sendEmptyMessage(DIALOG_RUNTIME_ERROR);
				break;
			case UPDATE_RUNTIME_INSTALLED:
				loadReportMgr.terminal();
				fileLoadHandler.sendEmptyMessage(0);
				break;
			}
		}

		/**
		 * Also reports the whole percent to loadReportMgr, truncating 37.8 to 37.
		 */
		@Override
		public void updateProgress(float progress) {
			publishProgress(progress, NULL_ARG);
			loadReportMgr.update((int) progress);
		}

		@Override
		public void updateSpeed(float speed) {
			publishProgress(NULL_ARG, speed);
		}

		/**
		 * In library mode the temp file's MD5 is compared, ignoring case, with airSoCheckSum. On a
		 * match the temp file replaces the final zip; on a mismatch with no earlier zip the
		 * download error dialog is queued, otherwise the earlier zip is extracted.
		 */
		@Override
		public void downFinished(int downState) {
			Log.d(LOGTAG, "下载运行环境结束，状态：" + downState);
			if (downState == MultiDownLoadManager.DOWN_LOAD_SUCCESS) {
				loadReportMgr.terminal();

				switch (environmentState) {
				case RUNTIME_STATE_SO:
					// Progress above 100 switches the text to the loading hint while extraction
					// runs.
					publishProgress(FULL_ARG + 1.0f, NULL_ARG);

					String localMd5 = Const.getMD5Hash(AppEntryConst.FILE_PATH
							+ AppEntryConst.SO_ZIP_NAME + AppEntryConst.TEMP_FILE_SUFIX);
					File targetFile = new File(AppEntryConst.FILE_PATH
							+ AppEntryConst.SO_ZIP_NAME);

					if (localMd5 != null && localMd5.equalsIgnoreCase(airSoCheckSum)) {
						if (targetFile.exists()) {
							targetFile.delete();
						}

						File tempFile = new File(AppEntryConst.FILE_PATH
								+ AppEntryConst.SO_ZIP_NAME + AppEntryConst.TEMP_FILE_SUFIX);
						tempFile.renameTo(targetFile);
					} else {
						Log.d(LOGTAG, "下载的游戏资源MD5不正确");
						if (!targetFile.exists()) {
							dialogHandler.sendEmptyMessage(DIALOG_DOWNLOAD_ERROR);
						} else {
							Log.d(LOGTAG, "下载的临时文件不正确,使用存在的旧资源包");
						}
					}

					// The first folder of each entry name is removed: "armeabi/libx.so" becomes
					// store_url + "libx.so". A name without "/" is kept whole, since indexOf gives
					// -1 and substring(0) is the full name. Entries that would land outside
					// store_url are skipped.
					try {
						ZipFile zipFile = new ZipFile(AppEntryConst.FILE_PATH
								+ AppEntryConst.SO_ZIP_NAME);
						Enumeration<? extends ZipEntry> entries = zipFile
								.entries();
						while (entries.hasMoreElements()) {
							ZipEntry entry = entries.nextElement();
							String entryName = entry.getName();
							String libName = entryName.substring(entryName
									.indexOf("/") + 1);
							if (!isWithinDir(store_url, new File(store_url,
									libName))) {
								Log.d(LOGTAG, "skip zip entry " + entryName);
								continue;
							}
							HttpHelp.getInstance(getApplicationContext())
									.downLoadFile(zipFile.getInputStream(entry),
											store_url + libName);
						}
						zipFile.close();

					} catch (IOException e) {
						dialogHandler.sendEmptyMessage(DIALOG_RUNTIME_ERROR);
						e.printStackTrace();
						break;
					}

					// Written only after every entry was extracted, so a failed extraction still
					// downloads again on the next launch.
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putInt(SHARE_SO_VERSION, SO_SUCCESS_VERSION);
					editor.commit();
					fileLoadHandler.sendEmptyMessage(0);
					break;
				// When the APK is not runnable, control falls through to default and shows the
				// runtime error dialog.
				case RUNTIME_STATE_APK:
					File apkFile = new File(AppEntryConst.FILE_PATH
							+ AppEntryConst.RUNTIME_ZIP_NAME);
					if (isApkCanRun(apkFile.getAbsolutePath())) {
						Log.d(LOGTAG, "has the runtime apk in sdcard");
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(apkFile),
								"application/vnd.android.package-archive");
						startActivity(intent);
						installRuntimeApk = true;
						break;
					}
				default:
					dialogHandler.sendEmptyMessage(DIALOG_RUNTIME_ERROR);
					break;
				}

			} else {
				dialogHandler.sendEmptyMessage(DIALOG_RUNTIME_ERROR);
			}
		}
	}

	/**
	 * Chooses where game resources come from. When built-in assets are not in use, a missing
	 * remote version or one equal to the stored "ver" opens AppEntry if the zip exists, otherwise
	 * downloads it; a different remote version always downloads. When built-in assets are in use,
	 * their version is compared with the remote one.
	 */
	public Handler fileLoadHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String version = sharedPreferences.getString(SHARE_VERSION_KEY,
					"");
			ApplicationFileManager.sIsLoadInnerSource = isLoadInnerResource();
			// A null innerResourceVersion, from a failed assets parse, forces the download branch,
			// so this handler does not ask for the assets version again.
			if (innerResourceVersion == null || !ApplicationFileManager.sIsLoadInnerSource) {
				Log.d(LOGTAG, "无自带资源需要更新，进入更新");
				File zipFile = new File(AppEntryConst.FILE_PATH
						+ AppEntryConst.RESOURCE_NAME);

				if (remoteVersion == null || remoteVersion.equals("")) {
					Log.d(LOGTAG, "remoteVersion is invalid data");
					if (zipFile.exists()) {
						// LoadReportMgr is started and ended back to back because no download
						// happens on this path.
						LoadReportMgr loadReportMgr = new LoadReportMgr(
								VerifyActivity.this, LoadReportMgr.LOAD_APK_RES);
						loadReportMgr.start();
						loadReportMgr.terminal();
						Intent intent = new Intent();
						intent.setClass(VerifyActivity.this, AppEntry.class);
						startActivity(intent);
						VerifyActivity.this.finish();
					} else {
						new DownLoadTask().execute(DOWNLOAD_ZIP_XML);
					}
				} else if (!remoteVersion.equals(version)) {
					Log.d(LOGTAG,
							"remoteVersion is new version than currentversion");
					new DownLoadTask().execute(DOWNLOAD_ZIP_XML);
				} else {
					Log.d(LOGTAG, "currentversion is newest version");
					if (zipFile.exists()) {
						LoadReportMgr loadReportMgr = new LoadReportMgr(
								VerifyActivity.this, LoadReportMgr.LOAD_APK_RES);
						loadReportMgr.start();
						loadReportMgr.terminal();
						Intent intent = new Intent();
						intent.setClass(VerifyActivity.this, AppEntry.class);
						startActivity(intent);
						VerifyActivity.this.finish();
						// 如果原文件存在证明这个是最新的文件版本
					} else {
						new DownLoadTask().execute(DOWNLOAD_ZIP_XML);
					}
				}
			} else {
				// First pass: "" starts GetInnerResourceVerTask, whose handler posts back here; if
				// it read "1.2", the second pass compares it with remoteVersion and downloads when
				// Const.compare is positive.
				if (innerResourceVersion == null
						|| innerResourceVersion.equals("")) {
					Log.d(LOGTAG, "获得内置游戏资源的版本号:" + innerResourceVersion);
					new GetInnerResourceVerTask().execute();
				} else {
					int comResult = Const.compare(remoteVersion,
							innerResourceVersion);
					if (comResult > 0) {// 远程版本大于自带版本需要进行更新
						Log.d(LOGTAG, "自带资源需要更新，进入更新");
						new DownLoadTask().execute(DOWNLOAD_ZIP_XML);// 进入下载更新流程
						ApplicationFileManager.sIsLoadInnerSource = false;
					} else {
						Log.d(LOGTAG, "自带资源不需要更新进入游戏");
						// 跳入下一个游戏入口界面
						Intent intent = new Intent();
						intent.setClass(VerifyActivity.this, AppEntry.class);
						startActivity(intent);
						VerifyActivity.this.finish();
					}
				}
			}

		}

	};

	/**
	 * The SAX handler posts fileLoadHandler itself when the document ends; onPostExecute posts it
	 * only for a null result, from an IOException or SAXException, after setting the version to
	 * null.
	 */
	class GetInnerResourceVerTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				SAXParser parser;

				parser = factory.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				xmlReader.setContentHandler(new InnerVersionHandler());

				String filePath = AppEntryConst.LOCAL_RESOURCE_VER_PATH + "/" + AppEntryConst.LOCAL_RESOURCE_VER_NAME;
				InputStream is = getResources().getAssets().open(filePath);
				InputSource inputSource = new InputSource(is);
				xmlReader.parse(inputSource);
				is.close();

				return true;
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
				return null;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result == null) {
				Log.e(LOGTAG, "内置版本解析出错");
				innerResourceVersion = null;
				fileLoadHandler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * 获得自带资源版本信息
	 */
	class InnerVersionHandler extends DefaultHandler {
		/**
		 * An empty result becomes null here; left as "", fileLoadHandler would start this parse
		 * again without end.
		 */
		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
			if (innerResourceVersion != null && innerResourceVersion.equals("")) {
				innerResourceVersion = null;
				Log.d(LOGTAG, "内资资源版本号解析失败");
			}
			exit();
		}

		/**
		 * Any element's "ver" attribute is taken, so when several carry one, the last in the
		 * document wins.
		 */
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			for (int i = 0; i < attributes.getLength(); i++) {
				String key = attributes.getLocalName(i);
				String value = attributes.getValue(i);
				if (key.equals(SHARE_INNER_VERSION_KEY)) {
					innerResourceVersion = value;
					Log.d(LOGTAG, "innerResourceVersion version is "
							+ innerResourceVersion);
				}
			}
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			super.error(e);
			Log.e(LOGTAG, "InnerVersionHandler error=" + e.toString());
			innerResourceVersion = null;
			exit();
		}

		@Override
		public void fatalError(SAXParseException e) throws SAXException {
			super.fatalError(e);
			Log.e(LOGTAG, "InnerVersionHandler fatalError=" + e.toString());
			innerResourceVersion = null;
			exit();
		}

		public void exit() {
			fileLoadHandler.sendEmptyMessage(0);
		}
	}

	// 将重新序列化的配置xml写入zip包并保存版本信息
	class ZipFileTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String hint = getString(ResourceIdManager.getInstance().getId(
					"string.zip_msg"));
			loadingTextView.setText(hint);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * Returns false when the zip is missing or no config entry name was recorded; it otherwise
		 * writes xmlWriter's text as the single entry and stores the remote version and link.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				File file = new File(AppEntryConst.FILE_PATH + AppEntryConst.RESOURCE_NAME);
				if (!file.exists()) {
					return false;
				}
				ZipOutputStream zout = new ZipOutputStream(
						new FileOutputStream(file));
				if (configEntryName == null) {
					return false;
				}
				ZipEntry zipEntry = new ZipEntry(configEntryName);
				zout.putNextEntry(zipEntry);
				zout.write(xmlWriter.toString().getBytes());
				Log.d(LOGTAG, "zip in the file " + configEntryName);
				zout.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(SHARE_VERSION_KEY, remoteVersion);
			editor.putString(SHARE_LINK_KEY, remoteLink);
			editor.commit();
			return true;
		}

		/**
		 * The result is not checked; AppEntry opens in every case.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Intent intent = new Intent();
			intent.setClass(VerifyActivity.this, AppEntry.class);
			startActivity(intent);
			VerifyActivity.this.finish();
		}
	}

	// 配置xml解析器，重新序列化并替换fvalue
	class MessageHandler extends DefaultHandler {

		/**
		 * Text content is only printed and never passed to the serializer, so only elements and
		 * attributes reach xmlWriter.
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			String theString = new String(ch, start, length);
			System.out.println("characters=" + theString);

		}

		/**
		 * xmlSerializer must already be set with its output before parsing, as processConfigXml
		 * and DownLoadTask mode 0 do.
		 */
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			try {
				VerifyActivity.this.xmlSerializer.startDocument("UTF-8", true);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * After closing the serializer it posts a zip-mode download, so each completed config
		 * parse leads to the resource download.
		 */
		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
			try {
				VerifyActivity.this.xmlSerializer.endDocument();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			downLoadResourceHandler.sendEmptyMessage(DOWNLOAD_ZIP_XML);
		}

		/**
		 * Each element is copied by local name with all its attributes; an attribute named fvalue
		 * gets the value of the string resource "string.fvalue" instead, e.g. fvalue="0" becomes
		 * that resource's text.
		 */
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);

			try {

				System.out.println("startElementuri=" + uri + ";localName ="
						+ localName + ";qName=" + qName);
				System.out.println("attributes =" + attributes.toString());
				VerifyActivity.this.xmlSerializer.startTag("", localName);
				String value;
				String key;
				for (int i = 0; i < attributes.getLength(); i++) {
					value = attributes.getValue(i);
					key = attributes.getLocalName(i);
					if (key.equals(fvalueKey)) {
						value = getResources().getString(
								ResourceIdManager.getInstance().getId(
										"string.fvalue"));
						Log.d(LOGTAG, "chage fvalue to" + value);
					}

					VerifyActivity.this.xmlSerializer.attribute("", key, value);
				}

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Closing tags mirror startElement by local name, so serializer nesting follows the source
		 * document.
		 */
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			try {
				System.out.println("endElementuri=" + uri + ";localName ="
						+ localName + ";qName=" + qName);
				VerifyActivity.this.xmlSerializer.endTag("", localName);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	// 下载xml配置文件
	class DownLoadTask extends AsyncTask<Integer, Float, Boolean>
			implements ProgressCallBack {
		/**
		 * Hint strings loaded in onPreExecute on the main thread and formatted with the current
		 * percent.
		 */
		String download_progress_hint;
		String loading_hint;
		String speedStr;
		/**
		 * Read later by downFinished, which acts only when this is DOWNLOAD_ZIP_XML.
		 */
		public int downloadState = DOWNLOAD_PROCESS_XML;
		LoadReportMgr loadReportMgr;

		@Override
		protected void onPreExecute() {
			download_progress_hint = getString(ResourceIdManager.getInstance()
					.getId("string.download_progress_hint"));
			loading_hint = getString(ResourceIdManager.getInstance().getId(
					"string.loading_resource"));
			speedStr = getString(ResourceIdManager.getInstance().getId(
					"string.loading_speed"));
			loadingTextView
					.setText(String.format(download_progress_hint, "0"));
			loadingLayout.setVisibility(DISPLAY_LOADING_BAR);
			loadProgressBar.setProgress(0);
			loadReportMgr = new LoadReportMgr(VerifyActivity.this, LoadReportMgr.LOAD_APK_RES);
		}

		/**
		 * Same [progress, speed] pair as UpdateRuntimeTask; a progress above 100 switches to the
		 * loading hint.
		 */
		@Override
		protected void onProgressUpdate(Float... values) {
			super.onProgressUpdate(values);
			if (values[0] != NULL_ARG) {
				if (values[0] > FULL_ARG) {
					loadProgressBar.setProgress((int) FULL_ARG);
					loadingTextView.setText(loading_hint);
					speedTextView.setText("");
				} else {
					loadProgressBar.setProgress(values[0].intValue());
					loadingTextView.setText(String.format(
							download_progress_hint, "" + values[0]));
				}
			}
			if (values[1] != NULL_ARG)
				speedTextView.setText(String.format(speedStr, "" + values[1]));

		}

		/**
		 * Returns true once the work is started, false when remoteLink is empty, and null on
		 * errors. Only null leads onPostExecute to queue the download error dialog.
		 */
		@Override
		protected Boolean doInBackground(Integer... params) {
			try {

				downloadState = params[0];
				if (remoteLink == null || remoteLink.equals("")) {
					return false;
				}
				switch (downloadState) {
				// Mode 0 reads the zip straight from the HTTP stream, noting every file entry name
				// and parsing each entry whose name ends with the config file name.
				case DOWNLOAD_PROCESS_XML:
					HttpURLConnection conn = (HttpURLConnection) new URL(
							remoteLink).openConnection();
					conn.connect();
					conn.setReadTimeout(HttpHelp.TIME_OUT);
					InputStream is = conn.getInputStream();
					entryNames.clear();

					VerifyActivity.this.xmlWriter = new StringWriter();

					// 序列化
					VerifyActivity.this.xmlSerializer = XmlPullParserFactory
							.newInstance().newSerializer();
					VerifyActivity.this.xmlSerializer
							.setOutput(VerifyActivity.this.xmlWriter);
					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser parser = factory.newSAXParser();
					XMLReader xmlReader = parser.getXMLReader();
					xmlReader.setContentHandler(new MessageHandler());

					ZipInputStream zin = new ZipInputStream(is);
					ZipEntry entry;
					String name;

					while ((entry = zin.getNextEntry()) != null) {
						Log.d(LOGTAG, entry.toString());
						name = entry.getName();
						if (!name.endsWith("/")) {
							Log.d(LOGTAG, "extracting " + name);
							entryNames.add(name);
							if (name.endsWith(AppEntryConst.CONFIG_FILE_NAME)) {
								InputSource inputSource = new InputSource(zin);
								xmlReader.parse(inputSource);
							}
						}
					}
					zin.close();
					conn.disconnect();
					return true;
				// Mode 1 downloads to the temp path; downFinished checks the checksum and renames
				// the file into place.
				case DOWNLOAD_ZIP_XML:
					File file = new File(AppEntryConst.FILE_PATH);// 如果没有则创建一个存储位置
					Log.d(LOGTAG, "SAVE_PATH = " + AppEntryConst.FILE_PATH);
					if (!file.exists()) {
						boolean status = file.mkdir();
						Log.d(LOGTAG, "mkdir  " + status);
					}

					File zipFile = new File(AppEntryConst.FILE_PATH
							+ AppEntryConst.RESOURCE_NAME + AppEntryConst.TEMP_FILE_SUFIX);
					if (!file.exists()) {
						file.createNewFile();
					}

					loadReportMgr.start();
					int result = multiDownloadMgr.downFile(remoteLink,
							zipFile.getAbsolutePath(), this);
					if (result == MultiDownLoadManager.ERROR_SDCARD_NO_SPACE) {
						dialogHandler.sendEmptyMessageDelayed(
								DIALOG_NOT_ENOUGH_SPACE, DELAY_TIME);
					}
					return true;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * A false result, from an empty link, triggers no dialog here.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result == null) {
				dialogHandler.sendEmptyMessageDelayed(DIALOG_DOWNLOAD_ERROR,
						DELAY_TIME);
			}
		}

		@Override
		public void updateProgress(float percent) {
			publishProgress(percent, NULL_ARG);
			loadReportMgr.update((int) percent);
		}

		@Override
		public void updateSpeed(float speed) {
			publishProgress(NULL_ARG, speed);
		}

		/**
		 * On a checksum match the temp file replaces the zip and the version and link are stored.
		 * On a mismatch with an earlier zip, that zip stays, the stored version is unchanged, and
		 * the next launch downloads again. Then AppEntry opens.
		 */
		@Override
		public void downFinished(int downState) {
			Log.d(LOGTAG, "游戏资源下载结束，状态为：" + downState);
			if (downState == MultiDownLoadManager.DOWN_LOAD_SUCCESS) {
				if (downloadState == DOWNLOAD_ZIP_XML) {
					loadReportMgr.terminal();
					String localMd5 = Const.getMD5Hash(AppEntryConst.FILE_PATH
							+ AppEntryConst.RESOURCE_NAME + AppEntryConst.TEMP_FILE_SUFIX);
					File targetFile = new File(AppEntryConst.FILE_PATH
							+ AppEntryConst.RESOURCE_NAME);

					if (localMd5 != null && localMd5.equalsIgnoreCase(remoteCheckSum)) {
						if (targetFile.exists()) {
							targetFile.delete();
						}

						File tempFile = new File(AppEntryConst.FILE_PATH
								+ AppEntryConst.RESOURCE_NAME + AppEntryConst.TEMP_FILE_SUFIX);
						tempFile.renameTo(targetFile);
					} else {
						Log.d(LOGTAG, "下载的游戏资源MD5不正确");
						if (!targetFile.exists()) {
							dialogHandler
									.sendEmptyMessageDelayed(
											DIALOG_DOWNLOAD_ERROR, DELAY_TIME);
							return;
						} else {
							Log.d(LOGTAG, "下载的临时文件不正确,使用存在的旧资源包");
						}
					}

					// Preferences change only after a verified replacement, so the stored version
					// always matches a checksum-checked zip.
					if (localMd5 != null && localMd5.equalsIgnoreCase(remoteCheckSum)) {
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString(SHARE_VERSION_KEY, remoteVersion);
						editor.putString(SHARE_LINK_KEY, remoteLink);
						editor.commit();
						Log.d(LOGTAG, "保存游戏资源版本号成功");
					}
					// Once "ver" is stored, isLoadInnerResource returns false, so the game uses
					// the downloaded zip instead of assets.
					ApplicationFileManager.sIsLoadInnerSource = isLoadInnerResource();

					// 跳入下一个游戏入口界面
					Intent intent = new Intent();
					intent.setClass(VerifyActivity.this, AppEntry.class);
					startActivity(intent);
					VerifyActivity.this.finish();
					Log.d(LOGTAG, "开启游戏入口,结束版本更新程序");
				}
			} else {
				dialogHandler.sendEmptyMessageDelayed(DIALOG_DOWNLOAD_ERROR,
						DELAY_TIME);
			}

		}
	}

	/**
	 * Size comes from getWidth and getHeight first, then from getRealWidth and getRealHeight
	 * through reflection where those exist; if reflection throws, the first values stay. A screen
	 * below the minimum gets a dialog, while a tall portrait screen at least 800 wide is switched
	 * to landscape before the self update.
	 */
	Handler checkScreenHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int width;
			int height;
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			AppEntryConst.SCENE_WIDTH_PIXELS = width = display.getWidth();
			AppEntryConst.SCENE_HEIGHT_PIXELS = height = display.getHeight();
			try {

				Display display1 = getWindowManager().getDefaultDisplay();
				Class<?> c = Class.forName("android.view.Display");
				Method method = c.getMethod("getRealHeight");
				Method method2 = c.getMethod("getRealWidth");
				height = (Integer) method.invoke(display1);
				width = (Integer) method2.invoke(display1);
				AppEntryConst.SCENE_HEIGHT_PIXELS = height;
				AppEntryConst.SCENE_WIDTH_PIXELS = width;
			} catch (Exception e) {
				Log.e(LOGTAG, Const.exceptionToString(e));
			}
			Log.d(LOGTAG, "width = " + width + ";height = " + height);

			if (width < AppEntryConst.SCREEN_MIN_WIDTH || height < AppEntryConst.SCREEN_MIN_HEIGHT) {
				dialogHandler.sendEmptyMessageDelayed(DIALOG_SCREEN_MIN,
						DELAY_TIME);
				Log.d(LOGTAG, "屏幕尺寸不满足最低需求");
			} else {
				if ((width >= 800)
						&& (width < height)
						&& (VerifyActivity.this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {

					VerifyActivity.this
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				new UpdateSelfTask().execute();
			}

		}
	};

	/**
	 * skipPostExcute is set once a foreground download has started, so onPostExecute leaves the
	 * next step to downFinished.
	 */
	class UpdateSelfTask extends AsyncTask<Void, Float, Boolean>
			implements ProgressCallBack {
		String checkVersion;
		String updateSelf;
		String speedHint;
		boolean skipPostExcute;
		float speed;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			checkVersion = getString(ResourceIdManager.getInstance().getId(
					"string.check_self_version"));
			updateSelf = getString(ResourceIdManager.getInstance().getId(
					"string.update_self_msg"));
			speedHint = getString(ResourceIdManager.getInstance().getId(
					"string.loading_speed"));
			loadingTextView.setText(checkVersion);
			loadingLayout.setVisibility(DISPLAY_LOADING_BAR);
			loadProgressBar.setProgress(0);
		}

		/**
		 * No above-100 branch here; self-update progress only shows the percent and speed.
		 */
		@Override
		protected void onProgressUpdate(Float... values) {
			super.onProgressUpdate(values);
			if (values[0] != NULL_ARG) {
				loadingTextView.setText(String.format(updateSelf,
						"" + values[0]));
				loadProgressBar.setProgress(values[0].intValue());
			}
			if (values[1] != NULL_ARG)
				speedTextView.setText(String.format(speedHint, "" + values[1]));
		}

		/**
		 * Sends the game id and current versionCode. A true "update" key requires data.version and
		 * data.url, else null; otherwise getRrgDevVerInfo answers, and a null there returns false
		 * to continue. An update.apk on storage with the remote versionCode returns true; a
		 * different one is deleted. A running UpdateService returns false, small files download
		 * here, large ones go to the service.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			String fvalue = getString(ResourceIdManager.getInstance().getId(
					"string.fvalue"));
			LoadReportMgr.report(VerifyActivity.this, fvalue);
			int versionRequestResId = ResourceIdManager.getInstance().getId(
					"string.update_self_url");
			int idGameId = ResourceIdManager.getInstance().getId("string.gameid");

			int currentVersion;
			boolean needUpdate = false;
			PackageManager manager = getPackageManager();
			try {
				PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
				currentVersion = info.versionCode;
				Log.d(LOGTAG, "currentVersion =" + currentVersion);

				File file = new File(AppEntryConst.FILE_PATH);// 如果没有则创建一个存储位置
				if (!file.exists()) {
					file.mkdir();
				}
				JSONObject object = null;
				int remoteVersion;
				HttpHelp instance = HttpHelp
						.getInstance(getApplicationContext());
				object = instance.commonGetUrlRequest(versionRequestResId,
						new String[] {
								VerifyActivity.this.getString(idGameId),
								currentVersion + "" });
				if (object == null) {
					Log.d(LOGTAG, "自身更新服务器数据信息解析错误");
					return null;
				}

				boolean update;
				JSONObject jsonObject = null;
				String updateUrl = "";
				boolean hasKey;

				RrgDevVerInfo verInfo = null;
				update = object.getBoolean(UPDATE_KEY);
				if (update) {
					hasKey = object.has(UPDATE_SELF_DATA_KEY);
					if (hasKey) {
						jsonObject = object
								.getJSONObject(UPDATE_SELF_DATA_KEY);
					} else {
						Log.d(LOGTAG, "自身更新服务器数据信息没有data健");
						return null;
					}

					if (jsonObject != null) {

						if (!jsonObject.has(UPDATE_SELF_VERSION)) {
							Log.d(LOGTAG, "自身更新服务器数据信息version健");
							return null;
						}
						if (!jsonObject.has(UPDATE_LINK_KEY)) {
							Log.d(LOGTAG, "自身更新服务器数据信息url健");
							return null;
						}
						
						remoteVersion = Integer.parseInt(jsonObject
								.getString(UPDATE_SELF_VERSION));
						updateUrl = jsonObject.getString(UPDATE_LINK_KEY);
					} else {
						Log.d(LOGTAG, "自身更新服务器数据信息data为空");
						return null;
					}
				}else{
					Log.d(LOGTAG, "获得rrgdev的版本信息");
					
					verInfo = getRrgDevVerInfo(currentVersion);
					if(verInfo == null)
						return false;
					
					remoteVersion = Integer
							.parseInt(verInfo.getVersion());
					updateUrl = verInfo.getUrl();
				}

				String filePath = AppEntryConst.FILE_PATH + AppEntryConst.UPDATE_APK_NAME;
				File updateFile = new File(filePath);
				if (updateFile.exists()) {// 判断下载路径中是否已经有update文件
					Log.d(LOGTAG, "存储卡存在update.apk文件");
					PackageInfo apkInfo = manager.getPackageArchiveInfo(
							filePath, PackageManager.GET_ACTIVITIES);
					if (apkInfo != null) {// 是否安装包完整可以安装
						int apkVersion = apkInfo.versionCode;
						Log.d(LOGTAG, "存储卡上update.apk程序文件完整可以安装");
						if (apkVersion == remoteVersion) {
							Log.d(LOGTAG, "存储卡上update.apk版本号与服务器版本号一致");
							needUpdate = true;
							return true;
						} else {
							Log.d(LOGTAG, "存储卡上update.apk版本号与服务器版本号不一致");
							updateFile.delete();
							Log.d(LOGTAG, "删除update.apk");
						}

					} else {

						Log.d(LOGTAG, "存储卡上update.apk程序文件不完整不能够安装");
					}
				} else {
					Log.d(LOGTAG, "存储卡没有update.apk文件");
				}

				if (isUpdateServiceRunning()) {
					Log.d(LOGTAG, "有正在更新的服务，不启动服务更新");
					needUpdate = false;
					return needUpdate;
				} else {
					Log.d(LOGTAG, "没有正在更新的服务，启动服务更新");
					instance = HttpHelp.getInstance(getApplicationContext());
					if (instance.isDownLoadForgound(updateUrl)) {
						Log.d(LOGTAG, "自身安装没有超过大小限制在主线程中现在应用");
						int downState = multiDownloadMgr.downFile(updateUrl,
								filePath, this);
						skipPostExcute = true;
						if (downState == MultiDownLoadManager.ERROR_SDCARD_NO_SPACE) {
							dialogHandler.sendEmptyMessage(DIALOG_NOT_ENOUGH_SPACE);
						}
						return true;
					} else {// 开启后台服务 进行静默下载
						Log.d(LOGTAG, "自身安装包超过大小限制开始启动后台服务进行静默下载");
						Intent intent = new Intent();
						intent.putExtra(UpdateService.DOWN_URL_KEY, updateUrl);
						intent.putExtra(UpdateService.TARGET_FILE, updateFile.getAbsolutePath());
						intent.setClass(VerifyActivity.this, UpdateService.class);
						// Stopping first means the service starts again with this intent's extras.
						VerifyActivity.this.stopService(intent);
						VerifyActivity.this.startService(intent);

						needUpdate = false;
					}
				}

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (HttpHelp.KukaException e) {
				e.printStackTrace();
				return null;
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(LOGTAG, "UpdateSelfTask JSONException");
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			return needUpdate;
		}

		/**
		 * null shows the network error dialog; true launches the installer for update.apk and sets
		 * installSelfApk so onResume continues; false goes on to the update XML check.
		 */
		@Override
		protected void onPostExecute(Boolean needUpdate) {
			super.onPostExecute(needUpdate);
			if (skipPostExcute) {
				return;
			}
			speedTextView.setText("");
			if (needUpdate == null) {
				dialogHandler.sendEmptyMessageDelayed(DIALOG_NET_ERROR,
						DELAY_TIME);
			} else {
				if (needUpdate) {
					File apkFile = new File(AppEntryConst.FILE_PATH
							+ AppEntryConst.UPDATE_APK_NAME);
					if (apkFile.exists()) {
						Log.d(LOGTAG, "has the runtime apk in sdcard");
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(apkFile),
								"application/vnd.android.package-archive");
						startActivity(intent);
						installSelfApk = true;
					}

				} else {
					Log.d(LOGTAG, "not need update apk begin veryfyTask");
					new VeryfyTask().execute();
				}
			}

		}

		@Override
		public void updateProgress(float percent) {
			publishProgress(percent, NULL_ARG);
		}

		@Override
		public void updateSpeed(float speed) {
			publishProgress(NULL_ARG, speed);
		}

		/**
		 * Only error and success are handled; a success installs the APK only when it parses, and
		 * any other state does nothing.
		 */
		@Override
		public void downFinished(int downState) {
			switch (downState) {
			case MultiDownLoadManager.DOWN_LOAD_ERROR:
				Log.d(LOGTAG, "update.apk下载失败");
				dialogHandler.sendEmptyMessage(DIALOG_NET_ERROR);
				break;
			case MultiDownLoadManager.DOWN_LOAD_SUCCESS:
				Log.d(LOGTAG, "update.apk下载成功");
				File apkFile = new File(AppEntryConst.FILE_PATH + AppEntryConst.UPDATE_APK_NAME);
				if (isApkCanRun(apkFile.getAbsolutePath())) {
					Log.d(LOGTAG, "下载的update.apk存在并可以安装");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apkFile),
							"application/vnd.android.package-archive");
					startActivity(intent);
					installSelfApk = true;
				}
				break;
			}

		}

	}
	
	/**
	 * Fallback version check against the "string.rrgdev_check_url" endpoint. It returns null when
	 * the server says the installed version is the latest, when fields are missing, or when the
	 * request or JSON fails; UpdateSelfTask treats null as no update.
	 */
	public RrgDevVerInfo getRrgDevVerInfo(int currentVersion){
		int versionRequestResId = ResourceIdManager.getInstance().getId("string.rrgdev_check_url");
		int idGameId = ResourceIdManager.getInstance().getId("string.gameid");
		JSONObject object = null;
		RrgDevVerInfo verInfo = null;
		HttpHelp instance = HttpHelp
				.getInstance(getApplicationContext());
		
		try {
			object = instance.commonGetUrlRequest(versionRequestResId,
					new String[] { VerifyActivity.this.getString(idGameId),
							currentVersion + "" });
			if(object == null){
				Log.d(LOGTAG,"rrgdev自身更新服务器数据信息解析错误");
				return null;
			}
			
			boolean isLatestVersion = object.getBoolean("isLatestVersion");
			if(isLatestVersion){
				Log.d(LOGTAG, "rrgdev自身更新服务器数据是最新版本");
				return null;
			}
			
			JSONObject versionInfoObj = object.getJSONObject("latestVersionInfo");
			if(versionInfoObj == null){
				Log.d(LOGTAG,"rrgdev自身更新服务器数据不存在最新版本信息");
				return null;
			}
			
			String versionName = versionInfoObj.getString("versionName");
			String versionCode = versionInfoObj.getString("versionCode");
			String url = versionInfoObj.getString("downloadUrl");
			
			if(versionCode == null || url == null){
				Log.d(LOGTAG,"rrgdev自身更新服务器数据不存在版本号或者链接数据，数据无效");
				return null;
			}
			
			verInfo = new RrgDevVerInfo();
			verInfo.setVersionName(versionName);
			verInfo.setVersion(versionCode);
			verInfo.setUrl(url);
		} catch (HttpHelp.KukaException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return verInfo;
	}
	
	/**
	 * Version code is kept as text and parsed to an int by UpdateSelfTask.
	 */
	class RrgDevVerInfo{		
		private String versionName;
		private String version;
		private String url;
		
		public String getVersion() {
			return version;
		}
		public void setVersion(String version) {
			this.version = version;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public String getVersionName() {
			return versionName;
		}
		public void setVersionName(String versionName) {
			this.versionName = versionName;
		}
	}
}
