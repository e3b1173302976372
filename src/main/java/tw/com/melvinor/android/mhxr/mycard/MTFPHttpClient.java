/*
 * Runs one HTTP request at a time on a background thread and hands the response to native code
 * through ByteBuffers. sR starts an HttpRequestThread, which opens the connection, optionally
 * through the proxy given to sSF, and applies the headers. For POST and PUT it writes the body. It
 * then records status, Content-Length and Location under lock and sends an MTFPEvent progress
 * event. The body is read into responseBuffer in pieces of at most maxBufferSize bytes. Whenever
 * consumeState is 1, which happens after the headers and each time the buffer fills, reading
 * pauses until native code drains the data with gRB and calls sFC. gRH and gLU copy the header
 * values out, and CU aborts the request.
 */
package tw.com.melvinor.android.mhxr.mycard;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

class MTFPHttpClient {

    final private int STATE_IDLE = 0;
    final private int STATE_RUNNING = 1;
    final private int STATE_DONE = 2;
    final private int FLAG_CACHE = 1 << 2; /* 4 */
    final private int FLAG_RETRY = 1 << 3; /* 8 */
    final private int FLAG_HEADERS = 1 << 4; /* 16 */
    final private int FLAG_BODY = 1 << 5; /* 32 */
    //HTTP method
    final private int METHOD_GET = 0;
    final private int METHOD_POST = 1;
    final private int METHOD_PUT = 2;
    final private int METHOD_DELETE = 3;
    // http status code
    private int responseCode;
    // http content-length
    private int contentLength;

    /**
     * Length and copy of the bytes given to sC(byte[], int).
     */
    private int bodyLength;
    private String contentType;
    private byte[] bodyBytes;

    /**
     * Nonzero makes run enable HttpURLConnection's automatic redirect following.
     */
    private int followRedirects;

    private int method;
    private int port;

    private long timestamp;

    // 1 while the response is waiting for the native side, 2 once it has been consumed; the
    // request thread spins on it while the native side calls sFC, so it is volatile
    private volatile int consumeState;

    /**
     * Held while run publishes the response headers and whenever setWaitingForConsume sets the
     * gate.
     */
    Object lock;

    private String requestHeaders;
    private byte[] requestBodyBytes;

    private String requestBody;
    private Context context;

    private String proxyAddress;

    /**
     * Non-null from sR until CU, including after the request thread has finished, so sR starts
     * nothing new until CU clears it.
     */
    private HttpRequestThread requestThread;

    private String locationUrl;
    MTFPEvent event;

    private int requestStarted;
    /**
     * The same 60 s limit applies to connecting and to each read; expiry is reported as error
     * cause 3.
     */
    private final int timeoutMillis = 60 * 1000;
    private final int readChunkSize = 1024;
    /**
     * With 1024-byte reads, the buffer fills after five reads (5120 bytes) and the gate closes.
     */
    private final int maxBufferSize = 5 * 1024;

    private ByteArrayOutputStream responseBuffer;

    /**
     * The timestamp is sent as a parameter of every event this client raises, so native code can
     * tell which client an event came from.
     */
    public MTFPHttpClient(Context context, long timestamp) {
        DebugLog.logVerbose("MTFPHttpClient", "MTFHttpClient Construct");

        responseBuffer = new ByteArrayOutputStream();

        this.context = context;
        this.requestThread = null;
        this.requestHeaders = null;
        this.requestBodyBytes = null;
        this.proxyAddress = null;
        this.requestBody = null;
        this.locationUrl = null;
        this.method = METHOD_GET;
        this.port = 0;
        this.followRedirects = 0;
        this.consumeState = 0;
        this.bodyBytes = null;
        this.contentType = null;
        this.bodyLength = 0;

        this.requestStarted = 0;

        this.lock = new Object();

        this.timestamp = timestamp;
    }

    private void setWaitingForConsume() {
        synchronized (lock) {
            consumeState = 1;
        }
    }

    /**
     * Sends a three-parameter event: 3, the timestamp, and the cause. The shown code uses cause 2
     * for I/O failures or a missing stream, and cause 3 for a timeout.
     */
    private void notifyError(int cause) {
        event = new MTFPEvent("EN_00", 3);
        event.setParameter(0, event.new IntegerParameter(3));
        event.setParameter(1, event.new LongParameter(timestamp));
        event.setParameter(2, event.new IntegerParameter(cause));
        MTFPJNI.notifyEvent(event);
    }

    /**
     * Sends a two-parameter event: the progress value and the timestamp. The value is 0 after the
     * headers, 1 each time the buffer fills, and 2 at end of stream.
     */
    private void notifyProgress(int progress) {
        event = new MTFPEvent("EN_00", 2);
        event.setParameter(0, event.new IntegerParameter(progress));
        event.setParameter(1, event.new LongParameter(timestamp));
        MTFPJNI.notifyEvent(event);
    }

    /**
     * Read without the lock; the volatile field makes sFC's write from another thread visible
     * here.
     */
    private boolean isWaitingForConsume() {
        return (consumeState == 1);
    }

    /**
     * Aborts the active request by closing its connection and streams from the calling thread,
     * and releases a read loop that waits for sFC, so it meets the closed stream and ends.
     */
    public void CU() {
        if (this.requestThread != null) {
            this.requestThread.disconnect();
            sFC();
            // This is the only place requestThread is reset, and it lets the next sR start a fresh
            // request.
            this.requestThread = null;
        }
    }

    class HttpRequestThread extends Thread {
        String url = null;
        URL parsedUrl = null;

        URLConnection urlConnection = null;
        HttpURLConnection httpConnection = null;
        HttpsURLConnection httpsConnection = null;

        InputStream inputStream = null;
        OutputStream outputStream = null;

        byte[] readBuffer = new byte[readChunkSize];

        /**
         * Writes the outer fields method and requestHeaders and zeroes responseCode and
         * contentLength, so they describe the newest request. Exactly bodyLength bytes are copied
         * on the caller's thread, so requestBody must hold at least that many bytes or arraycopy
         * throws there.
         */
        public HttpRequestThread(String url, int method, String requestHeader, byte[] requestBody, int bodyLength) {
            this.url = url;
            requestHeaders = requestHeader;

            MTFPHttpClient.this.method = method;
            requestBodyBytes = new byte[bodyLength];
            System.arraycopy(requestBody, 0, requestBodyBytes, 0, bodyLength);

            MTFPHttpClient.this.responseCode = 0;
            MTFPHttpClient.this.contentLength = 0;

            DebugLog.logVerbose("MTFPHttpClient", "-- url --");
            DebugLog.logVerbose("MTFPHttpClient", this.url);
        }

        /*
            readResponse
         */
        private void readResponse(InputStream is) {
            // readSize shrinks so the buffer never goes past maxBufferSize. For example, at 4600
            // buffered bytes the next read asks for min(5120 - 4600, 1024) = 520. That read brings
            // the buffer to exactly 5120 and triggers the wait.
            int readSize = readChunkSize;
            while (true) {
                try {
                    // wait until the native side has taken the buffered data
                    if (isWaitingForConsume()) {
                        continue;
                    }
                    int read = is.read(readBuffer, 0, readSize);
                    // End of stream; bytes still in responseBuffer stay there for gRB after
                    // progress 2 is sent.
                    if (read < 0) {
                        notifyProgress(2);
                        break;
                    } else {
                        responseBuffer.write(readBuffer, 0, read);
                        if (responseBuffer.size() < maxBufferSize) {
                            int size = responseBuffer.size();
                            readSize = (maxBufferSize - size);
                            if (readSize > readChunkSize) {
                                readSize = readChunkSize;
                            }
                        } else {
                            // A full buffer sets consumeState to 1, which stops reading until sFC
                            // sets it to 2 after native code has drained the data with gRB.
                            setWaitingForConsume();
                            notifyProgress(1);
                        }
                    }
                } catch (IOException e) {
                    DebugLog.logError("MTFPHttpClient", "[Http Exception]");
                    DebugLog.logError("MTFPHttpClient", e.getMessage());
                    notifyError(2);
                    break;
                }
            }
        }

        /**
         * Splits the header string on CRLF and each line at its first ": ". For example, "Accept:
         * text/html" gives name "Accept" and value "text/html", while lines without ": " are
         * skipped. It must run before connect, because HttpURLConnection rejects
         * setRequestProperty once connected.
         */
        private void applyRequestHeaders() {
            if (requestHeaders != null) {
                String[] headers = requestHeaders.split("\r\n");
                String name = null;
                String value = null;
                int pos = 0;
                for (int i = 0; i < headers.length; i++) {
                    pos = headers[i].indexOf(": ", 0);
                    if (-1 < pos) {
                        name = headers[i].substring(0, pos);
                        value = headers[i].substring((pos + 2));
                        httpConnection.setRequestProperty(name, value);
                    }
                }
            }
        }

        /**
         * Called from CU on the caller's thread and from run's finally block; closing the streams
         * makes a read blocked on them fail with IOException.
         */
        public void disconnect() {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }

            closeQuietly(outputStream);
            outputStream = null;
            closeQuietly(inputStream);
            inputStream = null;
        }

        public void closeQuietly(Closeable closeable) {
            if (closeable == null) {
                return;
            }

            try {
                closeable.close();
            } catch (IOException ignoreRequested) {
            }
        }

        @Override
        public void run() {
            try {
                parsedUrl = new URL(url);

                if (proxyAddress != null) {
                    // The proxy is given as host and port joined by a colon; a value with no port
                    // part uses 8080.
                    String[] hostAndPort = proxyAddress.split(":");

                    String host = hostAndPort[0];
                    int port = hostAndPort.length >= 2 ? Integer.parseInt(hostAndPort[1]) : 8080;

                    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
                    urlConnection = parsedUrl.openConnection(proxy);

                } else {
                    urlConnection = parsedUrl.openConnection();
                }

                // timeout
                urlConnection.setReadTimeout(timeoutMillis);
                urlConnection.setConnectTimeout(timeoutMillis);

                httpConnection = (HttpURLConnection) urlConnection;

                // AutoRedirect (302)
                if (followRedirects != 0) {
                    httpConnection.setInstanceFollowRedirects(true);
                } else {
                    httpConnection.setInstanceFollowRedirects(false);
                }

                applyRequestHeaders();

                // Methods 0 to 3 choose the verb. For any other value no method is set and connect
                // is not called here, so getResponseCode below connects with HttpURLConnection's
                // default GET.
                if (method == METHOD_GET) {
                    httpConnection.setRequestMethod("GET");
                    httpConnection.connect();

                } else if (method == METHOD_POST || method == METHOD_PUT) {
                    if (method == METHOD_POST) {
                        httpConnection.setRequestMethod("POST");
                        // Output is enabled before the body is written below.
                        httpConnection.setDoOutput(true);

                    } else {
                        httpConnection.setRequestMethod("PUT");
                        httpConnection.setDoOutput(true);
                    }

                    httpConnection.setUseCaches(false);
                    httpConnection.connect();

                    // The body is sent only for POST and PUT; for GET and DELETE the copied
                    // requestBodyBytes are never written.
                    outputStream = new BufferedOutputStream(httpConnection.getOutputStream());

                    outputStream.write(requestBodyBytes);
                    outputStream.flush();

                    closeQuietly(outputStream);
                    outputStream = null;

                } else if (method == METHOD_DELETE) {
                    httpConnection.setRequestMethod("DELETE");
                    httpConnection.connect();
                }

                synchronized (lock) {
                    MTFPHttpClient.this.responseCode = httpConnection.getResponseCode();

                    String length = httpConnection.getHeaderField("Content-Length");
                    if (length == null || length.isEmpty()) {
                        MTFPHttpClient.this.contentLength = 0;

                    } else {
                        // A length that is not a plain int is unknown, as a missing header is.
                        try {
                            MTFPHttpClient.this.contentLength = Integer.parseInt(length);
                        } catch (NumberFormatException e) {
                            MTFPHttpClient.this.contentLength = 0;
                        }
                    }

                    locationUrl = httpConnection.getHeaderField("Location");
                    // The header values are published under the lock, and consumeState goes to 1 so
                    // the body is not read until native code calls sFC.
                    setWaitingForConsume();
                }

                // Sent only after the header values are published under the lock, so native code
                // can read them with gRH.
                notifyProgress(0);

                // HttpURLConnection throws IOException here for error statuses such as 404, which
                // leads to the catch below reading the error body instead.
                inputStream = httpConnection.getInputStream();

                if (inputStream != null) {
                    readResponse(inputStream);
                } else {
                    notifyError(2);
                }

            } catch (SocketTimeoutException e) {
                notifyError(3);
            } catch (IOException e) {
                // A nonzero responseCode means headers arrived, so the error body is delivered
                // like a normal one. Because consumeState is already 1, that read also waits for
                // sFC first.
                if (MTFPHttpClient.this.responseCode != 0) {
                    inputStream = httpConnection.getErrorStream();
                    if (inputStream != null) {
                        readResponse(inputStream);
                    } else {
                        DebugLog.logError("MTFPHttpClient", "[Http Exception]");
                        DebugLog.logError("MTFPHttpClient", e.getMessage());
                        notifyError(2);
                    }
                } else {
                    DebugLog.logError("MTFPHttpClient", "[Http Exception]");
                    DebugLog.logError("MTFPHttpClient", e.getMessage());
                    notifyError(2);
                }
            } finally {
                // Runs on every path, whether the read finished, failed or was aborted, so the
                // connection and streams are always closed when the thread ends.
                disconnect();
            }
        }
    }

    /**
     * Writes the UTF-8 bytes of Location at the buffer's current position. It returns -1 if
     * locationUrl is null or the buffer is too small. The buffer needs at least the byte count
     * that gRH returns.
     */
    public int gLU(Object buf) {
        ByteBuffer byteBuffer = (ByteBuffer) buf;
        byteBuffer.order(ByteOrder.nativeOrder());

        try {
            byteBuffer.put(locationUrl.getBytes("UTF-8"));
        } catch (Exception e) {
            DebugLog.logVerbose("MTFPHttpClient", "getLocationUrl error");
            return -1;
        }
        return 0;
    }

    /**
     * Layout: the byte count as a native-order int at index 0, then the bytes from position 4. For
     * example, a full buffer writes 5120 followed by 5120 bytes, so the buffer needs 5124 bytes of
     * capacity. The reset happens only after a successful copy, so on failure the data stays for
     * another attempt.
     */
    public int gRB(Object buf) {

        ByteBuffer byteBuffer = (ByteBuffer) buf;
        byteBuffer.order(ByteOrder.nativeOrder());

        try {

            byte[] bytes;
            bytes = responseBuffer.toByteArray();

            byteBuffer.putInt(0, responseBuffer.size());

            ((Buffer) byteBuffer).position(4);
            byteBuffer.put(bytes);

            responseBuffer.reset();

        } catch (Exception e) {

            DebugLog.logError("MTFPHttpClient", "getRequestBody error");
            DebugLog.logError("MTFPHttpClient", e.getMessage());
            return -1;
        }

        return 0;
    }

    /**
     * Writes the status at index 0 and Content-Length at index 4 (0 if missing or not a plain
     * int). It returns the UTF-8 length of Location, or 0 when there is none, which is the size
     * gLU will need.
     */
    public int gRH(Object buf) {

        ByteBuffer byteBuffer = (ByteBuffer) buf;
        byteBuffer.order(ByteOrder.nativeOrder());

        byteBuffer.putInt(0, responseCode);
        byteBuffer.putInt(4, contentLength);

        if (locationUrl != null) {
            return locationUrl.getBytes(StandardCharsets.UTF_8).length;

        } else {
            return 0;
        }
    }

    public void sC(String type) {
        contentType = type;
    }

    public void sC(byte[] bytes, int length) {
        bodyBytes = new byte[length];
        System.arraycopy(bytes, 0, bodyBytes, 0, length);
        bodyLength = length;
    }

    /**
     * Opens the gate readResponse waits on: after the headers it allows the first body read, and
     * after gRB it allows reading to go on. The write is not under the lock; volatile makes it
     * visible.
     */
    public void sFC() {
        consumeState = 2;
    }

    /**
     * Ignored while requestThread is non-null; otherwise responseBuffer is emptied before the new
     * thread starts, so bytes left from an earlier response are dropped.
     */
    public void sR(String url, int method, String requestHeader, byte[] requestBody, int bodyLength) {

        requestStarted = 1;
        if (requestThread == null) {
            responseBuffer.reset();
            requestThread = new HttpRequestThread(url, method, requestHeader, requestBody, bodyLength);
            requestThread.start();
        }
    }

    public void sR(String url, String requestHeader, String requestBody, int localtype) {

        requestStarted = 1;
        if (requestThread == null) {
            responseBuffer.reset();
        }
    }

    /**
     * Must come before sR, because run reads proxyAddress and followRedirects when it starts.
     */
    public void sSF(String address, int followRedirect, int port) {
        proxyAddress = address;
        followRedirects = followRedirect;
        this.port = port;
    }

    public void setRequestBody(String buf) {
        requestBody = buf;
    }

    /**
     * The next five-argument sR replaces this value with its own header argument, through the
     * request thread's constructor.
     */
    public void setRequestHeader(String buf) {
        requestHeaders = buf;
    }
}
