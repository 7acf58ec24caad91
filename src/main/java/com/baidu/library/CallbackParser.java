/*
 * Parses JSON response strings passed to callbackMsg and turns each into a typed call on a
 * CallbackInterface, or on a NetworkCheckCbInterface for network-check results. callbackMsg reads
 * the numeric command and error_code, resolves the command through CallbackCommand, normalizes the
 * error with translateErrorCode and hands the object to one parse method per command family. Those
 * methods read their fields, collect problems in a comma-separated reason string and call the
 * callback. Create and task-info replies also write @#-separated diagnostic lines through
 * JarLogger. A process-communication error on create triggers a liveness check and a possible
 * service restart.
 */
package com.baidu.library;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the two callback targets as instance state. All parse methods are private and reached only
 * through callbackMsg, so one instance dispatches every response it is given.
 */
public class CallbackParser {
    /**
     * Process name checked with ExecUtil.detect when a create request fails with
     * PROCESS_COMMUNICATE_ERROR_ON_CREATE_TASK; a DEAD result leads to a service restart attempt.
     */
    private static final String DEFAULT_PROCESS_NAME = "com.baidu.netdisk:p2p";
    /**
     * JSON keys read from response messages. Each parse method looks up only the keys its command
     * carries, and every value is read as a string and parsed afterwards, so a malformed number is
     * recorded in reason instead of aborting the whole message.
     */
    private static final String FGID_STR = "fgid";
    private static final String COMMAND_STR = "command";
    private static final String ERROR_CODE_STR = "error_code";
    private static final String PCS_TYPE_STR = "pcs_type";
    private static final String PCS_ERROR_STR = "pcs_error";
    private static final String PCS_ERROR_INFO_STR = "pcs_error_info";
    private static final String SYS_ERRNO_STR = "sys_errno";
    private static final String SL_STR = "sl";
    private static final String FSL_STR = "fsl";
    private static final String BASIC_SPEED_STR = "basic_speed";
    private static final String KEY_STR = "key";
    private static final String VALUE_STR = "value";
    private static final String FILE_SIZE_STR = "file_size";
    private static final String DOWNLOADED_SIZE_STR = "downloaded_size";
    private static final String P2P_DOWNLOADED_SIZE_STR = "p2p_downloaded_size";
    private static final String HTTP_DOWNLOAD_SPEED_STR = "http_download_speed";
    /**
     * The key matched is p2p_downloaded_speed, so producers must send that exact spelling for the
     * P2P speed to be read.
     */
    private static final String P2P_DOWNLOAD_SPEED_STR = "p2p_downloaded_speed";
    private static final String DOWNLOAD_COMPLETED_STR = "download_complete";
    private static final String M3U8_CONVERTED_PERCENTAGE = "converted_percentage";
    private static final String CHANNEL_STR = "channel";
    private static final String HTTP_CODE_STR = "http_code";
    private static final String PCS_REQUEST_ID_STR = "pcs_request_id";
    private static final String BS_REQUEST_ID_STR = "bs_request_id";
    private static final String CLIENT_IP_STR = "client_ip";
    private static final String SERVER_IP_STR = "server_ip";
    private static final String REQUEST_URL_STR = "request_url";
    private static final String TASK_ID_STR = "task_id";
    private static final String CREATE_ID_STR = "create_id";
    private static final String IS_P2P_STR = "is_p2p";
    private static final String M3U8_PATH_STR = "m3u8_path";
    /**
     * Keys for UBC log reports and network check results; both handlers check for them with has()
     * and fall back to defaults when they are absent.
     */
    private static final String LOG_STR = "log_str";
    private static final String UBC_TYPE_STR = "ubc_type";
    private static final String NETWORK_CHECK_RESULT_STR = "network_check_result";


    /**
     * Response command codes: each response value is RESP_BASE plus the matching Operation value,
     * so for an operation value of 3 the response command is 4099. Every later constant reads
     * RESP_BASE.value while it is constructed, so RESP_BASE must stay declared before the others.
     */
    public enum CallbackCommand {
        RESP_BASE(4096),
        P2P_DELETE(RESP_BASE.value + Operation.P2P_DELETE.value),
        P2P_DELETE_TASK_AND_FILES(RESP_BASE.value + Operation.P2P_DELETE_TASK_AND_FILES.value),
        P2P_START(RESP_BASE.value + Operation.P2P_START.value),
        P2P_STOP(RESP_BASE.value + Operation.P2P_STOP.value),
        P2P_PAUSE(RESP_BASE.value + Operation.P2P_PAUSE.value),
        P2P_CREATE(RESP_BASE.value + Operation.P2P_CREATE.value),
        P2P_GET_TASK_INFO(RESP_BASE.value + Operation.P2P_GET_TASK_INFO.value),
        SET_PARAMETER(RESP_BASE.value + Operation.SET_PARAMETER.value),
        GET_PARAMETER(RESP_BASE.value + Operation.GET_PARAMETER.value),
        TASK_CREATE(RESP_BASE.value + Operation.TASK_CREATE.value),
        TASK_DELETE(RESP_BASE.value + Operation.TASK_DELETE.value),
        TASK_DELETE_TASK_AND_FILES(RESP_BASE.value + Operation.TASK_DELETE_TASK_AND_FILES.value),
        TASK_START(RESP_BASE.value + Operation.TASK_START.value),
        TASK_STOP(RESP_BASE.value + Operation.TASK_STOP.value),
        TASK_PAUSE(RESP_BASE.value + Operation.TASK_PAUSE.value),
        TASK_GET_TASK_INFO(RESP_BASE.value + Operation.TASK_GET_TASK_INFO.value),
        TASK_GET_PLAY_M3U8_PATH(RESP_BASE.value + Operation.TASK_GET_PLAY_M3U8_PATH.value),
        P2P_UBC_LOG_REPORT(RESP_BASE.value + Operation.P2P_UBC_LOG_REPORT.value),
        P2P_NETWORK_CHECK(RESP_BASE.value + Operation.P2P_NETWORK_CHECK.value),
        UNRESOLVED(RESP_BASE.value + Operation.UNRESOLVED.value);
        /**
         * Integer carried in the command field of a message; MAP indexes the constants by this
         * value.
         */
        public int value;

        CallbackCommand(int v) {
            value = v;
        }

        /**
         * Lookup from wire value to constant, filled once in the static block below. If two
         * constants ever share a value, the one declared later replaces the earlier one in the
         * map.
         */
        private static final HashMap<Integer, CallbackCommand> MAP;

        static {
            MAP = new HashMap<Integer, CallbackCommand>();
            // A failure while filling is only logged and leaves MAP partly filled. fromInteger
            // then returns null for the missing values, which callbackMsg treats as an
            // unimplemented command.
            try {
                for (CallbackCommand cmd : CallbackCommand.values())
                    MAP.put(cmd.value, cmd);
            } catch (Exception e) {
                Logger.log(String.format("error intialize CallbackCommand:%s;%s", CallbackCommand.class, e.getMessage()));
            }
        }

        /**
         * Returns null for any value not in MAP, for example a command number no constant matches.
         * Callers compare the result with ==, and the final else branch of callbackMsg handles the
         * null.
         */
        public static CallbackCommand fromInteger(int n) {
            return MAP.get(n);
        }

        /**
         * Control commands routed to parseControlP2PTask. P2P_GET_TASK_INFO is listed here, but
         * callbackMsg tests for it earlier, so it never reaches that method, which has no branch
         * for it.
         */
        public static final CallbackCommand[] P2P_COMMANDS = new CallbackCommand[]{
                P2P_CREATE, P2P_DELETE, P2P_DELETE_TASK_AND_FILES,
                P2P_START, P2P_STOP, P2P_PAUSE, P2P_GET_TASK_INFO
        };
        /**
         * Control commands routed to parseControlTask. TASK_GET_TASK_INFO is likewise matched
         * earlier in callbackMsg and sent to parseGetTaskInfo instead.
         */
        public static final CallbackCommand[] TASK_COMMANDS = new CallbackCommand[]{
                TASK_CREATE, TASK_DELETE,
                TASK_DELETE_TASK_AND_FILES, TASK_START,
                TASK_STOP, TASK_PAUSE, TASK_GET_TASK_INFO
        };
    }

    /**
     * Must be set before messages arrive: while the main callback is null, callbackMsg logs each
     * message and drops it.
     */
    public void setCallbackImpl(CallbackInterface callbackImpl) {
        this.callbackImpl = callbackImpl;
    }

    /**
     * Optional target for network-check results and NETWORKCHECK_IP_QUERY parameter replies; when
     * it is null, those messages are logged and dropped.
     */
    public void setNetworkCheckCbkImpl(NetworkCheckCbInterface impl) {
        this.networkCheckCbImpl = impl;
    }

    /**
     * Applied by callbackMsg to every parsed error code before dispatch. Values other than the
     * three listed pass through unchanged: 7 stays 7, while 3 becomes 0.
     */
    public int translateErrorCode(int err) {
        // these codes are reported to callers as success
        if (err == 3 || err == 5 || err == -1) {
            return 0;
        }
        return err;
    }

    /**
     * Entry point for one response string. It parses the JSON and resolves the command before
     * error_code, because whether a missing error_code counts as an error depends on the command;
     * then it dispatches. A JSONException, from the constructor or from any parse method missing a
     * required field, sends the raw message to onError.
     */
    public void callbackMsg(String msg) {
        Logger.log(String.format("CallbackParser::callbackMsg:%s", msg));
        if (callbackImpl == null)
            return;
        // Starts as UNRESOLVED so that any path that fails before a valid command is read ends in
        // the onError call at the bottom.
        int cmd = CallbackCommand.UNRESOLVED.value;
        try {
            JSONObject root = new JSONObject(msg);
            // reason collects comma-terminated notes such as lack_command, or invalid_errcode=x1,
            // and is passed on to the handlers that log it.
            String cmdStr = "", errStr = "";
            int error_code = 0;
            String reason = "";
            if (root.has(COMMAND_STR)) {
                try {
                    cmdStr = root.getString(COMMAND_STR);
                    // Integer.valueOf rejects text like 12a with NumberFormatException, which is
                    // noted in reason while cmd falls back to UNRESOLVED.
                    cmd = Integer.valueOf(cmdStr);
                } catch (NumberFormatException e) {
                    reason += "invalid_command=" + cmdStr + ",";
                    cmd = CallbackCommand.UNRESOLVED.value;
                }
            } else {
                cmd = CallbackCommand.UNRESOLVED.value;
                reason += "lack_command,";
            }

            // A number that matches no constant yields null, which falls through every branch
            // below to the not-implemented onError call.
            CallbackCommand command = CallbackCommand.fromInteger(cmd);

            // SET_PARAMETER and GET_PARAMETER may omit error_code and keep 0; every other command
            // without it gets PARSE_FIELD_ERROR. A non-numeric value such as x1 gives
            // PARSE_INT_VALUE_ERROR.
            if (root.has(ERROR_CODE_STR)) {
                try {
                    errStr = root.getString(ERROR_CODE_STR);
                    error_code = Integer.valueOf(errStr);
                } catch (NumberFormatException e) {
                    reason += "invalid_errcode=" + errStr + ",";
                    error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
                }
            } else if (command != CallbackCommand.SET_PARAMETER && command != CallbackCommand.GET_PARAMETER) {
                reason += "lack_errcode,";
                error_code = ErrorCode.PARSE_FIELD_ERROR.value;
            }

            // Translation happens once here, so every parse method receives 0 for the codes
            // translateErrorCode maps to success.
            error_code = translateErrorCode(error_code);

            // The two GET_TASK_INFO tests must come before the command-list tests. Both constants
            // are also members of P2P_COMMANDS or TASK_COMMANDS, and the control parsers have no
            // branch for them, so they would make no callback.
            if (command == CallbackCommand.P2P_GET_TASK_INFO) {
                parseGetP2PTaskInfo(error_code, root, reason);
            } else if (command == CallbackCommand.TASK_GET_TASK_INFO) {
                parseGetTaskInfo(error_code, root, reason);
            } else if (command == CallbackCommand.TASK_GET_PLAY_M3U8_PATH) {
                parseGetPlayM3u8Path(error_code, root);
            } else if (Arrays.asList(CallbackCommand.P2P_COMMANDS).contains(command)) {
                parseControlP2PTask(command, error_code, root, reason);
            } else if (Arrays.asList(CallbackCommand.TASK_COMMANDS).contains(command)) {
                parseControlTask(command, error_code, root, reason);
            } else if (command == CallbackCommand.SET_PARAMETER) {
                parseSetParameter(error_code, root);
            } else if (command == CallbackCommand.GET_PARAMETER) {
                parseGetParameter(error_code, root);
            } else if (command == CallbackCommand.P2P_UBC_LOG_REPORT) {
                parseUbcLogReport(root);
            } else if (command == CallbackCommand.P2P_NETWORK_CHECK) {
                parseNetworkCheck(root);
            } else
                callbackImpl.onError("not implemented yet:" + msg);

        } catch (JSONException ex) {
            // Reached for malformed JSON and for required fields a parse method could not read;
            // resetting cmd makes the check below report the raw message.
            cmd = CallbackCommand.UNRESOLVED.value;
        }
        // After normal dispatch, cmd holds the parsed number. This therefore fires only when the
        // command was missing or non-numeric, or when a JSONException reset cmd above.
        if (cmd == CallbackCommand.UNRESOLVED.value) {
            callbackImpl.onError(msg);
        }
    }

    /**
     * Handles P2P control replies keyed by fgid. A missing fgid is rethrown for every command
     * except P2P_CREATE, so callbackMsg reports the raw message. For create, the reply is still
     * logged, with fgid=null, even though no create callback is made.
     */
    private void parseControlP2PTask(CallbackCommand cmd, int err, JSONObject root, String reason) throws JSONException {
        String fgid = null;
        try {
            fgid = root.getString(FGID_STR);
        } catch (JSONException e) {
            if (cmd != CallbackCommand.P2P_CREATE)
                throw e;
            reason += "lack_fgid,";
        }
        if (cmd == CallbackCommand.P2P_DELETE) {
            callbackImpl.onP2PDeleteTaskWithoutFiles(fgid, ErrorCode.fromInteger(err));
        } else if (cmd == CallbackCommand.P2P_DELETE_TASK_AND_FILES) {
            callbackImpl.onP2PDeleteTaskAndFiles(fgid, ErrorCode.fromInteger(err));
        } else if (cmd == CallbackCommand.P2P_START) {
            callbackImpl.onP2PStart(fgid, ErrorCode.fromInteger(err));
        } else if (cmd == CallbackCommand.P2P_STOP) {
            callbackImpl.onP2PStop(fgid, ErrorCode.fromInteger(err));
        } else if (cmd == CallbackCommand.P2P_PAUSE) {
            callbackImpl.onP2PPause(fgid, ErrorCode.fromInteger(err));
        } else if (cmd == CallbackCommand.P2P_CREATE) {
            onP2PCreate(fgid, err, reason);
        }
        Logger.log(String.format("errorCode:%s", String.valueOf(err)));
    }

    /**
     * Reports a P2P create result and its diagnostics. On PROCESS_COMMUNICATE_ERROR_ON_CREATE_TASK
     * it checks whether the process is alive and, only if DEAD, tries a restart with the main
     * callback; otherwise alive and restart stay SKIP. The log line joins key=value pairs with @#,
     * such as method=createP2SPTask@#result=0@#reason=ok@#fgid=..., with enum ordinals for alive
     * and restart.
     */
    private void onP2PCreate(String fgid, int err, String reason) {
        if (fgid != null) {
            callbackImpl.onP2PCreate(fgid, ErrorCode.fromInteger(err));
        }
        ProcessDetect alive = ProcessDetect.SKIP;
        ServiceStart restart = ServiceStart.SKIP;
        if (err == ErrorCode.PROCESS_COMMUNICATE_ERROR_ON_CREATE_TASK.toInt()) {
            alive = ExecUtil.detect(DEFAULT_PROCESS_NAME);
            if (alive == ProcessDetect.DEAD) {
                restart = ServiceStarter.start(callbackImpl);
            }
        }
        // An empty reason means no field problems were recorded, so it becomes ok for a zero code
        // and unknown for any other.
        if ("".equals(reason)) {
            if (err == 0) {
                reason = "ok";
            } else {
                reason = "unknown";
            }
        }
        String msg = "method=createP2SPTask@#result=" + err + "@#reason=" + reason + "@#fgid=" + fgid + "@#alive=" + alive.ordinal() + "@#restart=" + restart.ordinal();
        JarLogger.log(msg);
        // Only this error code is also passed to P2P.getInstance().logToNative; other results are
        // logged through JarLogger alone.
        if (err == ErrorCode.PROCESS_COMMUNICATE_ERROR_ON_CREATE_TASK.toInt()) {
            P2P.getInstance().logToNative(msg);
        }
    }

    /**
     * Handles task control replies keyed by a numeric task_id. For every command except
     * TASK_CREATE, a missing or non-numeric id propagates as JSONException to callbackMsg. For
     * TASK_CREATE, a non-numeric id such as t9 leaves taskId 0 with taskIdStr still set. A missing
     * id leaves taskIdStr null, which later suppresses the create callback.
     */
    private void parseControlTask(CallbackCommand cmd, int err, JSONObject root, String reason) throws JSONException {
        String taskIdStr = null;
        long taskId = 0;
        try {
            taskIdStr = root.getString(TASK_ID_STR);
            try {
                taskId = Long.valueOf(taskIdStr);
            } catch (NumberFormatException e) {
                // Rethrown as a JSONException, which the catch below passes on to callbackMsg.
                if (cmd != CallbackCommand.TASK_CREATE)
                    throw new JSONException("invalid_taskid=" + taskIdStr);
                reason += "invalid_taskid=" + taskIdStr + ",";
                taskId = 0;
            }
        } catch (JSONException e) {
            if (cmd != CallbackCommand.TASK_CREATE)
                throw e;
            reason += "lack_taskid,";
        }
        if (cmd == CallbackCommand.TASK_DELETE) {
            callbackImpl.onTaskDeleteWithoutFile(taskId, ErrorCode.fromInteger(err));
        } else if (cmd == CallbackCommand.TASK_DELETE_TASK_AND_FILES) {
            callbackImpl.onTaskDeleteAndFile(taskId, ErrorCode.fromInteger(err));
        } else if (cmd == CallbackCommand.TASK_START) {
            callbackImpl.onTaskStart(taskId, ErrorCode.fromInteger(err));
        } else if (cmd == CallbackCommand.TASK_STOP) {
            callbackImpl.onTaskStop(taskId, ErrorCode.fromInteger(err));
        } else if (cmd == CallbackCommand.TASK_PAUSE) {
            callbackImpl.onTaskPause(taskId, ErrorCode.fromInteger(err));
        } else if (cmd == CallbackCommand.TASK_CREATE) {
            // create_id is optional here. When it is absent, createId stays null, the create
            // callback is skipped, and the JarLogger lookup in onTaskCreate runs with a null key.
            String createId = null;
            try {
                createId = root.getString(CREATE_ID_STR);
            } catch (JSONException e) {
                reason += "lack_createid,";
            }

            onTaskCreate(createId, taskIdStr, taskId, err, reason);
        }
    }


    /**
     * The create callback fires only when both createId and task_id were present; the process
     * check and logging below run regardless.
     */
    private void onTaskCreate(String createId, String taskIdStr, long taskId, int err, String reason) {
        if (createId != null && taskIdStr != null) {
            callbackImpl.onTaskCreate(createId, taskId, ErrorCode.fromInteger(err));
        }
        ProcessDetect alive = ProcessDetect.SKIP;
        ServiceStart restart = ServiceStart.SKIP;
        Logger.log(String.format("errorCode: %s, PROCESS_COMMUNICATE_ERROR_ON_CREATE_TASK: %s", String.valueOf(err), String.valueOf(ErrorCode.PROCESS_COMMUNICATE_ERROR_ON_CREATE_TASK.toInt())));
        // Same liveness check and restart attempt as for P2P create; the outcomes feed the alive
        // and restart fields of the log line as enum ordinals.
        if (err == ErrorCode.PROCESS_COMMUNICATE_ERROR_ON_CREATE_TASK.toInt()) {
            alive = ExecUtil.detect(DEFAULT_PROCESS_NAME);
            Logger.log(String.format("%s alive: %s", DEFAULT_PROCESS_NAME, String.valueOf(alive.ordinal())));
            if (alive == ProcessDetect.DEAD) {
                restart = ServiceStarter.start(callbackImpl);
                Logger.log(String.format("restart: %s", String.valueOf(restart.ordinal())));
            }
        }

        String msg = null;
        // Looks up the TaskCreateInfoEx recorded for this createId. When it is found, its create
        // timestamp gives the request duration, and its info is logged with the line: created at
        // 10000 ms and now 10450 ms gives duration=450. When it is absent, obj_not_find is added
        // and createid and taskid are logged instead.
        TaskCreateInfoEx taskCreateInfoEx = JarLogger.pop(createId);
        if (taskCreateInfoEx != null) {
            if ("".equals(reason)) {
                if (err == 0) {
                    reason = "ok";
                } else {
                    reason = "unknown";
                }
            }
            long duration = System.currentTimeMillis() - taskCreateInfoEx.create;
            msg = "method=createUniversalTask@#result=" + err + "@#reason=" + reason + "@#duration=" + duration + "@#alive=" + alive.ordinal() + "@#restart=" + restart.ordinal();
            JarLogger.log(msg, taskCreateInfoEx.info);
        } else {
            reason += "obj_not_find,";
            msg = "method=createUniversalTask@#result=" + err + "@#reason=" + reason + "@#createid=" + createId + "@#taskid=" + taskId + "@#alive=" + alive.ordinal() + "@#restart=" + restart.ordinal();
            JarLogger.log(msg);
        }

        if (err == ErrorCode.PROCESS_COMMUNICATE_ERROR_ON_CREATE_TASK.toInt()) {
            P2P.getInstance().logToNative(msg);
        }
    }

    /**
     * Logs the acknowledged key and value only; no callback is made for SET_PARAMETER. The error
     * starts as callbackMsg's code. A non-numeric key overwrites it with PARSE_INT_VALUE_ERROR, a
     * missing key or value with PARSE_FIELD_ERROR, and the later check wins when both apply.
     */
    private void parseSetParameter(int err, JSONObject root) throws JSONException {
        int key = Key.UNRESOLVED.value;
        String value = "";
        if (root.has(KEY_STR)) {
            try {
                key = Integer.valueOf(root.getString(KEY_STR));
            } catch (NumberFormatException e) {
                key = Key.UNRESOLVED.value;
                err = ErrorCode.PARSE_INT_VALUE_ERROR.value;
            }
        } else
            err = ErrorCode.PARSE_FIELD_ERROR.value;
        if (root.has(VALUE_STR))
            value = root.getString(VALUE_STR);
        else
            err = ErrorCode.PARSE_FIELD_ERROR.value;
        Key e_key = Key.fromInteger(key);
        Logger.log("parseSetParameter:" + e_key.toString() + ":" + value + ";errorCode:" + err);
    }

    /**
     * Builds a P2PTaskRunningInfo from the reply, field by field. Each parsed field is appended to
     * log as @#name=value, and each problem adds to reason. Each problem also overwrites
     * int_error_code, so the last one wins: a missing sl followed by filesize abc leaves
     * PARSE_INT_VALUE_ERROR and adds lack_sl,invalid_filesize=abc, to reason.
     */
    private void parseGetP2PTaskInfo(int error_code, JSONObject root, String reason) throws JSONException {
        String fgid = null;
        int int_error_code = 0;
        String valueStr = null;
        String log = "";

        // Unlike control replies, a missing fgid is not fatal here. Parsing continues, but
        // onP2PGetTaskInfo then skips the callback.
        try {
            fgid = root.getString(FGID_STR);
            log += "@#fgid=" + fgid;
        } catch (JSONException e) {
            Logger.log(e);
            fgid = null;
            reason += "lack_fgid,";
            int_error_code = ErrorCode.PARSE_FIELD_ERROR.value;
        }

        P2PTaskRunningInfo info = new P2PTaskRunningInfo();
        // Required fields (sl, basic_speed, pcs_error, the three sizes and both speeds) set
        // PARSE_FIELD_ERROR when absent and PARSE_INT_VALUE_ERROR when not numeric, leaving the
        // value 0, except for basic_speed.
        if (root.has(SL_STR)) {
            try {
                valueStr = root.getString(SL_STR);
                info.sl = Integer.valueOf(valueStr);
                log += "@#sl=" + info.sl;
            } catch (NumberFormatException e) {
                info.sl = 0;
                reason += "invalid_sl=" + valueStr + ",";
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
            }
        } else {
            reason += "lack_sl,";
            int_error_code = ErrorCode.PARSE_FIELD_ERROR.value;
        }
        // fsl, sys_errno, download_complete and channel are optional: when absent they only add to
        // reason and leave int_error_code as it was.
        if (root.has(FSL_STR)) {
            try {
                valueStr = root.getString(FSL_STR);
                info.fsl = Integer.valueOf(valueStr);
                log += "@#fsl=" + info.fsl;
            } catch (NumberFormatException e) {
                info.fsl = 0;
                reason += "invalid_fsl=" + valueStr + ",";
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
            }
        } else {
            reason += "lack_fsl,";
        }
        if (root.has(BASIC_SPEED_STR)) {
            try {
                valueStr = root.getString(BASIC_SPEED_STR);
                info.basic_speed = Integer.valueOf(valueStr);
                log += "@#bsp=" + info.basic_speed;
            } catch (NumberFormatException e) {
                reason += "invalid_bsp=" + valueStr + ",";
                // A non-numeric basic_speed falls back to 122880 rather than 0; a missing one is
                // not assigned by this method.
                info.basic_speed = 122880;
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
            }
        } else {
            reason += "lack_bsp,";
            int_error_code = ErrorCode.PARSE_FIELD_ERROR.value;
        }

        if (root.has(PCS_ERROR_STR)) {
            try {
                valueStr = root.getString(PCS_ERROR_STR);
                info.pcsError = Integer.valueOf(valueStr);
                log += "@#pcserr=" + info.pcsError;
            } catch (NumberFormatException e) {
                reason += "invalid_pcserr=" + valueStr + ",";
                info.pcsError = 0;
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
            }
        } else {
            reason += "lack_pcserr,";
            int_error_code = ErrorCode.PARSE_FIELD_ERROR.value;
        }
        if (root.has(SYS_ERRNO_STR)) {
            try {
                valueStr = root.getString(SYS_ERRNO_STR);
                info.sysErrno = Integer.valueOf(valueStr);
                log += "@#syserr=" + info.sysErrno;
            } catch (NumberFormatException e) {
                reason += "invalid_syserr=" + valueStr + ",";
                info.sysErrno = 0;
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
            }
        } else {
            reason += "lack_syserr,";
            info.sysErrno = 0;
        }
        if (root.has(FILE_SIZE_STR)) {
            try {
                valueStr = root.getString(FILE_SIZE_STR);
                info.fileSize = Long.valueOf(valueStr);
                log += "@#filesize=" + info.fileSize;
            } catch (NumberFormatException e) {
                reason += "invalid_filesize=" + valueStr + ",";
                info.fileSize = 0;
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
            }
        } else {
            reason += "lack_filesize,";
            int_error_code = ErrorCode.PARSE_FIELD_ERROR.value;
        }
        if (root.has(DOWNLOADED_SIZE_STR)) {
            try {
                valueStr = root.getString(DOWNLOADED_SIZE_STR);
                info.downloadedSize = Long.valueOf(valueStr);
                log += "@#downsize=" + info.downloadedSize;
            } catch (NumberFormatException e) {
                reason += "invalid_downsize=" + valueStr + ",";
                info.downloadedSize = 0;
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
            }
        } else {
            reason += "lack_downsize,";
            int_error_code = ErrorCode.PARSE_FIELD_ERROR.value;
        }
        if (root.has(P2P_DOWNLOADED_SIZE_STR)) {
            try {
                valueStr = root.getString(P2P_DOWNLOADED_SIZE_STR);
                info.p2pDownloadedSize = Long.valueOf(valueStr);
                log += "@#p2pdown=" + info.p2pDownloadedSize;
            } catch (NumberFormatException e) {
                reason += "invalid_p2pdown=" + valueStr + ",";
                info.p2pDownloadedSize = 0;
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
            }
        } else {
            reason += "lack_p2pdown,";
            int_error_code = ErrorCode.PARSE_FIELD_ERROR.value;
        }

        if (root.has(HTTP_DOWNLOAD_SPEED_STR)) {
            try {
                valueStr = root.getString(HTTP_DOWNLOAD_SPEED_STR);
                info.httpDownloadSpeed = Integer.valueOf(valueStr);
                log += "@#httpsp=" + info.httpDownloadSpeed;
            } catch (NumberFormatException e) {
                reason += "invalid_httpsp=" + valueStr + ",";
                info.httpDownloadSpeed = 0;
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
            }
        } else {
            reason += "lack_httpsp,";
            int_error_code = ErrorCode.PARSE_FIELD_ERROR.value;
        }

        if (root.has(P2P_DOWNLOAD_SPEED_STR)) {
            try {
                valueStr = root.getString(P2P_DOWNLOAD_SPEED_STR);
                info.p2pDownloadSpeed = Integer.valueOf(valueStr);
                log += "@#p2psp=" + info.p2pDownloadSpeed;
            } catch (NumberFormatException e) {
                reason += "invalid_p2psp=" + valueStr + ",";
                info.p2pDownloadSpeed = 0;
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
            }
        } else {
            reason += "lack_p2psp,";
            int_error_code = ErrorCode.PARSE_FIELD_ERROR.value;
        }

        if (root.has(DOWNLOAD_COMPLETED_STR)) {
            try {
                valueStr = root.getString(DOWNLOAD_COMPLETED_STR);
                // Boolean.valueOf gives true only for the text true in any letter case; any other
                // text, including 1, gives false.
                info.downloadCompleted = Boolean.valueOf(valueStr);
                log += "@#downcp=" + info.downloadCompleted;
            } catch (NumberFormatException e) {
                reason += "invalid_downcp=" + valueStr + ",";
            }
        } else {
            reason += "lack_downcp,";
        }

        if (root.has(CHANNEL_STR)) {
            // channel is only logged, not stored in info.
            String channel = root.getString(CHANNEL_STR);
            log += "@#channel=" + channel;
        } else {
            reason += "lack_channel,";
        }


        // A field-parsing error is reported only when the reply itself carried a zero code. A
        // nonzero code from the reply is kept, except that -1 becomes TASK_NOT_EXIST.
        if (error_code == -1)
            error_code = ErrorCode.TASK_NOT_EXIST.value;
        else if (error_code == 0)
            error_code = int_error_code;

        onP2PGetTaskInfo(fgid, info, error_code, reason, log);
    }

    /**
     * The callback fires only when fgid was read. A JarLogger line is written only when the error
     * equals PROCESS_COMMUNICATE_ERROR_ON_CREATE_TASK, and it carries the reason and the
     * accumulated field log.
     */
    private void onP2PGetTaskInfo(String fgid, P2PTaskRunningInfo info, int err, String reason, String log) {
        if (fgid != null)
            callbackImpl.onP2PGetTaskInfo(fgid, info, ErrorCode.fromInteger(err));
        if (err == ErrorCode.PROCESS_COMMUNICATE_ERROR_ON_CREATE_TASK.toInt()) {
            if ("".equals(reason)) {
                if (err == 0) {
                    reason = "ok";
                } else {
                    reason = "unknown";
                }
            }
            JarLogger.log("method=getP2PTaskInfo@#result=" + err + "@#reason=" + reason + log);
        }
        Logger.log(String.format("errorCode:%s", String.valueOf(err)));
    }

    /**
     * Same scheme as parseGetP2PTaskInfo for a TaskRunningInfo keyed by task_id, with extra PCS,
     * HTTP, request and address fields. A missing task_id sets PARSE_FIELD_ERROR; a non-numeric
     * one sets PARSE_INT_VALUE_ERROR with taskId 0. Neither is fatal, but a missing id suppresses
     * the callback.
     */
    private void parseGetTaskInfo(int error_code, JSONObject root, String reason) throws JSONException {
        int int_error_code = 0;
        String log = "";
        long taskId = 0;
        String valueStr = null;
        String taskIdStr = null;
        try {
            taskIdStr = root.getString(TASK_ID_STR);
            try {
                taskId = Long.valueOf(taskIdStr);
            } catch (NumberFormatException e) {
                reason += "invalid_taskid=" + taskIdStr + ",";
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
                taskId = 0;
            }
        } catch (JSONException e) {
            reason += "lack_taskid,";
            int_error_code = ErrorCode.PARSE_FIELD_ERROR.value;
            taskIdStr = null;
        }

        TaskRunningInfo info = new TaskRunningInfo();
        // An empty fgid is treated like a missing one: info.fgid is null and reason records
        // invalid_fgid=.
        if (root.has(FGID_STR)) {
            info.fgid = root.getString(FGID_STR);
            if ("".equals(info.fgid)) {
                reason += "invalid_fgid=,";
                info.fgid = null;
            } else {
                log += "@#fgid=" + info.fgid;
            }
        } else {
            reason += "lack_fgid,";
            info.fgid = null;
        }
        if (root.has(SL_STR)) {
            try {
                valueStr = root.getString(SL_STR);
                info.sl = Integer.valueOf(valueStr);
                log += "@#sl=" + info.sl;
            } catch (NumberFormatException e) {
                reason += "invalid_sl=" + valueStr + ",";
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
                info.sl = 0;
            }
        } else {
            reason += "lack_sl,";
            int_error_code = ErrorCode.PARSE_FIELD_ERROR.value;
        }
        if (root.has(FSL_STR)) {
            try {
                valueStr = root.getString(FSL_STR);
                info.fsl = Integer.valueOf(valueStr);
                log += "@#fsl=" + info.fsl;
            } catch (NumberFormatException e) {
                reason += "invalid_fsl=" + valueStr + ",";
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
                info.fsl = 0;
            }
        } else {
            reason += "lack_fsl,";
        }
        if (root.has(BASIC_SPEED_STR)) {
            try {
                valueStr = root.getString(BASIC_SPEED_STR);
                info.basic_speed = Integer.valueOf(valueStr);
                log += "@#bsp=" + info.basic_speed;
            } catch (NumberFormatException e) {
                reason += "invalid_bsp=" + valueStr + ",";
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
                info.basic_speed = 122880;
            }
        } else {
            reason += "lack_bsp,";
            int_error_code = ErrorCode.PARSE_FIELD_ERROR.value;
        }

        // pcs_type, pcs_error_info, http_code, the m3u8 percentage and the request, address and
        // URL fields are optional and only add to reason when absent. A malformed http_code or
        // percentage still sets PARSE_INT_VALUE_ERROR.
        if (root.has(PCS_TYPE_STR)) {
            info.pcsType = root.getString(PCS_TYPE_STR);
            log += "@#pcstype=" + info.pcsType;
        } else {
            reason += "lack_pcstype,";
        }
        if (root.has(PCS_ERROR_STR)) {
            try {
                valueStr = root.getString(PCS_ERROR_STR);
                info.pcsError = Integer.valueOf(valueStr);
                log += "@#pcserr=" + info.pcsError;
            } catch (NumberFormatException e) {
                reason += "invalid_pcserr=" + valueStr + ",";
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
                info.pcsError = 0;
            }
        } else {
            reason += "lack_pcserr,";
            int_error_code = ErrorCode.PARSE_FIELD_ERROR.value;
        }
        if (root.has(PCS_ERROR_INFO_STR)) {
            info.pcsErrorInfo = root.getString(PCS_ERROR_INFO_STR);
            log += "@#pcserrinfo=" + info.pcsErrorInfo;
        } else {
            reason += "lack_pcserrinfo,";
        }
        if (root.has(SYS_ERRNO_STR)) {
            try {
                valueStr = root.getString(SYS_ERRNO_STR);
                info.sysErrno = Integer.valueOf(valueStr);
                log += "@#syserr=" + info.sysErrno;
            } catch (NumberFormatException e) {
                reason += "invalid_syserr=" + valueStr + ",";
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
                info.sysErrno = 0;
            }
        } else {
            reason += "lack_syserr,";
            info.sysErrno = 0;
        }
        if (root.has(FILE_SIZE_STR)) {
            try {
                valueStr = root.getString(FILE_SIZE_STR);
                info.fileSize = Long.valueOf(valueStr);
                log += "@#filesize=" + info.fileSize;
            } catch (NumberFormatException e) {
                reason += "invalid_filesize=" + valueStr + ",";
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
                info.fileSize = 0;
            }
        } else {
            reason += "lack_filesize,";
            int_error_code = ErrorCode.PARSE_FIELD_ERROR.value;
        }
        if (root.has(DOWNLOADED_SIZE_STR)) {
            try {
                valueStr = root.getString(DOWNLOADED_SIZE_STR);
                info.downloadedSize = Long.valueOf(valueStr);
                log += "@#downsize=" + info.downloadedSize;
            } catch (NumberFormatException e) {
                reason += "invalid_downsize=" + valueStr + ",";
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
                info.downloadedSize = 0;
            }
        } else {
            reason += "lack_downsize,";
            int_error_code = ErrorCode.PARSE_FIELD_ERROR.value;
        }
        if (root.has(P2P_DOWNLOADED_SIZE_STR)) {
            try {
                valueStr = root.getString(P2P_DOWNLOADED_SIZE_STR);
                info.p2pDownloadedSize = Long.valueOf(valueStr);
                log += "@#p2pdown=" + info.p2pDownloadedSize;
            } catch (NumberFormatException e) {
                reason += "invalid_p2pdown=" + valueStr + ",";
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
                info.p2pDownloadedSize = 0;
            }
        } else {
            reason += "lack_p2pdown,";
            int_error_code = ErrorCode.PARSE_FIELD_ERROR.value;
        }

        if (root.has(HTTP_DOWNLOAD_SPEED_STR)) {
            try {
                valueStr = root.getString(HTTP_DOWNLOAD_SPEED_STR);
                info.httpDownloadSpeed = Integer.valueOf(valueStr);
                log += "@#httpsp=" + info.httpDownloadSpeed;
            } catch (NumberFormatException e) {
                reason += "invalid_httpsp=" + valueStr + ",";
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
                info.httpDownloadSpeed = 0;
            }
        } else {
            reason += "lack_httpsp,";
            int_error_code = ErrorCode.PARSE_FIELD_ERROR.value;
        }

        if (root.has(P2P_DOWNLOAD_SPEED_STR)) {
            try {
                valueStr = root.getString(P2P_DOWNLOAD_SPEED_STR);
                info.p2pDownloadSpeed = Integer.valueOf(valueStr);
                log += "@#p2psp=" + info.p2pDownloadSpeed;
            } catch (NumberFormatException e) {
                reason += "invalid_p2psp=" + valueStr + ",";
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
                info.p2pDownloadSpeed = 0;
            }
        } else {
            reason += "lack_p2psp,";
            int_error_code = ErrorCode.PARSE_FIELD_ERROR.value;
        }
        if (root.has(DOWNLOAD_COMPLETED_STR)) {
            try {
                valueStr = root.getString(DOWNLOAD_COMPLETED_STR);
                info.downloadCompleted = Boolean.valueOf(valueStr);
                log += "@#downcp=" + info.downloadCompleted;
            } catch (NumberFormatException e) {
                reason += "invalid_downcp=" + valueStr + ",";
            }
        } else {
            reason += "lack_downcp,";
        }

        if (root.has(M3U8_CONVERTED_PERCENTAGE)) {
            try {
                valueStr = root.getString(M3U8_CONVERTED_PERCENTAGE);
                // Float.valueOf accepts decimal text such as 42.5; other text records
                // invalid_m3u8per and leaves 0.
                info.m3U8ConvertedPercentage = Float.valueOf(valueStr);
                log += "@#m3u8per=" + info.m3U8ConvertedPercentage;
            } catch (NumberFormatException e) {
                reason += "invalid_m3u8per=" + valueStr + ",";
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
                info.m3U8ConvertedPercentage = 0;
            }
        } else {
            reason += "lack_m3u8per,";
        }

        if (root.has(HTTP_CODE_STR)) {
            try {
                valueStr = root.getString(HTTP_CODE_STR);
                info.httpCode = Integer.valueOf(valueStr);
                log += "@#httpcode=" + info.httpCode;
            } catch (NumberFormatException e) {
                reason += "invalid_httpcode=" + valueStr + ",";
                int_error_code = ErrorCode.PARSE_INT_VALUE_ERROR.value;
                info.httpCode = 0;
            }
        } else {
            reason += "lack_httpcode,";
        }
        if (root.has(PCS_REQUEST_ID_STR)) {
            info.pcsRequestId = root.getString(PCS_REQUEST_ID_STR);
            log += "@#pcsreq=" + info.pcsRequestId;
        } else {
            reason += "lack_pcsreq,";
        }
        if (root.has(BS_REQUEST_ID_STR)) {
            info.bsRequestId = root.getString(BS_REQUEST_ID_STR);
            log += "@#bsreq=" + info.bsRequestId;
        } else {
            reason += "lack_bsreq,";
        }
        if (root.has(CLIENT_IP_STR)) {
            info.clientIp = root.getString(CLIENT_IP_STR);
            log += "@#clientip=" + info.clientIp;
        } else {
            reason += "lack_clientip,";
        }
        if (root.has(SERVER_IP_STR)) {
            info.serverIp = root.getString(SERVER_IP_STR);
            log += "@#serverip=" + info.serverIp;
        } else {
            reason += "lack_serverip,";
        }
        if (root.has(REQUEST_URL_STR)) {
            String requestUrlBase64 = null;
            info.requestUrl = root.getString(REQUEST_URL_STR);
            try {
                // The URL is logged Base64-encoded without line breaks, so characters such as @ or
                // # in it cannot split the @#-separated log line, while info.requestUrl keeps the
                // raw text. If UTF-8 is reported unsupported, the raw URL is logged instead.
                requestUrlBase64 = Base64.encodeToString(info.requestUrl.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                Logger.log("request url base64: ", e);
                requestUrlBase64 = info.requestUrl;
            }
            log += "@#requrl=" + requestUrlBase64;
        } else {
            reason += "lack_requrl,";
        }

        if (root.has(CHANNEL_STR)) {
            String channel = root.getString(CHANNEL_STR);
            log += "@#channel=" + channel;
        } else {
            reason += "lack_channel,";
        }

        if (error_code == -1)
            error_code = ErrorCode.TASK_NOT_EXIST.value;
        else if (error_code == 0)
            error_code = int_error_code;

        onGetTaskInfo(taskIdStr, taskId, info, error_code, reason, log);
    }

    /**
     * The callback needs only taskIdStr, so a non-numeric id still reaches it as taskId 0. The
     * JarLogger line is written for any nonzero error, unlike the P2P variant, which logs only one
     * specific code.
     */
    private void onGetTaskInfo(String taskIdStr, long taskId, TaskRunningInfo info, int err, String reason, String log) {
        if (taskIdStr != null)
            callbackImpl.onTaskGetTaskInfo(taskId, info, ErrorCode.fromInteger(err));
        if (err != 0) {
            if ("".equals(reason)) {
                if (err == 0) {
                    reason = "ok";
                } else {
                    reason = "unknown";
                }
            }
            JarLogger.log("method=getTaskInfo@#result=" + err + "@#reason=" + reason + log);
        }
        Logger.log(String.format("errorCode:%s", String.valueOf(err)));
    }

    /**
     * Both create_id and m3u8_path are required. If either is absent, getString throws and
     * callbackMsg sends the raw message to onError instead of calling onGetPlayM3u8Path.
     */
    private void parseGetPlayM3u8Path(int error_code, JSONObject root) throws JSONException {
        String createId = root.getString(CREATE_ID_STR);
        String path = root.getString(M3U8_PATH_STR);
        callbackImpl.onGetPlayM3u8Path(createId, path, ErrorCode.fromInteger(error_code));
        Logger.log(String.format("errorCode:%s", String.valueOf(error_code)));
    }

    /**
     * Parses key and value the same way as parseSetParameter, then reports them. A reply whose key
     * resolves to NETWORKCHECK_IP_QUERY goes to the network-check callback, or is dropped if none
     * is set; every other key goes to the main callback's onGetParameter.
     */
    private void parseGetParameter(int err, JSONObject root) throws JSONException {
        int key = Key.UNRESOLVED.value;
        String value = "";
        if (root.has(KEY_STR)) {
            try {
                key = Integer.valueOf(root.getString(KEY_STR));
            } catch (NumberFormatException e) {
                key = Key.UNRESOLVED.value;
                err = ErrorCode.PARSE_INT_VALUE_ERROR.value;
            }
        } else
            err = ErrorCode.PARSE_FIELD_ERROR.value;
        if (root.has(VALUE_STR))
            value = root.getString(VALUE_STR);
        else
            err = ErrorCode.PARSE_FIELD_ERROR.value;
        Key e_key = Key.fromInteger(key);
        Logger.log("parseGetParameter:" + e_key.toString() + ":" + value + ";errorCode:" + err);

        if (e_key.toString() == "NETWORKCHECK_IP_QUERY") {
            if (this.networkCheckCbImpl == null) {
                Logger.log("CallbackParser::networkCheckCbImpl null");
                return;
            }
            networkCheckCbImpl.onGetParameter(ErrorCode.fromInteger(err), e_key, value);
            return;
        }

        callbackImpl.onGetParameter(ErrorCode.fromInteger(err), e_key, value);
    }

    /**
     * Both fields have defaults: a missing log_str gives an empty string, and a missing or
     * non-numeric ubc_type gives Key.UNRESOLVED.value. The reply's error code is not passed on.
     */
    private void parseUbcLogReport(JSONObject root) throws JSONException {
        String logstr = "";
        if (root.has(LOG_STR))
            logstr = root.getString(LOG_STR);
        int type = Key.UNRESOLVED.value;
        if (root.has(UBC_TYPE_STR)) {
            try {
                type = Integer.valueOf(root.getString(UBC_TYPE_STR));
            } catch (NumberFormatException e) {
                type = Key.UNRESOLVED.value;
            }
        }
        Key ubc_type = Key.fromInteger(type);
        callbackImpl.onUbcLogReport(logstr, ubc_type);
    }

    /**
     * Checks for the network callback first, so nothing is parsed when no one listens. A missing
     * network_check_result is delivered as an empty string.
     */
    private void parseNetworkCheck(JSONObject root) throws JSONException {
        if (this.networkCheckCbImpl == null) {
            Logger.log("CallbackParser::networkCheckCbImpl null");
            return;
        }

        String checkResult = "";
        if (root.has(NETWORK_CHECK_RESULT_STR)) {
            try {
                checkResult = root.getString(NETWORK_CHECK_RESULT_STR);
            } catch (NumberFormatException e) {
                checkResult = "";
                Logger.log("parseNetworkCheck throw " + e.getMessage());
            }
        }
        networkCheckCbImpl.onNetworkCheck(checkResult);
    }

    /**
     * Main callback target; callbackMsg returns at once while it is null, so every parse method
     * can call it without a null check.
     */
    private CallbackInterface callbackImpl = null;
    /**
     * Network-check callback. It may stay null, in which case network-check results and
     * NETWORKCHECK_IP_QUERY parameter replies are logged and dropped.
     */
    private NetworkCheckCbInterface networkCheckCbImpl = null;
}
