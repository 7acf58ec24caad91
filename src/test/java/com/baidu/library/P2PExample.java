/*
 * Runs the library's calls in the order an app would make them, and blocks on one callback after
 * each request. A single dynamic proxy serves as both callback interfaces: it prints each callback
 * and queues its arguments. Parameters and the context are set before yunP2PInit. Then each
 * request is followed by exactly one await. A request that produced two callbacks, or none, would
 * therefore shift the later awaits or stop the run with "no callback".
 */
package com.baidu.library;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example: `mvn -B -q test -Dtest=P2PExample`. Robolectric is the host, and
 * EngineHost does the host's part (the app context, the engine's folder, Wi-Fi). The rest is what
 * an app does; each callback is printed as it arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PExample {
    /**
     * Filled by the proxy on whatever thread delivers the callback and drained by await. Each
     * entry is a callback's argument array, or an empty array for a callback with no arguments.
     */
    private final BlockingQueue<Object[]> arrived = new LinkedBlockingQueue<Object[]>();

    /** Waits for the next callback and returns its arguments. */
    private Object[] await() throws InterruptedException {
        // poll returns null after five seconds without a callback. That null becomes an exception,
        // so the example fails rather than hangs.
        Object[] args = arrived.poll(5, TimeUnit.SECONDS);
        if (args == null) {
            throw new IllegalStateException("no callback");
        }
        return args;
    }

    @Test
    public void run() throws Exception {
        // Every method of either interface reaches this one handler, so the two setters below
        // receive the same object.
        Object callbacks = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CallbackInterface.class, NetworkCheckCbInterface.class}, (proxy, method, args) -> {
                    System.out.println("callback " + method.getName() + Arrays.toString(args));
                    // Proxy passes null args for a method with no parameters. It is replaced with
                    // an empty array because LinkedBlockingQueue rejects null elements.
                    arrived.add(args == null ? new Object[0] : args);
                    return null;
                });
        P2P p2p = P2P.getInstance();
        p2p.setP2SPCallbackImpl((CallbackInterface) callbacks);
        p2p.setP2SPNetworkCheckCbImpl((NetworkCheckCbInterface) callbacks);
        p2p.setParameter(Key.DEVICE_ID, "example-device");
        p2p.setParameter(Key.USER_ID, "10001");
        p2p.setParameter(Key.EXTRA_URL_PARAMS, "{\"version_app\":\"11.2.0\"}");
        // The context is set after the parameters and before yunP2PInit; P2PStartTest shows
        // yunP2PInit returning false while no context is set.
        p2p.setAndroidContext(EngineHost.context());
        System.out.println("yunP2PInit: " + p2p.yunP2PInit() + ", engine version " + p2p.getVersion());

        System.out.println("createP2SPTask: " + p2p.createP2SPTask("example-fgid", 1048576,
                "/sdcard/Download/movie.mp4", "/movies/movie.mp4", "movie.mp4", false));
        await();
        System.out.println("controlTask P2P_START: " + p2p.controlTask("example-fgid", Operation.P2P_START));
        await();
        System.out.println("getTaskInfo: " + p2p.getTaskInfo("example-fgid"));
        await();

        TaskCreateInfo info = new TaskCreateInfo();
        info.createId = "example-create";
        System.out.println("createUniversalTask: " + p2p.createUniversalTask(info));
        // Index 1 of the next callback is read as the new task's id, matching onTaskCreate(url,
        // streamId, errorCode). If a different callback arrived first, this cast would fail.
        long taskId = (Long) await()[1];
        System.out.println("getUniversalTaskInfo: " + p2p.getUniversalTaskInfo(taskId));
        await();

        System.out.println("getParameter USER_ID: " + p2p.getParameter(Key.USER_ID));
        await();
        System.out.println("networkCheck: " + p2p.networkCheck("localhost"));
        await();
        System.out.println("yunP2PUninit: " + p2p.yunP2PUninit());
    }
}
