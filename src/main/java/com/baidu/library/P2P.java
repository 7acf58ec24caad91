/*
 * Wraps a native download kernel, loaded from a shared library, behind one eager singleton.
 * setAndroidContext must run first: it stores the context, opens both loggers, snapshots network
 * state into the static parameterMap and fixes the path of the library-selection config.
 * yunP2PInit then has the inner SoManager pick and load either the installed library or an
 * app-downloaded copy, calls native init once, and replays every buffered parameter into the
 * kernel. Until init succeeds, task and parameter calls return -1, 0 or defaults, and parameters
 * are only buffered. Small JSON files in the app data directory hold the library-selection config
 * and the last reported kernel version.
 */
package com.baidu.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class P2P {
    /**
     * testNetwork and getNetworkDetail return these exact instances, and the == comparison in
     * setAndroidContext depends on that.
     */
    public static final String NETWORK_NULL = "NULL";
    public static final String NETWORK_MOBILE = "MOBILE";
    public static final String NETWORK_WIFI = "WIFI";
    private static final String ONLINE_UPDATE_URL = "http://update.p2p-sdk.example/autoupdate";
    /**
     * Base address handed to Uploader.upload by uploadDmp.
     */
    private static final String ONLINE_UPLOAD_DMP_URL = "https://dmp.p2p-sdk.example";
    public static final String JAR_VERSION = "2.2.61.17";
    private Context context = null;
    private CallbackParser callbackParser = new CallbackParser();
    /**
     * Static and set only from loadKernel's result, so once it is true yunP2PInit never loads the
     * library again, even after yunP2PUninit.
     */
    private static boolean libraryLoaded = false;
    /**
     * Gates every native call. It becomes true only when nativeYunP2PInit returns 0 and is cleared
     * by yunP2PUninit.
     */
    private static boolean yunp2pInited = false;
    /**
     * Static buffer of every value passed to setParameter, setUniversalTaskParameter, logOn/logOff
     * and the network snapshots. The getters read it, and yunP2PInit pushes all of it to the
     * kernel after native init.
     */
    private static Map<Key, String> parameterMap = new HashMap<Key, String>();
    private static BroadcastReceiver adapterListener = null;
    /**
     * Set by setAndroidContext to <app data dir>/update.cfg. loadKernel builds SoManager from it,
     * so setAndroidContext has to come before yunP2PInit.
     */
    private String appUpdateSoConfigPath = null;
    /**
     * Created lazily by loadKernel. While it is null, the two app-downloaded-library setters
     * buffer their arguments in the pending fields below.
     */
    private SoManager soManager = null;
    private FileCallback fileCallbackImpl = null;

    /**
     * Pending values recorded before SoManager exists. The two *Set flags say which pair was
     * supplied, and loadKernel replays only those.
     */
    private boolean appUpdateSoPendingEnableSet = false;
    private boolean appUpdateSoPendingEnableValue = false;
    private boolean appUpdateSoPendingPathSet = false;
    private String appUpdateSoPendingPathValue = null;
    private String appUpdateSoPendingMd5Value = null;

    private String sdkPath = "";
    private String sdkMd5 = "";
    private String sdkVersion = "";

    /**
     * Built when the class initializes. The private constructor leaves every field at its declared
     * default.
     */
    private static P2P ourInstance = new P2P();

    public static P2P getInstance() {
        return ourInstance;
    }

    private P2P() {
    }

    public void setP2SPCallbackImpl(CallbackInterface cb) {
        callbackParser.setCallbackImpl(cb);
    }

    public void setP2SPNetworkCheckCbImpl(NetworkCheckCbInterface cb) {
        callbackParser.setNetworkCheckCbkImpl(cb);
    }

    public void setFileCallbackImpl(FileCallback cb) {
        fileCallbackImpl = cb;
    }

    /**
     * Once SoManager exists, this only rewrites the config file. loadKernel reads the flag from
     * the in-memory field, which changes only when loadConfig runs again.
     */
    public synchronized void setUseAppDownloadedSo(boolean set) {
        Logger.log("setUseAppDownloadedSo|set=" + set);
        if (soManager != null) {
            soManager.setUseAppDownloadedSoConfig(set);
        } else {
            // 存起来, 给soManager用
            appUpdateSoPendingEnableSet = true;
            appUpdateSoPendingEnableValue = set;
        }
    }

    /**
     * As with the enable flag, a live SoManager only writes the file (and prunes old library
     * files). The new path is read back only on a later loadConfig.
     */
    public synchronized void setAppDownloadedSoPath(String path, String md5) {
        Logger.log("setAppDownloadedSoPath|path=" + path + ";md5=" + md5);
        if (soManager != null) {
            soManager.setAppDownloadedSoPath(path, md5);
        } else {
            // 存起来, 给soManager用
            appUpdateSoPendingPathSet = true;
            appUpdateSoPendingPathValue = path;
            appUpdateSoPendingMd5Value = md5;
        }
    }

    /**
     * Evaluates to libjni-kernel.so. This is the file looked up in nativeLibraryDir, the soname
     * prefix getSoVersion strips, and the file System.loadLibrary("jni-kernel") resolves to by
     * platform naming.
     */
    private final static String SO_FILE_NAME = "libjni".concat("-kernel").concat(".so");
    /**
     * Only files in the downloaded library's folder whose names start with this prefix are
     * considered by deleteObsoleteSo.
     */
    final private static String APP_SO_PREFIX = "p2psdk_";
    private final static String UPDATE_CONFIG_FILE_NAME = "update.cfg";

    private String getSoVersion(String soPath) {
        try {
            ReadElf re = new ReadElf();
            String soname = re.readSoName(soPath);
            int libNameLen = SO_FILE_NAME.length();
            if (soname.equals(SO_FILE_NAME)) {
                Logger.log(soPath + " soname has no version");
                return "0.0.0.0";
            }
            String soversion = soname.substring(libNameLen + 1);
            Logger.log("soversion = " + soversion);
            if (soversion.length() == 0) {
                Logger.log(soPath + " soname has no version");
                return "0.0.0.0";
            } else {
                return soversion;
            }
        } catch (Exception ex) {
            Logger.log("get so version failed: ", ex);
            Logger.log(String.format("%s readelf failed", soPath));
            return "0.0.0.0";
        }
    }

    /**
     * Reads the config only on the first call. Pending setter values are written into the file and
     * then reloaded, so they apply to this load and not just the next start.
     */
    private boolean loadKernel() {
        if (null == soManager) {
            // 尝试读取
            soManager = new SoManager(appUpdateSoConfigPath);

            // 应用在启动P2P之前设置了参数，参数通过set方法暂存
            if (appUpdateSoPendingEnableSet) {
                soManager.setUseAppDownloadedSoConfig(appUpdateSoPendingEnableValue);
            }
            if (appUpdateSoPendingPathSet) {
                soManager.setAppDownloadedSoPath(appUpdateSoPendingPathValue, appUpdateSoPendingMd5Value);
            }
            // 暂存的参数在本次启动生效
            if (appUpdateSoPendingEnableSet || appUpdateSoPendingPathSet) {
                // The SoManager setters change only the file, so loadConfig must re-read it into
                // the fields SoManager.loadKernel checks. Without this, the pending values would
                // wait for the next process start.
                soManager.loadConfig();
            }
        }
        return soManager.loadKernel();
    }

    /**
     * Uses direct parameterMap puts rather than setParameter, so nothing reaches native code here.
     * The stored NETWORK_TYPE is the baseline the onAdapterChanged* methods compare against.
     * Calling it again replaces the context and snapshot.
     */
    public synchronized void setAndroidContext(Context androidContext) {
        context = androidContext;
        Logger.open(getAppDataDir());
        JarLogger.open(getUserAgent(), getUserCookie(), getUserId(),
                getDeviceID(), getAppVersion());
        String networkType = testNetwork();
        // The mobile subtype name (from getNetworkDetail) is stored only on mobile networks. On
        // Wi-Fi or no network, MOBILE_CONNECT_TYPE keeps whatever it held before.
        if (networkType == NETWORK_MOBILE) {
            String detail = getNetworkDetail();
            parameterMap.put(Key.MOBILE_CONNECT_TYPE, detail);
        }
        parameterMap.put(Key.NETWORK_TYPE, networkType);
        parameterMap.put(Key.WIFI_FREQ, getWIFICurrentFrequency());
        parameterMap.put(Key.WIFI_SIGNAL_LEVEL, getWIFICurrentRSSI());

        appUpdateSoConfigPath = String.format("%s/%s", getAppDataDir(), UPDATE_CONFIG_FILE_NAME);
    }

    /**
     * Requires setAndroidContext to have stored NETWORK_TYPE. Otherwise get returns null and the
     * equals call throws NullPointerException.
     */
    public void onAdapterChangedNull() {
        if (!parameterMap.get(Key.NETWORK_TYPE).equals(NETWORK_NULL)) {
            Logger.log(String.format("AdapterChangedDetected:%s", NETWORK_NULL));
            setParameter(Key.NETWORK_TYPE, NETWORK_NULL);
        }
    }

    /**
     * Only values that differ from the stored ones go through setParameter, so after init the
     * kernel gets one call per actual change. A missing stored subtype counts as different.
     * newSubtypeCode must be non-null.
     */
    public void onAdapterChangedMobile(String newSubtypeCode) {
        if (!parameterMap.get(Key.NETWORK_TYPE).equals(NETWORK_MOBILE)) {
            Logger.log(String.format("AdapterChangedDetected:%s", NETWORK_MOBILE));
            setParameter(Key.NETWORK_TYPE, NETWORK_MOBILE);
        }
        if (!newSubtypeCode.equals(parameterMap.get(Key.MOBILE_CONNECT_TYPE))) {
            Logger.log(String.format("MobileTypeChangedDetected:%s", newSubtypeCode));
            setParameter(Key.MOBILE_CONNECT_TYPE, newSubtypeCode);
        }
    }

    /**
     * Frequency and signal level are compared and pushed independently. A change of only the
     * signal level still produces exactly one setParameter call.
     */
    public void onAdapterChangedWifi(String newFrequency, String newSignalLevel) {
        if (!parameterMap.get(Key.NETWORK_TYPE).equals(NETWORK_WIFI)) {
            Logger.log(String.format("AdapterChangedDetected:%s", NETWORK_WIFI));
            setParameter(Key.NETWORK_TYPE, NETWORK_WIFI);
        }

        if (!newFrequency.equals(parameterMap.get(Key.WIFI_FREQ))) {
            setParameter(Key.WIFI_FREQ, newFrequency);
            Logger.log(String.format("newFrequency:%s", newFrequency));
        }

        if (!newSignalLevel.equals(parameterMap.get(Key.WIFI_SIGNAL_LEVEL))) {
            setParameter(Key.WIFI_SIGNAL_LEVEL, newSignalLevel);
            Logger.log(String.format("newSignalLevel:%s", newSignalLevel));
        }
    }

    /**
     * Classifies only the active network. Wi-Fi and mobile map to their constants, and every other
     * type, or no active network, gives NETWORK_NULL. Needs the context from setAndroidContext.
     */
    public String testNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null) {
            switch (ni.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return NETWORK_WIFI;
                case ConnectivityManager.TYPE_MOBILE:
                    return NETWORK_MOBILE;
                default:
                    return NETWORK_NULL;
            }
        } else {
            return NETWORK_NULL;
        }
    }

    /**
     * Same decision as testNetwork, except that for mobile it returns the platform subtype name
     * (such as "LTE") instead of NETWORK_MOBILE.
     */
    public String getNetworkDetail() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null) {
            switch (ni.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return NETWORK_WIFI;
                case ConnectivityManager.TYPE_MOBILE:
                    return ni.getSubtypeName();
                default:
                    return NETWORK_NULL;
            }
        } else {
            // 无网络连接
            return NETWORK_NULL;
        }
    }

    /**
     * Each call retries loading until it succeeds, and runs native init at most once per
     * successful init. Both failure paths write a JarLogger line with the method, result, reason,
     * Base64 sdk path and md5. The return value says whether the kernel is initialized now,
     * including from an earlier call.
     */
    public synchronized boolean yunP2PInit() {
        final String methodName = "yunP2PInit";
        int result = -1;
        String reason = "loal_fail";
        try {
            if (!libraryLoaded) {
                // Dump upload happens before each load attempt, so it reports the version recorded
                // by the previous successful init in clientInfo.txt.
                uploadDmp();
                libraryLoaded = loadKernel();
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            Logger.log("load library failed: ", e);
            libraryLoaded = false;
            reason = e.toString();
        }

        String logSdkPath;
        // The path is Base64-encoded (UTF-8, no line wrapping) so the '@#'-separated log fields
        // stay intact. The raw path is used only if encoding fails.
        try {
            logSdkPath = Base64.encodeToString(sdkPath.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            Logger.log("sdk path base64: ", e);
            logSdkPath = sdkPath;
        }
        if (!libraryLoaded) {
            JarLogger.log("method=" + methodName + "@#" +
                    "result=" + result + "@#" +
                    "reason=" + reason + "@#" +
                    "sdkpath=" + logSdkPath + "@#" +
                    "sdkmd5=" + sdkMd5);
            Logger.log("library loaded failed");
            return false;
        }
        // Logger parameters are set before native init so the failure line carries the versions
        // too. They are set again after success, when getSdkVersion can ask the kernel.
        JarLogger.setParam(getUserAgent(), getUserCookie(), getUserId(),
                getDeviceID(), getSdkVersion(), sdkVersion, getAppVersion());
        if (!yunp2pInited) {
            result = nativeYunP2PInit();
            if (result == 0) {
                yunp2pInited = true;
                JarLogger.setParam(getUserAgent(), getUserCookie(), getUserId(),
                        getDeviceID(), getSdkVersion(), sdkVersion, getAppVersion());

                JarLogger.log("method=" + methodName + "@#result=0" +
                        "@#reason=ok@#" +
                        "sdkpath=" + logSdkPath + "@#" +
                        "sdkmd5=" + sdkMd5);

                // Buffered parameters are replayed in HashMap iteration order, which is
                // unspecified. That includes values set through setUniversalTaskParameter, sent
                // here without their task id.
                for (Key key : parameterMap.keySet()) {
                    Logger.log(String.format("native set parameter:%s:%s", key.value, parameterMap.get(key)));

                    nativeSetParameter(key.value, parameterMap.get(key));
                }

                // 仅在WIFI下检查更新
                if (testNetwork().equals(NETWORK_WIFI)) {
                    soManager.updateKernel();
                }

                // Records the kernel's version in clientInfo.txt. readVersionFile and the next
                // uploadDmp read it back.
                writeVersionFile(nativeGetVersion());
                Logger.log(String.format("p2psdk version:%s", nativeGetVersion()));
            } else {
                JarLogger.log("method=" + methodName + "@#" +
                        "result=" + result + "@#" +
                        "reason=init_fail@#" +
                        "sdkpath=" + logSdkPath + "@#" +
                        "sdkmd5=" + sdkMd5);
                Logger.log("jar init p2p failed");
            }
        }
        return yunp2pInited;
    }

    public native int nativeYunP2PInit();

    /**
     * Runs the updater with the current kernel version, the URL the kernel reports, and the data
     * directory as both data and library directory. Always returns 0, whatever the updater does.
     */
    public int update() {
        Updater.update(getVersion(), getUpdateUrl(ONLINE_UPDATE_URL), getAppDataDir(), getLibDir());
        return 0;
    }

    /**
     * Returns null when DEVICE_ID was never set. The fallback string is returned only if the
     * lookup itself throws.
     */
    public String getDeviceID() {
        try {
            return parameterMap.get(Key.DEVICE_ID);
        } catch (Exception e) {
            Logger.log("get device failed: ", e);
            return "NULL_DEVICE_ID";
        }
    }

    public String getUserId() {
        try {
            return parameterMap.get(Key.USER_ID);
        } catch (Exception e) {
            Logger.log("get uid failed: ", e);
            return "0";
        }
    }

    /**
     * These getters share one pattern: the buffered value if the key was ever set (even to null),
     * else a fixed default.
     */
    public String getUserAgent() {
        if (parameterMap.containsKey(Key.USER_AGENT))
            return parameterMap.get(Key.USER_AGENT);
        return "NULL_USER_AGENT";
    }

    public String getUserCookie() {
        if (parameterMap.containsKey(Key.USER_COOKIE))
            return parameterMap.get(Key.USER_COOKIE);
        return "NULL_USER_COOKIE";
    }

    public String getSdkVersion() {
        if (parameterMap.containsKey(Key.SDK_VERSION))
            return parameterMap.get(Key.SDK_VERSION);
        return getVersion();
    }

    /**
     * Besides a direct setParameter(APP_VERSION), this can be filled by the version_app field of
     * EXTRA_URL_PARAMS.
     */
    public String getAppVersion() {
        if (parameterMap.containsKey(Key.APP_VERSION))
            return parameterMap.get(Key.APP_VERSION);
        return "0.0.0.0";
    }

    public String getAppInfo() {
        if (parameterMap.containsKey(Key.APP_INFO))
            return parameterMap.get(Key.APP_INFO);
        return "NULL_APP_INFO";
    }

    public String getAppDownloadPath() {
        if (parameterMap.containsKey(Key.APP_DOWNLOAD_PATH))
            return parameterMap.get(Key.APP_DOWNLOAD_PATH);
        return "/storage/emulated/0/BaiduNetdisk/";
    }

    public String getMembershipType() {

        if (parameterMap.containsKey(Key.MEMBERSHIP_TYPE))
            return parameterMap.get(Key.MEMBERSHIP_TYPE);
        return "normal";
    }

    public String getMinosAgentLib() {
        return "libjni_minosagent1_0_2_0.so";
    }

    /**
     * The debug log path is passed only when debug logging is on and DEBUG_LOG_PATH was set;
     * otherwise it is null. The version comes from clientInfo.txt. Always returns 0.
     */
    public int uploadDmp() {
        String debugLogPath = null;
        if (Logger.getInstance().getLogMode()) {
            if (parameterMap.containsKey(Key.DEBUG_LOG_PATH)) {
                debugLogPath = parameterMap.get(Key.DEBUG_LOG_PATH);
            }
        }
        Logger.log(String.format("read clientInfo.txt:%s", readVersionFile()));
        Uploader.upload(ONLINE_UPLOAD_DMP_URL, getDeviceID(), getAppDataDir() + '/', debugLogPath, readVersionFile());
        return 0;
    }

    /**
     * The three names are stored on the LogCallback singleton. The enable flag goes through
     * setParameter as the text "true" or "false", so before init it is only buffered and replayed
     * later.
     */
    public synchronized void setLogInterface(
            boolean setEnable,
            String className,
            String methodLogidName,
            String methodLogName) {
        LogCallback logCallback = LogCallback.getInstance();
        String enable = "true";
        if (!setEnable) {
            enable = "false";
        }
        logCallback.setMazuClassName(className);
        logCallback.setMazuMethodLogidName(methodLogidName);
        logCallback.setMazuMethodLogName(methodLogName);
        setParameter(Key.MAZU_ENABLE, enable);
    }

    public synchronized String mazuGetRandomLogId() {
        return LogCallback.getInstance().getRandomLogId();
    }

    public synchronized void mazuLog(int level, String appName, String filename, String msg) {
        LogCallback logCallback = LogCallback.getInstance();
        logCallback.log(level, appName, filename, msg);
    }

    /**
     * The value is always buffered first, so getters and the post-init replay see it even before
     * init. It reaches the kernel immediately only when initialized; otherwise 0 is returned.
     */
    public synchronized int setParameter(Key key, String value) {
        Logger.log(String.format("jar setParameter:%s:%s", key, value));
        parameterMap.put(key, value);
        // 如果是EXTRA_URL_PARAMS, 尝试解析APP的版本号并保存。
        if (key == Key.EXTRA_URL_PARAMS) {
            try {
                JSONObject extraParamJson = new JSONObject(value);
                String appVersion = extraParamJson.getString("version_app");
                parameterMap.put(Key.APP_VERSION, appVersion);
                Logger.log("got app version: " + appVersion);
            } catch (Exception e) {
                Logger.log("parse extral url params failed: ", e);
            }
        }

        if (yunp2pInited) {
            return nativeSetParameter(key.value, value);
        } else {
            return 0;
        }
    }

    /**
     * The value is also put into the shared parameterMap under the key alone, where the getters
     * and the init replay read it. Before init, 0 is returned and no task-level call is made.
     */
    public synchronized int setUniversalTaskParameter(long taskid, Key key, String value) {
        Logger.log(String.format("jar setParameter:%s:%s:%s", taskid, key, value));
        parameterMap.put(key, value);
        if (yunp2pInited) {
            return nativeSetUniversalTaskParameter(taskid, key.value, value);
        } else {
            return 0;
        }
    }

    /**
     * Before init this returns -1 without touching native code.
     */
    public int networkCheck(String domain) {
        if (yunp2pInited) {
            return nativeNetworkCheck(domain);
        }
        return -1;
    }

    public native int nativeNetworkCheck(String domain);

    /**
     * Before init this returns 0, which is indistinguishable from a native result of 0. Values
     * buffered in parameterMap are not consulted.
     */
    public synchronized int getParameter(Key key) {
        Logger.log(String.format("jar getParameter:%s", key));
        if (yunp2pInited) {
            return nativeGetParameter(key.value);
        } else {
            return 0;
        }
    }

    /**
     * Exceptions from the native call are logged and turned into 0, the same value returned before
     * init.
     */
    public synchronized int logToNative(String log) {
        if (yunp2pInited) {
            try {
                return nativeLogToNative(log);
            } catch (Exception ex) {
                Logger.log("", ex);
                return 0;
            }
        } else {
            return 0;
        }
    }

    private native int nativeSetParameter(int key, String value);

    private native int nativeSetUniversalTaskParameter(long taskid, int key, String value);

    private native int nativeGetParameter(int key);

    private native int nativeLogToNative(String log);

    /**
     * Before init, only gid is logged and -1 returned. On a nonzero native result, both paths are
     * Base64-encoded for the log. initUrls and forceP2sp are logged under the field names filename
     * and isdlink.
     */
    public int createP2SPTask(
            String gidUriKey,
            long fileSize,
            String localDest,
            String serverDest,
            String initUrls,
            boolean forceP2sp
    ) {
        if (!yunp2pInited) {
            JarLogger.log("method=createP2SPTask@#" +
                    "result=-1@#" +
                    "reason=p2p_not_init@#" +
                    "fgid=" + gidUriKey);
            return -1;
        }
        int result = nativeCreateP2SPTask(gidUriKey, fileSize, localDest, serverDest, initUrls, forceP2sp);
        if (result != 0) {
            // On this failure path localDest and serverDest must be non-null, since getBytes on
            // null throws NullPointerException.
            String logServerDest = null;
            String logLocalDest = null;
            try {
                logLocalDest = Base64.encodeToString(localDest.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                Logger.log("local path base64: ", e);
                logLocalDest = localDest;
            }
            try {
                logServerDest = Base64.encodeToString(serverDest.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                Logger.log("server path base64: ", e);
                logServerDest = serverDest;
            }


            JarLogger.log("method=createP2SPTask@#" +
                    "result=" + result + "@#" +
                    "reason=unknown@#" +
                    "fgid=" + gidUriKey + "@#" +
                    "filesize=" + fileSize + "@#" +
                    "localpath=" + logLocalDest + "@#" +
                    "serverpath=" + logServerDest + "@#" +
                    "filename=" + initUrls + "@#" +
                    "isdlink=" + forceP2sp);
        }
        return result;
    }

    public native int nativeCreateP2SPTask(
            String gidUriKey,
            long fileSize,
            String localDest,
            String serverDest,
            String initUrls,
            boolean forceP2sp
    );


    /**
     * Success hands the TaskCreateInfo to JarLogger.push. Failures and the not-initialized case
     * log it with the reason instead. The native result is returned unchanged.
     */
    public int createUniversalTask(TaskCreateInfo taskCreateInfo) {
        if (!yunp2pInited) {
            JarLogger.log("method=createUniversalTask@#" +
                    "result=-1@#" +
                    "reason=p2p_not_init", taskCreateInfo);
            return -1;
        }
        int result = nativeCreateUniversalTask(taskCreateInfo);
        if (result != 0) {
            JarLogger.log("method=createUniversalTask@#" +
                    "result=" + result + "@#" +
                    "reason=unknown", taskCreateInfo);
            return result;
        } else {
            JarLogger.push(taskCreateInfo);
        }
        return result;
    }

    public native int nativeCreateUniversalTask(TaskCreateInfo taskCreateInfo);

    /**
     * The enum's int value crosses to native code. Before init this returns -1 with no log, unlike
     * getTaskInfo.
     */
    public int controlTask(String gid, Operation operation) {
        if (!yunp2pInited) {
            return -1;
        }
        return nativeControlTask(gid, operation.value);
    }

    private native int nativeControlTask(String gid, int operation);

    public int controlUniversalTask(long taskid, Operation operation) {
        if (!yunp2pInited) {
            return -1;
        }
        return nativeControlUniversalTask(taskid, operation.value);
    }

    public native int nativeControlUniversalTask(long taskid, int operation);

    /**
     * Not initialized logs p2p_not_init and returns -1. A nonzero native result is logged with
     * reason unknown and returned as is.
     */
    public int getTaskInfo(String gid) {
        if (!yunp2pInited) {
            JarLogger.log("method=getTaskInfo@#" +
                    "result=-1@#" +
                    "reason=p2p_not_init@#" +
                    "fgid=" + gid);
            return -1;
        }
        int result = nativeGetTaskInfo(gid);
        if (result != 0) {
            JarLogger.log("method=getTaskInfo@#" +
                    "result=" + result + "@#" +
                    "reason=unknown@#" +
                    "fgid=" + gid);
        }
        return result;

    }

    /**
     * Catches Error as well as Exception, so a missing native binding is logged and reported as 0,
     * while not initialized gives -1.
     */
    public int report(String json) {
        if (!yunp2pInited) {
            return -1;
        }
        try {
            return nativeReport(json);
        } catch (Exception ex) {
            Logger.log("", ex);
        } catch (Error err) {
            Logger.log("error:" + err.toString());
        }
        return 0;
    }

    /**
     * Three outcomes: a fixed string before init, the native result after init, and null if the
     * native call throws any Exception or Error.
     */
    public static String convertToRC4Key(long fileSize, int versionCode, String productVersion, String fgid) {
        if (!yunp2pInited) {
            return "YGJ-P2P";
        }
        try {
            return nativeConvertToRC4Key(fileSize, versionCode, productVersion, fgid);
        } catch (Exception ex) {
            Logger.log("", ex);
        } catch (Error err) {
            Logger.log("error:" + err.toString());
        }
        return null;
    }

    public native int nativeGetTaskInfo(String gid);

    public int getUniversalTaskInfo(long taskid) {
        if (!yunp2pInited) {
            JarLogger.log("method=getUniversalTaskInfo@#" +
                    "result=-1@#" +
                    "reason=p2p_not_init@#" +
                    "taskid=" + taskid);
            return -1;
        }
        int result = nativeGetUniversalTaskInfo(taskid);
        if (result != 0) {
            JarLogger.log("method=getUniversalTaskInfo@#" +
                    "result=" + result + "@#" +
                    "reason=unknown@#" +
                    "taskid=" + taskid);
        }
        return result;
    }

    /**
     * Before init this returns -1. After that the static native method is called directly.
     */
    public int getPlayM3u8Path(String type, String m3u8Path) {
        if (!yunp2pInited) {
            return -1;
        }

        return nativeGetPlayM3u8Path(type, m3u8Path);
    }

    public native int nativeGetUniversalTaskInfo(long taskid);

    /**
     * Native uninit runs only if initialized, and both loggers are closed either way. The result
     * is -1 when nothing was initialized. libraryLoaded stays true, so a later yunP2PInit
     * reinitializes without reloading.
     */
    public synchronized int yunP2PUninit() {

        int iRet = -1;
        if (yunp2pInited) {
            iRet = nativeYunP2PUninit();
            yunp2pInited = false;
        }

        JarLogger.getInstance().close();

        Logger.getInstance().close();

        return iRet;
    }

    public native int nativeYunP2PUninit();

    /**
     * DEBUG_MODE is buffered directly instead of through setParameter, so the kernel sees it only
     * through the next init replay, not live. The local Logger mode changes right away.
     */
    public synchronized void logOff() {
        parameterMap.put(Key.DEBUG_MODE, "false");
        Logger.getInstance().setLogMode(false);
    }

    public synchronized void logOn() {
        parameterMap.put(Key.DEBUG_MODE, "true");
        Logger.getInstance().setLogMode(true);
    }

    /**
     * 取sdk版本号，未初始化时返回0.0.0.0
     *
     * @return sdk版本号
     */
    public String getVersion() {
        if (yunp2pInited) {
            return nativeGetVersion();
        } else {
            return "0.0.0.0";
        }
    }

    /**
     * Before init this returns a fixed suffix; after init the kernel supplies it.
     */
    public String getTempFileAppendix() {

        if (yunp2pInited) {
            return nativeGetTempFileAppendix();
        } else {

            return ".baiduyun.p.downloading";
        }
    }

    public native String nativeGetVersion();

    /**
     * The port is returned as the buffered text, or "0" if it was never set.
     */
    public String getHttpServerPort() {
        if (parameterMap.containsKey(Key.HTTP_SERVER_PORT)) {
            return parameterMap.get(Key.HTTP_SERVER_PORT);
        }

        return "0";
    }

    public native String nativeGetTempFileAppendix();

    public native String nativeGetUpdateUrl();

    public native int nativeReport(String json);

    public static native String nativeConvertToRC4Key(long fileSize, int versionCode, String productVersion, String fgid);

    public static native int nativeGetPlayM3u8Path(String type, String m3u8UrlOrPath);

    public String getJarVersion() {
        return JAR_VERSION;
    }

    /**
     * The URL comes from nativeGetUpdateUrl, so calling this before the library is loaded throws
     * UnsatisfiedLinkError.
     */
    public String getUpdateUrl(String onlineUpdateUrl) {
        return nativeGetUpdateUrl();
    }

    /**
     * Hands the JSON to callbackParser, which holds the implementations registered through
     * setP2SPCallbackImpl and setP2SPNetworkCheckCbImpl.
     */
    private void callbackMsg(String json) {
        callbackParser.callbackMsg(json);
    }

    /**
     * Each FileCallback bridge below follows one rule. With no callback set, or when the callback
     * throws an Exception, it returns a fixed fallback and never rethrows. Here the fallback is
     * -1.
     */
    private int openFile(String pathname, String mode) {
        if (fileCallbackImpl == null) {
            return -1;
        } else {
            try {
                return fileCallbackImpl.onOpenFile(pathname, mode);
            } catch (Exception ex) {
                Logger.log(ex);
                return -1;
            }
        }
    }

    /**
     * The fallback here is 0 bytes free, both with no callback and on exception.
     */
    private long diskSpareSpace(String path) {
        if (fileCallbackImpl == null) {
            return 0;
        } else {
            try {
                return fileCallbackImpl.onDiskSpareSpace(path);
            } catch (Exception ex) {
                Logger.log(ex);
                return 0;
            }
        }
    }

    /**
     * The fallback here is false, both with no callback and on exception.
     */
    private boolean fileExist(String path, boolean isSelector) {
        if (fileCallbackImpl == null) {
            return false;
        } else {
            try {
                return fileCallbackImpl.onFileExist(path, isSelector);
            } catch (Exception ex) {
                Logger.log(ex);
                return false;
            }
        }
    }


    /**
     * The fallback here is -1, the same as openFile.
     */
    private int removeFile(String path, boolean isSelector) {
        if (fileCallbackImpl == null) {
            return -1;
        } else {
            try {
                return fileCallbackImpl.onRemoveFile(path, isSelector);
            } catch (Exception ex) {
                Logger.log(ex);
                return -1;
            }
        }
    }

    /**
     * The fallback here is an empty string. The three string bridges share it, so callers cannot
     * tell "no callback" from a failure.
     */
    private String filesystemName(String path) {
        if (fileCallbackImpl == null) {
            return "";
        } else {
            try {
                return fileCallbackImpl.onFilesystemName(path);
            } catch (Exception ex) {
                Logger.log(ex);
                return "";
            }
        }
    }

    private String convertUri2Path(String uri) {
        if (fileCallbackImpl == null) {
            return "";
        } else {
            try {
                return fileCallbackImpl.onConvertUri2Path(uri);
            } catch (Exception ex) {
                Logger.log(ex);
                return "";
            }
        }
    }

    private String convertPath2Uri(String path, boolean isSelector) {
        if (fileCallbackImpl == null) {
            return "";
        } else {
            try {
                return fileCallbackImpl.onConvertPath2Uri(path, isSelector);
            } catch (Exception ex) {
                Logger.log(ex);
                return "";
            }
        }
    }

    /**
     * A fixed all-zero placeholder is returned when the platform gives null, or on any exception
     * such as a missing context.
     */
    private String getMacAddress() {
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String macAddress = wifi.getConnectionInfo().getMacAddress();
            if (macAddress == null) {
                return "00:00:00:00:00:00";
            } else {
                return macAddress;
            }
        } catch (Exception e) {
            Logger.log("", e);
            return "00:00:00:00:00:00";
        }
    }

    /**
     * WifiInfo.getFrequency exists only from API 21, hence "0" on older versions. "0" also covers
     * a zero reading and any exception.
     */
    private String getWIFICurrentFrequency() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "0";
        } else {
            try {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                int frequency = wifi.getConnectionInfo().getFrequency();
                if (frequency == 0) {
                    return "0";
                } else {
                    return String.valueOf(frequency);
                }
            } catch (Exception e) {
                Logger.log("", e);
                return "0";
            }
        }
    }

    /**
     * A nonzero RSSI is mapped onto 0..100 by calculateSignalLevel, so the stored
     * WIFI_SIGNAL_LEVEL is a percentage-like level and not dBm. Zero and errors give "0".
     */
    private String getWIFICurrentRSSI() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "0";
        } else {
            try {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                int rssi = wifi.getConnectionInfo().getRssi();
                if (rssi == 0) {
                    return "0";
                } else {
                    return String.valueOf(calculateSignalLevel(rssi, 5));
                }
            } catch (Exception e) {
                Logger.log("", e);
                return "0";
            }
        }
    }

    // 信号等级固定为0~100, numLevels未使用
    public static int calculateSignalLevel(int rssi, int numLevels) {
        final int MIN_RSSI = -100;
        final int MAX_RSSI = -55;
        final int LEVELS = 101;
        if (rssi <= MIN_RSSI) {
            return 0;
        } else if (rssi >= MAX_RSSI) {
            return LEVELS - 1;
        } else {
            float inputRange = (MAX_RSSI - MIN_RSSI);
            float outputRange = (LEVELS - 1);
            return (int) ((rssi - MIN_RSSI) * outputRange / inputRange);
        }
    }

    /**
     * Base directory for logs, update.cfg and clientInfo.txt. A fixed external-storage path is
     * used if getFilesDir returns null or throws, for example because no context has been set yet.
     */
    private String getAppDataDir() {
        try {
            File filesDir = context.getFilesDir();
            if (filesDir != null) {
                return filesDir.toString();
            } else {
                Logger.log("context getFilesDir returns null");
                return "/storage/sdcard0/BaiduNetdisk/";
            }
        } catch (Exception e) {
            Logger.log("", e);
            return "/storage/sdcard0/BaiduNetdisk/";
        }
    }

    /**
     * Falls back to a fixed external path when the external files directory is unavailable (null)
     * or the call throws.
     */
    private String getAppExtDataDir() {
        try {
            File externalFilesDir = context.getExternalFilesDir("");
            if (externalFilesDir != null) {
                return externalFilesDir.toString();
            } else {
                Logger.log("context getExternalFilesDir returns null");
                return "/storage/emulated/0/Android/data/com.baidu.netdisk/files";
            }
        } catch (Exception e) {
            Logger.log("", e);
            return "/storage/emulated/0/Android/data/com.baidu.netdisk/files";
        }
    }

    private boolean getDebugMode() {
        return Logger.getInstance().getLogMode();
    }

    /**
     * libDir的定义是存放libjni-kernel.so和update.cfg等长期存在的配置文件的地方。
     *
     * @return libDir
     */
    private String getLibDir() {
        return getAppDataDir();
    }

    /**
     * The static* methods resolve the singleton and forward, giving static entry points to private
     * instance helpers.
     */
    public static void staticReport(String json) {
        P2P.getInstance().report(json);
    }

    public static String staticGetMacAddress() {
        return P2P.getInstance().getMacAddress();
    }

    public static String staticGetAppDataDir() {
        return P2P.getInstance().getAppDataDir();
    }

    public static String staticGetAppExtDataDir() {
        return P2P.getInstance().getAppExtDataDir();
    }

    public static String staticGetAppDownloadPath() {
        return P2P.getInstance().getAppDownloadPath();
    }

    public static String staticGetMembershipType() {
        return P2P.getInstance().getMembershipType();
    }

    public static void staticCallbackMsg(String json) {
        P2P.getInstance().callbackMsg(json);
    }

    public static int staticOpenFile(String pathname, String mode) {
        return P2P.getInstance().openFile(pathname, mode);
    }

    public static boolean staticFileExist(String path, boolean isSelector) {
        return P2P.getInstance().fileExist(path, isSelector);
    }

    public static int staticRemoveFile(String path, boolean isSelector) {
        return P2P.getInstance().removeFile(path, isSelector);
    }

    public static long staticDiskSpareSpace(String path) {
        return P2P.getInstance().diskSpareSpace(path);
    }

    public static String staticFilesystemName(String path) {
        return P2P.getInstance().filesystemName(path);
    }

    public static String staticConvertUri2Path(String uri) {
        return P2P.getInstance().convertUri2Path(uri);
    }

    public static String staticConvertPath2Uri(String path, boolean isSelector) {
        return P2P.getInstance().convertPath2Uri(path, isSelector);
    }

    public static boolean staticGetDebugMode() {
        return P2P.getInstance().getDebugMode();
    }

    public static String staticGetMinosAgentLib() {
        return P2P.getInstance().getMinosAgentLib();
    }

    public static String staticMazuGetRandomLogId() {
        return P2P.getInstance().mazuGetRandomLogId();
    }

    public static void staticMazuLog(
            int level,
            String appName,
            String filename,
            String msg) {
        P2P.getInstance().mazuLog(level, appName, filename, msg);
    }

    public static String getClientType() {
        return CLIENT_TYPE;
    }

    private final static String CLIENT_TYPE = "17";

    /**
     * Creates the file if needed and overwrites all of it. Plain mode writes the JSON text;
     * encrypt mode writes RC4Util.encrypt of its default-charset bytes. Every exception is only
     * logged, so callers get no failure signal.
     */
    protected void writeJsonObjectToFile(String filePath, JSONObject content, boolean doEncrypt) {

        File dest = new File(filePath);
        try {
            if (!dest.exists()) {
                dest.createNewFile();
            }
            if (!doEncrypt) {
                // FileWriter truncates the file when it opens, before content is read. A null
                // content therefore leaves an empty file.
                try (FileWriter fw = new FileWriter(dest)) {
                    fw.write(content.toString());
                    fw.flush();
                }
            } else {

                byte[] crypted = RC4Util.encrypt(content.toString().getBytes());
                Logger.log("jsonString:" + content);
                try (FileOutputStream fw = new FileOutputStream(dest)) {

                    fw.write(crypted);

                    fw.flush();
                }
            }
        } catch (Exception e) {
            Logger.log("", e);
        }

    }


    /**
     * Returns null when the file was missing (it is created empty), unreadable, or not valid JSON
     * after optional RC4Util.decrypt. Callers then treat the config as empty. An empty file fails
     * to parse, so it also yields null.
     */
    protected JSONObject readJsonObjectFromFile(String filePath, boolean doDecrypt) {
        File file = new File(filePath);
        try {
            if (!file.exists()) {
                file.createNewFile();
                Logger.log("json file not exist:" + filePath);
                return null;
            }
        } catch (Exception e) {
            Logger.log("", e);
            return null;
        }

        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            try (FileInputStream in = new FileInputStream(filePath)) {
                byte[] buffer = new byte[1024];
                int len;
                // Reads in 1 KiB chunks until read returns 0 or -1, collecting the whole file
                // before parsing.
                while ((len = in.read(buffer)) > 0) {
                    bas.write(buffer, 0, len);
                }
            }
            bas.close();
            byte[] content = bas.toByteArray();
            String jsonString;
            if (doDecrypt) {
                byte[] decryptedContentBytes = RC4Util.decrypt(content);
                jsonString = new String(decryptedContentBytes);
            } else {
                // Plain mode decodes with the platform default charset, matching FileWriter in
                // writeJsonObjectToFile.
                jsonString = bas.toString();
            }
            return new JSONObject(jsonString);
        } catch (Exception e) {
            Logger.log("", e);
        }

        return null;
    }

    public String readVersionFile() {
        String clientInfoPath = String.format("%s/%s", getAppDataDir(), VERSION_FILE_NAME);
        String version = "0.0.0.0";
        try {
            JSONObject jsonObject = readJsonObjectFromFile(clientInfoPath, false);

            if (jsonObject != null) {
                version = jsonObject.getString("version");
            } else {
                return "0.0.0.1";
            }
        } catch (Exception ex) {
            Logger.log("", ex);
        }
        return version;
    }

    private final static String VERSION_FILE_NAME = "clientInfo.txt";

    /**
     * Read-modify-write, so other keys already in clientInfo.txt are kept and only "version" is
     * replaced. On any exception the object becomes null, which writeJsonObjectToFile only logs.
     */
    private void writeVersionFile(String version) {
        String clientInfoPath = String.format("%s/%s", getAppDataDir(), VERSION_FILE_NAME);
        JSONObject jsonObject = null;
        try {
            jsonObject = readJsonObjectFromFile(clientInfoPath, false);

            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            if (jsonObject.has("version")) {
                jsonObject.remove("version");
            }
            jsonObject.put("version", version);

        } catch (Exception e) {
            Logger.log("", e);
            jsonObject = null;
        }
        writeJsonObjectToFile(clientInfoPath, jsonObject, false);
    }


    /**
     * Inner class sharing the outer instance's context, JSON file helpers and
     * sdkPath/sdkMd5/sdkVersion fields. Its encrypted config has one "so-update" object holding
     * use-app-downloaded-so, app-downloaded-so-path and app-downloaded-so-md5.
     */
    private class SoManager {
        private final String appDownloadedSoConfigPath;
        private boolean useAppDownloadedSo = false;
        private String latestAppDownloadedSoPath = null;
        private String latestAppDownloadedSoMd5 = null;
        /**
         * The downloaded library that was actually loaded, or null when the installed copy is
         * used. deleteObsoleteSo never deletes a file with this name.
         */
        private String loadedKernelPath = null;

        SoManager(String path) {
            appDownloadedSoConfigPath = path;
            loadConfig();
        }

        /**
         * A "so-update" object counts as loaded only if all three keys read back. A missing key or
         * wrong type resets all three fields and then rewrites defaults. If "so-update" is absent,
         * the current field values are written out as the new config.
         */
        private void loadConfig() {
            JSONObject updateJson = readJsonObjectFromFile(appDownloadedSoConfigPath, true);
            boolean loadSucceed = false;
            if (updateJson == null) {
                updateJson = new JSONObject();
            }
            try {
                if (updateJson.has("so-update")) {
                    JSONObject soInfoJson = updateJson.getJSONObject("so-update");
                    useAppDownloadedSo = soInfoJson.getBoolean("use-app-downloaded-so");
                    latestAppDownloadedSoPath = soInfoJson.getString("app-downloaded-so-path");
                    latestAppDownloadedSoMd5 = soInfoJson.getString("app-downloaded-so-md5");
                    loadSucceed = true;
                    Logger.log(String.format("load %s succeed", appDownloadedSoConfigPath));
                }
            } catch (Exception ex) {
                Logger.log("", ex);
                useAppDownloadedSo = false;
                latestAppDownloadedSoPath = null;
                latestAppDownloadedSoMd5 = null;
            }

            if (!loadSucceed) {
                try {
                    JSONObject soInfoJson = new JSONObject();
                    soInfoJson.put("use-app-downloaded-so", useAppDownloadedSo);
                    // String.valueOf on a null String gives the text "null". A later load reads
                    // that back as a path that does not exist.
                    soInfoJson.put("app-downloaded-so-path", String.valueOf(latestAppDownloadedSoPath));
                    soInfoJson.put("app-downloaded-so-md5", String.valueOf(latestAppDownloadedSoMd5));

                    updateJson.put("so-update", soInfoJson);
                    writeJsonObjectToFile(appDownloadedSoConfigPath, updateJson, true);
                    Logger.log(String.format("default %s succeed", appDownloadedSoConfigPath));
                } catch (Exception ex) {
                    Logger.log("default " + appDownloadedSoConfigPath + " failed: ", ex);
                }
            }
        }

        /**
         * Points sdkPath, sdkMd5 and sdkVersion at the installed library, then may switch to the
         * downloaded one. Load failures surface only as thrown errors; yunP2PInit catches
         * UnsatisfiedLinkError.
         */
        protected boolean loadKernel() {
            String installedSoVersion = null;
            try {
                final String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
                sdkPath = String.format("%s/%s", nativeLibraryDir, SO_FILE_NAME);
                sdkMd5 = Md5Util.calculateFileMd5(sdkPath);
                installedSoVersion = getSoVersion(sdkPath);
                sdkVersion = installedSoVersion;
            } catch (Exception ex) {
                Logger.log("get so version failed: ", ex);
                sdkVersion = "unknown";
            }
            String soPath = null;

            Logger.log(String.format("load kernel:useAppDownloadedSo=%b", useAppDownloadedSo));
            boolean useInstalled = true;

            if (useAppDownloadedSo) {
                // 应用使用了自下载的Library，尝试加载
                File soFile = new File(latestAppDownloadedSoPath);
                int verCompareResult = -1;
                if (soFile.exists()) {
                    String downloadedSoVersion = getSoVersion(latestAppDownloadedSoPath);
                    sdkVersion += "," + downloadedSoVersion;
                    Logger.log(String.format("app downloaded so version %s, skip jar checking", downloadedSoVersion));

                    verCompareResult = Updater.versionCompare(downloadedSoVersion, installedSoVersion);

                    if (verCompareResult >= 0) {
                        Logger.log("app download so version > installed");
                        String currentDownloadedMd5 = Md5Util.calculateFileMd5(latestAppDownloadedSoPath);
                        if (currentDownloadedMd5.toUpperCase().equals(latestAppDownloadedSoMd5.toUpperCase())) {
                            useInstalled = false;
                            soPath = latestAppDownloadedSoPath;
                            sdkPath = soPath;
                            sdkMd5 = currentDownloadedMd5;
                            sdkVersion += ",2";
                        } else {
                            StringBuilder b = new StringBuilder();
                            b.append("app downloaded")
                                    .append(latestAppDownloadedSoPath)
                                    .append(" md5=")
                                    .append(currentDownloadedMd5.toUpperCase())
                                    .append(" expected=")
                                    .append(latestAppDownloadedSoMd5.toUpperCase());
                            Logger.log(b.toString());
                            sdkVersion += ",1";
                        }
                    }
                } else {
                    Logger.log(String.format("app downloaded %s not exit", latestAppDownloadedSoPath));
                }
                if (!useInstalled) {
                    Logger.log("load app downloaded library");
                    try {
                        System.load(soPath);
                        loadedKernelPath = latestAppDownloadedSoPath;
                    } catch (Throwable ex) {
                        Logger.log("load downloaded library " + latestAppDownloadedSoPath + " failed: " + ex.toString());
                        Logger.log("try installed library instead");
                        System.loadLibrary("jni" + "-kernel");
                        loadedKernelPath = null;
                    }
                } else {
                    Logger.log("load installed library");
                    System.loadLibrary("jni" + "-kernel");
                    loadedKernelPath = null;
                }
            } else {
                Logger.log("load installed library");
                System.loadLibrary("jni" + "-kernel");
            }


            return true;
        }


        /**
         * The jar's own updater runs only when the app-downloaded library is disabled in the
         * in-memory config.
         */
        public void updateKernel() {
            if (!useAppDownloadedSo)
                update();
        }

        /**
         * Replaces path and md5 in the stored "so-update" object, keeping the use flag, and
         * rewrites the encrypted file. The in-memory fields stay unchanged until loadConfig runs.
         * A null path skips pruning.
         */
        public void setAppDownloadedSoPath(String path, String md5) {
            Logger.log("SoManager:setAppDownloadedSoPath|path=" + path + ";md5=" + md5);
            JSONObject updateJson = readJsonObjectFromFile(appDownloadedSoConfigPath, true);
            if (updateJson == null) {
                updateJson = new JSONObject();
            }

            JSONObject soInfoJson;
            try {
                soInfoJson = updateJson.getJSONObject("so-update");
                updateJson.remove("so-udpate");
                soInfoJson.remove("app-downloaded-so-path");
                soInfoJson.remove("app-downloaded-so-md5");
            } catch (Exception ex) {
                Logger.log("", ex);
                soInfoJson = new JSONObject();
            }

            try {
                soInfoJson.put("app-downloaded-so-path", path);
                soInfoJson.put("app-downloaded-so-md5", md5);

                updateJson.put("so-update", soInfoJson);
                writeJsonObjectToFile(appDownloadedSoConfigPath, updateJson, true);
            } catch (Exception ex) {
                Logger.log("put " + path + " into update.cfg failed: ", ex);
            }
            // 需要删除命名规则相同的未使用的库
            if (path != null) {
                deleteObsoleteSo(path);
            }

        }

        /**
         * Compares file names only. With p2psdk_a.so loaded, p2psdk_b.so as the new path and
         * p2psdk_c.so present, only c is deleted. The path must have an existing parent directory,
         * or listFiles/getParentFile yield null and iteration throws.
         */
        private void deleteObsoleteSo(String path) {
            File latestFile = new File(path);
            File folder = latestFile.getParentFile();
            File[] appSoFiles = folder.listFiles(new FilenameFilter() {
                public boolean accept(File file, String s) {
                    return s.startsWith(APP_SO_PREFIX);
                }
            });
            File pathLoadedFile = null;
            if (loadedKernelPath != null) {
                pathLoadedFile = new File(loadedKernelPath);
            }
            for (File appSoFile : appSoFiles) {
                Logger.log(String.format("so in update folder:%s", appSoFile.getAbsolutePath()));
                if (pathLoadedFile != null && appSoFile.getName().compareTo(pathLoadedFile.getName()) == 0) {
                    Logger.log(String.format("so in using:%s", appSoFile.getAbsolutePath()));
                    continue;
                }

                if (appSoFile.getName().compareTo(latestFile.getName()) == 0) {
                    Logger.log(String.format("so in latest:%s", appSoFile.getAbsolutePath()));
                    continue;
                }
                boolean succeed = appSoFile.delete();
                Logger.log(String.format("delete %s, %b", appSoFile.getAbsolutePath(), succeed));
            }
        }

        /**
         * Replaces only the use flag in the stored "so-update" object, keeping path and md5. A
         * missing or unreadable config starts from an empty object.
         */
        public void setUseAppDownloadedSoConfig(boolean set) {
            Logger.log("SoManager:setUseAppDownloadedSoConfig|set=" + set);
            JSONObject updateJson = readJsonObjectFromFile(appDownloadedSoConfigPath, true);

            if (updateJson == null) {
                updateJson = new JSONObject();
            }

            JSONObject soInfoJson;
            try {
                soInfoJson = updateJson.getJSONObject("so-update");
                updateJson.remove("so-udpate");
                soInfoJson.remove("use-app-downloaded-so");
            } catch (Exception ex) {
                Logger.log("", ex);
                soInfoJson = new JSONObject();
            }

            try {
                soInfoJson.put("use-app-downloaded-so", set);
                updateJson.put("so-update", soInfoJson);
                writeJsonObjectToFile(appDownloadedSoConfigPath, updateJson, true);
            } catch (Exception ex) {
                Logger.log("set " + set + " into update.cfg failed: ", ex);
            }
        }
    }
}
