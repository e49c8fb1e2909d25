/*
 * Sends a JSON body as an asynchronous HTTP POST and reports the outcome to a NetworkListener
 * under a task ID. postJson builds a per-call client with the timeout and an optional proxy,
 * records the Call in a concurrent map and enqueues it. PostJsonCallback later runs on an OkHttp
 * thread and turns the response or IOException into a status code, body bytes, timeout and network
 * flags and an error string. It then calls postJsonCallback and drops the map entry, while cancel
 * looks a Call up by task ID to stop it. ERROR_CODE maps exception types to numeric codes whose
 * decimal text is the error message.
 */
package penguin.klab.com.nativeutility.network;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http2.ConnectionShutdownException;
import okhttp3.internal.http2.StreamResetException;

/**
 * NativeUtilityのオンラインゲームへの提供機能の内
 * POST機能を提供するクラス
 *
 */
class PostJson {

    private static PostJson sInstance = null;

    private OkHttpClient mHttpClient = null;
    /**
     * Holds calls that have not yet completed or been canceled; it is written from OkHttp callback
     * threads and from the caller's thread.
     */
    private Map<String, Call> mRequestList = new ConcurrentHashMap<>();

    private PostJson() {
        mHttpClient = new OkHttpClient();
    }

    static synchronized PostJson getInstance() {
        if (sInstance == null) {
            sInstance = new PostJson();
        }
        return sInstance;
    }



    /**
     *POST(JSON)機能
     *
     * @param listener      コールバックリスナー
     * @param taskId        設定したタスクID
     * @param url           POSTリクエスト
     * @param requestData   JSONデータ
     * @param proxyHost     プロクシーのアドレス（ないのであれば、null）
     * @param proxyPort     プロクシーのポート番号
     * @param timeout       タイムアウト（秒）
     */
    void postJson(NetworkListener listener, String taskId, String url,
                  byte[] requestData, String proxyHost, int proxyPort,
                  int timeout) {
        OkHttpClient.Builder builder = mHttpClient.newBuilder();
        // Unlike Download, the timeout here is in seconds, and one value covers connect, read and
        // write.
        builder.connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS);

        if (proxyHost != null && proxyHost.length() > 0) {
            builder = builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
        }
        OkHttpClient httpClient = builder.build();

        MediaType contentType = MediaType.parse("application/json");
        RequestBody requestBody = RequestBody.create(contentType, requestData);
        Request request = new Request.Builder().url(url).post(requestBody).build();

        Call call = httpClient.newCall(request);
        // Stored before enqueue so cancel can find the call before it starts; reusing a taskId
        // replaces the older entry.
        mRequestList.put(taskId, call);
        call.enqueue(new PostJsonCallback(taskId, listener));
    }

    /**
     * An unknown or already removed taskId does nothing but the removal, and a call canceled
     * before it completes is reported through onFailure.
     */
    void cancel(String taskId) {
        if (mRequestList.containsKey(taskId) && !mRequestList.get(taskId).isCanceled()) {
            mRequestList.get(taskId).cancel();
        }
        removeRequestList(taskId);
    }

    private void removeRequestList(String taskId) {
        if (mRequestList.containsKey(taskId)) {
            mRequestList.remove(taskId);
        }
    }

    class PostJsonCallback implements Callback {
        private String taskId;
        private NetworkListener listener;

        PostJsonCallback(String taskId, NetworkListener listener) {
            this.taskId = taskId;
            this.listener = listener;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Status 0 marks that no HTTP response arrived; the listener still gets an empty,
            // non-null result.
            int statusCode = 0;
            ERROR_CODE errorCode = ERROR_CODE.getErrorCode(e);
            boolean isTimeout = errorCode.isTimeoutError();
            boolean isNetworkError = errorCode.isNetworkError();
            String errorMessage = errorCode.getErrorMessage();
            ResultData resultData = new ResultData(new byte[0]);
            listener.postJsonCallback(taskId, statusCode, resultData, isTimeout, isNetworkError, errorMessage);
            removeRequestList(taskId);
        }

        @Override
        public void onResponse(Call call, Response response) {
            // Every status, including 4xx and 5xx, comes here, and only a failed body read sets
            // the error flags.
            int statusCode = response.code();
            boolean isTimeout = false;
            boolean isNetworkError = false;
            // Without a read error, the message is the HTTP status as text, e.g. "200".
            String errorMessage = String.valueOf(statusCode);
            byte[] result = new byte[0];
            try {
                ResponseBody body = response.body();
                if (body != null) {
                    result = body.bytes();
                }
            } catch (IOException e) {
                ERROR_CODE errorCode = ERROR_CODE.getErrorCode(e);
                isTimeout = errorCode.isTimeoutError();
                isNetworkError = errorCode.isNetworkError();
                errorMessage = errorCode.getErrorMessage();
            }
            ResultData resultData = new ResultData(result);
            listener.postJsonCallback(taskId, statusCode, resultData, isTimeout, isNetworkError, errorMessage);
            // Removing after the listener call keeps the Call in the map while the listener runs.
            removeRequestList(taskId);
        }
    }

    /**
     * Wraps the body bytes; its constructor is private, so only code inside PostJson creates it.
     */
    class ResultData {
        byte[] result;
        private ResultData(byte[] result) {
            this.result = result;
        }
    }

    /**
     * Numeric codes for failure kinds; getErrorCode can return every constant except NOT_ERROR.
     */
    protected enum ERROR_CODE {

        NOT_ERROR(0),
        TIMEOUT(1001),
        CANCEL(1002),
        UNKNOWN_HOST(1003),
        PROTOCOL(1004),
        CONNECTION_SHUTDOWN(1005),
        INTERRUPED(1006),
        EOF(1007),
        STREAM_RESET(1008),
        CONNECTION＿FAILED(1009),

        OTHER(1100);

        private int code;
        private Exception exception;

        ERROR_CODE(int code) {
            this.code = code;
        }

        /**
         * Example: TIMEOUT gives "1001" and OTHER gives "1100".
         */
        String getErrorMessage() {
            return getCodeString();
        }

        String getCodeString() {
            return String.valueOf(code);
        }

        void setException(Exception exception) {
            this.exception = exception;
        }

        String getMessage() {
            return exception.getMessage();
        }

        /**
         * True only for TIMEOUT.
         */
        boolean isTimeoutError() {
            boolean isTimeoutError = false;
            switch (this) {
                case TIMEOUT:
                    isTimeoutError = true;
                    break;
                default:
                    isTimeoutError = false;
            }
            return isTimeoutError;
        }

        /**
         * True for every constant except NOT_ERROR and TIMEOUT, so CANCEL and OTHER also count as
         * network errors.
         */
        boolean isNetworkError() {
            boolean isNetworkError = false;
            switch (this) {
                case NOT_ERROR:
                case TIMEOUT:
                    isNetworkError = false;
                    break;
                default:
                    isNetworkError = true;
            }
            return isNetworkError;
        }

        static ERROR_CODE getErrorCode(IOException e) {

            // OTHER is the fallback for an IOException matching none of the cases below, and it is
            // the only constant given the exception.
            ERROR_CODE errorCode = ERROR_CODE.OTHER;
            errorCode.setException(e);

            // Read from e itself: the constants are shared by every thread that fails at once.
            String exceptionMessage = e.getMessage();
            // SocketTimeoutException extends InterruptedIOException, so it is tested before the
            // INTERRUPED case; otherwise timeouts would map there.
            if (e instanceof SocketTimeoutException) {
                errorCode = ERROR_CODE.TIMEOUT;
            } else if (e instanceof UnknownHostException) {
                errorCode = ERROR_CODE.UNKNOWN_HOST;
            } else if (e instanceof ProtocolException) {
                errorCode = ERROR_CODE.PROTOCOL;
            } else if (e instanceof ConnectionShutdownException) {
                errorCode = ERROR_CODE.CONNECTION_SHUTDOWN;
            } else if (e instanceof InterruptedIOException) {
                errorCode = ERROR_CODE.INTERRUPED;
            } else if (e instanceof EOFException) {
                errorCode = ERROR_CODE.EOF;
            } else if (e instanceof StreamResetException) {
                errorCode = ERROR_CODE.STREAM_RESET;
            } else if (e instanceof ConnectException) {
                errorCode = ERROR_CODE.CONNECTION＿FAILED;
            } else if (exceptionMessage != null && exceptionMessage.equals("Canceled")) {
                errorCode = ERROR_CODE.CANCEL;
            }
            return errorCode;
        }
    }
}
