/*
 * Downloads one URL into a local file by splitting its byte range across several threads, each
 * fetching one segment with an HTTP Range request. downFile resets the shared counters, recreates
 * the target file, reads the content length, checks external storage space, sizes one
 * RandomAccessFile and starts a DownFileThread per segment. Each thread writes at its own offset
 * under a lock on that file and adds to completeLength, which a once-per-second timer turns into
 * speed and progress callbacks. A CountDownLatch counts finished segments so that only the last
 * one reports success.
 */
package content.util;

import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class MultiDownLoadManager
{
    /**
     * Segment count used by the three-argument downFile; being non-final, it can be changed for
     * later calls.
     */
    public static int THREAD_MAX_DEF = 5;
    public static final String LOG_TAG = "MultiDownLoadManager";
    public static final int DOWN_LOAD_ERROR = 0;
    public static final int DOWN_LOAD_SUCCESS = 1;
    public static final int ERROR_INVALID = 0;
    public static final int ERROR_SDCARD_NO_SPACE =1;
    public static final int ERROR_INTERNET = 2;
    public static final int ERROR_IO = 3;
    /**
     * Created per download with one count per segment; only threads that finish their segment
     * count it down.
     */
    private CountDownLatch latch;
    /**
     * Value of completeLength at the previous tick, so each tick measures only the bytes read
     * since then.
     */
    private long oldReadCount;
    /**
     * Bytes written so far across all segments of the current download.
     */
    private long completeLength;
    /**
     * Content length reported by the server; zero or less is treated as invalid.
     */
    private int totalLength;

    /**
     * Holds the threads started for the current download and is cleared when a new one begins.
     */
    private ArrayList<Thread> taskList = new ArrayList<Thread>();
    ProgressCallBack callBack;

    /**
     * Runs for about 9999999 ms, effectively the whole download; it is cancelled when the last
     * segment finishes, a segment fails, the download can't start, or a new download starts.
     */
    CountDownTimer speedTimer = new CountDownTimer(9999999, 1000)
    {
        @Override
        public void onTick(long millisUntilFinished)
        {
            // Bytes read since the last tick; with ticks every 1000 ms this approximates bytes per
            // second.
            long deltaRead = completeLength - oldReadCount;
            if(deltaRead>=0)
            {
                //对下载进度保留两位小数,单位kb
                Float speedRead = deltaRead / 1024.0f;
                // Truncates rather than rounds: 1000 bytes give 0.9765625 KB, times 100 is 97, so
                // 0.97 is reported.
                speedRead = (long) (speedRead * 100) / 100.0f;
                oldReadCount = completeLength;
                callBack.updateSpeed(speedRead);
                if (totalLength > 0 && completeLength > 0) {
                    //乘以1000，再除以10，这样做的目的是为了得到一位小数点
                    int getProgress = (int) (completeLength * 1000 / totalLength);
                    // For example 512 of 1003 bytes gives 512000 / 1003 = 510, reported as 51.0
                    // percent; completeLength is a long, so the product does not overflow int.
                    callBack.updateProgress(getProgress / 10f);
                }
            }


        }

        @Override
        public void onFinish()
        {
        }
    };



    public int downFile(String update_url, String path, ProgressCallBack call)
    {
        return downFile(update_url,path,call,THREAD_MAX_DEF);
    }

    /**
     * THREAD_MAX must be positive, since it sizes the latch and divides totalLength. Returns
     * ERROR_SDCARD_NO_SPACE, ERROR_INTERNET or ERROR_IO when the download cannot start; after
     * starting the threads it returns DOWN_LOAD_ERROR, and the real outcome arrives later through
     * downFinished.
     */
    public int downFile(String update_url, String path, ProgressCallBack call,int THREAD_MAX)
    {
        completeLength=0;
        totalLength =0;
        latch = new CountDownLatch(THREAD_MAX);
        oldReadCount=0;
        taskList.clear();
        // Cancelling first restarts a timer that may still be running from an earlier download.
        speedTimer.cancel();
        speedTimer.start();
        callBack = call;
        Log.d(LOG_TAG, "MultiDownLoadManager downFile update_url="+update_url+";path="+path);
        try
        {


            // Either way the download begins from an empty file at this path.
            File zipFile = new File(path);
            if (zipFile.exists())
            {
                //如果已经存在，则删除
                zipFile.delete();
                //创建新文件
                zipFile.createNewFile();
                Log.d(LOG_TAG, update_url + "  exists");
            }
            else
            {
                zipFile.createNewFile();
                Log.d(LOG_TAG, update_url + "not  exists");
            }
            //打开远程文件链接，只获得实体相关信息
            HttpURLConnection conn = (HttpURLConnection) new URL(update_url).openConnection();
            // getContentLength returns -1 when the server sends no length, which leads to
            // ERROR_INTERNET below.
            totalLength = conn.getContentLength();
            Log.d(LOG_TAG, "totalLength is " + totalLength);
            // Space is checked before any bytes are allocated on disk.
            if(!checkEnoughSpace(totalLength))
            {
                conn.disconnect();
                speedTimer.cancel();
                return ERROR_SDCARD_NO_SPACE;
            }
            //读写
            RandomAccessFile randomFile = new RandomAccessFile(zipFile, "rw");
            Log.d(LOG_TAG, "RandomAccessFile create success");
            // Preallocating the full length lets every segment thread seek to its own offset and
            // write in any order.
            if (totalLength > 0)
            {
                //如果实际获得的长度大于0
                randomFile.setLength(totalLength);
            }
            else
            {
                Log.d(LOG_TAG, "the connect totallength is " + totalLength +" is invalid");
                //如果实际获得的长度小于等于0
                randomFile.close();
                conn.disconnect();
                speedTimer.cancel();
                return ERROR_INTERNET;
            }
            // This connection was only needed for the length; each segment opens its own.
            conn.disconnect();

            //每个线程下载包大小
            int packageLength = totalLength / THREAD_MAX;
            int leftLength = totalLength % THREAD_MAX;
            int startPos;
            int endPos;
            for (int i = 0; i < THREAD_MAX; i++)
            {
                //线程开始位置
                startPos = i * packageLength;
                endPos = (i + 1) * packageLength - 1;
                if (i == THREAD_MAX - 1)
                {
                    //最后一段线程，为文件大小减去前面线程分段加起来的大小
                    endPos += leftLength;
                }
                Log.d(LOG_TAG, "startPos is " + startPos);
                Log.d(LOG_TAG, "endPos is " + endPos);
                //分段启动线程下载
                Thread thread = new DownFileThread(update_url, path, startPos, endPos, randomFile, callBack);
                thread.start();
                taskList.add(thread);
            }
        }
        catch (MalformedURLException e)
        {
            // MalformedURLException is a subclass of IOException, so it must be caught first; it
            // falls through to DOWN_LOAD_ERROR.
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return ERROR_IO;
        }
        return DOWN_LOAD_ERROR;
    }


    //检查外部存储是否有足够空间（额外预留1024字节）
    public static final boolean checkEnoughSpace(int length) {
        // Returns false only when external storage reports MEDIA_UNMOUNTED or space is short; any
        // other state is measured with StatFs.
        boolean available = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_UNMOUNTED.equals(state)) {
            Log.d(LOG_TAG, "checkEnoughSpace no sdcard");
        } else {
            File path = Environment.getExternalStorageDirectory();
            StatFs statfs = new StatFs(path.getPath());
            long blocSize = statfs.getBlockSize();
            long availaBlock = statfs.getAvailableBlocks();
            // Free bytes are block size times available blocks, compared with length plus 1024; 10
            // blocks of 4096 bytes (40960) fit a 39936-byte file but not a 39937-byte one.
            long availableSpare = blocSize * availaBlock;
            int useSapce = length + 1024;
            if (availableSpare < useSapce) {
                Log.d(LOG_TAG, "checkEnoughSpace has no enough space");
            } else {
                Log.d(LOG_TAG, "checkEnoughSpace has enough space");
                available = true;
            }
        }
        return available;
    }

    /**
     * 多线程分段文件下载
     */
    class DownFileThread extends Thread
    {
        /**
         * Shared with every other segment thread of the same download and used as the lock for
         * seek, write and close.
         */
        private RandomAccessFile outFile;
        ProgressCallBack callBack =null;
        String file_path;
        /**
         * Inclusive byte range of this segment, sent in the Range header; startPos is also the
         * first write offset.
         */
        int startPos;
        int endPos;
        String update_url;
        public DownFileThread(String url,String path,int startPos,int endPos,RandomAccessFile file, ProgressCallBack callBack)
        {
            update_url = url;
            file_path = path;
            this.startPos=startPos;
            this.endPos=endPos;
            outFile = file;
            this.callBack = callBack;
        }

        @Override
        public void run()
        {
            URL url;
            InputStream inputStream = null;
            BufferedInputStream inputS = null;
            Log.d("VerifyActivity", getName()+" start");
            try
            {
                url = new URL(update_url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                //设置下载的区间
                conn.setRequestProperty("Range", "bytes=" +startPos+ "-"+endPos);
                conn.connect();
                //设置读取超时为1分钟
                conn.setReadTimeout(HttpHelp.TIME_OUT);
                // getInputStream throws IOException for HTTP error responses, which ends in the
                // IOException handler below.
                inputStream = conn.getInputStream();
                // A server that ignores the range sends the whole file, which is only right to
                // write from offset 0.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL && startPos > 0)
                {
                    throw new IOException("the server ignored the range bytes=" + startPos + "-" + endPos);
                }

                inputS = new BufferedInputStream(inputStream);
                //存储读取的数据
                byte[] data = new byte[2048];
                //每次读取到的字节数
                int len = 0;
                // pos is local, so each thread advances through its own segment independently of
                // the others.
                int pos = startPos;
                //循环读取，直到读取结束
                while ((len = inputS.read(data)) != -1)
                {
                    //多个线程共用同一个文件，需同步seek和write
                    synchronized (outFile)
                    {
                        //移动文件指针开始写入文件
                        outFile.seek(pos);
                        //写入到文件中
                        outFile.write(data, 0, len);
                    }
                    pos = pos + len;
                    // Read by the timer to compute speed and progress.
                    completeLength = completeLength + len;
                }
                conn.disconnect();
                // Only reached on success; a failing thread never counts down, so success is never
                // reported for that download: it stops the timer and closes the file instead.
                // Counting down and reading the count in one step, so that only the last thread
                // reports success.
                long left;
                synchronized (latch)
                {
                    latch.countDown();
                    left = latch.getCount();
                }
                Log.d(LOG_TAG, "latch count ="+left);
                if(left<=0&&callBack!=null)
                {
                    speedTimer.cancel();
                    callBack.downFinished(DOWN_LOAD_SUCCESS);
                    outFile.close();
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                // Every failing thread reports this, so downFinished may receive DOWN_LOAD_ERROR
                // more than once per download.
                callBack.downFinished(DOWN_LOAD_ERROR);
                Log.e(LOG_TAG,  update_url +" is error");
            }
            catch (IOException e)
            {
                e.printStackTrace();
                callBack.downFinished(DOWN_LOAD_ERROR);
                Log.e(LOG_TAG,  update_url+"download error");
                // The download can't complete: the other segments fail on their next write.
                speedTimer.cancel();
                try
                {
                    // Locking on outFile keeps the close from landing between another thread's
                    // seek and write.
                    synchronized (outFile)
                    {
                        outFile.close();
                    }
                }
                catch (IOException closeError)
                {
                    closeError.printStackTrace();
                }
            }
            finally
            {
                try
                {
                    if (inputS != null) {
                        inputS.close();
                    }

                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    Log.e(LOG_TAG, "close inputstream error");
                }


            }
        }
    }
}
