/*
 * Keeps the native library and other modules in libraryDir current from a JSON manifest served at
 * updateUrl. update() runs the work on a new thread. run() first removes leftover ".p2p.old"
 * backups and reads the previously saved manifest as the current state. It then downloads the new
 * manifest over the same file, forces the "android-p2p" entry to the running library's version,
 * and parses the new manifest. For each module it decides whether an update is needed; if so it
 * downloads a gzip, checks its MD5, and swaps it into place with a backup it can restore. Outcomes
 * are sent through P2P.staticReport as numeric result codes.
 */
package com.baidu.library;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Updater implements Runnable {
    /**
     * These codes go into the "result=" field of reportUpdateResult.
     */
    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_JSON_DOWNLOAD_FAILED = 1;
    private static final int RESULT_SO_DOWNLOAD_FAILED = 2;
    private static final int RESULT_SO_UP_TO_DATE = 3;
    private static final int RESULT_SO_MD5_FAILED = 4;
    private static final int RESULT_NO_UPDATE_RETURNED = 5;

    private String currentVersion = "";
    /**
     * Maps module key to its manifest fields (name, version, jar, url, md5, only_from, not_from).
     */
    private Map<String, Map<String, String> > updateInfoMap;
    private Map<String, Map<String, String> > currentInfoMap;

    private String updateUrl = "";
    private String updateInfoFilePath;
    private String libraryDir;

    private static final String clientType = P2P.getClientType();
    private static final int connectionTimeOutMillis = 3000;
    private static final int maxTryCount = 3;
    private static final String oldAppendix = ".p2p.old";
    private static final String libName = "libjni-kernel.so";
    private static final String moduleName = "android-p2p";
    private static final Lock lock = new ReentrantLock();


    public Updater(String currentVersion, String url, String baseDir, String libraryDir) {
        updateInfoMap = new HashMap<String, Map<String, String> >();
        currentInfoMap = new HashMap<String, Map<String, String> >();
        this.currentVersion = currentVersion;
        this.updateUrl = url;
        // One file holds both the previous manifest, read before downloading, and the new one that
        // overwrites it.
        updateInfoFilePath = String.format("%s/kernelupdate.json", baseDir);
        this.libraryDir = libraryDir;

        StringBuilder sb = new StringBuilder();
        sb.append("update:");
        sb.append("currentVersion:").append(this.currentVersion).append(";");
        sb.append("jarVersion:").append(P2P.JAR_VERSION).append(";");
        Logger.log(sb.toString());
    }

    static int versionCompare(String str1, String str2) {
        return versionCompareDigits(str1, str2, 4);
    }

    static int versionCompareDigits(String version1, String version2, int digits) {
        String[] versionNums1 = version1.split("\\.");
        String[] versionNums2 = version2.split("\\.");

        for (int i = 0; i < digits; i++) {
            int num1 = Integer.valueOf(versionNums1[i]);
            int num2 = Integer.valueOf(versionNums2[i]);
            if (num1 < num2) {
                return -1;
            }
            if (num1 > num2) {
                return 1;
            }
        }

        return 0;
    }

    private Vector<String> jsonStringToStringVector(String jsonStr) throws JSONException {
        JSONArray jsonArray = new JSONArray(jsonStr);
        Vector<String> str = new Vector<String>();

        for(int i = 0; i < jsonArray.length(); i++){
            str.add(jsonArray.getString(i));
        }

        return str;
    }

    private boolean versionMatch(String version, String rangesListJsonStr) throws JSONException {
        Vector<String> rangesList = jsonStringToStringVector(rangesListJsonStr);
        for (int i = 0; i < rangesList.size(); i++) {
            String r = rangesList.elementAt(i);
            if (r.contains("-")) {
                String minVersion = r.split("-")[0];
                String maxVersion = r.split("-")[1];
                if (versionCompare(minVersion, version) <= 0 &&  versionCompare(version, maxVersion) <= 0) {
                    return true;
                }
            }
            else {
                if (versionCompare(r, version) == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks are made in this order. Missing current info or a different file name means update. A
     * jar version whose first three components differ means no update. If only_from is present and
     * parses, it alone decides. A not_from match vetoes. Otherwise the module updates only when
     * the current version is strictly older. Any exception yields false.
     */
    private boolean moduleNeedUpdate(String moduleName, Map<String, String> moduleInfo) {
        try {
            String name = moduleInfo.get("name");
            String version = moduleInfo.get("version");


            Logger.log("updateInfo:" + moduleInfo.toString());
            Logger.log("currentInfo:" + currentInfoMap.toString());
            Logger.log("moduleName:" + moduleName);


            if (currentInfoMap == null) {
                return true;
            }

            if (!currentInfoMap.containsKey(moduleName)) {
                return true;
            }

            if (!currentInfoMap.get(moduleName).containsKey("name") || !currentInfoMap.get(moduleName).get("name").equals(name)) {
                return true;
            }

            String currentV = "";
            String currentJv = "";

            /*库版本比较一直用当前的版本号*/
            if (libName.equals(currentInfoMap.get(moduleName).get("name"))) {
                // The running values are used here instead of those stored in the map, so the
                // library and jar reflect what is actually loaded.
                currentV = currentVersion;
                currentJv = P2P.JAR_VERSION;
            } else {
                currentV = currentInfoMap.get(moduleName).get("version");
                currentJv = currentInfoMap.get(moduleName).get("jar");
            }

            String jarVersion = "0.0.0.0";
            if (moduleInfo.containsKey("jar")) {
                jarVersion = moduleInfo.get("jar");
            }

            if (versionCompareDigits(currentJv, jarVersion, 3) != 0) {
                return false;
            }

            String onlyFrom = "only_from";
            String notFrom = "not_from";
            // If only_from fails to parse, the exception is only logged and evaluation falls
            // through to not_from and the plain version comparison.
            if (moduleInfo.containsKey(onlyFrom)) {
                try {
                    if (versionMatch(currentV, moduleInfo.get(onlyFrom))) {
                        //从某几个版本过来优先于 小于某个版本需要更新的
                        return true;
                    } else {
                        return false;
                    }

                } catch (org.json.JSONException e) {
                    Logger.log(e);
                }
            }


            if (moduleInfo.containsKey(notFrom)) {
                try {
                    if (versionMatch(currentV, moduleInfo.get(notFrom))) {
                        return false;
                    }

                } catch (org.json.JSONException e) {
                    Logger.log(e);
                }
            }


            if (versionCompare(currentV, version) < 0) {
                return true;
            }

            return false;
        } catch (Exception e) {
            Logger.log(e);
            return false;
        }
    }

    /**
     * Builds "op=p2p@#type=update_so@#result=N@#failed_url=URL", with "@#" separating the fields.
     */
    private void reportUpdateResult(int result, String failedUrl) {
        StringBuilder sb = new StringBuilder();
        sb.append("op=p2p").append("@#").append("type=update_so").append("@#");
        sb.append("result=").append(result).append("@#").append("failed_url=").append(failedUrl);
        P2P.staticReport(sb.toString());
    }

    private String calculateFileMd5(String path) {
        return Md5Util.calculateFileMd5(path);
    }

    /**
     * Removes backups left by earlier runs. listFiles returns null when the directory is missing
     * or unreadable, hence the early return.
     */
    private void deleteOldFiles() {
        File moduleDir = new File(libraryDir);
        File[] files = moduleDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(oldAppendix);
            }
        });

        if (files == null) {
            return;
        }

        for (File f : files) {
            f.delete();
        }
    }

    private boolean downloadNewJson() {
        String md5 = "0";
        int tryCount = 0;

        StringBuilder sb = new StringBuilder(256);
        sb.append("ver=0.0.0.0;").append("clienttype=").append(clientType).append(";")
                .append("channel=default;").append("udxml_md5=").append(md5).append(";").append("update_type=auto");
        String header = sb.toString();

        while (tryCount < maxTryCount) {
            try {
                URL u = new URL(updateUrl);
                HttpURLConnection con = (HttpURLConnection) u.openConnection();
                con.setDoOutput(true);
                con.setRequestProperty("Accept", "*/*");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setRequestProperty("Pragma", header);

                con.setConnectTimeout(connectionTimeOutMillis);
                con.setReadTimeout(connectionTimeOutMillis);

                // Integer division keeps any 200 to 299 status.
                if (con.getResponseCode() / 100 == 2) {
                    int count = -1;
                    byte[] buffer = new byte[4096];

                    try (InputStream is = con.getInputStream();
                         OutputStream os = new FileOutputStream(updateInfoFilePath)) {
                        while ((count = is.read(buffer)) != -1) {
                            os.write(buffer, 0, count);
                        }
                    }

                    con.disconnect();
                    return true;
                }


                con.disconnect();
                return false;
            } catch (Exception e) {
                Logger.log(e);
                tryCount++;
            }
        }

        return false;
    }

    /**
     * createNewFile makes sure the file exists, so on a first run it is empty; the empty JSON text
     * then fails to parse and null is returned. A read error deletes the file. Any module value
     * that is not a JSON object makes the whole parse return null.
     */
    private Map<String, Map<String, String> > parseUpdateJsonToMap() {
        Map<String, Map<String, String> > updateInfo;

        File updateInfoFile = new File(updateInfoFilePath);
        try {
            updateInfoFile.createNewFile();

            if (!updateInfoFile.exists()) {
                return null;
            }


        } catch (Exception e) {
            return null;
        }


        String json = "";
        String line = "";
        try (BufferedReader in = new BufferedReader(new FileReader(updateInfoFile))) {
            while ((line = in.readLine()) != null){
                // Lines are joined without newlines, which JSON parsing tolerates.
                json += line;
            }

        } catch (Exception e) {
            updateInfoFile.delete();
            return null;
        }


        try {
            updateInfo = new HashMap<String, Map<String, String> >();
            JSONObject jo = new JSONObject(json);
            Iterator<String> iterator = jo.keys();
            while (iterator.hasNext()) {
                String moduleName = iterator.next();
                JSONObject moduleInfo = jo.getJSONObject(moduleName);
                Iterator<String> ii = moduleInfo.keys();
                Map<String, String> moduleMap = new HashMap<String, String>();
                while (ii.hasNext()) {
                    String key = ii.next();
                    moduleMap.put(key, moduleInfo.getString(key));
                }

                updateInfo.put(moduleName, moduleMap);
            }

        } catch (Exception e) {

            return null;
        }

        return updateInfo;
    }

    /**
     * A non-2xx status returns false without retry. An exception, such as a timeout, is retried up
     * to three attempts, with a one-second sleep between them.
     */
    private boolean downloadFile(String url, String path) {
        int tryCount = 0;

        while (tryCount < maxTryCount) {
            try {
                URL u = new URL(url);
                HttpURLConnection con = (HttpURLConnection) u.openConnection();
                con.setRequestProperty("Accept", "*/*");

                con.setConnectTimeout(connectionTimeOutMillis);
                con.setReadTimeout(connectionTimeOutMillis);
                if (con.getResponseCode() / 100 != 2) {
                    return false;
                }

                int count = -1;
                byte[] buffer = new byte[4096];

                try (InputStream is = con.getInputStream();
                     OutputStream os = new FileOutputStream(path)) {
                    while ((count = is.read(buffer)) != -1) {
                        os.write(buffer, 0, count);
                    }
                }


                return true;
            } catch (Exception e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    Logger.log(e1);
                }

                tryCount++;
            }
        }


        return false;
    }

    /**
     * Streams the gzip into the output file in 4096-byte chunks. Any IOException, including a
     * corrupt archive, returns false.
     */
    private boolean unzipGzFile(String gzFilePath, String unzipedFilePath) {
        byte[] buffer = new byte[4096];

        try (GZIPInputStream gzip = new GZIPInputStream(new FileInputStream(gzFilePath));
             FileOutputStream out = new FileOutputStream(unzipedFilePath)) {
            int len = 0;
            while ((len = gzip.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }

        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns false when the file is absent, so callers can tell a real deletion from a no-op.
     */
    private boolean deleteFile(String filePath) {

        File file = new File(filePath);
        try {
            if (!file.exists()) {
                return false;
            }

            if (!file.delete()) {
                return false;
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Returns true when the source does not exist. This lets a first install, with no existing
     * file to back up, proceed.
     */
    private boolean renameFile(String oldPath, String newPath) {
        File old = new File(oldPath);
        try {
            if (old.exists()) {
                if (!old.renameTo(new File(newPath))) {
                    Logger.log(String.format("rename %s to %s failed", oldPath, newPath));
                    return false;
                }
            }
        }catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * The caller passes the .gz path, so the MD5 covers the compressed download. The comparison
     * ignores case.
     */
    private boolean md5Validation(String unzipedFile, String md5) {
        String fileMd5 = calculateFileMd5(unzipedFile);
        if (fileMd5.toUpperCase().equals(md5.toUpperCase())) {
            return true;
        }
        return false;
    }

    /**
     * Canonical paths resolve ".." and symlinks, so a name like "../x.so" resolves outside the
     * base and is rejected. The length check also rejects a path that resolves to the directory
     * itself.
     */
    private boolean isInsideLibraryDir(String path) {
        try {
            String base = new File(libraryDir + "/").getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base) && target.length() > base.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The sequence is: back up the existing file as name+".p2p.old", download name+".gz", verify
     * its MD5, then unzip to name and delete both the backup and the gz. On an MD5 mismatch the
     * backup is restored only if the gz was deleted. On an unzip failure the partial output is
     * deleted, the backup restored and the gz removed.
     */
    private boolean downloadNewModule(String url, String moduleName, String md5) {
        String newLibPath = libraryDir + "/" + moduleName;
        String newLibBackUpPath = newLibPath + oldAppendix;
        String newLibGzPath = newLibPath + ".gz";

        if (!isInsideLibraryDir(newLibPath)) {
            Logger.log(String.format("invalid module name %s", moduleName));
            return false;
        }

        if (!renameFile(newLibPath, newLibBackUpPath)) {
            return false;
        }

        if (!downloadFile(url, newLibGzPath)) {
            reportUpdateResult(RESULT_SO_DOWNLOAD_FAILED, url);
            return false;
        }

        if (!md5Validation(newLibGzPath, md5)) {
            reportUpdateResult(RESULT_SO_MD5_FAILED, url);
            if (deleteFile(newLibGzPath)) {
                if (!renameFile(newLibBackUpPath, newLibPath)) {
                    Logger.log("restore back up failed");
                }
            }
            return false;
        }

        if (!unzipGzFile(newLibGzPath, newLibPath)) {
            deleteFile(newLibPath);

            if (!renameFile(newLibBackUpPath, newLibPath)) {
                Logger.log("restore back up failed");
            }

            deleteFile(newLibGzPath);
            return false;
        }

        deleteFile(newLibBackUpPath);
        deleteFile(newLibGzPath);

        return true;
    }

    /**
     * Each module is handled on its own, and a failure in one is logged without stopping the rest.
     * Every module that needs no update is reported as up to date.
     */
    private boolean updateModules() {

        for (Map.Entry<String, Map<String, String> > module : updateInfoMap.entrySet()) {
            try {
                String moduleName = module.getKey();
                Map<String, String> moduleInfo = module.getValue();
                if (moduleNeedUpdate(moduleName, moduleInfo)) {
                    String fileName = moduleInfo.get("name");
                    String url = moduleInfo.get("url");
                    String md5 = moduleInfo.get("md5");
                    downloadNewModule(url, fileName, md5);
                } else {
                    reportUpdateResult(RESULT_SO_UP_TO_DATE, "");
                }
            } catch (Exception e) {
                Logger.log(e);
            }
        }

        return true;
    }

    /**
     * Replaces the "android-p2p" entry with the running library's name, version and jar.
     * Comparisons then reflect what is loaded rather than the old manifest's claims. A null map,
     * from a first run or a parse failure, is replaced by an empty one first.
     */
    private void prepareCurrentInfoMap() {
        if (currentInfoMap == null) {
            currentInfoMap = new HashMap<String, Map<String, String> >();
        }

        Map<String, String> current = new HashMap<String, String>();
        current.put("name", libName);
        current.put("version", currentVersion);
        current.put("jar", P2P.JAR_VERSION);

        if (currentInfoMap.containsKey(moduleName)) {
            currentInfoMap.remove(moduleName);
        }
        currentInfoMap.put(moduleName, current);
    }

    public synchronized void run() {
        deleteOldFiles();

        // This must precede downloadNewJson, which overwrites the same file with the new manifest.
        currentInfoMap = parseUpdateJsonToMap();
        //download json first
        if (!downloadNewJson()) {
            reportUpdateResult(RESULT_JSON_DOWNLOAD_FAILED, updateUrl);
        } else {

            prepareCurrentInfoMap();
            updateInfoMap = parseUpdateJsonToMap();

            // An unparseable or empty manifest also lands here, since parseUpdateJsonToMap returns
            // null on parse errors.
            if (updateInfoMap == null || updateInfoMap.size() == 0) {
                reportUpdateResult(RESULT_NO_UPDATE_RETURNED, updateUrl);
            } else {
                updateModules();
            }
        }
    }

    /**
     * Returns 0 immediately. Results are seen only through the reports and logs produced by the
     * background thread.
     */
    static int update(String currentVersion, String url, String baseDir, String libraryDir)  {
        Thread t = new Thread(new Updater(currentVersion, url, baseDir, libraryDir));
        t.start();
        return 0;
    }
}
