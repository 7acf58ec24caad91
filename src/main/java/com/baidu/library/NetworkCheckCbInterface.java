package com.baidu.library;

/**
 * Callbacks for network-check results: the reply to networkCheck and the answer to a
 * NETWORKCHECK_IP_QUERY parameter query.
 */
public interface NetworkCheckCbInterface {
    //获取参数回调
    void onGetParameter(ErrorCode errorCode, Key key, String value);
    //网络检测回调
    void onNetworkCheck(String result);
}
