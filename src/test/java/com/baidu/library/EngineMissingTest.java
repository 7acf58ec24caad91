package com.baidu.library;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start-up on a device without the installed engine: pom.xml runs it with an empty library path. */
@RunWith(RobolectricTestRunner.class)
public class EngineMissingTest {
    @Test
    public void startUpWithoutTheEngineReturnsFalse() throws Exception {
        P2P p2p = P2P.getInstance();
        p2p.setAndroidContext(EngineHost.context());
        assertFalse(p2p.yunP2PInit());
        File statistics = new File(P2P.staticGetAppDataDir(), "p2p_statistics.log");
        // Start-up failure is still written as a statistics line, with result -1 and the error's
        // class name.
        assertTrue(EngineHost.read(statistics).contains("method=yunP2PInit@#result=-1@#reason=java.lang.UnsatisfiedLinkError"));
    }
}
