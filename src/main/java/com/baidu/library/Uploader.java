/*
 * Collects every file ending in .dmp from a directory. On one new background thread, each is
 * POSTed as a raw octet-stream body to the given URL with deviceid, version and filename query
 * parameters, and a dump is deleted only when the server answered 2xx. When a debug log path is
 * given, that file is posted after the dumps and is never deleted. The caller returns at once, and
 * results are reported only through the Logger.
 */
package com.baidu.library;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the engine's crash dumps (*.dmp in the given directory) to the dump server, each as the
 * body of a POST carrying the device id, the version and the file name, and deletes each dump the
 * server has taken. In debug mode the debug log is sent too, and kept.
 */
public class Uploader {
    private static final String DMP_APPENDIX = ".dmp";
    private static final int connectionTimeOutMillis = 3000;

    public static void upload(final String url, final String deviceId, final String dir,
                              final String debugLogPath, final String version) {
        File[] dumps = new File(dir).listFiles(new FilenameFilter() {
            public boolean accept(File d, String name) {
                return name.endsWith(DMP_APPENDIX);
            }
        });
        // listFiles returns null when the directory is missing or unreadable. Swapping in an empty
        // array lets the code below treat that like a directory with no dumps.
        final File[] files = dumps == null ? new File[0] : dumps;
        // With nothing to send, no thread is started.
        if (files.length == 0 && debugLogPath == null) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                for (File dump : files) {
                    if (post(url, deviceId, version, dump) && !dump.delete()) {
                        Logger.log("delete " + dump + " failed");
                    }
                }
                if (debugLogPath != null) {
                    post(url, deviceId, version, new File(debugLogPath));
                }
            }
        }).start();
    }

    private static boolean post(String url, String deviceId, String version, File file) {
        HttpURLConnection con = null;
        try {
            // String.valueOf turns a null id or version into the text null, so encode is never
            // handed a null.
            String query = "deviceid=" + URLEncoder.encode(String.valueOf(deviceId), "UTF-8") +
                    "&version=" + URLEncoder.encode(String.valueOf(version), "UTF-8") +
                    "&filename=" + URLEncoder.encode(file.getName(), "UTF-8");
            con = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?") + query).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/octet-stream");
            con.setConnectTimeout(connectionTimeOutMillis);
            con.setReadTimeout(connectionTimeOutMillis);
            // Try-with-resources closes the output stream, which ends the body before
            // getResponseCode reads the reply.
            try (InputStream in = new FileInputStream(file); OutputStream out = con.getOutputStream()) {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            }
            int code = con.getResponseCode();
            Logger.log(String.format("upload %s: %d", file, code));
            // Integer division maps 200 to 299 onto 2, so only success codes count. A 302 gives 3,
            // and its dump is kept.
            return code / 100 == 2;
        } catch (Exception e) {
            Logger.log("upload " + file + " failed: ", e);
            return false;
        } finally {
            // Disconnecting in finally releases the connection on both the success and the error
            // path.
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
