package com.lanrinex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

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

    /** Prepares the host and starts the camera stand-in on free loopback ports. */
    public static CameraStub prepare() throws IOException {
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

    /** Puts the phone on a Wi-Fi whose gateway is the given address. */
    public static void joinWifi(String gateway) throws IOException {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        byte[] ip = InetAddress.getByName(gateway).getAddress();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = (ip[0] & 0xff) | (ip[1] & 0xff) << 8 | (ip[2] & 0xff) << 16 | (ip[3] & 0xff) << 24;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Runs the main looper for the given real time, its clock moving with it. */
    public static void run(long millis) {
        long last = System.currentTimeMillis(), end = last + millis;
        while (last < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            long now = Math.min(System.currentTimeMillis(), end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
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
