package com.baidu.library;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An app-supplied copy whose md5 does not match: the installed engine is loaded instead. */
@RunWith(RobolectricTestRunner.class)
public class AppDownloadedSoMismatchTest {
    @Test
    public void appCopyWithAWrongMd5FallsBackToTheInstalledEngine() throws Exception {
        // An md5 of "0" can never match, so start-up has to fall back to the installed engine.
        // This is its own class because a native library loads only once per JVM.
        String maps = AppDownloadedSoTest.startWithAppCopy(false);
        assertTrue(maps.contains(AppDownloadedSoTest.INSTALLED));
        assertFalse(maps.contains(AppDownloadedSoTest.copyPath));
    }
}
