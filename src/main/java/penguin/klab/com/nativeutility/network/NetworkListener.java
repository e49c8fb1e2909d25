/*
 * Callbacks keyed by task id: a send notice, a receive notice, and postJsonCallback with status,
 * result, timeout and network-error flags.
 */
package penguin.klab.com.nativeutility.network;

/**
 * Implemented by Unity's scripts and handed to UnityBridge.download and UnityBridge.postJson.
 */
public interface NetworkListener {

    void notifySendDelegate(String taskId);

    void notifyReceiveDelegate(String taskId);

    void postJsonCallback(String taskId, int statusCode, PostJson.ResultData resultData,
                          boolean isTimeout, boolean isNetworkError, String errorMessage);
}
