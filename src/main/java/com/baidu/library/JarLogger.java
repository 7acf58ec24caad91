/*
 * Builds statistics lines and sends each to the debug Logger and to an append-mode file in the app
 * data directory. open or setParam replaces a shared prefix that write puts before every message,
 * and log with a TaskCreateInfo adds a createid field after that prefix. push and pop keep a map
 * from create id to the task info and the time in milliseconds when it was pushed. The file writer
 * is opened lazily and is reopened whenever the data directory path changes.
 */
package com.baidu.library;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Statistics lines ("method=...@#result=...@#reason=..."). Each line is prefixed with the fields
 * given to open or setParam, appended to the statistics file in the app data directory and passed
 * to Logger.
 */
public class JarLogger {
    private static final String STATISTICS_FILE_NAME = "p2p_statistics.log";
    private static final JarLogger ourInstance = new JarLogger();
    /**
     * Static, and guarded by the class lock through the static synchronized push and pop rather
     * than by the instance lock that write uses. HashMap accepts a null create id as a key, and a
     * second push with the same id replaces the earlier entry.
     */
    private static final Map<String, TaskCreateInfoEx> createInfos = new HashMap<String, TaskCreateInfoEx>();

    /**
     * Starts empty, so lines written before open or setParam carry no prefix fields.
     */
    private String prefix = "";
    /**
     * Path the current writer was opened on. write compares it with the current data directory
     * path to detect a change.
     */
    private String filePath = null;
    private FileWriter writer = null;

    public static JarLogger getInstance() {
        return ourInstance;
    }

    private JarLogger() {
    }

    public static void open(String ua, String cookie, String uid, String deviceId, String appVersion) {
        // Replaces any earlier prefix rather than adding to it. A null argument appears as the
        // text null through string concatenation.
        ourInstance.setPrefix("ua=" + ua + "@#cookie=" + cookie + "@#uid=" + uid +
                "@#deviceid=" + deviceId + "@#appversion=" + appVersion + "@#");
    }

    public static void setParam(String ua, String cookie, String uid, String deviceId,
                                String sdkVersion, String soVersion, String appVersion) {
        ourInstance.setPrefix("ua=" + ua + "@#cookie=" + cookie + "@#uid=" + uid +
                "@#deviceid=" + deviceId + "@#sdkversion=" + sdkVersion + "@#soversion=" + soVersion +
                "@#appversion=" + appVersion + "@#");
    }

    public static void log(String msg) {
        ourInstance.write(msg);
    }

    public static void log(String msg, TaskCreateInfo info) {
        // A null info gives createid=null in the line instead of an exception.
        ourInstance.write("createid=" + (info == null ? null : info.createId) + "@#" + msg);
    }

    public static synchronized void push(TaskCreateInfo info) {
        TaskCreateInfoEx infoEx = new TaskCreateInfoEx();
        infoEx.info = info;
        infoEx.create = System.currentTimeMillis();
        createInfos.put(info == null ? null : info.createId, infoEx);
    }

    public static synchronized TaskCreateInfoEx pop(String createId) {
        return createInfos.remove(createId);
    }

    /**
     * Does nothing when no writer is open. After it runs, the next write reopens the file.
     */
    public synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Logger.log("close statistics file failed: ", e);
            }
            writer = null;
        }
    }

    private synchronized void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    private synchronized void write(String msg) {
        String line = prefix + msg;
        Logger.log("statistics:" + line);
        try {
            String path = new File(P2P.staticGetAppDataDir(), STATISTICS_FILE_NAME).getPath();
            // Reopens when nothing is open or the directory has changed. For example, if
            // staticGetAppDataDir returns a new directory, the old file is closed and the file in
            // the new directory is appended to.
            if (writer == null || !path.equals(filePath)) {
                close();
                writer = new FileWriter(path, true);
                filePath = path;
            }
            writer.write(line + "\n");
            // Flushing after every line keeps the file current even when close is never called.
            writer.flush();
        } catch (IOException e) {
            Logger.log("write statistics file failed: ", e);
            // Dropping the writer after a failure makes the next write try to open the file again.
            close();
        }
    }
}
