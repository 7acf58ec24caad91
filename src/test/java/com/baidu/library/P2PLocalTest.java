/*
 * Checks the parts of P2P that work before the engine is loaded, by reading the files P2P writes
 * under the app's files directory. Before each test, setUp gives the singleton the Robolectric
 * application context and remembers that directory. read returns a file's text, or an empty string
 * when the file does not exist. The log-interface test works by name: setLogInterface receives
 * this class's name and the names of its two static methods, which record into appLogs.
 */
package com.baidu.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What P2P does without the engine: debug log, statistics lines, the app's log interface, update.cfg. */
@RunWith(RobolectricTestRunner.class)
public class P2PLocalTest {
    /**
     * Static and never cleared, so the size check in appLogIsCalled counts every appLog call made
     * through this class so far.
     */
    static final List<String> appLogs = new ArrayList<String>();
    private final P2P p2p = P2P.getInstance();
    private File dataDir;

    /** The app's log interface, named to setLogInterface. */
    public static String randomLogId() {
        // A fixed value, so the test can compare it with what staticMazuGetRandomLogId returns.
        return "log-id-42";
    }

    public static void appLog(int level, String appName, String filename, String msg) {
        appLogs.add(level + "|" + appName + "|" + filename + "|" + msg);
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        p2p.setAndroidContext(context);
        dataDir = context.getFilesDir();
    }

    private String read(String name) throws Exception {
        File file = new File(dataDir, name);
        // A missing file reads as "", so an assertion fails on content rather than with an
        // exception.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    @Test
    public void debugLogIsWrittenOnlyWhileLogIsOn() throws Exception {
        p2p.logOn();
        Logger.log("while on");
        // Checked between logOn and logOff, while debug mode is still on.
        assertTrue(P2P.staticGetDebugMode());
        p2p.logOff();
        Logger.log("while off");
        String log = read("p2p_debug.log");
        assertTrue(log, log.contains("while on"));
        assertFalse(log.contains("while off"));
    }

    @Test
    public void statisticsLinesCarryTheUserFields() throws Exception {
        p2p.setParameter(Key.USER_ID, "u1");
        p2p.setParameter(Key.EXTRA_URL_PARAMS, "{\"version_app\":\"9.1\"}");
        // DEVICE_ID is not set in this test, so the expected lines carry deviceid=null. The
        // version_app from EXTRA_URL_PARAMS shows up as appversion=9.1.
        p2p.setAndroidContext(RuntimeEnvironment.getApplication());
        // Without yunP2PInit, both creates return -1 with reason p2p_not_init, and each appends a
        // line. endsWith checks those two lines in order. The universal line also carries
        // placeholder ua and cookie values, and createid=null from the empty TaskCreateInfo.
        assertEquals(-1, p2p.createP2SPTask("g1", 10, "/l", "/s", "u", false));
        assertEquals(-1, p2p.createUniversalTask(new TaskCreateInfo()));
        assertTrue(read("p2p_statistics.log").endsWith(
                "@#uid=u1@#deviceid=null@#appversion=9.1@#method=createP2SPTask@#result=-1@#reason=p2p_not_init@#fgid=g1\n"
                + "ua=NULL_USER_AGENT@#cookie=NULL_USER_COOKIE@#uid=u1@#deviceid=null@#appversion=9.1@#"
                + "createid=null@#method=createUniversalTask@#result=-1@#reason=p2p_not_init\n"));
    }

    @Test
    public void appLogInterfaceIsCalled() {
        p2p.setLogInterface(true, P2PLocalTest.class.getName(), "randomLogId", "appLog");
        assertEquals("log-id-42", P2P.staticMazuGetRandomLogId());
        P2P.staticMazuLog(3, "app", "main.c", "hello");
        assertEquals("[3|app|main.c|hello]", appLogs.toString());
        // With a class name that does not resolve, the log id comes back as "" and mazuLog records
        // nothing, so appLogs keeps its single earlier entry.
        p2p.setLogInterface(true, "no.such.Class", "randomLogId", "appLog");
        assertEquals("", p2p.mazuGetRandomLogId());
        p2p.mazuLog(3, "app", "main.c", "lost");
        assertEquals(1, appLogs.size());
    }

    @Test
    public void updateConfigIsStoredEncrypted() throws Exception {
        String path = new File(dataDir, "update.cfg").getPath();
        JSONObject config = new JSONObject().put("so-update", new JSONObject().put("use-app-downloaded-so", true));
        // The true flag applies to both the write and the read. The key text must not appear in
        // the raw file, yet reading with the same flag gives back the same JSON.
        p2p.writeJsonObjectToFile(path, config, true);
        assertFalse(read("update.cfg").contains("so-update"));
        assertEquals(config.toString(), p2p.readJsonObjectFromFile(path, true).toString());
    }
}
