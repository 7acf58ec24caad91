/*
 * Takes the P2P singleton through a failed start-up, a successful one with the engine EngineHost
 * installs, and shut-down, with a Recorder standing in for the app. The first yunP2PInit runs
 * before any context is set, so it must return false and log "library loaded failed" under tag
 * P2P. After the context and DEVICE_ID are set, start-up succeeds. The test then checks the
 * version, clientInfo.txt and the statistics line.
 */
package com.baidu.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Start-up with the installed engine, and shut-down. */
@RunWith(RobolectricTestRunner.class)
public class P2PStartTest {
    @Test
    public void startUpLoadsTheInstalledEngineAndShutDownStopsIt() throws Exception {
        P2P p2p = P2P.getInstance();
        assertFalse("no context yet", p2p.yunP2PInit());
        assertTrue(ShadowLog.getLogsForTag("P2P").stream().anyMatch(log -> log.msg.equals("library loaded failed")));

        Recorder app = new Recorder();
        p2p.setP2SPCallbackImpl(app);
        Context context = EngineHost.context();
        p2p.setAndroidContext(context);
        p2p.setParameter(Key.DEVICE_ID, "d1");
        assertTrue(p2p.yunP2PInit());
        assertEquals(EngineHost.ENGINE_VERSION, p2p.getVersion());
        File dataDir = context.getFilesDir();
        assertEquals(EngineHost.ENGINE_VERSION,
                new JSONObject(EngineHost.read(new File(dataDir, "clientInfo.txt"))).getString("version"));
        String engine = EngineHost.ENGINE_DIR + "/libjni-kernel.so";
        assertTrue(EngineHost.read(new File(dataDir, "p2p_statistics.log")).contains(
                "@#soversion=" + EngineHost.ENGINE_VERSION + "@#appversion=0.0.0.0@#method=yunP2PInit@#result=0@#reason=ok@#sdkpath="
                + Base64.encodeToString(engine.getBytes("UTF-8"), Base64.NO_WRAP) + "@#sdkmd5=" + Md5Util.calculateFileMd5(engine)));
        // The return value is ignored because the answer comes back through onGetParameter. It
        // shows that a parameter stored before start-up reached the engine.
        p2p.getParameter(Key.DEVICE_ID);
        assertEquals("stored parameters reach the engine", "onGetParameter:SUCCESS,DEVICE_ID,d1", app.next());

        assertEquals(0, p2p.yunP2PUninit());
        assertEquals(-1, p2p.controlTask("g1", Operation.P2P_START));
        assertEquals("0.0.0.0", p2p.getVersion());
        assertEquals(-1, p2p.yunP2PUninit());
    }
}
