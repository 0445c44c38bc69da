package com.lanrinex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import com.lanrinex.intro.MainIntro;
import com.talbelor.w350.utils.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import stubs.AacEncoderStub;
import stubs.CameraStub;
import stubs.MediaStoreStub;

/**
 * The host's part, for the start and the tests: the two permissions MainIntro asks for, the phone
 * on the camera's Wi-Fi, MainProtocol pointed at this machine, the stand-ins started, and the main
 * looper run in step with real time while the app's threads talk to the camera.
 */
public final class Host {

    public static final String SSID = "DASHCAM_WIFI";

    private Host() {
    }

    /**
     * Prepares the host and starts the camera stand-in on free loopback ports. The app's
     * connection statics start as a fresh process has them.
     */
    public static CameraStub prepare() throws IOException {
        MainProtocol.mSock = null;
        MainProtocol.m_out_stream = null;
        MainProtocol.OnStopFlag = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainProtocol.SERVERIP = System.getProperty("camera.host", "127.0.0.1");
        MainProtocol.serverPort = freePort();
        MainProtocol.FILEDOWNPORT = freePort();
        MainProtocol.AUDIOPORT = freePort();
        joinWifi(MainProtocol.SERVERIP);
        MediaStoreStub.register();
        AacEncoderStub.register();
        CameraStub camera = new CameraStub();
        camera.start();
        return camera;
    }

    /**
     * Starts intro.MainIntro as Android would, follows it to MainActivity and runs the looper
     * until the live tab has joined the camera.
     */
    public static ActivityController<MainActivity> launch(CameraStub camera) {
        MainIntro intro = Robolectric.buildActivity(MainIntro.class).setup().get();
        runUntil(5000, () -> shadowOf(intro).peekNextStartedActivity() != null);
        Intent next = shadowOf(intro).getNextStartedActivity();
        shadowOf(intro).clearNextStartedActivities();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        runUntil(15000, () -> camera.preview);
        return main;
    }

    /** Puts the phone on a Wi-Fi whose gateway is the given address. */
    public static void joinWifi(String gateway) throws IOException {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        byte[] ip = InetAddress.getByName(gateway).getAddress();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = Utils.byteArrayToInt_Little(ip);
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Runs the main looper for the given time: its clock moves that far, in steps that keep pace
     * with real time (and catch up when the machine is slow).
     */
    public static void run(long millis) {
        long start = System.currentTimeMillis();
        long advanced = 0;
        while (advanced < millis) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            long step = Math.min(millis - advanced, Math.max(10, System.currentTimeMillis() - start - advanced));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            advanced += step;
        }
    }

    /** Runs the main looper until the condition holds, for at most the given real time. */
    public static boolean runUntil(long millis, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end)
                return false;
            run(20);
        }
        return true;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
