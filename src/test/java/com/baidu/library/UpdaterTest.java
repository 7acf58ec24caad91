/*
 * Runs Updater against a local HttpServer, then reads the library file to see whether it was
 * replaced. The server serves an update description at /update and a gzip-compressed module at
 * /module.gz. setUp builds the gzip body and its MD5 before each test. update writes "old engine"
 * into a fresh folder, fills in the module's name, url and md5, and sets updateJson for the server
 * to return. It then runs Updater on the calling thread with CURRENT as the installed version.
 * moduleRequests counts downloads, which separates modules rejected before download from those
 * rejected after.
 */
package com.baidu.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Engine update against a local update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * The version Updater is told is installed; every rule in versionRules is judged against it.
     */
    private static final String CURRENT = "2.2.61.5";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String base;
    private byte[] gz;
    private String gzMd5;
    private String updateJson;
    /**
     * Atomic because the server's handler thread increments it while the test thread reads it.
     */
    private final AtomicInteger moduleRequests = new AtomicInteger();
    private File lib;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write("new engine".getBytes("UTF-8"));
        }
        gz = bytes.toByteArray();
        // The MD5 of the compressed bytes, written as 32 lowercase hex digits with leading zeros
        // kept by %032x. update sends it in upper case, and the newer-module test still expects
        // the install, so Updater's comparison ignores case.
        gzMd5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(gz)));
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // updateJson is read when each request arrives, so every update call can serve a different
        // description.
        server.createContext("/update", exchange -> send(exchange, updateJson.getBytes("UTF-8")));
        server.createContext("/module.gz", exchange -> {
            moduleRequests.incrementAndGet();
            send(exchange, gz);
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs an update offering the module (name, url and md5 filled in) and returns the library's text. */
    private String update(JSONObject module) throws Exception {
        File dir = tmp.newFolder();
        lib = new File(dir, "libjni-kernel.so");
        Files.write(lib.toPath(), "old engine".getBytes("UTF-8"));
        module.put("name", "libjni-kernel.so").put("url", base + "/module.gz");
        // Filled in only when the test gave none, so md5MismatchKeepsTheOldFile can pass the wrong
        // value "0".
        if (!module.has("md5")) {
            module.put("md5", gzMd5.toUpperCase());
        }
        updateJson = new JSONObject().put("android-p2p", module).toString();
        // Both directory arguments are the same fresh folder. run executes on this thread, so its
        // result can be read right after it returns.
        new Updater(CURRENT, base + "/update", dir.getPath(), dir.getPath()).run();
        // In every case the downloaded .gz must be gone once run returns.
        assertFalse(new File(dir, "libjni-kernel.so.gz").exists());
        return new String(Files.readAllBytes(lib.toPath()), "UTF-8");
    }

    @Test
    public void newerModuleIsDownloadedAndUnpacked() throws Exception {
        assertEquals("new engine", update(new JSONObject().put("version", "2.2.61.9").put("jar", "2.2.61.1")));
        // A successful update leaves no ".p2p.old" copy behind.
        assertFalse(new File(lib.getPath() + ".p2p.old").exists());
    }

    @Test
    public void md5MismatchKeepsTheOldFile() throws Exception {
        assertEquals("old engine", update(new JSONObject().put("version", "2.2.61.9").put("jar", "2.2.61.1").put("md5", "0")));
        // The module was fetched once, and the checksum mismatch still kept the old file.
        assertEquals(1, moduleRequests.get());
    }

    @Test
    public void versionRules() throws Exception {
        assertEquals("old engine", update(new JSONObject().put("version", "2.2.61.9").put("jar", "2.2.60.1")));
        assertEquals("old engine", update(new JSONObject().put("version", "2.2.61.9").put("jar", "2.2.61.1")
                .put("not_from", "[\"2.2.61.1-2.2.61.5\"]")));
        assertEquals("old engine", update(new JSONObject().put("version", CURRENT).put("jar", "2.2.61.1")));
        // None of those three cases downloaded anything.
        assertEquals(0, moduleRequests.get());
        assertEquals("new engine", update(new JSONObject().put("version", "2.2.61.1").put("jar", "2.2.61.1")
                .put("only_from", "[\"2.2.61.5\"]")));
    }
}
