package com.baidu.library;

import java.lang.reflect.Method;

/**
 * The app's log interface: a class the app names, with a static method that returns a random log
 * id and a static method that takes (int level, String appName, String filename, String msg).
 * Both are called by reflection.
 */
public class LogCallback {
    private static final LogCallback ourInstance = new LogCallback();

    private String mazuClassName = null;
    private String mazuMethodLogidName = null;
    private String mazuMethodLogName = null;

    public static LogCallback getInstance() {
        return ourInstance;
    }

    private LogCallback() {
    }

    public synchronized void setMazuClassName(String className) {
        mazuClassName = className;
    }

    public synchronized void setMazuMethodLogidName(String methodName) {
        mazuMethodLogidName = methodName;
    }

    public synchronized void setMazuMethodLogName(String methodName) {
        mazuMethodLogName = methodName;
    }

    public synchronized String getRandomLogId() {
        try {
            // Looked up by reflection on every call. Until all three names are set, this throws,
            // and the caller gets "" back.
            Method method = Class.forName(mazuClassName).getMethod(mazuMethodLogidName);
            // A null receiver needs a static method. A non-String result throws
            // ClassCastException, which is caught.
            return (String) method.invoke(null);
        } catch (Exception e) {
            Logger.log("mazu get random log id failed: ", e);
            return "";
        }
    }

    public synchronized void log(int level, String appName, String filename, String msg) {
        try {
            // The signature must match exactly, with a primitive int first. invoke boxes level.
            Method method = Class.forName(mazuClassName).getMethod(mazuMethodLogName,
                    int.class, String.class, String.class, String.class);
            method.invoke(null, level, appName, filename, msg);
        } catch (Exception e) {
            Logger.log("mazu log failed: ", e);
        }
    }
}
