/*
 * Records every callback of both interfaces as a string in a queue, so tests can assert on
 * callback order and arguments. Each callback method hands its arguments straight to add. add
 * takes the callback's name from the caller's stack frame, so it must be called directly from the
 * callback method; a helper placed in between would be recorded instead.
 */
package com.baidu.library;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test helper: the app's callbacks, each recorded as "name:arguments" in arrival order. */
class Recorder implements CallbackInterface, NetworkCheckCbInterface {
    /**
     * Read through next with a timeout, so a callback delivered on another thread is still picked
     * up.
     */
    final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

    /** The next callback, waiting for it up to five seconds; null when none came. */
    String next() throws InterruptedException {
        // poll gives null on timeout, which makes an assertEquals on the result fail instead of
        // block.
        return calls.poll(5, TimeUnit.SECONDS);
    }

    private void add(Object... args) {
        // Frame 0 is add itself and frame 1 is the callback that called it. For example,
        // onGetParameter(SUCCESS, DEVICE_ID, "d1") becomes "onGetParameter:SUCCESS,DEVICE_ID,d1",
        // as P2PStartTest expects.
        StringBuilder sb = new StringBuilder(new Throwable().getStackTrace()[1].getMethodName());
        String separator = ":";
        // The first argument follows ":" and the rest follow ",". With no arguments, as in
        // restartDownloadService, the entry is just the name. A null argument appears as "null".
        for (Object arg : args) {
            sb.append(separator).append(arg);
            separator = ",";
        }
        calls.add(sb.toString());
    }

    public void onP2PCreate(String url, ErrorCode errorCode) { add(url, errorCode); }
    public void onP2PStart(String url, ErrorCode errorCode) { add(url, errorCode); }
    public void onP2PStop(String url, ErrorCode errorCode) { add(url, errorCode); }
    public void onP2PPause(String url, ErrorCode errorCode) { add(url, errorCode); }
    public void onP2PDeleteTaskWithoutFiles(String url, ErrorCode errorCode) { add(url, errorCode); }
    public void onP2PDeleteTaskAndFiles(String url, ErrorCode errorCode) { add(url, errorCode); }
    /**
     * Only the fileSize field of the running info is recorded.
     */
    public void onP2PGetTaskInfo(String url, P2PTaskRunningInfo info, ErrorCode errorCode) { add(url, info.fileSize, errorCode); }
    public void onError(String errMsg) { add(errMsg); }
    public void onTaskCreate(String url, long streamId, ErrorCode errorCode) { add(url, streamId, errorCode); }
    public void onTaskStart(long streamId, ErrorCode errorCode) { add(streamId, errorCode); }
    public void onTaskStop(long streamId, ErrorCode errorCode) { add(streamId, errorCode); }
    public void onTaskPause(long streamId, ErrorCode errorCode) { add(streamId, errorCode); }
    public void onTaskDeleteWithoutFile(long streamId, ErrorCode errorCode) { add(streamId, errorCode); }
    public void onTaskDeleteAndFile(long streamId, ErrorCode errorCode) { add(streamId, errorCode); }
    /**
     * The TaskRunningInfo is left out of the record; only the id and error code are kept.
     */
    public void onTaskGetTaskInfo(long streamId, TaskRunningInfo info, ErrorCode errorCode) { add(streamId, errorCode); }
    public void onGetPlayM3u8Path(String url, String m3u8Url, ErrorCode errorCode) { add(url, m3u8Url, errorCode); }
    public void onGetParameter(ErrorCode errorCode, Key key, String value) { add(errorCode, key, value); }
    public void onUbcLogReport(String values, Key key) { add(values, key); }
    public void onNetworkCheck(String result) { add(result); }
    public void restartDownloadService() { add(); }
}
