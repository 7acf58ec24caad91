/*
 * Computes a file's MD5 digest as a lower-case hex string. It reads the file in 4096-byte chunks,
 * so the whole file is never held in memory. Any failure is logged and reported as an empty
 * string.
 */
package com.baidu.library;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Util {
    /**
     * Lower-case hex MD5 of the file's bytes, or an empty string when the file cannot be read.
     */
    public static String calculateFileMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) > 0) {
                md5.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md5.digest()) {
                // Masking with 0xff gives two digits per byte, for example byte -1 becomes ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.log("md5 of " + path + " failed: ", e);
            return "";
        }
    }
}
