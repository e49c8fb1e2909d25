/*
 * Downloads a URL to a file on the calling thread, resuming a shorter existing file with a Range
 * request. While a transfer runs, download records the task's file in a concurrent map so
 * getCurrentFileSize, called from another thread, can report progress; the entry is removed when
 * the transfer ends, however it ends. Failures are not thrown: the caller learns the outcome from
 * the returned file length and from which listener notifications were sent. One base OkHttpClient
 * is kept, and per-call copies add the timeouts and an optional proxy.
 */
package penguin.klab.com.nativeutility.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * NativeUtilityのオンラインゲームへの提供機能の内
 * DL機能を提供するクラス
 *
 */
class Download {

    private static Download sInstance = null;

    private OkHttpClient mHttpClient = null;
    private Map<String, File> mDownloadFileList = null;

    private Download() {
        mDownloadFileList = new ConcurrentHashMap<>();
        mHttpClient = new OkHttpClient();
    }

    static synchronized Download getInstance() {
        if (sInstance == null) {
            sInstance = new Download();
        }
        return sInstance;
    }

    /**
     *DL機能
     *
     * @param listener       コールバックリスナー
     * @param taskId         設定したタスクID
     * @param url            ファイルDLパス
     * @param filePath       ファイル保存パス
     * @param proxyHost      プロクシーのアドレス（ないのであれば、null）
     * @param proxyPort      プロクシーのポート番号
     * @param expectedSize   取得したいサイズ
     * @param requestTimeout コネクションタイムアウト（ミリ秒）
     * @param resourceTimeout リード・ライトタイムアウト（ミリ秒）
     *
     * @return 取得したファイルのサイズ
     */
    long download(
            NetworkListener listener, String taskId, String url, String filePath,
            String proxyHost, int proxyPort, long expectedSize,
            int requestTimeout, int resourceTimeout) {

        File downloadFile = new File(filePath);
        // Nonzero only when a shorter file already exists; that length becomes the Range start.
        long actualFileSize = getActualFileSize(downloadFile, expectedSize);

        OkHttpClient httpClient = getHttpClient(proxyHost, proxyPort, requestTimeout, resourceTimeout);
        Request request = getRequest(url, actualFileSize);

        // Registered before the request so progress polling sees the file from its first byte; a
        // second download with the same taskId replaces this entry.
        mDownloadFileList.put(taskId, downloadFile);

        Response response = null;
        try {
            listener.notifySendDelegate(taskId);
            response = httpClient.newCall(request).execute();
            int statusCode = response.code();


            // Any other status, such as 404 or 416, writes nothing, and the method returns the
            // file's existing length.
            if (statusCode == 200 || statusCode == 206) {
                listener.notifyReceiveDelegate(taskId);
                File parentDir = new File(downloadFile.getParent());
                if (!parentDir.isDirectory() && !parentDir.mkdirs()) {
                    throw new FileNotFoundException();
                }
                // With no resume offset, FileOutputStream opens without append and truncates any
                // existing file, such as a complete one being fetched again.
                boolean isAppend = false;
                if (actualFileSize == 0) {
                    if (!downloadFile.exists() && !downloadFile.createNewFile()) {
                        throw new FileNotFoundException();
                    }
                } else {
                    // Only a partial response continues the existing file
                    isAppend = statusCode == 206;
                }
                ResponseBody body = response.body();
                if (body != null) {
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = new BufferedInputStream(body.byteStream());
                        // Example: 300 bytes on disk with 1000 expected sends Range bytes=300-. A
                        // 206 appends, while a 200 carries the whole file and overwrites from the
                        // start.
                        os = new BufferedOutputStream(new FileOutputStream(downloadFile, isAppend));
                        int b;
                        byte[] buf = new byte[8192];
                        while (-1 != (b = is.read(buf))) {
                            os.write(buf, 0, b);
                        }
                        os.flush();
                    } finally {
                        // These closes run even when a read or write throws, before the
                        // IOException reaches the outer catch.
                        body.close();
                        if (os != null) {
                            os.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    }
                }
            }
        }  catch (IOException e) {
            // the size of whatever was written is returned below
        }
        finally {
            if (response != null) {
                response.close();
            }
            // Runs on every exit path, so getCurrentFileSize returns 0 once this call has
            // finished.
            mDownloadFileList.remove(taskId);
        }

        // The result is the length on disk, not the bytes received by this call: a resumed
        // transfer reports the whole file, and a failed one reports whatever part exists.
        long downloadFileSize = 0;
        if (downloadFile.exists()) {
            downloadFileSize = downloadFile.length();
        }
        return downloadFileSize;
    }

    /**
     *ファイルサイズ取得機能
     *
     * @param taskId   設定したタスクID
     *
     * @return DL中ファイルの現在のサイズ
     */
    long getCurrentFileSize(String taskId) {

        // Returns 0 for an unknown or finished task and for a file not yet created.
        long currentFileSize = 0;
        if (mDownloadFileList.containsKey(taskId)) {
            File downloadFile = mDownloadFileList.get(taskId);
            if (downloadFile != null && downloadFile.exists()) {
                currentFileSize = downloadFile.length();
            }
        }
        return currentFileSize;
    }

    /**
     * Example: 300 bytes with 1000 expected gives 300, while 1000 or more bytes gives 0 and forces
     * a full download. An expectedSize of 0 gives 0 for any file.
     */
    private long getActualFileSize(File downloadFile, long expectedSize) {
        long actualFileSize = 0;
        if (downloadFile != null && downloadFile.exists()) {
            actualFileSize = downloadFile.length();
        }

        if (actualFileSize > 0 && actualFileSize >= expectedSize) {
            actualFileSize = 0;
        }
        return actualFileSize;
    }

    private OkHttpClient getHttpClient(String proxyHost, int proxyPort,
                                       int requestTimeout, int resourceTimeout) {
        // newBuilder starts from the shared base client, so the timeouts and proxy set here stay
        // on the returned copy; the values are in milliseconds.
        OkHttpClient.Builder builder = mHttpClient.newBuilder();
        builder.connectTimeout(requestTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(resourceTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(resourceTimeout, TimeUnit.MILLISECONDS);

        if (proxyHost != null && proxyHost.length() > 0) {
            builder = builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
        }
        return builder.build();
    }

    private Request getRequest(String url, long actualFileSize) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        if (actualFileSize > 0) {
            // The open-ended range asks for everything from the first missing byte, e.g.
            // "bytes=300-".
            requestBuilder.addHeader("Range", "bytes=" + actualFileSize + "-");
        }
        return requestBuilder.build();
    }
}
