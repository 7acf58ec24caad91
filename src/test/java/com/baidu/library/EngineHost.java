package com.baidu.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Test helper: the host's part of a start-up. Robolectric's application stands in for the app,
 * its nativeLibraryDir is the folder of the built engine stand-in, and Wi-Fi is connected.
 */
class EngineHost {
    /**
     * Null when the test run does not set the property.
     */
    static final String ENGINE_DIR = System.getProperty("engine.dir");
    static final String ENGINE_VERSION = System.getProperty("engine.version");

    static Application context() {
        Application context = RuntimeEnvironment.getApplication();
        // Points the installed-library folder at the built engine, so start-up finds it there.
        context.getApplicationInfo().nativeLibraryDir = ENGINE_DIR;
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // 5180 MHz and -60 dBm. P2PEngineTest expects WIFI_FREQ 5180 and WIFI_SIGNAL_LEVEL 88 from
        // these values.
        shadowOf(wifi).setFrequency(5180);
        shadowOf(wifi).setRssi(-60);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // A connected Wi-Fi network is active, so the network type reads as WIFI.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return context;
    }

    /** The file's text, or "" when it does not exist. */
    static String read(File file) throws Exception {
        // Returning "" lets contains and matches assertions fail normally instead of throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }
}
