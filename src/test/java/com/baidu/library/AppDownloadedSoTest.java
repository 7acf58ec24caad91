/*
 * Checks that the engine loads from an app-supplied copy when setUseAppDownloadedSo and
 * setAppDownloadedSoPath are called before setAndroidContext and yunP2PInit. startWithAppCopy is
 * shared with the mismatch test. It copies the installed library into the files directory, plants
 * an older versioned file, runs start-up and returns /proc/self/maps so each test can see which
 * library path was mapped.
 */
package com.baidu.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An app-supplied copy of the engine; its fallback is AppDownloadedSoMismatchTest (one load per JVM). */
@RunWith(RobolectricTestRunner.class)
public class AppDownloadedSoTest {
    static final String INSTALLED = EngineHost.ENGINE_DIR + "/libjni-kernel.so";
    static String copyPath;

    /**
     * Starts after the app has turned on its copy and set its path, both before start-up; returns
     * this process's memory map.
     */
    static String startWithAppCopy(boolean rightMd5) throws Exception {
        Context context = EngineHost.context();
        File dir = context.getFilesDir();
        File copy = new File(dir, "p2psdk_" + EngineHost.ENGINE_VERSION + ".so");
        copyPath = copy.getPath();
        Files.copy(Paths.get(INSTALLED), copy.toPath());
        // This older versioned file must be removed by start-up, as the assert after yunP2PInit
        // requires.
        File older = new File(dir, "p2psdk_2.2.61.1.so");
        assertTrue(older.createNewFile());
        // Upper-case, 32-digit, zero-padded hex of the copy's MD5. The other case passes "0"
        // instead.
        String md5 = rightMd5 ? String.format("%032X", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(Files.readAllBytes(copy.toPath())))) : "0";
        P2P p2p = P2P.getInstance();
        p2p.setUseAppDownloadedSo(true);
        p2p.setAppDownloadedSoPath(copyPath, md5);
        p2p.setAndroidContext(context);
        assertTrue(p2p.yunP2PInit());
        assertFalse(older.exists());
        assertTrue(copy.exists());
        // /proc/self/maps lists every file mapped into this process, so a loaded library shows up
        // by its path.
        return new String(Files.readAllBytes(Paths.get("/proc/self/maps")), "UTF-8");
    }

    @Test
    public void appCopyWithTheRightMd5IsLoaded() throws Exception {
        String maps = startWithAppCopy(true);
        assertTrue(maps.contains(copyPath));
        assertFalse(maps.contains(INSTALLED));
        P2P p2p = P2P.getInstance();
        // Turning the flag off is written to update.cfg next to the copy, while the stored path is
        // kept, as the asserts below read back.
        p2p.setUseAppDownloadedSo(false);
        JSONObject config = p2p.readJsonObjectFromFile(new File(new File(copyPath).getParent(), "update.cfg").getPath(), true);
        assertFalse(config.getJSONObject("so-update").getBoolean("use-app-downloaded-so"));
        assertEquals(copyPath, config.getJSONObject("so-update").getString("app-downloaded-so-path"));
    }
}
