/*
 * Starts a local HttpServer whose /dmp handler records each request's method, query string and
 * body. It then calls Uploader.upload with the temporary folder and the debug log's path. The test
 * asserts three things: the .dmp file and then the log are each posted once, with device id,
 * version and file name in the query; notes.txt is never sent; and afterwards only the dump is
 * deleted.
 */
package com.baidu.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dump upload to a local dump server. */
@RunWith(RobolectricTestRunner.class)
public class UploaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dumpsAndDebugLogAreSentAndOnlyDumpsDeleted() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/dmp", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // Length -1 means an empty response body. The exchange is closed before the entry is
            // queued, so the response is already sent when the test reads it.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " " + body);
        });
        server.start();
        try {
            File dir = tmp.getRoot();
            File dump = tmp.newFile("crash.dmp");
            File other = tmp.newFile("notes.txt");
            File log = tmp.newFile("debug.log");
            Files.write(dump.toPath(), "dump".getBytes("UTF-8"));
            Files.write(log.toPath(), "log".getBytes("UTF-8"));
            Uploader.upload("http://localhost:" + server.getAddress().getPort() + "/dmp", "dev1",
                    dir.getPath() + '/', log.getPath(), "2.2.61.5");
            assertEquals("POST deviceid=dev1&version=2.2.61.5&filename=crash.dmp dump", received.poll(5, TimeUnit.SECONDS));
            assertEquals("POST deviceid=dev1&version=2.2.61.5&filename=debug.log log", received.poll(5, TimeUnit.SECONDS));
            // Deletion may come after the second request is recorded, so the test polls up to 50 ×
            // 100 ms = 5 s for the dump to disappear.
            for (int i = 0; i < 50 && dump.exists(); i++) {
                Thread.sleep(100);
            }
            assertFalse(dump.exists());
            assertTrue(log.exists() && other.exists());
            // A short wait confirms that no third request, such as one for notes.txt, was made.
            assertEquals(null, received.poll(200, TimeUnit.MILLISECONDS));
        } finally {
            server.stop(0);
        }
    }
}
