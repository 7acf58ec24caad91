/*
 * Mutable public holder for one download task's sizes, speeds, error codes and request
 * identifiers, with zero or null defaults.
 */
package com.baidu.library;

public class TaskRunningInfo {
    public long fileSize = 0;
    public long downloadedSize = 0;
    public long p2pDownloadedSize = 0;
    public int httpDownloadSpeed = 0;
    public int p2pDownloadSpeed = 0;
    public boolean downloadCompleted  = false;
    public int pcsError = 0;
    public int sysErrno = 0;
    public String fgid = null;
    /**
     * The only field with a nonzero default: 100 rather than 0.
     */
    public float m3U8ConvertedPercentage = 100;
    public String pcsErrorInfo = null;
    public String pcsType = null;
    public int sl = 0;
    public int basic_speed = 0;
    public int httpCode = 0;
    public String pcsRequestId = null;
    public String bsRequestId = null;
    public String clientIp = null;
    public String serverIp = null;
    public String requestUrl = null;
    public int fsl = 0;
}
