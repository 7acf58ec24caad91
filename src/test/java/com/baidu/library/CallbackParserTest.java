/*
 * Feeds hand-built engine replies to P2P.staticCallbackMsg and compares the single call the
 * Recorder logs, as method:arguments text, with the expected translation. Each reply is JSON with
 * a command of 4096 plus the operation value, followed by string fields. The tests cover
 * error-code translation, missing or non-numeric fields, unknown commands and bad JSON. They also
 * cover the restart of the download service after a communication error, whose rate limit is held
 * in ServiceStarter's static fields.
 */
package com.baidu.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Engine messages as the engine hands them to P2P.staticCallbackMsg. */
@RunWith(RobolectricTestRunner.class)
public class CallbackParserTest {
    private final Recorder app = new Recorder();

    @Before
    public void setUp() {
        P2P.getInstance().setP2SPCallbackImpl(app);
        // ServiceStarter's state is static, so it is reset here. Otherwise a restart in one test
        // would put the next test inside the restart interval.
        ServiceStarter.lastStartTime = 0;
        ServiceStarter.lastStartHour = 0;
        ServiceStarter.timesInHour = 0;
    }

    /** The reply to an operation: command 4096 + its value, then name/value pairs. */
    private static String reply(Operation op, String... fields) throws Exception {
        JSONObject json = new JSONObject().put("command", String.valueOf(4096 + op.value));
        // The fields alternate name then value. An odd count would throw at fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            json.put(fields[i], fields[i + 1]);
        }
        return json.toString();
    }

    private String deliver(String msg) throws Exception {
        P2P.staticCallbackMsg(msg);
        // poll returns null when the message produced no app call, which several asserts rely on.
        return app.calls.poll();
    }

    @Test
    public void replyReachesTheAppCallback() throws Exception {
        assertEquals("onP2PStart:g1,SUCCESS", deliver(reply(Operation.P2P_START, "error_code", "0", "fgid", "g1")));
        assertEquals("onTaskStop:7,SUCCESS", deliver(reply(Operation.TASK_STOP, "error_code", "0", "task_id", "7")));
    }

    @Test
    public void errorCodesAreTranslated() throws Exception {
        // Per these expectations, codes 3 and -1 both read as SUCCESS, 26 maps to a named error
        // and 38 to UNRESOLVED_ERROR.
        assertEquals("onP2PPause:g,SUCCESS", deliver(reply(Operation.P2P_PAUSE, "error_code", "3", "fgid", "g")));
        assertEquals("onP2PPause:g,SUCCESS", deliver(reply(Operation.P2P_PAUSE, "error_code", "-1", "fgid", "g")));
        assertEquals("onP2PPause:g,TASK_ERR_ALREADY_EXIST", deliver(reply(Operation.P2P_PAUSE, "error_code", "26", "fgid", "g")));
        assertEquals("onP2PPause:g,UNRESOLVED_ERROR", deliver(reply(Operation.P2P_PAUSE, "error_code", "38", "fgid", "g")));
    }

    @Test
    public void missingAndBadFields() throws Exception {
        // A missing error_code gives PARSE_FIELD_ERROR and a non-number gives
        // PARSE_INT_VALUE_ERROR. A missing fgid or a bad task_id instead sends the raw message to
        // onError.
        assertEquals("onP2PStop:g,PARSE_FIELD_ERROR", deliver(reply(Operation.P2P_STOP, "fgid", "g")));
        assertEquals("onP2PStop:g,PARSE_INT_VALUE_ERROR", deliver(reply(Operation.P2P_STOP, "error_code", "x", "fgid", "g")));
        String noId = reply(Operation.P2P_STOP, "error_code", "0");
        assertEquals("onError:" + noId, deliver(noId));
        String badTaskId = reply(Operation.TASK_STOP, "error_code", "0", "task_id", "x");
        assertEquals("onError:" + badTaskId, deliver(badTaskId));
        // A create reply without fgid produces no call at all.
        assertNull(deliver(reply(Operation.P2P_CREATE, "error_code", "0")));
        // One expected field is left out, so the file size already read is reported together with
        // PARSE_FIELD_ERROR.
        assertEquals("onP2PGetTaskInfo:g,42,PARSE_FIELD_ERROR", deliver(reply(Operation.P2P_GET_TASK_INFO,
                "error_code", "0", "fgid", "g", "file_size", "42", "downloaded_size", "0", "p2p_downloaded_size", "0",
                "http_download_speed", "0", "p2p_downloaded_speed", "0", "basic_speed", "0", "pcs_error", "0")));
        // A non-numeric task_id here gives task id 0 with PARSE_INT_VALUE_ERROR, unlike TASK_STOP
        // above, which went to onError.
        assertEquals("onTaskGetTaskInfo:0,PARSE_INT_VALUE_ERROR", deliver(reply(Operation.TASK_GET_TASK_INFO,
                "error_code", "0", "task_id", "x", "file_size", "1", "downloaded_size", "0", "p2p_downloaded_size", "0",
                "http_download_speed", "0", "p2p_downloaded_speed", "0", "sl", "0", "basic_speed", "0", "pcs_error", "0")));
        // Key 6 is USER_ID. With no error_code, the value comes back empty.
        assertEquals("onGetParameter:PARSE_FIELD_ERROR,USER_ID,", deliver(reply(Operation.GET_PARAMETER, "key", "6")));
        // A bad task_id on create still reports SUCCESS, with the id shown as 0.
        assertEquals("onTaskCreate:c,0,SUCCESS", deliver(reply(Operation.TASK_CREATE, "error_code", "0", "create_id", "c", "task_id", "x")));
    }

    @Test
    public void unknownCommandAndBadJsonGoToOnError() throws Exception {
        String unknown = "{\"command\":\"9999\",\"error_code\":\"0\"}";
        // An unknown command is passed on with a "not implemented yet:" prefix. Text that does not
        // parse as JSON is passed on unchanged.
        assertEquals("onError:not implemented yet:" + unknown, deliver(unknown));
        assertEquals("onError:{not json", deliver("{not json"));
    }

    @Test
    public void deadServiceIsRestartedOnCommunicationError() throws Exception {
        // Error 165 maps to PROCESS_COMMUNICATE_ERROR_ON_CREATE_TASK and triggers one
        // restartDownloadService. The immediate second delivery falls within the restart interval,
        // so no restart call follows.
        String dead = reply(Operation.P2P_CREATE, "error_code", "165", "fgid", "g");
        assertEquals("onP2PCreate:g,PROCESS_COMMUNICATE_ERROR_ON_CREATE_TASK", deliver(dead));
        assertEquals("restartDownloadService", app.calls.poll());
        deliver(dead);
        assertNull("a second restart within the interval", app.calls.poll());
    }

    @Test
    public void restartsAreRateLimited() {
        long now = System.currentTimeMillis() / 1000;
        // The last start is past the interval but the current hour is already at the cap, so the
        // result is REACHLIMIT. Moving the hour back by 3600 resets the count to 1 and restarts,
        // and the next try comes too soon.
        ServiceStarter.lastStartTime = now - ServiceStarter.MIN_START_INTERVAL - 1;
        ServiceStarter.lastStartHour = now / 3600 * 3600;
        ServiceStarter.timesInHour = ServiceStarter.MAX_START_TIMES_PER_HOUR;
        assertEquals(ServiceStart.REACHLIMIT, ServiceStarter.start(app));
        ServiceStarter.lastStartHour -= 3600;
        assertEquals(ServiceStart.DONE, ServiceStarter.start(app));
        assertEquals(1, ServiceStarter.timesInHour);
        assertEquals(ServiceStart.SHORTINTERVAL, ServiceStarter.start(app));
        // Only the DONE case called the app.
        assertEquals("restartDownloadService", app.calls.poll());
        assertNull(app.calls.poll());
    }
}
