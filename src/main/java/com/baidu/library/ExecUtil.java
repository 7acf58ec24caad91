/*
 * Runs an external command and returns its output. It uses that to decide whether a named process
 * appears in the ps -ef listing, reporting failure when the command cannot run or prints nothing.
 */
package com.baidu.library;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ExecUtil {


    /**
     * Joins stdout lines with no separator. Only when stdout is empty is stderr read, logged and
     * discarded, so the result is either stdout text or an empty string. Both streams are read
     * before waitFor.
     */
    public static String exec(String[] cmd) throws IOException,InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder(cmd);
        Process process = processBuilder.start();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));

        BufferedReader errReader = new BufferedReader(
                new InputStreamReader(process.getErrorStream()));

        String strResult = "";
        String line;
        while ((line = reader.readLine()) != null) {
            strResult += line;
        }

        if ("".equals(strResult)) {
            while ((line = errReader.readLine()) != null) {
                strResult += line;
            }

            //Just print err log
            Logger.log(strResult);
            strResult = "";
        }

        process.waitFor();
        reader.close();
        errReader.close();
        process.getOutputStream().close();
        return strResult;
    }

    public static ProcessDetect detect(String processName) {
        String result = "";
        try {
            result = ExecUtil.exec(new String[]{"ps", "-ef"});
        } catch (IOException|InterruptedException e) {
            return ProcessDetect.FAILED;
        }
        if ("".equals(result)) {
            return ProcessDetect.FAILED;
        }
        // A plain substring search over the joined listing, so any occurrence of the name, even
        // inside another process's arguments, counts as ALIVE.
        if (result.indexOf(processName) == -1) {
            return ProcessDetect.DEAD;
        }
        return ProcessDetect.ALIVE;
    }


}
