/*
 * Keeps one debug log. Every message goes to android.util.Log under the tag P2P. It is also
 * appended, with a millisecond timestamp, to p2p_debug.log only while log mode is on and open has
 * set a directory. The file writer is created on the first file write. It is dropped when log mode
 * turns off, the directory changes or a write fails, so the next write reopens it.
 */
package com.baidu.library;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug log. Every line goes to android.util.Log; while the log mode is on and open has given a
 * directory, the line is also appended to the debug log file there. Usable before open and after
 * close, when it writes to android.util.Log only.
 */
public class Logger {
    private static final String TAG = "P2P";
    private static final String DEBUG_LOG_FILE_NAME = "p2p_debug.log";
    private static final Logger ourInstance = new Logger();

    private boolean logMode = false;
    private String logDir = null;
    private FileWriter writer = null;

    public static Logger getInstance() {
        return ourInstance;
    }

    private Logger() {
    }

    public static void open(String dir) {
        ourInstance.openDir(dir);
    }

    public static void log(String msg) {
        ourInstance.write(msg);
    }

    public static void log(String msg, Throwable tr) {
        // The stack trace is joined straight onto msg, so callers end msg with their own separator
        // such as ": ".
        ourInstance.write(msg + Log.getStackTraceString(tr));
    }

    public static void log(Throwable tr) {
        log("", tr);
    }

    public synchronized boolean getLogMode() {
        return logMode;
    }

    public synchronized void setLogMode(boolean mode) {
        logMode = mode;
        // Turning the mode off closes the file. Turning it on opens nothing until the next write.
        if (!logMode) {
            closeWriter();
        }
    }

    public synchronized void close() {
        closeWriter();
        logDir = null;
    }

    /**
     * The old writer is closed before the switch, so no line goes to the previous directory's
     * file.
     */
    private synchronized void openDir(String dir) {
        closeWriter();
        logDir = dir;
    }

    private synchronized void write(String msg) {
        Log.i(TAG, msg);
        if (!logMode || logDir == null) {
            return;
        }
        try {
            if (writer == null) {
                writer = new FileWriter(new File(logDir, DEBUG_LOG_FILE_NAME), true);
            }
            // Locale.US keeps the timestamp digits and format the same whatever the device locale
            // is.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + msg + "\n");
            writer.flush();
        } catch (IOException e) {
            Log.w(TAG, "write debug log failed", e);
            closeWriter();
        }
    }

    /**
     * Not synchronized itself. Every caller shown is a synchronized method that already holds the
     * lock.
     */
    private void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.w(TAG, "close debug log failed", e);
            }
            writer = null;
        }
    }
}
