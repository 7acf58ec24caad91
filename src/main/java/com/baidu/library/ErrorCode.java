/*
 * Gives numeric status codes named constants and converts them back and forth. Each constant
 * stores its own int. A static table, built once when the class loads, lets fromInteger turn a
 * number back into its constant. Any number with no constant falls back to UNRESOLVED_ERROR, so
 * the lookup never yields null. The numbers are grouped into ranges such as 0-87, 90-94, 100-124,
 * 137-225, 300-307 and 1000 upward, with gaps between and inside them.
 */
package com.baidu.library;

import java.util.HashMap;

/**
 * Values are neither contiguous nor in declaration order: 38, 88-89, 125-136 and 303 are unused,
 * and 2001-2004 are declared before 1000-1004. So a constant's ordinal() is not its code, and
 * numbers must be converted through fromInteger.
 */
public enum ErrorCode {
    SUCCESS(0),
    TASK_ERR_UNKNOWN(1), //未知错误

    USER_OPERATE_CANCEL(2), //用户主动取消

    HOLENODE_SESSION_EXIST(3), //holenode通道已存在
    HOLENODE_PEER_OFFLINE(4), //节点离线
    TRAVERSAL_SESSION_EXIST(5), //穿越session已存在
    TRAVERSAL_SESSION_FAIL(6), //穿越失败
    HOLENODE_RESULT_ERROR(7),  // holenode 获取结果出错
    CDN_URL_ERROR(8),
    URL_REDIRECT(9),
    NAT_QUERY_TIMEOUT(10), //对外URL，NAT查询超时
    CONNECT_TIMEOUT(11), //c++ rtp连接服务器超时，需要加入到滤重log
    RESOLVE_FAIL(12),//域名解析失败
    DISPATCH_CLOSE(13), //连接被调度中心断开
    IDLE_TIMEOUT(14),//线路空闲探测导致的重了
    TRAVERSAL_TIMEOUT(15),
    ERROR_PEER_ID(16),

    NEED_MORE_DATA(17),

    CMS_CONFIG_SERVER_TIMEOUT(18),

    TASK_ERR_TIMEOUT(19), //超时
    TASK_ERR_DISK_SPACE(20), //磁盘空间不足
    TASK_ERR_FILE(21), //文件错误
    TASK_ERR_CHECKSUM(22), //文件校验失败
    TASK_ERR_SOURCE_FAIL(23), //源地址错误dlink非法
    TASK_ERR_RENAME_FAIL(24), //重命名文件失败
    TASK_ERR_FILESYSTEM_INCAPABLE(25), //文件系统无法正常读写
    TASK_ERR_ALREADY_EXIST(26), //文件已经存在
    TASK_ERR_PCS_FAIL(27), //百度PCS服务器返回错误
    TASK_ERR_PCS_BDUSS_INVALID(28),
    TASK_ERR_PCS_USER_UNLOGIN(29), //用户未登录
    TASK_ERR_PCS_USER_UNAUTHORIZED(30), //未授权
    TASK_ERR_PCS_USER_UNEXIST(31), //用户不存在/异常
    TASK_ERR_PCS_REQUEST_LINK_EXPIRED(32), //请求链接过期
    TASK_ERR_PCS_FILE_NOT_EXIST(33), //文件不存在
    TASK_ERR_PCS_FILE_NOT_MATCH(34), //文件类型不匹配
    TASK_ERR_PCS_FILE_ILLEGAL(35), //非法文件
    TASK_ERR_PCS_FILE_INCOMPLETE(36), //文件尚未下载完整
    TASK_ERR_PCS_AUTHORIZED_ERR(37), //授权失败，无权访问
    /**
     * Code 38 has no constant, so fromInteger(38) returns UNRESOLVED_ERROR.
     */
    TASK_ERR_DLINK_ERROR(39),  //错误的dlink地址
    TASK_ERR_FILE_METAS_CHANGED(40), //文件metas内容改变，需要重新download
    TASK_ERR_FS_ADD_FILE_FAILED(41), //m3u8文件内部维护文件名字的格式非法
    TASK_ERR_M3U8_FAILED(42), //获取m3u8文件失败
    TASK_ERR_M3U8_RW_FAILED(43),
    TASK_ERR_M3U8_PARSE_FAILED(44), //解析m3u8失败
    TASK_ERR_ADD_CHECKSUM_FAILED(45),
    TASK_ERR_DLINK_REFRESH_ERROR(46), //dlink更新
    TASK_ERR_OPEN_FAILED(47), //调用底层open文件，失败
    TASK_ERR_M3U8_SLICE_CHANGED(48), //m3u8上的文件的时长和文件大小的信息发生了变化
    TASK_ERR_TS_URL_FAIL(49), //ts文件校验时获取dlink失败
    TASK_ERR_PCS_HIT_ANTI_HOTLINKING(50), //crc防盗链异常
    TASK_ERR_PCS_HOTLINKING_FORBIDDEN(51),
    TASK_EER_PCS_HIT_ANTI_RAND_ERROR(52),
    TASK_ERR_STREAMING_NOT_INTEGRITY(53), //转码未完成
    TASK_ERR_STREAMING_CONVERT_FAILED(54), //转码失败, 该文件不能进行转码
    TASK_ERR_STREAMING_DURATION_TOO_LONG(55),
    TASK_ERR_STREAMING_TS_CLEAN_UP(56),
    TASK_ERR_STREAMING_VIDEO_NOT_SUPPORT(57), //转码不支持
    TASK_ERR_STREAMING_CODE_RATE_NOT_SUPPORT(58),
    TASK_ERR_STREAMING_FILE_NOT_VIDEO(59), //转码不支持
    TASK_ERR_STREAMING_OTHER_ERROR(60),
    TASK_ERR_PCS_OPERATE_NOT_ALLOWED(61),
    TASK_ERR_PCS_PARAM_ERROR(62),
    TASK_ERR_PCS_FORMAT_NOT_SUPPORT(63),
    TASK_ERR_PCS_SIGN_ERROR(64),
    TASK_ERR_STREAMING_API_PARAM_ERROR(65), //提供给streaming的参数错误
    TASK_ERR_STREAMING_API_SAFEBOX_STOKEN_INVALID(66),
    TASK_ERR_STREAMING_API_ADVERTISMENT(67), //需要拆分为法律合规问题
    TASK_ERR_STREAMING_PLAY_NO_AUTHORITY(68), //播放权限不足
    TASK_ERR_STREAMING_SERVER_INTERNAL_ERROR(69), //服务端内部错误
    TASK_ERR_STREAMING_NO_FSID(70), //没有Fsid
    TASK_ERR_STREAMING_FILE_NOT_EXIST(71), //服务端不存在文件
    TASK_ERR_STREAMING_USER_NO_PERMISSION(72), //用户权限错误
    TASK_ERR_STREAMING_PCS_RETURN_406(73),
    TASK_ERR_STREAMING_MBOX_GROUP_NOT_EXIST(74), //mbox组不存在
    TASK_ERR_STREAMING_MBOX_USER_NOT_IN_GROUP(75), //用户未加入mbox组
    TASK_ERR_STREAMING_MBOX_SHARE_NOT_EXIST(76), //mbox分享不存在
    TASK_ERR_STREAMING_MBOX_SHARE_USER_NO_PERMISSION(77), //用户抱空的权限
    TASK_ERR_STREAMING_PCS_FREQUENCY_ERROR(78),
    TASK_ERR_STREAMING_QUERY_TIMEOUT(79), //请求服务器超时
    TASK_ERR_STREAMING_QUERY_ERROR_DATA(80), //服务端返回错误数据
    TASK_EER_PCS_HIT_CONCURRENT_TOO_MANY(81), //超过同时建立链接数
    TASK_EER_GATEWAY_PASSPORT_ERROR(82),
    TASK_EER_GATEWAY_RAND_PARAM_ERROR(83),
    TASK_EER_SHARE_FILE_NO_DLINK_INFO(84),

    PEER_MSG_TIMEOUT(85), //对端peer请求超时
    EXCEED_MAX_REQUEST_INTERVAL(86),
    NORMAL_PEER_HANDSHAKE_TIMEOUT(87),

    // rtp server返回，VIP普通账号无法使用RTP
    SERVER_PROXY_QUERY_ERROR(90),
    SERVER_PROXY_QUERY_ERROR_TIMEOUT(91),
    SERVER_PROXY_QUERY_ERROR_DATA(92),
    SERVER_PROXY_QUERY_BDUSS_ERROR(93),
    SERVER_PROXY_QUERY_PARAM_ERROR(94),

    //同步转码
    M3U8_INSERT_SUCCESS(100),  //insert if not exist
    M3U8_PARSE_FAILURE(101),   //parse失败,创建链接时使用
    M3U8_NOT_INTEGRITY(102),   //转码未完成
    M3U8_TRANSCODING_UNCOMPLETE(103),   //转码未成功
    M3U8_FILE_EXISTED(104),   //m3u8 folder已存在,并且insert if not exist
    M3U8_NOT_SUPPORT_HTTPS(105),
    M3U8_SLICE_MISS(106),

    // 点播P2P
    VOD_EXIST_P2P(110),
    VOD_FORBIDDEN_P2P(111),
    VOD_FETCH_FGID_TIMEOUT(112),
    VOD_P2P_VERIFY_FAILURE(113),
    VOD_DISK_SPARE_NOT_ENOUGH(114),
    VOD_P2P_STOPED(115),
    VOD_M3U8_URL_FAILED(116),
    VOD_NO_TS(117),  // 找不到ts文件
    VOD_NO_M3U8_URL(118), // 找不到m3u8 url
    M3U8_FORMAT_ERROR(119), // VOD M3U8 文件内容非法，导致创建文件名失败返回
    VOD_NO_DB_FOR_M3U8_FOLDER(120), // VOD未在m3u8文件夹中找到db文件。
    VOD_TASK_NOT_FOUND(121), // VOD未找到相关任务
    VOD_MSG1_NO_M3U8_FILE(122), // 创建VOD任务、MSG1发现没有m3u8文件
    VOD_BOTH_FSID_AND_SERVER_PATH_EMPTY(123), // VOD创建任务时，FSID 和 ServerPath则为空
    VOD_SERVER_PATH_PARAM_ERROR(124), // VOD创建任务时，ServerPath不合法。

    /**
     * Numbers 125 to 136 are unassigned, so this group starts at 137.
     */
    UTP_TIMEOUT(137),
    SERVER_ACTIVE_CLOSE(138),
    DELAY_SERVER_ACTIVE_CLOSE(139), //服务端主动关闭链接

    PEER_REQUEST_TIMEOUT(140), //接收端请求1分钟超时

    READ_FILE_PIECE_DATA_ERROR(141), //读取升级文件的piece 失败
    FILE_NOT_EXIST(142), //升级文件不存在
    PUNCH_REQUEST_TIMEOUT(143),
    CHOKE_PEER(144),   //连续请求两次请求不到,将对端加入黑名单选项
    LOG_UPLOAD_FAIL(145),
    HTTP_STATUS_ERROR(146),
    BLOCK_CHECKSUM_ERROR(147),
    HANDSHEAKE_FGID_ERROR(148),
    PCS_ERROR(149),
    TOO_MUCH_LINK(150),
    DECRYPT_FAILED(151),
    HTTP_PEER_REQUEST_TIMEOUT(152),
    ZERO_SPEED(153),
    FILE_PADDING(154), //对端返回文件多余,或者不够
    TASK_ALLOC_BLOCK_MEMORY_FAIL(155),
    HTTP_CHOKE_PEER(156),  //取消HTTP对端任务，调度后下一次不在考虑
    LOCATEDOWNLOAD_TIMEOUT(157),
    HTTP_ACTIVE_CLOSE(158),
    READ_FILE_PARAM_ERROR(159),
    DATA_MISSING(160),
    P2P_DECODE_ERROR(161),
    TASK_ERR_DLINK_REFRESH_ERROR_EMPTY(162),
    TASK_ERR_DLINK_REFRESH_ERROR_API(163),
    TASK_DB_CHECKSUM_EMPTY(164),
    PROCESS_COMMUNICATE_ERROR_ON_CREATE_TASK(165),

    //HTTP多点下载
    FF_TIMEOUT(200), //下载超时
    HTTP_NOT_FOUND(201), //HTTP404错误
    RECV_HTTPS_URL(202), //收到https协议的url
    SHAREDOWNLOAD_DLINK_DATA_ERROR(203),//dlink解析失败
    STREAMING_PCS_PARAM_ERROR(204), //提供给streaming的参数错误
    STREAMING_PATH_INVALID(205), //Streaming流化, path非法
    STREAMING_PLAY_NO_AUTHORITY(206), //播放权限不足
    STREAMING_SERVER_M3U8_NULL(207), //服务端返回m3u8数据为空
    STREAMING_OPERATE_NOT_ALLOWED(208),
    STREAMING_API_PARAM_ERROR(209), //提供给streaming的参数错误
    STREAMING_API_SAFEBOX_STOKEN_INVALID(210),
    STREAMING_API_ADVERTISMENT(211), //需要拆分为法律合规问题
    STREAMING_SERVER_INTERNAL_ERROR(212), //服务端内部错误
    STREAMING_NO_FSID(213), //没有Fsid
    STREAMING_FILE_NOT_EXIST(214), //服务端不存在文件
    STREAMING_USER_NO_PERMISSION(215), //用户权限错误
    STREAMING_PCS_RETURN_406(216),
    STREAMING_MBOX_GROUP_NOT_EXIST(217), //mbox组不存在
    STREAMING_MBOX_USER_NOT_IN_GROUP(218), //用户未加入mbox组
    STREAMING_MBOX_SHARE_NOT_EXIST(219), //mbox分享不存在
    STREAMING_MBOX_SHARE_USER_NO_PERMISSION(220), //用户抱空的权限
    STREAMING_QUERY_TIMEOUT(221), //查询服务器超时
    STREAMING_QUERY_ERROR_DATA(222), //服务端返回错误数据
    STREAMING_ECK_ERROR(223),

    //对称原理穿越TCP
    SYMMETRIC_PORT_TIMEOUT(224),  //TCP对称原理超时错误
    SYMMETRIC_PORT_BIND_ERR(225), //TCP对称原理bind错误

    //sqlite
    SQL_FATAL_UNKNOWN(300),
    SQL_RECORD_EXIST(301),
    SQL_FATAL_LOCAL_PATH_EXIST(302),
    SQL_FATAL_RECORD_NOT_EXIST(304),
    SQL_FATAL_MORE_THAN_ONE_RECORDS(305),
    SQL_FATAL_RECORD_NOT_MATCH(306),
    SQL_FATAL_NO_COLUMN(307),
    /**
     * Stands alone at 401, outside the sqlite range of 300-307.
     */
    HTTP_DNS_REQUEST_TIMEOUT(401),

    /**
     * These four are declared before the 1000 block but carry larger numbers. Declaration order
     * affects only values() and ordinal(), not fromInteger.
     */
    DOWNLOAD_DATA_TIMEOUT(2001),
    QUERY_DETECT_URL_TIMEOUT(2002),
    QUERY_NO_URLS(2003),
    NO_USABLE_URLS(2004),

    PARSE_FIELD_ERROR(1000),
    PARSE_INT_VALUE_ERROR(1001),
    TASK_NOT_EXIST(1002),
    /**
     * This is also the result of fromInteger for any number without a constant. A caller therefore
     * cannot tell a genuine 1003 apart from an unknown code.
     */
    UNRESOLVED_ERROR(1003),
    TIMEOUT_ERROR(1004);

    /**
     * Returned by toInt and used as the MAP key when the class initializes.
     */
    public int value;
    private ErrorCode(int value) {
        this.value = value;
    }

    /**
     * Returns the assigned code, not the position in the enum. For example, TASK_ERR_DLINK_ERROR
     * has ordinal 38 because 38 is skipped, but toInt() gives 39.
     */
    public int toInt() {
        return value;
    }

    /**
     * Maps each code to its constant. It is written only by the static initializer below and
     * afterwards only read, by fromInteger.
     */
    private static final HashMap<Integer, ErrorCode> MAP = new HashMap<Integer, ErrorCode>();
    static {
        // Every code is distinct, so no put replaces an earlier entry and the map holds one entry
        // per constant. If an exception were thrown partway, it would only be logged. The map
        // would stay partly filled, and fromInteger would return UNRESOLVED_ERROR for the missing
        // codes.
        try {
            for (ErrorCode code : ErrorCode.values()) {
                MAP.put(code.toInt(), code);
            }
        } catch (Exception e) {
            Logger.log(String.format("error intialize ErrorCode:%s;%s", ErrorCode.class, e.getMessage()));
        }
    }

    /**
     * Looks the number up in MAP. For example, fromInteger(20) gives TASK_ERR_DISK_SPACE, while
     * fromInteger(38), fromInteger(-1) or any unassigned number finds no entry and gives
     * UNRESOLVED_ERROR.
     */
    public static ErrorCode fromInteger(int value) {
        ErrorCode code =  MAP.get(value);
        // A null from the map means the number has no constant. Replacing it here means callers
        // never receive null.
        if (code == null) {
            code = ErrorCode.UNRESOLVED_ERROR;
        }
        return code;
    }

}
