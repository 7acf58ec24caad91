/*
 * Declares the callbacks an implementer receives with the results of download work. P2P task
 * callbacks identify the task by its URL, while stream task callbacks identify it by a long stream
 * id. onTaskCreate is the only callback that pairs a URL with a stream id.
 */
package com.baidu.library;

/**
 * Every method returns void, so results travel only through the arguments. All methods carry an
 * ErrorCode except onError, onUbcLogReport, onNetworkCheck and restartDownloadService.
 */
public interface CallbackInterface {
    //创建p2p任务回调
    void onP2PCreate(String url, ErrorCode errorCode);
    //开始p2p任务回调
    void onP2PStart(String url, ErrorCode errorCode);
    //停止p2p任务回调
    void onP2PStop(String url, ErrorCode errorCode);
    //暂停p2p任务回调
    void onP2PPause(String url, ErrorCode errorCode);
    //删除p2p任务(仅删除任务)回调
    void onP2PDeleteTaskWithoutFiles(String url, ErrorCode errorCode);
    //删除p2p任务(删除数据)回调
    void onP2PDeleteTaskAndFiles(String url, ErrorCode errorCode);
    //获取p2p任务运行信息
    void onP2PGetTaskInfo(String url, P2PTaskRunningInfo runningInfo, ErrorCode errorCode);

    //C++出错，需要通过Java层告知用户
    void onError(String errMsg);
    //创建task回调
    void onTaskCreate(String url, long streamId, ErrorCode errorCode);
    //开始task回调
    void onTaskStart(long streamId, ErrorCode errorCode);
    //停止task回调
    void onTaskStop(long streamId, ErrorCode errorCode);
    //暂停task任务回调
    void onTaskPause(long streamId, ErrorCode errorCode);
    //删除task(仅任务)回调
    void onTaskDeleteWithoutFile(long streamId, ErrorCode errorCode);
    //删除task(删除数据)回调
    void onTaskDeleteAndFile(long streamId, ErrorCode errorCode);
    //外部获取Task运行状态回调
    void onTaskGetTaskInfo(long streamId, TaskRunningInfo taskRunningInfo, ErrorCode errorCode);
    //获取m3u8地址回调
    void onGetPlayM3u8Path(String url, String m3u8Url, ErrorCode errorCode);
    //获取参数回调
    void onGetParameter(ErrorCode errorCode, Key key, String value);
    //C++要求上报Ubc Log
    void onUbcLogReport(String values, Key key);
    //网络检测回调
    void onNetworkCheck(String result);

    // C++ 层重启下载服务进程
    void restartDownloadService();
}
