/*
 * Exercises UnityBridge's download and JSON post against a local MockWebServer, with a
 * NetworkListener recording what would go to Unity. A download blocks until done and returns the
 * file's size, and the listener's delegate calls are collected in order. A post answers later, on
 * another thread, through postJsonCallback, whose arguments are queued so that the test can wait
 * for them.
 */
package penguin.klab.com.nativeutility.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.http2.ConnectionShutdownException;
import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.StreamResetException;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

/** Unity's part is played by a NetworkListener; the game's server by MockWebServer on loopback. */
public class NetworkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    private final List<String> delegates = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds at most four callbacks, and add throws IllegalStateException when the queue is full,
     * so a test must poll results as it goes.
     */
    private final BlockingQueue<Object[]> callbacks = new ArrayBlockingQueue<>(4);
    private final NetworkListener listener = new NetworkListener() {
        @Override
        public void notifySendDelegate(String taskId) {
            delegates.add("send " + taskId);
        }

        @Override
        public void notifyReceiveDelegate(String taskId) {
            delegates.add("receive " + taskId);
        }

        @Override
        public void postJsonCallback(String taskId, int statusCode, PostJson.ResultData resultData,
                                     boolean isTimeout, boolean isNetworkError, String errorMessage) {
            // The body is decoded as UTF-8, and the calling thread is kept last, at index 6, for
            // the off-thread check in post.
            callbacks.add(new Object[]{taskId, statusCode, new String(resultData.result, StandardCharsets.UTF_8),
                    isTimeout, isNetworkError, errorMessage, Thread.currentThread()});
        }
    };
    private File file;

    @Before
    public void start() throws IOException {
        server.start();
        // The dl folder is not created here; downloadWritesTheBody expects the download to create
        // it.
        file = new File(folder.getRoot(), "dl/data.bin");
    }

    @After
    public void stop() throws IOException {
        server.shutdown();
    }

    private long download(long expectedSize) {
        // A null proxy host with port 0 is the direct path, and expectedSize alone decides whether
        // an existing file is resumed.
        return UnityBridge.download(listener, "t1", server.url("/data").toString(), file.getPath(),
                null, 0, expectedSize, 5000, 5000);
    }

    private String fileText() throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private Object[] post(String path, int timeoutSeconds) throws InterruptedException {
        UnityBridge.postJson(listener, "p1", server.url(path).toString(),
                "{\"q\":1}".getBytes(StandardCharsets.UTF_8), null, 0, timeoutSeconds);
        // The callback arrives asynchronously, so the test blocks on the queue, and callback[6]
        // must be some other thread.
        Object[] callback = callbacks.poll(20, TimeUnit.SECONDS);
        assertNotSame(Thread.currentThread(), callback[6]);
        return callback;
    }

    @Test
    public void downloadWritesTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("hello world"));
        // With expected size 0 and no file, no Range header is sent and the result is the body's
        // 11 bytes.
        assertEquals(11, download(0));
        assertEquals("hello world", fileText());
        assertEquals(Arrays.asList("send t1", "receive t1"), delegates);
        assertNull(server.takeRequest().getHeader("Range"));
    }

    @Test
    public void resumeRules() throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        server.enqueue(new MockResponse().setResponseCode(206).setBody(" world"));
        // Five bytes on disk, below the expected 11, ask for bytes=5-; the 206 body " world" is
        // appended, giving 11.
        assertEquals(11, download(11));
        assertEquals("bytes=5-", server.takeRequest().getHeader("Range"));
        assertEquals("hello world", fileText());

        // At or past the expected size the file is fetched whole.
        server.enqueue(new MockResponse().setBody("new"));
        // The file's 11 bytes reach the expected 11, so the file is fetched whole and overwritten,
        // giving size 3.
        assertEquals(3, download(11));
        assertNull(server.takeRequest().getHeader("Range"));

        // A 200 answer to a range request replaces the partial file.
        server.enqueue(new MockResponse().setBody("abcdef"));
        assertEquals(6, download(10));
        assertEquals("bytes=3-", server.takeRequest().getHeader("Range"));
        assertEquals("abcdef", fileText());

        // An error status leaves the file as it was.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("error"));
        // The result is still 6, the size of the untouched file, not the length of the error body.
        assertEquals(6, download(10));
        assertEquals("abcdef", fileText());
    }

    @Test
    public void progressWhileASlowBodyArrives() throws Exception {
        byte[] body = new byte[64 * 1024];
        // 64 KiB sent at 8 KiB per 100 ms takes about 800 ms, long enough to catch a partial size.
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(body)).throttleBody(8 * 1024, 100, TimeUnit.MILLISECONDS));
        final long[] size = new long[1];
        Thread thread = new Thread(() -> size[0] = download(0));
        thread.start();
        long seen = 0;
        // Polls every 20 ms until a size strictly between 0 and the full length is seen or the
        // download ends.
        while (thread.isAlive() && (seen == 0 || seen == body.length)) {
            seen = UnityBridge.getCurrentFileSize("t1");
            Thread.sleep(20);
        }
        thread.join();
        assertTrue(seen > 0 && seen < body.length);
        assertEquals(body.length, size[0]);
        assertEquals(0, UnityBridge.getCurrentFileSize("t1"));
    }

    @Test
    public void proxyHostIsUsed() throws Exception {
        server.enqueue(new MockResponse().setBody("via proxy"));
        // The .invalid host never resolves, so the request can only reach the mock server acting
        // as proxy, which sees the absolute URL in the request line.
        assertEquals(9, UnityBridge.download(listener, "t2", "http://game.invalid/data", file.getPath(),
                server.getHostName(), server.getPort(), 0, 5000, 5000));
        assertEquals("GET http://game.invalid/data HTTP/1.1", server.takeRequest().getRequestLine());
    }

    @Test
    public void postJsonCallsBackWithTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));
        assertEquals(Arrays.asList("p1", 200, "{\"ok\":true}", false, false, "200"),
                Arrays.asList(post("/api", 5)).subList(0, 6));
        okhttp3.mockwebserver.RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        assertEquals("{\"q\":1}", request.getBody().readUtf8());
    }

    @Test
    public void postJsonFailures() throws Exception {
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        // NO_RESPONSE holds the request open, so the 1-second timeout fires: status 0, empty body,
        // timeout flag set and code 1001.
        assertEquals(Arrays.asList(0, "", true, false, "1001"), Arrays.asList(post("/slow", 1)).subList(1, 6));

        int closedPort;
        // Binding port 0 gets a free port, and closing the socket leaves that port unused, so the
        // post is refused: ConnectException gives 1009, a network error.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        UnityBridge.postJson(listener, "p2", "http://127.0.0.1:" + closedPort + "/", new byte[0], null, 0, 5);
        assertEquals(Arrays.asList("p2", 0, "", false, true, "1009"),
                Arrays.asList(callbacks.poll(20, TimeUnit.SECONDS)).subList(0, 6));
    }

    @Test
    public void cancelStillCallsBack() throws Exception {
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        UnityBridge.postJson(listener, "p3", server.url("/hang").toString(), new byte[0], null, 0, 30);
        // Waits until the request has reached the server, so the cancel hits a call in flight.
        server.takeRequest();
        UnityBridge.cancel("p3");
        Object[] callback = callbacks.poll(20, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("p3", 0, false, true), Arrays.asList(callback[0], callback[1], callback[3], callback[4]));
        // Either code is accepted: per the mapping below, 1002 is for an IOException with message
        // Canceled and 1100 is for any other IOException.
        assertTrue(Arrays.asList("1100", "1002").contains(callback[5]));
    }

    @Test
    public void errorCodeOfEachExceptionKind() {
        // Each entry's position fixes its expected code: the first is a timeout, the rest are
        // network errors numbered 1002 to 1009, and an unmatched IOException falls to 1100.
        IOException[] errors = {new SocketTimeoutException(), new IOException("Canceled"),
                new UnknownHostException(), new ProtocolException(),
                new ConnectionShutdownException(), new InterruptedIOException(), new EOFException(),
                new StreamResetException(ErrorCode.CANCEL), new ConnectException(), new IOException("other")};
        List<String> codes = new ArrayList<>();
        for (IOException error : errors) {
            PostJson.ERROR_CODE code = PostJson.ERROR_CODE.getErrorCode(error);
            codes.add(code.getErrorMessage() + (code.isTimeoutError() ? " timeout" : "")
                    + (code.isNetworkError() ? " network" : ""));
        }
        assertEquals(Arrays.asList("1001 timeout", "1002 network", "1003 network", "1004 network",
                "1005 network", "1006 network", "1007 network", "1008 network", "1009 network",
                "1100 network"), codes);
        assertFalse(PostJson.ERROR_CODE.NOT_ERROR.isNetworkError());
    }
}
