/*
 * Static entry points that forward each call to the lazily created Download or PostJson singleton,
 * so both keep one base client and one task table across calls.
 */
package penguin.klab.com.nativeutility.network;

public class UnityBridge {

    private UnityBridge() {
    }

    /**
     * Blocks the calling thread until the transfer ends, because Download runs the request
     * synchronously.
     */
    public static long download(
            NetworkListener listener, String taskId, String url, String filePath,
            String proxyHost, int proxyPort, long expectedSize,
            int requestTimeout, int resourceTimeout) {
        return Download.getInstance().download(
                listener, taskId, url, filePath, proxyHost, proxyPort,
                expectedSize, requestTimeout, resourceTimeout);
    }

    public static long getCurrentFileSize(String taskId) {
        return Download.getInstance().getCurrentFileSize(taskId);
    }

    public static void postJson(NetworkListener listener, String taskId, String url,
                                byte[] requestData, String proxyHost, int proxyPort,
                                int timeout) {
        PostJson.getInstance().postJson(listener, taskId, url, requestData, proxyHost, proxyPort, timeout);
    }

    /**
     * Cancels only POST tasks; a download running under the same task ID is not affected.
     */
    public static void cancel(String taskId) {
        PostJson.getInstance().cancel(taskId);
    }
}
