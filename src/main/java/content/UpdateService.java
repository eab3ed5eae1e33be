/*
 * Android service that downloads a file from a URL passed in the start intent and shows progress
 * in a custom notification. When the download succeeds and the file is a readable APK, it opens
 * the installer. onCreate builds the notification once; resource ids are looked up by name through
 * ResourceIdManager. Both onCreate and onStart stop the service when ResourceIdManager reports its
 * data has been collected. onStart keeps the URL and target path in fields and launches
 * DownLoadTask. The task's progress and finish callbacks update the same notification, id 0, and
 * the finish callback stops the service.
 */
package content;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.RemoteViews;

import content.util.HttpHelp;
import content.util.Log;
import content.util.MultiDownLoadManager;
import content.util.ProgressCallBack;
import content.util.ResourceIdManager;

import java.io.File;

public class UpdateService extends Service {

    public static final String DOWN_URL_KEY = "down_url";
    public static final String TARGET_FILE = "target_file_name";
    /**
     * Set on each start and read by the task when it runs, not copied when it is created.
     */
    private String mUrl = null;
    private String mFileName = null;
    RemoteViews mContentView;
    private NotificationManager mNMgr;
    private Notification mNotification;

    MultiDownLoadManager multiDownLoadMgr;

    public static final String LOGTAG = "UpdateService";

    /**
     * Returning null means the service cannot be bound and only works through startService.
     */
    public IBinder onBind(Intent intent) {
        Log.d(LOGTAG, "UpdateService onBind");
        return null;
    }

    public void onCreate() {
        super.onCreate();
        Log.d(LOGTAG, "下载服务被初始化");

        // The notification fields below are set only in this branch; onStart checks the same flag
        // before using them.
        if (ResourceIdManager.getInstance().isGc()) {
            Log.d(LOGTAG, "应用已经被退出,实例数据已经被回收，没有办法开启下载服务");
            stopSelf();
        } else {
            Log.d(LOGTAG, "存在资源，没有被回收，可以开启");

            multiDownLoadMgr = new MultiDownLoadManager();

            int layout_loading_bar = ResourceIdManager.getInstance().getId(
                    "layout.loading_bar");
            int drawable_icon = ResourceIdManager.getInstance().getId(
                    "drawable.icon");
            int string_app_name = ResourceIdManager.getInstance().getId(
                    "string.app_name");
            int id_loading_bar = ResourceIdManager.getInstance().getId(
                    "id.loading_bar");

            mNMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            mNotification = new Notification(drawable_icon, getResources()
                    .getString(string_app_name), System.currentTimeMillis());

            mContentView = new RemoteViews(getPackageName(),
                    layout_loading_bar);

            // Starts in indeterminate mode until the first progress update.
            mContentView.setProgressBar(id_loading_bar, 100, 0, true);

            Intent intent = new Intent();
            // Clicking the notification leads nowhere until a successful download swaps in the
            // install intent.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    intent, 0);

            mNotification.contentIntent = contentIntent;
            mNotification.contentView = mContentView;
        }

    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d(LOGTAG, "下载服务被初始化");

        if (ResourceIdManager.getInstance().isGc()) {
            Log.d(LOGTAG, "应用已经被退出,实例数据已经被回收，没有办法开启下载服务");
            stopSelf();
        } else {
            Log.d(LOGTAG, "存在资源，没有被回收，可以开启");

            Log.d(LOGTAG, "下载服务被初始化");
            // A restarted service can be given a null intent, so both extras are checked before
            // any download starts.
            if (intent != null) {
                mUrl = intent.getStringExtra(DOWN_URL_KEY);
                mFileName = intent.getStringExtra(TARGET_FILE);
                if (mUrl == null) {
                    Log.d(LOGTAG, "下载服务的地址没有收到，不开启下载任务");
                    return;
                }
                if (mFileName == null) {
                    Log.d(LOGTAG, "下载服务的存储路径没有收到,不开启下载任务");
                    return;
                }
                new DownLoadTask().execute();
            } else {
                Log.d(LOGTAG, "下载服务没有接受的启动下载的意图");
            }
            Log.d(LOGTAG, "onStart url =" + mUrl);
        }

    }

    class DownLoadTask extends AsyncTask<Integer, Float, Boolean> implements
            ProgressCallBack {

        /**
         * Runs on the main thread with the value passed to publishProgress. The text is the
         * down_percenet string with the percentage filled in, for example "37.5%".
         */
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
            Log.d(LOGTAG, "download progress = " + values[0]);
            int string_down_percent = ResourceIdManager.getInstance().getId(
                    "string.down_percenet");
            int id_loading_bar = ResourceIdManager.getInstance().getId(
                    "id.loading_bar");
            int id_loading_text = ResourceIdManager.getInstance().getId(
                    "id.loading_text");
            mContentView
                    .setProgressBar(id_loading_bar, 100, values[0].intValue(), false);

            String downPercent = String.format(
                    getResources().getString(string_down_percent),
                    values[0] + "%");
            mContentView.setTextViewText(id_loading_text, downPercent);
            mNMgr.notify(0, mNotification);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {

            // An old file at the target path is deleted first, so a stale copy is never mistaken
            // for the new download.
            File file = new File(mFileName);
            if (file.exists()) {
                file.delete();
            }
            // The result of the task is always true; success or failure is reported through
            // downFinished instead.
            multiDownLoadMgr.downFile(mUrl, mFileName, this, 1);
            return true;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }

        @Override
        public void updateProgress(float progress) {
            publishProgress(progress);
        }

        @Override
        public void updateSpeed(float readCount) {

        }

        @Override
        public void downFinished(int state) {
            int id_loading_bar = ResourceIdManager.getInstance().getId(
                    "id.loading_bar");
            int id_loading_text = ResourceIdManager.getInstance().getId(
                    "id.loading_text");
            int string_down_over = ResourceIdManager.getInstance().getId(
                    "string.down_over");
            int string_down_error = ResourceIdManager.getInstance().getId(
                    "string.down_error");

            // The bar is filled to 100 whether the download succeeded or failed; only the text
            // line differs.
            mContentView.setProgressBar(id_loading_bar, 100, 100, false);
            String downPercent = getResources().getString(string_down_over);

            String downError = getResources().getString(string_down_error);
            if (state == MultiDownLoadManager.DOWN_LOAD_SUCCESS) {
                mContentView.setTextViewText(id_loading_text, downPercent);
            } else {
                mContentView.setTextViewText(id_loading_text, downError);
            }

            if (state == MultiDownLoadManager.DOWN_LOAD_SUCCESS) {
                File file = new File(mFileName);
                // Checks that the file can be parsed as a package archive, which guards against an
                // incomplete or non-APK download.
                PackageInfo packageInfo = getPackageManager()
                        .getPackageArchiveInfo(mFileName,
                                PackageManager.GET_ACTIVITIES);
                if (file.exists() && packageInfo != null) {
                    Log.d(LOGTAG, "file name =" + file.getAbsolutePath());
                    Intent intent = new Intent();
                    // NEW_TASK is required when an activity is started from a Service context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file),
                            HttpHelp.getMIMEType(mFileName));
                    // FLAG_UPDATE_CURRENT replaces the earlier empty intent, so tapping the
                    // notification reopens the installer.
                    PendingIntent contentIntent = PendingIntent.getActivity(
                            UpdateService.this, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    mNotification.contentIntent = contentIntent;
                    mNMgr.notify(0, mNotification);
                    startActivity(intent);
                } else {
                    mContentView.setTextViewText(id_loading_text, downError);
                    Log.d(LOGTAG, "file not exsits");
                    Log.d(LOGTAG, "file name =" + file.getAbsolutePath());
                }
            }
            // Posts the final state in every case, then stops the service.
            mNMgr.notify(0, mNotification);
            stopSelf();
        }
    }
}
