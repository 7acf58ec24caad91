/*
 * Checks that each static file method of P2P forwards its arguments to the FileCallback given to
 * setFileCallbackImpl and returns its answer. With no callback, or one that throws, each returns a
 * fixed default: -1, false, 0 or an empty string.
 */
package com.baidu.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** File requests from the engine, through the app's FileCallback. */
@RunWith(RobolectricTestRunner.class)
public class FileCallbackTest {
    /** Answers each request from its arguments; with fail set, throws instead. */
    private static class AppFiles implements FileCallback {
        /**
         * When true, every method throws before computing its answer.
         */
        final boolean fail;

        AppFiles(boolean fail) {
            this.fail = fail;
        }

        private void check() {
            if (fail) {
                throw new IllegalStateException("app failure");
            }
        }

        /**
         * Each answer is computed from the arguments, so an assert also proves the arguments
         * arrived. For example, "/a/b" and "rw+" give 4 + 3 = 7.
         */
        public int onOpenFile(String path, String mode) { check(); return path.length() + mode.length(); }
        public boolean onFileExist(String path, boolean isUri) { check(); return isUri; }
        public int onRemoveFile(String path, boolean isUri) { check(); return isUri ? 1 : 2; }
        public long onDiskSpareSpace(String path) { check(); return 1L << 40; }
        public String onFilesystemName(String path) { check(); return "fs" + path; }
        public String onConvertUri2Path(String uri) { check(); return uri.substring(10); }
        public String onConvertPath2Uri(String path, boolean isUri) { check(); return "content://" + path + isUri; }
    }

    @Test
    public void requestsReachTheAppFileCallback() {
        P2P.getInstance().setFileCallbackImpl(new AppFiles(false));
        assertEquals(7, P2P.staticOpenFile("/a/b", "rw+"));
        assertTrue(P2P.staticFileExist("/a", true));
        assertEquals(2, P2P.staticRemoveFile("/a", false));
        assertEquals(1L << 40, P2P.staticDiskSpareSpace("/a"));
        assertEquals("fs/a", P2P.staticFilesystemName("/a"));
        assertEquals("a/b", P2P.staticConvertUri2Path("content://a/b"));
        assertEquals("content:///afalse", P2P.staticConvertPath2Uri("/a", false));
    }

    @Test
    public void defaultsWithoutOrWithFailingFileCallback() {
        // A null callback and one that throws must yield the same defaults.
        for (FileCallback files : new FileCallback[]{null, new AppFiles(true)}) {
            P2P.getInstance().setFileCallbackImpl(files);
            assertEquals(-1, P2P.staticOpenFile("/a", "r"));
            assertFalse(P2P.staticFileExist("/a", true));
            // The default is -1, although the working callback only answers 1 or 2.
            assertEquals(-1, P2P.staticRemoveFile("/a", true));
            assertEquals(0, P2P.staticDiskSpareSpace("/a"));
            assertEquals("", P2P.staticFilesystemName("/a"));
            assertEquals("", P2P.staticConvertUri2Path("content://a"));
            assertEquals("", P2P.staticConvertPath2Uri("/a", true));
        }
    }
}
