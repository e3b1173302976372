/*
 * Runs MTFPHttpClient against a local HTTP server and reads each response the way the engine does,
 * through the EN_00 calls recorded by Engine and the client's read methods. run() follows the
 * progress codes seen here: 0 means the head can be read through gRH and gLU, 1 a body chunk
 * through gRB, 2 the last chunk, and 3 an error with its cause. After each event that is not
 * final, run() answers with sFC. The tests cover chunking a large body, sending a body, the
 * request thread after CU is called, an unparsable Content-Length, an error status and a refused
 * connection.
 */
package tw.com.melvinor.android.mhxr.mycard;

import static org.junit.Assert.*;
import static tw.com.melvinor.android.mhxr.mycard.EngineCalls.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String receivedHeader;
    private final ByteArrayOutputStream receivedBody = new ByteArrayOutputStream();

    @Before
    public void startServer() throws IOException {
        Engine.clear();
        // Port 0 lets the system pick a free port, which base then records.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            receivedHeader = exchange.getRequestHeaders().getFirst("X-Hunter");
            exchange.getRequestBody().transferTo(receivedBody);
            String path = exchange.getRequestURI().getPath();
            // /big answers with 12345 patterned bytes, and every other path answers with "method "
            // plus the request method, so a test can see which method arrived. /missing answers
            // with status 404.
            byte[] body = path.equals("/big") ? bigBody() : ("method " + exchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
            int status = path.equals("/missing") ? 404 : 200;
            // Every response carries this Location header, which run() reads back through gLU.
            exchange.getResponseHeaders().add("Location", "http://127.0.0.1/next");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static byte[] bigBody() {
        byte[] body = new byte[12345];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31);
        }
        return body;
    }

    /** What the engine reads of one request, following its EN_00 events as the engine does. */
    private static class Response {
        /**
         * Filled by run(): status and length from the head, the body bytes and the number of
         * chunks that carried them, and errorCause, which stays at -1 unless an error event came.
         */
        int status, length, chunks;
        String location;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int errorCause = -1;
    }

    private static Response run(MTFPHttpClient client) {
        Response response = new Response();
        // seen counts the EN_00 calls already handled; each pass waits for one more call and then
        // reads it.
        int seen = 0;
        while (true) {
            final int next = seen;
            waitFor(() -> named("EN_00").size() > next);
            Object[] args = named("EN_00").get(seen++).args;
            // Every event carries the id 77 passed to the constructor.
            assertEquals(77L, args[1]);
            int progress = (Integer) args[0];
            if (progress == 3) {
                response.errorCause = (Integer) args[2];
                return response;
            }
            if (progress == 0) {
                // gRH fills the 8-byte head with status and length as native-order ints and
                // returns the byte length of the location. That length sizes the buffer gLU fills.
                ByteBuffer head = ByteBuffer.allocate(8);
                int locationLength = client.gRH(head);
                head.order(ByteOrder.nativeOrder());
                response.status = head.getInt(0);
                response.length = head.getInt(4);
                ByteBuffer location = ByteBuffer.allocate(locationLength);
                client.gLU(location);
                response.location = new String(location.array(), StandardCharsets.UTF_8);
            } else {
                // A chunk holds a 4-byte size followed by at most 5 KiB of data, so the buffer is
                // sized for the largest chunk.
                ByteBuffer chunk = ByteBuffer.allocate(4 + 5 * 1024);
                client.gRB(chunk);
                int size = chunk.getInt(0);
                assertTrue(size <= 5 * 1024);
                response.body.write(chunk.array(), 4, size);
                response.chunks++;
                if (progress == 2) {
                    return response;
                }
            }
            // Each event that is not final is answered with sFC before run() waits for the next
            // one, as the engine does.
            client.sFC();
        }
    }

    @Test
    public void getReadsStatusLengthLocationAndTheWholeBodyInChunks() {
        MTFPHttpClient client = new MTFPHttpClient(RuntimeEnvironment.getApplication(), 77L);
        // The header text has an X-Empty line with no value next to X-Hunter, and the server still
        // sees X-Hunter as Ace. The 12345 bytes, in chunks of at most 5120, take three chunks:
        // 5120, 5120 and 2105.
        client.sR(base + "/big", 0, "X-Hunter: Ace\r\nX-Empty: \r\n", new byte[0], 0);
        Response response = run(client);

        assertEquals("Ace", receivedHeader);
        assertEquals(200, response.status);
        assertEquals(12345, response.length);
        assertEquals("http://127.0.0.1/next", response.location);
        assertArrayEquals(bigBody(), response.body.toByteArray());
        assertEquals(3, response.chunks);
    }

    @Test
    public void postAndPutSendTheBody() {
        MTFPHttpClient client = new MTFPHttpClient(RuntimeEnvironment.getApplication(), 77L);
        byte[] body = "quest=42&extra".getBytes(StandardCharsets.UTF_8);
        // Only the first 8 bytes of the body, "quest=42", reach the server. Method 1 arrives as
        // POST; with 2 the same body is sent as PUT.
        client.sR(base + "/post", 1, "", body, 8);
        Response response = run(client);
        assertEquals("quest=42", receivedBody.toString());
        assertEquals("method POST", response.body.toString());

        // Clearing the recorded calls restarts the EN_00 count that run() uses, and the server's
        // body buffer is reset for the second request.
        Engine.clear();
        receivedBody.reset();
        MTFPHttpClient put = new MTFPHttpClient(RuntimeEnvironment.getApplication(), 77L);
        put.sR(base + "/put", 2, "", body, 8);
        assertEquals("method PUT", run(put).body.toString());
        assertEquals("quest=42", receivedBody.toString());
    }

    @Test
    public void abortWhileTheEngineHoldsTheHeadersEndsTheRequest() throws Exception {
        MTFPHttpClient client = new MTFPHttpClient(RuntimeEnvironment.getApplication(), 77L);
        // A null header text is accepted. The test waits for the first event and never answers it;
        // after CU, the request thread must end within 5 s.
        client.sR(base + "/big", 0, null, new byte[0], 0);
        waitFor(() -> !named("EN_00").isEmpty());
        Thread request = ReflectionHelpers.getField(client, "requestThread");
        client.CU();
        request.join(5000);
        assertFalse(request.isAlive());
    }

    @Test
    public void contentLengthThatIsNotAnIntIsUnknown() throws Exception {
        // A raw socket server answers with a Content-Length that is not a number and then closes
        // the connection. The client reports length 0 and still reads the two body bytes.
        try (ServerSocket raw = new ServerSocket(0)) {
            Thread server = new Thread(() -> {
                try (Socket socket = raw.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 12 bytes\r\nConnection: close\r\n\r\nhi"
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            });
            server.start();
            MTFPHttpClient client = new MTFPHttpClient(RuntimeEnvironment.getApplication(), 77L);
            client.sR("http://127.0.0.1:" + raw.getLocalPort() + "/", 0, null, new byte[0], 0);
            Response response = run(client);
            assertEquals(200, response.status);
            assertEquals(0, response.length);
            assertEquals("hi", response.body.toString());
        }
    }

    @Test
    public void errorStatusIsReadFromTheErrorStream() {
        MTFPHttpClient client = new MTFPHttpClient(RuntimeEnvironment.getApplication(), 77L);
        // With method 3 the server sees DELETE, and the body of the 404 response is still
        // delivered in chunks.
        client.sR(base + "/missing", 3, null, new byte[0], 0);
        Response response = run(client);
        assertEquals(404, response.status);
        assertEquals("method DELETE", response.body.toString());
    }

    @Test
    public void refusedConnectionGivesCauseTwo() throws IOException {
        // The port is freed before the request, so nothing listens on it and the connection is
        // refused; the cause reported is 2.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        MTFPHttpClient client = new MTFPHttpClient(RuntimeEnvironment.getApplication(), 77L);
        client.sR("http://127.0.0.1:" + port + "/", 0, null, new byte[0], 0);
        assertEquals(2, run(client).errorCause);
    }
}
