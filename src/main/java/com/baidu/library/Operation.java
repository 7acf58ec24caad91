package com.baidu.library;

/**
 * Operations sent to the native layer. The native reply to each carries 4096 plus its value
 * (see CallbackParser.CallbackCommand), so each value must keep its number and none may be 0.
 */
public enum Operation {
    P2P_CREATE(1),
    P2P_START(2),
    P2P_STOP(3),
    P2P_PAUSE(4),
    P2P_DELETE(5),
    P2P_DELETE_TASK_AND_FILES(6),
    P2P_GET_TASK_INFO(7),
    SET_PARAMETER(8),
    GET_PARAMETER(9),
    TASK_CREATE(10),
    TASK_START(11),
    TASK_STOP(12),
    TASK_PAUSE(13),
    TASK_DELETE(14),
    TASK_DELETE_TASK_AND_FILES(15),
    TASK_GET_TASK_INFO(16),
    TASK_GET_PLAY_M3U8_PATH(17),
    P2P_UBC_LOG_REPORT(18),
    P2P_NETWORK_CHECK(19),
    /**
     * Its reply would be command 4096 + 255 = 4351. Likewise TASK_STOP (12) replies as 4108.
     */
    UNRESOLVED(255);

    public int value;
    private Operation(int value) {
        this.value = value;
    }
}
