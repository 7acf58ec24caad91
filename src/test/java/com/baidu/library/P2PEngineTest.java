/*
 * Starts the real engine before each test, with one Recorder for app callbacks and another for
 * network-check callbacks, and shuts it down afterwards. Replies come on the engine's thread, so
 * each check waits on Recorder.next and compares the recorded text. The tests cover setting and
 * getting parameters, the network type and Wi-Fi details the host reports, a P2P task's create,
 * start, info and delete, a universal task with its statistics line, and a network check.
 */
package com.baidu.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What an app does with the engine started; replies arrive on the engine's thread. */
@RunWith(RobolectricTestRunner.class)
public class P2PEngineTest {
    private final P2P p2p = P2P.getInstance();
    private final Recorder app = new Recorder();
    private final Recorder networkCheck = new Recorder();
    private Context context;

    @Before
    public void setUp() {
        p2p.setP2SPCallbackImpl(app);
        p2p.setP2SPNetworkCheckCbImpl(networkCheck);
        context = EngineHost.context();
        p2p.setAndroidContext(context);
        // Every test here needs a running engine, so a failed start-up fails the test before any
        // request is sent.
        assertTrue(p2p.yunP2PInit());
    }

    @After
    public void tearDown() {
        // Uninit after each test lets the next setUp start the engine again on the shared
        // singleton.
        p2p.yunP2PUninit();
    }

    /**
     * Requests a parameter and returns the next app callback, blocking until it arrives.
     */
    private String parameter(Key key) throws InterruptedException {
        p2p.getParameter(key);
        return app.next();
    }

    @Test
    public void parameters() throws Exception {
        // The app version is read from the JSON passed as EXTRA_URL_PARAMS.
        p2p.setParameter(Key.EXTRA_URL_PARAMS, "{\"version_app\":\"9.1\"}");
        assertEquals("9.1", p2p.getAppVersion());
        // A universal-task MEMBERSHIP_TYPE value is returned both by the static getter and by
        // getParameter.
        p2p.setUniversalTaskParameter(1, Key.MEMBERSHIP_TYPE, "vip");
        assertEquals("vip", P2P.staticGetMembershipType());
        assertEquals("onGetParameter:SUCCESS,MEMBERSHIP_TYPE,vip", parameter(Key.MEMBERSHIP_TYPE));
        p2p.setParameter(Key.NETWORKCHECK_IP_QUERY, "localhost");
        // The reply for this key goes to the network-check callback, and the app callback gets
        // nothing, as the final assert shows.
        p2p.getParameter(Key.NETWORKCHECK_IP_QUERY);
        assertEquals("onGetParameter:SUCCESS,NETWORKCHECK_IP_QUERY,localhost", networkCheck.next());
        assertNull(app.calls.poll());
    }

    @Test
    public void networkState() throws Exception {
        assertEquals("onGetParameter:SUCCESS,NETWORK_TYPE,WIFI", parameter(Key.NETWORK_TYPE));
        assertEquals("onGetParameter:SUCCESS,WIFI_FREQ,5180", parameter(Key.WIFI_FREQ));
        // The 88 is the level the code derives from the RSSI of -60 set in EngineHost.
        assertEquals("onGetParameter:SUCCESS,WIFI_SIGNAL_LEVEL,88", parameter(Key.WIFI_SIGNAL_LEVEL));
        assertEquals(P2P.NETWORK_WIFI, p2p.getNetworkDetail());

        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        mobile.setSubtype(TelephonyManager.NETWORK_TYPE_LTE, "LTE");
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(mobile);
        // testNetwork and getNetworkDetail read the active network directly. The engine's
        // NETWORK_TYPE is checked only after onAdapterChangedMobile reports the change.
        assertEquals(P2P.NETWORK_MOBILE, p2p.testNetwork());
        assertEquals("LTE", p2p.getNetworkDetail());
        p2p.onAdapterChangedMobile("LTE");
        assertEquals("onGetParameter:SUCCESS,NETWORK_TYPE,MOBILE", parameter(Key.NETWORK_TYPE));
        assertEquals("onGetParameter:SUCCESS,MOBILE_CONNECT_TYPE,LTE", parameter(Key.MOBILE_CONNECT_TYPE));
        // The frequency and signal level are passed as strings and come back unchanged.
        p2p.onAdapterChangedWifi("2412", "40");
        assertEquals("onGetParameter:SUCCESS,WIFI_FREQ,2412", parameter(Key.WIFI_FREQ));
        assertEquals("onGetParameter:SUCCESS,WIFI_SIGNAL_LEVEL,40", parameter(Key.WIFI_SIGNAL_LEVEL));

        // With no active network, both testNetwork and getNetworkDetail return NETWORK_NULL.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(P2P.NETWORK_NULL, p2p.testNetwork());
        assertEquals(P2P.NETWORK_NULL, p2p.getNetworkDetail());
        p2p.onAdapterChangedNull();
        assertEquals("onGetParameter:SUCCESS,NETWORK_TYPE,NULL", parameter(Key.NETWORK_TYPE));
    }

    @Test
    public void p2pTask() throws Exception {
        // 0 means the request was accepted. The result itself arrives later as onP2PCreate, and
        // the size 1234 comes back in the task info.
        assertEquals(0, p2p.createP2SPTask("g1", 1234, "/sdcard/f", "/server/f", "f", false));
        assertEquals("onP2PCreate:g1,SUCCESS", app.next());
        assertEquals(0, p2p.controlTask("g1", Operation.P2P_START));
        assertEquals("onP2PStart:g1,SUCCESS", app.next());
        assertEquals(0, p2p.getTaskInfo("g1"));
        assertEquals("onP2PGetTaskInfo:g1,1234,SUCCESS", app.next());
        p2p.controlTask("g1", Operation.P2P_DELETE);
        assertEquals("onP2PDeleteTaskWithoutFiles:g1,SUCCESS", app.next());
        // After delete, the same id reports size 0 and TASK_NOT_EXIST.
        p2p.getTaskInfo("g1");
        assertEquals("onP2PGetTaskInfo:g1,0,TASK_NOT_EXIST", app.next());
    }

    @Test
    public void universalTask() throws Exception {
        TaskCreateInfo info = new TaskCreateInfo();
        info.createId = "c1";
        assertEquals(0, p2p.createUniversalTask(info));
        String created = app.next();
        assertTrue(created, created.matches("onTaskCreate:c1,\\d+,SUCCESS"));
        // The engine assigns the task id, so it is taken from the second comma-separated field of
        // the create callback.
        long taskId = Long.parseLong(created.split(",")[1]);
        assertEquals(0, p2p.controlUniversalTask(taskId, Operation.TASK_START));
        assertEquals("onTaskStart:" + taskId + ",SUCCESS", app.next());
        assertEquals(0, p2p.getUniversalTaskInfo(taskId));
        assertEquals("onTaskGetTaskInfo:" + taskId + ",SUCCESS", app.next());
        assertEquals(0, p2p.getPlayM3u8Path("c1", "/video/index.m3u8"));
        assertEquals("onGetPlayM3u8Path:c1,/video/index.m3u8,SUCCESS", app.next());
        // The statistics line for createUniversalTask must carry the create id, a duration, and
        // alive and restart fields. (?s) lets .* match across lines.
        String statistics = EngineHost.read(new File(context.getFilesDir(), "p2p_statistics.log"));
        assertTrue(statistics, statistics.matches("(?s).*@#createid=c1@#method=createUniversalTask@#result=0@#reason=ok"
                + "@#duration=\\d+@#alive=0@#restart=0\n.*"));
    }

    @Test
    public void networkCheck() throws Exception {
        assertEquals(0, p2p.networkCheck("localhost"));
        String result = networkCheck.next();
        // The result must be the host, then a colon, then an address made of hex digits, dots or
        // colons.
        assertTrue(result, result.matches("onNetworkCheck:localhost:[0-9a-f.:]+"));
    }
}
