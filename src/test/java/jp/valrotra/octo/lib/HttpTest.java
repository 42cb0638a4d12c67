/*
 * Tests Http.downloadFile against a local JDK HttpServer on a random loopback port that serves a
 * 20,000-byte random body, a short text, and 404 for any other path. Each download runs as a real
 * background task; finish waits for it, drains the main looper so the callback fires, and checks
 * it fired exactly once. The cases cover byte-exact copies, the overWrite switch, HTTP and
 * connection failures that must leave no file behind, and a malformed URL that yields no task at
 * all.
 */
package jp.valrotra.octo.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    /** What the game's callback heard. */
    static class Result implements IHttpCallback {
        String savedPath;
        int statusCode;
        String message;
        /**
         * Counts both callbacks together, so finish can require exactly one call whichever outcome
         * it was.
         */
        int calls;

        @Override
        public void onSuccess(String filePath) {
            savedPath = filePath;
            calls++;
        }

        @Override
        public void onFailure(int statusCode, String message) {
            this.statusCode = statusCode;
            this.message = message;
            calls++;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] bigBody = new byte[20_000];
    private final byte[] smallBody = "hello kotobuki".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Seed 1 makes the big body the same on every run, so a mismatch always points at the
        // download.
        new Random(1).nextBytes(bigBody);
        // Port 0 lets the system pick a free port; base reads the actual port back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/big.bin") ? bigBody : path.equals("/small.txt") ? smallBody : null;
            // A length of -1 tells HttpServer there is no body, so 404 replies are headers only.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Result finish(HttpAsyncTask task, Result result) throws Exception {
        // Waits for the background work only; the callback is posted to the main looper, which
        // idle() then runs.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, result.calls);
        return result;
    }

    private Result download(String url, File target, boolean overWrite) throws Exception {
        Result result = new Result();
        return finish(Http.downloadFile(url, target.getPath(), overWrite, result), result);
    }

    @Test
    public void downloadsFilesByteForByte() throws Exception {
        File big = new File(folder.getRoot(), "big.bin");
        File small = new File(folder.getRoot(), "small.txt");
        Result first = new Result();
        Result second = new Result();
        // Both tasks are started before either is awaited, so the two downloads can overlap and
        // share the buffer pool.
        HttpAsyncTask bigTask = Http.downloadFile(base + "/big.bin", big.getPath(), first);
        HttpAsyncTask smallTask = Http.downloadFile(base + "/small.txt", small.getPath(), second);
        assertEquals(big.getPath(), finish(bigTask, first).savedPath);
        assertEquals(small.getPath(), finish(smallTask, second).savedPath);
        assertArrayEquals(bigBody, Files.readAllBytes(big.toPath()));
        assertArrayEquals(smallBody, Files.readAllBytes(small.toPath()));
    }

    @Test
    public void keepsAnExistingFileUnlessOverWrite() throws Exception {
        File target = folder.newFile("small.txt");
        Files.write(target.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // With overWrite false the existing "old" content stays and the callback still reports
        // success with the path.
        assertEquals(target.getPath(), download(base + "/small.txt", target, false).savedPath);
        assertArrayEquals("old".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(target.toPath()));
        // With overWrite true the same call replaces "old" with the served text.
        assertEquals(target.getPath(), download(base + "/small.txt", target, true).savedPath);
        assertArrayEquals(smallBody, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void failuresReportAndLeaveNoFile() throws Exception {
        File target = new File(folder.getRoot(), "missing.bin");
        Result notFound = download(base + "/missing.bin", target, true);
        assertEquals(404, notFound.statusCode);
        assertNull(notFound.savedPath);

        int closedPort;
        // Binding port 0 and closing the socket gives a port nothing listens on, so the connection
        // is refused and an IOException reaches onFailure with -1.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Result unreachable = download("http://127.0.0.1:" + closedPort + "/big.bin", target, true);
        assertEquals(-1, unreachable.statusCode);
        assertNull(unreachable.savedPath);
        assertFalse(target.exists());
        // An empty folder also proves no ".part" file was left by either failure.
        assertEquals(0, folder.getRoot().list().length);

        Result malformed = new Result();
        // The malformed URL yields null and no callback ever fires, even after the looper is
        // drained.
        assertNull(Http.downloadFile("not a url", target.getPath(), malformed));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, malformed.calls);
    }
}
